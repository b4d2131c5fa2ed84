package com.dorlafen.aggregate;

import com.dorlafen.global.ValueConverter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Typed values in fixed-width slots of a row buffer (the row cache of aggregate.BinaryWriter and
 * the partial values of AggregateFunction), in a form whose unsigned bytes sort as the values do.
 * A slot is one marker byte, 0 for SQL NULL and 1 for a value, then the value bytes (len - 1):
 * integers and the SQL date/time types as a long of 8 bytes with the sign bit flipped, the other
 * numbers as the 8 bytes of a double (all bits flipped when negative, else the sign bit), BIT/
 * BOOLEAN as one byte, binary values as they are and text in the charset; both padded with zeros
 * and cut at the slot's end. So NULL sorts first, and a read gives text and binary values without
 * their trailing zero bytes.
 */
public final class SortableValueCodec {

    private SortableValueCodec() {
    }

    /** The value bytes of a value of the type (no marker byte), as a slot would hold them. */
    public static byte[] encode(int sqlType, Object value, String charset) throws SQLException {
        if (value == null)
            return new byte[0];
        switch (kind(sqlType)) {
        case 'L':
            return longBytes(ValueConverter.toLong(value, charset) ^ Long.MIN_VALUE);
        case 'T':
            return longBytes(millis(sqlType, value, charset) ^ Long.MIN_VALUE);
        case 'D':
            return longBytes(sortableDouble(ValueConverter.toDouble(value, charset, null)));
        case 'B':
            return new byte[] { (byte) (ValueConverter.toBoolean(value, charset) ? 1 : 0) };
        case 'X':
            return ValueConverter.toBytes(value, charset);
        default:
            return textBytes(ValueConverter.toText(value, charset), charset);
        }
    }

    /** Writes the value into the slot buffer[offset .. offset + length). */
    public static void write(int sqlType, Object value, byte[] buffer, int offset, int length,
            String charset) throws SQLException {
        java.util.Arrays.fill(buffer, offset, offset + length, (byte) 0);
        if (value == null || length <= 0)
            return;
        buffer[offset] = 1;
        byte[] bytes = encode(sqlType, value, charset);
        int room = length - 1;
        if (bytes.length > room && fixed(sqlType))
            throw new SQLException("A slot of " + length + " bytes can't hold a value of type "
                    + sqlType, null, 393216);
        System.arraycopy(bytes, 0, buffer, offset + 1, Math.min(room, bytes.length));
    }

    /** Reads the value of the slot buffer[offset .. offset + length); null for a NULL slot. */
    public static Object read(int sqlType, byte[] buffer, int offset, int length, String charset)
            throws SQLException {
        if (length <= 0 || buffer[offset] == 0)
            return null;
        int start = offset + 1;
        switch (kind(sqlType)) {
        case 'L': {
            long v = readLong(buffer, start) ^ Long.MIN_VALUE;
            switch (sqlType) {
            case Types.BIGINT:
                return Long.valueOf(v);
            default:
                return Integer.valueOf((int) v);
            }
        }
        case 'T': {
            long v = readLong(buffer, start) ^ Long.MIN_VALUE;
            switch (sqlType) {
            case Types.DATE:
                return new java.sql.Date(v);
            case Types.TIME:
                return new java.sql.Time(v);
            default:
                return new java.sql.Timestamp(v);
            }
        }
        case 'D': {
            long bits = readLong(buffer, start);
            double d = Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
            if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
                return BigDecimal.valueOf(d);
            if (sqlType == Types.REAL)
                return Float.valueOf((float) d);
            return Double.valueOf(d);
        }
        case 'B':
            return Boolean.valueOf(buffer[start] != 0);
        case 'X': {
            byte[] b = new byte[trimmed(buffer, start, offset + length) - start];
            System.arraycopy(buffer, start, b, 0, b.length);
            return b;
        }
        default: {
            int end = trimmed(buffer, start, offset + length);
            try {
                return charset == null ? new String(buffer, start, end - start, "UTF-8")
                        : new String(buffer, start, end - start, charset);
            } catch (UnsupportedEncodingException e) {
                throw new SQLException(e.getMessage(), null, 393216);
            }
        }
        }
    }

    /**
     * write for an aggregate's slot (AggregateFunction's partial values): a DECIMAL's scale (its
     * number's: an Integer's is 0), which the double drops, is kept in the two bytes after it (a
     * mark and the scale), for readScaled.
     */
    public static void writeScaled(int sqlType, Object value, byte[] buffer, int offset, int length,
            String charset) throws SQLException {
        write(sqlType, value, buffer, offset, length, charset);
        if (value instanceof Number && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && length > 10) {
            buffer[offset + 9] = 1;
            buffer[offset + 10] = (byte) ValueConverter.toBigDecimal(value, charset).scale();
        }
    }

    /** read of a slot written by writeScaled: a DECIMAL takes back its scale. */
    public static Object readScaled(int sqlType, byte[] buffer, int offset, int length, String charset)
            throws SQLException {
        Object value = read(sqlType, buffer, offset, length, charset);
        if (value instanceof BigDecimal && length > 10 && buffer[offset + 9] == 1)
            value = ((BigDecimal) value).setScale(buffer[offset + 10], java.math.RoundingMode.HALF_UP);
        return value;
    }

    /** L integer, T date/time, D other number, B boolean, X binary, C text (and the rest). */
    private static char kind(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return 'L';
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return 'T';
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 'D';
        case Types.BIT:
        case Types.BOOLEAN:
            return 'B';
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return 'X';
        default:
            return 'C';
        }
    }

    /** Whether a value of the type must fit whole (a cut number or date would be another value). */
    private static boolean fixed(int sqlType) {
        char k = kind(sqlType);
        return k == 'L' || k == 'T' || k == 'D' || k == 'B';
    }

    private static long millis(int sqlType, Object value, String charset) throws SQLException {
        if (value instanceof java.util.Date)
            return ((java.util.Date) value).getTime();
        if (sqlType == Types.DATE)
            return ValueConverter.toDate(value, charset).getTime();
        return ValueConverter.toTimestamp(value, charset).getTime();
    }

    /** A double's bits turned so that unsigned byte order is numeric order. */
    private static long sortableDouble(double d) {
        if (d == 0.0d)
            d = 0.0d; // -0.0 sorts as 0.0
        long bits = Double.doubleToLongBits(d);
        return bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
    }

    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    private static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }

    private static byte[] textBytes(String s, String charset) throws SQLException {
        try {
            return charset == null ? s.getBytes("UTF-8") : s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage(), null, 393216);
        }
    }

    private static int trimmed(byte[] b, int start, int end) {
        while (end > start && b[end - 1] == 0)
            end--;
        return end;
    }
}
