/*
 * Static helpers for parsing, hashing, splitting and unit conversion of strings and numbers.
 */
package com.brivonor.jvocab.romaji;

import java.util.List;

public final class Strings {
    public static double millisToMinutes(final double millis) {
        return millisToSeconds(millis) / 60.0;
    }
    /**
     * Continues the same polynomial String.hashCode uses. So hashString(s) equals s.hashCode() for
     * non-null s, and a null or empty s leaves hash unchanged.
     */
    public static int combineHash(int hash, final String s) {
        if (s == null) {
            return hash;
        }
        final int count = s.length();
        if (count == 0) {
            return hash;
        }
        for (int i = 0; i < count; ++i) {
            hash = 31 * hash + s.charAt(i);
        }
        return hash;
    }
    public static int parseIntOrZero(final String s) {
        if (s == null || s.equals("")) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }
    public static long packInts(final int hi, final int lo) {
        // lo is masked to its unsigned 32 bits so a negative value cannot fill the high half. For
        // example hi 1 and lo -1 give 0x1FFFFFFFF.
        return (long) hi << 32 | (lo & 0xFFFFFFFFL);
    }
    /**
     * Skips the prefix and the one separator character after it; the bare prefix gives "".
     */
    public static String stripPrefix(final String str, final String prefix) {
        // Any character after the prefix is skipped as the separator, so with prefix "key" both
        // "key=v" and "keyXv" give "v". Input that does not start with the prefix gives null.
        if (str != null && str.startsWith(prefix)) {
            return str.substring(Math.min(prefix.length() + 1, str.length()));
        }
        return null;
    }
    /**
     * Clears output, refills it and returns it. Empty fields are kept, so "a;;b" gives a, "", b,
     * and "" gives one empty field. Null text or output returns null and leaves output untouched.
     */
    public static List<String> splitInto(final String text, final char sep, final List<String> output) {
        if (text == null || output == null) {
            return null;
        }
        output.clear();
        int startIndex = 0;
        while (true) {
            final int sepIndex = text.indexOf(sep, startIndex);
            if (sepIndex < 0) {
                break;
            }
            output.add(text.substring(startIndex, sepIndex));
            startIndex = sepIndex + 1;
        }
        if (startIndex <= text.length()) {
            output.add(text.substring(startIndex, text.length()));
        }
        return output;
    }
    public static double millisToSeconds(final double milliseconds) {
        return milliseconds / 1000.0;
    }
    public static int hashString(final String s) {
        return combineHash(0, s);
    }
    public static int hashPair(final String s1, final String s2) {
        // Equals the hash of s1 + s2, so the pairs ("ab", "c") and ("a", "bc") hash the same.
        return combineHash(combineHash(0, s1), s2);
    }
    public static int codePointLength(final String s) {
        // Counts a surrogate pair as one character, unlike length().
        if (s != null) {
            return s.codePointCount(0, s.length());
        }
        return 0;
    }
}
