/*
 * Lets a forward-only stream be read at absolute positions by keeping its bytes in a growing
 * buffer whose first byte sits at stream position bufferStart. readBlock pulls 4096-byte chunks on
 * demand and drops the oldest 16384 bytes once the buffer passes 32768. It returns -1 after the
 * stream reaches end of input, and close releases both the stream and the buffer.
 */
package com.dorlafen.charset;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.storage.BlockSource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BufferedStreamReader implements BlockSource {
    private InputStream stream;
    private SerialBuffer buffer;
    private static final int COMPACT_SIZE = 1024 * 16;
    /**
     * Stream position of the first byte held in the buffer.
     */
    private long bufferStart = 0;

    public BufferedStreamReader(InputStream in) {
        stream = in;
        buffer = new SerialBuffer(0x1000);
    }

    public int readAt(long pos, byte[] dst) throws SQLException {
        return readBlock(pos, dst, 0, dst.length);
    }

    public int readBlock(long pos, byte[] dst, int off, final int len) throws SQLException {
        // Positions before bufferStart were dropped by compaction and cannot be served again, so
        // they fail instead of being re-read.
        final long diff = pos - bufferStart;
        if (diff < 0)
            throw SQLState.SQLException(new StringBuffer().append("Failed to rollback to ").append(bufferStart + diff).toString(), 393216);
        // Try to read off of buffer.
        int avail = buffer.size() - (int) diff;
        if (avail <= 0) {
            if (stream != null) {
                // Buffer grew large: drop its oldest bytes first.
                if (buffer.size() > 32768) {
                    buffer.deleteRange(0, COMPACT_SIZE);
                    bufferStart += COMPACT_SIZE;
                }
                try {
                    // Each pass appends at most 4096 bytes and recurses, one level per read call,
                    // until pos is buffered or the stream ends. Example: with bufferStart 0 and
                    // size 40000, a read at 40000 first compacts to bufferStart 16384 and size
                    // 23616, then appends at index 23616.
                    int read = stream.read(buffer.ensureBuffer(buffer.size() + 0x1000), buffer.size(), 0x1000);
                    if (read < 0) {
                        stream.close();
                        stream = null;
                    } else {
                        buffer.setSize(buffer.size() + read);
                    }
                } catch (IOException ex) {
                    throw SQLState.SQLException(ex, 393216);
                }
                return readBlock(pos, dst, off, len);
            } else {
                return -1;
            }
        } else {
            // May return fewer than len bytes, only those already buffered past pos, so callers
            // must loop for the rest.
            return buffer.copyTo((int) diff, dst, off, Math.min(avail, len));
        }
    }

    public void close() throws SQLException {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                throw SQLState.SQLException(ex, 393216);
            }
        }
        stream = null;
        buffer = null;
    }

    public boolean isSupported(int optionSeek) throws SQLException {
        return false;
    }

}
