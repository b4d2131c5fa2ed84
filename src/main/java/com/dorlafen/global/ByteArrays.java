package com.dorlafen.global;

/**
 * The array helpers under the name parts 001, 002 and 006 call them by; all members are those of
 * ArrayUtils.
 */
public class ByteArrays extends ArrayUtils {

    protected ByteArrays() {
    }
}
