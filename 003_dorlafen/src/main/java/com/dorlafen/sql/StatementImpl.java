/*
 * JDBC Statement that looks up SQL text in the connection's statement cache and runs it through
 * executeInternal, which files each update count and result set in the inherited entries list.
 * getResultSet, getUpdateCount and getMoreResults read that list at resultIndex. closeResults
 * empties the list before each execution and on close and cancel. Batches are plain SQL strings
 * collected by addBatch and run one at a time in executeBatch. The public execute methods call
 * checkOpen first, which also checks the connection.
 */
package com.dorlafen.sql;

import com.dorlafen.cache.BaseCache;
import com.dorlafen.cache.CacheGroup;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;

public class StatementImpl extends CacheGroup implements Statement {

	@Override
	public BaseCache getBackingStore() {
		return connection;
	}

	protected Calendar getCalendar() {
		if (connection != null) {
			return connection.getCalendar();
		}
		return null;
	}

	/**
	 * Owner of this statement; getBackingStore and getConnection return it, and every execution
	 * goes through it.
	 */
	protected BaseConnection connection = null;

	/**
	 * SQL strings queued by addBatch; executeBatch clears it whether it succeeds or fails.
	 */
	protected ObjectArrayList batchCommands = new ObjectArrayList(10);

	protected int maxFieldSize = 0;

	protected long maxRows = 0L;

	private int fetchSize = 0;

	private int fetchDirection = ResultSet.FETCH_FORWARD;

	private int queryTimeout = 0;

	private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

	private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

	private int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

	private boolean closed = false;

	static final int CLOSE_CURRENT_RESULT = Statement.CLOSE_CURRENT_RESULT;

	static final int KEEP_CURRENT_RESULT = Statement.KEEP_CURRENT_RESULT;

	static final int CLOSE_ALL_RESULTS = Statement.CLOSE_ALL_RESULTS;

	private boolean escapeProcessing = false;

	private SQLWarning warnings = null;

	String cursorName;

	/**
	 * Index into entries of the current result. Only getMoreResults with KEEP_CURRENT_RESULT moves
	 * it forward, and closing results resets it to 0.
	 */
	private int resultIndex = 0;

	/**
	 * Each of the three modes is checked against the ResultSet constants, and a bad one throws
	 * before the statement gets its sequence value.
	 */
	protected StatementImpl(BaseConnection connection, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		this.connection = connection;
		this.resultSetType = checkResultSetType(resultSetType);
		this.resultSetConcurrency = checkResultSetConcurrency(resultSetConcurrency);
		this.resultSetHoldability = checkResultSetHoldability(resultSetHoldability);
		setValue(nextSequence());
	}

	private int checkResultSetType(int type) throws SQLException {
		switch (type) {
		case ResultSet.TYPE_FORWARD_ONLY:
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return type;
		default:
			throw SQLState.SQLException("Invalid resultSet type: " + type, 139299);
		}
	}

	private int checkResultSetConcurrency(int concurrency) throws SQLException {
		switch (concurrency) {
		case ResultSet.CONCUR_READ_ONLY:
		case ResultSet.CONCUR_UPDATABLE:
			return concurrency;
		default:
			throw SQLState.SQLException("Invalid resultSet concurrency: " + concurrency, 139299);
		}
	}

	private int checkResultSetHoldability(int holdability) throws SQLException {
		switch (holdability) {
		case ResultSet.HOLD_CURSORS_OVER_COMMIT:
		case ResultSet.CLOSE_CURSORS_AT_COMMIT:
			return holdability;
		default:
			throw SQLState.SQLException("Invalid resultSet holdability: " + holdability, 139299);
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		checkOpen();
		// Kind 0x45 makes executeInternal return the first result set; if the SQL yields only
		// update counts, the result is null.
		return (ResultSet) executeInternal2(0x00000045, sql, null);

	}

	public int executeUpdate(String sql) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, Boolean.TRUE);
	}

	public int[] executeBatch() throws SQLException {
		checkOpen();
		try {
			// The connection's timeout setting is passed to each cached statement's close; a
			// negative setting becomes 1000.
			int batchSize = connection.getSettings().timeout;
			if (batchSize < 0) {
				batchSize = 1000;
			}
			IntList results = new IntList(batchCommands.size());
			for (int index = 0; index < batchCommands.size(); index++) {
				try {
					CachedStatement state = connection.getCachedStatement((String) batchCommands.get2(index),
							escapeProcessing);
					try {
						// Each command runs with an empty ResultSetHolder, and a null result
						// counts as 0.
						Object result = executeInternal(0x00000047, state, new ResultSetHolder());
						results.add((result == null) ? 0 : ((Number) result).intValue());
					} finally {
						state.close(batchSize);
					}
					// When a command held several statements, the update counts after the first
					// entry are appended too, so the array can be longer than the batch.
					if (entries.size() > 1) {
						for (int j = 1; j < entries.size(); j++) {
							Object item = entries.get2(j);
							if (item instanceof Number)
								results.add(((Number) item).intValue());
						}
					}
				} catch (SQLException e) {
					// The counts gathered so far go into the BatchUpdateException, and the
					// original error is chained as its next exception; later commands are not run.
					BatchUpdateException batchException = new BatchUpdateException(e.toString(), e.getSQLState(),
							e.getErrorCode(), results.toArray());
					batchException.setNextException(e);
					throw batchException;
				}
			}
			return results.toArray();
		} finally {
			clearBatch();
		}
	}

	void closeResultsIfKeepGenerated() throws SQLException {
		// Same rule as onCommit: results are closed only under CLOSE_CURSORS_AT_COMMIT.
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			closeResults();
		}
	}

	public boolean execute(String sql) throws SQLException {
		checkOpen();
		return (executeInternal2(-80298029, sql, null) instanceof ResultSet);
	}

	private void closeResults() throws SQLException {
		synchronized (entries) {
			try {
				closeResults(entries.size());
			} finally {
				resultIndex = 0;
			}
		}
	}

	/**
	 * Removes up to count entries from the front and closes the result sets among them. A close
	 * failure does not stop the loop: each new failure links the previous one as its next
	 * exception, and the last one is thrown once all entries are removed.
	 */
	private void closeResults(int count) throws SQLException {
		SQLException exception = null;
		synchronized (entries) {
			for (; (count > 0) && (entries.size() > 0); count--) {
				Object item = entries.remove(0);
				if (item instanceof ResultSet) {
					try {
						((ResultSet) item).close();
					} catch (SQLException closeException) {
						closeException.setNextException(exception);
						exception = closeException;
					}
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	private Object executeInternal2(int kind, String sql, Object param) throws SQLException {
		// The cached statement is handed back in finally, along with the keep-generated-keys flag,
		// even when execution throws.
		CachedStatement state = connection.getCachedStatement(sql, escapeProcessing);
		try {
			return executeInternal(kind, state, param);
		} finally {
			connection.releaseStatement(state, isKeepGeneratedKeys());
		}
	}

	protected int executeUpdateInternal(String sql, Object param) throws SQLException {
		Object result = executeInternal2(0x00000047, sql, param);
		// With kind 0x47 the result is an update count or null, and null yields 0.
		return (result == null) ? 0 : ((Number) result).intValue();
	}

	/**
	 * Unlike the other entry points, this returns every filed entry, counts and result sets alike,
	 * in the order they were added.
	 */
	public Object[] executeInternal(int kind, String sql, Object param) throws SQLException {
		checkOpen();
		CachedStatement state = connection.getCachedStatement(sql, escapeProcessing);
		try {
			executeInternal(kind, state, param);
			return entries.toArray();
		} finally {
			connection.releaseStatement(state, isKeepGeneratedKeys());
		}
	}

	protected Object executeInternal(int kind, CachedStatement state, Object param) throws SQLException {
		return executeInternal(kind, state, new ResultSetHolder(param));
	}

	// kind: 0x45 query, 0x47 update, -80298029 generic execute
	protected Object executeInternal(int kind, CachedStatement state, ResultSetHolder holder) throws SQLException {
		// Earlier results are closed first, so entries only holds the results of the latest
		// execution.
		closeResults();
		Object result = null;
		// A single parsed statement goes to connection.execute; more than one goes to
		// executeMultiple, which fills a list of results.
		if (state.parameters.length == 1) {
			result = connection.execute(this, kind, state, holder);
			if (result instanceof Number) {
				synchronized (entries) {
					entries.add(result);
					// When the holder carries metadata, a generated-keys result set is filed right
					// after the count, which getGeneratedKeys relies on.
					if (holder.metaData != null) {
						// for generated keys
						entries.add(holder.createResultSet());
					}
				}
				if ((kind == 0x00000047) || (kind == -80298029)) {
					// the update count is returned to the caller
				} else {
					result = null;
				}
			} else if (result instanceof ResultSet) {
				synchronized (entries) {
					entries.add(result);
				}
				if ((kind == 0x00000045) || (kind == -80298029)) {
					// the result set is returned to the caller
				} else {
					result = null;
				}
			}
		} else {
			ObjectArrayList results = new ObjectArrayList();
			try {
				connection.executeMultiple(results, this, kind, state, holder);
			} finally {
				// Results produced before a failure are still filed here, and the exception then
				// propagates.
				if (results.size() > 0) {
					Object item = null;
					for (int index = 0; index < results.size(); index++) {
						item = results.get2(index);
						if (item instanceof ResultSet) {
							synchronized (entries) {
								entries.add(item);
							}
							// Example: for results [count 2, result set A, count 5], a query
							// returns A and an update returns 2. A generic execute picks nothing
							// in the loop and so returns the last item, 5.
							if ((result == null) && (kind == 0x00000045)) {
								result = item;
							}
						} else if (item instanceof Number) {
							synchronized (entries) {
								entries.add(item);
								if (holder.metaData != null) {
									// for generated keys
									entries.add(holder.createResultSet());
								}
							}
							if ((result == null) && (kind == 0x00000047)) {
								result = item;
							}
						}
					}
					if ((result == null) && (kind == -80298029)) {
						// otherwise return the last result
						result = item;

					}
				}
			}
		}
		return result;
	}

	protected String getUrl() throws SQLException {
		checkOpen();
		return connection.getUrl();
	}

	/**
	 * The statement's own flag is checked before the connection's.
	 */
	protected void checkOpen() throws SQLException {
		if (closed) {
			throw SQLState.SQLException("This statement is already closed.", 270339);
		}
		connection.checkOpen();
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public void close() throws SQLException {
		// closed is set before the results are closed, so a second call does nothing even if
		// closing failed, and the connection drops the statement in any case.
		if (!closed) {
			closed = true;
			try {
				closeResults();
			} finally {
				connection.removeStatement(this);
			}
		}
	}

	public ResultSet getResultSet() throws SQLException {
		synchronized (entries) {
			if (entries.size() > resultIndex) {
				Object item = entries.get2(resultIndex);
				if (item instanceof ResultSet) {
					return (ResultSet) item;
				}
			}
			return null;
		}
	}

	public int getUpdateCount() throws SQLException {
		synchronized (entries) {
			if (entries.size() > resultIndex) {
				Object item = entries.get2(resultIndex);
				if (item instanceof Number) {
					return ((Number) item).intValue();
				}
			}
			return -1;
		}
	}

	public boolean getMoreResults() throws SQLException {
		return getMoreResults(CLOSE_CURRENT_RESULT);
	}

	/**
	 * Example with entries [count 3, result set R] and index 0: CLOSE_CURRENT_RESULT removes the
	 * count, R slides to index 0 and true is returned. KEEP_CURRENT_RESULT moves the index to 1,
	 * also returns true and leaves the count in place.
	 */
	public boolean getMoreResults(int mode) throws SQLException {
		if (mode == CLOSE_ALL_RESULTS) {
			try {
				// Closes the first resultIndex + 1 entries, then restarts at index 0.
				closeResults(resultIndex+1);
			} finally {
				resultIndex = 0;
			}
		} else if (mode == CLOSE_CURRENT_RESULT) {
			synchronized (entries) {
				if (entries.size() > resultIndex) {
					Object item = entries.remove(resultIndex);
					if (item instanceof ResultSet) {
						((ResultSet) item).close();
					}
				}
			}
		} else {
			resultIndex++;
		}
		// Returns true only when the entry remaining at the index is a result set.
		synchronized (entries) {
			return (entries.size() > resultIndex) && (entries.get2(resultIndex) instanceof ResultSet);
		}
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	public void setMaxFieldSize(int maxFieldSize) throws SQLException {
		if (maxFieldSize < 0) {
			throw SQLState.SQLException("Error: max>=0 in Statement.setMaxFieldSize(int max), but you have used "
					+ maxFieldSize + ".", 139299);
		}
		this.maxFieldSize = maxFieldSize;
	}

	public int getMaxRows() throws SQLException {
		// Values above Integer.MAX_VALUE are reported as 0, the JDBC value for no limit.
		if (maxRows <= Integer.MAX_VALUE) {
			return (int) maxRows;
		}
		return 0;
	}

	public void setMaxRows(int max) throws SQLException {
		if (max < 0) {
			throw SQLState.SQLException(
					"Error: max>=0 in Statement.setMaxRows(int max), but you have used " + max + ".", 139299);
		}
		maxRows = max;
	}

	public void setEscapeProcessing(boolean escapeProcessing) throws SQLException {
		this.escapeProcessing = escapeProcessing;
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public void setQueryTimeout(int queryTimeout) throws SQLException {
		if (queryTimeout < 0) {
			throw SQLState.SQLException(
					"Error: seconds>=0 in Statement.setQueryTimeout(int seconds), but you have used " + queryTimeout
							+ ".", 139299);
		}
		this.queryTimeout = queryTimeout;
	}

	public void cancel() throws SQLException {
		closeResults();
	}

	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	protected void addWarning(SQLWarning warning) {
		// Later warnings are passed to setNextWarning on the first one, which appends them to the
		// end of its chain.
		if (warnings == null) {
			warnings = warning;
		} else {
			warnings.setNextWarning(warning);
		}
	}

	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	public void setCursorName(String cursorName) throws SQLException {
		if (cursorName == null) {
			// A null name is stored as an empty string.
			this.cursorName = "";
		} else {
			this.cursorName = cursorName;
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		// Only the three ResultSet fetch constants are accepted; anything else throws.
		switch (direction) {
		case ResultSet.FETCH_FORWARD:
		case ResultSet.FETCH_REVERSE:
		case ResultSet.FETCH_UNKNOWN:
			fetchDirection = ResultSet.FETCH_FORWARD;
			break;
		default:
			throw SQLState.SQLException(
					"Statement.setFetchDirection(int direction) only accept ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE or ResultSet.FETCH_UNKNOWN",
					217353);
		}
	}

	public int getFetchDirection() throws SQLException {
		return fetchDirection;
	}

	public void setFetchSize(int fetchSize) throws SQLException {
		// A negative size is ignored without an error and the previous size is kept.
		if (fetchSize < 0) {
			return;
		}
		this.fetchSize = fetchSize;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public int getResultSetConcurrency() throws SQLException {
		return resultSetConcurrency;
	}

	public int getResultSetType() throws SQLException {
		return resultSetType;
	}

	public void addBatch(String sql) throws SQLException {
		// Null SQL is dropped without an error.
		if (sql != null) {
			batchCommands.add(sql);
		}
	}

	public void clearBatch() throws SQLException {
		batchCommands.clear();
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	protected void finalize() throws SQLException {
		// Closes as close() would, then drops its references to the connection, results, batch and
		// warnings.
		keepGeneratedKeys = false;
		close();
		connection = null;
		entries = null;
		batchCommands = null;
		warnings = null;
	}

	static final int RETURN_GENERATED_KEYS = 1;

	static final int SUCCESS_NO_INFO = -2;

	static final int EXECUTE_FAILED = -3;

	static final int NO_GENERATED_KEYS = 2;

	private boolean keepGeneratedKeys = false;

	public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet set = null;
		// getMoreResults() removes the current entry, normally the update count, so the
		// generated-keys result set filed after it becomes current.
		if (getMoreResults()) {
			set = getResultSet();
		}
		// If no key set is there, an empty one-column INTEGER set named GENERATED_KEY is returned,
		// bound to this statement.
		if (set == null) {
			ColumnMeta[] columns = new ColumnMeta[1];
			columns[0] = new ColumnMeta(null, 0, "GENERATED_KEY", Types.INTEGER, 0, 11, 0, 0, null);
			ObjectArrayList results = new ObjectArrayList(1);
			set = new UpdatableResultSet(columns, results, null);
			((UpdatableResultSet) set).setStatement(this);
		}
		return set;
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		checkOpen();
		// Only Statement.RETURN_GENERATED_KEYS becomes the TRUE request; any other value asks for
		// no keys.
		return executeUpdateInternal(sql, (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) ? Boolean.TRUE : null);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, columnIndexes);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, columnNames);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		checkOpen();
		return executeInternal2(-80298029, sql, 
				(autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) ? Boolean.TRUE : null) instanceof ResultSet;
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		checkOpen();
		return executeInternal2(-80298029, sql, columnIndexes) instanceof ResultSet;
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		checkOpen();
		return executeInternal2(-80298029, sql, columnNames) instanceof ResultSet;
	}

	public int getResultSetHoldability() throws SQLException {
		return resultSetHoldability;
	}

	public void setKeepGeneratedKeys(boolean keepGeneratedKeys) throws SQLException {
		checkOpen();
		this.keepGeneratedKeys = keepGeneratedKeys;
	}

	public boolean isKeepGeneratedKeys() throws SQLException {
		return keepGeneratedKeys;
	}

	/**
	 * Called by the connection after each commit: result sets made to close at commit
	 * (ResultSet.CLOSE_CURSORS_AT_COMMIT) are closed; held ones stay open.
	 */
	protected void onCommit() throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			closeResults();
		}
	}

	/* The members java.sql.Statement has gained since JDBC 3.0. */

	/**
	 * As JDBC asks, prepared and callable statements start poolable, plain ones not.
	 */
	private boolean poolable = this instanceof java.sql.PreparedStatement;

	/**
	 * Only a hint for a statement pool; the driver keeps none, so the flag is just reported back.
	 */
	public void setPoolable(boolean poolable) throws SQLException {
		checkOpen();
		this.poolable = poolable;
	}

	public boolean isPoolable() throws SQLException {
		checkOpen();
		return poolable;
	}

	/**
	 * The result sets do not report their closing to the statement, so a statement can't close
	 * itself when its last result set closes.
	 */
	public void closeOnCompletion() throws SQLException {
		checkOpen();
		throw new java.sql.SQLFeatureNotSupportedException("closeOnCompletion");
	}

	/**
	 * Always false, since closeOnCompletion can't be turned on.
	 */
	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to types this object implements itself; any other type throws.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw SQLState.SQLException(getClass().getName() + " is not a wrapper for " + iface.getName(),
				139264);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
