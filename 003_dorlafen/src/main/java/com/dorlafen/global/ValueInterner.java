/*
 * Hands out shared boxed instances of ints, longs, dates, timestamps, doubles and decimals, so
 * that equal values can reuse one object. Ints from 0 to 5000 come from a prebuilt array. Other
 * values go through one of six static maps, each a chained hash table inherited from ObjectMap. In
 * each map a private lookup method hashes the value, scans one bucket and, on a miss, builds and
 * links a new node. Each map is its own lock, and a full map is cleared wholesale. Strings go
 * through String.intern.
 */
package com.dorlafen.global;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ValueInterner extends ObjectMap
{
    private static final int MAX_CACHED_INT = 5000;
    /**
     * Holds indexes 0 to MAX_CACHED_INT inclusive, hence 5001 slots; initCaches fills it once from
     * the static initializer.
     */
    private static Integer[] intCache = new Integer[5001];
    private static ValueInterner intInterner;
    private static ValueInterner longInterner;
    private static ValueInterner dateInterner;
    private static ValueInterner timestampInterner;
    private static ValueInterner doubleInterner;
    private static ValueInterner decimalInterner;

    static
    {
        initCaches();
    }

    private ValueInterner(int capacity)
    {
        super(capacity);
    }

    private static void initCaches()
    {
        synchronized (intCache)
        {
            for (int i = 0; i <= 5000; ++i)
                intCache[i] = new Integer(i);
            intInterner = new ValueInterner(1000);
            longInterner = new ValueInterner(1000);
            dateInterner = new ValueInterner(1000);
            timestampInterner = new ValueInterner(1000);
            doubleInterner = new ValueInterner(1000);
            decimalInterner = new ValueInterner(1000);
        }
    }

    public static Integer internInt(int value)
    {
        // Negative values and values above 5000 go to the map: 42 returns intCache[42] without
        // locking, while 5001 or -1 take the synchronized lookup.
        if ((value > 5000) || (value < 0))
            return intInterner.lookupInt(value);
        return intCache[value];
    }

    public static Long internLong(long value)
    {
        return longInterner.lookupLong(value);
    }

    public static Date internDate(long time)
    {
        return dateInterner.lookupDate(time);
    }

    public static Timestamp internTimestamp(long time)
    {
        return timestampInterner.lookupTimestamp(time);
    }

    public static Double internDoubleBits(long bits)
    {
        return doubleInterner.lookupDoubleBits(bits);
    }

    /**
     * This one caches nothing; each call builds a new Double.
     */
    public static final Double valueOfDouble(double value)
    {
        return new Double(value);
    }

    public static String internChars(char[] chars, int offset, int length)
    {
        return new String(chars, offset, length).intern();
    }

    public static String internString(String text)
    {
        return text.intern();
    }

    public static BigDecimal internDecimal(String text)
            throws SQLException
    {
        return decimalInterner.lookupDecimal(text);
    }

    private synchronized Integer lookupInt(int value)
    {
        int i = value;
        // Masking off the sign bit keeps the bucket index non-negative for negative hashes; for
        // example -1 becomes 2147483647 before the modulo.
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((Integer)node.value).intValue() == value))
                return (Integer)node.value;
        // A full map is emptied entirely before the new node is added, so memory stays bounded but
        // earlier instances stop being shared with later callers.
        if (this.size >= this.threshold)
            clear();
        Integer integer = new Integer(value);
        // The new node goes at the head of its bucket's chain; key holds the hash, value the
        // compared object and payload the returned one.
        ListNode node = new ListNode(i, integer, integer, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return integer;
    }

    private synchronized Long lookupLong(long value)
    {
        // Folds the high 32 bits into the low ones; for example 1L << 32 hashes to 1, the same
        // bucket as the value 1, and the value check then tells them apart.
        int i = (int)(value ^ value >>> 32);
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((Long)node.value).longValue() == value))
                return (Long)node.value;
        if (this.size >= this.threshold)
            clear();
        Long boxed = new Long(value);
        ListNode node = new ListNode(i, boxed, boxed, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return boxed;
    }

    private synchronized Date lookupDate(long time)
    {
        int i = (int)(time ^ time >>> 32);
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((Date)node.value).getTime() == time))
                return (Date)node.value;
        if (this.size >= this.threshold)
            clear();
        Date date = new Date(time);
        ListNode node = new ListNode(i, date, date, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return date;
    }

    private synchronized Timestamp lookupTimestamp(long time)
    {
        int i = (int)(time ^ time >>> 32);
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((Timestamp)node.value).getTime() == time))
                return (Timestamp)node.value;
        if (this.size >= this.threshold)
            clear();
        Timestamp timestamp = new Timestamp(time);
        ListNode node = new ListNode(i, timestamp, timestamp, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return timestamp;
    }

    /**
     * Matches on the raw bit pattern, not the double value, so 0.0 and -0.0, or NaNs with
     * different bits, get separate Double instances.
     */
    private synchronized Double lookupDoubleBits(long bits)
    {
        int i = (int)(bits ^ bits >>> 32);
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((Long)node.value).longValue() == bits))
                return (Double)node.payload;
        if (this.size >= this.threshold)
            clear();
        // The bits are stored as an interned Long from longInterner, which locks that map while
        // this one is held.
        Long boxedBits = internLong(bits);
        Double boxed = new Double(Double.longBitsToDouble(bits));
        ListNode node = new ListNode(i, boxedBits, boxed, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return boxed;
    }

    private synchronized String lookupString(String text)
    {
        int i = text.hashCode();
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (text.equals(node.payload)))
                return (String)node.payload;
        if (this.size >= this.threshold)
            clear();
        String str = text.intern();
        ListNode node = new ListNode(i, str.toCharArray(), str, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return str;
    }

    private synchronized String lookupChars(char[] chars, int offset, int length)
    {
        int i = ValueConverter.hashChars(chars, offset, length);
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        ListNode node;
        for (node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (((char[])node.value).length == length))
            {
                int k;
                // Compares the slice with the stored array one char at a time; k reaching length
                // means every char matched.
                for (k = 0; (k < length) && (chars[(offset + k)] == ((char[])node.value)[k]); ++k);
                if (k == length)
                    return (String)node.payload;
            }
        if (this.size >= this.threshold)
            clear();
        String str = new String(chars, offset, length).intern();
        // Stores a private copy of the slice, so later changes to the caller's array cannot alter
        // what this node matches.
        char[] copy = new char[length];
        System.arraycopy(chars, offset, copy, 0, length);
        node = new ListNode(i, copy, str, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return str;
    }

    private synchronized BigDecimal lookupDecimal(String text)
            throws SQLException
    {
        // Empty text returns null and is never cached.
        if (text.length() == 0)
            return null;
        int i = text.hashCode();
        int j = (i & 0x7FFFFFFF) % this.buckets.length;
        // Keyed by the text itself, so "1.0" and "1.00" become separate entries.
        for (ListNode node = this.buckets[j]; node != null; node = node.next)
            if ((node.key == i) && (text.equals(node.value)))
                return (BigDecimal)node.payload;
        if (this.size >= this.threshold)
            clear();
        BigDecimal decimal;
        // Texts of up to three characters are parsed by the BigDecimal constructor; longer ones
        // are built as ParsedDecimal.
        if (text.length() <= 3)
            decimal = new BigDecimal(text);
        else
            decimal = new ParsedDecimal(text);
        ListNode node = new ListNode(i, text, decimal, this.buckets[j]);
        this.buckets[j] = node;
        ++this.size;
        return decimal;
    }
}
