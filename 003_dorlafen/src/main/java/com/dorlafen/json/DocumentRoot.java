/*
 * Provides a keyed JSON-style object node whose storage is left to subclasses through getRaw,
 * containsKey, putRaw, getValue, getKeys and reset. Every typed accessor reads one raw value
 * through getRaw and then converts it. The get forms fall back to a default or null when the key
 * is absent or the value has an unusable type, while the require forms throw an SQLException.
 * Overloads without a checkParent argument pass true. Writes all reach putRaw, either directly,
 * through putChecked, or through put, which discards errors.
 */
package com.dorlafen.json;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.JsonXmlWriter;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public abstract class DocumentRoot extends AbstractNode {

    /**
     * Marked transient, so Java serialization leaves it out; makeEntry uses it to decide where new
     * entries are created.
     */
    private transient EntryTable parent;

    public EntryTable getParent() {
        return parent;
    }

    public void setParent(EntryTable parent) {
        this.parent = parent;
    }

    /**
     * Without a parent, a detached StringKeyEntry is built; with one, the entry comes from the
     * parent's put, so the parent decides how it is stored.
     */
    public SingleValueNode makeEntry(String key, Object value) throws SQLException {
        if(getParent() == null) {
            return new StringKeyEntry(key, value);
        } else {
            return getParent().put(key, value);
        }
    }

    /**
     * Compares this node's value deeply with obj, passing checkParent through to the comparison.
     */
    public boolean matches(Object obj, boolean checkParent) {
        return ValueUtils.deepEquals(getValue(), obj, checkParent);
    }

    public abstract boolean containsKey(String key, boolean checkParent);

    /**
     * The alternative is consulted only when the first key is absent; both lookups include the
     * parent because hasKey passes true.
     */
    public boolean hasEitherKey(String key, String alt) {
        boolean ret = hasKey(key);
        if(!ret) {
            ret = hasKey(alt);
        }
        return ret;
    }

    /**
     * The first key wins when both are present; for example, with both keys stored, resolveKey
     * returns key. When neither is present an SQLException is thrown instead of returning null.
     */
    public String resolveKey(String key, String alternativeKey) throws SQLException {
        String ret;
        if(hasKey(key)){
            ret = key;
        } else if(hasKey(alternativeKey)){
            ret = alternativeKey;
        } else {
            throw SQLState.SQLException("Failed to find key " + key + " or " + alternativeKey, 139264);
        }
        return ret;
    }

    public abstract Object getRaw(String key, boolean checkParent);

    public abstract Object[] getKeys();

    public abstract String toKeyString(Object key);
    
    public abstract void reset();

    public void put(String key, Object value) {
        put(key, value, true);
    }

    /**
     * Any SQLException from putRaw is dropped here, so a failed write is silent; callers that must
     * see failures use putChecked or putRaw.
     */
    public void put(String key, Object value, boolean makeCopyWhenContains) {
        try {
            putRaw(key, value, makeCopyWhenContains);
        } catch (SQLException e) {

        }

    }

    public abstract void putRaw(String key, Object value, boolean makeCopyWhenContains) throws SQLException;

    public final void putChecked(String key, Object value) throws SQLException{
        // lists with type code 35 are stored wrapped in an entry list
        if(value instanceof ObjectList){
            if(((ObjectList)value).getTypeCode() == 35){
                EntryList array = new EntryList();
                array.add(value);
                value = array;
            }
        }
        // Always asks for a copy when the key is already present, matching the two-argument put.
        putRaw(key, value, true);
    }

    public Object getValue(String key) {
        return getValue(key, true);
    }
    public abstract Object getValue(String key, boolean checkParent);

    public Object getRaw(String key) {
        return getRaw(key, true);
    }
    
    /**
     * The value is written through JsonXmlWriter using this node's type code first, and only then
     * is the buffer flushed with the same postfix.
     */
    public final void writeTo(OutputContext buf, CharArrayBuffer text, String postfix) throws SQLException {
        JsonXmlWriter.writeValue(getTypeCode(), buf, text, this, postfix);
        CharArrayBuffer.flush(buf, text, postfix);
    }


    public boolean hasKey(String key) {
        return containsKey(key, true);
    }

    public String getString(String key) {
        return getStringOr(key, null, true);
    }

    public String getString(String key, String defaultValue) {
        return getStringOr(key, defaultValue, true);
    }

    /**
     * String, StringBuffer, Number and Boolean values become their toString text (12 gives "12",
     * true gives "true"). A missing key, a nested object or an array all return defaultValue.
     */
    public String getStringOr(String key, String defaultValue, boolean checkParent) {
        String resValue;
        Object value = getRaw(key, checkParent);
        if (value instanceof String || value instanceof StringBuffer) {
            resValue = value.toString();
        } else if (value instanceof Number) {
            resValue = ((Number) value).toString();
        } else if (value instanceof Boolean) {
            resValue = ((Boolean) value).toString();
        } else {
            resValue = defaultValue;
        }
        return resValue;
    }

    public int getInt(String key) {
        return getIntValue(key, 0, true);
    }

    public int getInt(String key, int defaultValue) {
        return getIntValue(key, defaultValue, true);
    }

    /**
     * The range check is skipped whenever the result equals the default. Example: default -1,
     * range 0 to 10: a missing key returns -1, a stored 11 throws, and a stored -1 also returns -1
     * unchecked.
     */
    public int getIntInRange(String key, int defValue, int minValue, int maxValue) throws SQLException{
        int ret = getInt(key, defValue);
        if(ret != defValue) {
            if(ret < minValue || ret > maxValue){
                throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue + ", but met " + ret, 139264);
            }
        }
        return ret;
    }

    /**
     * Returns null when the key is missing or not an array; each element is converted by the
     * list's own getInt.
     */
    public int[] getIntArray(String key) throws SQLException {
        int[] value = null;
        ListNode arr = getArray(key);
        if (arr != null) {
            value = new int[arr.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = arr.getInt(i);
            }
        }
        return value;
    }

    /**
     * A null array passes through; the first element outside the range throws.
     */
    public int[] getIntArrayInRange(String key, int minValue, int maxValue) throws SQLException {
        int[] arr = getIntArray(key);
        if(arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] < minValue || arr[i] > maxValue) {
                    throw SQLState.SQLException(key + " must be in the range " + minValue
                            + " to " + maxValue, 139264);
                }
            }
        }
        return arr;
    }

    /**
     * Returns null when the key is missing or not an array; elements are converted by the list's
     * getDouble.
     */
    public double[] getDoubleArray(String key) throws SQLException {
        double[] resValue = null;
        ListNode arr = getArray(key);
        if (arr != null) {
            resValue = new double[arr.size()];
            for (int i = 0; i < resValue.length; i++) {
                resValue[i] = arr.getDouble(i);
            }
        }
        return resValue;
    }

    /**
     * A null array passes through; the first element outside the range throws.
     */
    public double[] getDoubleArrayInRange(String key, double minValue, double maxValue) throws SQLException {
        double[] arr = getDoubleArray(key);
        if(arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] < minValue || arr[i] > maxValue) {
                    throw SQLState.SQLException(key + " must be in the range " + minValue
                            + " to " + maxValue, 139264);
                }
            }
        }
        return arr;
    }

    /**
     * Returns null when the key is missing or not an array; elements are converted by the list's
     * getBoolean.
     */
    public boolean[] getBooleanArray(String key) throws SQLException {
        boolean[] value = null;
        ListNode arr = getArray(key);
        if (arr != null) {
            value = new boolean[arr.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = arr.getBoolean(i);
            }
        }
        return value;
    }

    /**
     * Null and blank elements are dropped and the rest trimmed. Example: ["a", " b ", "", null]
     * gives ["a", "b"]. An empty array, or one with nothing but blanks, gives null.
     */
    public String[] getStringArray(String key) {
        String[] resValue = null;
        ListNode arr = getArray(key);
        int rightCount = 0;
        if (arr != null) {
            resValue = new String[arr.size()];
            // trimmed non-empty values are packed to the front; the rest is cut off below
            for (int i = 0; i < resValue.length; i++) {
                resValue[rightCount] = arr.getString(i);
                if (resValue[rightCount] != null) {
                    resValue[rightCount] = resValue[rightCount].trim();
                    if (resValue[rightCount].length() > 0) {
                        rightCount++;
                    }
                }
            }
            if (rightCount == 0) {
                resValue = null;
            }
        }

        // Shrinks only when something was dropped; the rightCount check also keeps this from
        // reading the length of a null array.
        if (rightCount != 0 && rightCount != resValue.length) {
            resValue = ArrayUtils.resize(resValue, rightCount);
        }
        return resValue;
    }

    /**
     * Same packing as getStringArray but without trimming, so " " is kept while "" and null are
     * dropped.
     */
    public String[] getNonEmptyStringArray(String key) {
        String[] resValue = null;
        ListNode arr = getArray(key);
        int rightCount = 0;
        if (arr != null) {
            resValue = new String[arr.size()];
            for (int i = 0; i < resValue.length; i++) {
                resValue[rightCount] = arr.getString(i);
                if (resValue[rightCount] != null && resValue[rightCount].length() > 0) {
                    rightCount++;
                }
            }
            if (rightCount == 0) {
                resValue = null;
            }
        }

        if (rightCount != 0 && rightCount != resValue.length) {
            resValue = ArrayUtils.resize(resValue, rightCount);
        }
        return resValue;
    }

    /**
     * Each trimmed element must be found in values, otherwise the whole call throws; null is
     * returned when there is no array.
     */
    public String[] getStringArrayIn(String key, String[] values) throws SQLException {
        String[] ret = getStringArray(key);
        if(ret != null) {
            for(int i=0; i<ret.length; i++){
                if (ArrayUtils.indexOf((Object[]) values, ret[i], true) < 0) {
                    throw SQLState.SQLException(key + " must be in " + ValueConverter.toStringValue(values, null), 139264);
                }
            }

        }
        return ret;
    }

    /**
     * A String is parsed with ValueConverter.toInt; if that fails, the String fails the Number
     * test below and the default is returned. Numbers are truncated by intValue, so 3.9 gives 3;
     * booleans give the default.
     */
    public int getIntValue(String key, int defaultValue, boolean checkParent) {
        int resValue;
        Object value = getRaw(key, checkParent);
        if(value instanceof String) {
            try {
                return ValueConverter.toInt(value, null);
            } catch (SQLException e) {
            }
        }
        if (value instanceof Number) {
            resValue = (((Number) value).intValue());
        } else {
            resValue = defaultValue;
        }
        return resValue;
    }

    public long getLong(String key) {
        return getLong(key, 0l, true);
    }

    public long getLong(String key, long defaultValue) {
        return getLong(key, defaultValue, true);
    }

    /**
     * Same order as getIntValue: a String is parsed first, an unparsable String falls back to the
     * default, and Numbers are truncated by longValue.
     */
    public long getLong(String key, long defaultValue, boolean checkParent) {
        long resValue;
        Object value = getRaw(key, checkParent);
        if(value instanceof String) {
            try {
                return ValueConverter.toLong(value, null);
            } catch (SQLException e) {
            }
        }
        if (value instanceof Number) {
            resValue = (((Number) value).longValue());
        } else {
            resValue = defaultValue;
        }
        return resValue;
    }


    public float getFloat(String key, float defaultValue) {
        return getFloat(key, defaultValue, true);
    }
    /**
     * Only Number values convert; unlike getIntValue, a numeric String such as "1.5" returns the
     * default.
     */
    public float getFloat(String key, float defaultValue, boolean checkParent) {
        float resValue;
        Object value = getRaw(key, checkParent);
        if (value instanceof Number) {
            resValue = (((Number) value).floatValue());
        } else {
            resValue = defaultValue;
        }
        return resValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false, true);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(key,defaultValue, true);
    }

    /**
     * Accepts a Boolean or the text "true"/"false" in any case; anything else, including "yes" or
     * 1, returns the default.
     */
    public boolean getBoolean(String key, boolean defaultValue, boolean checkParent) {
        boolean ret;
        Object value = getRaw(key, checkParent);
        if (value instanceof Boolean) {
            ret = ((Boolean) value).booleanValue();
        } else if ((value instanceof String) || (value instanceof StringBuffer)) {
            String str = value.toString();
            if ("true".equalsIgnoreCase(str)) {
                ret = true;
            } else if ("false".equalsIgnoreCase(str)) {
                ret = false;
            } else {
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }
        return ret;
    }


    public Boolean getBooleanObjectOrNull(String key) {
        return getBooleanObjectOrNull2(key, true);
    }

    /**
     * Follows the same rules as getBoolean but returns null where getBoolean would return its
     * default.
     */
    public Boolean getBooleanObjectOrNull2(String key, boolean checkParent) {
        Object value = getRaw(key, checkParent);
        Boolean ret = null;
        if(value != null) {
            if (value instanceof Boolean) {
                ret = ((Boolean) value);
            } else if ((value instanceof String) || (value instanceof StringBuffer)) {
                String str = value.toString();
                if ("true".equalsIgnoreCase(str)) {
                    ret = Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(str)) {
                    ret = Boolean.FALSE;
                }
            }
        }
        return ret;
    }

    public double getDouble(String key, double defaultValue) {
        return getDouble(key, defaultValue, true);
    }
    /**
     * Only Number values convert; strings return the default.
     */
    public double getDouble(String key, double defaultValue, boolean checkParent) {
        double resValue;
        Object value = getRaw(key, checkParent);
        if (value instanceof Number) {
            resValue = (((Number) value).doubleValue());
        } else {
            resValue = defaultValue;
        }
        return resValue;
    }

    /**
     * As with getIntInRange, a value equal to the default is returned without a range check.
     */
    public double getDoubleInRange(String key, double defValue, double minValue, double maxValue) throws SQLException{
        double ret = getDouble(key, defValue);
        if(ret != defValue) {
            if(ret < minValue || ret > maxValue){
                throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue, 139264);
            }
        }
        return ret;
    }

    /**
     * As with getIntInRange, a value equal to the default is returned without a range check.
     */
    public float getFloatInRange(String key, float defValue, float minValue, float maxValue) throws SQLException{
        float ret = getFloat(key, defValue);
        if(ret != defValue) {
            if(ret < minValue || ret > maxValue){
                throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue + ", but met " + ret, 139264);
            }
        }
        return ret;
    }

    public ListNode getArrayOrNull(String key, boolean checkParent) {
        Object value = getRaw(key, checkParent);
        if (value instanceof ListNode)
            return (ListNode) value;
        else
            return null;
    }

    public ListNode getArray(String key) {
        return getArrayOrNull(key, true);
    }

    public ListNode requireArray(String key) throws SQLException {
        return requireArray(key, true);
    }

    /**
     * Throws when the key is missing or not an array; each element goes through the list's getInt.
     */
    public int[] requireIntArray(String key) throws  SQLException{
        ListNode arr = requireArray(key, true);
        int[] ret = new int[arr.size()];
        for(int i=0; i<arr.size(); i++){
            ret[i] = arr.getInt(i);
        }
        return ret;
    }

    /**
     * Converts and checks element by element, so the first value outside the range stops the loop
     * and throws.
     */
    public int[] requireIntArrayInRange(String key, int minValue, int maxValue) throws  SQLException{
        ListNode arr = requireArray(key, true);
        int[] ret = new int[arr.size()];
        for(int i=0; i<arr.size(); i++){
            ret[i] = arr.getInt(i);
            if (ret[i] < minValue || ret[i] > maxValue) {
                throw SQLState.SQLException(key + " values must be in the range " + minValue
                        + " to " + " to " + maxValue + ", but met " + ret[i],
                                                    139264);
            }
        }
        return ret;
    }

    /**
     * Each element must read as two integers joined by '-': "3-7" gives {3, 7}, while "5" or
     * "1-2-3" throw. Both numbers are checked against the range, but not against each other, so
     * "7-3" is accepted.
     */
    public int[][] getIntRangeArrays(String key, int minValue, int maxValue) throws  SQLException{
        ListNode arr = requireArray(key, true);
        int[][] ret = new int[arr.size()][];
        for(int i=0; i<arr.size(); i++){
            String str = arr.getStringValue(i);
            String[] parts = StringComparer.split(str, '-');
            if (parts.length != 2) {
                throw SQLState.SQLException(key
                            + " values must be n1-n2, but met " + str,
                                        139264);
            }
            ret[i] = new int[parts.length];
            for(int j=0; j<parts.length; j++){

                try {
                    ret[i][j] = Integer.parseInt(parts[j]);
                } catch (NumberFormatException e) {
                    throw SQLState.SQLException(key
                                + " values must be an int value but met " + e,
                                            139264);
                }

                if (ret[i][j] < minValue || ret[i][j] > maxValue) {
                    throw SQLState.SQLException(key
                                + " values must be in the range " + minValue
                                + " to " + " to " + maxValue + ", but met " + ret[i][j],
                                            139264);
                }
            }
        }
        return ret;
    }

    /**
     * Throws when the key is missing or not an array; each element goes through the list's
     * getDouble.
     */
    public double[] requireDoubleArray(String key) throws  SQLException{
        ListNode arr = requireArray(key, true);
        double[] ret = new double[arr.size()];
        for(int i=0; i<arr.size(); i++){
            ret[i] = arr.getDouble(i);
        }
        return ret;
    }

    /**
     * The first element outside the range stops the loop and throws.
     */
    public double[] requireDoubleArrayInRange(String key, double minValue, double maxValue) throws  SQLException{
        ListNode arr = requireArray(key, true);
        double[] ret = new double[arr.size()];
        for(int i=0; i<arr.size(); i++){
            ret[i] = arr.getDouble(i);
            if (ret[i] < minValue || ret[i] > maxValue) {
                throw SQLState.SQLException(key
                            + " values must be in the range " + minValue
                            + " to " + " to " + maxValue + ", but met " + ret[i],
                                        139264);
            }
        }
        return ret;
    }


    /**
     * A missing key reaches here as null, fails the type test, and gets the same conversion
     * exception as a value of the wrong type.
     */
    public ListNode requireArray(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value instanceof ListNode)
            return (ListNode) value;
        else
            throw Platform.newConversionException(value, "a json array");
    }

    /**
     * Returns null for a missing key and for any value that is not an object node.
     */
    public DocumentRoot getObjectOrNull(String key, boolean checkParent) {
        Object value = getRaw(key, checkParent);
        if (value instanceof DocumentRoot)
            return (DocumentRoot) value;
        else
            return null;
    }

    public DocumentRoot getObject(String key) {
        return getObjectOrNull(key, true);
    }

    public DocumentRoot requireObject(String key) throws SQLException {
        return requireObject(key, true);
    }

    /**
     * A missing key and a value that is not an object node both throw the same conversion
     * exception.
     */
    public DocumentRoot requireObject(String key, boolean checkParent) throws SQLException {
        Object value = getRaw(key, checkParent);
        if (value instanceof DocumentRoot)
            return (DocumentRoot) value;
        else
            throw Platform.newConversionException(value, "a json object");
    }

    public String requireString(String key) throws SQLException{
        return requireString(key, true);
    }

    /**
     * The value must be found in values; any value that is not, throws.
     */
    public String requireStringIn(String key, String[] values) throws SQLException {
        String ret = requireString(key, true);
        if (ArrayUtils.indexOf((Object[]) values, ret, true) < 0) {
            throw SQLState.SQLException(key + " must be must be one of " + ValueConverter.toStringValue(values, null), 139264);
        }
        return ret;
    }

    /**
     * Any non-null value is turned into text by ValueConverter, so numbers and other types pass;
     * only a missing or null value throws.
     */
    public String requireString(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toStringValue(value, null);
        else
            throw Platform.newConversionException(value, "a string value");
    }


    public boolean requireBoolean(String key) throws SQLException{
        return requireBoolean(key, true);
    }
    /**
     * Only a missing or null value throws here; other values go to ValueConverter.toBoolean, whose
     * own errors propagate.
     */
    public boolean requireBoolean(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toBoolean(value, null);
        else
            throw Platform.newConversionException(value, "a boolean value");
    }

    /**
     * Always searches the parent as well, since it passes true directly.
     */
    public Boolean requireBooleanObject(String key) throws SQLException{
        Object value = getRaw(key, true);
        if (value == null)
            throw Platform.newConversionException(value, "a boolean value");
        return ValueConverter.toBooleanObject(value, null);
    }
    /**
     * Unlike getBooleanObjectOrNull2, conversion goes through ValueConverter, so an unconvertible
     * value throws instead of giving null.
     */
    public Boolean getBooleanObjectOrNull(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toBooleanObject(value, null);
        else
            return null;
    }



    public int requireInt(String key) throws SQLException{
        return requireIntValue(key, true);
    }
    /**
     * Unlike getIntInRange, no default applies here, so every value is checked against the range.
     */
    public int requireIntInRange(String key, int minValue, int maxValue) throws SQLException{
        int value = requireIntValue(key, true);
        if(value < minValue || value > maxValue){
            throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue, 139264);
        }
        return value;
    }

    /**
     * Only a missing or null value gives the conversion exception; other values go to
     * ValueConverter.toInt.
     */
    public int requireIntValue(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toInt(value, null);
        else
            throw Platform.newConversionException(value, "an int value");
    }

    public long requireLong(String key) throws SQLException{
        return requireLongValue(key, true);
    }
    public long requireLongInRange(String key, long minValue, long maxValue) throws SQLException{
        long value = requireLongValue(key, true);
        if(value < minValue || value > maxValue){
            throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue, 139264);
        }
        return value;
    }

    /**
     * Only a missing or null value gives the conversion exception; other values go to
     * ValueConverter.toLong.
     */
    public long requireLongValue(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toLong(value, null);
        else
            throw Platform.newConversionException(value, "an long value");
    }

    public double requireDouble(String key) throws SQLException{
        return requireDoubleValue(key, true);
    }


    public double requireDoubleValue(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toDouble(value, null, null);
        else
            throw Platform.newConversionException(value, "an int value");
    }

    /**
     * NaN is rejected first because every comparison with NaN is false, so it would otherwise pass
     * the range check.
     */
    public double requireDoubleInRange(String key, double minValue, double maxValue) throws SQLException{
        double value = requireDoubleValue(key, true);
        if(Double.isNaN(value)) {
            throw SQLState.SQLException(key + " can not be NaN", 139264);
        }
        if(value < minValue || value > maxValue){
            throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue, 139264);
        }
        return value;
    }

    public float requireFloat(String key) throws SQLException{
        return requireFloatValue(key, true);
    }


    public float requireFloatValue(String key, boolean checkParent) throws SQLException{
        Object value = getRaw(key, checkParent);
        if (value != null)
            return ValueConverter.toFloat(value, null);
        else
            throw Platform.newConversionException(value, "an int value");
    }

    /**
     * NaN is rejected first for the same reason as in requireDoubleInRange: it would pass both
     * comparisons.
     */
    public float requireFloatInRange(String key, float minValue, float maxValue) throws SQLException{
        float value = requireFloatValue(key, true);
        if(Float.isNaN(value)) {
            throw SQLState.SQLException(key + " can not be NaN", 139264);
        }

        if(value < minValue || value > maxValue){
            throw SQLState.SQLException(key + " must be in the range " + minValue
                        + " to " + maxValue, 139264);
        }
        return value;
    }

    /**
     * Walks the children by position and copies only SingleValueNode entries, through putChecked,
     * so type-code-35 lists are wrapped as usual. Other children are skipped. An exception stops
     * the loop, leaving the entries already copied in place.
     */
    public void putAll(DocumentRoot object) throws SQLException {
        for (int i = 0; i < object.size(); i++) {
            Object child = object.getAt(i);
            if (child instanceof SingleValueNode) {
                SingleValueNode entry = (SingleValueNode) child;
                putChecked(entry.getKey(), entry.getValue());
            }
        }
    }
}
