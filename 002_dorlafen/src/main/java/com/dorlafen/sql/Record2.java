/*
 * Names one record by position and label, so position 3 with label x prints as RECORD 3 x. It also
 * carries the owner, store and key that remove passes to the store's release call.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.RecordEntry;

public class Record2 implements RecordEntry {
    Object owner;
    BaseTable store;
    byte[] key;
    int position;
    String label;

    protected Record2(Object reader, BaseTable store, byte[] key, int index, String id) {
        this.owner = reader;
        this.store = store;
        this.key = key;
        this.position = index;
        this.label = id;
    }

    public String toString() {
        return this.getRecordName() + " " + this.getLabel();
    }

    public String getRecordName() {
        return "RECORD " + this.position;
    }

    public String getLabel() {
        return this.label;
    }

    public void remove() {
        this.store.release(this.owner, this.key);
    }
}
