package com.dorlafen.global;

/**
 * Base of the engine's growable object lists (ObjectArrayList in memory, CacheList backed by a
 * store). Slots 0..size-1 are live; each subclass keeps its own storage and bounds checks.
 * Note that indexOf removes the first match (and returns where it was), while find only looks.
 */
public abstract class AbstractValueList {

    /** Number of live elements. */
    protected int size;

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(Object value) {
        return find(value) >= 0;
    }

    public abstract Object get(int index);

    public abstract Object set(int index, Object value);

    public abstract void replace(int index, Object value);

    public abstract void add(Object value);

    public abstract void insert(int index, Object value);

    public abstract Object remove(int index);

    public abstract void removeIndex(int index);

    /** Index of the first element equal to value, or -1. */
    public abstract int find(Object value);

    /** Removes the first element equal to value and returns its former index, or -1. */
    public abstract int indexOf(Object value);

    public abstract int lastIndexOf(Object value);

    public abstract Object[] toArray();

    public abstract void fillArray(Object[] target);

    public abstract void clear();

    public abstract void removeRange(int from, int to);
    /** The type code a list of JSON/XML values keeps (31 to 35), as set by its builder. */
    protected byte formatMode;

    public void setFormatMode(byte mode) {
        formatMode = mode;
    }

    public byte getFormatMode() {
        return formatMode;
    }

    public Object get2(int index) {
        return get(index);
    }

    public Object elementAt(int index) {
        return get(index);
    }

    /** The element at index, or Sentinels.END when index is outside the list. */
    public Object getLong(long index) {
        return index >= 0 && index < size ? get((int) index) : Sentinels.END;
    }

    public Object setAt(int index, Object value) {
        return set(index, value);
    }

    public void addAt(int index, Object value) {
        insert(index, value);
    }

    public void addAll(AbstractValueList other) {
        for (int i = 0; i < other.size(); i++)
            add(other.get(i));
    }
    // The list operations under the names the calling files give them.

    public void addRow(Object[] row) {
        add(row);
    }

    public void append(Object value) {
        add(value);
    }

    public void insertAt(int index, Object value) {
        insert(index, value);
    }

    public Object getAt(int index) {
        return get(index);
    }

    public Object getAt(long index) {
        return getLong(index);
    }

    public Object getItem(int index) {
        return get(index);
    }

    public Object itemAt(int index) {
        return get(index);
    }

    public Object getRow(int index) {
        return get(index);
    }

    public Object removeAt(int index) {
        return remove(index);
    }

    public Object removeAt(long index) {
        return remove((int) index);
    }

    public Object setAt(long index, Object value) {
        return setAt((int) index, value);
    }

    public int count() {
        return size();
    }

    public int indexOf2(Object value) {
        return find(value);
    }

    public Object[] toObjectArray() {
        return toArray();
    }

    public void copyInto(Object[] target) {
        fillArray(target);
    }

    public void copyTo(Object[] target) {
        fillArray(target);
    }

    /** The DBF layer's name for fillArray: copies the elements into target (as long as the list). */
    public void toArray(Object[] target) {
        fillArray(target);
    }
    /** Adds value unless an equal value (compared as SQL values) is in the list already. */
    public boolean addDistinct(Object value, String recipe) {
        for (int i = 0; i < size; i++)
            if (ArrayUtils.compareValues(get(i), value) == 0)
                return false;
        add(value);
        return true;
    }

    /**
     * The same as setFormatMode (AggregateFunction's XMLAGG marks its item list -92, the kind of
     * the nameless node the list becomes, as the XML readers mark a node's content list).
     */
    public void addByte(byte b) {
        setFormatMode(b);
    }

    /** Sorts the rows (Object[]) of this list ascending on the given columns in turn. */
    public void sortBy(int[] columns, String recipe) {
        Object[] rows = toArray();
        ArrayUtils.findAll(rows, 0, rows.length, columns, null, recipe);
        for (int i = 0; i < rows.length; i++)
            replace(i, rows[i]);
    }
}
