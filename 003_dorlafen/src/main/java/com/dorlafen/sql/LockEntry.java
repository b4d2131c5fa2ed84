package com.dorlafen.sql;

import com.dorlafen.storage.LobResource;

/**
 * Record of a change to a row, used by the {@link Undoable} interface
 * to roll that change back.
 */
public class LockEntry implements Undoable {

    /**
     * Handle of the owning transaction.
     */
    Object session;
    /**
     * The table in which the modification occurred.
     */
    AbstractTable table;
    /**
     * The row data handed back to the table on rollback.
     */
    Object rowData;
    /**
     * The id of the affected row.
     */
    long rowId;

    /**
     * The transaction handle is taken at creation, so rollback uses the session that made the
     * change.
     */
    protected LockEntry(LobResource transaction, AbstractTable table, Object oldRow, long id) {
        session = transaction.getHandle();
        this.table = table;
        rowData = oldRow;
        rowId = id;
    }

    public String toString() {
        return new StringBuffer().append(getLabel()).append(" ").append(getTableName()).toString();
    }

    /**
     * For example, "RECORD 42". toString appends the table name after a space.
     */
    public String getLabel() {
        return new StringBuffer().append("RECORD ").append(rowId).toString();
    }

    /** AbstractTable's lock listing reads the entry's STATUS so (the label). */
    public String getStatus() {
        return getLabel();
    }

    public String getTableName() {
        return table.getName();
    }

    /**
     * Retracts the change made to a single row of data.
     */
    public void deleteRow() {
        // Gives the stored row data and session handle back to the table.
        table.removeRow(session, rowData);
    }
}
