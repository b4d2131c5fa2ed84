package com.dorlafen.sql.access;

import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;

import java.sql.SQLException;

/**
 * Opens the Access databases the shared pool of AccessDatabase2 hands out: the key names the file
 * and the kind of opening, the creator is the file, and the mode is the protocol the file is opened
 * with (the constructor reads its header and system tables).
 */
class DatabaseOpener implements ObjectFactory {

    public Object create(String key, int kind, Object file, int protocol, Session session, Object old)
            throws SQLException {
        return new AccessDatabase2(key, (DatabaseFile) file, protocol, kind, session);
    }
}
