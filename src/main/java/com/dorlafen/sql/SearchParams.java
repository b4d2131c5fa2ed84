package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * A key to look up in an index (or to add to it): the search type (the comparison the search
 * makes, e.g. 1031 from the first key on, 1036 equal keys), the index columns it covers, their
 * values, and the key built from them (keyBytes, one entry: the whole encoded key). keys holds each
 * column's value in byte form, so two keys of the same index can be compared column by column.
 */
public class SearchParams {

    public int type;

    /** Positions, among the index columns, of the columns the key has values for. */
    public int[] columnIndexes;

    public Object[] values;

    /** The index's key options (its evaluation mode). */
    public int options;

    public byte[][] keyBytes;

    public byte[][] keys;

    public SearchParams(int type, int[] columnIndexes, Object[] values, int options) throws SQLException {
        this.type = type;
        this.columnIndexes = columnIndexes;
        this.values = values;
        this.options = options;
        keys = new byte[values.length][];
        for (int i = 0; i < values.length; i++)
            keys[i] = values[i] == null ? null : ValueConverter.toBytes(values[i], null);
    }
}
