/*
 * Builds a JsonDatabase for the pool from its key and file, passing mode in the position the
 * constructor names lot.
 */
package com.dorlafen.sql.json;

import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

class JsonDatabaseFactory implements ObjectFactory {
	public Object create(String k, int dbId, Object args, int mode,
			Session session, Object info) throws SQLException {
		return new JsonDatabase(k, (FileNode) args, mode, dbId, session);
	}
}
