package com.dorlafen.global;

/**
 * The array helpers under the name the DBF and Access classes call them by; all members are
 * those of ArrayUtils.
 */
public class ArrayUtil extends ArrayUtils {

    /** Upper-case hex digits by value, for percent-encoding (storage/ConnectionUrl). */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    protected ArrayUtil() {
    }
}
