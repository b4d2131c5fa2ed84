package com.dorlafen.sql;

/**
 * A changed row under its row id, as the table classes log it: (row id, old values, new values).
 */
public class IndexedRow extends RowEntry {

    public final long rowId;

    public IndexedRow(long rowId, Object oldData, Object data) {
        super(oldData, data);
        this.rowId = rowId;
    }

    public long getRecordId() {
        return rowId;
    }
}
