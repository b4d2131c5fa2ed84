/*
 * Pairs a pooled resource with an arbitrary handle object, and opens tables through one static
 * ResourcePool shared by every instance. Both openTable overloads acquire from that pool by a
 * string key, passing schema, spec and key together in one array. A null result is turned into a
 * SQLException that reports the connection timeout. The first overload wraps the pooled
 * CachedTable in a new TableHandle with the connection's open mode; the second returns the pooled
 * object itself as the TableHandle.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.PooledResource;
import com.dorlafen.archive.ResourcePool;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnSpec;

import java.sql.SQLException;

public class CachedTable extends PooledResource {
   private Object handle;
   private static transient ResourcePool cache = new ResourcePool(new TableFactory());

    protected CachedTable(String path, String name, Object file, int accessMode, int pageSize, int cacheSize) throws SQLException {
        super(path,name,accessMode,pageSize,cacheSize);
        this.handle = file;
    }

    public Object getHandle() {
        return this.handle;
    }

    public void close() throws SQLException {
        // Only the handle reference is dropped; this method does nothing else to the pool entry.
        this.handle = null;
    }

    protected ResourcePool getCache() {
        return cache;
    }

    public static final TableHandle openTable(BaseDriver schema, ColumnSpec spec, CacheKey cacheKey) throws SQLException {
        // Two cache keys that give the same string share one pool key.
        String key = cacheKey.toString();
        Object table = cache.acquire(key, 4096, new Object[]{schema, spec, cacheKey}, 6, schema.getConnection());
        if(table == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + schema.getConnection().timeout + " msecs to open a table of " + spec.getName() + ".", 721152);
        } else {
            return new TableHandle(spec, (CachedTable)table, schema.getConnection(), schema.getConnection().openMode);
        }
    }

    public static final TableHandle openTable(BaseDriver schema, ColumnSpec spec, String tableName) throws SQLException {
        String key = tableName.toString();
        Object table = cache.acquire(key, 4096, new Object[]{schema, spec, tableName}, 6, schema.getConnection());
        if(table == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + schema.getConnection().timeout + " msecs to open a table of " + spec.getName() + ".", 721152);
        } else {
            return (TableHandle)table;
        }
    }
}
