package com.dorlafen.util;

/**
 * The name the MDX index node (sql/dbf/IndexNode2) uses for ArrayShift: shift is
 * ArrayShift.move.
 */
public final class ByteShifter {

    private ByteShifter() {
    }

    /**
     * Moves len bytes of b from position from to position to; the ranges may overlap.
     */
    public static void shift(byte[] b, int from, int to, int len) {
        ArrayShift.move(b, from, to, len);
    }
}
