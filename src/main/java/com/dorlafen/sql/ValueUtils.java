package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;

/**
 * The two checks ValueWrapper (a row change: raw/new row, the row id as its comparable and its
 * length) makes on its row key.
 * <p>
 * isWithin(id): whether the id is a temporary one, i.e. a row a cursor logged and has not stored
 * (RowCodec.isNull: negative). WorkQueue queues only changes of stored rows
 * ("getLength() > 0 && !isWithinLimit()"). The name is ValueWrapper's; no other caller.
 * <p>
 * equalValues(a, b): row keys are a Long row id or a byte key (RowCodec.normalize): equal when both
 * are null, byte keys by content, anything else by equals.
 */
final class ValueUtils {

    private ValueUtils() {
    }

    static boolean isWithin(long rowId) {
        return RowCodec.isNull(rowId);
    }

    static boolean equalValues(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof byte[] && b instanceof byte[])
            return ArrayUtils.equals((byte[]) a, (byte[]) b);
        return RowCodec.normalize(a).equals(RowCodec.normalize(b));
    }
}
