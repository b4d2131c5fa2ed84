package com.dorlafen.eval;

import com.dorlafen.aggregate.SortableValueCodec;

import java.sql.SQLException;

/**
 * Packs one key part into an index key (IndexBase.packKeys): the value in the form whose
 * unsigned bytes sort as the values do (SortableValueCodec.encode: flipped-sign integers, dates and
 * doubles, text in the charset), cut at the part's length and padded with the index's pad byte.
 * A NULL part is all pad bytes.
 */
public final class KeyPacker {

    private KeyPacker() {
    }

    /**
     * Writes value, of SQL type sqlType, into key[offset .. offset + length).
     */
    public static void pack(int sqlType, Object value, byte[] key, int offset, int length, byte pad,
            String charset) throws SQLException {
        byte[] bytes = SortableValueCodec.encode(sqlType, value, charset);
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, key, offset, n);
        for (int i = offset + n; i < offset + length; i++) {
            key[i] = pad;
        }
    }
}
