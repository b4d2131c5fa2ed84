package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The transaction of one connection: its mode (isolation level, auto-commit, read-only,
 * holdability), the changes logged since the last commit, its savepoints, the cursors it keeps
 * open across statements and its session variables.
 * <p>
 * The rows a change locks are locked in this context's name, so commit and rollback release
 * them in every table the transaction touched. Under isolation 2, 4 and 8 the changes are only
 * written at commit; under the other levels they are written at once and the log only serves
 * rollback.
 */
public class ConnectionContext {

	/**
	 * The connection whose transaction this is.
	 */
	public BaseConnection connection;

	/**
	 * A java.sql.Connection isolation level; 0 (TRANSACTION_NONE) until the connection sets one.
	 */
	public int isolation = Connection.TRANSACTION_NONE;

	public boolean autoCommit = true;

	/**
	 * Writes in progress on the transaction's behalf (the tables' name for it: Access pendingCount,
	 * text depth). At 0 a table defers a change under isolation 2, 4 and 8 to the cursor and the
	 * log; above 0 it writes the change at once.
	 */
	public int pendingCount;

	public boolean readOnly = false;

	/**
	 * ResultSet.CLOSE_CURSORS_AT_COMMIT, the default the metadata reports
	 * (DorlafenDatabaseMetaData.getResultSetHoldability).
	 */
	public int holdability = 2;

	/**
	 * Changes (LogEntry) since the last commit, oldest first.
	 */
	private final ObjectArrayList log = new ObjectArrayList();

	/**
	 * Open savepoints (SavepointInfo), oldest first. Each remembers how long the log and the
	 * cursor list were when it was set.
	 */
	private final ObjectArrayList savepoints = new ObjectArrayList();

	/**
	 * Cursors kept for reuse by later statements, oldest first.
	 */
	private final ObjectArrayList cursors = new ObjectArrayList();

	/**
	 * Session variables by their name.
	 */
	private final LruCache variables = new LruCache(16, false);

	public ConnectionContext(BaseConnection connection) {
		this.connection = connection;
	}

	/**
	 * The kept cursor on the table of that name and file, opened under the current isolation
	 * level, or null.
	 */
	public AbstractCursor lookup(QualifiedName name, DatabaseFile file) {
		synchronized (cursors) {
			int at = cursors.find(new Object[] { Integer.valueOf(isolation), name, file });
			return at < 0 ? null : (AbstractCursor) cursors.get(at);
		}
	}

	/**
	 * Keeps an opened cursor for reuse. The caller has already taken the reference the context
	 * holds; the context gives it back when the cursor is no longer used.
	 */
	public void cacheCursor(AbstractCursor cursor) {
		synchronized (cursors) {
			cursors.add(cursor);
		}
	}

	/**
	 * Locks the row of key in table for owner (an updatable result set's rows, held until the
	 * transaction ends); a row locked by another fails.
	 */
	public void lockRow(AbstractCursor table, ConnectionContext owner, Object key) throws SQLException {
		if (table.lookup(owner, key) == null)
			throw SQLState.SQLException("Failed to lock row " + Encoder.describe(key)
					+ " because it has been locked by another process", 721152);
	}

	public void addVariable(SessionVariable var) {
		variables.put(var.getDescriptor(), var);
	}

	public SessionVariable getVariable(ColumnSource name) {
		return (SessionVariable) variables.get(name);
	}

	/**
	 * Records a change, so that commit can apply it or rollback undo it.
	 */
	public void addLogEntry(LogEntry entry) {
		synchronized (log) {
			log.add(entry);
		}
	}

	/**
	 * The same as addLogEntry.
	 */
	public void log(LogEntry entry) {
		addLogEntry(entry);
	}

	/**
	 * The same as addLogEntry (DbfTable's name).
	 */
	public void add(LogEntry entry) {
		addLogEntry(entry);
	}

	/**
	 * The table that the change of entry belongs to.
	 */
	private static AbstractTable tableOf(LogEntry entry) throws SQLException {
		return entry.connection.openHandle();
	}

	/**
	 * Under isolation 2, 4 and 8 the logged changes are written in order; when one fails, the
	 * ones already written are undone, newest first, and the failure is thrown with the undo
	 * failures chained ahead of it, and the log stays for a rollback. Otherwise the kept cursors
	 * nobody else uses are given back and the log and the savepoints are emptied. The row locks of
	 * the transaction are released either way.
	 */
	public void commit() throws SQLException {
		synchronized (log) {
			try {
				switch (isolation) {
				case Connection.TRANSACTION_READ_COMMITTED:
				case Connection.TRANSACTION_REPEATABLE_READ:
				case Connection.TRANSACTION_SERIALIZABLE:
					for (int i = 0; i < log.size(); i++) {
						LogEntry entry = (LogEntry) log.get(i);
						long rowId = entry.getRowId();
						try {
							tableOf(entry).updateRecord(entry);
							// An inserted row gets its id only now: the later changes of the same
							// cursor that name its temporary id go to that id.
							for (int k = i + 1; k < log.size() && entry.getRowId() != rowId; k++) {
								LogEntry later = (LogEntry) log.get(k);
								if (later.connection == entry.connection && later.getRowId() == rowId)
									later.bytes = entry.bytes;
							}
						} catch (SQLException ex) {
							SQLException first = ex;
							for (int k = i - 1; k >= 0; k--) {
								LogEntry done = (LogEntry) log.get(k);
								try {
									tableOf(done).markDeleted(done, true);
								} catch (SQLException error) {
									error.setNextException(first);
									first = error;
								}
							}
							SQLException failure = SQLState.SQLException("commit failed:"
									+ first.getMessage(), 262144);
							failure.setNextException(first);
							throw failure;
						}
					}
					break;
				default:
					break;
				}
			} finally {
				releaseLocks();
			}
			releaseCursors(0);
			log.clear();
			savepoints.clear();
		}
	}

	/**
	 * Undoes every logged change and ends the transaction.
	 */
	public void rollback() throws SQLException {
		synchronized (log) {
			rollbackRange(0, 0, 0);
		}
	}

	/**
	 * Undoes the changes logged since the named savepoint was set, which goes with every later
	 * savepoint; the ones set before it stay.
	 */
	public void rollbackTo(String name) throws SQLException {
		synchronized (log) {
			int at = savepoints.find(name);
			if (at < 0)
				throw SQLState.SQLException("savepoint " + name + " not found", 262144);
			SavepointInfo sp = (SavepointInfo) savepoints.get(at);
			rollbackRange(sp.type, at, sp.flags);
		}
	}

	/**
	 * Every change from index first on is undone, newest first, even after a failure; the
	 * failures are chained and thrown once the savepoints from firstSavepoint on are dropped and
	 * the cursors kept from firstCursor on are given back.
	 */
	private void rollbackRange(int first, int firstSavepoint, int firstCursor)
			throws SQLException {
		SQLException head = null;
		for (int i = log.size() - 1; i >= first; i--) {
			LogEntry entry = (LogEntry) log.get(i);
			try {
				tableOf(entry).markDeleted(entry, false);
			} catch (SQLException ex) {
				ex.setNextException(head);
				head = ex;
			}
		}
		// Undoing a change gives back the lock it took; a whole rollback also gives back the
		// rest.
		if (first == 0)
			releaseLocks();
		log.removeRange(first, log.size());
		savepoints.removeRange(firstSavepoint, savepoints.size());
		releaseCursors(firstCursor);
		if (head != null) {
			SQLException failure = SQLState.SQLException("rollback failed:"
					+ head.getMessage(), 262144);
			failure.setNextException(head);
			throw failure;
		}
	}

	/**
	 * Sets a savepoint; a named one replaces an older one of the same name (names are compared
	 * ignoring case), an unnamed one gets a name of its own.
	 */
	public SavepointInfo newSavepoint(String name) throws SQLException {
		synchronized (log) {
			if (name != null) {
				int at = savepoints.find(name);
				if (at >= 0)
					savepoints.remove(at);
			}
			SavepointInfo sp = new SavepointInfo(name, log.size(), cursors.size());
			savepoints.add(sp);
			return sp;
		}
	}

	/**
	 * Drops the named savepoint; the changes logged since stay.
	 */
	public void releaseSavepoint(String name) throws SQLException {
		synchronized (log) {
			int at = savepoints.find(name);
			if (at < 0)
				throw SQLState.SQLException("savepoint " + name + " not found", 262144);
			savepoints.remove(at);
		}
	}

	/**
	 * Gives the locks this transaction holds on rows back in the tables of its changes and in the
	 * tables of its kept cursors.
	 */
	private void releaseLocks() {
		for (int i = log.size() - 1; i >= 0; i--) {
			try {
				tableOf((LogEntry) log.get(i)).releaseLocks(this);
			} catch (SQLException ex) {
				// a table that can't be reached holds no lock to give back
			}
		}
		synchronized (cursors) {
			for (int i = cursors.size() - 1; i >= 0; i--)
				((AbstractCursor) cursors.get(i)).notifyUpdate(this);
		}
	}

	/**
	 * Resets the kept cursors from index first on, newest first, and gives back the ones that
	 * only this context still uses; the others stay kept. Close failures are ignored. A cursor is
	 * given back as a statement's close gives it (-1): a table nobody else uses closes at once, so
	 * a committed change is in its file when commit returns.
	 */
	private void releaseCursors(int first) {
		synchronized (cursors) {
			for (int i = cursors.size() - 1; i >= first; i--) {
				AbstractCursor cursor = (AbstractCursor) cursors.get(i);
				cursor.invalidate();
				if (cursor.getUseCount() <= 1) {
					cursors.remove(i);
					try {
						cursor.release(-1);
					} catch (SQLException ex) {
					}
				}
			}
		}
	}

	/**
	 * Ends the context with its connection: the kept cursors are given back, newest first, and
	 * the log, the savepoints and the variables are dropped. The caller rolls back first.
	 */
	public void close() {
		synchronized (log) {
			synchronized (cursors) {
				for (int i = cursors.size() - 1; i >= 0; i--) {
					try {
						((AbstractCursor) cursors.get(i)).release(-1);
					} catch (SQLException ex) {
					}
				}
				cursors.clear();
			}
			log.clear();
			savepoints.clear();
			variables.clear();
		}
	}
}
