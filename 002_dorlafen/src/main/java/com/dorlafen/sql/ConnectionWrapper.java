/*
 * Gives callers a logical handle over one physical JDBC connection and forwards each call to it
 * through getConnection, which fails once the handle has been closed. Most failures from the
 * physical connection go to the owning ConnectionEventSource through reportError before being
 * rethrown, so the owner sees them even if the caller swallows them. Closing rolls back any open
 * transaction and closes the physical connection. It then tells the owner by passing null to
 * handleError and drops the reference. Statements made here are wrapped with this handle as owner,
 * so their errors can reach the same listener through handleException.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

/**
 * Connection handed out by a ConnectionEventSource (DorlafenPooledConnection). Every delegating method sends an SQLException
 * to that listener and then rethrows the same exception. Statements are wrapped with this
 * connection as their owner.
 */
class ConnectionWrapper implements Connection {
	/**
	 * Physical connection. It is null once closeConnection has finished, which makes getConnection
	 * throw.
	 */
	private Connection delegate = null;
	/**
	 * Set in the finally block of closeConnection, so it becomes true even when closing the
	 * physical connection throws. isClosed and isValid read it directly.
	 */
	protected boolean closed = false;
	/**
	 * Owner that receives each reported error. It may be null, in which case reportError does
	 * nothing.
	 */
	private ConnectionEventSource errorListener = null;

	/**
	 * Forwards e to the owner's handleError, or null as the close signal from closeConnection. The
	 * exception itself is left for the caller to rethrow.
	 */
	protected void reportError(SQLException e) {
		if (errorListener != null) {
			errorListener.handleError(e);
		}
	}

	/**
	 * Single gate to the physical connection: forwarded calls go through here, so a closed handle
	 * fails with an SQLException built by SQLState instead of a NullPointerException. It is
	 * synchronized on this handle, the same lock close holds.
	 */
	protected synchronized Connection getConnection() throws SQLException {
		if (delegate == null) {
			throw SQLState.SQLException("Try to use a closed connection.",
					32768);
		}
		return delegate;
	}

	public ConnectionWrapper(ConnectionEventSource pc, Connection conn) {
		this.errorListener = pc;
		this.delegate = conn;
	}

	/**
	 * Always asks closeConnection to notify the owner. A second call does nothing because of the
	 * closed flag.
	 */
	public synchronized void close() throws SQLException {
		closeConnection(true);
	}

	/**
	 * The closed flag lets the body run at most once per handle. notifyError decides whether the
	 * owner is told, through reportError(null), after the physical close succeeds. If the physical
	 * close throws, that exception propagates, no notice is sent, and closed still becomes true.
	 */
	protected void closeConnection(boolean notifyError) throws SQLException {
		if (!closed) {
			try {
				// Roll back uncommitted transactions before closing
				try {
					if (!getAutoCommit()) {
						rollback();
					}
				} catch (SQLException e) {
					reportError(e);
				}
				getConnection().close();
				if (notifyError) {
					reportError(null);
				}
				// Cleared only after the owner has been notified, so from here on getConnection
				// refuses any further use.
				delegate = null;
			} finally {
				closed = true;
			}
		}
	}

	/**
	 * Closes a handle that was never closed explicitly when the object is collected. Any
	 * SQLException is dropped because finalize declares no checked exceptions.
	 */
	protected void finalize() {
		try {
			close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Pattern shared by the forwarding methods below: fetch the physical connection, call the same
	 * method, and on SQLException report it to the owner and rethrow the same object, so callers
	 * see the driver's exception unchanged. The closed-handle error from getConnection is raised
	 * inside the try, so it is reported too.
	 */
	public void clearWarnings() throws SQLException {
		try {
			getConnection().clearWarnings();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void commit() throws SQLException {
		try {
			getConnection().commit();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Statement createStatement() throws SQLException {
		try {
			Statement stmt = getConnection().createStatement();
			// Wrapping ties the statement to this handle. A null from the driver is passed through
			// as null rather than wrapped.
			return (stmt == null) ? null : new StatementWrapper(stmt, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			return getConnection().getAutoCommit();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return getConnection().getCatalog();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return getConnection().getMetaData();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return getConnection().getTransactionIsolation();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return getConnection().getWarnings();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	/**
	 * Answers from the flag alone without touching the physical connection, so it still works
	 * after close.
	 */
	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isReadOnly() throws SQLException {
		try {
			return getConnection().isReadOnly();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		try {
			return getConnection().nativeSQL(sql);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			// Callable statements are returned as the driver made them, not wrapped like those
			// from createStatement and prepareStatement.
			return getConnection().prepareCall(sql);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void rollback() throws SQLException {
		try {
			getConnection().rollback();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			getConnection().setAutoCommit(autoCommit);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			getConnection().setCatalog(catalog);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			getConnection().setReadOnly(readOnly);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			getConnection().setTransactionIsolation(level);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Map getTypeMap() throws SQLException {
		try {
			return getConnection().getTypeMap();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setTypeMap(Map map) throws SQLException {
		try {
			getConnection().setTypeMap(map);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			Statement stmt = getConnection().createStatement(resultSetType,
					resultSetConcurrency);
			return (stmt == null) ? null : new StatementWrapper(stmt, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			return getConnection().prepareCall(sql, resultSetType,
					resultSetConcurrency);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql,
					resultSetType, resultSetConcurrency);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			getConnection().setHoldability(holdability);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return getConnection().getHoldability();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			return getConnection().setSavepoint();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return getConnection().setSavepoint(name);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			getConnection().rollback(savepoint);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			getConnection().releaseSavepoint(savepoint);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		try {
			Statement stmt = getConnection().createStatement(resultSetType,
					resultSetConcurrency, resultSetHoldability);
			return (stmt == null) ? null : new StatementWrapper(stmt, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql,
					resultSetType, resultSetConcurrency, resultSetHoldability);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return getConnection().prepareCall(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql,
					autoGeneratedKeys);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int columnIndexes[])
			throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql,
					columnIndexes);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, String columnNames[])
			throws SQLException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql,
					columnNames);
			return (ps == null) ? null : new PreparedStatementWrapper(ps, this);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	/** StatementWrapper's name for reportError. */
	protected void handleException(SQLException e) {
		reportError(e);
	}

	/* The JDBC 4 members, forwarded like the others. */

	public java.sql.Clob createClob() throws SQLException {
		try {
			return getConnection().createClob();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.sql.Blob createBlob() throws SQLException {
		try {
			return getConnection().createBlob();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.sql.NClob createNClob() throws SQLException {
		try {
			return getConnection().createNClob();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.sql.SQLXML createSQLXML() throws SQLException {
		try {
			return getConnection().createSQLXML();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	/** A closed handle is not valid; else the physical connection says. */
	public boolean isValid(int timeout) throws SQLException {
		// Checked before getConnection, so a closed handle answers false instead of raising the
		// closed-connection error.
		if (closed)
			return false;
		try {
			return getConnection().isValid(timeout);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	/**
	 * The interface lets setClientInfo throw only SQLClientInfoException. Any other SQLException
	 * is therefore reported and rethrown wrapped in one, keeping its message and the original as
	 * cause, with a null failed-property map.
	 */
	public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
		try {
			getConnection().setClientInfo(name, value);
		} catch (java.sql.SQLClientInfoException e) {
			reportError(e);
			throw e;
		} catch (SQLException e) {
			reportError(e);
			throw new java.sql.SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
		try {
			getConnection().setClientInfo(properties);
		} catch (java.sql.SQLClientInfoException e) {
			reportError(e);
			throw e;
		} catch (SQLException e) {
			reportError(e);
			throw new java.sql.SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	public String getClientInfo(String name) throws SQLException {
		try {
			return getConnection().getClientInfo(name);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.util.Properties getClientInfo() throws SQLException {
		try {
			return getConnection().getClientInfo();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try {
			return getConnection().createArrayOf(typeName, elements);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try {
			return getConnection().createStruct(typeName, attributes);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setSchema(String schema) throws SQLException {
		try {
			getConnection().setSchema(schema);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public String getSchema() throws SQLException {
		try {
			return getConnection().getSchema();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		try {
			getConnection().abort(executor);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		try {
			getConnection().setNetworkTimeout(executor, milliseconds);
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public int getNetworkTimeout() throws SQLException {
		try {
			return getConnection().getNetworkTimeout();
		} catch (SQLException e) {
			reportError(e);
			throw e;
		}
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// This handle answers first, so asking for Connection returns this wrapper, not the
		// physical connection. Other interfaces go to the driver; on a closed handle getConnection
		// throws, and that error is not reported to the owner.
		if (iface.isInstance(this))
			return iface.cast(this);
		return getConnection().unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Same order as unwrap: the physical connection is consulted only when this handle does
		// not implement iface, and errors are not reported here.
		return iface.isInstance(this) || getConnection().isWrapperFor(iface);
	}

}
