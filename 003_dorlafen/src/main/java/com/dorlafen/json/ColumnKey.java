/*
 * Assigns stable integer indexes to string keys and stores each key, or an array entry whose first
 * element is the key, under its index. indexByKey maps a key to its index and values maps an index
 * back to the stored entry. copyFrom seeds both maps from an existing table and raises maxIndex to
 * that table's highest key. New indexes come only from getOrAddIndex, which hands out maxIndex + 1
 * and sets modified, so callers can tell when the key set has grown.
 */
package com.dorlafen.json;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ArraySlice;

public class ColumnKey{
    private AlterTableSpec values;
    private ArraySlice indexByKey;
    private int maxIndex;
    private boolean allowNewKeys;

    private boolean modified;

    public boolean getAllowNewKeys() {
        return allowNewKeys;
    }

    public void setAllowNewKeys(boolean allowNewKeys) {
        this.allowNewKeys = allowNewKeys;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public AlterTableSpec getValues() {
        return values;
    }

    public ArraySlice getIndexByKey(){
        return indexByKey;
    }

    /**
     * With sharedWhenPossible and a non-null table, values is that same table and copyFrom only
     * builds the reverse index. Otherwise a new table of twice the source size (16 when there is
     * none) is filled. Example: existing keys 3 and 9 with maximum 5 leave maxIndex at 9.
     */
    public ColumnKey(final AlterTableSpec existingTable, final int maximum, final boolean sharedWhenPossible) {
        final int size = (existingTable == null) ? 16 : (2 * existingTable.size());
        this.values = (sharedWhenPossible && existingTable != null ? existingTable : new AlterTableSpec(size));
        this.indexByKey = new ArraySlice(size, true);
        this.maxIndex = maximum;
        this.copyFrom(existingTable);
    }
    
    public void copyFrom(final AlterTableSpec table) {
        if (table != null && table.size() > 0) {
            final int[] keys = table.keys();
            for (int i = 0; i < keys.length; ++i) {
                final Object value = table.get(keys[i]);
                // Skipped when the table is shared, because its entries are already in place.
                if (this.values != table) {
                    this.values.put(keys[i], value);
                }
                // array entries are indexed by their first element
                if (value instanceof Object[]) {
                    this.indexByKey.put(((Object[])value)[0], keys[i]);
                }
                else {
                    this.indexByKey.put(value, keys[i]);
                }
                if (keys[i] > this.maxIndex) {
                    this.maxIndex = keys[i];
                }
            }
        }
    }

    /**
     * The first element is cast to String and used as the key, so a non-String first element fails
     * with a ClassCastException.
     */
    public void put(final Object[] entry) {
        final int index = this.getOrAddIndex((String) entry[0], true);
        this.values.put(index, entry);
    }
    
    public void put(final String key) {
        final int index = this.getOrAddIndex(key, true);
        this.values.put(index, key);
    }

    public Object getValue(final int index) {
        return this.values.get(index);
    }
    
    /**
     * For an array entry the key is its first element; an index with no entry yields null.
     */
    public String getKey(final int index) {
        final Object obj = this.getValue(index);
        return (String)((obj instanceof Object[]) ? ((Object[])obj)[0] : obj);
    }
    
    /**
     * Adds unknown keys only when allowNewKeys is set; otherwise the lookup leaves the table
     * unchanged.
     */
    public int getIndex(final String key) {
        return this.getOrAddIndex(key, this.allowNewKeys);
    }
    
    /**
     * The first lookup runs without the lock and is repeated inside it, so two threads adding the
     * same key both get the one index assigned. With addIfAbsent false, an unknown key is returned
     * as the sentinel rather than added.
     */
    public int getOrAddIndex(final String key, final boolean addIfAbsent) {
        // Integer.MIN_VALUE marks a key without an index
        int idx = this.indexByKey.get(key );
        if (idx == Integer.MIN_VALUE && addIfAbsent) {
            synchronized (this.indexByKey) {
                idx = this.indexByKey.get(key);
                if (idx == Integer.MIN_VALUE) {
                    idx = ++this.maxIndex;
                    this.indexByKey.put(key, idx);
                    this.modified = true;
                }
            }
        }
        return idx;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
