package com.dorlafen.sql.access;

import com.dorlafen.global.SQLState;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties an Access database keeps for a table and its columns (the LvProp value of the
 * table's MSysObjects row): for each object (the table itself, then each column by name) its
 * named values, such as DefaultValue, Required, AllowZeroLength, UnicodeCompression, AppendOnly
 * or Expression.
 * <p>
 * The stored form: "MR2\0" ("KKD\0" for version 0 files), then blocks of a 4-byte length (the
 * block's, header included) and a 2-byte type. Type 0x80 lists the property names (2-byte length
 * and text each); type 0 holds the table's values and type 1 a column's: first a name block
 * (4-byte length with itself, 2-byte length and the object's name), then one entry per value:
 * 2-byte entry length, DDL flag byte, data type byte, 2-byte index into the names, 2-byte data
 * length and the data. Numbers are little-endian; text is UTF-16LE, or the database's charset in
 * version 0 files.
 */
class ColumnProperties {

    private static final byte[] jet4Magic = { 'M', 'R', '2', 0 };
    private static final byte[] jet3Magic = { 'K', 'K', 'D', 0 };

    private static final int nameListBlock = 0x80;
    private static final int tableValuesBlock = 0;
    private static final int columnValuesBlock = 1;

    /** Data types of the values (the column type codes of the file format). */
    static final int typeBoolean = 1;
    static final int typeByte = 2;
    static final int typeShort = 3;
    static final int typeInt = 4;
    static final int typeMoney = 5;
    static final int typeFloat = 6;
    static final int typeDouble = 7;
    static final int typeDate = 8;
    static final int typeBinary = 9;
    static final int typeText = 10;
    static final int typeMemo = 12;

    private final boolean jet3;

    private final String charset;

    /** The values by object name (the table's under its own name, first), each by property name. */
    private final LinkedHashMap objects = new LinkedHashMap();

    /** The name of the table's own values. */
    private String tableName;

    ColumnProperties(boolean jet3, String charset) {
        this.jet3 = jet3;
        this.charset = charset;
    }

    /** The properties stored in bytes (an empty set for null or no bytes). */
    static ColumnProperties read(byte[] bytes, boolean jet3, String charset) throws SQLException {
        ColumnProperties props = new ColumnProperties(jet3, charset);
        if (bytes == null || bytes.length == 0)
            return props;
        if (bytes.length < 4 || !(startsWith(bytes, jet4Magic) || startsWith(bytes, jet3Magic)))
            throw SQLState.SQLException("Invalid property data (" + bytes.length + " bytes)", 139264);
        ArrayList names = new ArrayList();
        int pos = 4;
        while (pos + 6 <= bytes.length) {
            int blockLength = readInt(bytes, pos, 4);
            int type = readInt(bytes, pos + 4, 2);
            int end = pos + blockLength;
            if (blockLength < 6 || end > bytes.length)
                throw SQLState.SQLException("Invalid property block at " + pos, 139264);
            if (type == nameListBlock) {
                for (int p = pos + 6; p + 2 <= end;) {
                    int len = readInt(bytes, p, 2);
                    names.add(props.decode(bytes, p + 2, len));
                    p += 2 + len;
                }
            } else if (type == tableValuesBlock || type == columnValuesBlock) {
                props.readValues(bytes, pos + 6, end, names, type == tableValuesBlock);
            }
            pos = end;
        }
        return props;
    }

    private void readValues(byte[] bytes, int pos, int end, ArrayList names, boolean isTable) throws SQLException {
        String object = "";
        if (pos + 4 <= end) {
            int nameBlock = readInt(bytes, pos, 4);
            if (nameBlock > 6)
                object = decode(bytes, pos + 6, readInt(bytes, pos + 4, 2));
            pos += nameBlock;
        }
        if (isTable)
            tableName = object;
        Map values = values(object);
        while (pos + 8 <= end) {
            int entryLength = readInt(bytes, pos, 2);
            int type = bytes[pos + 3] & 0xFF;
            int nameIndex = readInt(bytes, pos + 4, 2);
            int length = readInt(bytes, pos + 6, 2);
            if (entryLength < 8 || nameIndex >= names.size())
                throw SQLState.SQLException("Invalid property entry of " + object, 139264);
            values.put(names.get(nameIndex), decodeValue(type, bytes, pos + 8, length));
            pos += entryLength;
        }
    }

    private Object decodeValue(int type, byte[] bytes, int offset, int length) throws SQLException {
        switch (type) {
            case typeBoolean:
                return Boolean.valueOf(length > 0 && bytes[offset] != 0);
            case typeByte:
                return Byte.valueOf(bytes[offset]);
            case typeShort:
                return Short.valueOf((short) readInt(bytes, offset, 2));
            case typeInt:
                return Integer.valueOf(readInt(bytes, offset, 4));
            case typeMoney:
                return BigDecimal.valueOf(readLong(bytes, offset), 4);
            case typeFloat:
                return Float.valueOf(Float.intBitsToFloat(readInt(bytes, offset, 4)));
            case typeDouble:
            case typeDate:
                return Double.valueOf(Double.longBitsToDouble(readLong(bytes, offset)));
            case typeText:
            case typeMemo:
                return decode(bytes, offset, length);
            default:
                byte[] value = new byte[length];
                System.arraycopy(bytes, offset, value, 0, length);
                return value;
        }
    }

    /** The name of the table whose properties these are ("" when not stored). */
    String getTableName() {
        return tableName;
    }

    /** The property of the table (object null) or of the column named object, or null. */
    Object get(String object, String property) {
        Map values = find(object == null ? tableName : object);
        if (values == null)
            return null;
        for (java.util.Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).equalsIgnoreCase(property))
                return e.getValue();
        }
        return null;
    }

    /** A Boolean property (false when not set). */
    boolean isSet(String object, String property) {
        return Boolean.TRUE.equals(get(object, property));
    }

    /** Sets a property of the table (object null) or of a column; a null value removes it. */
    void put(String object, String property, Object value) {
        if (object == null) {
            if (tableName == null)
                tableName = "";
            object = tableName;
        }
        Map values = values(object);
        for (java.util.Iterator i = values.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.equalsIgnoreCase(property))
                property = key;
        }
        if (value == null)
            values.remove(property);
        else
            values.put(property, value);
    }

    /** Names the table whose own properties these are (they are written first). */
    void setTableName(String name) {
        Map own = tableName == null ? null : (Map) objects.remove(tableName);
        LinkedHashMap rest = new LinkedHashMap(objects);
        objects.clear();
        objects.put(name, own == null ? new LinkedHashMap() : own);
        objects.putAll(rest);
        tableName = name;
    }

    private Map find(String object) {
        if (object == null)
            return null;
        for (java.util.Iterator i = objects.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).equalsIgnoreCase(object))
                return (Map) e.getValue();
        }
        return null;
    }

    private Map values(String object) {
        Map values = find(object);
        if (values == null) {
            values = new LinkedHashMap();
            objects.put(object, values);
        }
        return values;
    }

    /** The stored form of these properties. */
    byte[] toBytes() throws SQLException {
        ArrayList names = new ArrayList();
        for (java.util.Iterator i = objects.values().iterator(); i.hasNext();) {
            for (java.util.Iterator j = ((Map) i.next()).keySet().iterator(); j.hasNext();) {
                Object name = j.next();
                if (!names.contains(name))
                    names.add(name);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jet3 ? jet3Magic : jet4Magic, 0, 4);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            byte[] name = encode((String) names.get(i));
            writeInt(block, name.length, 2);
            block.write(name, 0, name.length);
        }
        writeBlock(out, nameListBlock, block);
        for (java.util.Iterator i = objects.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String object = (String) e.getKey();
            Map values = (Map) e.getValue();
            block.reset();
            byte[] name = encode(object);
            writeInt(block, 6 + name.length, 4);
            writeInt(block, name.length, 2);
            block.write(name, 0, name.length);
            for (java.util.Iterator j = values.entrySet().iterator(); j.hasNext();) {
                Map.Entry v = (Map.Entry) j.next();
                Object value = v.getValue();
                int type = typeOf(value);
                byte[] data = encodeValue(type, value);
                writeInt(block, 8 + data.length, 2);
                block.write(0);
                block.write(type);
                writeInt(block, names.indexOf(v.getKey()), 2);
                writeInt(block, data.length, 2);
                block.write(data, 0, data.length);
            }
            writeBlock(out, object.equals(tableName) ? tableValuesBlock : columnValuesBlock, block);
        }
        return out.toByteArray();
    }

    private static void writeBlock(ByteArrayOutputStream out, int type, ByteArrayOutputStream block) {
        writeInt(out, block.size() + 6, 4);
        writeInt(out, type, 2);
        byte[] b = block.toByteArray();
        out.write(b, 0, b.length);
    }

    private static int typeOf(Object value) throws SQLException {
        if (value instanceof Boolean)
            return typeBoolean;
        if (value instanceof Short)
            return typeShort;
        if (value instanceof Byte)
            return typeByte;
        if (value instanceof Integer)
            return typeInt;
        if (value instanceof BigDecimal)
            return typeMoney;
        if (value instanceof Float)
            return typeFloat;
        if (value instanceof Double)
            return typeDouble;
        if (value instanceof String)
            return ((String) value).length() > 255 ? typeMemo : typeText;
        if (value instanceof byte[])
            return typeBinary;
        throw SQLState.SQLException("Unsupported property value " + value.getClass().getName(), 139264);
    }

    private byte[] encodeValue(int type, Object value) throws SQLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (type) {
            case typeBoolean:
                out.write(((Boolean) value).booleanValue() ? 1 : 0);
                break;
            case typeByte:
                out.write(((Byte) value).byteValue());
                break;
            case typeShort:
                writeInt(out, ((Short) value).intValue(), 2);
                break;
            case typeInt:
                writeInt(out, ((Integer) value).intValue(), 4);
                break;
            case typeMoney:
                writeLong(out, ((BigDecimal) value).movePointRight(4).longValue());
                break;
            case typeFloat:
                writeInt(out, Float.floatToIntBits(((Float) value).floatValue()), 4);
                break;
            case typeDouble:
                writeLong(out, Double.doubleToLongBits(((Double) value).doubleValue()));
                break;
            case typeText:
            case typeMemo:
                return encode((String) value);
            default:
                return (byte[]) value;
        }
        return out.toByteArray();
    }

    /** Text of a name or value: UTF-16LE (a leading FF FE marks compressed text), or the charset. */
    private String decode(byte[] bytes, int offset, int length) throws SQLException {
        try {
            if (jet3)
                return charset == null ? new String(bytes, offset, length) : new String(bytes, offset, length, charset);
            if (length >= 2 && bytes[offset] == (byte) 0xFF && bytes[offset + 1] == (byte) 0xFE)
                return decompress(bytes, offset + 2, length - 2);
            return new String(bytes, offset, length, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 139264);
        }
    }

    /**
     * Compressed text: runs of one-byte characters (the low byte of the code) and of two-byte
     * characters, each 0 byte switching between them; it starts with one-byte characters.
     */
    private static String decompress(byte[] bytes, int offset, int length) {
        StringBuffer text = new StringBuffer(length);
        boolean compressed = true;
        int end = offset + length;
        for (int i = offset; i < end;) {
            if (bytes[i] == 0) {
                compressed = !compressed;
                i++;
            } else if (compressed) {
                text.append((char) (bytes[i++] & 0xFF));
            } else if (i + 1 < end) {
                text.append((char) ((bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8));
                i += 2;
            } else {
                break;
            }
        }
        return text.toString();
    }

    private byte[] encode(String text) throws SQLException {
        try {
            if (jet3)
                return charset == null ? text.getBytes() : text.getBytes(charset);
            return text.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 139264);
        }
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++)
            if (bytes[i] != prefix[i])
                return false;
        return true;
    }

    private static int readInt(byte[] b, int offset, int size) {
        int v = 0;
        for (int i = size - 1; i >= 0; i--)
            v = (v << 8) | (b[offset + i] & 0xFF);
        return v;
    }

    private static long readLong(byte[] b, int offset) {
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = (v << 8) | (b[offset + i] & 0xFFL);
        return v;
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int size) {
        for (int i = 0; i < size; i++)
            out.write(v >>> (8 * i));
    }

    private static void writeLong(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 8; i++)
            out.write((int) (v >>> (8 * i)));
    }
}
