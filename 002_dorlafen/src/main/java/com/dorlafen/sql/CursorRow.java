/*
 * Handle for one row of a CursorResultSet. It stores the owner, the row number and the byte arrays
 * and flags inherited from ByteArrayHolder. Each operation forwards to the owner's BlobSource,
 * passing this handle or its row number.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class CursorRow extends ByteArrayHolder
        implements RowHandle {
    public int rowNumber;
    public CursorResultSet owner;

    public CursorRow(CursorResultSet c, int dataLength, int rowNumber, byte[] first, byte[] second, int flag, int mode, String errorInfo) {
        this.owner = c;
        this.dataLength = dataLength;
        this.rowNumber = rowNumber;
        this.firstBytes = first;
        this.secondBytes = second;
        this.flag = flag;
        // The stored lock type is mode offset by 2000, so mode 1 becomes 2001; accepts passes this
        // value to readRow.
        this.lockType = (mode + 2000);
        this.errorInfo = errorInfo;
    }

    public void setAutoCommit(boolean must) throws SQLException {
        this.owner.getOperation().setAutoCommit(this, must);
    }

    public void commitRow() throws SQLException {
        this.owner.getOperation().commitRow(this);
    }

    public boolean deleteCurrent() throws SQLException {
        return this.owner.getOperation().deleteCurrent(this);
    }

    public boolean accepts(Object n) throws SQLException {
        // A row number of 0 or less fails without a read; otherwise the result is true when
        // readRow returns a non-null value.
        return (this.rowNumber > 0) && (this.owner.getOperation().readRow(n, this.rowNumber, false, this.lockType) != null);
    }

    public void write(Object n) throws SQLException {
        this.owner.getOperation().updateRow(n, this.rowNumber);
    }
}
