/*
 * Wraps a byte array so that each read() combines the next two bytes into one big-endian unsigned
 * 16-bit value: bytes 0x01 and 0x02 give 258, and a lone trailing byte gives -1.
 */
package com.dorlafen.sql;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class BigEndianInputStream extends FilterInputStream {
    public BigEndianInputStream(byte[] data) {
        super(new ByteArrayInputStream(data));
    }

    // Reads two bytes as one big-endian unsigned 16-bit value.
    public int read() throws IOException {
        int a = super.read();
        int b = super.read();
        if (a == -1 || b == -1)
            return -1;
        return (a << 8) + b;
    }
}
