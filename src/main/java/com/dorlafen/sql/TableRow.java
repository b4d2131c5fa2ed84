package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * The one row of a table that index expressions are evaluated against while a change is applied
 * (a table's temporary-index manager sets it before each row event): the row id and the row's
 * data, as ByteArrayValue holds them for a cursor under a byte key.
 */
public class TableRow extends AbstractTableRow {

    private long rowId;

    public TableRow(AbstractTable table) {
        super(table);
    }

    public Object getCurrentRow() {
        return Long.valueOf(rowId);
    }

    public void setAt(long rowId, Object value) throws SQLException {
        put(rowId, value);
    }

    /** The name TableOperation and AbstractCursor2 use for setAt. */
    public void put(long rowId, Object value) {
        this.rowId = rowId;
        this.rowRef = value;
    }
}
