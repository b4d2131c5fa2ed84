package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A leading part of an index's key, usable as an index of its own: the first parts of a key that
 * concatenates text columns (IndexBase2.buildValues offers one for each prefix of two or more
 * parts, under the joined text of those parts, e.g. LAST+FIRST of LAST+FIRST+CITY). Its keys are
 * the index's keys cut to the prefix's length.
 */
public class PrefixIndex {

    /** The index whose key this is a prefix of. */
    final IndexBase2 table;

    /** The length of the prefix in key bytes. */
    final int index;

    private final String name;

    public PrefixIndex(IndexBase2 table, int index, String name) {
        this.table = table;
        this.index = index;
        this.name = name;
    }

    /** The joined text of the parts, as a condition names the column expression. */
    public String getName() {
        return name;
    }

    /** A value's key bytes in the index, length bytes long (0: the prefix's own length). */
    protected byte[] toBytes(int length, Object value, String charset) throws SQLException {
        if (length == 0) {
            length = this.index;
        }
        return table.computeIndexValue(length, value, charset);
    }
}
