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

    protected ObjectPool getCache()
    {
        // Every instance returns the same static pool.
        return tableCache;
    }

    public static final TableHandle openTable(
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
                                    + conn.getConfig().timeoutMs
                                    + " msecs to open a table of "
                                    + logicalName.getDisplayName() + ".",
                                721152);

        // Each call wraps the shared pooled entry in a new handle that carries this connection's
        // configuration and options.
        return new TableHandle(
                logicalName,
                (CachedTable2) value,
                conn.getConfig(),
                conn.getConfig().options);
    }

    public static final TableHandle openTableByName(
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
                                    + conn.getConfig().timeoutMs
                                    + " msecs to open a table of "
                                    + logicalName.getDisplayName() + ".",
                                721152);

        // Unlike openTable, this returns the pooled value directly as the handle, so entries
        // stored under this key must be TableHandle instances.
        return (TableHandle) value;
    }
}
