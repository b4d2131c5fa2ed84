/*
 * Keeps JSON object members as a list of key/value nodes, in the order they were added. The
 * removing getValue scans that list from the front and takes the first name match. add, putRaw,
 * replaceAt, setAt, reset and that removing lookup all clear the cached text, so the text is
 * rebuilt after a change. loadRow, loadRowFromBytes and the stream methods write and read the list
 * itself.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class EntryList extends JsonObject implements Serializable {
    private AbstractValueList list;

    public Object getValue() {
        return list;
    }

    public Object getAt(long index) {
        return list == null ? Sentinels.VOID :
                ((AbstractValueList) getValue()).getLong(index);
    }

    /**
     * A SingleValueNode is appended as it is, with no check for an existing key. A Keyed
     * ObjectList becomes a case-sensitive putRaw of its key and peeked value, and any other object
     * is ignored. A SQLException from putRaw is swallowed, so the caller sees no failure.
     */
    public void add(Object set) {
        if (set instanceof SingleValueNode) {
            list.add(set);
            setCachedText(null);
        } else if (set instanceof Keyed &&
                set instanceof ObjectList) {
            try {
                putRaw(((Keyed) set).getKey(),
                        ((ObjectList) set).peek(), false);
            } catch (SQLException se) {
                // safely ignoring
            }
        }
    }

    /**
     * The index is ignored because insertion goes through add, so a node lands at the end and a
     * keyed pair updates or appends.
     */
    public void insert(int index, Object set) {
        add(set);
    }

    /**
     * Looks the key up through the removing getValue with case-sensitive matching, so a hit also
     * deletes the entry. It returns 0 only when the removed value is non-null, and it clears the
     * cached text for any Keyed argument.
     */
    public int indexOfValue(Object o) {
        if (o instanceof Keyed) {
            setCachedText(null);
            if (getValue(((Keyed) o).getKey(), false) != null)
                return 0;
        }
        return -1;
    }

    /**
     * An EntryList argument is compared by its inner list. The same reference, including two null
     * lists, is equal; otherwise the list's own equals decides.
     */
    public boolean equals(Object set) {
        if (set instanceof EntryList) {
            set = ((EntryList) set).list;
        }
        if (set == list) {
            return true;
        }
        return list != null ? list.equals(set) : false;
    }

    public int size() {
        return list == null ? 0 : list.size();
    }

    public void reset() {
        list.clear();
        setCachedText(null);
    }

    public SingleValueNode entryAt(int index) {
        return (SingleValueNode) list.get(index);
    }

    public Object replaceAt(int index, Object set) {
        setCachedText(null);
        return list.set(index, set);
    }

    public void setAt(int index, Object set) {
        setCachedText(null);
        list.setAt(index, set);
    }

    /**
     * Removes the first entry matching the key and returns its value.
     */
    public Object getValue(String key, boolean ignoreCase) {
        Object item;
        SingleValueNode sv;
        if (list != null) {
            for (int index = 0; index < list.size(); index++) {
                item = list.get(index);
                if (item instanceof SingleValueNode) {
                    sv = (SingleValueNode) item;
                    // Stops at the first node whose name matches, so with duplicate keys only the
                    // earliest is removed. Elements that are not SingleValueNode are skipped.
                    if (ValueUtils.nodeNameMatches(sv, key, ignoreCase)) {
                        list.removeIndex(index);
                        setCachedText(null);
                        return sv.getValue();
                    }
                }
            }
        }
        return null;
    }

    public boolean containsKey(String key, boolean ignoreCase) {
        return getRaw(key, ignoreCase) != null;
    }

    public Object[] getKeys() {
        Object keys[] = new Object[size()];
        for (int index = 0; index < keys.length; index++) {
            keys[index] = entryAt(index).getKey();
        }
        return keys;
    }

    public Object getRaw(String key, boolean ignoreCase) {
        return ValueUtils.findAttribute(list, key, ignoreCase);
    }

    public SingleValueNode getEntry(String key) {
        return findEntry(key, true);
    }

    public SingleValueNode findEntry(String key, boolean ignoreCase) {
        return (SingleValueNode) ValueUtils.
                findAttributeNode(list, key, ignoreCase);
    }

    /**
     * Matches by identity or equals, so a null argument finds the first entry holding null. It
     * returns the key of the first matching entry, or null if none matches.
     */
    public String toKeyString(Object o) {
        int max = size();
        for (int index = 0; index < max; index++) {
            SingleValueNode sv = entryAt(index);
            if (o == sv.getValue() || o != null && o.equals(sv.getValue())) {
                return sv.getKey();
            }
        }
        return null;
    }

    public void putRaw(String key, Object value, boolean ignoreCase)
            throws SQLException {
        // An existing entry is updated in place and keeps its position; only a missing key appends
        // a new entry from makeEntry.
        Object o = findEntry(key, ignoreCase);
        if (o instanceof SingleValueNode) {
            ((SingleValueNode) o).setValue(value);
        } else {
            list.add(makeEntry(key, value));
        }
        setCachedText(null);
    }

    /**
     * clone and deepCopy both start from super.clone() and differ only in how the list is copied:
     * ValueConverter.cloneValue here, copyValue in deepCopy.
     */
    public Object clone() {
        EntryList o = (EntryList) super.clone();
        o.list = (AbstractValueList) ValueConverter.cloneValue(list);
        return o;
    }

    public Object deepCopy() {
        EntryList o = (EntryList) super.clone();
        o.list = (AbstractValueList) ValueConverter.copyValue(list);
        return o;
    }

    public EntryList() {
        this(new ObjectArrayList());
    }

    public EntryList(AbstractValueList list) {
        this.list = list;
        // A null list is allowed: size reports 0 and getAt returns VOID, but add, reset and
        // putRaw need a list.
        if (list != null) {
            // The list is given this node's type code, 31, which is also the code that createNode
            // in RecordFactory maps to an EntryList.
            list.setFormatMode(getTypeCode());
        }
    }

    // Java serialization methods

    /**
     * Writes the internal list.
     */
    private void writeState(ObjectOutputStream out) throws IOException {
        out.writeObject(list);
    }

    /**
     * Reads the internal list.
     */
    private void readState(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        list = (AbstractValueList) in.readObject();
    }

    private static final long serialVersion = 1L;

    public byte getTypeCode() {
        return 31;
    }

    public void loadRow(ByteArrayBuffer out, ValueHandler sh) throws SQLException {
        ValueSerializer.writeValue(out, list, sh);
    }

    public SqlRowStore loadRowFromBytes(byte[] data, ByteCursor byteCursor, ValueHandler sh)
            throws SQLException {
        // Replaces the list with the value read at the cursor, which ValueSerializer advances.
        // That value must be an AbstractValueList or the cast fails.
        list = (AbstractValueList) ValueSerializer.readValue(data, byteCursor, sh);
        return this;
    }

}
