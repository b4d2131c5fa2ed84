package com.dorlafen.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * An OutputStream which buffers data to produce a byte array. This byte
 * array is passed to the ParameterSetter on close.
 */
public class BytesOutputStream
        extends ByteArrayOutputStream {

    /**
     * The ParameterSetter which receives the buffered bytes on close.
     */
    ParameterSetter sink;

    /**
     * With a null sink, close only releases the buffer and nothing is forwarded.
     */
    public BytesOutputStream(ParameterSetter sink) {
        this.sink = sink;
    }

    /**
     * Closes the OutputStream, which passes the value in it to the
     * ParameterSetter
     */
    public void close()
            throws IOException {
        // Closing a ByteArrayOutputStream leaves its buffer readable, so toByteArray still works
        // after this.
        super.close();

        if (sink != null) {
            try {
                // Every close sends the bytes as parameter 1. An SQLException from the setter is
                // reported from close as an IOException.
                sink.setParameter(1, toByteArray());
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
