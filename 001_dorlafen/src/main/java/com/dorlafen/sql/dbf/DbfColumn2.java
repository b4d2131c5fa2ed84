/*
 * Builds and describes one column of a DBF table. The constructor takes its type code, formatted
 * value and default value from a DbfValue. The static configureColumn works the other way: it
 * normalises a requested ColumnType, picks the DbfValue's one-byte field code, width and flags,
 * then copies the attribute into it and stores the encoded column name. toSqlType and
 * isVariableLength turn a field code back into an integer type code and say whether the field has
 * variable length. getPrecision and getDisplayLength adjust the inherited sizes using the DbfValue
 * kept in the table field.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.ColumnType;
import com.dorlafen.sql.StatementArgs;
import com.dorlafen.sql.TableColumn;
import com.dorlafen.sql.common.ColumnDescriptor;

import java.sql.SQLException;

final class DbfColumn2 extends TableColumn {

    /**
     * Per-column DBF field descriptor shared with the superclass constructor; transient, so Java
     * serialization leaves it out.
     */
    transient DbfValue table;

    /**
     * The field code and the value formatted with the given encoding come from the DbfValue. A
     * stored default is decoded with that same encoding only when defaultData is non-null, so
     * columns without one keep the superclass default.
     */
    protected DbfColumn2(StatementArgs connection, int id, QualifiedName schema, DbfValue table, String encoding) {
        super(connection, id, schema, table.fieldType, table.format(encoding), table, encoding);
        this.table = table;
        if (table.defaultData != null) {
            setDefaultValue(StringCodec.decode(table.defaultData, encoding));
        }
    }

    /**
     * The descriptor is copied only from another DbfColumn2; any other ColumnDescriptor leaves
     * this column's current DbfValue in place.
     */
    public void copyFrom(ColumnDescriptor other) {
        super.copyFrom(other);
        if (other instanceof DbfColumn2) {
            this.table = ((DbfColumn2) other).table;
        }
    }

    /**
     * Code 66 counts as variable length only when extended mode is on or type is 139. Code 86
     * counts only when actualLength is over 4 and type is not 50, so an 86 field of length 4 is
     * fixed.
     */
    protected static final boolean isVariableLength(byte fieldType, boolean useExtendDBF, short type, int actualLength) {
        return fieldType == 77 || fieldType == 71 || fieldType == 80 || fieldType == 48 || fieldType == 87 || (fieldType == 66 && (useExtendDBF || type == 139)) || ((fieldType == 86 && actualLength > 4 && type != 50) || fieldType == 74 || fieldType == 106 || fieldType == 88 || fieldType == 65);
    }

    /**
     * Unknown field codes return the value -80298029 rather than throwing, so callers must check
     * for it. For code 66 the extended-mode and type-139 test matches isVariableLength, giving -4
     * there and 8 otherwise.
     */
    protected static final int toSqlType(byte fieldType, boolean useExtendDBF, short type) {
        switch (fieldType) {
            case 43:
            case 73:
                return 4;
            case 48:
                return -4;
            case 49:
                return -3;
            case 50:
                return -2;
            case 64:
            case 84:
                return 93;
            case 65:
                return 2003;
            case 66:
                if (useExtendDBF || type == 139) {
                    return -4;
                }
                return 8;
            case 67:
            case 99:
                // For codes 67 and 99 the secondary type picks the result: 50 gives 1, anything
                // else gives 12.
                switch (type) {
                    case 50:
                        return 1;
                    default:
                        return 12;
                }
            case 68:
            case 100:
                return 91;
            case 70:
            case 78:
            case 102:
            case 110:
                return 2;
            case 71:
                return 2000;
            case 74:
                return 1132;
            case 76:
            case 108:
                return -7;
            case 77:
                return -1;
            case 79:
                return 8;
            case 80:
                return 1113;
            case 81:
                return -3;
            case 86:
                // Code 86 maps to 12 when the type is 50 and to -1 otherwise, matching the type-50
                // exclusion in isVariableLength.
                switch (type) {
                    case 50:
                        return 12;
                    default:
                        return -1;
                }
            case 87:
                return 2004;
            case 88:
                return 2009;
            case 89:
                return 1112;
            case 106:
                return 1133;
            default:
                return -80298029;
        }
    }

    /**
     * Must run before the DbfValue is used. It mutates both attr and table, then copies attr into
     * table at the end, so the copy sees the final type, scale, precision and radix. Unsupported
     * types throw SQLException with vendor code 139264.
     */
    protected static void configureColumn(DbfValue table, ColumnType attr, boolean useExtendedDbase, boolean fixedLengthBinaryField, boolean permitsLongString, boolean previewsResultSet, String encoding) throws SQLException {
        // Type 1111 is resolved by local name, compared without case. Currency becomes 1112,
        // Graphics becomes 1113, and any other name is rejected.
        if (attr.size() == 1111) {
            if ("Currency".equalsIgnoreCase(attr.getLocalName())) {
                attr.setType(1112);
            } else if ("Graphics".equalsIgnoreCase(attr.getLocalName())) {
                attr.setType(1113);
            } else {
                throw SQLState.SQLException(new StringBuffer().append("DBF driver don't know the SQL type ").append(attr.getLocalName()).append(" of ").append(attr.getLabel()).toString(), 139264);
            }
        } else if ((attr.size() == 2 || attr.size() == 3) && attr.getPrecision() <= 0) {
            attr.setType(8);
        }
        // Remaps some type codes before the width switch. The -6, 5, 1115 and 1116 cases set type
        // 4 and fall through into case 4 on purpose.
        switch (attr.size()) {
            case -6:
            case 5:
            case 1115:
            case 1116:
                attr.setType(4);
            case 4:
                if (!useExtendedDbase && permitsLongString) {
                    attr.setType(2);
                    attr.setScale(11);
                    attr.setPrecision(11);
                    break;
                }
                break;
            case -5:
                attr.setType(2);
                attr.setScale(20);
                attr.setPrecision(20);
                break;
            case 92:
                attr.setType(93);
                break;
            case 1114:
            case 1117:
            case 1118:
                attr.setType(2004);
                break;
        }
        // size() is read again here, after setType may have been called above, so each branch sets
        // scale as the field width and picks the field code in table.flags.
        switch (attr.size()) {
            case -7:
            case 16:
                attr.setScale(1);
                table.flags = (byte) 76;
                break;
            case -4:
                if (fixedLengthBinaryField) {
                    attr.setScale(4);
                } else {
                    attr.setScale(10);
                }
                if (useExtendedDbase) {
                    table.flags = (byte) 66;
                } else {
                    table.flags = (byte) 48;
                }
                table.nullable = true;
                table.isBinary = true;
                break;
            case -3:
                if (attr.getScale() > 255) {
                    attr.setScale(255);
                }
                table.flags = (byte) 49;
                table.isBinary = true;
                break;
            case -2:
                if (attr.getScale() > 255) {
                    attr.setScale(255);
                }
                table.flags = (byte) 50;
                table.isBinary = true;
                break;
            case -1:
            case 2005:
                if (fixedLengthBinaryField) {
                    attr.setScale(4);
                } else {
                    attr.setScale(10);
                }
                table.flags = (byte) 77;
                table.nullable = true;
                table.isBinary = true;
                break;
            case 1:
            case 12:
                // Text widths over 255 are capped at 1024 when long strings are allowed, otherwise
                // at 255. For example, 2000 becomes 1024 or 255.
                if (attr.getScale() > 255) {
                    if (permitsLongString) {
                        if (attr.getScale() > 1024) {
                            attr.setScale(1024);
                        }
                    } else {
                        attr.setScale(255);
                    }
                }
                table.flags = (byte) 67;
                break;
            case 2:
            case 3:
                // With no radix, the width equals the precision. Otherwise the radix is capped at
                // the precision and one extra position is added. For example, precision 10 with
                // radix 12 gives radix 10 and width 11.
                if (attr.getNumPrecRadix() <= 0) {
                    attr.setNumPrecRadix(0);
                    attr.setScale(attr.getPrecision());
                } else {
                    if (attr.getNumPrecRadix() > attr.getPrecision()) {
                        attr.setNumPrecRadix(attr.getPrecision());
                    }
                    attr.setScale(attr.getPrecision() + 1);
                }
                // The width is capped at 20. With a radix the precision drops to 19 to leave room
                // for the extra position. For example, precision 25 with radix 5 gives width 26,
                // which becomes width 20, precision 19, radix 5.
                if (attr.getScale() > 20) {
                    attr.setScale(20);
                    if (attr.getNumPrecRadix() == 0) {
                        attr.setPrecision(20);
                    } else {
                        attr.setPrecision(19);
                    }
                    if (attr.getNumPrecRadix() > attr.getPrecision()) {
                        attr.setNumPrecRadix(attr.getPrecision());
                    }
                }
                // Type 2 gets code 78 and type 3 gets code 70.
                table.flags = (byte) (attr.size() == 2 ? 78 : 70);
                break;
            case 4:
                attr.setScale(4);
                table.flags = (byte) 73;
                table.isBinary = true;
                break;
            // In extended mode type 8 stops here with width 8. Otherwise it falls through case 6
            // into case 7.
            case 8:
                if (useExtendedDbase) {
                    attr.setScale(8);
                    table.flags = (byte) 79;
                    break;
                }
            case 6:
                // In extended mode type 6 is stored as numeric with width 10, precision 9 and
                // radix 3. Otherwise it falls into case 7.
                if (useExtendedDbase) {
                    attr.setType(2);
                    table.flags = (byte) 70;
                    attr.setScale(10);
                    attr.setPrecision(9);
                    attr.setNumPrecRadix(3);
                    break;
                }
            case 7:
                attr.setScale(8);
                if (useExtendedDbase) {
                    table.flags = (byte) 79;
                } else {
                    table.flags = (byte) 66;
                }
                table.isBinary = true;
                // The radix is passed to the DbfValue only when it lies in 0..18; other values are
                // left off the descriptor.
                if (attr.getNumPrecRadix() >= 0 && attr.getNumPrecRadix() <= 18) {
                    table.setNumPrecRadix(attr.getNumPrecRadix());
                    break;
                }
                break;
            case 91:
                attr.setScale(8);
                table.flags = (byte) 68;
                break;
            case 93:
                attr.setScale(8);
                if (useExtendedDbase) {
                    table.flags = (byte) 64;
                } else {
                    table.flags = (byte) 84;
                }
                table.isBinary = true;
                break;
            case 1112:
                attr.setScale(8);
                attr.setNumPrecRadix(4);
                table.flags = (byte) 89;
                table.isBinary = true;
                break;
            case 1113:
                if (fixedLengthBinaryField) {
                    attr.setScale(4);
                } else {
                    attr.setScale(10);
                }
                table.flags = (byte) 80;
                table.nullable = true;
                table.isBinary = true;
                break;
            case 1132:
            case 1133:
                attr.setScale(4);
                // Type 1133 uses code 106 and type 1132 uses code 74.
                byte b = attr.size() == 1133 ? (byte) 106 : (byte) 74;
                table.flags = b;
                table.nullable = true;
                table.isBinary = true;
                break;
            case 2000:
            case 2004:
                if (fixedLengthBinaryField) {
                    attr.setScale(4);
                } else {
                    attr.setScale(10);
                }
                table.flags = (byte) 71;
                table.nullable = true;
                table.isBinary = true;
                break;
            case 2003:
                attr.setScale(4);
                table.flags = (byte) 65;
                table.nullable = true;
                table.isBinary = true;
                break;
            case 2009:
                attr.setScale(4);
                table.flags = (byte) 88;
                table.nullable = true;
                table.isBinary = true;
                break;
            default:
                throw SQLState.SQLException(new StringBuffer().append(attr.getLabel()).append(" has an unsupported SQL type:").append(attr.getDeclaration()).toString(), 139264);
        }
        table.copyFrom(attr);
        String name = attr.getLabel();
        // Names are upper-cased unless previewsResultSet is set, then encoded with the column's
        // encoding into table.data.
        if (!previewsResultSet) {
            name = name.toUpperCase();
        }
        table.data = StringCodec.encode(name, encoding);
    }

    /**
     * Key fields report one more than the inherited precision, but only when it is positive, so 0
     * stays 0.
     */
    public int getPrecision(int columnIndex) throws SQLException {
        int r = super.getPrecision(columnIndex);
        if (r > 0 && this.table.isKey) {
            r++;
        }
        return r;
    }

    @Override
    public int getDisplayLength() {
        // For types 2 and 3 the display length adds one character to the stored width. For
        // example, width 10 displays as 11.
        switch (size()) {
            case 2:
            case 3:
                return getScale() + 1;
            default:
                return getScale();
        }
    }
}
