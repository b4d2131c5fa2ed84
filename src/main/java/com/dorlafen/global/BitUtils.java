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
}
