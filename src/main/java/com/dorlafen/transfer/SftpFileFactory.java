package com.dorlafen.transfer;

import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Opens the connection SftpFile's pool keeps for a server (FileOperation.openRemote): creator is
 * the file asked for, mask the open mode, priority the uses the caller takes.
 */
class SftpFileFactory implements ObjectFactory {

	public Object create(String key, int mask, Object creator, int priority, Session session, Object old)
			throws SQLException {
		return new SftpFile(key, (RemoteFile) creator, priority, mask, session);
	}
}
