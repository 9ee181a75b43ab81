/*
 * Holds three fixed int patterns and a helper that scales a pattern by ten into a fresh array of
 * 68 entries.
 */
package com.zallalio.qa.constants;

public class Constants {

    /**
     * Each pattern has exactly 68 entries (20, 25 and 23 per row), which matches the size
     * getSendArray allocates. The three patterns share their first 20 entries and differ only at a
     * few later positions.
     */
    public static int[] pattern1 = new int[]{
            900, 450, 56, 56, 56, 168, 56, 168, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 168,
            56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56, 56,
            56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56};


    public static int[] pattern2 = new int[]{
            900, 450, 56, 56, 56, 168, 56, 168, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 168,
            56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56, 56, 56, 56, 168, 56, 168, 56, 56, 56,
            56, 56, 56, 56, 56, 56, 168, 56, 168, 56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56};


    public static int[] pattern3 = new int[]{
            900, 450, 56, 56, 56, 168, 56, 168, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 168,
            56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56, 56, 168, 56, 168, 56, 56, 56,
            56, 56, 56, 56, 56, 56, 56, 56, 168, 56, 56, 56, 56, 56, 168, 56, 168, 56, 168, 56, 168, 56, 56};


    public static int[] getSendArray(int[] pattern) {

        // The result is always 68 long. A longer input throws ArrayIndexOutOfBoundsException, and
        // a shorter one leaves trailing zeros.
        int[] r = new int[68];

        for (int i = 0; i < pattern.length; i++) {
            // Each entry is multiplied by ten, so 900 becomes 9000 and 56 becomes 560. The input
            // array is left unchanged.
            r[i] = pattern[i] * 10;
        }

        return r;
    }

}
