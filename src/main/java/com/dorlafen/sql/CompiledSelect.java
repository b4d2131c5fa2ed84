package com.dorlafen.sql;

/**
 * A compiled SELECT, or a compound (UNION ...) of them: what QueryCompiler.buildPlan makes and
 * compileStatement runs. Its owner is the query's plan (SelectPlan).
 */
class CompiledSelect extends AbstractCursorBase2 {

    /** The INTO variables, or null. */
    protected SessionVariable[] columns;

    /** The target of SELECT ... INTO OUTFILE, or null. */
    protected Object outFile;

    /** Where the conditions apply on the sources. */
    protected RowDescriptor keyDescriptor;

    /** START WITH ... CONNECT BY, or null. */
    protected ChangeEntry args;

    /** The select items that refer to no source (evaluated once, before the rows). */
    protected int[] columnMap;

    /** Per source, the select items that read it. */
    protected int[][] keyMap;

    /** Grouping, DISTINCT and ORDER BY, or null. */
    protected BatchBuffer cursor;

    /** SELECT ... FOR UPDATE (kind 70) of an updatable result: the result locks its rows. */
    protected boolean options;

    /**
     * The result keeps the plan and fetches as it is read (an updatable result); a read-only one
     * is read whole before it is given.
     */
    protected boolean closed;

    protected int position;

    protected int limit;

    /** The OFFSET and LIMIT expressions not known at compile time (null where known). */
    protected Object[] keys;

    protected int fillFactor;

    /** At most one row. */
    protected boolean unique;

    /** A single MIN/MAX over an index read in its order. */
    protected boolean ascending;

    /** The operands of a compound query, and the operators joining them (UNION ALL is 1012). */
    protected CompiledSelect[] children;

    protected int[] childIds;

    /*
     * The same values under the names the connection (SelectQuery: intoFile, joins, joinTypes,
     * group) and the prepared statement's metadata (source: the result is read-only) use.
     */
    protected String intoFile;
    protected CompiledSelect[] joins;
    protected int[] joinTypes;
    protected BatchBuffer group;
    protected boolean source;

    protected CompiledSelect(SelectPlan plan, CompiledSelect[] children, int[] operators) {
        super(plan);
        this.children = children;
        this.childIds = operators;
        this.joins = children;
        this.joinTypes = operators;
        this.source = true;
        this.unique = false;
        this.limit = Integer.MAX_VALUE;
        this.fillFactor = 100;
    }

    protected CompiledSelect(SelectPlan plan, SessionVariable[] variables, Object outFile,
            RowDescriptor columnMap, ChangeEntry connectBy, int[] joinConditions,
            int[][] tableColumns, BatchBuffer computedColumns, boolean ordered, boolean update,
            int offset, int limit, Object[] range, short where, boolean single) {
        super(plan);
        this.columns = variables;
        this.outFile = outFile;
        this.intoFile = outFile == null ? null : outFile.toString();
        this.keyDescriptor = columnMap;
        this.args = connectBy;
        this.columnMap = joinConditions;
        this.keyMap = tableColumns;
        this.cursor = this.group = computedColumns;
        this.source = ordered;
        this.options = update && !ordered;
        // An updatable result fetches as it goes; a read-only one is read whole first.
        this.closed = !ordered;
        this.position = offset;
        this.limit = limit;
        this.keys = range;
        this.fillFactor = where;
        // buildPlan's flag is set for a plain row query (no aggregates, no INTO variables): such a
        // result has many rows, each with its row reference when updatable (compileStatement).
        this.unique = !single;
    }
}
