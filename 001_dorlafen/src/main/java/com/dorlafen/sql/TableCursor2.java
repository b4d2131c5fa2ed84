/*
 * Row locator bound to one database session. setLocation records a row id and a key slice (array,
 * offset, length), and hasNext and readValue pass that slice to the session, failing once the
 * session is closed.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RandomRecordSource;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class TableCursor2 implements ConnectionContext, RandomRecordSource
{
    private transient DatabaseSession table;
    public transient int rowId;
    private transient byte[] rowKey;
    private transient int offset;
    private transient int length;
    
    private DatabaseSession getOpenTable() throws SQLException {
        // Checked on every access, so a cursor used after its table has closed throws an
        // SQLException that names the table.
        if (this.table.isClosed()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to access table ").append(this.table.getName()).append(" for it has been closed.").toString(), 393216);
        }
        return this.table;
    }
    
    public String getTableName() {
        return this.table.getName();
    }
    
    /**
     * getRowId and getRowNumber both return the same stored rowId.
     */
    public int getRowId() {
        return this.rowId;
    }
    
    public int getRowNumber() {
        return this.rowId;
    }
    
    public TableCursor2(final DatabaseSession table) {
        this.table = table;
    }
    
    public void setLocation(final int rowId, final byte[] rowKey, final int offset, final int length) {
        // The key array is kept by reference, not copied, so the caller must not change it while
        // this location is in use.
        this.rowId = rowId;
        this.rowKey = rowKey;
        this.offset = offset;
        this.length = length;
    }
    
    public boolean hasNext() throws SQLException {
        return this.getOpenTable().hasRecord(this.rowKey, this.offset, this.length);
    }
    
    public Object readValue(final ColumnMetadata columnMetadata, final int n, final String s) throws SQLException {
        return this.getOpenTable().readValue(this.rowKey, this.offset, this.length, columnMetadata, n, s);
    }
}
