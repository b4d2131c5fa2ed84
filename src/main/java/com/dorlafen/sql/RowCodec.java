package com.dorlafen.sql;

/**
 * Row keys in the form the cursors bind and search them: encode, toBytes and fromRowId give the
 * key bytes (8 bytes big-endian for a numeric row id, a byte key as it is), toLong and toRowId
 * the numeric row id. The conversions are Encoder's.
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
}
