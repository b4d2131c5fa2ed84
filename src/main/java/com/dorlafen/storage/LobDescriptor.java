package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * The location of a large object in a store as a chain of chunks (file position and byte count),
 * read in the order they were added. ReadOnlyBlob/ReadOnlyClob read through it.
 */
public class LobDescriptor implements LobSource {

    private long[] positions = new long[2];

    private int[] lengths = new int[2];

    private int count;

    private long length;

    /** The object's type code (LobFile: 61 BLOB, 62 CLOB, ...), as the chunks were recorded. */
    protected int type;

    /** Set when a chunk is stored apart from its header (LobFile's split blocks). */
    protected boolean separate;

    /** Appends a chunk of len bytes at file position pos. */
    protected void addChunk(long pos, int len) {
        if (count == positions.length) {
            positions = java.util.Arrays.copyOf(positions, count * 2);
            lengths = java.util.Arrays.copyOf(lengths, count * 2);
        }
        positions[count] = pos;
        lengths[count] = len;
        count++;
        length += len;
    }

    protected void clearChunks() {
        count = 0;
        length = 0L;
    }

    /** The index of the last chunk (-1 when there is none). */
    public int lastChunkIndex() {
        return count - 1;
    }

    /**
     * Appends the bytes of chunk index, read from src, to buf (ReadOnlyClob decodes a CLOB a chunk
     * at a time); returns index, the chunk the next read goes on from.
     */
    public int readChunk(int index, com.dorlafen.global.ByteArrayBuffer buf, AbstractLobStream src)
            throws SQLException {
        byte[] bytes = new byte[lengths[index]];
        int got = src.readAt(positions[index], bytes, 0, bytes.length);
        if (got > 0)
            buf.write(bytes, 0, got);
        return index;
    }

    public long length() {
        return length;
    }

    public int read(long pos, byte[] buf, int off, int len, AbstractLobStream src) throws SQLException {
        if (pos < 0 || len <= 0 || pos >= length)
            return 0;
        int done = 0;
        long start = 0L;
        for (int i = 0; i < count && done < len; i++) {
            long end = start + lengths[i];
            if (pos < end) {
                int from = (int) (pos - start);
                int n = Math.min(lengths[i] - from, len - done);
                int got = src.readAt(positions[i] + from, buf, off + done, n);
                if (got <= 0)
                    break;
                done += got;
                pos += got;
                if (got < n)
                    break;
            }
            start = end;
        }
        return done;
    }
}
