/*
 * Builds a result set over one table of an Access database file. Both constructors run initialize
 * on the table, which binds columns, sets the access mode, prepares the index cache, sizes the
 * column array and allocates the row buffer. The first constructor attaches a given TableAccess
 * and then loads its foreign keys, while the second uses the table already held by the TableImpl.
 * If setup throws an SQLException, the index cache entries for this result set are released before
 * the exception is rethrown. After construction, openCursor and getColumnValue both read the
 * table's current QueryState.
 */
package com.dorlafen.sql.access;

import com.dorlafen.base.ConnectionInfo;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.UnicodeUtil;
import com.dorlafen.sql.IndexCache;
import com.dorlafen.sql.ResultSetBase;
import com.dorlafen.sql.StatementBase;
import com.dorlafen.sql.TableImpl;
import com.dorlafen.sql.common.ObjectName;

import java.sql.SQLException;

public class AccessResultSet extends ResultSetBase {

    protected AccessResultSet(StatementBase paramStatementBase, TableAccess tableAccess, ObjectName paramObjectName, int i, int j, ConnectionInfo prop, int k, boolean bool) throws SQLException {
        super(AccessMetaData.createHandle(paramStatementBase, paramObjectName.getSchema(), paramObjectName, i, prop), paramObjectName.getName());
        try {
            // The table is attached before initialize, so getStatement on this result set returns
            // this same table from the start.
            tableSource.attach(tableAccess);
            initialize(this, tableAccess, k, i, j,prop, bool);
            // Foreign keys are loaded into tableSource only after initialize has succeeded, and a
            // failure here goes through the same cleanup as a failure in initialize.
            tableAccess.loadForeignKeys(tableSource);
        } catch (SQLException sqlexception) {
            // Releases what initialize may already have put into the index cache, so a half-built
            // result set does not keep it.
            IndexCache.release(this, -1);
            throw sqlexception;
        }
    }

    protected AccessResultSet(TableImpl tableImpl, String paramString, int i, int j, ConnectionInfo prop, int k,
            boolean flag) throws SQLException {
        super(tableImpl, paramString);
        try {
            // getStatement reads the table that super(tableImpl, ...) placed in tableSource, and
            // the cast there throws ClassCastException if that table is not a TableAccess.
            initialize(this, getStatement(), k, i, j, prop, flag);
        } catch (SQLException sqlexception) {
            IndexCache.release(this, -1);
            throw sqlexception;
        }
    }

    protected TableAccess getStatement() throws SQLException {
        return (TableAccess) tableSource.getTable();
    }

    protected int getResultType() throws SQLException {
        return 4;
    }

    /**
     * Parameters are shifted against the constructors: the constructor's k arrives here as i and
     * sizes the row buffer, and the constructor's i arrives as j and becomes the access mode.
     */
    private static final void initialize(AccessResultSet resultset, TableAccess access, int i, int j, int k, ConnectionInfo prop, boolean flag) throws SQLException {
        access.bindColumns(prop);
        access.setAccessMode(j);
        access.prepareIndexCache(flag, false, prop);
        // The array length is taken from access.getRowCount(), so bindColumns must run first to
        // set up the table.
        resultset.columns = new AccessColumn[access.getRowCount()];
        resultset.rowBuffer = access.prepareRowBuffer(i);
    }

    protected ObjectArrayList openCursor(int i, boolean flag, String s) throws SQLException {
        QueryState queryState = getStatement().resolveState();
        // A state without an index cache yields an empty list with capacity 1 and no rows.
        // Otherwise the cache fetches the rows using this connection and the caller's arguments.
        return queryState.indexCache == null ? new ObjectArrayList(1) : queryState.indexCache.fetch(getConnection(), queryState, flag, i, s);
    }

    protected Object getColumnValue(String paramString) throws SQLException {
        QueryState queryState = getStatement().resolveState();
        // A negative valueLength marks SQL NULL. Otherwise the current state's valueBytes are
        // decoded into a string, whatever name is passed in.
        return queryState.valueLength < 0 ? null : UnicodeUtil.decode(queryState.valueBytes);
    }

}
