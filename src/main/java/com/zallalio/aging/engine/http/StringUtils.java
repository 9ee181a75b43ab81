/*
 * Null-aware string checks: null counts as empty, and two nulls are equal.
 */
package com.zallalio.aging.engine.http;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
