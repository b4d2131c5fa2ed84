package com.dorlafen.io;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A Reader over the characters of a CLOB stored as a chain of chunks (ReadOnlyClob's
 * getCharacterStream): the chunks are read from the store one at a time, in order, and each is
 * decoded with the CLOB's encoding when the one before it is used up.
 */
public class ClobReader extends Reader {

    private AbstractLobStream source;

    private final LobDescriptor chunks;

    private final String encoding;

    private final ByteArrayBuffer buffer = new ByteArrayBuffer(1024);

    /** The decoded characters of the chunk being read, and the next one to hand out. */
    private char[] current = new char[0];

    private int offset;

    /** The chunk to read next. */
    private int nextChunk;

    public ClobReader(AbstractLobStream source, LobDescriptor chunks, String encoding) {
        this.source = source;
        this.chunks = chunks;
        this.encoding = encoding;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (source == null)
            throw new IOException("Stream closed");
        if (len == 0)
            return 0;
        while (offset >= current.length) {
            if (nextChunk > chunks.lastChunkIndex())
                return -1;
            buffer.setLength(0);
            try {
                nextChunk = chunks.readChunk(nextChunk, buffer, source) + 1;
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
            current = StringUtils.decode(buffer.getBuffer(), 0, buffer.getLength(), encoding).toCharArray();
            offset = 0;
        }
        int n = Math.min(len, current.length - offset);
        System.arraycopy(current, offset, cbuf, off, n);
        offset += n;
        return n;
    }

    /** Later reads fail; the store itself stays open (it belongs to the CLOB). */
    public void close() {
        source = null;
    }
}
