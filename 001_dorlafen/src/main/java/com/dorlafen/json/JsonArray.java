/*
 * Wraps an ObjectArrayList as a JSON array. Reads and writes go straight to that list, and each
 * mutator calls markChanged afterwards. Index reads accept a negative index counted from the end.
 * The typed getters either convert through ValueConverter, return a default or null, or throw for
 * null items. The list is the only state written by Java serialization and copied by clone and
 * deepCopy.
 */
package com.dorlafen.json;

import com.dorlafen.global.JsonBase;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Platform;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * JSON array backed by a ObjectArrayList.
 */
public class JsonArray extends JsonBase implements Serializable {
    
    /**
     * Must be set before size, get or any mutator runs, since they all dereference it. The
     * constructor and readObject assign it.
     */
    private ObjectArrayList list;
    private static final long serialVersionUID = 1L;
    
    public byte getType() {
        // Type tag that JsonSerializer writes and reads to pick the array encoding.
        return 51;
    }
    
    public ObjectArrayList getList() {
        return list;
    }
    
    protected void setList(ObjectArrayList list) {
        this.list = list;
    }
    
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj) {
        // Another JsonArray is reduced to its list, so comparing with a bare ObjectArrayList equal
        // to this list also returns true.
        if (obj instanceof JsonArray) {
            obj = ((JsonArray) obj).getList();
        }
        if (obj == getList()) {
            return true;
        }
        if (getList() != null) {
            return getList().equals(obj);
        }
        return false;
    }
    
    public int size() {
        return getList().size();
    }
    
    public Object get(int index) {
        if (index < 0) {
            // Wraps only once. With size 3, index -1 reads element 2 and -3 reads element 0. Index
            // -4 stays negative and reaches the list as -1.
            index += getList().size();
        }
        return getList().get(index);
    }
    
    public void set(int index, Object value) {
        // Pads with nulls until the index exists. With size 2, set(4, x) adds nulls at 2, 3 and 4,
        // then overwrites 4. Each padding add also calls markChanged.
        while (size() <= index) {
            add(null);
        }
        getList().set(index, value);
        markChanged(null);
    }
    
    public void add(Object value) {
        getList().add(value);
        markChanged(null);
    }
    
    public void insert(int index, Object value) {
        getList().insert(index, value);
        markChanged(null);
    }
    
    public Object removeAt(int index) {
        Object obj = getList().remove(index);
        markChanged(null);
        return obj;
    }
    
    public int indexOf(Object value) {
        for (int u = 0; u < getList().size(); u++) {
            Object obj = getList().get(u);
            // The identity test comes first, so a null argument finds the first null item.
            if (obj == value || (obj != null && obj.equals(value))) {
                return u;
            }
        }
        return -1;
    }
    
    public int indexOfKey(String key, boolean ignoreCase) {
        for (int u = 0; u < getList().size(); u++) {
            Object obj = getList().get(u);
            if (obj instanceof JsonEntry) {
                JsonEntry entry = (JsonEntry) obj;
                // Only JsonEntry items are tested and other items are skipped. The key must not be
                // null, since equals and equalsIgnoreCase are called on it.
                if (ignoreCase && key.equalsIgnoreCase(entry.getKey()) ||
                        (!ignoreCase && key.equals(entry.getKey()))) {
                    return u;
                }
            }
        }
        return -1;
    }
    
    public Object clone() {
        // clone copies the list with copyOf and deepCopy with deepCopyOf. Both start from
        // JsonBase.clone before replacing the list.
        JsonArray copy = (JsonArray) super.clone();
        copy.setList((ObjectArrayList) ValueConverter.copyOf(getList()));
        return copy;
    }
    
    public Object deepCopy() {
        JsonArray copy = (JsonArray) super.clone();
        copy.setList((ObjectArrayList) ValueConverter.deepCopyOf(getList()));
        return copy;
    }
    
    public JsonArray(ObjectArrayList value) {
        setList(value);
    }
    
    protected void appendTo(StringBuffer sb) throws SQLException {
        JsonCodec.appendArray(sb, getList());
    }
    
    // 序列化
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Only the list is written, and readObject reads it back with one matching call.
        s.writeObject(getList());
    }
    
    // 反序列化
    private void readObject(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
        this.setList((ObjectArrayList) s.readObject());
    }
    
    public JsonArray getArray(int index) {
        Object item = get(index);
        if (item instanceof JsonArray) {
            return (JsonArray) item;
        }
        return null;
    }
    
    /**
     * Null items throw. Any other item goes to toInt, and a failed conversion surfaces as
     * SQLException.
     */
    public int getInt(int index) throws SQLException {
        Object item = get(index);
        if (item != null) {
            return ValueConverter.toInt(item, null);
        } else {
            throw Platform.typeMismatch(item, "an int value");
        }
    }
    
    /**
     * Catches the conversion failure that getInt would throw, so a null item and an unconvertible
     * item both give defaultValue.
     */
    public int getIntOrDefault(int index, int defaultValue) {
        Object item = get(index);
        if (item != null) {
            try {
                return ValueConverter.toInt(item, null);
            } catch (SQLException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    public double getDoubleOrDefault(int index, double defaultValue) {
        Object item = get(index);
        if (item != null) {
            try {
                return ValueConverter.toDouble(item, null, null);
            } catch (SQLException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Follows the same rule as AbstractJsonObject.getString with a default: String, Number and
     * Boolean become text, and anything else, null included, gives null.
     */
    public String getStringOrNull(int index) {
        Object item = get(index);
        if (item instanceof String) {
            return (String) item;
        } else if (item instanceof Number) {
            return item.toString();
        } else if (item instanceof Boolean) {
            return item.toString();
        } else {
            return null;
        }
    }
    
    public String getString(int index) throws SQLException {
        Object item = get(index);
        if (item != null) {
            return ValueConverter.toStringValue(item, null);
        } else {
            throw Platform.typeMismatch(item, "a string value");
        }
    }
    
}
