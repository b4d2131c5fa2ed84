/*
 * Keeps a JSON object as an ObjectMap from names to values behind the inherited node API.
 * Positional calls are mapped onto the map: insertAt falls back to add and ignores the index,
 * getAt always answers Sentinels.NO_VALUE, and replaceAt and setAt always throw. add, putRaw,
 * reset and a keyed removeValue drop the cached text. The whole map is serialized, both on object
 * streams and through ValueSerializer for row bytes, and getTypeCode reports 32.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ElementNode;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class JsonObject2 extends JsonObject implements Serializable {
    /**
     * size, reset, the lookups and clone dereference it without a null check, so a null map from
     * the constructor or from loadRowFromBytes makes them throw.
     */
    private ObjectMap map;

    public Object getValue() {
        return map;
    }

    public Object getAt(long l) {
        return Sentinels.NO_VALUE;
    }

    /**
     * Only a value that is both Keyed and an ElementNode is stored, under its name. Anything else
     * is ignored and the cached text is kept.
     */
    public void add(Object value) {
        if(value instanceof Keyed && value instanceof ElementNode) {

            // The node's value, not the node itself, is stored, so a later lookup by name returns
            // the plain value.
            map.put(((Keyed) value).getName(), ((ElementNode) value).getValue());

            setCachedText(null);
        }
    }

    public void insertAt(int k, Object value) {
        add(value);
    }

    public Object replaceAt(int k, Object value) {
        throw new IndexOutOfBoundsException("Index: "+k+" for hashtable:(");
    }

    public void setAt(int k, Object value) {
        throw new IndexOutOfBoundsException("Index: "+k+" for hashtable:(");
    }

    /**
     * Removes the named entry and returns 0 when it had a non-null value, otherwise -1. The cached
     * text is dropped for any Keyed argument.
     */
    public int removeValue(Object value) {
        if(value instanceof Keyed) {
            setCachedText(null);
            if(map.remove(((Keyed) value).getName())!=null)
                return 0;
        }
        return -1;
    }

    /**
     * Another JsonObject2 is unwrapped to its map, so two nodes are equal when their maps are, and
     * a bare ObjectMap is compared the same way. Two null maps match through the identity check.
     * Any other case with a null map here gives false.
     */
    public boolean equals(Object obj) {
        if(obj instanceof JsonObject2)
            obj= ((JsonObject2) obj).map;
        if(obj==this.map)
            return true;
        else if(this.map!=null)
            return this.map.equals(obj);
        else
            return false;
    }

    public int size() {
        return map.size();
    }

    public void reset() {
        map.clear();
        setCachedText(null);
    }

    public Object[] getKeys() {
        return map.getKeys();
    }

    /**
     * With caseInsens, a key that differs only in case is found the same way getRaw finds it.
     */
    public boolean containsKey(String key, boolean caseInsens) {
        // The exact key is tried first. The case-insensitive lookup counts only when it returns
        // non-null, so a key that differs in case and is mapped to null is reported absent.
        return map.containsKey(key) || (caseInsens && map.lookup(key, true) != null);
    }

    public Object getRaw(String key, boolean caseInsens) {
        return map.lookup(key, caseInsens);
    }

    public void putRaw(String key, Object value, boolean caseInsens) throws SQLException {
        // Under a strict parent, only keys the parent finds with indexOf are accepted. Any other
        // key fails with code 213249 before the map is touched. Without a parent, every key is
        // stored. caseInsens is not used here.
        if(getParent()!=null&&getParent().isStrict()&&getParent().indexOf(key)<0)
            throw SQLState.SQLException("JSONB doesn't accept "+key, 213249);
        map.put(key, value);
        setCachedText(null);
    }

    public Object getEntry(String value) {
        return map.getValue(value);
    }

    public String toKeyString(Object value) {
        // Reverse lookup: returns the key stored for value, cast to String.
        return (String) map.keyForValue(value);
    }

    public Object getValue(String key, boolean caseInsens) {
        // Goes through the map's getValue, and caseInsens is not consulted.
        return map.getValue(key);
    }

    /**
     * The map is copied so that changes do not reach the original. deepCopy also copies the
     * values.
     */
    public Object clone() {
        JsonObject2 valueVector= (JsonObject2) super.clone();
        valueVector.map= (ObjectMap) this.map.clone();
        return valueVector;
    }

    public Object deepCopy() {
        JsonObject2 valueVector= (JsonObject2) super.clone();
        valueVector.map= (ObjectMap) this.map.deepCopy();
        return valueVector;
    }

    public JsonObject2() {
        // Starts with room for 16 entries and passes true in the place where the list constructor
        // passes caseSensitive.
        this(new ObjectMap(16, true));
    }

    public JsonObject2(ObjectMap map) {
        this.map= map;
    }

    public JsonObject2(AbstractValueList value,boolean caseSensitive) {
        // Capacity is twice the member count, so 5 members give 10. Every element must be a
        // SingleValueNode or the cast throws ClassCastException. Pairs are put in list order.
        this.map= new ObjectMap(value.size()*2, caseSensitive);
        int size= value.size();
        for(int i= 0; i<size; i++ ) {
            SingleValueNode valueObject= (SingleValueNode) value.elementAt(i);
            map.put(valueObject.getName(), valueObject.getValue());
        }
    }

    private void writeState(ObjectOutputStream out) throws IOException {
        out.writeObject(map);
    }

    private void readState(ObjectInputStream in) throws IOException, ClassNotFoundException{
        map= (ObjectMap) in.readObject();
    }

    public byte getTypeCode() {
        return 32;
    }

    public void loadRow(ByteArrayBuffer out,ValueHandler io) throws SQLException {
        ValueSerializer.writeValue(out, map, io);
    }

    public SqlRowStore loadRowFromBytes(byte[] data,ByteCursor pos,ValueHandler memory) throws SQLException {
        map= (ObjectMap) ValueSerializer.readValue(data, pos, memory);
        return this;
    }

    private static final long SERIAL_VERSION= 1L;
}
