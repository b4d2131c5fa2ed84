package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

/**
 * Row ids between their long form and the forms the row sources hold: a Number, or a key of up
 * to 8 bytes holding the id big-endian (encodeLong writes it, as the cached cursors keep their
 * row keys). The callers use several names for one conversion: encode, encodeKey, toLong, getId
 * and toVersion give the long; encodeBytes gives the key bytes.
 */
public final class Encoder {

    private Encoder() {
    }

    /** The row id of a Number or of a big-endian key; a null value and the header key (row 0) give 0. */
    static long encode(Object value) {
        if (value == null || value == com.dorlafen.global.Markers.HEADER)
            return 0L;
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            int len = Math.min(b.length, 8);
            return ByteCodec.readLongBE(b, b.length - len, len);
        }
        throw new IllegalArgumentException("Not a row id: " + value.getClass().getName());
    }

    static long encodeKey(Object value) {
        return encode(value);
    }

    public static long toLong(Object value) {
        return encode(value);
    }

    static long getId(Object rowKey) {
        return encode(rowKey);
    }

    static long toVersion(Object value) {
        return encode(value);
    }

    static long idOf(Object value) {
        return encode(value);
    }

    /** Rows added in a transaction get negative ids until they are written (MemoryTable). */
    static boolean isTemporary(long id) {
        return id < 0;
    }

    /** The key as text for messages (RowLock): a byte key in hex, a row id as its number. */
    static String describe(Object value) {
        return com.dorlafen.global.ValueConverter.describe(value, null);
    }

    /** The one form a lock keeps a row key in: a number as Long, a byte key as it is. */
    static Object keyOf(Object value) {
        if (value instanceof Number && !(value instanceof Long))
            return Long.valueOf(((Number) value).longValue());
        return value;
    }

    /** The 8-byte big-endian key of a row id. */
    static byte[] encodeLong(long id) {
        return ByteCodec.longToBytes(id);
    }

    /** A key is passed as it is; any other row id becomes its 8-byte key. */
    static byte[] encodeBytes(Object value) {
        if (value instanceof byte[])
            return (byte[]) value;
        return encodeLong(encode(value));
    }
}
