/*
 * Stores a JSON object as an ordered list of JsonEntry items and finds keys by linear scan.
 * Insertion order is therefore kept, and lookups take time proportional to size. indexOf is the
 * one matching routine behind hasKey, find, getValue and put, and with duplicate keys the first
 * match wins. The entries field is package-visible so JsonCodec and JsonSerializer read it
 * directly, and it is the only state serialized.
 */
package com.dorlafen.json;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JsonObject extends AbstractJsonObject implements Serializable {
    
    /**
     * Null only when a caller passes null to the constructor. size then reports 0, but getEntry
     * and the mutators dereference it.
     */
    ObjectArrayList entries;
    private static final long serialVersionUID = 1L;
    
    public byte getType() {
        // Tag that JsonSerializer uses to decode back into a JsonObject.
        return 49;
    }
    
    public ObjectArrayList getEntries() {
        return entries;
    }
    
    /**
     * Compares entry lists. It also returns true for a bare ObjectArrayList equal to this object's
     * entries.
     */
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj) {
        if (obj instanceof JsonObject) {
            obj = ((JsonObject) obj).entries;
        }
        if (obj == entries) {
            return true;
        }
        if (entries != null) {
            return entries.equals(obj);
        }
        return false;
    }
    
    public int size() {
        return entries == null ? 0 : entries.size();
    }
    
    public JsonEntry getEntry(int i) {
        return (JsonEntry) entries.get(i);
    }
    
    public void insertEntry(int i, JsonEntry entry) {
        // Uses set, so the entry at i is replaced and the size stays the same.
        entries.set(i, entry);
        markChanged(null);
    }
    
    public void appendEntry(String key, Object value) {
        entries.add(new JsonEntry(key, value));
        markChanged(null);
    }
    
    public Object find(String key, boolean ignoreCase) {
        int i = indexOf(key, ignoreCase);
        if (i >= 0) {
            return ((JsonEntry) entries.get(i)).getValue();
        }
        return null;
    }
    
    public boolean hasKey(String key, boolean ignoreCase) {
        return indexOf(key, ignoreCase) >= 0;
    }
    
    public int indexOf(String key, boolean ignoreCase) {
        int len = size();
        for (int i = 0; i < len; i++) {
            JsonEntry entry = getEntry(i);
            // With ignoreCase true, "Name" matches "name"; with false, only an exact match counts.
            // key must not be null.
            if (ignoreCase && key.equalsIgnoreCase(entry.getKey()) ||
                    (!ignoreCase && key.equals(entry.getKey()))) {
                return i;
            }
        }
        return -1;
    }
    
    public Object[] keys() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < keys.length; i++) {
            JsonEntry entry = getEntry(i);
            keys[i] = entry.getKey();
        }
        return keys;
    }
    
    public Object getValue(String key, boolean ignoreCase) {
        int i = indexOf(key, ignoreCase);
        if (i >= 0) {
            JsonEntry entry = getEntry(i);
            if (entry != null) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    public String keyOf(Object value) {
        int len = size();
        for (int i = 0; i < len; i++) {
            JsonEntry entry = getEntry(i);
            // The first entry whose value is identical or equal wins, so a null argument finds the
            // first entry holding null.
            if (value == entry.getValue() ||
                    (value != null && value.equals(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    public void put(String key, Object value, boolean ignoreCase) {
        // A match is replaced by a new entry with the caller's key spelling. For example, entries
        // [("Name",1)] followed by put("name",2,true) gives [("name",2)]. With no match, the entry
        // is appended at the end.
        int i = indexOf(key, ignoreCase);
        if (i >= 0) {
            insertEntry(i, new JsonEntry(key, value));
        } else {
            appendEntry(key, value);
        }
    }
    
    public Object clone() {
        JsonObject copy = (JsonObject) super.clone();
        // clone copies the list with copyOf and deepCopy with deepCopyOf. How far each one reaches
        // into the entries depends on ValueConverter.
        copy.entries = (ObjectArrayList) ValueConverter.copyOf(entries);
        return copy;
    }
    
    public Object deepCopy() {
        JsonObject copy = (JsonObject) super.clone();
        copy.entries = (ObjectArrayList) ValueConverter.deepCopyOf(entries);
        return copy;
    }
    
    public JsonObject() {
        this(new ObjectArrayList());
    }
    
    public JsonObject(ObjectArrayList value) {
        entries = value;
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Only the entry list is written, and readObject restores it with one read.
        s.writeObject(entries);
    }
    
    private void readObject(
            ObjectInputStream s) throws IOException, ClassNotFoundException {
        entries = (ObjectArrayList) s.readObject();
    }
    
}
