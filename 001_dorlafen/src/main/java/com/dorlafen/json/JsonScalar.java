/*
 * Wraps one plain value, possibly null, so it can stand where a JsonBase is required. Rendering,
 * equality, copying and serialization all act on that inner value.
 */
package com.dorlafen.json;

import com.dorlafen.global.JsonBase;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class JsonScalar extends JsonBase implements Serializable {
    
    Object value;
    private static final long serialVersionUID = 1L;
    
    public byte getType() {
        // Tag that JsonSerializer writes before the wrapped value.
        return 52;
    }
    
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj) {
        if (obj instanceof JsonScalar) {
            // Another scalar is reduced to its value, so a scalar holding "a" also equals the
            // String "a".
            obj = ((JsonScalar) obj).value;
        }
        if (obj == value) {
            return true;
        }
        if (value != null) {
            return value.equals(obj);
        }
        return false;
    }
    
    public Object getValue() {
        return value;
    }
    
    public void setValue(Object value) {
        // Only setValue marks a change; the constructors do not.
        this.value = value;
        markChanged(null);
    }
    
    public Object clone() {
        JsonScalar copy = (JsonScalar) super.clone();
        copy.value = ValueConverter.copyOf(value);
        return copy;
    }
    
    public Object deepCopy() {
        JsonScalar copy = (JsonScalar) super.clone();
        copy.value = ValueConverter.deepCopyOf(value);
        return copy;
    }
    
    public JsonScalar(byte[] value) throws SQLException {
        // Passes ISO-8859-1 as the charset for turning the bytes into a String.
        this(ValueConverter.toStringValue(value, "ISO-8859-1"));
    }
    
    public JsonScalar(Object value) {
        // Unwraps one level, so new JsonScalar(s) holds the value of s rather than s itself. A
        // StringBuffer is stored as its String.
        if (value instanceof JsonScalar) {
            value = ((JsonScalar) value).value;
        }
        if (value instanceof StringBuffer) {
            value = value.toString();
        }
        this.value = value;
    }
    
    protected void appendTo(
            StringBuffer sb) throws SQLException {
        JsonCodec.appendValue(sb, value);
    }
    
    // 序列化
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeObject(value);
    }
    
    // 反序列化
    private void readObject(
            ObjectInputStream s) throws IOException, ClassNotFoundException {
        value = s.readObject();
    }
    
}
