package com.dorlafen.sql;

import java.io.UnsupportedEncodingException;

/**
 * A column as a table file stores it: the base description (Column) plus the stored name, which a
 * file may hold as raw bytes in the connection's charset, and the value last set on it. Its size in
 * bytes is the column size (getLength, getSize); getType and getFieldType give the SQL type.
 */
public class Column2 extends Column {

    /** The name as read: raw bytes (decoded with the charset asked for), characters or text. */
    private Object name;

    private Object value;

    public Column2() {
    }

    public int getType() {
        return getSqlType();
    }

    public int getFieldType() {
        return getSqlType();
    }

    public int getLength() {
        return getDisplaySize();
    }

    public int getSize() {
        return getDisplaySize();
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

    public void setName(String name) {
        setName((Object) name);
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

    public String getColumnName() {
        return getLabel(null);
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

    /** The table column this column stands for: itself (a column reference gives its target). */
    public Column getColumn() {
        return this;
    }

    /**
     * Takes the other column's description, and its stored name when it is a Column2. It overrides
     * (not overloads) Column's, so subclasses such as ColumnMeta keep their own copy step.
     */
    public void copyFrom(Column column) {
        super.copyFrom(column);
        if (column instanceof Column2)
            name = ((Column2) column).name;
        else
            name = null;
    }
}
