package com.dorlafen.sql;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * What every connection keeps apart from SQL: its settings, its open statements and cursors, its
 * open/closed state and the registry its events go to.
 * <p>
 * Events: 200 connection validated, 201 connection closed, 202 a statement starts, 203 it ends,
 * 300 a cursor was opened.
 */
public abstract class ConnectionCore extends com.dorlafen.cache.BaseCache {

	/**
	 * Settings of this connection.
	 */
	protected Session info;

	/**
	 * Registry of the driver that opened the connection; every event goes to it. Null for the
	 * internal connections that the engine opens itself.
	 */
	protected ConnectionUrl hooks;

	/**
	 * Open statements, oldest first. The entries are WeakReferences unless info.strongRefs is set.
	 */
	protected ObjectArrayList statements = new ObjectArrayList();

	/**
	 * Cursors this connection has opened (event 300).
	 */
	protected Vector cursors = new Vector();

	private volatile boolean closed;

	/**
	 * Worker threads that load remote files of this connection in the background; made on first
	 * use and ended when the connection closes.
	 */
	private com.dorlafen.global.EvalContext loaders;

	/**
	 * SQL of the statement that runs now, or ran last, and when it started.
	 */
	private String currentSql;
	private long startTime;

	protected ConnectionCore(Session info, ConnectionUrl urlInfo)
			throws SQLException {
		super(settingsOf(info), null);
		if (info == null)
			throw SQLState.SQLException("No connection settings given.", 32771);
		this.info = info;
		this.hooks = urlInfo;
	}

	/**
	 * The connection as a member of the driver's session list (connectionColumns: URL, status,
	 * host, port): its URL, path and properties, and whether statements are held strongly.
	 */
	private static com.dorlafen.connection.ConnectionSettings settingsOf(Session info) {
		if (info == null)
			return null;
		com.dorlafen.connection.ConnectionSettings settings = new com.dorlafen.connection.ConnectionSettings(
				0, null, true, info.catalog, info.properties, info.path);
		settings.url = info.url;
		settings.remote = info.strongRefs;
		return settings;
	}

	/**
	 * The settings of this connection.
	 */
	public Session getSession() {
		return info;
	}

	/**
	 * The settings of this connection (the name 003 TableOpener, StatementImpl and
	 * TableDdlExecutor use; = getSession()).
	 */
	public Session getSettings() {
		return info;
	}

	/**
	 * The settings of this connection (the name the 004 connection classes use; = getSession()).
	 */
	public Session getConfig() {
		return info;
	}


	/**
	 * How this connection locks its tables (info.lockType).
	 */
	protected int getLockType() {
		return info.lockType;
	}

	/**
	 * Id of this connection among the connections of this JVM (info.sessionId); with a file's
	 * path it makes the key of what the connection keeps of that file (a sequence's values).
	 */
	public int getConnectionId() {
		return info.sessionId;
	}

	/**
	 * The key the JSON connection opens its pooled databases and tables under (with the file),
	 * as DbfDatabase passes getLockType() to its tables.
	 */
	protected int getDbId() {
		return getLockType();
	}

	public ConnectionUrl getConnectionUrl() {
		return hooks;
	}

	/**
	 * The URL the connection was opened with, without its parameters.
	 */
	public String getUrl() {
		return info.url;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Fails with SQLSTATE 08003 once the connection is closed.
	 */
	protected void checkOpen() throws SQLException {
		if (closed)
			throw SQLState.SQLException("This connection is already closed: "
					+ getUrl(), 32771);
	}

	/**
	 * Tells the registry that the connection is ready (event 200). Fails when it is closed.
	 */
	public void validateConnection() throws SQLException {
		checkOpen();
		fireEvent(200, this);
	}

	/**
	 * Passes an event to the registry, if there is one. A cursor (event 300) is kept in cursors.
	 */
	protected void fireEvent(int eventId, Object source) throws SQLException {
		if (eventId == 300 && source != null)
			cursors.addElement(source);
		if (hooks != null)
			hooks.dispatch(eventId, source);
	}

	/**
	 * Remembers the SQL that starts now.
	 */
	protected void notifyStart(String sql) {
		currentSql = sql;
		startTime = System.currentTimeMillis();
	}

	public String getCurrentSql() {
		return currentSql;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Adds a statement; it is held weakly unless info.strongRefs is set, so an abandoned statement
	 * can be collected.
	 */
	protected void registerStatement(Statement stmt) {
		synchronized (statements) {
			if (info.strongRefs)
				statements.add(stmt);
			else
				statements.add(new WeakReference(stmt));
		}
	}

	/**
	 * Removes a statement, and the entries of statements already collected.
	 */
	public void removeStatement(Statement stmt) {
		synchronized (statements) {
			for (int i = statements.size() - 1; i >= 0; i--) {
				Object entry = statements.get(i);
				Object s = entry instanceof WeakReference ? ((WeakReference) entry).get()
						: entry;
				if (s == stmt || s == null)
					statements.remove(i);
			}
		}
	}

	/**
	 * Closes the connection once: closeResources runs, then the registry hears event 201. Later
	 * calls do nothing.
	 */
	protected void onClose() throws SQLException {
		closed = true;
		try {
			closeResources();
		} finally {
			cursors.removeAllElements();
		}
	}

	/**
	 * The open statements of this connection, those already collected left out.
	 */
	public void collectNodes(Vector collector) {
		synchronized (statements) {
			for (int i = 0; i < statements.size(); i++) {
				Object entry = statements.get(i);
				Object s = entry instanceof WeakReference ? ((WeakReference) entry).get()
						: entry;
				if (s != null)
					collector.addElement(s);
			}
		}
	}

	/**
	 * Releases what the connection holds; subclasses add theirs and call this.
	 */
	protected void closeResources() throws SQLException {
		synchronized (this) {
			if (loaders != null) {
				loaders.release();
				loaders = null;
			}
		}
		fireEvent(201, this);
	}

	/**
	 * The calendar dates and times are read and written with when the caller gives none: one of
	 * the local time zone.
	 */
	public java.util.Calendar getCalendar() {
		return com.dorlafen.global.Clock.getCalendar();
	}

	/**
	 * The java.sql.Savepoint handed to the application for a savepoint the transaction set.
	 */
	protected java.sql.Savepoint wrapSavepoint(int id, String name) throws SQLException {
		return new SavepointImpl(id, name);
	}

	/**
	 * The loader threads through which the files below the connection's path are reached (bindPath
	 * passes them on to FileFactory.fromPath); at most four run at a time.
	 */
	public synchronized com.dorlafen.global.EvalContext getDatabasePath() {
		if (loaders == null)
			loaders = new com.dorlafen.global.EvalContext(0, 4);
		return loaders;
	}

	/* The members java.sql.Connection has gained since JDBC 3.0, for the connection classes. */

	private final Properties clientInfo = new Properties();
	private int networkTimeout;

	/**
	 * Open means valid: the connection works on files, with no server to ask.
	 */
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0)
			throw SQLState.SQLException("Invalid timeout: " + timeout, 139299);
		return !closed;
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (value == null)
			clientInfo.remove(name);
		else
			clientInfo.setProperty(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		clientInfo.clear();
		if (properties != null)
			clientInfo.putAll(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		checkOpen();
		return clientInfo.getProperty(name);
	}

	public Properties getClientInfo() throws SQLException {
		checkOpen();
		Properties copy = new Properties();
		copy.putAll(clientInfo);
		return copy;
	}

	/**
	 * There is one schema, "dbo"; setting another one changes nothing.
	 */
	public void setSchema(String schema) throws SQLException {
		checkOpen();
	}

	public String getSchema() throws SQLException {
		checkOpen();
		return "dbo";
	}

	/** The callable statement's name for getSchema. */
	public String getSchemaName() throws SQLException {
		return getSchema();
	}

	/**
	 * Closes the connection on executor.
	 */
	public void abort(Executor executor) throws SQLException {
		if (executor == null)
			throw SQLState.SQLException("No executor given to abort the connection.", 139299);
		if (closed)
			return;
		executor.execute(new Runnable() {
			public void run() {
				try {
					close();
				} catch (SQLException e) {
					// the connection counts as closed all the same
				}
			}
		});
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkOpen();
		if (milliseconds < 0)
			throw SQLState.SQLException("Invalid timeout: " + milliseconds, 139299);
		networkTimeout = milliseconds;
	}

	public int getNetworkTimeout() throws SQLException {
		checkOpen();
		return networkTimeout;
	}

	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createClob");
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createBlob");
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createNClob");
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException("createSQLXML");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException("createArrayOf");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStruct");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw SQLState.SQLException("Not a wrapper for " + iface.getName(), 139299);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
