package com.dorlafen.transfer;

import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Opens the compressed file CompressFile's pool keeps (CompressFile.openFile): creator is the
 * file, mask the open mode, priority the uses the caller takes.
 */
class CompressFileFactory implements ObjectFactory {

	public Object create(String key, int mask, Object creator, int priority, Session session, Object old)
			throws SQLException {
		return new CompressFile(key, (DatabaseFile) creator, priority, mask, session);
	}
}
