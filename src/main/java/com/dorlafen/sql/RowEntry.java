package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

/**
 * A row a MemoryTable keeps in memory for a transaction: the row as it is now (data) and as it
 * was before the change (oldData), under its row id. Rows inserted in the transaction have
 * negative ids (temporary rows) until they are written.
 */
public abstract class RowEntry {

    /** The row's values after the change, null for a deleted row. */
    public Object data;

    /** The row's values before the change, null for an inserted row. */
    public Object oldData;

    protected RowEntry(Object oldData, Object data) {
        this.oldData = oldData;
        this.data = data;
    }

    public abstract long getRecordId();

    /** The key a RowList keeps the row under: its row id. */
    public Long getKey() {
        return ValueConverter.toKey(getRecordId());
    }

    public boolean isTemporary() {
        return Encoder.isTemporary(getRecordId());
    }
}
