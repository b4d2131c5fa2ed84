/*
 * Holds the metadata of one Access table column on top of Column2, and turns assigned values into
 * the column's SQL type. setObject and setValue run the same conversion: strings lose their NUL
 * characters and, for non-character types, are parsed into the column type, while other objects go
 * through ValueConverter. setObject passes the result to the superclass, and setValue keeps it in
 * this object's value field. copyFrom carries over the layout fields from another AccessColumn2.
 * getMaxIndexSize gives the width of this column's share of an index key for each supported SQL
 * type.
 */
package com.dorlafen.sql.access;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.Column2;
import com.dorlafen.sql.ParserImpl;

import java.sql.SQLException;
import java.sql.Types;

class AccessColumn2 extends Column2 {
    /**
     * The one field behind getColumnNumber, getColumnIndex and getPosition; setColumnNumber and
     * setId both write it.
     */
    int columnNumber;
    byte nullability;
    int columnOrdinal;
    boolean caseSensitive;
    int octetLength;
    int maxLength;
    byte scale;
    /**
     * By default a column is nullable and has no key flags; setUnique and setPrimaryKey change
     * uniqueKey and primaryKey, and copyFrom does not carry these flags over.
     */
    boolean indexed = false;
    boolean allowNull = true;
    boolean uniqueKey = false;
    boolean primaryKey = false;
    boolean autoIncrement = false;
    ConnectionParams type;
    UsageMap codec;
    Object value;
    RecordBufferPage defaultValue;
    int length;
    /** Index of a fixed-length column among the fixed columns of a row. */
    int position;
    /** Flag 0x20 of the second flag byte of the column record. */
    boolean writable;
    /**
     * Column properties: zero-length text allowed, an append-only memo (its history kept in a
     * complex column's flat table), a lookup filled from another column, Unicode compression turned
     * off, and the expression of a calculated column.
     */
    boolean searchable;
    boolean unsigned;
    boolean lookupLinked;
    boolean noCompression;
    Object expression;

    /**
     * A null result for a Types.BIT column returns before super.setObject, so the previous value
     * stays. A SQLException from either conversion also returns without storing anything.
     */
    public void setObject(Object x) {
        try {
            if (x instanceof String) {
                // Character columns store the stripped string as it is; all other types parse the
                // stripped text.
                x = AccessDatabase2.stripChar((String) x, '\0', false);
                if (!ExprFactory.isCharacterType(getSqlType())) {
                    x = ParserImpl.convertString(6, (String) x, 7,
                            null);
                }
            } else {
                x = ValueConverter.convert(getSqlType(), x, 7, null);
            }
            if (x == null && getSqlType() == Types.BIT) {
                return;
            }
            super.setObject(x);
        } catch (SQLException ignored) {
        }
    }

    /**
     * Same conversion as setObject, but the result is kept in this column's own value field
     * instead of the superclass state.
     */
    public void setValue(Object value) {
        try {
            if (value instanceof String) {
                value = AccessDatabase2.stripChar((String) value, '\0', false);
                if (!ExprFactory.isCharacterType(getSqlType())) {
                    value = ParserImpl.convertString(6, (String) value,
                            7, null);
                }
            } else {
                value = ValueConverter.convert(getSqlType(), value, 7, null);
            }
            if (value == null && getSqlType() == Types.BIT) {
                return;
            }
            this.value = value;
        } catch (SQLException ignored) {
        }
    }

    protected AccessColumn2() {
    }

    /** The column's number in the table definition; rows are laid out by it. */
    protected int getColumnNumber() {
        return columnNumber;
    }

    protected void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    /**
     * getColumnIndex and getPosition both report columnNumber, so all three getters change
     * together whenever setColumnNumber or setId runs.
     */
    protected int getColumnIndex() {
        return columnNumber;
    }

    protected int getPosition() {
        return columnNumber;
    }

    /**
     * Writes the same field as setColumnNumber.
     */
    protected void setId(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    protected void setUnique(boolean unique) {
        uniqueKey = unique;
    }

    protected void setPrimaryKey(boolean primary) {
        primaryKey = primary;
    }

    /** Memo and OLE values are kept apart from the row, in long value pages. */
    protected boolean isLongValue() {
        return getSqlType() == Types.LONGVARCHAR || getSqlType() == 1114;
    }

    /**
     * Only the layout fields are copied. The flags, allowNull, type, codec, value and defaultValue
     * keep this object's own values. Any Column2 is accepted, but for a column that is not an
     * AccessColumn2 only the superclass state is copied.
     */
    public void copyFrom(Column2 column) {
        super.copyFrom(column);
        if (column instanceof AccessColumn2) {
            AccessColumn2 accessColumn = (AccessColumn2) column;
            columnNumber = accessColumn.columnNumber;
            nullability = accessColumn.nullability;
            columnOrdinal = accessColumn.columnOrdinal;
            caseSensitive = accessColumn.caseSensitive;
            octetLength = accessColumn.octetLength;
            maxLength = accessColumn.maxLength;
            scale = accessColumn.scale;
            length = accessColumn.length;
            position = accessColumn.position;
        }
    }

    // Helpers
    protected int getMaxIndexSize() throws SQLException {
        // Most types have a fixed width. VARCHAR uses the declared size, so a VARCHAR(50) column
        // reports 50. Type 1114 cannot take part in an index. Any type not listed here fails as
        // unknown. Both errors carry vendor code 139264.
        switch (getSqlType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.BIGINT:
                return 8;
            case Types.VARBINARY:
            case Types.BINARY:
                return 9;
            case Types.LONGVARCHAR:
            case Types.CHAR:
                return 255;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 17;
            case Types.INTEGER:
            case 1118:
                return 4;
            case Types.SMALLINT:
                return 2;
            case Types.REAL:
                return 4;
            case Types.DOUBLE:
                return 8;
            case Types.VARCHAR:
                return getColumnSize();
            case Types.TIMESTAMP:
                return 8;
            case 1112:
                return 8;
            case 1114: {
                throw SQLState.SQLException("Dorlafen Access doesn't support use " + getTypeName() + " as index column", 139264);
            }
            case 1116:
                return 1;
            case 1117:
                return 18;
            default:
                throw SQLState.SQLException("Unknown data type: " + getSqlType(), 139264);
        }
    }
}
