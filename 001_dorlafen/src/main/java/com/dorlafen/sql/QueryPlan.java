/*
 * Carries a compiled query and its execution settings in one of two forms. The single form is
 * built from columns, SQL text, data source, type and index arrays, and bindings. The composite
 * form holds sub-plans and their indexes. releaseHandle chains to the superclass, drops the
 * single-plan references, and recursively releases every non-null sub-plan before dropping the
 * array, so releasing the root releases the whole tree.
 */
package com.dorlafen.sql;

class QueryPlan extends ResourceHolder {
    protected transient CacheKey[] columns;
    protected transient String sqlText;
    protected transient ColumnList dataSource;
    protected transient int[] columnTypes;
    protected transient int[][] columnIndexes;
    protected transient BindingList bindings;
    protected transient CursorState2 resultMeta;
    transient boolean isCached;
    transient boolean readOnly;
    transient boolean forwardOnly;
    transient int fetchSize;
    transient int maxRows;
    transient Object[] parameters;
    transient short fetchDirection;
    transient boolean closeOnCommit;
    protected QueryPlan[] subPlans;
    protected int[] subPlanIndexes;

    protected QueryPlan(CursorState handle, CacheKey[] columns, String sqlText, ColumnList dataSource, CursorState2 resultMeta, int[] columnTypes, int[][] columnIndexes, BindingList bindings, boolean isCached, boolean readOnlyRequested, int fetchSize, int maxRows, Object[] parameters, short fetchDirection, boolean closeOnCommit) {
        this.columns = null;
        this.dataSource = null;
        this.columnTypes = null;
        this.columnIndexes = (int[][])null;
        this.bindings = null;
        this.handle = handle;
        this.columns = columns;
        this.sqlText = sqlText;
        this.dataSource = dataSource;
        this.resultMeta = resultMeta;
        this.columnTypes = columnTypes;
        this.columnIndexes = columnIndexes;
        this.bindings = bindings;
        this.isCached = isCached;
        // A cached plan is never read-only: readOnly is true only when caching is off and
        // read-only was requested.
        this.readOnly = !isCached && readOnlyRequested;
        this.fetchSize = fetchSize;
        this.maxRows = maxRows;
        this.parameters = parameters;
        this.fetchDirection = fetchDirection;
        this.closeOnCommit = closeOnCommit;
    }

    /**
     * The composite form always marks itself cached and not closed on commit, and sets maxRows to
     * the largest int. sqlText, parameters and the other single-plan settings keep their default
     * values.
     */
    protected QueryPlan(CursorState handle, QueryPlan[] subPlans, int[] subPlanIndexes) {
        this.columns = null;
        this.dataSource = null;
        this.columnTypes = null;
        this.columnIndexes = (int[][])null;
        this.bindings = null;
        this.handle = handle;
        this.isCached = true;
        this.closeOnCommit = false;
        this.subPlans = subPlans;
        this.subPlanIndexes = subPlanIndexes;
        this.maxRows = Integer.MAX_VALUE;
        this.fetchDirection = 100;
    }

    protected void releaseHandle(int params) {
        super.releaseHandle(params);
        this.columns = null;
        this.dataSource = null;
        this.columnTypes = null;
        this.columnIndexes = (int[][])null;
        this.bindings = null;
        if (this.subPlans != null) {
            for(int i = 0; i < this.subPlans.length; ++i) {
                // Null slots are skipped, so a partly filled sub-plan array can still be released.
                // Each child is released with the same params before its slot is cleared.
                if (this.subPlans[i] != null) {
                    this.subPlans[i].releaseHandle(params);
                    this.subPlans[i] = null;
                }
            }

            this.subPlans = null;
        }

        this.subPlanIndexes = null;
    }
}
