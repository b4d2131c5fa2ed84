package com.dorlafen.global;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Array helpers for the page, key and row buffers. Byte comparisons are unsigned, as index keys
 * are compared; ranges are given as (offset, length) unless a name says otherwise.
 */
public class ArrayUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    protected ArrayUtils() {
    }

    /** System.arraycopy under the engine's name. */
    public static void copy(Object src, int srcPos, Object dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /** Moves len chars of buffer from index from to index to (the ranges may overlap). */
    public static void copyWithin(char[] buffer, int from, int to, int len) {
        System.arraycopy(buffer, from, buffer, to, len);
    }

    /** Copies all of src into dst from dstPos. */
    public static void copyInto(byte[] src, byte[] dst, int dstPos) {
        System.arraycopy(src, 0, dst, dstPos, src.length);
    }

    /**
     * Copies the first len bytes of src into dst from dstPos, or all of src when it is shorter:
     * len is the size of the area in dst (a 12-byte name field takes a shorter name).
     */
    public static void copyInto(byte[] src, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, 0, dst, dstPos, Math.min(len, src.length));
    }

    /** A new array holding len bytes of b from off. */
    public static byte[] subArray(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    public static byte[] copyOf(byte[] a) {
        return a == null ? null : a.clone();
    }

    public static char[] copyOf(char[] a) {
        return a == null ? null : a.clone();
    }

    public static int[] copyOf(int[] a) {
        return a == null ? null : a.clone();
    }

    public static long[] copyOf(long[] a) {
        return a == null ? null : a.clone();
    }

    public static <T> T[] copyOf(T[] a) {
        return a == null ? null : a.clone();
    }

    /** The first length elements of a (null-padded past its end). */
    public static <T> T[] copyOf(T[] a, int length) {
        return java.util.Arrays.copyOf(a, length);
    }

    /**
     * A new array of newLength holding count elements of array from from (the rest zero or
     * null); the element type is kept.
     */
    public static byte[] resize(byte[] array, int from, int count, int newLength) {
        byte[] r = new byte[newLength];
        System.arraycopy(array, from, r, 0, Math.min(count, newLength));
        return r;
    }

    public static int[] resize(int[] array, int from, int count, int newLength) {
        int[] r = new int[newLength];
        System.arraycopy(array, from, r, 0, Math.min(count, newLength));
        return r;
    }

    public static <T> T[] resize(T[] array, int from, int count, int newLength) {
        @SuppressWarnings("unchecked")
        T[] r = (T[]) Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, from, r, 0, Math.min(count, newLength));
        return r;
    }

    /** resize for an array of any type, given as an Object. */
    public static Object resize(Object array, int from, int count, int newLength) {
        Object r = Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, from, r, 0, Math.min(count, newLength));
        return r;
    }

    /** Zeroes len bytes of b from off; a length of 0 or less zeroes nothing. */
    public static void clear(byte[] b, int off, int len) {
        if (len > 0)
            Arrays.fill(b, off, off + len, (byte) 0);
    }

    public static void clear(byte[] b) {
        Arrays.fill(b, (byte) 0);
    }

    public static void fill(byte[] b, int off, int len, byte value) {
        Arrays.fill(b, off, off + len, value);
    }

    public static void fill(byte[] b, byte value) {
        Arrays.fill(b, value);
    }

    /** Reverses len bytes of b from off in place. */
    public static void reverse(byte[] b, int off, int len) {
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    /** Unsigned comparison of a[off..off+key.length) with key. */
    public static int compare(byte[] a, int off, byte[] key) {
        return compare(a, off, key.length, key, 0, key.length);
    }

    /** Unsigned comparison of a[off..off+len) with key (all of key). */
    public static int compare(byte[] a, int off, int len, byte[] key) {
        return compare(a, off, len, key, 0, key.length);
    }

    /**
     * Unsigned comparison of a[aOff..aOff+aLen) with b[bOff..bOff+bLen): the first differing byte
     * decides, then the shorter range is the smaller.
     */
    public static int compare(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        int n = Math.min(aLen, bLen);
        for (int i = 0; i < n; i++) {
            int d = (a[aOff + i] & 0xFF) - (b[bOff + i] & 0xFF);
            if (d != 0)
                return d;
        }
        return aLen - bLen;
    }

    /** Whether a[aOff..aOff+aLen) and b[bOff..bOff+bLen) hold the same bytes. */
    public static boolean equals(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        return aLen == bLen && compare(a, aOff, aLen, b, bOff, bLen) == 0;
    }

    /** A new array with value inserted before index. */
    public static <T> T[] insertAt(T[] array, int index, T value) {
        T[] r = Arrays.copyOf(array, array.length + 1);
        System.arraycopy(array, index, r, index + 1, array.length - index);
        r[index] = value;
        return r;
    }

    /** Whether both arrays hold the same bytes (two nulls are equal). */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Binary search over count fixed-size entries of data starting at entry from; entry i starts
     * at i * entrySize. Each entry's first key.length bytes (at most entrySize) are compared with
     * key. Returns the first matching index, or -(insertion point) - 1.
     */
    public static int binarySearch(byte[] data, int from, int count, int entrySize, byte[] key) {
        int len = Math.min(entrySize, key.length);
        int lo = from, hi = from + count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(data, mid * entrySize, len, key, 0, len) < 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        if (lo < from + count && compare(data, lo * entrySize, len, key, 0, len) == 0)
            return lo;
        return -(lo + 1);
    }

    /** As binarySearch, but a match gives the last matching index. */
    public static int binarySearchLast(byte[] data, int from, int count, int entrySize, byte[] key) {
        int len = Math.min(entrySize, key.length);
        int lo = from, hi = from + count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(data, mid * entrySize, len, key, 0, len) <= 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        if (lo > from && compare(data, (lo - 1) * entrySize, len, key, 0, len) == 0)
            return lo - 1;
        return -(lo + 1);
    }

    /** Binary search of value in sorted[from..to). */
    public static int binarySearch(long[] sorted, int from, int to, long value) {
        return Arrays.binarySearch(sorted, from, to, value);
    }

    /** The same with the end given as a long (an array length widened by the caller). */
    public static int binarySearch(long[] sorted, int from, long to, long value) {
        return binarySearch(sorted, from, (int) to, value);
    }

    /** Index of the first element equal to value (by equals), or -1. */
    public static int indexOf(Object[] array, Object value) {
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (value == null ? array[i] == null : value.equals(array[i]))
                    return i;
        return -1;
    }

    /** indexOf where strings may be matched ignoring case. */
    public static int indexOf(Object[] array, Object value, boolean ignoreCase) {
        if (!ignoreCase || !(value instanceof String))
            return indexOf(array, value);
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (array[i] instanceof String && ((String) value).equalsIgnoreCase((String) array[i]))
                    return i;
        return -1;
    }

    public static int indexOf(int[] array, int value) {
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (array[i] == value)
                    return i;
        return -1;
    }

    /** Index of the first byte equal to value in b[off..off+len), or -1. */
    /** The first index of value in b, or -1. */
    public static int indexOf(byte[] b, byte value) {
        return indexOf(b, 0, b.length, value);
    }

    public static int indexOf(byte[] b, int off, int len, byte value) {
        for (int i = off; i < off + len; i++)
            if (b[i] == value)
                return i;
        return -1;
    }

    public static boolean contains(Object[] array, Object value) {
        return indexOf(array, value) >= 0;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) >= 0;
    }

    /** A new array with value added at the end; a null array counts as empty. */
    public static int[] append(int[] array, int value) {
        int n = array == null ? 0 : array.length;
        int[] r = new int[n + 1];
        if (n > 0)
            System.arraycopy(array, 0, r, 0, n);
        r[n] = value;
        return r;
    }

    /** As append(int[], int); a null array gives an array of the value's own class. */
    @SuppressWarnings("unchecked")
    public static <T> T[] append(T[] array, T value) {
        if (array == null)
            array = (T[]) Array.newInstance(value == null ? Object.class : value.getClass(), 0);
        T[] r = Arrays.copyOf(array, array.length + 1);
        r[array.length] = value;
        return r;
    }

    /** A new array without the element at index. */
    public static int[] removeAt(int[] array, int index) {
        int[] r = new int[array.length - 1];
        System.arraycopy(array, 0, r, 0, index);
        System.arraycopy(array, index + 1, r, index, array.length - index - 1);
        return r;
    }

    public static <T> T[] removeAt(T[] array, int index) {
        @SuppressWarnings("unchecked")
        T[] r = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, r, 0, index);
        System.arraycopy(array, index + 1, r, index, array.length - index - 1);
        return r;
    }

    /** b without its trailing pad bytes (b itself when there are none). */
    public static byte[] trimTrailing(byte[] b, byte pad) {
        int n = b.length;
        while (n > 0 && b[n - 1] == pad)
            n--;
        return n == b.length ? b : subArray(b, 0, n);
    }

    /** The bytes of b[off..off+len) before the first terminator byte (all of them if none). */
    public static byte[] copyUntil(byte[] b, int off, int len, byte terminator) {
        int end = indexOf(b, off, len, terminator);
        return subArray(b, off, (end < 0 ? off + len : end) - off);
    }

    public static void sort(int[] a) {
        Arrays.sort(a);
    }

    /** Appends the four upper-case hex digits of c (as in a JSON \\u escape). */
    public static void appendHex(CharArrayBuffer out, char c) {
        for (int shift = 12; shift >= 0; shift -= 4)
            out.appendChar(HEX[(c >> shift) & 0xF]);
    }

    /** Upper-case hex of all bytes, two digits each. */
    public static String toHex(byte[] b) {
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            c[2 * i] = HEX[(b[i] >> 4) & 0xF];
            c[2 * i + 1] = HEX[b[i] & 0xF];
        }
        return new String(c);
    }
    public static char[] subArray(char[] a, int off, int len) {
        char[] r = new char[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    public static int[] subArray(int[] a, int off, int len) {
        int[] r = new int[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    public static boolean[] subArray(boolean[] a, int off, int len) {
        boolean[] r = new boolean[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    /** A copy of a cut or extended (with nulls) to newLength. */
    public static <T> T[] resize(T[] a, int newLength) {
        return Arrays.copyOf(a, newLength);
    }

    public static double[] resize(double[] a, int newLength) {
        return Arrays.copyOf(a, newLength);
    }

    public static long[] resize(long[] a, int newLength) {
        return Arrays.copyOf(a, newLength);
    }

    /** Index of value in a[from..to), or -1. */
    public static int indexOf(int[] a, int from, int to, int value) {
        for (int i = from; i < to; i++)
            if (a[i] == value)
                return i;
        return -1;
    }

    /** Start of the first occurrence of pattern in b[off..off+len), or -1. */
    public static int indexOf(byte[] b, int off, int len, byte[] pattern) {
        int last = off + len - pattern.length;
        outer:
        for (int i = off; i <= last; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (b[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Unsigned comparison of key[0..len) with data[off..off+len). */
    public static int compare(byte[] key, byte[] data, int off, int len) {
        return compare(key, 0, len, data, off, len);
    }

    /** c without its trailing pad characters (c itself when there are none). */
    public static char[] trimTrailing(char[] c, char pad) {
        int n = c.length;
        while (n > 0 && c[n - 1] == pad)
            n--;
        return n == c.length ? c : subArray(c, 0, n);
    }

    /**
     * Order of two SQL values: null first, numbers by value, byte arrays unsigned, other
     * Comparables of one class by compareTo, booleans false first, anything else by its text
     * (bytes decoded, without trailing blanks).
     * The collation name (recipe) selects no special rules: strings compare by char value.
     */
    public static int compare(Object a, Object b, String recipe) throws java.sql.SQLException {
        return compareValues(a, b);
    }

    /** compare(Object, Object, String) for callers that cannot take a checked exception. */
    static int compareValues(Object a, Object b) {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof Number && b instanceof Number)
            return compareNumbers((Number) a, (Number) b);
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] x = (byte[]) a, y = (byte[]) b;
            return compare(x, 0, x.length, y, 0, y.length);
        }
        if (a instanceof Boolean && b instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        // an index entry (sql.ComparableKey: MemoryIndex's tree) compares its key with a bare key
        if (a instanceof Comparable && (a.getClass().isInstance(b) || a instanceof com.dorlafen.sql.ComparableKey)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date)
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        if (a instanceof Object[] && b instanceof Object[]) {
            // rows: column by column, a shorter row first when it is a prefix of the other
            Object[] x = (Object[]) a, y = (Object[]) b;
            int n = Math.min(x.length, y.length);
            for (int i = 0; i < n; i++) {
                int c = compareValues(x[i], y[i]);
                if (c != 0)
                    return c;
            }
            return x.length - y.length;
        }
        return text(a).compareTo(text(b));
    }

    /** A value's text as the engine's = compares it: bytes decoded, no trailing blanks. */
    private static String text(Object v) {
        v = ValueConverter.toJavaObject(v);
        return new String(trimTrailing((v instanceof byte[] ? new String((byte[]) v) : v.toString()).toCharArray(), ' '));
    }

    /** compare(Object, Object, String) with the collation passed as an Object (QueryCompiler). */
    public static int compare(Object a, Object b, Object recipe) throws java.sql.SQLException {
        return compare(a, b, (String) recipe);
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b))
            return Long.compare(a.longValue(), b.longValue());
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger)
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger) n);
        if (isIntegral(n))
            return BigDecimal.valueOf(n.longValue());
        return new BigDecimal(n.doubleValue());
    }

    /**
     * Compares two rows (Object[]) on the given columns in turn; a true flag makes that column
     * descending.
     */
    public static int compare(Object a, Object b, int[] columns, boolean[] descending, String recipe) {
        Object[] x = (Object[]) a, y = (Object[]) b;
        for (int i = 0; i < columns.length; i++) {
            int c = compareValues(x[columns[i]], y[columns[i]]);
            if (c != 0)
                return descending != null && descending[i] ? -c : c;
        }
        return 0;
    }

    /**
     * Binary search of key in the sorted a[from..from+count) under compare(Object, Object,
     * String): the index of a match, or -(insertion point) - 1.
     */
    public static int binarySearch(Object[] a, int from, int count, Object key, String recipe) {
        int lo = from, hi = from + count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = compareValues(a[mid], key);
            if (c < 0)
                lo = mid + 1;
            else if (c > 0)
                hi = mid - 1;
            else
                return mid;
        }
        return -(lo + 1);
    }

    /**
     * Binary search of key in the sorted list[from..from+count) under compare(Object, Object,
     * String): the index of a match, or -(insertion point) - 1.
     */
    public static int searchRange(AbstractValueList list, int from, int count, Object key, String recipe)
            throws java.sql.SQLException {
        int lo = from, hi = from + count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = compare(list.get(mid), key, recipe);
            if (c < 0)
                lo = mid + 1;
            else if (c > 0)
                hi = mid - 1;
            else
                return mid;
        }
        return -(lo + 1);
    }

    /** searchRange under the name QueryCompiler's set operations use (rows of a row list). */
    public static int binarySearch(AbstractValueList list, int from, int count, Object key, String recipe)
            throws java.sql.SQLException {
        return searchRange(list, from, count, key, recipe);
    }

    /** Sorts list[from..to) by compare(Object, Object, String) (stable). */
    public static void sort(AbstractValueList list, int from, int to, String recipe) {
        sortList(list, from, to, comparatorOf(recipe));
    }

    /** Sorts the rows (Object[]) of list[from..to) on the columns, a true flag descending. */
    public static void sort(AbstractValueList list, int from, int to, final int[] columns,
            final boolean[] descending, final String recipe) {
        sortList(list, from, to, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return ArrayUtils.compare(x, y, columns, descending, recipe);
            }
        });
    }

    private static void sortList(AbstractValueList list, int from, int to, Comparator<Object> order) {
        Object[] items = new Object[to - from];
        for (int i = from; i < to; i++)
            items[i - from] = list.get(i);
        Arrays.sort(items, order);
        for (int i = from; i < to; i++)
            list.set(i, items[i - from]);
    }

    /** The element of the sorted a[from..to) equal to key, or null. */
    public static Object search(Object[] a, int from, int to, Object key) {
        int i = binarySearch(a, from, to - from, key, null);
        return i >= 0 ? a[i] : null;
    }

    /**
     * Sorts a[from..to) with comparator when it is a java.util.Comparator, else by
     * compare(Object, Object, String).
     */
    public static void sort(Object[] a, int from, int to, Object comparator) {
        Arrays.sort(a, from, to, comparatorOf(comparator));
    }

    /**
     * Sorts a[from..to) by the elements' own order (compareTo, nulls first) unless comparator is
     * a java.util.Comparator.
     */
    @SuppressWarnings("unchecked")
    public static void sortNatural(Object[] a, int from, int to, Object comparator) {
        if (comparator instanceof Comparator) {
            Arrays.sort(a, from, to, (Comparator<Object>) comparator);
            return;
        }
        Arrays.sort(a, from, to, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                if (x == y)
                    return 0;
                if (x == null)
                    return -1;
                if (y == null)
                    return 1;
                return ((Comparable<Object>) x).compareTo(y);
            }
        });
    }

    /** Sorts the rows a[from..from+count) on columns, a true flag making a column descending. */
    public static void findAll(Object[] a, int from, int count, final int[] columns, final boolean[] descending,
            final String recipe) {
        Arrays.sort(a, from, from + count, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return ArrayUtils.compare(x, y, columns, descending, recipe);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object> comparatorOf(Object comparator) {
        if (comparator instanceof Comparator)
            return (Comparator<Object>) comparator;
        return new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return compareValues(x, y);
            }
        };
    }
    // ------------------------------------------------------------------ names callers use

    /** A new int array of newLength holding count values of a from from (resize). */
    public static int[] subArray(int[] a, int from, int count, int newLength) {
        return resize(a, from, count, newLength);
    }

    /** The bytes of b[off..off+len) before the first terminator (copyUntil). */
    public static byte[] subArray(byte[] b, int off, int len, byte terminator) {
        return copyUntil(b, off, len, terminator);
    }

    public static byte[] trimAt(byte[] b, int off, int len, byte terminator) {
        return copyUntil(b, off, len, terminator);
    }

    public static byte[] trim(byte[] b, int off, int len, byte terminator) {
        return copyUntil(b, off, len, terminator);
    }

    public static byte[] trimRange(byte[] b, int off, int len, byte terminator) {
        return copyUntil(b, off, len, terminator);
    }

    public static byte[] truncateAt(byte[] b, int off, int len, byte terminator) {
        return copyUntil(b, off, len, terminator);
    }

    public static byte[] trimAt(byte[] b, byte pad) {
        return trimTrailing(b, pad);
    }

    public static byte[] toValue(byte[] b, byte pad) {
        return trimTrailing(b, pad);
    }

    public static Object[] copyRow(Object[] row) {
        return copyOf(row);
    }

    public static int[] copyInts(int[] a, int off, int len) {
        return subArray(a, off, len);
    }

    /** The big-endian int of all bytes of b (at most four). */
    public static int toInt(byte[] b) {
        return ByteCodec.toInt(b);
    }

    public static String toDisplayString(byte[] b) {
        return toHex(b);
    }

    /**
     * 0 when b holds expected from off; otherwise 1 + the position in expected of the first
     * byte that differs (or is missing from b).
     */
    public static int firstMismatch(byte[] b, int off, byte[] expected) {
        for (int i = 0; i < expected.length; i++)
            if (off + i >= b.length || b[off + i] != expected[i])
                return i + 1;
        return 0;
    }

    /**
     * A key for hash maps standing for the bytes of b: equal contents give equal keys. The bytes
     * are copied, so later changes to b do not move the key.
     */
    public static Object wrap(byte[] b) {
        return java.nio.ByteBuffer.wrap(b.clone());
    }

    public static Object toKey(byte[] b) {
        return wrap(b);
    }

    /** Replaces each value v of a by map[v], in place. */
    public static void remapValues(int[] a, int[] map) {
        remapRange(a, 0, a.length, map);
    }

    /** Replaces each value v of a[from..to) by map[v], in place. */
    public static void remapRange(int[] a, int from, int to, int[] map) {
        for (int i = from; i < to; i++)
            a[i] = map[a[i]];
    }

    /** remapValues on every (non-null) row. */
    public static void remapNested(int[][] rows, int[] map) {
        for (int[] row : rows)
            if (row != null)
                remapValues(row, map);
    }

    public static void remapAll(int[][] rows, int[] map) {
        remapNested(rows, map);
    }

    /** Sorts every (non-null) row ascending. */
    public static void sortNested(int[][] rows) {
        for (int[] row : rows)
            if (row != null)
                Arrays.sort(row);
    }

    public static void sortRows(int[][] rows) {
        sortNested(rows);
    }

    /** Sorts len values of a from off. */
    public static void sort(int[] a, int off, int len) {
        Arrays.sort(a, off, off + len);
    }

    /**
     * sort(a, off, len) under BatchBuffer's name: after the found entries are moved to the front,
     * the rest of the permutation is put back in ascending order.
     */
    public static void rotate(int[] a, int off, int len) {
        sort(a, off, len);
    }

    /** Sorts byte keys in unsigned byte order (the order of their encoded text). */
    public static void sort(byte[][] keys, String charset) {
        Arrays.sort(keys, new Comparator<byte[]>() {
            public int compare(byte[] x, byte[] y) {
                return ArrayUtils.compare(x, 0, x.length, y, 0, y.length);
            }
        });
    }

    public static void sortEncoded(byte[][] keys, String charset) {
        sort(keys, charset);
    }

    public static void sortKeys(byte[][] keys, String charset) {
        sort(keys, charset);
    }

    /** Sorts keys[from..to) ascending and moves the values of positions along with them. */
    public static void sortWithIndex(long[] keys, int[] positions, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            long k = keys[i];
            int p = positions[i];
            int j = i - 1;
            while (j >= from && keys[j] > k) {
                keys[j + 1] = keys[j];
                positions[j + 1] = positions[j];
                j--;
            }
            keys[j + 1] = k;
            positions[j + 1] = p;
        }
    }

    /**
     * Sorts values[from..to) (by comparator when it is a java.util.Comparator, else by
     * compare(Object, Object, String)) and moves the values of positions along with them.
     */
    public static void sortParallel(Object[] values, int[] positions, int from, int to, Object comparator) {
        final Comparator<Object> c = comparatorOf(comparator);
        Integer[] order = new Integer[to - from];
        for (int i = 0; i < order.length; i++)
            order[i] = Integer.valueOf(from + i);
        final Object[] v = values;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return c.compare(v[x.intValue()], v[y.intValue()]);
            }
        });
        Object[] sortedValues = new Object[order.length];
        int[] sortedPositions = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            sortedValues[i] = values[order[i].intValue()];
            sortedPositions[i] = positions[order[i].intValue()];
        }
        System.arraycopy(sortedValues, 0, values, from, sortedValues.length);
        System.arraycopy(sortedPositions, 0, positions, from, sortedPositions.length);
    }
    // ------------------------------------------------------------------ slot-table searches
    // The entries of a key page sit at table offsets; the key of entry i starts keyDelta bytes
    // after the entry (past its child and record numbers), the offset counted in data. The
    // unique searches give the index of a match or -(insertion point) - 1; the Dup searches
    // give, for a present key, the position after its last duplicate.

    private interface KeyOrder {
        int compareAt(int entry, byte[] key);
    }

    private static KeyOrder order(final byte[] data, final int keyDelta, final Traversable t, final boolean desc) {
        return new KeyOrder() {
            public int compareAt(int entry, byte[] key) {
                int c = t.compareKey(data, t.getSlotIndex(entry) + keyDelta, key);
                return desc ? -c : c;
            }
        };
    }

    private static KeyOrder order(final byte[] data, final int keyDelta, final PointerTable t, final boolean desc) {
        return new KeyOrder() {
            public int compareAt(int entry, byte[] key) {
                int c = compare(data, t.getPointer(entry) + keyDelta, key.length, key);
                return desc ? -c : c;
            }
        };
    }

    /** First entry not below key (lower bound); a match gives its index. */
    private static int lower(KeyOrder o, int count, byte[] key) {
        int lo = 0, hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (o.compareAt(mid, key) < 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo < count && o.compareAt(lo, key) == 0 ? lo : -(lo + 1);
    }

    /** Position after the last entry not above key; a present key gives that position. */
    private static int upper(KeyOrder o, int count, byte[] key) {
        int lo = 0, hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (o.compareAt(mid, key) <= 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo > 0 && o.compareAt(lo - 1, key) == 0 ? lo : -(lo + 1);
    }

    public static int searchAsc(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDesc(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int searchAscDup(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return upper(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDescDup(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return upper(order(data, keyDelta, t, true), count, key);
    }

    public static int seekAsc(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int seekDesc(byte[] data, int keyDelta, int count, Traversable t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int search(byte[] data, int keyDelta, int count, PointerTable t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDescending(byte[] data, int keyDelta, int count, PointerTable t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int insertPoint(byte[] data, int keyDelta, int count, PointerTable t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int insertPointDescending(byte[] data, int keyDelta, int count, PointerTable t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int insertPointDuplicates(byte[] data, int keyDelta, int count, PointerTable t, byte[] key) {
        return upper(order(data, keyDelta, t, false), count, key);
    }

    public static int insertPointDescendingDuplicates(byte[] data, int keyDelta, int count, PointerTable t,
            byte[] key) {
        return upper(order(data, keyDelta, t, true), count, key);
    }
    public static char[] trimTrailingChars(char[] c, char pad) {
        return trimTrailing(c, pad);
    }

    /** Position of the first terminator in b[off..off+len), or off + len when there is none. */
    public static int findEnd(byte[] b, int off, int len, byte terminator) {
        int i = indexOf(b, off, len, terminator);
        return i < 0 ? off + len : i;
    }

    /** Unsigned order of two whole keys. */
    public static int compareKeys(byte[] a, byte[] b) {
        return compare(a, 0, a.length, b, 0, b.length);
    }

    public static boolean matches(byte[] a, byte[] b) {
        return equals(a, b);
    }

    /** Copies src into dst[off..off+len), cut to len bytes and zero-filled after its end. */
    public static void copyPadded(byte[] src, byte[] dst, int off, int len) {
        int n = Math.min(src.length, len);
        System.arraycopy(src, 0, dst, off, n);
        Arrays.fill(dst, off + n, off + len, (byte) 0);
    }

    private static KeyOrder order(final byte[] data, final int keyDelta, final ByteTransformer t, final boolean desc) {
        return new KeyOrder() {
            public int compareAt(int entry, byte[] key) {
                int c = t.transformInto(data, t.transform(entry) + keyDelta, key);
                return desc ? -c : c;
            }
        };
    }

    public static int searchAscRange(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDescRange(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int searchAscUnique(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return lower(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDescUnique(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return lower(order(data, keyDelta, t, true), count, key);
    }

    public static int searchAscMulti(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return upper(order(data, keyDelta, t, false), count, key);
    }

    public static int searchDescMulti(byte[] data, int keyDelta, int count, ByteTransformer t, byte[] key) {
        return upper(order(data, keyDelta, t, true), count, key);
    }
    private static KeyOrder order(final byte[] data, final int keyDelta, final PageListener t) {
        return new KeyOrder() {
            public int compareAt(int entry, byte[] key) {
                return t.matchesAt(data, t.getOffset(entry) + keyDelta, key);
            }
        };
    }

    public static int binarySearchEntries(byte[] data, int keyDelta, int count, PageListener page, byte[] key) {
        return lower(order(data, keyDelta, page), count, key);
    }

    public static int binarySearchKeyBytes(byte[] data, int keyDelta, int count, PageListener page, byte[] key) {
        return lower(order(data, keyDelta, page), count, key);
    }
    /** Position of value in a[from..to), or -1 (indexOf). */
    public static int findInsertIndex(int[] a, int from, int to, int value) {
        return indexOf(a, from, to, value);
    }

    public static void remapIndices(int[] a, int[] map) {
        remapValues(a, map);
    }

    /** Sorts every (non-null) row and drops repeated values from it. */
    public static void compactNested(int[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            int[] row = rows[r];
            if (row == null || row.length == 0)
                continue;
            int[] s = row.clone();
            Arrays.sort(s);
            int n = 1;
            for (int i = 1; i < s.length; i++)
                if (s[i] != s[n - 1])
                    s[n++] = s[i];
            rows[r] = n == s.length ? s : Arrays.copyOf(s, n);
        }
    }

    public static int[] addIndex(int[] a, int value) {
        return append(a, value);
    }

    /** The text of a value (chars, bytes in the default charset, or toString). */
    public static String toText(Object v) {
        return ValueConverter.toStringValue(v, null);
    }
    /**
     * Sorts keys[from..to) ascending and moves values[from..to) along with them (a stable
     * insertion sort; the lists sorted here are column lists).
     */
    public static void sortByKeys(int[] keys, Object[] values, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            int k = keys[i];
            Object v = values[i];
            int j = i - 1;
            while (j >= from && keys[j] > k) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = k;
            values[j + 1] = v;
        }
    }

    /** Sorts byte keys[from..to) in unsigned order, moving values along with them (stable). */
    public static void sortByKeys(byte[][] keys, Object[] values, int from, int to, String charset) {
        for (int i = from + 1; i < to; i++) {
            byte[] k = keys[i];
            Object v = values[i];
            int j = i - 1;
            while (j >= from && compareKeys(keys[j], k) > 0) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = k;
            values[j + 1] = v;
        }
    }

    /**
     * Compares two int arrays element by element, then by length; null sorts before any array and
     * equals null (JsonTable.createTable: a table over other selected columns is a new view).
     */
    public static int compare(int[] a, int[] b) {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        }
        return a.length == b.length ? 0 : (a.length < b.length ? -1 : 1);
    }
}
