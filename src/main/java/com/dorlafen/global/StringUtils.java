package com.dorlafen.global;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers: encoding and decoding in a named charset (null means the platform default), and
 * literal replacement.
 */
public class StringUtils {

    protected StringUtils() {
    }

    public static byte[] encode(String text, String charset) {
        if (text == null)
            return null;
        if (charset == null)
            return text.getBytes();
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported charset: " + charset, e);
        }
    }

    public static byte[] getBytes(String text, String charset) {
        return encode(text, charset);
    }

    public static byte[] toBytes(String text, String charset) {
        return encode(text, charset);
    }

    public static String decode(byte[] bytes, int offset, int length, String charset) {
        if (bytes == null)
            return null;
        if (charset == null)
            return new String(bytes, offset, length);
        try {
            return new String(bytes, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported charset: " + charset, e);
        }
    }

    public static String decode(byte[] bytes, String charset) {
        return bytes == null ? null : decode(bytes, 0, bytes.length, charset);
    }

    public static String decodeString(byte[] bytes, int offset, int length, String charset) {
        return decode(bytes, offset, length, charset);
    }

    public static String decodeString(byte[] bytes, String charset) {
        return decode(bytes, charset);
    }

    public static String newString(byte[] bytes, int offset, int length, String charset) {
        return decode(bytes, offset, length, charset);
    }

    public static String newString(byte[] bytes, String charset) {
        return decode(bytes, charset);
    }

    /** Replaces every occurrence of target, left to right; a null text stays null. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.length() == 0)
            return text;
        int i = text.indexOf(target);
        if (i < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        int start = 0;
        for (; i >= 0; i = text.indexOf(target, start)) {
            sb.append(text, start, i).append(replacement);
            start = i + target.length();
        }
        return sb.append(text, start, text.length()).toString();
    }

    /**
     * Replaces until target no longer occurs, so replaceAll("a    b", "  ", " ") gives "a b". When
     * the replacement itself contains target, one pass is made, as more passes would never end.
     */
    public static String replaceAll(String text, String target, String replacement) {
        if (text == null || target == null || target.length() == 0)
            return text;
        if (replacement != null && replacement.indexOf(target) >= 0)
            return replace(text, target, replacement);
        String result = text;
        while (result.indexOf(target) >= 0)
            result = replace(result, target, replacement);
        return result;
    }

    /** The parts between separators, empty ones included: "/a//b" gives "", "a", "", "b". */
    public static String[] split(String text, char separator) {
        java.util.ArrayList parts = new java.util.ArrayList();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + 1;
        }
        parts.add(text.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /** The parts between occurrences of separator, empty ones included. */
    public static String[] split(String text, String separator) {
        java.util.ArrayList parts = new java.util.ArrayList();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + separator.length();
        }
        parts.add(text.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
