package com.dorlafen.global;

/**
 * The array helpers under the name the DBF and Access layers (parts 001, 005) call them by; all
 * members are those of ArrayUtils.
 */
public class ArrayUtil extends ArrayUtils {

    /** Upper-case hex digits by value, for percent-encoding (001 storage/ConnectionUrl). */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    protected ArrayUtil() {
    }
}
