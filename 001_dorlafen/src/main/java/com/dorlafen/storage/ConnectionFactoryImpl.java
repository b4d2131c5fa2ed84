/*
 * Builds storage by wrapping the passed connection, cast to RemoteFile, in a new PooledFtpFile
 * with the given key, open type, mode and options.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class ConnectionFactoryImpl implements StorageCreator {

    public Object createStorage(String key, int mode, Object connection, int openType, OpenOptions options, Object waitTimeout) throws SQLException {
        PooledFtpFile file = new PooledFtpFile(key, (RemoteFile)connection, openType, mode, options);
        return file;
    }

}
