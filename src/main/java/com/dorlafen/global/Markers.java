package com.dorlafen.global;

/**
 * Keys that stand for something other than a row in a table's lock map.
 */
public final class Markers {

    /**
     * The lock key of a table's header (row id 0): while a lock is held under it no row of the
     * table can be locked by another owner.
     */
    public static final Object HEADER = new Object() {
        public String toString() {
            return "HEADER";
        }
    };

    private Markers() {
    }
}
