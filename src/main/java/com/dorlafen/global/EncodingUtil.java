package com.dorlafen.global;

/**
 * CharsetUtil under the names the memory-mapped text table uses: bomCharset is charsetName.
 */
public final class EncodingUtil extends CharsetUtil {

    private EncodingUtil() {
    }

    public static String bomCharset(int index) {
        return charsetName(index);
    }
}
