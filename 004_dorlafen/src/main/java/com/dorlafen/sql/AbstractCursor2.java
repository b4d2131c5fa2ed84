package com.dorlafen.sql;

import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;

import java.sql.SQLException;

/**
 * Base class for tables whose records are read and matched through cursors.
 */
public abstract class AbstractCursor2
    extends AbstractTable
{
    /**
     * The lazily created record cache.
     */
    private TableRow    helper = null;

    /**
     * Make sure no caching here
     */
    protected boolean isCacheable()
    {
        // Returning false keeps this table out of any caching that depends on isCacheable; the
        // record cache below is separate and is created on demand.
        return false;
    }

    /**
     * Return the record that is specified by the context and the record ID.
     * 
     * @param context
     *            the context specified by the caller.
     * @param rowRef
     *            the row reference given which record is wanted.
     * @param position
     *            the position number.
     * @return the record.
     * @exception SQLException
     *                unspecific exception.
     */
    protected abstract byte[] readRecord(
        AbstractCursor context,
        Object rowRef,
        long position
    )
        throws SQLException;

    /**
     * This method is to find whether the specified row satisfies to the cursor.
     * 
     * @param context
     *            the context specified by the caller.
     * @param rowRef
     *            the row reference given which record is wanted.
     * @param criterion
     *            the comparison criterion
     * @param maxRows
     *            the limit of number of records that will be returned.
     * @param connInfo
     *            the execution environment.
     * @return true means that it matches, and false to the contrary.
     * @exception SQLException
     *                unspecific exception.
     */
    protected final boolean matchesFilter(
        AbstractCursor context,
        Object rowRef,
        StateBuffer criterion,
        int maxRows,
        Session connInfo
    )
        throws SQLException
    {
        // Any NullPointerException raised while setting up or running the fetch is reported as an
        // SQLException that names this table, so callers need only handle SQLException.
        try {
            // The same criterion cursor is reused for every row that selectRows tests, so its
            // mode, limit and range are set again before each fetch, with the range running from 0
            // to maxRows.
            criterion.setCount(0);
            criterion.setPosition(0);
            criterion.swap(0, maxRows);

            // The row reference is converted to a row ID before it is handed to fetchRows, which
            // fills criterion with the matching rows.
            fetchRows(
                context,
                Encoder.toLong(rowRef),
                criterion,
                maxRows,
                connInfo
            );
            // Any positive count means the row satisfies the cursor, and zero means it does not.
            return criterion.getPosition() > 0;
        }
        catch (NullPointerException e) {
            // The message points at a closed table as the likely cause.
            throw SQLState.SQLException("Maybe you are trying to access a closed table "
                                            + getTableName(),
                                        393216);
        }
    }

    /**
     * Fetch the rows that match the specified criterion into the cursor.
     * 
     * @param context
     *            the context specified by the caller.
     * @param rowRef
     *            the row reference given which record is wanted.
     * @param criterion
     *            the comparison criterion.
     * @param maxRows
     *            the limit of number of records that will be returned.
     * @param connInfo
     *            the execution environment.
     * @exception SQLException
     *                unspecific exception.
     */
    protected abstract void fetchRows(
        AbstractCursor context,
        Object rowRef,
        StateBuffer criterion,
        int maxRows,
        Session connInfo
    )
        throws SQLException;

    /**
     * Build a record by using the specified parameters and return data results.
     * 
     * @param parser
     *            the parsing information.
     * @param buffer
     *            the buffer holding data.
     * @param rowRef
     *            the row reference.
     * @param keys
     *            the collection of keys
     * @param values
     *            the values of row.
     * @param sizes
     *            the sizes.
     * @param doAppend
     *            the append flag.
     * @param connInfo
     *            the execution environment.
     * @param connStr
     *            the connection string.
     * @return a record.
     * @exception SQLException
     *                unspecific exception.
     */
    protected abstract byte[] buildRecord(
        CachedTable parser,
        byte[] buffer,
        Object rowRef,
        Object[] keys,
        Object[] values,
        int[] sizes,
        boolean doAppend,
        Session connInfo,
        String connStr
    )
        throws SQLException;

    /**
     * @param parser
     *            the parsing information.
     * @param buffer
     *            the buffer holding data.
     * @param doCache
     *            caching the results?
     * @param connInfo
     *            the execution environment.
     * @param connStr
     *            the connection string.
     * @exception SQLException
     *                unspecific exception.
     */
    protected abstract boolean matchRecord(
        CachedTable parser,
        byte[] buffer,
        boolean doCache,
        Session connInfo,
        String connStr
    )
        throws SQLException;

    /**
     * The constructor.
     * 
     * @param tableName
     *            the primary table's name.
     * @param filePath
     *            the file path where all files live for this table.
     * @param mode
     *            the 'open' mode.
     * @param status
     *            the status.
     * @param options
     *            the 'create' mode.
     * @param timeout
     *            the 'access' timeout setting.
     * @exception SQLException
     *                unspecific exception.
     */
    protected AbstractCursor2(
        String tableName,
        String filePath,
        int mode,
        int status,
        int options,
        int timeout
    )
        throws SQLException
    {
        super(
            tableName,
            filePath,
            mode,
            status,
            options,
            timeout
        );
    }

    /**
     * @param rowRef
     *            the row reference.
     */
    protected abstract boolean isLocked2(Object rowRef);

    /**
     * @param rowRef
     *            the row reference.
     */
    protected abstract boolean isIndexed(Object rowRef);

    /**
     * Not supported; always throws UnsupportedOperationException.
     * 
     * @param recNum
     *            the given record position value.
     * @param connInfo
     *            the execution environment.
     * @exception SQLException
     *                unspecific exception.
     */
    public boolean seekRow(
        long recNum,
        Session connInfo
    )
        throws SQLException
    {
        // This table type cannot position by record number, so callers must go through cursors.
        // The exception is unchecked, not an SQLException.
        throw new UnsupportedOperationException(
                                                "Inner erro: Not supported for pararodx.");
    }

    /**
     * openCursor calls this once per selected row and passes the result to readRecord as that
     * row's reference.
     */
    protected abstract byte[] readKey();

    protected abstract byte[] readValue();

    /**
     * Return the row ID of the current key of the given cursor.
     * 
     * @param context
     *            the cursor.
     * @return the row ID.
     * @exception SQLException
     *                unspecific exception.
     */
    protected long getRecordNumber(
        StateBuffer context
    )
        throws SQLException
    {
        return getRowId(context.peek());
    }

    /**
     * Seach those records that matches to the criteria.
     * 
     * @param context
     *            the context specified by the caller.
     * @param rows
     *            the row set.
     * @param criterion
     *            the comparison criterion.
     * @param connInfo
     *            the execution environment.
     * @param connStr
     *            the connection string.
     * @return the list of matching rows.
     * @exception SQLException
     *                unspecific exception.
     */
    public Object readRowsFor(
        StateBuffer context,
        ValueSource rows,
        OperatorExpr criterion,
        Session connInfo,
        String connStr
    )
        throws SQLException
    {
        ObjectArrayList resList = new ObjectArrayList(200);

        // One ByteCursor carries the iteration state of rows, so reset, next and current must all
        // receive the same instance.
        ByteCursor parser = new ByteCursor();
        rows.reset(parser);
        while (rows.next(parser)) {
            // A row is kept only if both tests pass: first the context cursor, with no outer
            // context and a limit of 1, then the operator expression. Because && short-circuits,
            // the expression is evaluated only for rows the cursor accepts.
            if (matchesFilter(
                null,
                rows.current(parser),
                context,
                1,
                connInfo
            ) && evaluateOperator(criterion, connInfo, connStr)) {
                // The parser has not advanced since the test, so this adds the same current row
                // that was just matched.
                resList.add(rows.current(parser));
            }

        }

        // The result is always an ObjectArrayList of row references, empty when no row matches and
        // never null.
        return resList;
    }

    /**
     * This routine encodes many data into a byte array.
     * 
     * @param parser
     *            the parsing information.
     * @param nameMap
     *            the desired columns.
     * @param values
     *            a array of table values.
     * @param engine
     *            the assignments of the INSERT/UPDATE statement.
     * @param connInfo
     *            the execution environment.
     * @param connStr
     *            the connection string.
     * @return encoded byte array.
     * @exception SQLException
     *                unspecific exception.
     */
    protected abstract byte[] encodeKeys(
        CachedTable parser,
        Column2[] nameMap,
        Object[] values,
        ResultSetHolder engine,
        Session connInfo,
        String connStr
    )
        throws SQLException;

    /**
     * Open a cursor selected by a where statement.
     * 
     * @param session
     *            the session.
     * @param request
     *            the sub-request of curoser table.
     * @param clause
     *            the where clause
     * @param connStr
     *            the connection string.
     * @param connInfo
     *            the execution environment.
     * @return a cursor that points to results of a selection.
     * @exception SQLException
     *                unspecific exception.
     */
    protected ValueSource openIndexScan(
        AbstractCursor session,
        Condition request,
        Object clause,
        String connStr,
        Session connInfo
    )
        throws SQLException
    {
        // The base class produces the selection, and this method then reads every selected record
        // eagerly.
        ValueSource rows = super.openIndexScan(
            session,
            request,
            clause,
            connStr,
            connInfo
        );
        // An empty selection is returned as it is, without building a MaterializedRowSet.
        if (rows.size() > 0) {
            // The row count is narrowed to int here, because it is used only as the list's
            // starting capacity.
            ObjectArrayList list = new ObjectArrayList((int) rows.size());
            ByteCursor parser = new ByteCursor();
            rows.reset(parser);
            // Records are appended in iteration order, so the materialized set keeps the order of
            // the selection. Each one is read with the key from readKey and the position from
            // rowAt.
            while (rows.next(parser))
                list.add(
                    readRecord(
                        session,
                        readKey(),
                        rows.rowAt(parser)
                    )
                );
            // The request's row-id type (limit: 84 in key order, 85 reversed) goes with the records.
            rows = new ResultSource(
                connStr,
                list,
                request.limit
            );
        }
        return rows;
    }

    /** AbstractTable's name for the row view (getFileAccess). */
    protected NamedTarget getCacheStore()
    {
        return getFileAccess();
    }

    /**
     * Get the file access provider.
     * 
     * @return CacheBase.
     */
    protected AbstractTableRow getFileAccess()
    {
        // The cache is created on first use and then kept for the life of this table. updateRecord
        // and runStatement both reach it through this method.
        if (helper == null)
            helper = new TableRow(this);
        return helper;
    }

    /**
     * Update a cache.
     * 
     * @param rowId
     *            the row ID value.
     * @param buf
     *            the row buffer.
     */
    protected void cacheRow(
        long rowId,
        Object buf
    )
    {
        ((TableRow) getFileAccess()).put(
            Encoder.toLong(rowId),
            buf
        );
    }

    /**
     * Run a statement query.
     * 
     * @param request
     *            the sub-request of database.
     * @param pageContext
     *            the database file.
     * @param table
     *            the table to do statement.
     * @param maxRows
     *            the limit of number of records that will be returned.
     * @param connInfo
     *            the execution environment.
     * @exception SQLException
     *                unspecific exception.
     */
    protected void logOperation(
        IndexListener request,
        DatabaseFile pageContext,
        PageCacheBase table,
        int maxRows,
        Session connInfo
    )
        throws SQLException
    {
        // getFileAccess creates the record cache here if no earlier call has done so.
        QueryCompiler.create(
            getFileAccess(),
            this,
            pageContext.toString(),
            request,
            table,
            table.getKeyExpression(),
            table.getFilter(),
            connInfo
        );
    }

}
