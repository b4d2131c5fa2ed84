package com.dorlafen.global;

import java.sql.SQLException;

/**
 * A source of chars read in blocks (a string, a decoded file). unread gives back the last size
 * chars read, which the next read returns again.
 */
public interface CharSource {

    /** Reads up to size chars into buffer at index; the number read, or -1 at the end. */
    int read(char[] buffer, int index, int size) throws SQLException;

    int unread(int size);

    default int pushBack(int size) {
        return unread(size);
    }

    /** The encoding the chars were decoded from; null for chars that were never bytes. */
    default String getEncoding() {
        return null;
    }

    /** Releases what the source reads from; a source over chars in memory holds nothing. */
    default void close() throws SQLException {
    }
}
