/*
 * Keeps a stream's bytes in an in-memory ByteArrayBuffer addressed by int positions. Writes and
 * truncation hold the object lock, while readAt first waits outside the lock for enough bytes and
 * only then copies under it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteArrayBuffer;

import java.sql.SQLException;

/**
 * 按字节读写的内存通道。
 * 
 */
public class ByteBufferStream extends AbstractStream {
    private ByteArrayBuffer buffer = null;

    public ByteBufferStream() {
        this(new ByteArrayBuffer(4096));
    }

    public ByteBufferStream(ByteArrayBuffer b) {
        buffer = b;
    }

    public void prepare() {
        buffer = null;
    }

    @Override
    public boolean isReady() {
        return buffer == null;
    }

    @Override
    public long getLength() throws SQLException {
        // While hasNoInput is false, the length field is returned, after first waiting on it if it
        // still equals Long.MAX_VALUE; once hasNoInput is true, the buffer's size is the length.
        if (!hasNoInput()) {
            if (length == Long.MAX_VALUE) {
                waitForBytes(length);
            }
            return length;
        }
        return buffer.size();
    }

    @Override
    public synchronized void truncate(long newLength) throws SQLException {
        buffer.setLength((int) newLength);
    }

    @Override
    public synchronized void writeAt(long pos, byte[] buf, int off, int len) throws SQLException {
        buffer.write((int) pos, buf, off, len);
    }

    @Override
    public int readAt(long pos, byte[] buf, int off, int len) throws SQLException {
        // Blocks until pos + len bytes are available or input ends. The wait holds no lock, so
        // the copying thread can go on writing.
        waitForBytes(pos + len);
        synchronized (this) {
            return buffer.read((int) pos, buf, off, len);
        }
    }

}
