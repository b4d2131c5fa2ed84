package com.dorlafen.global;

/**
 * The name under which the 7.0 classes call the string helpers of StringUtils (decode, encode,
 * getBytes, replace, replaceAll, split): they are inherited from there.
 */
public final class StringCodec extends StringUtils {

    private StringCodec() {
    }
}
