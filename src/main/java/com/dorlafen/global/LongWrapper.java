package com.dorlafen.global;

/**
 * A long kept apart from java.lang.Long so it keeps its own JDBC type (1112) and serial tag 54.
 */
public class LongWrapper extends Number {

    private static final long serialVersionUID = 1L;

    private final long value;

    public LongWrapper(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof LongWrapper && ((LongWrapper) o).value == value;
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    public String toString() {
        return Long.toString(value);
    }
}
