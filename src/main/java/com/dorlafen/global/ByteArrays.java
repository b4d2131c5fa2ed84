package com.dorlafen.global;

/**
 * The array helpers under the name the DBF and text table classes call them by; all members are
 * those of ArrayUtils.
 */
public class ByteArrays extends ArrayUtils {

    protected ByteArrays() {
    }
}
