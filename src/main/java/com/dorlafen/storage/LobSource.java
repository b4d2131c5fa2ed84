package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Where the bytes of a large object stand in a store: its length and a positioned read.
 */
public interface LobSource {

    long length();

    /**
     * Reads up to len bytes of the object from its byte pos (0-based) into buf at off, from the
     * store src; returns the number of bytes read (0 at the end).
     */
    int read(long pos, byte[] buf, int off, int len, AbstractLobStream src) throws SQLException;
}
