package com.dorlafen.text;

import com.dorlafen.global.StringUtils;

/**
 * Text of fixed-width fields. Numbers in DBF records are right-aligned text, padded with spaces
 * (and sometimes NUL bytes) on either side.
 */
public class StringDecoder {

    protected StringDecoder() {
    }

    /**
     * Decodes the bytes and strips the spaces and NUL bytes around the text: "   12.50" gives
     * "12.50", and a blank field gives "".
     */
    public static String decode(byte[] b, int off, int len, String charset) {
        int start = off;
        int end = off + len;
        while (start < end && (b[start] == ' ' || b[start] == 0))
            start++;
        while (end > start && (b[end - 1] == ' ' || b[end - 1] == 0))
            end--;
        return StringUtils.decode(b, start, end - start, charset);
    }

    /** Decodes the bytes as they stand, padding included. */
    public static String decodeRaw(byte[] b, int off, int len, String charset) {
        return StringUtils.decode(b, off, len, charset);
    }
}
