/*
 * Keeps JSON object members in a keyed map, so nothing has a position: getAt always yields VOID,
 * and replaceAt and setAt always throw. Members come in through add, putRaw or the list
 * constructor and leave through the removing getValue or indexOfValue. add, putRaw and getValue
 * clear the cached text. loadRow, loadRowFromBytes and the stream methods write and read the map
 * alone.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class EntryMap extends JsonObject implements Serializable {
    private ObjectMap table;

    public Object getValue() {
        return table;
    }

    public Object getAt(long index) {
        return Sentinels.VOID;
    }

    /**
     * Only a Keyed ObjectList is stored, under its key with its peeked value. Other objects are
     * dropped, yet the cached text is still cleared.
     */
    public void add(Object set) {
        if (set instanceof Keyed &&
                set instanceof ObjectList) {
            table.put(((Keyed) set).getKey(),
                    ((ObjectList) set).peek());
        }
        setCachedText(null);
    }

    public void insert(int index, Object set) {
        add(set);
    }

    public Object replaceAt(int index, Object set) {
        throw new IndexOutOfBoundsException(
                "Index: " + index + " for hashtable:(");
    }

    public void setAt(int index, Object set) {
        throw new IndexOutOfBoundsException(
                "Index: " + index + " for hashtable:(");
    }

    /**
     * Removes the entry by exact key; 0 means a non-null value was removed.
     */
    public int indexOfValue(Object o) {
        if (o instanceof Keyed) {
            setCachedText(null);
            if (table.remove(((Keyed) o).getKey()) != null)
                return 0;
        }
        return -1;
    }

    public int size() {
        return table.size();
    }

    public void reset() {
        table.clear();
        setCachedText(null);
    }

    public Object[] getKeys() {
        return table.getKeys();
    }

    public boolean containsKey(String key, boolean ignoreCase) {
        // With ignoreCase, a key that differs only in case is found the same way getRaw finds it.
        return table.containsKey(key) || (ignoreCase && table.lookup(key, true) != null);
    }

    public Object getRaw(String key, boolean ignoreCase) {
        return table.lookup(key, ignoreCase);
    }

    /**
     * The replace flag is never read; the map's put decides what happens to an existing key.
     */
    public void putRaw(String key, Object s, boolean replace) {
        table.put(key, s);
        setCachedText(null);
    }

    public Object getRaw(String key) {
        return table.getValue(key);
    }

    public String toKeyString(Object o) {
        return (String) table.keyForValue(o);
    }

    /**
     * Removes the entry with the key and returns its value.
     */
    public Object getValue(String key, boolean ignoreCase) {
        // Removal uses the exact key, so ignoreCase has no effect here, and the cached text is
        // cleared even when nothing was removed.
        setCachedText(null);
        return table.remove(key);
    }

    public Object clone() {
        EntryMap o = (EntryMap) super.clone();
        o.table = (ObjectMap) table.clone();
        return o;
    }

    public Object deepCopy() {
        EntryMap o = (EntryMap) super.clone();
        o.table = (ObjectMap) table.deepCopy();
        return o;
    }

    public EntryMap() {
        // The second argument fills the same slot that the list constructor fills with ignoreCase,
        // so a default map gets true there.
        this(new ObjectMap(16, true));
    }

    public EntryMap(ObjectMap table) {
        this.table = table;
    }

    public EntryMap(AbstractValueList list, boolean ignoreCase) {
        // The map is created with twice the list size, for example 10 for 5 entries. Each element
        // must be a SingleValueNode because of the cast below.
        table = new ObjectMap(list.size() * 2, ignoreCase);
        for (int col = 0; col < list.size(); col++) {
            SingleValueNode sv = (SingleValueNode) list.get(col);
            table.put(sv.getKey(), sv.getValue());
        }
    }

    private void writeState(ObjectOutputStream out) throws IOException {
        out.writeObject(table);
    }

    private void readState(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        table = (ObjectMap) in.readObject();
    }

    private static final long serialVersion = 1L;

    public byte getTypeCode() {
        return 32;
    }

    public void loadRow(ByteArrayBuffer out, ValueHandler sh) throws SQLException {
        ValueSerializer.writeValue(out, table, sh);
    }

    public SqlRowStore loadRowFromBytes(byte[] data, ByteCursor byteCursor, ValueHandler sh)
            throws SQLException {
        // The value read at the cursor must be an ObjectMap, and it replaces the current map
        // outright.
        table = (ObjectMap) ValueSerializer.readValue(data, byteCursor, sh);
        return this;
    }

}
