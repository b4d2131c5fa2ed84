package com.dorlafen.sql;

import java.io.UnsupportedEncodingException;
import java.sql.JDBCType;

/**
 * A column as a table file stores it: the base description (Column) plus the stored name, which a
 * file may hold as raw bytes in the connection's charset, the size in bytes the file gives it, and
 * the value last set on it. The type getters under several names (getType, getFieldType,
 * getSQLType) all give the SQL type.
 */
public class Column2 extends Column {

    /** The name as read: raw bytes (decoded with the charset asked for), characters or text. */
    private Object name;

    private int columnSize;

    private Object value;

    public Column2() {
    }

    public int getSQLType() {
        return getSqlType();
    }

    public void setSQLType(int sqlType) {
        setSqlType(sqlType);
    }

    public int getType() {
        return getSqlType();
    }

    public int getFieldType() {
        return getSqlType();
    }

    public String getTypeName() {
        return typeName(getSqlType());
    }

    public String getSQLTypeName() {
        return getTypeName();
    }

    /** Size in bytes (characters for text, as the file counts them). */
    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public int getLength() {
        return columnSize;
    }

    public int getSize() {
        return columnSize;
    }

    public int getNullability() {
        return getNullable();
    }

    public boolean isAutoNumber() {
        return isAutoIncrement();
    }

    public void setAutoNumber(boolean autoNumber) {
        setAutoIncrement(autoNumber);
    }

    public boolean hasDefault() {
        return hasDefaultValue();
    }

    public Object getObject() {
        return value;
    }

    public void setObject(Object value) {
        this.value = value;
    }

    /** Keeps the name as stored: byte[] (raw), char[] or text. */
    public void setName(Object name) {
        this.name = name;
        if (name instanceof String)
            setLabel((String) name);
        else if (name instanceof char[])
            setLabel(new String((char[]) name));
    }

    public void setColumnName(String name) {
        setName(name);
    }

    /** The name; raw bytes are decoded with the platform's charset. */
    public String getName() {
        return getLabel(null);
    }

    /** The name, raw bytes decoded with charset (the platform's when null or unknown). */
    public String getLabel(String charset) {
        if (name instanceof byte[]) {
            byte[] bytes = (byte[]) name;
            if (charset != null) {
                try {
                    return new String(bytes, charset);
                } catch (UnsupportedEncodingException e) {
                    // the platform's charset below
                }
            }
            return new String(bytes);
        }
        return getLabel();
    }

    public String getColumnName(String charset) {
        return getLabel(charset);
    }

    public String nameFor(String charset) {
        return getLabel(charset);
    }

    public String resolveName(String charset) {
        return getLabel(charset);
    }

    public void copyFrom(Column2 column) {
        super.copyFrom(column);
        name = column.name;
        columnSize = column.columnSize;
    }

    /**
     * Name of an SQL type code: the JDBC name, or for the product's own codes the name Access gives
     * the type.
     */
    public static String typeName(int sqlType) {
        switch (sqlType) {
            case 1112:
                return "Currency";
            case 1114:
                return "OLE";
            case 1116:
                return "BYTE";
            case 1117:
                return "GUID";
            case 1132:
                return "JSON";
            case 1133:
                return "JSONB";
            default:
                try {
                    return JDBCType.valueOf(sqlType).getName();
                } catch (IllegalArgumentException e) {
                    return "OTHER";
                }
        }
    }
}
