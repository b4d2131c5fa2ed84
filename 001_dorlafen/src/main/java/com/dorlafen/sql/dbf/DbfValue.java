/*
 * Holds one DBF column's raw bytes and field metadata on top of the shared column descriptor, and
 * turns those bytes into text through StringCodec.
 */
package com.dorlafen.sql.dbf;

/**
   Column value of a DBF table.
*/

class DbfValue extends com.dorlafen.sql.common.ColumnDescriptor {

    public String toSqlText() {return format(null);}
    /**
     * toSqlText is this call with a null pattern, so what it yields for null is up to StringCodec.
     */
    public String format(String pattern) { return com.dorlafen.global.StringCodec.decode(data, pattern); }
    byte[] data = null;
    byte[] defaultData = null;
    int fieldType;
    int fieldLength ;
    int decimalCount;
    byte flags;
    boolean nullable;
    int position;
    short alignment;
    boolean isKey;
    boolean isUnique;
    boolean isBinary;
    protected DbfValue(int fieldType, int fieldLength)
    {
        this.fieldType = fieldType;
        this.fieldLength = fieldLength;
    }
    /**
     * DBF fields are copied only when v is itself a DbfValue; fieldType, fieldLength and
     * decimalCount keep this object's values, and data and defaultData become the same arrays as
     * v's, not duplicates.
     */
    public void copyFrom(com.dorlafen.sql.common.ColumnDescriptor v)
    {
        super.copyFrom(v);
        if (v instanceof DbfValue) {
            final DbfValue that = (DbfValue) v;
            this.data = that.data;
            this.defaultData = that.defaultData;
            this.flags = that.flags;
            this.nullable = that.nullable;

            this.position = that.position;
            this.alignment = that.alignment;
            this.isKey = that.isKey;
            this.isUnique = that.isUnique;
            this.isBinary = that.isBinary;
        }
    }
    // Types 2 and 3 need one extra character
    public int getDisplaySize() {
        // The switch is on size(), not fieldType: a size of 2 or 3 with scale 10 gives 11, any
        // other size gives 10.
        int size = size();
        switch (size) {
            case 2:
            case 3:
                return getScale() + 1;
        }
        return getScale();
    }

}
