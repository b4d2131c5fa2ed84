/*
 * Presents an ObjectMap as a JSON object. Each AbstractJsonObject operation maps onto a single
 * ObjectMap call, and put marks the object changed. The ignoreCase argument is never consulted, so
 * key matching is whatever the map does. It can also be built from a list of JsonEntry items.
 */
package com.dorlafen.json;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * JSON object backed by an ObjectMap instead of an entry list.
 */
public class JsonMapObject extends AbstractJsonObject implements Serializable {
    
    private ObjectMap map;
    private static final long serialVersionUID = 1L;
    
    public byte getType() {
        // Type tag that JsonSerializer writes before the map.
        return 50;
    }
    
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj) {
        if (obj instanceof JsonMapObject) {
            // A bare ObjectMap equal to this map also compares equal.
            obj = ((JsonMapObject) obj).map;
        }
        if (obj == map) {
            return true;
        }
        if (map != null) {
            return map.equals(obj);
        }
        return false;
    }
    
    public ObjectMap getMap() {
        return map;
    }
    
    /**
     * Assumes a non-null map. All constructors set one, unless a null ObjectMap is passed in.
     */
    public int size() {
        return map.size();
    }
    
    public Object[] keys() {
        return map.getKeys();
    }
    
    public boolean hasKey(String key, boolean ignoreCase) {
        // ignoreCase is not passed on; the same holds for getValue, put and find.
        return map.containsKey(key);
    }
    
    public Object getValue(String key, boolean ignoreCase) {
        return get(key);
    }
    
    public void put(String key, Object value, boolean ignoreCase) {
        map.put(key, value);
        markChanged(null);
    }
    
    public Object get(String key) {
        return map.getValue(key);
    }
    
    public String keyOf(Object value) {
        // The result is cast to String, so the map's keys must be strings.
        return (String) map.keyForValue(value);
    }
    
    public Object find(String key, boolean ignoreCase) {
        return map.getValue(key);
    }
    
    public Object clone() {
        JsonMapObject copy = (JsonMapObject) super.clone();
        // clone copies with map.clone and deepCopy with map.deepCopy, and both need a non-null
        // map.
        copy.map = (ObjectMap) map.clone();
        return copy;
    }
    
    public Object deepCopy() {
        JsonMapObject copy = (JsonMapObject) super.clone();
        copy.map = (ObjectMap) map.deepCopy();
        return copy;
    }
    
    public JsonMapObject() {
        // Passes true in the same argument position that the list constructor fills from
        // caseSensitive.
        this(new ObjectMap(16, true));
    }
    
    public JsonMapObject(ObjectMap value) {
        map = value;
    }
    
    public JsonMapObject(ObjectArrayList value, boolean caseSensitive) {
        // Capacity is set to twice the entry count. Every item must be a JsonEntry, and entries
        // are put in list order.
        map = new ObjectMap(value.size() * 2, caseSensitive);
        for (int i = 0; i < value.size(); i++) {
            JsonEntry entry = (JsonEntry) value.get(i);
            map.put(entry.getKey(), entry.getValue());
        }
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeObject(map);
    }
    
    private void readObject(
            ObjectInputStream s) throws IOException, ClassNotFoundException {
        map = (ObjectMap) s.readObject();
    }
    
}
