package com.dorlafen.sql.dbf;

import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Makes the DbfTable that DbfTable.openTable's pool keeps under a data file's key: creator is the
 * table's FileNode, mask the lock type and priority the uses the opener takes. What the key held
 * before is not reused (a dropped table is read again).
 */
final class DbfTableFactory implements ObjectFactory {

    protected DbfTableFactory() {
    }

    public Object create(String key, int mask, Object creator, int priority, Session session, Object old) throws SQLException {
        // the last two as JsonTableFactory gives them to the table base
        return new DbfTable(key, (FileNode) creator, priority, mask, session.lockTimeout, session.accessMode);
    }
}
