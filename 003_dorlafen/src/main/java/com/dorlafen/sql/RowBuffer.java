package com.dorlafen.sql;

import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.storage.FileNode;

/**
 * Plain holder of buffer state. The constructor assigns nothing, so owner is null until it is set.
 */
public class RowBuffer implements ExpressionList {

    protected FileNode owner;

    protected ObjectArrayList rows = new  ObjectArrayList();

    protected ArraySlice indexMap = new  ArraySlice(16,true);

    protected long sequence;
    
    protected ObjectMap keys
        = new ObjectMap(16,true);


    public RowBuffer() {
    }

    /*
     * The table's index list (CursorSource.getBuffer): indexMap maps an index name (case
     * ignored) to its id, rows holds the index objects by id. Pseudo columns map to negative
     * ids with no index object (CursorTable: RECNO() -2, __rowid__ -1, which AbstractTableBase
     * scans without an index).
     */

    /** Maps a pseudo column name to its (negative) id. */
    public void addPseudoColumn(String name, int id) {
        indexMap.put(name, id);
    }

    /** The id registered under name, Integer.MIN_VALUE when none is. */
    public int indexOf(Object name) {
        return indexMap.get(name);
    }

    /** AbstractTableBase's name for indexOf. */
    public int findIndex(Object name) {
        return indexOf(name);
    }

    /** The index object with the given id; null for a pseudo column or an unknown id. */
    public Object getIndex(int id) {
        return id >= 0 && id < rows.size() ? rows.get(id) : null;
    }

    /** ExpressionList's name for getIndex. */
    public Object get(int id) {
        return getIndex(id);
    }

    /** Adds index under name and returns its id (its place in rows). */
    public int register(String name, Object index) {
        int id = rows.size();
        rows.add(index);
        indexMap.put(name, id);
        sequence++;
        return id;
    }
}
