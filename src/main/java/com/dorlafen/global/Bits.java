package com.dorlafen.global;

/**
 * Bit fields of the LOB locators LobData stores: the header byte holds the tag in bits 0-1 (0
 * null, 1 inline, 2 range, 3 NoSQL value), the first width minus one in bits 2-4 and the second
 * in bits 5-7; and the flag bits of its file header.
 */
public final class Bits {

    private Bits() {
    }

    public static byte setBit(byte b, int bit) {
        return (byte) (b | (1 << bit));
    }

    public static byte clearBit(byte b, int bit) {
        return (byte) (b & ~(1 << bit));
    }

    public static boolean testLowBit(byte b) {
        return (b & 1) != 0;
    }

    public static int tagOf(byte header) {
        return header & 3;
    }

    /** The first width minus one (the inline length, or a range's position). */
    public static int firstWidth(byte header) {
        return (header >> 2) & 7;
    }

    /** The second width minus one (a range's length). */
    public static int secondWidth(byte header) {
        return (header >> 5) & 7;
    }

    /** The bytes an unsigned int needs (1 to 4). */
    public static int byteLength(int value) {
        int n = 1;
        while (n < 4 && (value >>> (8 * n)) != 0)
            n++;
        return n;
    }

    /** The bytes an unsigned long needs (1 to 8). */
    public static int longByteLength(long value) {
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0)
            n++;
        return n;
    }
}
