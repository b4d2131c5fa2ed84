package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * The condition 004 AbstractTable.applyIndexConditions puts in a plan for the key parts one index
 * serves: a Condition of kind 1 (the parts have one type) or 2 (mixed types) whose value is the
 * encoded key range (SingleKeyEncoder / KeyedValueEncoder, a ColumnData that
 * QueryExpression.toSearchValue passes on unchanged), searched on the index's key expression,
 * with the plan entry that ties it to table idx (the form QueryCompiler gives the conditions it
 * adds to a plan).
 */
final class IndexCondition {

    private IndexCondition() {
    }

    /**
     * Adds the condition and its plan entry at the end of sum and dsp, which stay parallel.
     *
     * @param idx the table's position in the plan
     * @param search the index and the operators of its searched key parts
     * @param kind 1 a single-type range, 2 a mixed-type range
     * @param key the encoded key range
     * @param joinType how the row sets of the conditions are combined (the flags QueryCompiler's
     *        createExpression passes)
     */
    static Condition apply(int idx, ObjectArrayList sum, ObjectArrayList dsp, IndexOptimizer search,
            int kind, ColumnData key, int joinType) {
        SchemaInfo index = search.getIndex();
        String name = index.getKeyName(0);
        // the operator of the first searched key part (equality when none is marked)
        int operator = 1036;
        for (int i = 0; i < search.used.length; i++) {
            if (search.used[i]) {
                operator = search.types[i];
                break;
            }
        }
        // the searched key parts' conditions, which a row is tested with (Condition.evaluate)
        ObjectArrayList parts = new ObjectArrayList();
        for (int i = 0; i < search.used.length; i++) {
            if (search.used[i]) {
                parts.add(search.conditions[i]);
            }
        }
        Condition condition = new Condition(kind, operator, parts.toArray(), key, name, null, joinType);
        PlanEntry entry = new PlanEntry();
        entry.columns = new int[] { idx };
        entry.values = entry.expressions = new Object[] { condition };
        entry.sides = entry.sourceIndexes = new int[][] { { idx } };
        entry.keys = entry.names = new String[] { name };
        entry.flags = entry.counts = new int[] { kind };
        sum.add(condition);
        dsp.add(entry);
        return condition;
    }
}
