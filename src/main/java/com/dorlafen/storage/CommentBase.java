package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A source of bytes read by position (an AbstractLobStream), from which the XML readers decode
 * their text.
 */
public interface CommentBase {

    /** Reads up to length bytes at pos into p at off; the number read, or -1 at the end. */
    int readAt(long pos, byte[] p, int off, int length) throws SQLException;
}
