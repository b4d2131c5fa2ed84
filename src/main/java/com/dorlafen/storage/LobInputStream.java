package com.dorlafen.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a large object from its store from the start, through its LobSource.
 */
public class LobInputStream extends InputStream {

    private final AbstractLobStream store;

    private final LobSource source;

    private long position;

    private long mark;

    public LobInputStream(AbstractLobStream store, LobSource source) {
        this.store = store;
        this.source = source;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (position >= source.length())
            return -1;
        try {
            int n = source.read(position, b, off, len, store);
            if (n <= 0)
                return -1;
            position += n;
            return n;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public long skip(long n) {
        long k = Math.max(0L, Math.min(n, source.length() - position));
        position += k;
        return k;
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, source.length() - position));
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readLimit) {
        mark = position;
    }

    public synchronized void reset() {
        position = mark;
    }
}
