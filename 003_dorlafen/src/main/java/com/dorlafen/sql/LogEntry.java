/*
 * Holds one logged row change: the cursor it came from, a kind, an optional LOB lock, a row key
 * normalized by RowCodec, two values first and second, a timeout and some text. The getters read
 * first and second as Object arrays, BinaryValue objects or bytes, as each caller needs. release,
 * cancel and close hand the entry to connection.openHandle().
 */
package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class LogEntry {
    public AbstractCursor connection;
    public int kind;
    public com.dorlafen.storage.LobResource lock;
    public Object bytes;
    public final Object first;
    public final Object second;
    public int timeout;
    public String text;

    public byte[] getBytes() {
        return RowCodec.toBytes(this.bytes);
    }

    public long getLength() {
        return RowCodec.getLength(this.bytes);
    }

    public String getString() {
        return RowCodec.toText(this.bytes);
    }

    /** MemoryTable's names: the row id the entry logs, and whether it is a temporary (negative) one. */
    public long getRowId() {
        return getLength();
    }

    public boolean isTemporary() {
        return isNull();
    }

    public boolean isNull() {
        return RowCodec.isNull(getLength());
    }

    /**
     * These are plain casts, so reading first as an array while it holds a BinaryValue throws
     * ClassCastException.
     */
    public Object[] getFirstArray() {
        return (Object[]) this.first;
    }

    public Object[] getSecondArray() {
        return (Object[]) this.second;
    }

    /** DocumentTable's names: the row before the change (first) and after it (second). */
    public Object[] getOldValues() {
        return getFirstArray();
    }

    public Object[] getNewValues() {
        return getSecondArray();
    }

    public BinaryValue getFirstObject() {
        return (BinaryValue) this.first;
    }

    public BinaryValue getSecondObject() {
        return (BinaryValue) this.second;
    }

    public byte[] getFirstBytes() {
        return BinaryValue.toBytes(this.first);
    }

    public byte[] getSecondBytes() {
        return BinaryValue.toBytes(this.second);
    }

    /**
     * Boxes the long key with ValueConverter.valueOf, then passes it through the main
     * constructor's normalization.
     */
    public LogEntry(AbstractCursor connection, com.dorlafen.storage.LobResource stream,
                     int kind, long bytes, Object first, Object second, int id, String text) {
        this(connection, stream, kind, ValueConverter.valueOf(bytes),
                first, second, id, text);
    }

    public LogEntry(AbstractCursor connection, com.dorlafen.storage.LobResource stream, int kind, Object bytes, Object first,
                     Object second, int id, String text) {
        this.connection = connection;
        this.lock = stream;
        this.kind = kind;
        this.bytes = RowCodec.normalize(bytes);
        this.first = first;
        this.second = second;
        // Example: an id of 5 gives a timeout of 2005.
        this.timeout = id + 2000;
        this.text = text;
    }

    public void release(boolean j) throws SQLException {
        connection.openHandle().markDeleted(this, j);
    }

    public void cancel() throws SQLException {
        connection.openHandle().updateRecord(this);
    }

    /**
     * Clearing lock after the unlock makes a second close do nothing.
     */
    public void close() throws SQLException {
        if (lock != null) {
            connection.openHandle().unlockRowByKey(this.bytes, lock);
            lock = null;
        }
    }
}
