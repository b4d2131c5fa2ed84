package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Opens the connection FtpFile's pool keeps for an FTP server (BufferedStream.open): creator is
 * the remote file asked for, mask the open mode, priority the uses the caller takes.
 */
class PoolFactory implements ObjectFactory {

	public Object create(String key, int mask, Object creator, int priority, Session session, Object old)
			throws SQLException {
		return new FtpFile(key, (RemoteFile) creator, priority, mask, session);
	}
}
