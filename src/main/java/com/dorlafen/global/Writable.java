package com.dorlafen.global;

import java.sql.SQLException;

/**
 * A value that renders itself into a CharArrayBuffer (JsonXmlWriter, DbfTable memo text).
 */
public interface Writable {

    void writeTo(OutputContext output, CharArrayBuffer buffer, String format) throws SQLException;

    default void write(OutputContext output, CharArrayBuffer buffer, String format) throws SQLException {
        writeTo(output, buffer, format);
    }
}
