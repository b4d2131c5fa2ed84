/*
 * Presents a positional byte source as an InputStream: each read asks the source for a chunk at
 * the stream's own position and moves that position forward by the count returned. skip and
 * available measure against the source's size, and SQLExceptions become IOExceptions carrying only
 * the message. mark and reset save and restore the position, ignoring the read limit.
 */
package com.dorlafen.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An input stream over the binary content of an {@link ArchiveStream}.
 */
class RecordInputStream extends InputStream {

    private AbstractStream source;

    protected byte[] singleByte = new byte[1];
    protected int position;
    protected int markPosition = 0;

    protected RecordInputStream(AbstractStream source) {
        this.source = source;
    }

    public int read() throws IOException {
        // A count other than 1 gives -1, and masking with 0xff maps a byte value of -1 to 255.
        return (read(singleByte) == 1) ? singleByte[0] & 0xff : -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        try {
            n = source.readChunk(position, b, off, len);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        // A zero or negative count, such as -1 at the end, leaves the position where it was.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        try {
            // With position 10, size 15 and n 20, n is cut to 5; if the position is already past
            // the size, n turns negative and 0 is returned.
            if (position + n > source.size()) {
                n = (int) (source.size() - position);
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }

        if (n < 0) {
            return 0;
        }
        position = (int) (position + n);
        return n;
    }

    public int available() throws IOException {
        try {
            return (int) (source.size() - position);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void close() throws IOException {
        source = null;
    }

    public synchronized void mark(int readlimit) {
        markPosition = position;
    }

    public synchronized void reset() throws IOException {
        position = markPosition;
    }

    public boolean markSupported() {
        return true;
    }

}
