/*
 * Keeps one pooled database object per JSON file and database id, and parses the file into a node
 * tree when loaded. openDatabase asks the pool for the object, whose factory builds a
 * JsonDatabase, and clearPool releases every pooled entry.
 */
package com.dorlafen.sql.json;

import com.dorlafen.global.DbConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.TableSession;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

class JsonDatabase extends TableSession {

	private static transient ObjectPool databasePool = new ObjectPool(new JsonDatabaseFactory());

	public JsonDatabase(String longName, FileNode f, int lot, int dbId,
			Session session) throws SQLException {
		super(longName, f, lot, dbId, session);
	}

	protected ObjectPool getPool() {
		return databasePool;
	}

	protected static final void clearPool() {
		databasePool.releaseAll();
	}

	protected static final JsonDatabase openDatabase(int dbId, FileNode f,
			int mode, Session session) throws SQLException {
		// The key appends the database id as one character to the full path, so the same file
		// opened under two ids gets two pool entries.
		String id = f.getFullPath() + (char) dbId;
		Object obj = databasePool.getOrCreate(id, dbId, f, mode, session);
		// The sentinel returned by the pool is reported as a wait longer than session.lockTimeout
		// milliseconds.
		if (obj == DbConstants.SENTINEL_OBJECT) {
			throw SQLState.SQLException(
					"Timeout Interrupted Exception: beyond " + session.lockTimeout
							+ " msecs to open a database of " + f.getName() + ".",
					721152);
		}
		return (JsonDatabase) obj;
	}

	protected void loadDatabase(int dbId, Session session) throws SQLException {
		try {
			AbstractLobStream in = FileOpener.open((FileNode) connection, dbId, getStatus(),
					session, 1024 << 2);
			// The opened stream is parsed through the cursor cache into the btree field, which
			// later steps read.
			btree = getCursorCache().parse((FileNode) connection,
					in, true);
			// an empty document gets a JSON root node
			if (btree.getRoot() == null) {
				XmlNode root = new XmlNode((String) null);
				root.setKind((byte) 31);
				btree.getNode().setDelegate(root);
			}
		} catch (SQLException ex) {
			// Load errors are rethrown with the database name, chaining the original exception.
			throw SQLState.setNextException("Failed to load database "
					+ getName() + ": " + ex.getMessage(), ex);
		}
	}

}
