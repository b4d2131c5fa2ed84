package com.dorlafen.sql;

import com.dorlafen.global.ObjectMap;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;

/**
 * Base of every column description: its position, label, SQL type and size, nullability and the
 * JDBC flags. Subclasses add the table binding (ColumnMeta) or a file format (DbfField).
 */
public class Column implements Cloneable {

    private int index = -1;

    private String label;

    private int sqlType;

    private int precision;

    private int scale;

    private int radix = -1;

    private int displaySize;

    /** One of the ResultSetMetaData.columnNullable* codes. */
    private int nullable = ResultSetMetaData.columnNullableUnknown;

    private boolean autoIncrement;

    private boolean caseSensitive;

    private boolean readOnly;

    private boolean searchable;

    private boolean hasDefault;

    private Object defaultValue;

    private boolean invalid;

    private String pivotValue;

    private boolean resolved;

    /**
     * Position of the column in its table, or -1 for a column that only an expression produces.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getRadix() {
        return radix;
    }

    public void setRadix(int radix) {
        this.radix = radix;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /**
     * True once a default was set, even a null one.
     */
    public boolean hasDefaultValue() {
        return hasDefault;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * A null default makes the column nullable.
     */
    public void setDefaultValue(Object value) {
        hasDefault = true;
        defaultValue = value;
        if (value == null) {
            setNullable(ParameterMetaData.parameterNullable);
        }
    }

    /**
     * Subclasses add their own tests (a column without a table, for example).
     */
    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * True for a column whose value needs no further name resolution (a pseudo column).
     */
    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * The pivot value a pivot result column was made from, when its name differs from it.
     */
    public void setPivotValue(String pivotValue) {
        this.pivotValue = pivotValue;
    }

    /**
     * Registers this column in a name map under its label. charset is for subclasses that keep
     * their names as bytes (DbfField).
     */
    public void writeExpression(ObjectMap expressions, String charset) {
        expressions.put(getLabel(), this);
    }

    /**
     * A shallow copy: the default value object is shared with the original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Copies every attribute of column. Subclasses copy their own fields after this.
     */
    public void copyFrom(Column column) {
        index = column.index;
        label = column.label;
        sqlType = column.sqlType;
        precision = column.precision;
        scale = column.scale;
        radix = column.radix;
        displaySize = column.displaySize;
        nullable = column.nullable;
        autoIncrement = column.autoIncrement;
        caseSensitive = column.caseSensitive;
        readOnly = column.readOnly;
        searchable = column.searchable;
        hasDefault = column.hasDefault;
        defaultValue = column.defaultValue;
        invalid = column.invalid;
        pivotValue = column.pivotValue;
        resolved = column.resolved;
    }
}
