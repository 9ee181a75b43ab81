/*
 * Escapes XML special characters in strings; the public method always escapes both quote
 * characters too, delegating to the private worker.
 */
package com.zallalio.aging.xml;

public class XML {

    /**
     * Returns null for null input. If nothing needs escaping the same string is returned.
     * Otherwise, for example, "a<b" becomes "a&lt;b".
     */
    private static String escapeXMLChars(String in, boolean quotes) {
        if (in == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        String replace = null;
        int start = 0;
        int len = in.length();
        char[] block = new char[len];

        // The text is copied into a char array so that each unchanged run between special
        // characters can be appended in one call.
        in.getChars(0, len, block, 0);
        for (int i = 0; i < len; i++) {
            switch (block[i]) {
                case '&':
                    replace = "&amp;";
                    break;
                case '<':
                    replace = "&lt;";
                    break;
                case '>':
                    replace = "&gt;";
                    break;
                // When quotes is false, replace stays null here, so quote characters pass through
                // unchanged.
                case '\"':
                    if (quotes) {
                        replace = "&quot;";
                    }
                    break;
                case '\'':
                    if (quotes) {
                        replace = "&apos;";
                    }
                    break;
            }
            // Flushes the unchanged run before the special character, then the entity, and moves
            // the run start past it; for "a<b" this appends "a", then "&lt;", and start becomes 2.
            if (replace != null) {
                out.append(block, start, i - start);
                out.append(replace);
                start = i + 1;
                replace = null;
            }
        }
        if (start == 0) {
            return in;
        }
        // Appends the tail after the last replaced character; for "a<b" that is "b".
        out.append(block, start, len - start);
        return out.toString();
    }

    public static String escapeXMLChars(String in) {
        return escapeXMLChars(in, true);
    }
}
