package com.dorlafen.global;

import java.util.ArrayList;

/**
 * String comparisons that honour an ignore-case flag, and a plain splitter.
 */
public final class StringComparer {

    private StringComparer() {
    }

    /** Equal texts; with ignoreCase, regardless of case. Two nulls are equal. */
    /** ResultTable's name for equalsCase (two parts of a path). */
    public static boolean equalsPart(String a, String b, boolean ignoreCase) {
        return equalsCase(a, b, ignoreCase);
    }

    public static boolean equalsCase(String a, String b, boolean ignoreCase) {
        if (a == null || b == null)
            return a == b;
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean matches(String a, String b, boolean ignoreCase) {
        return equalsCase(a, b, ignoreCase);
    }

    /** Splits at each separator; empty parts are kept, a null text gives an empty array. */
    public static String[] split(String text, char separator) {
        if (text == null)
            return new String[0];
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
