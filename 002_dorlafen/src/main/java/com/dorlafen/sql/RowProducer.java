/*
 * Abstract row source whose convenience methods act on the current row by passing getRowBytes to
 * abstract byte-level hooks that subclasses implement. applyValues reports success as a non-null
 * result from applyRow, and buildRow discards the bytes that buildRowBytes returns.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class RowProducer extends QueryNode
{
    protected abstract boolean applyBytes( byte[] key, boolean allowDuplicates)
        throws SQLException;

    protected abstract byte[] applyRow( byte[] rowData, int[] indexValues,
                                        Object[] indexUpdates, Object[] indexKeys, int[] columnIndexes,
                                        boolean strict) throws SQLException;

    protected boolean applyFlag( boolean isMinor) throws SQLException
    {
        // The flag is passed on as applyBytes's allowDuplicates argument.
        return applyBytes( getRowBytes(), isMinor);
    }

    protected boolean applyValues( int[] indexValues, Object[] indexUpdates,
                                   Object[] indexKeys, int[] columnIndexes, boolean strict)
            throws SQLException
    {
        return applyRow( getRowBytes(), indexValues, indexUpdates, indexKeys,
                         columnIndexes, strict) != null;
    }

    protected abstract byte[] buildRowBytes( int[] columnIndexes,
                                             Object[] indexUpdates,
                                             Object[] indexValues)
            throws SQLException;

    protected void buildRow( int[] columnIndexes, Object[] indexUpdates,
                             Object[] indexValues)
            throws SQLException
    {
        buildRowBytes( columnIndexes, indexUpdates, indexValues);
    }

    protected abstract int readRow( int[] columnIndexes, ResultSet resultSet)
            throws SQLException;

    protected RowProducer( String encoding)
    {
        super( encoding);
    }
}
