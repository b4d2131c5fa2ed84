package com.dorlafen.global;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers: encoding and decoding in a named charset (null means the platform default), and
 * literal replacement.
 */
public final class StringUtils {

    private StringUtils() {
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
}
