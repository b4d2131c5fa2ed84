package com.dorlafen.sql;

import com.dorlafen.global.ColumnIndex;
import com.dorlafen.global.ObjectArrayList;

/**
 * A list of entries with a lazily built index from entry id to slot.
 */
class ObjectIndexTable {
    protected ObjectArrayList entries = new ObjectArrayList();

    private ColumnIndex index = new ColumnIndex(16);

    private boolean indexed;

    /**
     * The index is built lazily and fully rebuilt from entries after each invalidation, so a slot
     * always equals a position in entries.
     */
    protected synchronized int findSlot(int entryId) {
        if (!indexed) {
            indexed = true;
            index.clear();
            for (int i = 0; i < entries.size(); i++) {
                index.put(((IndexEntry) entries.get(i)).id, i);
            }
        }
        return index.get(entryId);
    }

    protected synchronized IndexEntry getEntry(int entryId) {
        int slot = findSlot(entryId);
        // A missing id gives a negative slot and therefore null.
        return (slot >= 0) ? (IndexEntry) entries.get(slot) : null;
    }

    protected synchronized void addEntry(IndexEntry entry) {
        // While the index is built, the new id is mapped before the add, because entries.size() is
        // then the new entry's slot.
        if (indexed) {
            index.put(entry.id, entries.size());
        }
        entries.add(entry);
    }

    /**
     * Removes the entry with the given id while the index is built;
     * otherwise only looks it up.
     * @param id the id of the entry
     * @return the entry found, or null
     */
    protected synchronized IndexEntry findByKey(int id) {
        // Removing shifts every later slot, so the index is marked stale and rebuilt on the next
        // findSlot.
        if (indexed) {
            int slot = index.remove(id);
            if (slot >= 0) {
                indexed = false;
                return (IndexEntry) entries.remove(slot);
            }
        } else {
            for (int i = 0; i < entries.size(); i++) {
                IndexEntry entry = ((IndexEntry) entries.get(i));
                if (entry.id == id) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Entries and index are emptied together, so an index still marked as built stays consistent.
     */
    protected synchronized void clear() {
        entries.clear();
        index.clear();
    }
}
