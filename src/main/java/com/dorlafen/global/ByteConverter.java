package com.dorlafen.global;

/**
 * The byte codec under the name the storage streams and the index base call it by, with those
 * callers' names for its reads and writes.
 */
public class ByteConverter extends ByteCodec {

    protected ByteConverter() {
    }

    /** Little-endian int of len bytes at off (readInt). */
    public static int getInt(byte[] b, int off, int len) {
        return readInt(b, off, len);
    }

    /** Little-endian write of the low len bytes (writeInt). */
    public static void putInt(int v, byte[] b, int off, int len) {
        writeInt(v, b, off, len);
    }

    public static void putLong(long v, byte[] b, int off, int len) {
        writeLong(v, b, off, len);
    }

    /** The float of the four little-endian bytes at off. */
    public static float toFloatLE(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off, 4));
    }

    /** The float of the four big-endian bytes at off. */
    public static float toFloatBE(byte[] b, int off) {
        return Float.intBitsToFloat(readIntBE(b, off, 4));
    }
}
