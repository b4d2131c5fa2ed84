/*
 * Wraps an opened table object in a StorageHandle and opens tables through one static ObjectCache
 * built with a TableLoader. Both open methods ask the cache for the entry keyed by the source's
 * string, passing connection, name and source with the connection settings, and turn the TIMEOUT
 * sentinel into SQLException 721152. openTable wraps the cached TableHandle in a new
 * CachedResultSetStatement, while openTableByName casts the cached object itself to that type.
 * close only drops the handle reference.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.storage.ObjectCache;
import com.dorlafen.storage.StorageHandle;

import java.sql.SQLException;

/**
 * Opened table managed by an object cache.
 */
public class TableHandle extends StorageHandle {
	private Object handle;
	/**
	 * Shared by every TableHandle; getCache returns this same instance.
	 */
	private static transient ObjectCache openCache = new ObjectCache(new TableLoader());

	protected TableHandle(String name, String location, Object handle, int type, int mode, int flags)
			throws SQLException {
		super(name, location, type, mode, flags);
		this.handle = handle;
	}

	public Object getHandle() {
		return this.handle;
	}

	public void close() throws SQLException {
		this.handle = null;
	}

	protected ObjectCache getCache() {
		return openCache;
	}

	public static final CachedResultSetStatement openTable(AbstractConnection connection, QualifiedName tableName,
			MetaDataSource source) throws SQLException {
		String cacheKey = source.toString();
		Object opened = openCache.getOrCreate(cacheKey, 4096, new Object[] { connection, tableName, source }, 6,
				connection.getSettings());
		if (opened == Sentinels.TIMEOUT) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ connection.getSettings().timeout + " msecs to open a table of "
					+ tableName.getName() + ".", 721152);
		} else {
			CachedResultSetStatement statement = new CachedResultSetStatement(tableName, (TableHandle) opened,
					connection.getSettings(), connection.getSettings().retries);
			return statement;
		}
	}

	public static final CachedResultSetStatement openTableByName(AbstractConnection connection,
			QualifiedName tableName, String source) throws SQLException {
		// The source string itself is the cache key, so both open methods share entries whenever
		// the keys are equal.
		String cacheKey = source.toString();
		Object opened = openCache.getOrCreate(cacheKey, 4096, new Object[] { connection, tableName, source }, 6,
				connection.getSettings());
		if (opened == Sentinels.TIMEOUT) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ connection.getSettings().timeout + " msecs to open a table of "
					+ tableName.getName() + ".", 721152);
		} else {
			return (CachedResultSetStatement) opened;
		}
	}
}
