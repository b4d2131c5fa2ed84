package com.dorlafen.global;

/**
 * Bits of an int-word bitmap: bit i is bit (i &amp; 31) of word (i &gt;&gt; 5), the layout of
 * PredicateOps.
 */
public class BitUtils {

    protected BitUtils() {
    }

    /** 1 when bit position of words is set, else 0 (also for a position past the last word). */
    public static int getBit(int[] words, long position) {
        int w = (int) (position >> 5);
        if (position < 0 || w >= words.length)
            return 0;
        return (words[w] >>> (int) (position & 31)) & 1;
    }

    public static int testBit(int[] words, long position) {
        return getBit(words, position);
    }
    /** Bit bit (0 the lowest) of the byte b, as 1 or 0: the bitmap index nodes keep bit i of a leaf in
     *  bit i % 8 of byte i / 8. */
    public static byte getBit(byte b, int bit) {
        return (byte) ((b >>> bit) & 1);
    }

    /** b with bit bit set. */
    public static byte setBit(byte b, int bit) {
        return (byte) (b | (1 << bit));
    }

    /** b with bit bit cleared. */
    public static byte clearBit(byte b, int bit) {
        return (byte) (b & ~(1 << bit));
    }
}
