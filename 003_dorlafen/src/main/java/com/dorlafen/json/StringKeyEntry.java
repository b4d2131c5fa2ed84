/*
 * Holds a value under a String key and writes that key after the parent's data in loadRow and the
 * stream methods. The hash of getKey() is cached, and setKey drops the cache.
 */
package com.dorlafen.json;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class StringKeyEntry extends SingleValueNode {
    private String key;
    private transient int cachedHash = -1;
    private static final long serialVersion = 1L;

    public String getName() {
        return key;
    }

    public final int hashCode() {
        // A negative field means not yet computed, so a key whose String hash is itself negative
        // is rehashed on every call.
        if (cachedHash < 0) {
            cachedHash = getKey().hashCode();
        }
        return cachedHash;
    }

    public void setKey(String key) {
        this.key = key;
        // Resetting to -1 makes the next hashCode use the new key.
        cachedHash = -1;
    }

    public StringKeyEntry(String key, Object value) {
        super(value);
        this.key = key;
    }

    /**
     * Writes this node using Java serialization stream.
     */
    private void writeState(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(key);
    }

    /**
     * Reads this node using Java serialization stream.
     */
    private void readState(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        key = (String) in.readObject();
    }

    public byte getTypeCode() {
        return 35;
    }

    public void loadRow(ByteArrayBuffer out, ValueHandler sh) throws SQLException {
        super.loadRow(out, sh);
        // The key is written after the parent's bytes, and loadRowFromBytes reads it in that
        // order, so the two must change together.
        ValueSerializer.writeValue(out, key, sh);
    }

    public SqlRowStore loadRowFromBytes(byte[] data, ByteCursor byteCursor, ValueHandler sh)
            throws SQLException {
        super.loadRowFromBytes(data, byteCursor, sh);
        key = (String) ValueSerializer.readValue(data, byteCursor, sh);
        return this;
    }

}
