/*
 * Holds one key and value pair, as stored in JsonObject entry lists and read by
 * JsonArray.indexOfKey and the JsonMapObject list constructor. It provides equality, shallow and
 * deep copying, and Java serialization of both fields.
 */
package com.dorlafen.json;

import com.dorlafen.global.Duplicable;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JsonEntry implements Duplicable, Serializable {
    
    private String key;
    private Object value;
    private static final long serialVersionUID = 1L;
    
    public String getKey() {
        return key;
    }
    
    public Object getValue() {
        return value;
    }
    
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj) {
        if (obj instanceof JsonEntry) {
            JsonEntry entry = (JsonEntry) obj;
            // The key must be non-null here. Values match by identity, which covers two nulls, or
            // by equals.
            return key.equals(entry.key) &&
                    ((value == entry.value) ||
                    (value != null && value.equals(entry.value)));
        } else {
            return false;
        }
    }
    
    public Object clone() {
        JsonEntry copy = null;
        try {
            // If super.clone throws, the stack trace is printed and null is returned.
            copy = (JsonEntry) super.clone();
            // Only the value is copied; the key String is shared with the original.
            copy.value = ValueConverter.copyOf(value);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
    
    public Object deepCopy() {
        JsonEntry copy = null;
        try {
            copy = (JsonEntry) super.clone();
            copy.value = ValueConverter.deepCopyOf(value);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
    
    public JsonEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // readObject reads the key and then the value, so the write order here must match.
        s.writeObject(key);
        s.writeObject(value);
    }
    
    private void readObject(
            ObjectInputStream s) throws IOException, ClassNotFoundException {
        key = (String) s.readObject();
        value = s.readObject();
    }
    
}
