/*
 * Holds a lock on a table row from construction until release; finalize also calls release in case
 * it was never called.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class RecordLock {
    
    private AbstractTable table;
    private Object key;
    private byte[] rowId;
    
    protected RecordLock(final AbstractTable table, final Object key, final byte[] array) throws SQLException {
        // A null result from decodeRow means the row could not be locked, and the constructor
        // throws with the row id shown in display form.
        if (table.decodeRow(key, array) == null) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to lock record ").append(ArrayUtil.toDisplayString(array)).append(" because it has been locked by another process").toString(), 721152);
        }
        this.table = table;
        this.key = key;
        // The row id is copied so that later changes to the caller's array cannot alter what
        // release passes on.
        this.rowId = ArrayUtils.copyOf(array);
    }
    
    protected void release() throws SQLException {
        if (this.table != null) {
            this.table.matchesRow(this.key, this.rowId);
            // Clearing table makes later release calls do nothing.
            this.table = null;
        }
    }
    
    protected void finalize() {
        try {
            // Exceptions are ignored because finalize has no caller to report them to.
            this.release();
        }
        catch (SQLException ex) {}
    }
}
