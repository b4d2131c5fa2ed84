package com.dorlafen.sql;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * What every connection keeps apart from SQL: its settings, its open statements and cursors, its
 * open/closed state and the registry its events go to.
 * <p>
 * Events: 200 connection validated, 201 connection closed, 202 a statement starts, 203 it ends,
 * 300 a cursor was opened.
 */
public abstract class ConnectionCore {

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
	protected ObjectList statements = new ObjectList();

	/**
	 * Cursors this connection has opened (event 300).
	 */
	protected Vector cursors = new Vector();

	private volatile boolean closed;

	/**
	 * SQL of the statement that runs now, or ran last, and when it started.
	 */
	private String currentSql;
	private long startTime;

	protected ConnectionCore(Session info, ConnectionUrl urlInfo)
			throws SQLException {
		if (info == null)
			throw SQLState.SQLException("No connection settings given.", 32771);
		this.info = info;
		this.hooks = urlInfo;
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
					statements.removeAt(i);
			}
		}
	}

	/**
	 * Closes the connection once: closeResources runs, then the registry hears event 201. Later
	 * calls do nothing.
	 */
	public void close() throws SQLException {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			closeResources();
		} finally {
			cursors.removeAllElements();
		}
	}

	/**
	 * Releases what the connection holds; subclasses add theirs and call this.
	 */
	protected void closeResources() throws SQLException {
		fireEvent(201, this);
	}
}
