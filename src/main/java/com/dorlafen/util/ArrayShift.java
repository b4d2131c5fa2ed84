package com.dorlafen.util;

/**
 * Moves entries inside index node buffers, and gives doubles the byte form index keys start
 * from.
 */
public final class ArrayShift {

    private ArrayShift() {
    }

    /**
     * Moves len bytes of b from position from to position to; the ranges may overlap (entries are
     * shifted right to open a slot, or left to close one).
     */
    public static void move(byte[] b, int from, int to, int len) {
        if (len > 0)
            System.arraycopy(b, from, b, to, len);
    }

    /**
     * The eight bytes of the IEEE bits of d, big-endian. Key builders then set the sign bit of
     * non-negative values and invert negative ones so that unsigned byte order follows numeric
     * order.
     */
    public static byte[] toBytes(double d) {
        long bits = Double.doubleToLongBits(d);
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) bits;
            bits >>>= 8;
        }
        return b;
    }
}
