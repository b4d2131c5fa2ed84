package com.dorlafen.sql;

/**
 * The keys a table's row locks are kept under (AbstractTable's lock cache): a row's key is its
 * record number as a Number, the table header's is Markers.HEADER.
 */
public final class RowIdentity {

    private RowIdentity() {
    }

    /** The record number a lock key stands for; 0 for the header's key. */
    public static long recordNoOf(Object key) {
        return key instanceof Number ? ((Number) key).longValue() : 0L;
    }
}
