package com.dorlafen.global;

import java.sql.SQLException;

/**
 * A value that writes itself, type tag first, into a byte buffer; ObjectDecoder reads it back by
 * that tag.
 */
public interface BufferWritable {

    void writeTo(ByteArrayBuffer buffer) throws SQLException;
}
