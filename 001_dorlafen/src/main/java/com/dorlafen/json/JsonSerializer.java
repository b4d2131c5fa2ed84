/*
 * Encodes and decodes the JSON types for SerialBuffer as a one-byte tag followed by the contents.
 * Every nested part is written or read through this same codec, so nested structures round-trip.
 * matches writes a value and reports whether it handled it, and decode reads the tag at the cursor
 * and rebuilds the matching type. A single shared instance serves all calls and holds no fields of
 * its own.
 */
package com.dorlafen.json;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.JsonBase;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ValueCodec;

import java.sql.SQLException;

public class JsonSerializer implements ValueCodec {
    
    /**
     * Reached through getInstance by JsonCodec; the private constructor keeps this the only
     * instance.
     */
    private static JsonSerializer INSTANCE = new JsonSerializer();
    
    private JsonSerializer() {
    }
    
    protected static JsonSerializer getInstance() {
        return INSTANCE;
    }
    
    // type tags: 49 object, 50 map object, 51 array, 52 scalar, 53 entry
    public boolean matches(
            SerialBuffer buffer, Object value) throws SQLException {
        // The tag comes from getType, so the case labels must match the numbers the classes
        // return. JsonEntry has no getType, so 53 is written for it directly.
        if (value instanceof JsonBase) {
            buffer.appendByte(((JsonBase) value).getType());
            switch (((JsonBase) value).getType()) {
                case 49:
                    buffer.writeObject(((JsonObject) value).entries, this);
                    break;
                case 50:
                    buffer.writeObject(((JsonMapObject) value).getMap(), this);
                    break;
                case 51:
                    buffer.writeObject(((JsonArray) value).getList(), this);
                    break;
                case 52:
                    buffer.writeObject(((JsonScalar) value).value, this);
                    break;
                default:
                    break;
            }
        } else if (value instanceof JsonEntry) {
            JsonEntry entry = (JsonEntry) value;
            buffer.appendByte((byte) 53);
            buffer.writeObject(entry.getKey(), this);
            buffer.writeObject(entry.getValue(), this);
        } else {
            // false tells the caller that this codec did not write the value.
            return false;
        }
        return true;
    }
    
    public Object decode(byte[] b, int[] cursor) throws SQLException {
        // cursor is a one-element array, so the advance is seen by the caller and by the nested
        // reads below.
        byte b0 = b[cursor[0]++];
        switch (b0) {
            case 49:
                return new JsonObject(
                        (ObjectArrayList) SerialBuffer.deserializeValue(b, cursor, this));
            
            case 50:
                return new JsonMapObject(
                        (ObjectMap) SerialBuffer.deserializeValue(b, cursor, this));
            
            case 51:
                return new JsonArray(
                        (ObjectArrayList) SerialBuffer.deserializeValue(b, cursor, this));
            
            case 52:
                return new JsonScalar(
                        SerialBuffer.deserializeValue(b, cursor, this));
            
            case 53:
                // Reads the key and then the value, matching the order in which matches writes
                // them.
                String key = (String) SerialBuffer.deserializeValue(b, cursor, this);
                Object value = SerialBuffer.deserializeValue(b, cursor, this);
                return new JsonEntry(key, value);
            
            default:
                // not a JSON tag: step back and let the generic decoder read it
                cursor[0]--;
                return SerialBuffer.deserializeValue(b, cursor, this);
        }
    }
    
}
