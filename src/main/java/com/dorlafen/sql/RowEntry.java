package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

/**
 * A row a MemoryTable keeps in memory for a transaction: the row as it is now (data) and as it
 * was before the change (oldData), under its row id. Rows inserted in the transaction have
 * negative ids (temporary rows) until they are written.
 * <p>
 * It is also the change a table sends its observers (004 'ChangeEvent' = 003 ValueWrapper:
 * TableOperation.notifyObservers(new IndexedRow(...)), WorkQueue.enqueue): raw/wrapped value =
 * the old/new row as constructed, comparable = the row id, length = the row id.
 */
public abstract class RowEntry extends ValueWrapper {

    /** The row's values after the change, null for a deleted row. */
    public Object data;

    /** The row's values before the change, null for an inserted row. */
    public Object oldData;

    protected RowEntry(Object oldData, Object data) {
        super(oldData, data);
        this.oldData = oldData;
        this.data = data;
    }

    public abstract long getRecordId();

    /** The key a RowList keeps the row under: its row id. */
    public Long getKey() {
        return ValueConverter.toKey(getRecordId());
    }

    public Object getComparable() {
        return getKey();
    }

    public long getLength() {
        return getRecordId();
    }

    public boolean isTemporary() {
        return Encoder.isTemporary(getRecordId());
    }
}
