package com.dorlafen.sql;

/**
 * One condition of a plan as the query compiler places it on the sources. The operands of a
 * comparison are kept right first, then left; index i of values, sides, keys and flags describes
 * the same operand.
 */
class PlanEntry {
    /** The sources the condition touches, ascending (or marker values below zero). */
    int[] columns;

    /** The operands (one for a plain condition). */
    Object[] values;

    /** Per operand, the sources it refers to. */
    int[][] sides;

    /** Per operand, its column key on the source it resolves to (null if none). */
    String[] keys;

    /**
     * Per operand, what its source answered when offered the condition (update): above zero
     * when the source can use it; bit 128 marks a key usable only from the outer query.
     */
    int[] flags;

    /*
     * The same four arrays under the names the operand-reordering code uses (expressions =
     * values, sourceIndexes = sides, names = keys, counts = flags); they are assigned together.
     */
    Object[] expressions;
    int[][] sourceIndexes;
    String[] names;
    int[] counts;
}
