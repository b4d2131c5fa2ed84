package com.dorlafen.io;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The side file (.lob) of a text table that holds the values too long for their record slot.
 * The file starts with a 16-byte header: "TLOB", the store's kind (int) and the end of the used
 * space (long). Each value is appended as its SQL type (int), its length (int) and its bytes; its
 * id is the offset of that entry, which the record slot keeps.
 */
public class LobStore {

    private static final byte[] MAGIC = {'T', 'L', 'O', 'B'};

    static final int HEADER_LENGTH = 16;

    private final FileNode file;

    private AbstractLobStream stream;

    private long end;

    private final ReentrantLock appendLock = new ReentrantLock();

    /** The header of a new, empty store of the given kind. */
    public static byte[] header(int kind) {
        byte[] h = new byte[HEADER_LENGTH];
        System.arraycopy(MAGIC, 0, h, 0, 4);
        ByteCodec.writeInt(kind, h, 4, 4);
        ByteCodec.writeLong(HEADER_LENGTH, h, 8, 8);
        return h;
    }

    /** Opens (a missing or empty file is started with an empty header) the store in file. */
    public LobStore(FileNode file, int mode, int lockType, Session session) throws SQLException {
        this.file = file;
        this.stream = FileOpener.open(file, mode, lockType, session);
        try {
            byte[] h = new byte[HEADER_LENGTH];
            if (stream.getLength() < HEADER_LENGTH) {
                h = header(0);
                stream.writeAt(0L, h, 0, h.length);
            } else {
                stream.readAt(0L, h, 0, h.length);
                for (int i = 0; i < MAGIC.length; i++) {
                    if (h[i] != MAGIC[i])
                        throw SQLState.SQLException(file.getPath() + " isn't a LOB file of a text table.", 139264);
                }
            }
            this.end = ByteCodec.readLong(h, 8, 8);
        } catch (SQLException | RuntimeException e) {
            try {
                stream.close();
            } catch (Exception x) {
                e.addSuppressed(x);
            }
            throw e;
        }
    }

    public FileNode getFile() {
        return file;
    }

    /**
     * Appends len bytes of data from off as a value of SQL type and returns its id. Unless locked
     * says the caller holds the store, the append waits up to timeout milliseconds for other
     * appends to end.
     */
    public int store(int type, byte[] data, int off, int len, boolean locked, int timeout) throws SQLException {
        boolean held = false;
        if (!locked) {
            try {
                held = appendLock.tryLock(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!held)
                throw SQLState.SQLException("Timeout to write a value into " + file.getPath(), 721152);
        }
        try {
            long pos = end;
            if (pos + 8 + len > Integer.MAX_VALUE)
                throw SQLState.SQLException(file.getPath() + " is full.", 139264);
            byte[] entry = new byte[8 + len];
            ByteCodec.writeInt(type, entry, 0, 4);
            ByteCodec.writeInt(len, entry, 4, 4);
            System.arraycopy(data, off, entry, 8, len);
            open().writeAt(pos, entry, 0, entry.length);
            end = pos + entry.length;
            byte[] e = new byte[8];
            ByteCodec.writeLong(end, e, 0, 8);
            stream.writeAt(8L, e, 0, 8);
            return (int) pos;
        } finally {
            if (held)
                appendLock.unlock();
        }
    }

    /** The bytes of the value with this id. */
    public byte[] load(int id) throws SQLException {
        if (id < HEADER_LENGTH || id >= end)
            throw SQLState.SQLException("No value " + id + " in " + file.getPath(), 139264);
        byte[] head = new byte[8];
        open().readFully(id, head, 0, 8);
        int len = ByteCodec.readInt(head, 4, 4);
        byte[] value = new byte[len];
        stream.readFully(id + 8L, value, 0, len);
        return value;
    }

    /** load under the name of the fixed-width row set. */
    public byte[] retrieve(int id) throws SQLException {
        return load(id);
    }

    /** store and load under the text table's names. */
    public int write(int type, byte[] data, int off, int len, boolean locked, int timeout) throws SQLException {
        return store(type, data, off, len, locked, timeout);
    }

    public byte[] read(int id) throws SQLException {
        return load(id);
    }

    /** Switches the store's file to another access mode (as the table's data file). */
    public boolean upgrade(int mode) throws SQLException {
        return open().upgrade(mode);
    }

    /** Drops every value (ZAP): the file keeps only an empty header. */
    public void clear() throws SQLException {
        appendLock.lock();
        try {
            byte[] h = new byte[HEADER_LENGTH];
            open().readAt(0L, h, 0, HEADER_LENGTH);
            stream.truncateAt(HEADER_LENGTH);
            end = HEADER_LENGTH;
            ByteCodec.writeLong(end, h, 8, 8);
            stream.writeAt(0L, h, 0, HEADER_LENGTH);
        } finally {
            appendLock.unlock();
        }
    }

    /**
     * A new temporary file started as an empty store of this store's kind, for the values of a
     * table being rewritten (PACK).
     */
    public FileNode createTempFile(int lockType, Session session) throws SQLException {
        byte[] h = new byte[HEADER_LENGTH];
        open().readAt(0L, h, 0, HEADER_LENGTH);
        FileNode temp = FileOpener.createTempFile("lob", session);
        FileOpener.create(temp, header(ByteCodec.readInt(h, 4, 4)), lockType, session);
        return temp;
    }

    public void close() throws SQLException {
        if (stream != null) {
            AbstractLobStream s = stream;
            stream = null;
            s.close();
        }
    }

    private AbstractLobStream open() throws SQLException {
        if (stream == null)
            throw SQLState.SQLException(file.getPath() + " has been closed.", 139264);
        return stream;
    }
}
