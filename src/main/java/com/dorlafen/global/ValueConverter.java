package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversions between the engine's Java values and the SQL types. A value may arrive as a
 * Number, Boolean, String, char[], byte[] (text in the column's charset), java.util.Date or
 * Character; the charset argument names the encoding of byte[] text (null: the platform
 * default). A value that has no form in the target type raises SQLSTATE 22018.
 */
public class ValueConverter {

    private static final int INVALID_CAST = 0x22018;

    protected ValueConverter() {
    }

    // ------------------------------------------------------------------ boxing

    public static Integer valueOf(int v) {
        return Integer.valueOf(v);
    }

    public static Long valueOf(long v) {
        return Long.valueOf(v);
    }

    public static Double valueOf(double v) {
        return Double.valueOf(v);
    }

    public static Boolean valueOf(boolean v) {
        return Boolean.valueOf(v);
    }

    /** The double whose IEEE bits are given. */
    public static Double bitsToDouble(long bits) {
        return Double.valueOf(Double.longBitsToDouble(bits));
    }

    /** The float whose IEEE bits are the low 32 bits given. */
    public static Float bitsToFloat(long bits) {
        return Float.valueOf(Float.intBitsToFloat((int) bits));
    }

    public static long doubleToBits(double d) {
        return Double.doubleToLongBits(d);
    }

    // ------------------------------------------------------------------ text

    /**
     * The text of a value: byte[] is decoded in charset, char[] taken as is, null stays null, a
     * JSON object or array (its members or elements, or an object's one member) its JSON text,
     * anything else by toString.
     */
    public static String toStringValue(Object v, String charset) {
        if (v == null)
            return null;
        if (v instanceof String)
            return (String) v;
        if (v instanceof byte[])
            return decode((byte[]) v, charset);
        if (v instanceof char[])
            return new String((char[]) v);
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        if (v instanceof AbstractValueList && ((AbstractValueList) v).getFormatMode() >= 31 && ((AbstractValueList) v).getFormatMode() <= 35
                || v instanceof ElementNode && ((ElementNode) v).getType() == 35)
            return jsonText(v);
        return v.toString();
    }

    /**
     * JsonXmlWriter's text of a JSON object's members (pairs) or an array's elements, bracketed:
     * braces for an object's one member or a list of an object's kind (31, 32).
     */
    private static String jsonText(Object v) {
        byte kind = v instanceof AbstractValueList ? ((AbstractValueList) v).getFormatMode() : 31;
        boolean object = kind == 31 || kind == 32;
        CharArrayBuffer out = new CharArrayBuffer();
        out.appendChar(object ? '{' : '[');
        try {
            JsonXmlWriter.writeValue((byte) (object ? 31 : 33), null, out, v, null);
        } catch (SQLException e) {
            throw new Error(e.getMessage());
        }
        out.appendChar(object ? '}' : ']');
        return out.toString();
    }

    public static String fromChars(char[] c) {
        return c == null ? null : new String(c);
    }

    /**
     * The bytes of a value's text in charset; byte[] is returned as it is, a Blob or stream is
     * read whole. A Blob or stream that can't be read fails here.
     */
    public static byte[] toBytes(Object v, String charset) throws SQLException {
        if (v instanceof java.sql.Blob) {
            java.sql.Blob b = (java.sql.Blob) v;
            long n = b.length();
            if (n > Integer.MAX_VALUE)
                throw SQLState.SQLException("Can't convert a Blob of " + n + " bytes to binary.", INVALID_CAST);
            return b.getBytes(1, (int) n);
        }
        if (v instanceof InputStream) {
            try {
                InputStream in = (InputStream) v;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                return out.toByteArray();
            } catch (IOException e) {
                throw SQLState.SQLException(e, 0x60000);
            }
        }
        if (v instanceof java.sql.Clob || v instanceof java.io.Reader)
            return encode(asString(v, charset), charset);
        return bytesOf(v, charset);
    }

    /** The bytes of a value's text in charset; byte[] is returned as it is. */
    private static byte[] bytesOf(Object v, String charset) {
        if (v == null)
            return null;
        if (v instanceof byte[])
            return (byte[]) v;
        return encode(toStringValue(v, charset), charset);
    }

    private static String decode(byte[] b, String charset) {
        if (charset == null)
            return new String(b);
        try {
            return new String(b, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** The bytes of text in charset (the platform default for null or an unknown name); null for null. */
    public static byte[] encode(String s, String charset) {
        if (s == null)
            return null;
        if (charset == null)
            return s.getBytes();
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** Whether v is null, blank text or an empty array. */
    public static boolean isEmpty(Object v, String charset) {
        if (v == null)
            return true;
        if (v instanceof byte[])
            return ((byte[]) v).length == 0 || toStringValue(v, charset).trim().length() == 0;
        if (v instanceof char[] || v instanceof String)
            return toStringValue(v, charset).trim().length() == 0;
        return false;
    }

    // ------------------------------------------------------------------ numbers

    private static SQLException invalid(Object v, String target) {
        return SQLState.SQLException("Can't convert " + v.getClass().getName() + " value " + quoted(v)
                + " to " + target + ".", INVALID_CAST);
    }

    private static String quoted(Object v) {
        if (v instanceof byte[] || v instanceof char[])
            return "'" + toStringValue(v, null) + "'";
        return "'" + v + "'";
    }

    /**
     * The number a value stands for: Numbers as they are, booleans as 1/0, dates as their
     * milliseconds, text parsed (trimmed) as an exact decimal. Null stays null.
     */
    public static Number toNumber(Object v, String charset) throws SQLException {
        if (v == null || v instanceof Number)
            return (Number) v;
        if (v instanceof Boolean)
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        if (v instanceof java.util.Date)
            return Long.valueOf(((java.util.Date) v).getTime());
        if (v instanceof Character)
            return Integer.valueOf(((Character) v).charValue());
        String s = toStringValue(v, charset).trim();
        if (s.length() == 0)
            return null;
        try {
            return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            if (s.equalsIgnoreCase("true"))
                return Integer.valueOf(1);
            if (s.equalsIgnoreCase("false"))
                return Integer.valueOf(0);
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                throw invalid(v, "a number");
            }
        }
    }

    public static int toInt(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        if (n != null && (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE))
            throw invalid(v, "an integer");
        return n == null ? 0 : n.intValue();
    }

    public static long toLong(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        return n == null ? 0L : n.longValue();
    }

    public static short toShort(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        return n == null ? 0 : n.shortValue();
    }

    public static byte toByte(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        return n == null ? 0 : n.byteValue();
    }

    public static float toFloat(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        return n == null ? 0f : n.floatValue();
    }

    /** The double of a value; format (a java.text.NumberFormat, or null) parses text. */
    public static double toDouble(Object v, String charset, Object format) throws SQLException {
        if (format instanceof java.text.NumberFormat && (v instanceof String || v instanceof byte[] || v instanceof char[])) {
            String s = toStringValue(v, charset).trim();
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Number parsed = ((java.text.NumberFormat) format).parse(s, pos);
            if (parsed == null || pos.getIndex() != s.length())
                throw invalid(v, "a double");
            return parsed.doubleValue();
        }
        Number n = toNumber(v, charset);
        return n == null ? 0d : n.doubleValue();
    }

    public static BigDecimal toBigDecimal(Object v, String charset) throws SQLException {
        Number n = toNumber(v, charset);
        if (n == null || n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger) n);
        if (n instanceof Double || n instanceof Float)
            return BigDecimal.valueOf(n.doubleValue());
        return BigDecimal.valueOf(n.longValue());
    }

    /** toBigDecimal rounded half-up to scale digits after the point. */
    public static BigDecimal toBigDecimal(Object v, int scale, String charset) throws SQLException {
        BigDecimal d = toBigDecimal(v, charset);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigInteger toBigInteger(Object v, String charset) throws SQLException {
        BigDecimal d = toBigDecimal(v, charset);
        return d == null ? null : d.toBigInteger();
    }

    /**
     * Booleans as they are; numbers are true when not zero; text is true for "true", "t", "y",
     * "yes", "on" or a non-zero number. Null is false.
     */
    public static boolean toBoolean(Object v, String charset) throws SQLException {
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = toStringValue(v, charset).trim();
        if (s.length() == 0)
            return false;
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y")
                || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("n")
                || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
            return false;
        Number n = toNumber(s, charset);
        return n != null && n.doubleValue() != 0;
    }

    // ------------------------------------------------------------------ dates

    /**
     * The milliseconds of a date value: dates as they are, numbers as milliseconds, text in the
     * JDBC escape forms (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss[.f]) or through format (a
     * java.text.DateFormat) when one is given. Null for null.
     */
    private static Long toMillis(Object v, String charset, Object format) throws SQLException {
        if (v == null)
            return null;
        if (v instanceof java.util.Date)
            return Long.valueOf(((java.util.Date) v).getTime());
        if (v instanceof Calendar)
            return Long.valueOf(((Calendar) v).getTimeInMillis());
        if (v instanceof Number)
            return Long.valueOf(((Number) v).longValue());
        String s = toStringValue(v, charset).trim();
        if (s.length() == 0)
            return null;
        if (format instanceof DateFormat) {
            try {
                return Long.valueOf(((DateFormat) format).parse(s).getTime());
            } catch (ParseException e) {
                throw invalid(v, "a date");
            }
        }
        try {
            if (s.indexOf(' ') > 0 || s.indexOf('T') == 10)
                return Long.valueOf(Timestamp.valueOf(s.replace('T', ' ')).getTime());
            if (s.indexOf('-') > 0)
                return Long.valueOf(java.sql.Date.valueOf(s).getTime());
            if (s.indexOf(':') > 0)
                return Long.valueOf(Time.valueOf(s).getTime());
        } catch (IllegalArgumentException e) {
            throw invalid(v, "a date");
        }
        throw invalid(v, "a date");
    }

    public static java.sql.Date toDate(Object v, String charset) throws SQLException {
        return toDate(v, charset, null);
    }

    public static java.sql.Date toDate(Object v, String charset, Object format) throws SQLException {
        if (v instanceof java.sql.Date)
            return (java.sql.Date) v;
        Long ms = toMillis(v, charset, format);
        return ms == null ? null : new java.sql.Date(ms.longValue());
    }

    public static Time toTime(Object v, String charset, Object format) throws SQLException {
        if (v instanceof Time)
            return (Time) v;
        Long ms = toMillis(v, charset, format);
        return ms == null ? null : new Time(ms.longValue());
    }

    public static Timestamp toTimestamp(Object v, String charset) throws SQLException {
        return toTimestamp(v, charset, null);
    }

    public static Timestamp toTimestamp(Object v, String charset, Object format) throws SQLException {
        if (v instanceof Timestamp)
            return (Timestamp) v;
        Long ms = toMillis(v, charset, format);
        return ms == null ? null : new Timestamp(ms.longValue());
    }

    /**
     * The value as a date whose fields are read in the calendar's time zone when adjust is set
     * (JDBC getDate(int, Calendar)): the wall-clock time is kept and moved from the default zone
     * to cal's zone.
     */
    public static java.sql.Date toDate(Object v, Calendar cal, String charset, Object format, boolean adjust)
            throws SQLException {
        Long ms = toMillis(v, charset, format);
        return ms == null ? null : new java.sql.Date(shift(ms.longValue(), cal, adjust));
    }

    public static Time toTime(Object v, Calendar cal, String charset, Object format, boolean adjust)
            throws SQLException {
        Long ms = toMillis(v, charset, format);
        return ms == null ? null : new Time(shift(ms.longValue(), cal, adjust));
    }

    public static Timestamp toTimestamp(Object v, Calendar cal, String charset, Object format, boolean adjust)
            throws SQLException {
        Long ms = toMillis(v, charset, format);
        if (ms == null)
            return null;
        Timestamp t = new Timestamp(shift(ms.longValue(), cal, adjust));
        if (v instanceof Timestamp)
            t.setNanos(((Timestamp) v).getNanos());
        return t;
    }

    private static long shift(long ms, Calendar cal, boolean adjust) {
        if (cal == null || !adjust)
            return ms;
        TimeZone from = TimeZone.getDefault();
        TimeZone to = cal.getTimeZone();
        return ms + from.getOffset(ms) - to.getOffset(ms);
    }

    // ------------------------------------------------------------------ comparison and copies

    /**
     * Whether two values are equal: nulls only to nulls, numbers by value, text (also byte[] and
     * char[] text) optionally ignoring case, other arrays element by element.
     */
    public static boolean valuesEqual(Object a, Object b, boolean ignoreCase) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof Number && b instanceof Number)
            return ArrayUtils.compareValues(a, b) == 0;
        if (a instanceof byte[] && b instanceof byte[] && !ignoreCase)
            return Arrays.equals((byte[]) a, (byte[]) b);
        if (isText(a) && isText(b)) {
            String x = toStringValue(a, null), y = toStringValue(b, null);
            return ignoreCase ? x.equalsIgnoreCase(y) : x.equals(y);
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a, y = (Object[]) b;
            if (x.length != y.length)
                return false;
            for (int i = 0; i < x.length; i++)
                if (!valuesEqual(x[i], y[i], ignoreCase))
                    return false;
            return true;
        }
        // A dotted name (ColumnSource) equals its joined text, as the name maps key type names.
        if (a instanceof ColumnSource)
            return ((ColumnSource) a).matches(b, ignoreCase);
        if (b instanceof ColumnSource)
            return ((ColumnSource) b).matches(a, ignoreCase);
        return a.equals(b);
    }

    private static boolean isText(Object v) {
        return v instanceof String || v instanceof char[] || v instanceof byte[] || v instanceof Character;
    }

    /**
     * A copy of a mutable value (arrays and dates) that can be changed without touching the
     * original; immutable values are returned as they are.
     */
    public static Object copyValue(Object v) {
        if (v instanceof byte[])
            return ((byte[]) v).clone();
        if (v instanceof char[])
            return ((char[]) v).clone();
        if (v instanceof int[])
            return ((int[]) v).clone();
        if (v instanceof Object[])
            return ((Object[]) v).clone();
        if (v instanceof Timestamp) {
            Timestamp t = new Timestamp(((Timestamp) v).getTime());
            t.setNanos(((Timestamp) v).getNanos());
            return t;
        }
        if (v instanceof java.util.Date)
            return ((java.util.Date) v).clone();
        if (v instanceof Copyable)
            return ((Copyable) v).clone();
        return v;
    }

    /** As copyValue, but arrays of objects and Duplicable values are copied all the way down. */
    public static Object deepCopyValue(Object v) {
        if (v instanceof Object[]) {
            Object[] a = ((Object[]) v).clone();
            for (int i = 0; i < a.length; i++)
                a[i] = deepCopyValue(a[i]);
            return a;
        }
        if (v instanceof Duplicable)
            return ((Duplicable) v).deepCopy();
        return copyValue(v);
    }

    /** The Java serialization of value; initialSize sizes the buffer. */
    public static byte[] serialize(Serializable value, int initialSize) throws SQLException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(value);
            oos.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw SQLState.SQLException("Can't serialize " + value.getClass().getName() + ": " + e.getMessage(), e,
                    INVALID_CAST);
        }
    }
    // ------------------------------------------------------------------ names callers use
    // The same conversions under the names the calling files give them.

    public static Integer toInteger(int v) {
        return valueOf(v);
    }

    public static Integer of(int v) {
        return valueOf(v);
    }

    public static Integer fromInt(int v) {
        return valueOf(v);
    }

    public static Integer integerOf(int v) {
        return valueOf(v);
    }

    public static Integer boxInt(int v) {
        return valueOf(v);
    }

    public static Integer toIntegerObject(int v) {
        return valueOf(v);
    }

    public static Long fromLong(long v) {
        return valueOf(v);
    }

    public static Long boxLong(long v) {
        return valueOf(v);
    }

    public static Long wrapLong(long v) {
        return valueOf(v);
    }

    public static Long toLongObject(long v) {
        return valueOf(v);
    }

    /** valuesEqual under AbstractTable's name. */
    public static boolean isEqual(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static Long toKey(long v) {
        return valueOf(v);
    }

    public static Long toRowId(long v) {
        return valueOf(v);
    }

    public static Double boxDouble(double v) {
        return valueOf(v);
    }

    public static Double doubleFromBits(long bits) {
        return bitsToDouble(bits);
    }

    /** The double whose IEEE bits are given (a long argument is always bits here). */
    public static Double toDouble(long bits) {
        return bitsToDouble(bits);
    }

    public static Float toFloat(long bits) {
        return bitsToFloat(bits);
    }

    public static Double toNumber(long bits) {
        return bitsToDouble(bits);
    }

    public static BigDecimal toDecimal(long v) {
        return BigDecimal.valueOf(v);
    }

    public static long toLongBits(double d) {
        return doubleToBits(d);
    }

    public static long doubleBits(double d) {
        return doubleToBits(d);
    }

    /**
     * The text of a value; a Clob or Reader is read whole, a Blob or stream decoded in charset.
     * One that can't be read fails here.
     */
    public static String asString(Object v, String charset) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob c = (java.sql.Clob) v;
            long n = c.length();
            if (n > Integer.MAX_VALUE)
                throw SQLState.SQLException("Can't convert a Clob of " + n + " characters to text.", INVALID_CAST);
            return c.getSubString(1, (int) n);
        }
        if (v instanceof java.io.Reader) {
            try {
                java.io.Reader in = (java.io.Reader) v;
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    sb.append(buf, 0, n);
                return sb.toString();
            } catch (IOException e) {
                throw SQLState.SQLException(e, 0x60000);
            }
        }
        if (v instanceof java.sql.Blob || v instanceof InputStream)
            return decode(toBytes(v, charset), charset);
        return toStringValue(v, charset);
    }

    public static String toStr(Object v, String charset) {
        return toStringValue(v, charset);
    }

    public static String toText(Object v, String charset) {
        if (v instanceof Object[])
            return arrayToString((Object[]) v, charset);
        return toStringValue(v, charset);
    }

    public static String toCharString(Object v, String charset) {
        return toStringValue(v, charset);
    }

    public static String convertToString(Object v, String charset) {
        return toStringValue(v, charset);
    }

    public static String asString(char[] c) {
        return fromChars(c);
    }

    public static String decodeBytes(char[] c) {
        return fromChars(c);
    }

    public static char[] toChars(Object v, String charset) {
        String s = toStringValue(v, charset);
        return s == null ? null : s.toCharArray();
    }

    /** The texts of the elements joined by ", ". */
    public static String arrayToString(Object[] values, String charset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(toStringValue(values[i], charset));
        }
        return sb.toString();
    }

    /** The class name of a value, for messages. */
    public static String typeName(Object v, String charset) {
        return v == null ? "null" : v.getClass().getName();
    }

    /** A key's bytes in hex, for messages. */
    public static String formatKey(byte[] key, String charset) {
        return key == null ? "null" : ArrayUtils.toHex(key);
    }

    /** A number's text without exponent (1E+3 gives 1000). */
    public static String toPlain(String number) {
        try {
            return new BigDecimal(number).toPlainString();
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * The text of v read in charset; null gives the second argument itself (the text that stands
     * for null).
     */
    public static String format(Object v, String charset) {
        return v == null ? charset : toStringValue(v, charset);
    }

    /** The text's bytes in charset. */
    public static byte[] convert(String text, String charset) {
        return text == null ? null : encode(text, charset);
    }

    public static byte[] encodeString(String s, String charset) {
        return bytesOf(s, charset);
    }

    public static byte[] encodeValue(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static byte[] toByteArray(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static byte[] asBytes(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static byte[] convertToBytes(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static InputStream toBinaryStream(Object v, String charset) throws SQLException {
        byte[] b = toBytes(v, charset);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public static boolean isEmptyValue(Object v, String charset) {
        return isEmpty(v, charset);
    }

    public static int asInt(Object v, String charset) throws SQLException {
        return toInt(v, charset);
    }

    public static int parseInt(byte[] v, String charset) throws SQLException {
        return toInt(v, charset);
    }

    public static long parseLong(byte[] v, String charset) throws SQLException {
        return toLong(v, charset);
    }

    public static float parseFloat(byte[] v, String charset) throws SQLException {
        return toFloat(v, charset);
    }

    public static float asFloat(Object v, String charset) throws SQLException {
        return toFloat(v, charset);
    }

    public static double asDouble(Object v, String charset, Object format) throws SQLException {
        return toDouble(v, charset, format);
    }

    public static Number parseNumber(String s) throws SQLException {
        return toNumber(s, null);
    }

    public static Number toNumber(String s) throws SQLException {
        return toNumber(s, null);
    }

    /** Checks that v reads as a number; raises SQLSTATE 22018 if not. */
    public static void validateNumeric(Object v, String charset) throws SQLException {
        toNumber(v, charset);
    }

    public static Integer toInteger(Object v, String charset) throws SQLException {
        return v == null ? null : valueOf(toInt(v, charset));
    }

    public static Integer toIntegerObject(Object v, String charset) throws SQLException {
        return toInteger(v, charset);
    }

    public static Long toLongObject(Object v, String charset) throws SQLException {
        return v == null ? null : valueOf(toLong(v, charset));
    }

    public static Double toDoubleObject(Object v, String charset, Object format) throws SQLException {
        return v == null ? null : valueOf(toDouble(v, charset, format));
    }

    public static boolean asBoolean(Object v, String charset) throws SQLException {
        return toBoolean(v, charset);
    }

    public static boolean isTrue(Object v, String charset) throws SQLException {
        return toBoolean(v, charset);
    }

    public static Boolean toBooleanObject(Object v, String charset) throws SQLException {
        return v == null ? null : valueOf(toBoolean(v, charset));
    }

    public static Boolean toBit(Object v, String charset) throws SQLException {
        return toBooleanObject(v, charset);
    }

    public static boolean toBoolean(Object v) throws SQLException {
        return toBoolean(v, null);
    }

    public static BigDecimal toDecimal(Object v, int scale, String charset) throws SQLException {
        return toBigDecimal(v, scale, charset);
    }

    public static BigDecimal toScaledBigDecimal(Object v, int scale, String charset) throws SQLException {
        return toBigDecimal(v, scale, charset);
    }

    public static BigDecimal toDecimal(Object v, String charset, Object format) throws SQLException {
        return toBigDecimal(v, charset);
    }

    public static BigInteger toBigInteger(Object v, String charset, Object format) throws SQLException {
        return toBigInteger(v, charset);
    }

    public static java.sql.Date toDateValue(Object v, String charset, Object format) throws SQLException {
        return toDate(v, charset, format);
    }

    public static Timestamp toTimestampValue(Object v, String charset, Object format) throws SQLException {
        return toTimestamp(v, charset, format);
    }

    public static Timestamp toDateTime(Object v, String charset) throws SQLException {
        return toTimestamp(v, charset, null);
    }

    public static java.sql.Date adjustDate(java.util.Date v, Calendar cal, String charset, Object format,
            boolean adjust) throws SQLException {
        return toDate(v, cal, charset, format, adjust);
    }

    public static Time adjustTime(java.util.Date v, Calendar cal, String charset, Object format, boolean adjust)
            throws SQLException {
        return toTime(v, cal, charset, format, adjust);
    }

    public static Timestamp adjustTimestamp(java.util.Date v, Calendar cal, String charset, Object format,
            boolean adjust) throws SQLException {
        return toTimestamp(v, cal, charset, format, adjust);
    }

    /** The first character of a value's text, or the char of a number's code; null for null. */
    public static Character toCharacter(Object v) throws SQLException {
        if (v == null || v instanceof Character)
            return (Character) v;
        if (v instanceof Number)
            return Character.valueOf((char) ((Number) v).intValue());
        String s = toStringValue(v, null);
        if (s.length() == 0)
            throw invalid(v, "a character");
        return Character.valueOf(s.charAt(0));
    }

    public static Character convertToCharacter(Object v) throws SQLException {
        return toCharacter(v);
    }

    /** The plain Java form of an engine value: char[] text becomes a String. */
    public static Object toJavaObject(Object v) {
        return v instanceof char[] ? new String((char[]) v) : v;
    }

    public static Object convertToObject(Object v) {
        return toJavaObject(v);
    }

    public static boolean valuesEqual(Object a, Object b) {
        return valuesEqual(a, b, false);
    }

    public static boolean valueEquals(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean areEqual(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean textEquals(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean arraysEqual(Object[] a, Object[] b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean equalBytes(byte[] a, byte[] b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    /** Hash of chars[offset..offset+length), as String.hashCode computes it. */
    public static int hashChars(char[] chars, int offset, int length) {
        int h = 0;
        for (int i = offset; i < offset + length; i++)
            h = 31 * h + chars[i];
        return h;
    }

    public static Object copy(Object v) {
        return copyValue(v);
    }

    public static Object copyOf(Object v) {
        return copyValue(v);
    }

    public static Object cloneValue(Object v) {
        return copyValue(v);
    }

    public static Object deepCopyOf(Object v) {
        return deepCopyValue(v);
    }

    public static Object deepCloneValue(Object v) {
        return deepCopyValue(v);
    }

    /**
     * The value converted to the given java.sql.Types type; scale applies to DECIMAL and NUMERIC.
     */
    public static Object convert(int sqlType, Object v, int scale, String charset) throws SQLException {
        if (v == null)
            return null;
        switch (sqlType) {
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN:
            return valueOf(toBoolean(v, charset));
        case java.sql.Types.TINYINT:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.INTEGER:
            return valueOf(toInt(v, charset));
        case java.sql.Types.BIGINT:
            return valueOf(toLong(v, charset));
        case java.sql.Types.REAL:
            return Float.valueOf(toFloat(v, charset));
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
            return valueOf(toDouble(v, charset, null));
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            return toBigDecimal(v, scale, charset);
        case java.sql.Types.DATE:
            return toDate(v, charset, null);
        case java.sql.Types.TIME:
            return toTime(v, charset, null);
        case java.sql.Types.TIMESTAMP:
            return toTimestamp(v, charset, null);
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.CLOB:
            return toStringValue(v, charset);
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.BLOB:
            return toBytes(v, charset);
        default:
            return v;
        }
    }
    public static BigDecimal toBigDecimal(String s) throws SQLException {
        return toBigDecimal(s, null);
    }

    /** A value's text for messages: byte[] keys in hex, anything else as its text. */
    public static String describe(Object v, String charset) {
        return v instanceof byte[] ? ArrayUtils.toHex((byte[]) v) : String.valueOf(toStringValue(v, charset));
    }

    public static double toNumber(Object v, String charset, Object format) throws SQLException {
        return toDouble(v, charset, format);
    }

    /** The text of a value (dates in their JDBC escape form). */
    public static String convert(Object v, String charset) {
        return toStringValue(v, charset);
    }

    /**
     * The number a numeric literal stands for: Integer or Long when it is whole and fits,
     * Double with an exponent, BigDecimal otherwise.
     */
    public static Number convert(String literal) throws SQLException {
        String s = literal.trim();
        try {
            if (s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
                return Double.valueOf(s);
            if (s.indexOf('.') < 0) {
                long l = Long.parseLong(s);
                return l == (int) l ? (Number) valueOf((int) l) : (Number) valueOf(l);
            }
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            if (s.indexOf('.') < 0) {
                try {
                    return new BigDecimal(s);
                } catch (NumberFormatException e2) {
                    // not a number at all
                }
            }
            throw invalid(literal, "a number");
        }
    }

    public static Long toLong(long v) {
        return valueOf(v);
    }

    public static Double toDouble(double v) {
        return valueOf(v);
    }
    public static Integer intOf(int v) {
        return valueOf(v);
    }

    public static Integer wrap(int v) {
        return valueOf(v);
    }

    public static Long toRowKey(long v) {
        return valueOf(v);
    }

    public static Long encodeLong(long v) {
        return valueOf(v);
    }

    public static Timestamp toTimestamp(java.util.Date d) {
        return d == null ? null : new Timestamp(d.getTime());
    }

    /** An Access currency: the long counts ten-thousandths. */
    public static BigDecimal toCurrency(long v) {
        return BigDecimal.valueOf(v, 4);
    }

    /** The long of ten-thousandths an Access currency column stores for v (half-up). */
    public static long toCurrencyBits(Object v, String charset) throws SQLException {
        BigDecimal d = toBigDecimal(v, charset);
        return d == null ? 0L : d.movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    public static BigDecimal toBigDecimal(Object v, String charset, Object format) throws SQLException {
        return toBigDecimal(v, charset);
    }

    public static String charsToString(char[] c) {
        return fromChars(c);
    }

    public static String decodePath(char[] c) {
        return fromChars(c);
    }

    public static String bytesToString(byte[] b, String charset) {
        return toStringValue(b, charset);
    }

    public static String toDisplayString(Object v, String charset) {
        if (v instanceof Object[]) {
            // the values of a key, e.g. a duplicate key's columns: (1, Ann)
            StringBuffer sb = new StringBuffer("(");
            Object[] values = (Object[]) v;
            for (int i = 0; i < values.length; i++)
                sb.append(i == 0 ? "" : ", ").append(describe(values[i], charset));
            return sb.append(')').toString();
        }
        return describe(v, charset);
    }

    /** A value as it is kept in a row: char[] text becomes a String. */
    public static Object normalize(Object v, Object format) {
        return toJavaObject(v);
    }

    public static boolean isSame(Object a, Object b) {
        return valuesEqual(a, b, false);
    }

    public static boolean isSameCatalog(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean matches(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean rowEquals(Object[] a, Object[] b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean sameValue(Object a, Object b, boolean ignoreCase, Object context) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean valueEquals(Object a, Object b, boolean ignoreCase, Object format) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static boolean valuesEqual(Object a, Object b, boolean ignoreCase, Object clip) {
        return valuesEqual(a, b, ignoreCase);
    }

    /** Whether text reads as a whole number (format, a java.text.NumberFormat, may parse it). */
    public static boolean isInteger(String text, Object format) {
        try {
            Number n = parse(text, format);
            return n != null && (n instanceof Long || n instanceof Integer
                    || (n instanceof BigDecimal && ((BigDecimal) n).stripTrailingZeros().scale() <= 0));
        } catch (SQLException e) {
            return false;
        }
    }

    /** Whether text reads as a number (format, a java.text.NumberFormat, may parse it). */
    public static boolean isNumeric(String text, Object format) {
        try {
            return parse(text, format) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    private static Number parse(Object text, Object format) throws SQLException {
        if (format instanceof java.text.NumberFormat) {
            String s = toStringValue(text, null).trim();
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Number n = ((java.text.NumberFormat) format).parse(s, pos);
            if (n == null || pos.getIndex() != s.length())
                throw invalid(text, "a number");
            return n;
        }
        return toNumber(text, null);
    }

    public static long parseLong(String text, Object format) throws SQLException {
        Number n = parse(text, format);
        return n == null ? 0L : n.longValue();
    }

    public static int parseInt(String text, Object format) throws SQLException {
        Number n = parse(text, format);
        return n == null ? 0 : n.intValue();
    }

    public static boolean parseBoolean(String text, Object format) throws SQLException {
        return toBoolean(text, null);
    }

    /**
     * The exact decimal of text (byte[] text read in charset); format is a java.text.NumberFormat
     * to parse with, or anything else (a leniency flag) to parse plain decimals.
     */
    public static BigDecimal parseDecimal(Object text, String charset, Object format) throws SQLException {
        if (format instanceof java.text.NumberFormat) {
            Number n = parse(toStringValue(text, charset), format);
            return n == null ? null : toBigDecimal(n, charset);
        }
        return toBigDecimal(text, charset);
    }

    public static double parseDouble(Object text, String charset, Object format) throws SQLException {
        return toDouble(text, charset, format);
    }
    public static Object normalize(Object v) {
        return toJavaObject(v);
    }

    /** An engine value in plain Java form (char[] text as a String); see toJavaObject. */
    public static Object convert(Object v) {
        return toJavaObject(v);
    }
    public static Boolean convertToBoolean(Object v, String charset) throws SQLException {
        return toBooleanObject(v, charset);
    }

    public static Byte convertToByte(Object v, String charset) throws SQLException {
        return v == null ? null : Byte.valueOf(toByte(v, charset));
    }

    public static Short convertToShort(Object v, String charset) throws SQLException {
        return v == null ? null : Short.valueOf(toShort(v, charset));
    }

    public static Integer convertToInteger(Object v, String charset) throws SQLException {
        return toInteger(v, charset);
    }

    public static Long convertToLong(Object v, String charset) throws SQLException {
        return toLongObject(v, charset);
    }

    public static Float convertToFloat(Object v, String charset) throws SQLException {
        return v == null ? null : Float.valueOf(toFloat(v, charset));
    }

    public static Double convertToDouble(Object v, String charset, Object format) throws SQLException {
        return toDoubleObject(v, charset, format);
    }

    public static BigDecimal convertToBigDecimal(Object v, int scale, String charset) throws SQLException {
        return toBigDecimal(v, scale, charset);
    }

    public static java.sql.Date convertToDate(Object v, String charset, Object format) throws SQLException {
        return toDate(v, charset, format);
    }

    public static Time convertToTime(Object v, String charset, Object format) throws SQLException {
        return toTime(v, charset, format);
    }

    public static Timestamp convertToTimestamp(Object v, String charset, Object format) throws SQLException {
        return toTimestamp(v, charset, format);
    }

    public static Long toValue(long v) {
        return valueOf(v);
    }

    public static Long toResult(long v) {
        return valueOf(v);
    }

    /** A record number as the int rows carry. */
    public static int normalizeRecordNo(long v) {
        return (int) v;
    }

    public static BigDecimal toMoney(long v) {
        return toCurrency(v);
    }

    public static long toScaledLong(Object v, String charset) throws SQLException {
        return toCurrencyBits(v, charset);
    }

    public static long toLongValue(Object v, String charset) throws SQLException {
        return toLong(v, charset);
    }

    public static long toDoubleBits(Object v, String charset, Object format) throws SQLException {
        return doubleToBits(toDouble(v, charset, format));
    }

    public static byte[] toBinary(Object v) {
        return bytesOf(v, null);
    }

    public static byte[] toBinary(Object v, String charset, Object format) {
        return bytesOf(v, charset);
    }

    public static boolean namesEqual(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static Number toNumber(Object v, int width, String charset) throws SQLException {
        return toBigDecimal(v, charset);
    }
    public static byte[] encode(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static byte[] getBytes(Object v, String charset) {
        return bytesOf(v, charset);
    }

    public static BigDecimal toBigDecimalWithScale(Object v, int scale, String charset) throws SQLException {
        return toBigDecimal(v, scale, charset);
    }

    public static boolean matchesName(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static Long toRowValue(long v) {
        return valueOf(v);
    }

    /** A java.sql.Date for a value (milliseconds, a date, a Calendar or date text). */
    public static java.sql.Date toSqlDate(Object v) throws SQLException {
        return toDate(v, null, null);
    }

    /** The same for milliseconds (DbfTable stamps a header with Clock.now() so). */
    public static java.sql.Date toSqlDate(long millis) {
        return new java.sql.Date(millis);
    }

    public static java.sql.Clob toClob(Object v, String charset) throws SQLException {
        if (v == null || v instanceof java.sql.Clob)
            return (java.sql.Clob) v;
        return new javax.sql.rowset.serial.SerialClob(toChars(v, charset));
    }

    public static java.sql.Blob toBlob(Object v, String charset) throws SQLException {
        if (v == null || v instanceof java.sql.Blob)
            return (java.sql.Blob) v;
        return new javax.sql.rowset.serial.SerialBlob(toBytes(v, charset));
    }

    public static java.net.URL toURL(Object v, String charset) throws SQLException {
        if (v == null || v instanceof java.net.URL)
            return (java.net.URL) v;
        String s = toStringValue(v, charset).trim();
        try {
            return new java.net.URL(s);
        } catch (java.net.MalformedURLException e) {
            throw SQLState.SQLException("Can't convert '" + s + "' to a URL: " + e.getMessage(), e, INVALID_CAST);
        }
    }
    /** Whether two values are equal (see valuesEqual). */
    public static boolean compareValues(Object a, Object b, boolean ignoreCase) {
        return valuesEqual(a, b, ignoreCase);
    }

    public static String repeatValue(Object v, String charset) {
        return toStringValue(v, charset);
    }

    public static String normalizeValue(Object v) {
        return toStringValue(v, null);
    }

    public static Object wrapValue(Object v) {
        return copyValue(v);
    }

    /** Binary column bytes as a java.sql.Blob. */
    public static java.sql.Blob toLob(byte[] b) throws SQLException {
        return toBlob(b, null);
    }

    /** The value of binary column bytes: the bytes themselves. */
    public static Object bytesToValue(byte[] b) {
        return b;
    }
}
