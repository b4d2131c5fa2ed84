package com.dorlafen.sql;

/**
 * The running state of a compiled query while its rows are fetched (QueryCompiler.compileStatement
 * makes one, the result set keeps it): the row being built, which of its items are aggregates,
 * the terms every produced row must pass, and the bounds of the fetch.
 */
class PlanNode {

    /** The row being built: one slot per select item (and one for the row reference). */
    protected Object[] row;

    /** Per select item, whether it is an aggregate (not evaluated per row); null without any. */
    protected boolean[] setColumns;

    /**
     * The terms each produced row must pass after the join: the HAVING terms of a grouped query,
     * the WHERE terms of a CONNECT BY query (checked after the walk); null for none.
     */
    protected Object[] conditions;

    /*
     * row, setColumns and conditions under the names the fetch loops and the result sets use
     * (the same arrays; CachedResultSet calls conditions limitKey).
     */
    protected Object[] buffer;
    protected boolean[] groupKeys;
    protected Object[] sortKeys;
    protected Object[] limitKey;

    /** Rows skipped before the first one returned. */
    protected int offset;

    /** The most rows returned; estimatedRows is its name in the result sets (assigned together). */
    protected int limit;
    protected int estimatedRows;

    /**
     * The share of the rows returned, in percent (TOP n PERCENT); 100 for all. percent is its
     * name in the result sets (assigned together).
     */
    protected int fillFactor = 100;
    protected int percent = 100;

    /** The most rows read per fetch. */
    protected int fetchLimit;

    /** The row bound of the statement (counting and positioning stop there). */
    protected int maxRows;

    protected PlanNode(SelectPlan plan, Object[] values, int maxRows, int fetchLimit) {
        this.row = this.buffer = values;
        this.setColumns = this.groupKeys = plan.aggregateColumns;
        this.conditions = this.sortKeys = this.limitKey = plan.orderRefs;
        this.maxRows = maxRows;
        this.fetchLimit = fetchLimit;
    }

    /** Drops the references the state holds. */
    protected void release() {
        row = buffer = null;
        setColumns = groupKeys = null;
        conditions = sortKeys = limitKey = null;
    }

    /** The same as release (the result set's name). */
    protected void dispose() {
        release();
    }
}
