/*
 * Wraps one column position of a RowCursor as a field. Every operation casts the inherited
 * rowCursor to RowCursor and forwards to it, passing handle where the cursor takes one. Positions
 * cross this API in two forms: as the cursor's current row offset (getLength), or as an int packed
 * into a byte array with ByteCodec. readBytes produces the packed form, and setBytes, applyBytes
 * and setFlagBytes decode it.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Field accessor that delegates its row operations to the owning RowCursor.
 */
public class BinaryField extends ParamSpec {
    /**
     * Cursor-side handle passed to most RowCursor calls. Being transient, it is skipped by Java
     * serialization, and it starts null.
     */
    protected transient ColumnRef handle = null;

    protected BinaryField(RowCursor c, String s) {
        super(c, s);
    }

    /**
     * Returns the ColumnRef handle typed as QueryContext, which compiles only because ColumnRef is
     * assignable to QueryContext.
     */
    protected QueryContext getHandle() {
        return handle;
    }

    protected void writeBytes(com.dorlafen.eval.EntrySource source, byte[] data, int i) throws SQLException {
        source.writeBytes(getLength(), data, i);
    }

    public byte[] readBytes() throws SQLException {
        return com.dorlafen.global.ByteCodec.intToBytes(getLength());
    }

    /**
     * The field's current position is whatever the cursor reports as the row offset for handle.
     * readBytes, writeBytes, applyValues, setFlag and isNullField all start from this value.
     */
    public int getLength() throws SQLException {
        return ((RowCursor) rowCursor).getRowOffset(handle);
    }

    public void release() {
        ((RowCursor) rowCursor).resetRowPosition(handle);
    }

    public void flushField() throws SQLException {
        ((RowCursor) rowCursor).moveAfterLast(handle);
    }

    public boolean isSetAt(int i) throws SQLException {
        return ((RowCursor) rowCursor).moveRelative(handle, i);
    }

    /**
     * Decodes a position packed by ByteCodec, the form readBytes returns, and moves the cursor
     * there. It always passes 1 as the last moveToPosition argument, as setValue does.
     */
    public boolean setBytes(byte[] b) throws SQLException {
        return setIntAt(com.dorlafen.global.ByteCodec.toInt(b), 1);
    }

    public boolean setValue(com.dorlafen.data.ValueHandle l) throws SQLException {
        return setIntAt(l.getRowId(), 1);
    }

    protected boolean setIntAt(int pos, int rowId) throws SQLException {
        return ((RowCursor) rowCursor).moveToPosition(pos, handle, rowId);
    }

    /**
     * Returns the very array b when the cursor update at the decoded position succeeds, and null
     * otherwise, so callers can test the result against null.
     */
    protected byte[] applyBytes(byte[] b, Object owner, Object[] owners, Object[] values, int[] types, boolean del) throws SQLException {
        return (applyInternal(com.dorlafen.global.ByteCodec.toInt(b), owner, owners, values, types, del)) ? b
                : null;
    }

    protected boolean applyValues(Object o, Object[] data, Object[] ignoreMasks, int[] fields, boolean ignoreNulls) throws SQLException {
        return applyInternal(getLength(), o, data, ignoreMasks, fields, ignoreNulls);
    }

    private boolean applyInternal(int pos, Object owner, Object[] owners, Object[] values, int[] masksValues, boolean ignoreNulls) throws SQLException {
        return ((RowCursor) rowCursor).updateRowAt(pos, owner, owners, values, masksValues, ignoreNulls);
    }

    protected int readInto(int[] fields, ResultSet rows) throws SQLException {
        return ((RowCursor) rowCursor).loadRows(fields, rows);
    }

    /**
     * readBlock and writeBlock make the same updateRows call. Only readBlock keeps the int result,
     * packed into bytes.
     */
    protected byte[] readBlock(int[] ints, Object[] pages, DefaultConverter locks) throws SQLException {
        return com.dorlafen.global.ByteCodec.intToBytes(((RowCursor) rowCursor).updateRows(ints, pages, locks));
    }

    protected void writeBlock(int[] ints, Object[] pages, DefaultConverter locks) throws SQLException {
        ((RowCursor) rowCursor).updateRows(ints, pages, locks);
    }

    /**
     * The finally block resets handle.state to 0 whether deleteRowAt returns normally or throws.
     */
    protected boolean setFlagBytes(byte[] b, boolean rowsToo) throws SQLException {
        try {
            return setFlagInternal(com.dorlafen.global.ByteCodec.toInt(b), rowsToo);
        } finally {
            handle.state = 0;
        }
    }

    protected boolean setFlag(boolean b) throws SQLException {
        return setFlagInternal(getLength(), b);
    }

    private boolean setFlagInternal(int position, boolean rowsToo) throws SQLException {
        return ((RowCursor) rowCursor).deleteRowAt(position, rowsToo);
    }

    public Object getObject(ColumnMetadata owner, int masksValues, String m) throws SQLException {
        return ((RowCursor) rowCursor).getColumnValue(handle, (ColumnCell) owner, masksValues, m);
    }

    /**
     * Returns the cursor's isValidRow answer for the current row offset.
     */
    public boolean isNullField() throws SQLException {
        return ((RowCursor) rowCursor).isValidRow(getLength());
    }
}
