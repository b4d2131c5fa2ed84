package com.dorlafen.global;

/**
 * Boxed ints as TableDdlExecutor's metadata rows take them (ValueConverter.valueOf: the shared
 * Integer objects for small values).
 */
public final class IntegerPool {

    private IntegerPool() {
    }

    public static Integer valueOf(int v) {
        return ValueConverter.valueOf(v);
    }
}
