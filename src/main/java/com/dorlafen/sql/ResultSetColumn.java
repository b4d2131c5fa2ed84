package com.dorlafen.sql;

/**
 * A column taken from a result set (a table created from a query, or an imported result): its
 * type with the size hints the source reported (hints[0] width or precision, hints[1] scale) and
 * the index of the source column. It is serialized into the header of a text table's binary
 * form with the rest of the column list.
 */
public class ResultSetColumn extends DataType {

    private static final long serialVersionUID = 1L;

    private int baseIndex = -1;

    private int[] sizeHints;

    public ResultSetColumn(int type, int precision, int scale, String typeName) {
        super(type, precision, scale, typeName);
    }

    public void setName(String name) {
        setColumnName(name);
    }

    public int getBaseIndex() {
        return baseIndex;
    }

    public void setBaseIndex(int baseIndex) {
        this.baseIndex = baseIndex;
    }

    /** {width or precision, scale} as the source reported them, or null. */
    public int[] getSizeHints() {
        return sizeHints;
    }

    public void setSizeHints(int[] sizeHints) {
        this.sizeHints = sizeHints;
    }
}
