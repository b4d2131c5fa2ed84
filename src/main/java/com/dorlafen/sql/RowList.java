package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueConverter;

/**
 * The rows a MemoryTable holds in memory, in the order they were first put, each under its key
 * (the row id as a Long). Putting a row under a key already held replaces that row in place.
 */
public class RowList {

    private final ObjectArrayList rows = new ObjectArrayList();

    private final ObjectArrayList keys = new ObjectArrayList();

    public int size() {
        return rows.size();
    }

    public RowEntry getAt(int index) {
        return (RowEntry) rows.get(index);
    }

    public RowEntry getAt(long index) {
        return getAt((int) index);
    }

    public void put(RowEntry row, Object key) {
        int index = indexOf(key);
        if (index >= 0) {
            rows.set(index, row);
        } else {
            rows.add(row);
            keys.add(key);
        }
    }

    /** The position of the row kept under key (a row id: a Number or its key bytes), or -1. */
    public int indexOf(Object key) {
        long id = Encoder.idOf(key);
        for (int i = 0; i < keys.size(); i++) {
            if (Encoder.idOf(keys.get(i)) == id) {
                return i;
            }
        }
        return -1;
    }

    /** The row kept under key, or null. */
    public RowEntry find(Object key) {
        int index = indexOf(key);
        return index < 0 ? null : getAt(index);
    }

    public RowEntry findByKey(Object key) {
        return find(key);
    }

    /** The row with the id of a row reference (a row id or its key bytes), or null. */
    public RowEntry findByExample(Object row) {
        return find(ValueConverter.toKey(Encoder.idOf(row)));
    }

    /** Takes the row kept under key (a row reference as findByExample takes it) out; null when none is. */
    public RowEntry removeEntry(Object key) {
        int index = indexOf(key);
        if (index < 0)
            return null;
        RowEntry row = getAt(index);
        rows.removeIndex(index);
        keys.removeIndex(index);
        return row;
    }

    public void clear() {
        rows.clear();
        keys.clear();
    }
}
