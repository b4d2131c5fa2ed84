/*
 * Result row that delegates almost every operation to its statement, cast to QueryCursor, together
 * with the ByteRowSet buffer whose current index selects the row's key and value. The constructor
 * takes a QueryCursor, and ResultRow stores it as the statement, so the casts in the methods hold.
 * applyRow and applyBytes reset the buffer's pending count in a finally block, so it is zero
 * afterwards even when the statement call throws.
 */
package com.dorlafen.sql;

import com.dorlafen.index.RowIterator;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BinaryRow extends ResultRow
{
    /**
     * Transient, so it is not serialized with the row; keys and values are both read at its
     * current index.
     */
    protected transient ByteRowSet rowBuffer = null;

    protected ChangeListener getRowBuffer()
    {
        return rowBuffer;
    }

    protected int defaultIndex()
    {
        return -2;
    }

    public byte[] getRowBytes()
    {
        // Reads the key at the buffer's current index; keys and current must stay in step or the
        // array access fails.
        return rowBuffer.keys[ rowBuffer.current];
    }

    public int getRowCount() throws SQLException
    {
        return ((QueryCursor) statement).getRowNumber( getRowBytes());
    }

    public void refresh() throws SQLException
    {
       ((QueryCursor) statement).refresh( rowBuffer);
    }

    public void commitRow() throws SQLException
    {
        ((QueryCursor) statement).resetWindow( rowBuffer);
    }

    public boolean seekRow( int paramIndex) throws SQLException
    {
        return ((QueryCursor) statement).seek( rowBuffer,
                paramIndex);
    }

    public boolean updateRowBytes( byte[] key) throws SQLException
    {
        // Both update methods seek through updateRowAt with position 1; updateRowFromValue takes
        // the key from the iterator's bytes.
        return updateRowAt( key, 1);
    }

    public boolean updateRowFromValue( RowIterator cursor) throws SQLException
    {
        return updateRowAt( cursor.getBytes(), 1);
    }

    private boolean updateRowAt( byte[] key, int position) throws SQLException
    {
        return ((QueryCursor) statement).seekKey( key, rowBuffer, position);
    }

    protected int readRow( int[] columnIndexes, ResultSet resultSet)
            throws SQLException
    {
        return ((QueryCursor) statement).loadRows( columnIndexes, resultSet);
    }

    protected byte[] buildRowBytes( int[] columnIndexes, Object[] indexUpdates,
                                    Object[] indexValues) throws SQLException
    {
        return ((QueryCursor) statement).buildRow( columnIndexes,
                indexUpdates, indexValues);
    }

    protected byte[] applyRow( byte[] rowData, int[] indexValues,
                               Object[] indexUpdates, Object[] indexKeys, int[] columnIndexes,
                               boolean strict) throws SQLException
    {
        try
        {
            return ((QueryCursor) statement).buildRecord( rowBuffer, rowData,
                    indexValues, indexUpdates, indexKeys, columnIndexes,
                    strict);
        }
        finally {
            // Cleared in finally so a failing build leaves no pending count behind.
            rowBuffer.pendingCount = 0;
        }
    }

    public boolean isRowNull() throws SQLException
    {
        // Nullness is judged on the value at the current slot, not on the key.
        return ClobSource.isNull( rowBuffer.values[
                rowBuffer.current]);
    }

    protected boolean applyBytes( byte[] key, boolean allowDuplicates)
            throws SQLException
    {
        try
        {
            return ((QueryCursor) statement).checkKey( key, allowDuplicates);
        }
        finally {
            rowBuffer.pendingCount = 0;
        }
    }

    public Object getValue( ColumnDescriptor column, int index, String name)
            throws SQLException
    {
        return ((QueryCursor) statement).getValue(
                rowBuffer, (AbstractColumn) column, index, name);
    }

    public boolean isRowEmpty() throws SQLException
    {
        return ((QueryCursor) statement).matchBytes( getRowBytes());
    }

    protected BinaryRow( QueryCursor statement, String encoding)
    {
        super( statement, encoding);
    }

}
