package com.dorlafen.sql;

/**
 * A column as the text tables see it: the engine column (Column implements this) under the
 * names the text-table code calls. The value is the column's default.
 */
public interface ColumnDescriptor {

    int getType();

    void setType(int sqlType);

    String getName();

    String getTypeName();

    int getPrecision();

    void setPrecision(int precision);

    int getScale();

    int getDisplaySize();

    void setScale(int scale);

    void setIndex(int index);

    Object getValue();

    void setValue(Object value);
}
