package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Sink of rendered text. writeString writes the buffer's text in the given charset and clears the
 * buffer.
 */
public interface OutputContext {

    void writeString(CharArrayBuffer text, String charset) throws SQLException;
}
