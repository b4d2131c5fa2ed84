/*
 * Row-level base that forwards counting, column lookup, cursors and parameter binding to its
 * BaseTable2 statement, keeping a cache of column descriptors by index that grows on demand. The
 * constructor takes the name, catalog and schema from the statement and raises its use count.
 * close aborts the subclass's row buffer, closes the session and drops the statement and the
 * cache. Subclasses supply the row buffer and how rows are read.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.NameUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ResultRow extends RowProducer
{


    protected abstract int readRow( int[] columnIndexes, ResultSet resultSet )
            throws SQLException;

    protected         BaseTable2 statement;
    protected transient ColumnDescriptor[] cachedColumns = null;
    /**
     * Default is never exhausted; subclasses can override it.
     */
    protected boolean isExhausted() throws SQLException
    {
        return false;
    }

    /**
     * Returns null without a statement or when openIndex throws. A negative index lands in the
     * ArrayIndexOutOfBounds catch and also yields null. For example, index 5 on an empty cache
     * grows it to length 6 before slot 5 is filled.
     */
    protected ColumnDescriptor getCachedColumn( int columnIndex )
    {
        try
        {
            if( statement == null)
                return null;
            if( cachedColumns == null)
                cachedColumns = new ColumnDescriptor[0];

            // grow the cache on demand
            if( columnIndex >= cachedColumns.length)
                cachedColumns = (ColumnDescriptor[])
                        ArrayUtils.resize( cachedColumns, 0, cachedColumns.length, columnIndex + 1);

            if( cachedColumns[columnIndex] == null)
                cachedColumns[columnIndex] = statement.openIndex( this, columnIndex);

            return cachedColumns[columnIndex];
        }
        catch( ArrayIndexOutOfBoundsException ex) {}
        catch( SQLException ex2) {}

        return null;
    }

    protected int bindParam( int paramIndex, String paramKey,
                             Object[] paramValues) throws SQLException
    {
        return statement.executeStatement( paramIndex, paramKey, paramValues);
    }

    protected abstract ChangeListener getRowBuffer();

    protected AbstractRowCursor fetchValue( FilterCondition condition, int maxRows)
            throws SQLException
    {
        // Opens a row cursor for the condition over the row buffer, then moves it by the
        // condition's closeChar.
        return statement
                .openRow( getRowBuffer(), condition, maxRows, false)
                .moveRelative( condition.closeChar);
    }

    protected AbstractRowCursor fetchValues( Object[] lowerBound, int[] columnIndexes, int direction)
            throws SQLException
    {
        return statement.openSorted( getRowBuffer(), lowerBound, columnIndexes, direction);
    }
    /**
     * Swallows SQLException and reports 0, so 0 means either an empty result or a failure.
     */
    public int count()
    {
        try
        {
            return countRows( false);
        }
        catch( SQLException ex) {}

        return 0;
    }

    public int countRows( boolean forceRefresh) throws SQLException
    {
        return statement.getRowCount(forceRefresh);
    }

    protected int getCursorPosition() throws SQLException
    {
        return statement.getSize();
    }

    protected void setFetchSize( int maxRows) throws SQLException
    {
        statement.resetStatement(maxRows);
    }

    protected void release( Object resource)
    {
        if( statement != null)
            statement.notifyChange( resource);
    }

    protected void close( int mode) throws SQLException
    {
        // The statement is nulled in finally, so the row is detached even if abort or closeSession
        // throws; the column cache is cleared only when neither throws.
        synchronized( this)
        {
            if( statement != null)
                try {
                    statement.abort(getRowBuffer());
                    statement.closeSession(mode);
                }
            finally {
                    statement = null;
            }
            cachedColumns = null;
        }
    }

    protected boolean checkRow( Object context, byte[] rowKey) throws SQLException
    {
        return statement.checkRow( context, rowKey);
    }

    protected boolean acceptRow( Object context, byte[] rowKey) throws SQLException
    {
        return statement.acceptRow( context, rowKey);
    }

    protected ColumnDescriptor getColumnByName( String columnName) throws SQLException
    {
        // Lookup order: the exact name, then _rowid_ and _LockFlag_ (case-insensitive), then the
        // name stripped and recombined with the session's table name when cachedName is set, and
        // finally the name stripped of cachedName and recombined if it is still missing and the
        // two names differ.
        int columnIndex = statement.findColumnIndex( this, columnName);

        if( columnIndex < 0)
        {
            if( columnName.equalsIgnoreCase( "_rowid_"))
                return getRowIdColumn();
            if( columnName.equalsIgnoreCase( "_LockFlag_"))
            {
                // Asking for _LockFlag_ marks the row buffer so that lock flags are requested, and
                // returns a new column on each call.
                getRowBuffer().lockFlagRequested = true;
                return new LockFlagColumn( this);
            }
            // not found directly: try the name rebuilt against the session's table name
            String effectiveName =
                    statement.getSession().getTableName();
            if( statement.cachedName != null)
            {
                columnIndex = statement.findColumnIndex( this, NameUtil.combine(
                        NameUtil.strip( columnName, null),
                        effectiveName));
            }
            if( columnIndex < 0
                    && !NameUtil.equal( (Object) effectiveName,
                            (Object) statement.cachedName))
            {
                columnIndex = statement.findColumnIndex( this, NameUtil.combine(
                        NameUtil.strip( columnName, statement.cachedName),
                        effectiveName));
            }
        }
        // Found names go through the column cache, so repeated lookups return the same descriptor.
        return columnIndex >= 0 ? getCachedColumn( columnIndex) : null;
    }

    public boolean equals( Object other)
    {
    	// Two rows are equal when their statements are; a non-row argument is compared with the
    	// statement itself.
    	if( other instanceof ResultRow)
    		return statement.equals( ((ResultRow) other).statement);
    	return statement.equals( other);
    }

    protected ResultRow( BaseTable2 statement, String encoding)
    {
        super( statement.getSourceName());
        this.statement = statement;
        setEncoding( encoding);

        setCatalog( statement.getCatalog());
        setSchema( statement.getSchema());
        // Every row built on a statement raises its use count.
        statement.incrementUse();
    }


}
