package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.DbConstants;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.transfer.PooledConnection;

import java.sql.SQLException;

/**
 * A pooled entry for an open database table.
 *
 */
public class CachedTable2
        extends PooledConnection
{
    /**
     * The value held by this entry.
     */
    private Object              cachedValue;

    /**
     * The pool of all opened tables.
     */
    static private transient ObjectPool tableCache = new ObjectPool(
            new TableLoader());

    /**
     * The value is stored after the pooled connection has been set up, and clearCachedValue can
     * drop it later.
     */
    protected CachedTable2(
            String tableName,
            String filePath,
            Object cachedValue,
            int mode,
            int options,
            int timeout)
            throws SQLException
    {
        super(
                tableName,
                filePath,
                mode,
                options,
                timeout);

        this.cachedValue = cachedValue;
    }

    public Object getCachedValue()
    {
        return cachedValue;
    }

    public void clearCachedValue() throws SQLException
    {
        // Only the reference is dropped; nothing in this method removes the entry from the pool.
        cachedValue = null;
    }

    /** Closing the entry drops its value. */
    public void close() throws SQLException
    {
        clearCachedValue();
    }

    /** TableOpener's names (DerivedResultSet): the held value, and giving back a use. */
    public Object getTableHandle()
    {
        return getCachedValue();
    }

    public void releaseHandle(int count, int delay) throws SQLException
    {
        release(count, delay);
    }

    /**
     * The open hook of the pooled entry: the value (the rows of the table) is read by TableLoader
     * when the entry is made, so an entry whose value was dropped can't be opened again.
     */
    protected void initialize(int timeout, com.dorlafen.storage.Session options) throws SQLException
    {
        if (cachedValue == null)
            throw SQLState.SQLException("Resource " + key + " is closed.", 270336);
    }

    protected ObjectPool getCache()
    {
        // Every instance returns the same static pool.
        return tableCache;
    }

    public static final DerivedResultSet openTable(
            BaseConnection conn,
            QualifiedName logicalName,
            RoutineInfo origCtx)
            throws SQLException
    {
        // The pool key is the text of the routine context. Requests whose contexts give equal text
        // share one entry, even when they come from different connections.
        String name = origCtx.toString();
        Object buf[] = new Object[] { conn, logicalName, origCtx };
        Object value = tableCache.getOrCreate(
                name,
                4096,
                buf,
                6,
                conn.getConfig());

        // The pool reports a timeout by returning a sentinel object, compared by identity, instead
        // of throwing. The sentinel is turned into an SQLException that states the configured
        // wait.
        if(value == DbConstants.SENTINEL_OBJECT)
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
                                    + conn.getConfig().timeout
                                    + " msecs to open a table of "
                                    + logicalName.getDisplayName() + ".",
                                721152);

        // Each call wraps the shared pooled entry in a new handle that carries this connection's
        // configuration and options.
        return new DerivedResultSet(
                logicalName,
                (CachedTable2) value,
                conn.getConfig(),
                conn.getConfig().charset);
    }

    public static final DerivedResultSet openTableByName(
            BaseConnection conn,
            QualifiedName logicalName,
            String tableName)
            throws SQLException
    {
        // The key is the table name itself, because toString on a String returns that same string.
        String name = tableName.toString();
        Object buf[] = new Object[] { conn, logicalName, tableName };
        Object value = tableCache.getOrCreate(
                name,
                4096,
                buf,
                6,
                conn.getConfig());

        if(value == DbConstants.SENTINEL_OBJECT)
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
                                    + conn.getConfig().timeout
                                    + " msecs to open a table of "
                                    + logicalName.getDisplayName() + ".",
                                721152);

        // Unlike openTable, this returns the pooled value directly as the handle, so entries
        // stored under this key must be DerivedResultSet instances.
        return (DerivedResultSet) value;
    }
}
