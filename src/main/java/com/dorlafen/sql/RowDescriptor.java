package com.dorlafen.sql;

/**
 * Where the conditions of a plan apply (buildColumnMap): for sources i and j, filters[i][j] lists
 * the conditions checked on the rows of source j once sources up to i are positioned, joins[i][j]
 * those that became index conditions (Condition) searching source j; both index into conditions.
 */
class RowDescriptor {
    /** The conditions (WHERE/ON terms), indexed by the lists below. */
    Object[] conditions;

    /** Per source pair, the indexes of the row filters. */
    int[][][] filters;

    /** Per source pair, the indexes of the index conditions (pushed down to the source). */
    int[][][] joins;

    /*
     * filters (joinFilters) and joins (indexConditions) under the names the plan-building code uses
     * (the same arrays, assigned together).
     */
    int[][][] indexConditions;
    int[][][] joinFilters;

    /** The conditions placed outside of the per-source lists, in the order they are checked. */
    int[] conditionOrder;

    /*
     * filters and conditionOrder under the names the result sets read (CachedResultSet.moveToEnd:
     * no row filter on a lone source, no condition left to check per row); assigned together.
     */
    int[][][] entries;
    int[] pending;

    /** Pairs {source, condition} of the conditions placed on the last source they touch. */
    int[][] sortedIndexes;

    /** A lone FALSE condition: no row can match. */
    boolean alwaysFalse;

    /** Some condition refers to the outer query (a correlated sub-query). */
    boolean hasOuterRef;

    /**
     * hasOuterRef under the name JoinTable reads (assigned together): a join whose conditions read
     * the outer rows rebuilds its cursors each time it is prepared.
     */
    boolean matched;

    /**
     * Readies the map for a run of the plan of holder; false when no row can match (a lone FALSE
     * condition), in which case the query fetches nothing.
     */
    boolean prepare(Object holder, com.dorlafen.storage.Session session) {
        return !alwaysFalse;
    }

    /**
     * Whether the current rows pass the row filters of source pair (row, column): each condition
     * listed in filters[row][column] must be TRUE (NULL and FALSE reject the row). No list passes.
     */
    boolean canEvaluate(int row, int column, int flags, String charset) throws java.sql.SQLException {
        int[] list = filters == null ? null : filters[row][column];
        if (list == null)
            return true;
        for (int i = 0; i < list.length; i++) {
            if (!com.dorlafen.expr.ExprFactory.test(conditions[list[i]], flags, charset))
                return false;
        }
        return true;
    }

    /** The same as prepare (the name JoinTable uses: a join that can match no row is left empty). */
    boolean isJoinable(Object holder, com.dorlafen.storage.Session session) {
        return prepare(holder, session);
    }

    /** The same as prepare (the name the UPDATE executor uses). */
    boolean matches(Object holder, com.dorlafen.storage.Session session) {
        return prepare(holder, session);
    }
}
