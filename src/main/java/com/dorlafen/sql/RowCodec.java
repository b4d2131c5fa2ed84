package com.dorlafen.sql;

/**
 * Row keys in the form the cursors bind and search them: encode, toBytes and fromRowId give the
 * key bytes (8 bytes big-endian for a numeric row id, a byte key as it is), toLong, toRowId and
 * getLength the numeric row id. The conversions are Encoder's. A row logged before it is written
 * (a row a cursor inserted and has not stored yet) has a negative temporary id (isNull).
 */
final class RowCodec {

    private RowCodec() {
    }

    static byte[] encode(Object rowKey) {
        return Encoder.encodeBytes(rowKey);
    }

    static byte[] toBytes(Object rowKey) {
        return Encoder.encodeBytes(rowKey);
    }

    static byte[] fromRowId(long rowId) {
        return Encoder.encodeLong(rowId);
    }

    static long toLong(Object rowKey) {
        return Encoder.encode(rowKey);
    }

    static long toRowId(Object rowKey) {
        return Encoder.encode(rowKey);
    }

    static long getLength(Object rowKey) {
        return Encoder.encode(rowKey);
    }

    /** The key as text for messages: a byte key in hex, a row id as its number. */
    static String toText(Object rowKey) {
        return com.dorlafen.global.ValueConverter.describe(rowKey, null);
    }

    /** Whether the row id is a temporary one (negative). */
    static boolean isNull(long rowId) {
        return rowId < 0;
    }

    /** One form per key: numbers as Long, a byte key as it is. */
    static Object normalize(Object rowKey) {
        if (rowKey instanceof Number && !(rowKey instanceof Long))
            return Long.valueOf(((Number) rowKey).longValue());
        return rowKey;
    }
}
