package com.dorlafen.sql.dbf;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.DataType;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Field descriptor of a DBF file.
 */

class DbfField extends Column {

    /**
     * Raw expression bytes, decoded with the charset on each call.
     */
    byte[] expressionBytes = null;

    int offset;

    int nullBitIndex;

    byte dbfType;

    long nextValue;

    short step;

    boolean unique, nullable, hasLength;

    /**
     * The field is also registered under its decoded expression, but only when it has one.
     */
    public void writeExpression(ObjectMap expressions, String charset) {
        super.writeExpression(expressions, charset);
        if (expressionBytes != null) {
            expressions.put(getExpression(charset), this);
        }
    }

    public String getExpression(String charset) {
        if (expressionBytes != null)
            return StringUtils.decodeString(expressionBytes, charset);
        return null;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * VFP field flag 1: a system column (such as _NullFlags), hidden from SQL.
     */
    boolean systemField;

    /**
     * VFP field flag 4: the values are stored without code page translation.
     */
    boolean binary;

    /**
     * The field's long name from the database container (.dbc), in the table charset, or null
     * when the container gives the same name as the header.
     */
    byte[] longName;

    /**
     * The width of the field in the record, in bytes. fromDefinition leaves the width in the
     * precision; a field read from a header also takes it as display size (a character field's
     * length, which ResultSetMetaData reads), and a numeric one then keeps its digit count there.
     */
    public int getLength() {
        return getPrecision();
    }

    public void setLength(int length) {
        setPrecision(length);
        setDisplaySize(length);
    }

    /**
     * Hidden fields (system fields such as _NullFlags) are kept in the table but are not columns
     * of it.
     */
    private boolean hidden;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The element description of an ARRAY ('A') field, kept in the table header after the field
     * descriptors (DbfTable writes it on create and reads it back on open).
     */
    private int[] arrayInfo;

    public int[] getArrayInfo() {
        return arrayInfo;
    }

    public void setArrayInfo(int[] arrayInfo) {
        this.arrayInfo = arrayInfo;
    }

    /**
     * The hidden system and binary field that a table with long names gets as its last
     * descriptor; through it the table finds its .dbn name file.
     */
    public boolean isHiddenKeyField() {
        return hidden && systemField && binary;
    }

    /**
     * Position of the field among the table's columns.
     */
    public int getPosition() {
        return getIndex();
    }

    public void setPosition(int position) {
        setIndex(position);
    }

    /**
     * One of the ResultSetMetaData.columnNullable* codes.
     */
    public int getNullability() {
        return getNullable();
    }

    public void setNullability(int nullability) {
        setNullable(nullability);
    }

    /**
     * The name as read from the header, up to its NUL byte, in the table charset.
     */
    public void setName(byte[] name) {
        setNameBytes(name);
        setLabel(null);
    }

    public void setName(String name) {
        setLabel(name);
    }

    /**
     * The label once the table has decoded it, else the header bytes read as ISO-8859-1 (field
     * names are ASCII in every DBF dialect this driver writes).
     */
    public String getName() {
        if (getLabel() != null || nameBytes == null)
            return getLabel();
        return StringUtils.decodeString(nameBytes, "ISO8859_1");
    }

    /**
     * The field name for messages: the long name when the container gave one, else the header
     * name, decoded with encoding.
     */
    public String getDisplayName(String encoding) {
        if (longName != null)
            return StringUtils.decodeString(longName, encoding);
        if (nameBytes != null)
            return StringUtils.decodeString(nameBytes, encoding);
        return getLabel();
    }

    /**
     * The field name as written in the table header, in the table's charset.
     */
    byte[] nameBytes;

    void setNameBytes(byte[] nameBytes) {
        this.nameBytes = nameBytes;
    }

    /**
     * A field built without header bytes gives its label encoded in encoding.
     */
    byte[] getNameBytes(String encoding) {
        return nameBytes != null ? nameBytes : StringUtils.encode(getLabel(), encoding);
    }

    protected DbfField(int position, int offset) {
        setIndex(position);
        this.offset = offset;
    }

    /**
     * offset and nullBitIndex are not copied; this field keeps its own values.
     */
    public void copyFrom(Column obj) {
        super.copyFrom(obj);
        if (obj instanceof DbfField) {
            DbfField field = (DbfField) obj;
            expressionBytes = field.expressionBytes;
            dbfType = field.dbfType;
            nextValue = field.nextValue;
            step = field.step;
            unique = field.unique;
            nullable = field.nullable;
            hasLength = field.hasLength;
        }
    }

    /**
     * NUMERIC and DECIMAL take one byte more than the precision; for example, precision 9 stores
     * in 10.
     */
    public int getStorageLength() {
        switch (getSqlType()) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                return getPrecision() + 1;
            default:
                return getPrecision();
        }
    }

    /**
     * Maps a DBF type byte to a java.sql.Types value: 2 NUMERIC, -4 LONGVARBINARY, -3 VARBINARY,
     * -2 BINARY, 4 INTEGER, 8 DOUBLE, 2000 JAVA_OBJECT, -7 BIT, -1 LONGVARCHAR, 1 CHAR, 12
     * VARCHAR, 91 DATE, 2004 BLOB, 2009 SQLXML, 93 TIMESTAMP, 2003 ARRAY. Codes 1112, 1113, 1132
     * and 1133 map back to 'Y', 'P', 'J' and 'j' in fromDefinition. Unlisted bytes return
     * -80298029.
     */
    protected static final int sqlTypeOf(byte dataType, boolean foxpro, short codePage) {
        switch (dataType) {
            case 70: // 'F'
            case 110: // 'n'
            case 78: // 'N'
            case 102: // 'f'
                return 2;
            case 48: // '0'
                return -4;
            case 49: // '1'
                return -3;
            case 50: // '2'
                return -2;
            case 43: // '+'
            case 73: // 'I'
                return 4;
            case 79: // 'O'
                return 8;
            case 66: // 'B'
                // 'B' is DOUBLE, except in FoxPro mode or under code page 139, where it is
                // LONGVARBINARY.
                return !foxpro && codePage != 139 ? 8 : -4;
            case 71: // 'G'
                return 2000;
            case 89: // 'Y'
                return 1112;
            case 74: // 'J'
                return 1132;

            case 76: // 'L'
            case 108: // 'l'
                return -7;
            case 77: // 'M'
                return -1;
            case 67: // 'C'
            case 99: // 'c'
                // 'C' becomes CHAR only under code page 50, and VARCHAR otherwise.
                switch (codePage) {
                    case 50:
                        return 1;
                }
                return 12;
            case 80: // 'P'
                return 1113;
            case 81: // 'Q'
                return -3;
            case 86: // 'V'
                // 'V' becomes VARCHAR under code page 50, and LONGVARCHAR otherwise.
                switch (codePage) {
                    case 50:
                        return 12;
                }
                return -1;
            case 68: // 'D'
            case 100: // 'd'
                return 91;
            case 87: // 'W'
                return 2004;
            case 88: // 'X'
                return 2009;
            case 64: // '@'
            case 84: // 'T'
                return 93;
            case 106: // 'j'
                return 1133;
            case 65: // 'A'
                return 2003;
        }
        return -80298029;
    }

    /**
     * Works in three passes. First it resolves OTHER and unsized NUMERIC/DECIMAL, then folds
     * related SQL types together, then picks the DBF type byte and width. dt is changed in place
     * and copied into field at the end.
     */
    protected static void fromDefinition(DbfField field, DataType dt,
                                        boolean foxpro, boolean dbaseIII, boolean longTxt, boolean caseSensitive,
                                        String charset) throws SQLException {
        if (dt.getSqlType() == Types.OTHER) {
            if ("Currency".equalsIgnoreCase(dt.getTypeName2()))
                dt.setSqlType(1112);
            else if ("Graphics".equalsIgnoreCase(dt.getTypeName2()))
                dt.setSqlType(1113);
            else
                throw SQLState.SQLException("DBF driver don't know the SQL type " +
                        dt.getTypeName2() + " of " + dt.getColumnName(), 139264);
        } else if (dt.getSqlType() == Types.NUMERIC || dt.getSqlType() == Types.DECIMAL) {
            if (dt.getDisplaySize() <= 0)
                dt.setSqlType(Types.DOUBLE);
        }
        // Folds TINYINT, SMALLINT, 1115 and 1116 into INTEGER, BIGINT into NUMERIC(20), TIME into
        // TIMESTAMP, and 1114, 1117 and 1118 into BLOB. This way the next switch sees fewer types.
        switch (dt.getSqlType()) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case 1115:
            case 1116:
                dt.setSqlType(Types.INTEGER);
                // falls through
            case Types.INTEGER:
                // Outside FoxPro, with longTxt set, integers are stored as NUMERIC rather than
                // 'I'.
                if (!foxpro && longTxt) {
                    dt.setSqlType(Types.NUMERIC);
                    dt.setPrecision(11);
                    dt.setDisplaySize(11); // Digit count of Integer.MIN_VALUE
                }
                break;
            case Types.BIGINT:
                dt.setSqlType(Types.NUMERIC);
                dt.setPrecision(20);
                dt.setDisplaySize(20); // Digit count of Long.MIN_VALUE
                break;
            case Types.TIME:
                dt.setSqlType(Types.TIMESTAMP);
                break;
            case 1114:
            case 1117:
            case 1118:
                dt.setSqlType(Types.BLOB);
                break;
            default:
                break;
        }
        switch (dt.getSqlType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                dt.setPrecision(1);
                field.dbfType = 'L';
                break;
            case Types.LONGVARBINARY:
                // LONGVARBINARY, LONGVARCHAR/CLOB, 1113 and BLOB take width 4 when dbaseIII is
                // set, and 10 otherwise.
                if (dbaseIII)
                    dt.setPrecision(4);
                else
                    dt.setPrecision(10);
                if (foxpro)
                    field.dbfType = 'B';
                else
                    field.dbfType = '0';
                field.hasLength = true;
                break;
            case Types.VARBINARY:
                if (dt.getPrecision() > 255) {
                    dt.setPrecision(255);
                }
                field.dbfType = '1';
                field.hasLength = true;
                break;
            case Types.BINARY:
                if (dt.getPrecision() > 255) {
                    dt.setPrecision(255);
                }
                field.dbfType = '2';
                field.hasLength = true;
                break;
            case Types.LONGVARCHAR:
            case Types.CLOB:
                if (dbaseIII)
                    dt.setPrecision(4);
                else
                    dt.setPrecision(10);
                field.dbfType = 'M';
                field.hasLength = true;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                // Character widths above 255 are capped at 255, or at 1024 when longTxt is set.
                if (dt.getPrecision() > 255) {
                    if (longTxt) {
                        if (dt.getPrecision() > 1024) {
                            dt.setPrecision(1024);
                        }
                    } else
                        dt.setPrecision(255);
                }
                field.dbfType = 'C';
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // For example, maxLength 8 with scale 2 gives precision 9, and with scale 0 gives
                // precision 8. Above 20 the width is capped at 20, with display length 20 without
                // a scale and 19 with one.
                if (dt.getScale() <= 0) {
                    dt.setScale(0);
                    dt.setPrecision(dt.getDisplaySize());
                } else {
                    if (dt.getScale() > dt.getDisplaySize()) {
                        dt.setScale(dt.getDisplaySize());
                    }
                    dt.setPrecision(dt.getDisplaySize() + 1);
                }
                if (dt.getPrecision() > 20) {
                    dt.setPrecision(20);
                    if (dt.getScale() == 0)
                        dt.setDisplaySize(20);
                    else
                        dt.setDisplaySize(19);
                    if (dt.getScale() > dt.getDisplaySize())
                        dt.setScale(dt.getDisplaySize());
                }
                // NUMERIC is stored as 'N' and DECIMAL as 'F'.
                field.dbfType = dt.getSqlType() == Types.NUMERIC ? (byte) 'N' : (byte) 'F';
                break;
            case Types.INTEGER:
                dt.setPrecision(4);
                field.dbfType = 'I';
                field.hasLength = true;
                break;
            // Outside FoxPro, DOUBLE and FLOAT fall through to REAL and become the 8-byte 'B'.
            // FoxPro stores DOUBLE and REAL as 'O', and FLOAT as 'F' with width 10 and scale 3.
            case Types.DOUBLE:
                if (foxpro) {
                    dt.setPrecision(8);
                    field.dbfType = 'O';
                    break;
                }
                // falls through
            case Types.FLOAT:
                if (foxpro) {
                    dt.setSqlType(Types.NUMERIC);
                    field.dbfType = 'F';
                    dt.setPrecision(10);
                    dt.setDisplaySize(9);
                    dt.setScale(3);
                    break;
                }
                // falls through
            case Types.REAL:
                dt.setPrecision(8);
                if (foxpro)
                    field.dbfType = 'O';
                else
                    field.dbfType = 'B';
                field.hasLength = true;
                // The scale carries over only when it is between 0 and 18.
                if (dt.getScale() >= 0 && dt.getScale() <= 18) {
                    field.setScale(dt.getScale());
                }
                break;
            case Types.DATE:
                dt.setPrecision(8);
                field.dbfType = 'D';
                break;
            case Types.TIMESTAMP:
                dt.setPrecision(8);
                if (foxpro)
                    field.dbfType = '@';
                else
                    field.dbfType = 'T';
                field.hasLength = true;
                break;
            case 1112:
                dt.setPrecision(8);
                dt.setScale(4);
                field.dbfType = 'Y';
                field.hasLength = true;
                break;
            case 1113:
                if (dbaseIII)
                    dt.setPrecision(4);
                else
                    dt.setPrecision(10);
                field.dbfType = 'P';
                field.hasLength = true;
                break;
            case 1132:
            case 1133:
            case 1134:
                dt.setPrecision(4);
                field.dbfType = dt.getSqlType() == 1133 ? (byte) 'j' : (byte) 'J';
                field.hasLength = true;
                break;
            case Types.JAVA_OBJECT:
            case Types.BLOB:
                if (dbaseIII)
                    dt.setPrecision(4);
                else
                    dt.setPrecision(10);
                field.dbfType = 'G';
                field.hasLength = true;
                break;
            case Types.ARRAY:
                dt.setPrecision(4);
                field.dbfType = 'A';
                field.hasLength = true;
                break;
            case 2009:
                dt.setPrecision(4);
                field.dbfType = 'X';
                field.hasLength = true;
                break;
            default:
                throw SQLState.SQLException(dt.getColumnName() + " has an unsupported SQL type:" + dt.getSqlType(),
                        139264);
        }
        // Copied after all adjustments so the field receives the final type and width.
        field.copyFrom(dt);
        // the field is named by the definition's column name (an AS name), not its first label
        field.setLabel(dt.getColumnName());
        String name = dt.getColumnName();
        // toUpperCase() uses the root locale.
        if (!caseSensitive)
            name = name.toUpperCase(java.util.Locale.ROOT);
        field.setNameBytes(StringUtils.encode(name, charset));
    }

    /**
     * The field's LOB mode, as DbfMemoFile asks it when it reads a memo block over 256 bytes: no
     * part sets one, so it is -1 and the value is read into memory (a blob over the memo file
     * can't be read once the statement has closed the table).
     */
    public int getLobMode() {
        return -1;
    }
}
