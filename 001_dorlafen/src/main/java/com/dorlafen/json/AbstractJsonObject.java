/*
 * Supplies the typed read layer shared by JSON objects. Subclasses implement key lookup, key
 * listing, size and put, and every getter here goes through getValue before it converts the value,
 * falls back to a default, or throws. The getter families differ only in how they treat a missing
 * or ill-typed value. The opt, find and default-taking forms return null or the default. getArray
 * and getObject return the value only if it already has the right class. The throwing getString,
 * getInt, getDouble and requireBoolean pass any non-null value to ValueConverter. Overloads
 * without ignoreCase pass true, so lookups are case-insensitive unless the caller says otherwise.
 */
package com.dorlafen.json;

import com.dorlafen.global.JsonBase;
import com.dorlafen.global.Platform;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * Subclasses decide how keys are stored and matched: JsonObject honours the ignoreCase flag, while
 * JsonMapObject never passes it on.
 */
public abstract class AbstractJsonObject extends JsonBase {
    
    public abstract boolean hasKey(String key, boolean ignoreCase);
    
    public abstract Object getValue(String key, boolean ignoreCase);
    
    public abstract Object[] keys();
    
    public abstract String keyOf(Object value);
    
    public abstract int size();
    
    public abstract void put(String key, Object value, boolean ignoreCase);
    
    public void put(String key, Object value) {
        // With the default of true, putting "name" on a JsonObject that already holds "Name"
        // replaces that entry rather than adding a second one.
        put(key, value, true);
    }
    
    public abstract Object find(String key, boolean ignoreCase);
    
    public Object get(String key) {
        return getValue(key, true);
    }
    
    public Object find(String key) {
        return find(key, true);
    }
    
    @SuppressWarnings({"NonFinalFieldReferenceInEquals"})
    public boolean sameContent(
            AbstractJsonObject obj, boolean ignoreCase) {
        // Sizes must match first. Then each of this object's keys is looked up in both objects
        // with the same ignoreCase flag. Keys are cast to String, so keys() must return strings.
        if (size() == obj.size()) {
            Object[] keys = keys();
            for (int i = 0; i < keys.length; i++) {
                Object value1 = getValue((String) keys[i], ignoreCase);
                Object value2 = obj.getValue((String) keys[i], ignoreCase);
                // Two nulls pass the identity test, and a null here against a non-null value there
                // fails. If obj's getValue gives null for a key it lacks, that still matches a
                // null stored here.
                if (value1 != value2 &&
                        (value1 == null || !value1.equals(value2))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    protected final void appendTo(
            StringBuffer value) throws SQLException {
        // appendValue dispatches on the concrete class, so a JsonObject goes through appendObject
        // and a JsonMapObject through appendMap.
        JsonCodec.appendValue(value, this);
    }
    
    public boolean hasKey(String key) {
        return hasKey(key, true);
    }
    
    public String optString(String key) {
        return getString(key, null, true);
    }
    
    public String getString(String key, String defaultValue) {
        return getString(key, defaultValue, true);
    }
    
    /**
     * Number and Boolean values become text with toString, so 3 gives "3" and true gives "true".
     * Nested objects, arrays, a stored null and a missing key all yield defaultValue.
     */
    public String getString(
            String key, String defaultValue, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString();
        } else {
            return defaultValue;
        }
    }
    
    public int optInt(String key) {
        return getInt(key, 0, true);
    }
    
    public int getInt(String key, int defaultValue) {
        return getInt(key, defaultValue, true);
    }
    
    public int getInt(String key, int defaultValue, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        // A String goes to ValueConverter.toInt. If that throws SQLException, control falls to the
        // ternary below, where a String is not a Number, so defaultValue comes back. A Number is
        // truncated by intValue, so 2.9 gives 2.
        if (value instanceof String) {
            try {
                return ValueConverter.toInt(value, null);
            } catch (SQLException e) {
            }
        }
        return (value instanceof Number) ?
                ((Number) value).intValue() : defaultValue;
    }
    
    public long getLong(String key) {
        return getLong(key, 0L, true);
    }
    
    public long getLong(String key, long defaultValue) {
        return getLong(key, defaultValue, true);
    }
    
    public long getLong(String key, long defaultValue, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        // Same fallback as getInt: a String that toLong rejects ends at defaultValue.
        if (value instanceof String) {
            try {
                return ValueConverter.toLong(value, null);
            } catch (SQLException e) {
            }
        }
        return (value instanceof Number) ?
                ((Number) value).longValue() : defaultValue;
    }
    
    public float getFloat(String key, float defaultValue) {
        return getFloat(key, defaultValue, true);
    }
    
    /**
     * Unlike getInt and getLong, no String parsing happens here, so a numeric String returns
     * defaultValue.
     */
    public float getFloat(String key, float defaultValue, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        return (value instanceof Number) ?
                ((Number) value).floatValue() : defaultValue;
    }
    
    public boolean getBoolean(String key) {
        return getBoolean(key, false, true);
    }
    
    public boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue, true);
    }
    
    public boolean getBoolean(
            String key, boolean defaultValue, boolean ignoreCase) {
        // From a String, only the words true and false in any letter case are read: "TRUE" gives
        // true, and "yes" gives defaultValue. Numbers are never read as booleans.
        Object value = getValue(key, ignoreCase);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value))
                return true;
            if ("false".equalsIgnoreCase((String) value))
                return false;
        }
        return defaultValue;
    }
    
    public double getDouble(String key, double defaultValue) {
        return getDouble(key, defaultValue, true);
    }
    
    /**
     * As with getFloat, only Number values convert, and a String returns defaultValue.
     */
    public double getDouble(
            String key, double defaultValue, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        return (value instanceof Number) ?
                ((Number) value).doubleValue() : defaultValue;
    }
    
    /**
     * Returns null both for a missing key and for a value of another type. getArray below throws
     * in those cases instead.
     */
    public JsonArray findArray(String key, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        return (value instanceof JsonArray) ? (JsonArray) value : null;
    }
    
    public JsonArray findArray(String key) {
        return findArray(key, true);
    }
    
    public JsonArray getArray(String key) throws SQLException {
        return getArray(key, true);
    }
    
    public JsonArray getArray(
            String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        } else {
            // The offending value, possibly null, goes into the error that Platform.typeMismatch
            // builds, and that error is thrown.
            throw Platform.typeMismatch(value, "a json array");
        }
    }
    
    public AbstractJsonObject findObject(String key, boolean ignoreCase) {
        Object value = getValue(key, ignoreCase);
        return (value instanceof AbstractJsonObject) ?
                (AbstractJsonObject) value : null;
    }
    
    public AbstractJsonObject findObject(String key) {
        return findObject(key, true);
    }
    
    public AbstractJsonObject getObject(String key) throws SQLException {
        return getObject(key, true);
    }
    
    public AbstractJsonObject getObject(
            String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value instanceof AbstractJsonObject) {
            return (AbstractJsonObject) value;
        } else {
            throw Platform.typeMismatch(value, "a json object");
        }
    }
    
    public String getString(String key) throws SQLException {
        return getString(key, true);
    }
    
    /**
     * These throwing getters reject only null, so a missing key and a stored null both throw. Any
     * other value is left to ValueConverter, whose own SQLException reaches the caller unchanged.
     */
    public String getString(
            String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value != null) {
            return ValueConverter.toStringValue(value, null);
        } else {
            throw Platform.typeMismatch(value, "a string value");
        }
    }
    
    public boolean requireBoolean(String key) throws SQLException {
        return requireBoolean(key, true);
    }
    
    public boolean requireBoolean(
            String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value != null) {
            return ValueConverter.toBoolean(value, null);
        } else {
            throw Platform.typeMismatch(value, "a boolean value");
        }
    }
    
    public int getInt(String key) throws SQLException {
        return getInt(key, true);
    }
    
    public int getInt(String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value != null) {
            return ValueConverter.toInt(value, null);
        } else {
            throw Platform.typeMismatch(value, "an int value");
        }
    }
    
    public double getDouble(String key) throws SQLException {
        return getDouble(key, true);
    }
    
    public double getDouble(
            String key, boolean ignoreCase) throws SQLException {
        Object value = getValue(key, ignoreCase);
        if (value != null) {
            return ValueConverter.toDouble(value, null, null);
        } else {
            throw Platform.typeMismatch(value, "an int value");
        }
    }
    
}
