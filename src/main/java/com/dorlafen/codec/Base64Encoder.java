package com.dorlafen.codec;

import com.dorlafen.global.CharArrayBuffer;

import java.util.Base64;

/**
 * Base64 (the standard alphabet, with padding) for values written as text: XML export and the
 * text form of LOB locators.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    /** The Base64 text of data. */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Appends the Base64 text of data to buffer. */
    public static CharArrayBuffer encode(CharArrayBuffer buffer, byte[] data) {
        return buffer.append(encode(data));
    }

    /** Decodes the Base64 characters of text from offset to its end. */
    public static byte[] decode(String text, int offset) {
        return Base64.getDecoder().decode(text.substring(offset));
    }

    /** Decodes the length Base64 characters (ASCII bytes) of text from offset. */
    public static byte[] decode(byte[] text, int offset, int length) {
        byte[] chars = new byte[length];
        System.arraycopy(text, offset, chars, 0, length);
        return Base64.getDecoder().decode(chars);
    }
}
