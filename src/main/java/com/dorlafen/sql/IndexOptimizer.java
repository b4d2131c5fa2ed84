package com.dorlafen.sql;

import com.dorlafen.expr.OperatorExpr;

/**
 * What the planner knows of one index when it weighs it against a scan: the index itself and the
 * number of keys it holds (at least 1, so an empty index still counts as one key). AbstractTable
 * collects in it, per key part of the index, the condition that part is searched with: whether
 * the part is used, the operator and the value searched for.
 */
public class IndexOptimizer {

    /** The index described. */
    public final SchemaInfo index;

    /** Keys in the index, never below 1. */
    public final int keyCount;

    /** Per key part: whether a condition searches it. */
    public final boolean[] used;

    /** Per key part: the operator of its condition. */
    public final int[] types;

    /** Per key part: the value its condition compares with. */
    public final Object[] values;

    /** Per key part: the condition itself, which a row in memory is tested with (IndexCondition). */
    public final Object[] conditions;

    public IndexOptimizer(SchemaInfo index, int keyCount) {
        this.index = index;
        this.keyCount = keyCount < 1 ? 1 : keyCount;
        this.used = new boolean[this.keyCount];
        this.types = new int[this.keyCount];
        this.values = new Object[this.keyCount];
        this.conditions = new Object[this.keyCount];
    }

    public SchemaInfo getIndex() {
        return index;
    }

    /**
     * Key part position is searched with the condition of entry: an operator whose indexed side is
     * the left one (AbstractTable turns the others round), so the right side is the value.
     */
    public void add(int position, ConditionEntry entry) {
        OperatorExpr condition = (OperatorExpr) entry.expression;
        used[position] = true;
        types[position] = condition.operator;
        values[position] = condition.right;
        conditions[position] = condition;
    }

    /** Takes over the key parts other searches that this one does not. */
    public void merge(IndexOptimizer other) {
        for (int i = 0; i < used.length && i < other.used.length; i++) {
            if (other.used[i] && !used[i]) {
                used[i] = true;
                types[i] = other.types[i];
                values[i] = other.values[i];
                conditions[i] = other.conditions[i];
            }
        }
    }
}
