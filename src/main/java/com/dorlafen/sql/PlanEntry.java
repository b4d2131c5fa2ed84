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

    /**
     * Exchanges the entries of the two operands in values, sides, keys and flags (and so in their
     * other names), after the condition's own sides were swapped (OperatorExpr.invert): the
     * table layer keeps the indexed operand first. A one-operand entry stays as it is.
     */
    void swap() {
        if (values == null || values.length != 2)
            return;
        Object v = values[0];
        values[0] = values[1];
        values[1] = v;
        if (sides != null) {
            int[] t = sides[0];
            sides[0] = sides[1];
            sides[1] = t;
        }
        if (keys != null) {
            String k = keys[0];
            keys[0] = keys[1];
            keys[1] = k;
        }
        if (flags != null) {
            int f = flags[0];
            flags[0] = flags[1];
            flags[1] = f;
        }
    }
}
