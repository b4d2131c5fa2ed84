/*
 * Holds a value whose name is not stored: getName asks the EntryTable for the key at the saved
 * index. The table is transient, and loadRow and the stream methods add only the index to the
 * parent's data. The table therefore has to be supplied again before getName can be used.
 */
package com.dorlafen.json;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class IndexedEntry extends SingleValueNode {
    private transient EntryTable table;
    private int index;
    private static final long serialVersion = 1L;

    public EntryTable getTable() {
        return table;
    }

    public String getName() {
        return table.getKeyAt(index);
    }


    public IndexedEntry(EntryTable table, int index, Object value) {
        super(value);
        this.table = table;
        this.index = index;
    }

    /**
     * Writes this node using Java serialization stream.
     */
    private void writeState(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(index);
    }

    /**
     * Reads this node using Java serialization stream.
     */
    private void readState(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        index = in.readInt();
    }

    public byte getTypeCode() {
        return 36;
    }

    public void loadRow(ByteArrayBuffer out, ValueHandler sh) throws SQLException {
        super.loadRow(out, sh);
        // The index follows the parent's bytes, and loadRowFromBytes reads it back in the same
        // order after super has advanced the cursor.
        out.writeInt(index);
    }

    public SqlRowStore loadRowFromBytes(byte[] data, ByteCursor byteCursor, ValueHandler sh)
            throws SQLException {
        super.loadRowFromBytes(data, byteCursor, sh);
        index = ByteArrayBuffer.readInt(data, byteCursor);
        return this;
    }

}
