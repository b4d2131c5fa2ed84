/*
 * Stores values in insertion order together with a name-to-index lookup. put records a name with
 * the index its value receives, putIndex points a name at an existing index, and add appends a
 * value without a name. After releaseFields has nulled both structures, the other methods fail
 * with NullPointerException.
 */
package com.dorlafen.sql;

public class NamedValueList {
    private transient com.dorlafen.global.ObjectArrayList values = null;
    private transient com.dorlafen.global.ArraySlice keyIndex = null;

    public synchronized void clear() {
        values.clear();
        keyIndex.clear();
    }

    public synchronized Object getValue(int index) {
        return values.get2(index);
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized int indexOf(String name) {
        return keyIndex.find(name);
    }

    public NamedValueList() {
        this.values = new com.dorlafen.global.ObjectArrayList();
        this.keyIndex = new com.dorlafen.global.ArraySlice(15);
    }

    /**
     * Accepts null and creates the list then, so callers can build a list starting from null.
     */
    protected static NamedValueList appendTo(NamedValueList list, String name, Object value) {
        if (list == null)
            list = new NamedValueList();
        list.put(name, value);
        return list;
    }

    public synchronized void put(String name, Object value) {
        // The index is the size before the add, so the first value in an empty list gets index 0.
        this.keyIndex.put(name, this.values.size());
        this.values.add(value);
    }

    public synchronized void putIndex(String name, int index) {
        this.keyIndex.put(name, index);
    }

    public synchronized void add(Object value) {
        this.values.add(value);
    }

    protected void finalize() {
        releaseFields();
    }

    protected void releaseFields() {
        this.keyIndex = null;
        this.values = null;
    }
}
