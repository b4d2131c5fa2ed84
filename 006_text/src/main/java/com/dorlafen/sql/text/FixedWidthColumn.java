/*
 * Describes one column of a fixed-width text table and converts its values to and from the bytes
 * of a record slot. The constructor settles the SQL type and slot width and builds bytes. For
 * fixed types these are the slot's default or initial contents. For long and LOB types they are
 * either the delimiter that ends a value or the PASCAL_MARKER sentinel for length-prefixed values.
 * toBytes, copyBytes and writeValue encode a value into a slot of the right width, while isBlank
 * and decodeValue read one back, giving null for a slot that still holds the null pattern.
 */
package com.dorlafen.sql.text;

import com.dorlafen.data.DecimalFormatter;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.TextDecoder;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.BaseColumn;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ExportFormat;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.expr.TypeChecker;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column state is mutable: the constructor, setFromTypeHint and toBytes change type, size, scale,
 * bytes and pascalStyle in place.
 */
class FixedWidthColumn extends BaseColumn {
    /**
     * Start of this column's slot within a record; FixedWidthRowSet.writeColumn adds it to the
     * record's offset.
     */
    int offset;

    /**
     * Set by toBytes when a LONGVARBINARY or LONGVARCHAR value is encoded; compared in equals.
     */
    boolean pascalStyle;

    /**
     * For fixed types, the slot's default or initial contents, exactly getLength() long once the
     * constructor is done; for variable types, the delimiter the row set searches for, or
     * PASCAL_MARKER for a one-byte length prefix.
     */
    byte[] bytes;

    /**
     * Length taken from the first size hint; stays -1 unless setFromTypeHint gets hints.
     */
    protected int declaredLength = -1;

    /**
     * Sentinel compared by identity (==), never by contents; toBytes returns it for a LONGVARCHAR
     * or LONGVARBINARY value of "pascalstring".
     */
    static final byte[] PASCAL_MARKER = new byte[1];

    /**
     * True for a column named _StuffedColumn in any letter case.
     */
    public boolean isStuffedColumn() {
        return "_StuffedColumn".equalsIgnoreCase(this.getName());
    }

    protected FixedWidthColumn(ColumnDescriptor col, ColumnList owner,
                               String locale) throws SQLException {
        // decimals without a precision are stored as doubles
        if ((col.getType() == Types.NUMERIC || col.getType() == Types.DECIMAL)
                && col.getPrecision() <= 0) {
            col.setType(Types.DOUBLE);
        }

        // The descriptor's settings are copied first so the switch below can override type and
        // size; from another FixedWidthColumn, offset, marker state and the same bytes array are
        // taken too.
        copyFrom(col);
        if (col instanceof ResultSetColumn) {
            setBaseIndex(((ResultSetColumn) col).getBaseIndex());
        }

        // Fixes the storage width per type. Cases that change the type fall through into the case
        // of the new type, so TINYINT, SMALLINT, 1115 and 1116 get INTEGER's 4 bytes, and OTHER,
        // 1113, 1114 and 1117 become BLOB with a 20-byte slot.
        switch (getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                setSize(1);
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case 1115:
            case 1116:
                setType(Types.INTEGER);
            case Types.INTEGER:
                setSize(4);
                break;
            case Types.BIGINT:
                setSize(8);
                break;
            case Types.OTHER:
            case 1113:
            case 1114:
            case 1117:
                setType(Types.BLOB);
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case 1132:
            case 1133:
            case 1134:
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.SQLXML:
                setSize(20);
                break;
            // Binary and character columns keep the size copied from the descriptor.
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.CHAR:
            case Types.VARCHAR:
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Without an owner format, a negative scale skips the scale, size and default
                // setup below.
                if (owner.format == null) {
                    if (getScale() < 0)
                        break;
                }

                // Example with a format: precision 7 and scale 2 give size 9; precision 7 and
                // scale 0 or less give scale 0 and size 8; a scale of 9 above precision 7 is cut
                // to 7, giving size 9.
                if (getScale() <= 0) {
                    setScale(0);
                    if (owner.format != null) {
                        setSize(getPrecision() + 1);
                    }
                } else {
                    if (getScale() > getPrecision())
                        setScale(getPrecision());

                    if (owner.format != null) {
                        setSize(getPrecision() + 2);
                    }
                }

                // A String value is a default still to be parsed, so it goes to initColumn as text
                // and is cleared from the value.
                String defaultVal = null;

                if (getValue() instanceof String) {
                    defaultVal = (String) getValue();
                    setValue(null);
                }

                initColumn(this, getType(), defaultVal, owner);
                this.bytes = defaultBytes(this);
                break;
            case Types.FLOAT:
            case 1112:
                setType(Types.DOUBLE);
            case Types.DOUBLE:
                setSize(8);
                break;
            case Types.REAL:
                setSize(4);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // A result-set column takes its width from the size hints; a declared column that
                // already has a length keeps it.
                if (col instanceof ResultSetColumn) {
                    setFromTypeHint(this, getType(), ((ResultSetColumn) col)
                            .getSizeHints(), owner);
                } else if (getLength() <= 0) {
                    // a declared column (CREATE TABLE) without a size: the width of its text form
                    initColumn(this, getType(), (String) null, owner);
                }
                this.bytes = defaultBytes(this);
                break;
            default:
                throw SQLState.SQLException(getName() + " has an "
                        + "unsupported SQL type:" + getTypeName(), 139264);
        }

        // Turns the initial value into bytes of exactly getLength(): null yields default bytes,
        // and an unset value leaves bytes as built above.
        if (getValue() == null) {
            this.bytes = defaultBytes(this);
        } else if (!TypeChecker.isUnset(getValue())) {
            this.bytes = toBytes(this, getValue(), locale);
            // When toBytes hands back the value's own byte array, it is copied so later changes to
            // bytes do not reach the value.
            if (getValue() == this.bytes) {
                this.bytes = ArrayUtils.copyOf(this.bytes);
            }

            int inlen;
            switch (getType()) {
                case Types.BIT:
                case Types.CHAR:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.VARCHAR:
                case Types.BOOLEAN:
                case Types.DATE:
                case Types.TIME:
                    // Text types are cut or space-padded: with length 4, "abcdef" is stored as
                    // "abcd" and "ab" as "ab" plus two spaces.
                    if (this.bytes.length == getLength())
                        break;
                    if (this.bytes.length > getLength()) {
                        this.bytes = ArrayUtils.subArray(this.bytes, 0,
                                getLength());
                    } else {
                        inlen = this.bytes.length;
                        this.bytes = ArrayUtils.resize(this.bytes, 0,
                                this.bytes.length, getLength());
                        for (int i = inlen; i < this.bytes.length; i++) {
                            this.bytes[i] = 32;
                        }
                    }
                    break;
                // Binary, numeric and timestamp bytes are cut or resized to the length, with no
                // space fill.
                case Types.BIGINT:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.INTEGER:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.TIMESTAMP:
                    if (this.bytes.length == getLength())
                        break;
                    if (this.bytes.length > getLength()) {
                        this.bytes = ArrayUtils.subArray(this.bytes, 0,
                                getLength());
                    } else {
                        this.bytes = ArrayUtils.resize(this.bytes, 0,
                                this.bytes.length, getLength());
                    }
                    break;
                // Long and LOB bytes are not sized; unless they are PASCAL_MARKER they also become
                // the value, and the row set searches records for these bytes as the value's
                // terminator.
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case 1132:
                case 1133:
                case 1134:
                case Types.JAVA_OBJECT:
                case Types.ARRAY:
                case Types.BLOB:
                case Types.CLOB:
                case Types.SQLXML:
                    if (this.bytes == PASCAL_MARKER) {
                        break;
                    }

                    setValue(this.bytes);
                    break;
            }

        }
    }

    /**
     * Runs the base copy, then, for another FixedWidthColumn, also takes its offset, marker flag,
     * declared length and the same bytes array by reference.
     */
    public void copyFrom(ColumnDescriptor col) {
        super.copyFrom(col);
        if (col instanceof FixedWidthColumn) {
            FixedWidthColumn fixCol = (FixedWidthColumn) col;
            this.offset = fixCol.offset;
            this.pascalStyle = fixCol.pascalStyle;
            this.bytes = fixCol.bytes;
            this.declaredLength = fixCol.declaredLength;
        }
    }

    /**
     * Sets type, size and default bytes from a result set's hints, using hints[0] as length or
     * precision and hints[1] as scale.
     */
    protected static final void setFromTypeHint(FixedWidthColumn col, int type,
                                                int[] hints, ColumnList owner) throws SQLException {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                col.setType(type);
                col.setSize(1);
                col.bytes = defaultBytes(col);
                break;
            case Types.DOUBLE:
                // a double with a usable scale hint is kept as a numeric
                if (hints != null && hints[1] > 0 && hints[0] > hints[1] + 1) {
                    // Example: hints {10, 2} pass since 10 > 3, so the column becomes
                    // NUMERIC(10,2) with size 10; hints {3, 2} or a zero scale fall through below.
                    col.setType(Types.NUMERIC);
                    col.setPrecision(hints[0]);
                    col.setScale(hints[1]);
                    col.setSize(hints[0]);
                    col.bytes = defaultBytes(col);
                    break;
                }
            // Also reached by fall-through from DOUBLE when the hints do not qualify; the type
            // then stays DOUBLE and gets 8 bytes, as only INTEGER gets 4.
            case Types.BIGINT:
            case Types.INTEGER:
                col.setType(type);
                col.setSize(type == Types.INTEGER ? 4 : 8);
                col.bytes = defaultBytes(col);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                col.setType(type);
                // Without hints, or without a positive scale that leaves room (hints[0] > hints[1]
                // + 1), the descriptor's precision and scale stay.
                if (hints != null) {
                    if (hints[1] > 0 && hints[0] > hints[1] + 1) {
                        col.setSize(hints[0]);

                        col.setScale(hints[1]);

                        col.setPrecision(hints[0]);
                    }
                }
                initColumn((BaseColumn) col, type, (String) null,
                        (ExportFormat) owner);
                col.bytes = defaultBytes(col);
                break;
            // VARCHAR needs hints: hints[0] is read without a null check and becomes the size.
            case Types.VARCHAR:
                col.setType(type);
                col.setSize(hints[0]);
                col.bytes = defaultBytes(col);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                col.setType(type);
                initColumn((BaseColumn) col, type, (String) null,
                        (ExportFormat) owner);
                col.bytes = defaultBytes(col);
                break;
        }
        // Any type not listed passes the switch unchanged; only declaredLength is set.
        if (hints != null)
            col.declaredLength = hints[0];
    }

    /**
     * Builds the null pattern for a slot of getLength() bytes: spaces for text, decimal and
     * date/time types, a leading -128 then zero bytes for binary numbers, and all zero bytes for
     * binary and variable types; other types throw.
     */
    protected static final byte[] defaultBytes(FixedWidthColumn col)
            throws SQLException {
        byte[] result =
                new byte[col.getLength()];

        switch (col.getType()) {
            case Types.BIT:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.BOOLEAN:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                for (int i = 0; i < result.length; i++) {
                    result[i] = 32;
                }
                break;

            // a leading -128 marks a null number
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.REAL:
            case Types.DOUBLE:
                result[0] =
                        -128;
                break;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case 1132:
            case 1133:
            case 1134:
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.SQLXML:
                break;
            default:
                throw SQLState.SQLException(col.getName() + " has an "
                        + "unsupported SQL type:" + col.getTypeName(), 139264);
        }

        return result;
    }


    /**
     * Encodes value with toBytes and copies it into the destWidth-byte slot at destPos, cut or
     * padded as copyBytes does.
     */
    protected static final void writeValue(byte[] buffer, int destPos,
                                           int destWidth, FixedWidthColumn col, Object value, String lang)
            throws SQLException {
        byte[] valueBytes = toBytes(col, value, lang);
        copyBytes(buffer, destPos, destWidth, col, valueBytes, 0,
                valueBytes.length);
    }

    protected static final void copyBytes(byte[] dst, int pos,
                                          int destWidth, FixedWidthColumn col, byte[] src, int srcPos,
                                          int srcLength) throws SQLException {
        // A source at least as long as the slot is cut to destWidth bytes; a shorter one is copied
        // and the rest of the slot is padded.
        if (srcLength >= destWidth) {
            System.arraycopy(src, srcPos, dst, pos, destWidth);
        } else {
            System.arraycopy(src, srcPos, dst, pos, srcLength);

            int pad = 0;
            // Pad byte: space for text, decimal, boolean and date/time types, 0 for numbers and
            // binary types; LOB types throw after the copy. Example: a CHAR slot of 5 given "ab"
            // becomes "ab" and three spaces.
            switch (col.getType()) {
                case Types.BIT:
                case Types.CHAR:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.VARCHAR:
                case Types.BOOLEAN:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    pad = 32;
                    break;
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case 1132:
                case 1133:
                case 1134:
                case Types.JAVA_OBJECT:
                case Types.ARRAY:
                case Types.BLOB:
                case Types.CLOB:
                case Types.SQLXML:
                    throw SQLState.SQLException(
                            "Inner error for lob column", 139264);
            }

            for (int i = srcLength; i < destWidth; i++)
                dst[pos + i] = (byte) pad;
        }
    }

    /**
     * When the value is null or is the bytes array itself, the stored bytes are copied as they are
     * and must be at least width long; otherwise the value is coerced for the given row and then
     * encoded.
     */
    protected static final void writeFromSource(byte[] dst, int pos, int width,
                                                FixedWidthColumn col, int row, String lang) throws SQLException {
        if (col.getValue() == null || col.getValue() == col.bytes) {
            System.arraycopy(col.bytes, 0, dst, pos, width);
        } else {
            Object obj = TypeChecker.coerce(col.getValue(), row, lang);
            writeValue(dst, pos, width, col, obj, lang);
        }
    }

    /**
     * Encodes a value in the column's storage form; a byte[] is returned as it is, so callers must
     * not change it, and null gives default bytes.
     */
    private static final byte[] toBytes(FixedWidthColumn col, Object value,
                                        String lang) throws SQLException {
        byte[] result;
        if (value == null) {
            result = defaultBytes(col);
        } else if (value instanceof byte[]) {
            result = (byte[]) value;
        } else {
            BigDecimal bigDecimal;
            switch (col.getType()) {
                case Types.BIT:
                case Types.BOOLEAN:
                    // BIT and BOOLEAN store one ASCII letter, T for true and F for false, as
                    // ValueConverter.isTrue decides.
                    result = new byte[1];
                    if (ValueConverter.isTrue(value, lang)) {
                        result[0] = 84;
                    }
                    else {
                        result[0] = 70;
                    }

                    break;
                case Types.BIGINT:
                    result = ByteCodec.longToBytes(ValueConverter
                            .toLong(value, lang));
                    break;
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                    // Encoding any long value marks the column pascalStyle, whether or not the
                    // marker is returned.
                    col.pascalStyle = true;
                    if (value instanceof String
                            && "pascalstring".equalsIgnoreCase((String) value)) {
                        result = PASCAL_MARKER;
                        break;
                    }
                    result = ValueConverter.toByteArray(value, lang);
                    break;
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.CHAR:
                case Types.VARCHAR:
                    result = ValueConverter.toByteArray(value, lang);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // With a non-negative scale the value is converted at that scale;
                    // DecimalFormatter renders it into getLength() bytes and returns null when it
                    // does not fit, which becomes an overflow error.
                    bigDecimal = null;
                    if (col.getScale() >= 0) {
                        bigDecimal = ValueConverter.toDecimal(value,
                                col.getScale(), lang);
                    } else {
                        bigDecimal = ValueConverter.toBigDecimal(value, lang);
                    }

                    result = DecimalFormatter.format(bigDecimal,
                            col.getLength(), false);
                    if (result == null) {
                        throw SQLState.SQLException("Overflow Error: "
                                + "Can't set " + col.getName() + " with " + value
                                + "!", 139264);
                    }
                    break;
                case Types.INTEGER:
                    result = ByteCodec.intToBytes(ValueConverter.toInt(
                            value, lang));
                    break;
                case Types.REAL:
                    // REAL is stored as the 4-byte raw bits of the float.
                    result = ByteCodec.intToBytes(Float.floatToIntBits(
                            ValueConverter.toFloat(value, lang)));
                    break;
                case Types.DOUBLE:
                    // DOUBLE goes through convertValue to a Number, and its bits are stored as 8
                    // bytes.
                    result = ByteCodec.longToBytes(ValueConverter
                            .doubleBits(((Number) BaseColumn.convertValue(
                                    value, col, lang)).doubleValue()));
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Date and time types are stored as the text convertValue produces, encoded by
                    // getBytes() in the platform default charset.
                    result = ((String) BaseColumn.convertValue(value, col,
                            lang)).getBytes();
                    break;
                default:
                    throw SQLState.SQLException(col.getName()
                            + " has an unsupported SQL type.", 139264);
            }
        }
        return result;
    }

    /**
     * Tells whether a slot still holds the column's null pattern; decodeValue returns null for
     * such a slot.
     */
    protected static final boolean isBlank(byte[] data, int pos,
                                           int width, FixedWidthColumn col) {
        int blankByte = 0;
        switch (col.getType()) {
            case Types.BIT:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.BOOLEAN:
                // Text, decimal and boolean slots are blank when every byte is a space.
                blankByte = 32;
                break;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.REAL:
            case Types.DOUBLE:
                // Binary numbers are blank only as -128 followed by zero bytes, the pattern
                // defaultBytes writes; blankByte is still 0 here.
                if (data[pos] == -128) {
                    for (int i = 1; i < width; i++) {
                        if (data[pos + i] != blankByte)
                            return false;
                    }
                    return true;
                }
                return false;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case 1132:
            case 1133:
            case 1134:
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.SQLXML:
                // A variable slot with length byte 0 is null unless the next byte is a space,
                // which marks an empty value (see FixedWidthRowSet.writeColumn). A slot one byte
                // wide has no next byte: the byte after it is the next column's or the status byte.
                return (data[pos] == 0 && (width < 2 || data[pos + 1] != 32));
            // BINARY slots are blank when every byte is zero.
            case Types.BINARY:
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Date and time slots are blank when they equal the column's bytes, its default or
                // initial contents.
                return (ArrayUtils.compare(col.bytes, data,
                        pos, width) == 0);
            default:
                return false;
        }
        for (int i = 0; i < width; i++) {
            if (data[pos + i] != blankByte)
                return false;
        }
        return true;
    }


    /**
     * CHAR and BINARY return their raw slot bytes before the blank test, so they never decode to
     * null.
     */
    protected static final Object decodeValue(byte[] b, int pos, int width,
                                              FixedWidthColumn col, int colSystemType, String lang)
            throws SQLException {
        int valueLen;
        long length;
        switch (col.getType()) {
            case Types.BINARY:
            case Types.CHAR:
                return ArrayUtils.subArray(b, pos, width);
        }

        if (isBlank(b, pos, width, col)) {
            return null;
        }
        switch (col.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                // A space means null; T, Y, t or y mean true; any other byte means false.
                return (b[pos] == 32) ? null : (
                        (b[pos] == 84 || b[pos] == 89 || b[pos] == 116 || b[pos] == 121) ?
                                Boolean.TRUE : Boolean.FALSE);
            case Types.BIGINT:
                length = ByteCodec.readLongBE(b, pos, width);
                // A decoded Long.MIN_VALUE is also read as null, as INTEGER and REAL below treat
                // Integer.MIN_VALUE.
                return (length == Long.MIN_VALUE) ? null : ValueConverter.boxLong(length);
            case Types.VARBINARY:
                return DecimalFormatter.readText(b, pos, width, (byte) 0, 32);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Decimal and date/time fields are stored as text, so they are decoded with lang
                // and then converted to the column's type.
                String text = TextDecoder.decode(b, pos, width, lang);
                return BaseColumn.convertValue(text, col, lang);
            case Types.INTEGER:
                valueLen = ByteCodec.readIntBE(b, pos, width);
                return (valueLen == Integer.MIN_VALUE) ? null : ValueConverter.boxInt(valueLen);
            case Types.REAL:
                valueLen = ByteCodec.readIntBE(b, pos, width);
                return (valueLen == Integer.MIN_VALUE) ? null : new Float(Float.intBitsToFloat(valueLen));
            case Types.DOUBLE:
                length = ByteCodec.readLongBE(b, pos, width);
                return (length == Long.MIN_VALUE) ? null : ValueConverter.doubleFromBits(length);
            case Types.VARCHAR:
                // With bit 0 of colSystemType set, VARCHAR returns the raw bytes; otherwise text
                // is read with a space byte and colSystemType passed to readText.
                if ((colSystemType & 0x1) != 0)
                    return ArrayUtils.subArray(b, pos, width);
                return DecimalFormatter.readText(b, pos, width, (byte) 32,
                        colSystemType);
        }
        // A non-blank field of a type with no decode rule, such as LONGVARCHAR, throws.
        throw SQLState.SQLException(col.getName() + " has an "
                + "unsupported SQL type:" + col.getTypeName(), 139264);
    }


    /** decodeValue under the name the CSV table gives it (a field's bytes to its value). */
    protected static final Object parseValue(byte[] b, int pos, int width,
                                             FixedWidthColumn col, int colSystemType, String lang)
            throws SQLException {
        return decodeValue(b, pos, width, col, colSystemType, lang);
    }


    /**
     * Columns are equal when name (ignoring case), pascalStyle, variable-length state, offset and
     * flags match and ValueConverter.equalBytes accepts both bytes arrays; any other object is
     * unequal.
     */
    public final boolean equals(Object other) {
        if (other instanceof FixedWidthColumn) {
            FixedWidthColumn col = (FixedWidthColumn) other;
            if (!(getName().equalsIgnoreCase(col.getName())))
                return false;
            if (this.pascalStyle != col.pascalStyle)
                return false;
            if (isVariableLength() != col.isVariableLength())
                return false;
            if (this.offset != col.offset)
                return false;
            if (getFlags() != col.getFlags())
                return false;
            return ValueConverter.equalBytes(this.bytes, col.bytes, false);
        }
        return false;
    }
}
