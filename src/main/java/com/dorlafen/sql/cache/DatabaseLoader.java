package com.dorlafen.sql.cache;

import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;

import java.sql.SQLException;

/**
 * Opens the databases the shared pool of CachedDatabase hands out: the key is the file's path
 * with the open options, the creator is the file, the mask the options and the priority the
 * status the database is opened with.
 */
class DatabaseLoader implements ObjectFactory {

	public Object create(String key, int options, Object file, int status, Session session,
			Object old) throws SQLException {
		return new CachedDatabase(key, (DatabaseFile) file, options, status, session);
	}
}
