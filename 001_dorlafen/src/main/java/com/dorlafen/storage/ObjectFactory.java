/*
 * Always builds a new SftpConnection from the key and the store, which must be a ConnectionSpec;
 * the recycled object is ignored.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class ObjectFactory
implements StorageCreator {
    ObjectFactory() {
    }

    public Object createStorage(String key, int mode, Object store, int timeOut, OpenOptions options, Object recycledObj) throws SQLException {
        return new SftpConnection(key, (ConnectionSpec)store, timeOut, mode, options);
    }
}
