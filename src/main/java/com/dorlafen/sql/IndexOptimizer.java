package com.dorlafen.sql;

/**
 * What the planner knows of one index when it weighs it against a scan: the index itself and the
 * number of keys it holds (at least 1, so an empty index still counts as one key).
 */
public class IndexOptimizer {

    /** The index described. */
    public final SchemaInfo index;

    /** Keys in the index, never below 1. */
    public final int keyCount;

    public IndexOptimizer(SchemaInfo index, int keyCount) {
        this.index = index;
        this.keyCount = keyCount < 1 ? 1 : keyCount;
    }
}
