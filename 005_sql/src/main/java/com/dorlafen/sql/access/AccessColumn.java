/*
 * Wraps a JetColumn as a TableColumn and translates between the one-byte type codes stored in
 * table definition pages and java.sql.Types values. readColumnDefinition decodes one raw column
 * record from a definition page into a JetColumn. prepareColumn goes the other way: it normalizes
 * a requested ColumnSpec, fills in the stored type code and flags, and only then applies the spec
 * to the JetColumn. Byte layouts and size limits branch on a format flag read through
 * AccessPage.isJetFormat and isAceFormat, where zero means Jet and any other value means ACE. A
 * clone shares its JetColumn object with the column it was copied from.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnSpec;
import com.dorlafen.sql.TableColumn;
import com.dorlafen.sql.TableSchema;
import com.dorlafen.sql.common.ObjectName;
import com.dorlafen.sql.common.TypeNames;

import java.sql.SQLException;
import java.sql.Types;

final class AccessColumn extends TableColumn {

    /**
     * Transient, so it is not part of serialized state. getColumnSize falls back to the superclass
     * when it is null. clone and copyFrom hand over this same reference rather than building a new
     * JetColumn.
     */
    transient JetColumn column;
    /**
     * Format flag passed to AccessPage.isAceFormat: zero selects the Jet rules and any other value
     * the ACE rules.
     */
    protected int dbVersion;

    /**
     * One-byte type codes as held in the first byte of each column record. toSqlType and toJetType
     * map them to and from java.sql.Types values and the driver's own numeric codes.
     */
    static final byte TYPE_BOOLEAN = 1;
    static final byte TYPE_BYTE = 2;
    static final byte TYPE_SHORT = 3;
    static final byte TYPE_LONG = 4;
    static final byte TYPE_CURRENCY = 5;
    static final byte TYPE_SINGLE = 6;
    static final byte TYPE_DOUBLE = 7;
    static final byte TYPE_DATETIME = 8;
    static final byte TYPE_BINARY = 9;
    static final byte TYPE_TEXT = 10;
    static final byte TYPE_OLE = 11;
    static final byte TYPE_MEMO = 12;
    static final byte TYPE_RESERVED_13 = 13;
    static final byte TYPE_RESERVED_14 = 14;
    static final byte TYPE_RESERVED_15 = 15;
    static final byte TYPE_RESERVED_16 = 16;
    static final byte TYPE_RESERVED_17 = 17;
    static final byte TYPE_RESERVED_18 = 18;
    static final byte TYPE_RESERVED_19 = 19;
    static final byte TYPE_RESERVED_20 = 20;
    static final byte TYPE_RESERVED_21 = 21;
    static final byte TYPE_RESERVED_22 = 22;

    /**
     * Gives the superclass the JetColumn's descriptor and a converter built for charsetName, then
     * keeps the JetColumn itself for size queries and copying.
     */
    protected AccessColumn(TableSchema tableDef,
            int columnIndex, ObjectName columnName, JetColumn column, String charsetName) {

        super(tableDef, columnIndex, columnName, column.descriptor,
                column.getConverter(charsetName), column, charsetName);

        this.column = column;
    }

    /**
     * The value 12 is java.sql.Types.VARCHAR, so only text columns in ACE files are halved; for
     * example a stored length of 510 reports 255. Every other column defers to the JetColumn when
     * one is present.
     */
    public int getColumnSize() {
        if (getType() == 12 &&
                AccessPage.isAceFormat(dbVersion)) {
            // ACE text lengths are stored in bytes, two per character
            return (getLength() / 2);

        } else if (column == null) {
            return super.getColumnSize();
        } else {
            return column.getColumnSize();
        }
    }

    /**
     * Used only by clone, which fills the fields through copyFrom.
     */
    private AccessColumn() {}

    /**
     * The copy shares this column's JetColumn object, and only the fields handled by copyFrom are
     * carried over.
     */
    public Object clone() {
        AccessColumn cloneColumn = new AccessColumn();
        cloneColumn.copyFrom(this);
        return cloneColumn;
    }

    /**
     * Only VARCHAR counts; CHAR, LONGVARCHAR and the other character types return false.
     */
    protected boolean isTextType() {
        return getType() == Types.VARCHAR;
    }

    /**
     * The argument must be an AccessColumn, or the cast throws ClassCastException after the
     * superclass has already copied its own fields.
     */
    public void copyFrom(ColumnDescriptor anotherRecord) {
        super.copyFrom(anotherRecord);
        this.column = ((AccessColumn) anotherRecord).column;
    }

    /**
     * Several stored codes share one target; for example the whole binary group becomes VARBINARY.
     * Any code not listed returns -80298029 rather than throwing.
     */
    protected static final int toSqlType(byte typeCode) {
        switch (typeCode) {
            case TYPE_BOOLEAN:
                return Types.BIT;
            case TYPE_BYTE:
                return 1116;
            case TYPE_SHORT:
                return Types.SMALLINT;
            case TYPE_LONG:
                return Types.INTEGER;
            case TYPE_CURRENCY:
                return 1112;
            case TYPE_SINGLE:
                return Types.REAL;
            case TYPE_DOUBLE:
                return Types.DOUBLE;
            case TYPE_DATETIME:
                return Types.TIMESTAMP;
            case TYPE_BINARY:
            case TYPE_RESERVED_13:
            case TYPE_RESERVED_14:
            case TYPE_RESERVED_19:
            case TYPE_RESERVED_20:
            case TYPE_RESERVED_21:
            case TYPE_RESERVED_22:
                return Types.VARBINARY;
            case TYPE_TEXT:
                return Types.VARCHAR;
            case TYPE_OLE:
            case TYPE_RESERVED_17:
                return 1114;
            case TYPE_MEMO:
                return Types.LONGVARCHAR;
            case TYPE_RESERVED_15:
                return 1117;
            case TYPE_RESERVED_16:
                return Types.NUMERIC;
            case TYPE_RESERVED_18:
                return 1118;
            default:
                return -80298029;
        }
    }

    /**
     * This is not the exact inverse of toSqlType. TINYINT widens to TYPE_SHORT, and BIGINT,
     * NUMERIC and DECIMAL all become TYPE_DOUBLE, so toSqlType(toJetType(Types.NUMERIC)) gives
     * DOUBLE. Any type not listed throws a SQLException with code 139264.
     */
    protected static byte toJetType(int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return TYPE_BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
                return TYPE_SHORT;
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return TYPE_DOUBLE;
            case Types.LONGVARBINARY:
            case 1114:
            case Types.JAVA_OBJECT:
            case Types.BLOB:
                return TYPE_OLE;
            case Types.VARBINARY:
            case Types.BINARY:
                return TYPE_BINARY;
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return TYPE_MEMO;
            case Types.CHAR:
            case Types.VARCHAR:
                return TYPE_TEXT;
            case Types.INTEGER:
                return TYPE_LONG;
            case Types.FLOAT:
            case Types.DOUBLE:
                return TYPE_DOUBLE;
            case Types.REAL:
                return TYPE_SINGLE;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return TYPE_DATETIME;
            case 1112:
                return TYPE_CURRENCY;
            case 1117:
                return TYPE_RESERVED_15;
            case 1118:
                return TYPE_RESERVED_18;
            default:
                throw SQLState.SQLException(
                        new StringBuffer().append(
                        "kkd has an unsupported SQL type:").
                        append(TypeNames.getName(sqlType, false)).toString(),
                        139264);
        }
    }

    /**
     * readColumnDefinition uses this test to set longValue on every decoded column.
     */
    protected static final boolean isLongBinaryType(int sqlType) {
        return (sqlType == Types.LONGVARCHAR ||
                sqlType == 1114 ||
                sqlType == Types.LONGVARBINARY);
    }

    /**
     * Decodes one column record by moving a local cursor field by field. Jet layout: type byte,
     * column number (2 bytes), variable-area offset (2), column index (2), 2 skipped bytes, 2
     * bytes of numeric data, 2 more skipped bytes, flags byte, fixed-area offset (2), length (2).
     * ACE adds 4 bytes after the type byte. It keeps its numeric data in one 4-byte block, and
     * after the flags it adds a second flag byte plus 4 skipped bytes.
     */
    protected static void readColumnDefinition(int dbVersion, JetColumn column, byte[] tableDefPage, int offset) throws SQLException {
        column.jetType = tableDefPage[offset++];
        column.setType(toSqlType(column.jetType));

        // ACE records carry four bytes after the type code that are not read here.
        if (AccessPage.isAceFormat(dbVersion)) {
            offset += 4;
        }

        // Only the low byte of the two-byte column number is read.
        column.columnNumber = ByteCodec.toUnsigned(tableDefPage[offset]);
        offset += 2;

        column.variableOffset = ByteCodec.readInt(
                tableDefPage, offset, 2);
        offset += 2;

        column.columnIndex = ByteCodec.readInt(
                tableDefPage, offset, 2);
        offset += 2;

        if (AccessPage.isJetFormat(dbVersion)) {
            offset += 2;

            if (column.getType() == Types.NUMERIC) {
                column.setLength(17);
                column.setScale(ByteCodec.toUnsigned(tableDefPage[offset]));
                column.setLength(ByteCodec.toUnsigned(tableDefPage[offset + 1]));
            }
            offset += 2;
            offset += 2;

        } else {
            // ACE keeps precision and then scale. The 4-byte block is skipped whether or not the
            // column is numeric.
            if (column.getType() == Types.NUMERIC) {
                column.setLength(17);
                column.setPrecision(ByteCodec.toUnsigned(tableDefPage[offset]));
                column.setScale(ByteCodec.toUnsigned(tableDefPage[offset + 1]));
            }
            offset += 4;
        }

        // Bit 0x01 marks a fixed-length column. The autonumber bit is 0x04 for INTEGER and type
        // 1118 and 0x40 for type 1117; every other type leaves autoNumber untouched.
        column.flags = tableDefPage[offset];
        column.fixedLength = ((column.flags & 0x01) != 0);
        if (column.getType() == Types.INTEGER ||
                column.getType() == 1118) {
            column.setAutoNumber((column.flags & 0x04) != 0);
        } else if (column.getType() == 1117) {
            column.setAutoNumber((column.flags & 0x40) != 0);
        }

        ++offset;

        // ACE's second flag byte: bit 0x01 sets compressedUnicode and bit 0x20 sets extraFlag. The
        // four bytes after it are skipped unread.
        if (AccessPage.isAceFormat(dbVersion)) {
            column.compressedUnicode = ((tableDefPage[offset] & 0x01) != 0);
            column.extraFlag = ((tableDefPage[offset] & 0x20) != 0);
            ++offset;
            offset += 4;
        }

        column.fixedOffset = ByteCodec.readInt(
                tableDefPage, offset, 2);
        offset += 2;

        // BIT columns report length zero whatever the stored field holds, but the cursor still
        // moves past the field.
        if (column.getType() == Types.BIT) {
            column.setLength(0);
        } else {
            column.setLength(ByteCodec.readInt(
                    tableDefPage, offset, 2));
        }
        offset += 2;

        // Every decoded column is reported nullable (1), regardless of its flags.
        column.setNullable(1);
        column.longValue = isLongBinaryType(column.getType());
    }

    /**
     * Rewrites the spec in place: its type, length, precision and scale may all change. The
     * JetColumn receives the stored type code and its fixedLength, compressedUnicode and longValue
     * flags. The spec is applied and the name set only after the size check passes. A rejected
     * spec therefore leaves its definition unapplied, although the column's flags may already have
     * been changed.
     */
    protected static void prepareColumn(int dbVersion, JetColumn column, ColumnSpec spec, String fileEncoding) throws SQLException {
        // Types.OTHER is resolved by its type name, compared case-insensitively. Any name other
        // than Currency, OLE or GUID throws with code 139264.
        if (spec.getType() == Types.OTHER) {
            if ("Currency".equalsIgnoreCase(spec.getTypeName())) {
                spec.setType(1112);
            } else if ("OLE".equalsIgnoreCase(spec.getTypeName())) {
                spec.setType(1114);
            } else if ("GUID".equalsIgnoreCase(spec.getTypeName())) {
                spec.setType(1117);
            } else {
                throw SQLState.SQLException(
                        new StringBuffer().append("Access driver don't know the SQL type ").
                        append(spec.getTypeName()).append(" of ").
                        append(spec.getName()).toString(),
                        139264);
            }
        } else if ((spec.getType() == Types.NUMERIC ||
                spec.getType() == Types.DECIMAL) && (spec.getPrecision() <= 0)) {
            // a numeric value without precision is stored as a double
            spec.setType(Types.DOUBLE);
        }

        switch (spec.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                spec.setLength(0);
                column.fixedLength = false;
                column.jetType = TYPE_BOOLEAN;
                break;

            // TINYINT and the codes 1115 and 1116 are all stored as a 2-byte SMALLINT.
            case Types.TINYINT:
            case 1115:
            case 1116:
                spec.setType(Types.SMALLINT);
                // falls through
            case Types.SMALLINT:
                spec.setLength(2);
                column.jetType = TYPE_SHORT;
                column.fixedLength = true;
                break;

            // BIGINT becomes NUMERIC with precision 20 and continues into the numeric handling
            // below.
            case Types.BIGINT:
                spec.setType(Types.NUMERIC);
                spec.setPrecision(20);
                // falls through
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Jet files store every numeric value as an 8-byte double and leave precision and
                // scale as given.
                if (AccessPage.isJetFormat(dbVersion)) {
                    spec.setLength(8);
                    column.jetType = TYPE_DOUBLE;
                    column.fixedLength = true;
                    break;
                }
                // In ACE, precision is capped at 28 and scale is clamped to the range 0 to
                // precision. For example, precision 30 with scale 35 becomes 28 and 28, and a
                // scale of -2 becomes 0.
                spec.setLength(17);
                if (spec.getPrecision() > 28) {
                    spec.setPrecision(28);
                }
                if (spec.getScale() < 0) {
                    spec.setScale(0);
                } else if (spec.getScale() > spec.getPrecision()) {
                    spec.setScale(spec.getPrecision());
                }
                column.jetType = TYPE_RESERVED_16;
                column.fixedLength = true;
                break;

            case Types.OTHER:
            case 1113:
                spec.setType(1114);
                // falls through
            case Types.LONGVARBINARY:
            case 1114:
            case Types.JAVA_OBJECT:
            case Types.BLOB:
                spec.setLength(0);
                column.jetType = TYPE_OLE;
                column.fixedLength = false;
                column.longValue = true;
                break;

            // Binary columns keep the requested length, so that length must still pass the size
            // limit below.
            case Types.VARBINARY:
            case Types.BINARY:
                column.jetType = TYPE_BINARY;
                column.fixedLength = true;
                break;

            case Types.LONGVARCHAR:
            case Types.CLOB:
                spec.setLength(0);
                column.jetType = TYPE_MEMO;
                column.compressedUnicode = true;
                column.fixedLength = false;
                column.longValue = true;
                break;

            case Types.CHAR:
            case Types.VARCHAR:
                column.jetType = TYPE_TEXT;
                column.fixedLength = false;
                column.compressedUnicode = true;

                // In ACE a length up to 255 is doubled, so 100 becomes 200, and anything longer
                // becomes 510, so text never fails the size check. In Jet the length stays as
                // given and must not exceed 255.
                if (AccessPage.isAceFormat(dbVersion)) {
                    if (spec.getLength() > 255) {
                        spec.setLength(510);
                        break;
                    }
                    spec.setLength(spec.getLength() << 1);
                }
                break;

            case Types.INTEGER:
                spec.setLength(4);
                column.jetType = TYPE_LONG;
                column.fixedLength = true;
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                spec.setLength(8);
                column.jetType = TYPE_DOUBLE;
                column.fixedLength = true;
                break;

            case Types.REAL:
                spec.setLength(4);
                column.jetType = TYPE_SINGLE;
                column.fixedLength = true;
                break;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                spec.setLength(8);
                column.jetType = TYPE_DATETIME;
                column.fixedLength = true;
                break;

            // Fixed 8-byte storage with the scale forced to 4.
            case 1112:
                spec.setLength(8);
                spec.setScale(4);
                column.jetType = TYPE_CURRENCY;
                column.fixedLength = true;
                break;

            case 1117:
                spec.setLength(16);
                column.jetType = TYPE_RESERVED_15;
                column.fixedLength = true;
                break;

            case 1118:
                spec.setLength(4);
                column.jetType = TYPE_RESERVED_18;
                column.fixedLength = true;
                break;

            default:
                throw SQLState.SQLException(
                        new StringBuffer().append(spec.getName()).
                        append(" has an unsupported SQL type:").
                        append(TypeNames.getName(spec.getType(),
                        false)).toString(),
                        139264);
        }

        // The limit applies to every type, using the length after normalization; for example a Jet
        // VARCHAR of 300 characters throws here.
        int maxColumnSize = (AccessPage.isAceFormat(dbVersion) ?
            510 : 255);
        if (spec.getLength() > maxColumnSize) {
            throw SQLState.SQLException(
                    new StringBuffer().append(spec.getName()).
                    append(" has a too long column size ").
                    append(spec.getLength()).
                    append(".").toString(),
                    139264);
        }

        column.applyDefinition(spec);
        column.setName(spec.getName());
    }

}
