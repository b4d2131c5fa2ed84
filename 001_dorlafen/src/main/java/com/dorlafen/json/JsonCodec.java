/*
 * Turns JSON values into text by recursive dispatch on the runtime class. It also converts
 * JsonBase values to and from bytes through SerialBuffer, using JsonSerializer as the codec.
 * appendValue is the entry point. appendArray, appendObject and appendMap write the brackets and
 * commas and call back into appendValue for each element, so nesting depth follows the data. A
 * non-JsonBase result of deserialization is wrapped in JsonScalar, so deserialize returns either a
 * JsonBase or null.
 */
package com.dorlafen.json;

import java.math.BigDecimal;
import com.dorlafen.global.JsonBase;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

public class JsonCodec {
    private static final String NULL_TEXT = "null";
    private static final String TRUE_TEXT = "true";
    private static final String FALSE_TEXT = "false";
    
    public static void appendArray(
            StringBuffer sb, ObjectArrayList value) throws SQLException {
        // A null list still prints as [], and a comma goes before every element except the first.
        sb.append('[');
        if (value != null) {
            for (int i = 0; i < value.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendValue(sb, value.get(i));
            }
        }
        sb.append(']');
    }
    
    public static void appendObject(
            StringBuffer sb, JsonObject value) throws SQLException {
        sb.append('{');
        // Reads the package-visible entries field directly. Each item must be a JsonEntry or the
        // cast fails.
        if (value.entries != null) {
            for (int i = 0; i < value.entries.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                JsonEntry entry = (JsonEntry) value.entries.get(i);
                JsonBase.appendString(sb, entry.getKey());
                sb.append(':');
                appendValue(sb, entry.getValue());
            }
        }
        sb.append('}');
    }
    
    public static void appendMap(
            StringBuffer sb, JsonMapObject value) throws SQLException {
        sb.append('{');
        if (value.getMap() != null) {
            // entries() returns two parallel arrays, keys at index 0 and values at index 1, which
            // are walked by the same index.
            Object[][] entries = value.getMap().entries();
            Object[] keys = entries[0];
            Object[] values = entries[1];
            for (int i = 0; i < keys.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                JsonBase.appendString(sb, (String) keys[i]);
                sb.append(':');
                appendValue(sb, values[i]);
            }
        }
        sb.append('}');
    }
    
    public static void appendValue(
            StringBuffer sb, Object value) throws SQLException {
        if (value == null) {
            sb.append(NULL_TEXT);
        } else if (value instanceof String) {
            JsonBase.appendString(sb, (String) value);
        } else if (value instanceof Boolean) {
            sb.append(
                    ((Boolean) value).booleanValue() ? TRUE_TEXT : FALSE_TEXT);
        } else if (value instanceof JsonBase) {
            // A JsonScalar is unwrapped and its inner value rendered, so a scalar holding a string
            // prints exactly as that string would.
            if (value instanceof JsonScalar) {
                appendValue(sb, ((JsonScalar) value).value);
            } else if (value instanceof JsonObject) {
                appendObject(sb, (JsonObject) value);
            } else if (value instanceof JsonMapObject) {
                appendMap(sb, (JsonMapObject) value);
            } else if (value instanceof JsonArray) {
                appendArray(sb, ((JsonArray) value).getList());
            }
        } else if (value instanceof ObjectArrayList) {
            appendArray(sb, (ObjectArrayList) value);
        } else if (value instanceof Number) {
            // Long and Integer print with no fraction. Double and BigDecimal go through
            // doubleValue, so a BigDecimal of 1 prints "1.0". Other Number types such as Short
            // use toString.
            if (value instanceof Long || value instanceof Integer) {
                sb.append(((Number) value).longValue());
            } else if (value instanceof Double ||
                    value instanceof BigDecimal) {
                sb.append(((Number) value).doubleValue());
            } else {
                sb.append(value.toString());
            }
        } else {
            // Any other class, such as a char array, throws the error that Platform.typeMismatch
            // builds.
            throw Platform.typeMismatch(value, "a json value");
        }
    }
    
    public static JsonBase deserialize(
            byte[] value) throws SQLException {
        // Decoding starts at a fresh cursor, so value must hold one encoded value from its first
        // byte.
        Object object = SerialBuffer.deserializeValue(
                value, SerialBuffer.newCursor(), JsonSerializer.getInstance());
        JsonBase jb = null;
        if (object instanceof JsonBase) {
            jb = (JsonBase) object;
        } else if (object != null) {
            jb = new JsonScalar(object);
        }
        return jb;
    }
    
    public static byte[] serialize(JsonBase value) throws SQLException {
        SerialBuffer appender = new SerialBuffer();
        // deserialize must use the same codec to read these bytes back.
        appender.writeObject(value, JsonSerializer.getInstance());
        return appender.toByteArray();
    }
    
    public static boolean isNull(JsonBase value) {
        // A scalar wrapping null counts as JSON null, the same as a null reference.
        return value == null ||
                (value instanceof JsonScalar && ((JsonScalar) value).value == null);
    }
    
}
