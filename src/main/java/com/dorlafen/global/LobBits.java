package com.dorlafen.global;

/**
 * The flag byte at the head of each block of a LOB chain (LobFile): bit 0 marks a successor, bits
 * 1-3 hold the width of the block-length field minus one, bits 4-5 the width of the spare-byte
 * count, bit 6 marks the first block of a chain (a new object starts) and bit 7 compressed data.
 */
public final class LobBits {

    private LobBits() {
    }

    public static byte setFlag(byte flag, int bit) {
        return (byte) (flag | (1 << bit));
    }

    public static boolean hasNext(byte flag) {
        return (flag & 1) != 0;
    }

    /** The width of the block-length field minus one. */
    public static int lengthBytes(byte flag) {
        return (flag >> 1) & 7;
    }

    /** The width of the spare-byte count (0: none). */
    public static int prefixLength(byte flag) {
        return (flag >> 4) & 3;
    }

    public static boolean isSplit(byte flag) {
        return (flag & 0x40) != 0;
    }

    public static boolean isDirty(byte flag) {
        return (flag & 0x80) != 0;
    }

    /** The bytes a length field needs for blocks of up to size bytes (1 to 4). */
    public static int chunkSizeFor(int size) {
        if (size < 0x100)
            return 1;
        if (size < 0x10000)
            return 2;
        if (size < 0x1000000)
            return 3;
        return 4;
    }
}
