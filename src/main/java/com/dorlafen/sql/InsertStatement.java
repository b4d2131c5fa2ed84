package com.dorlafen.sql;

import com.dorlafen.aggregate.ConnectionState;

/**
 * The compiled plan of an INSERT: the holder of the target table (resources[0]), the target
 * columns, and the source of the rows: VALUES rows, a compiled SELECT, or a parameter that gives
 * a result set.
 */
class InsertStatement extends ResourceGuard {

    /** The holder of the target table; also the guard's owner. */
    protected final ResourceHolder context;

    protected final Column[] columns;

    /** The VALUES rows (expressions), or null. */
    protected final Object[][] rows;

    /** INSERT ... SELECT: the compiled query, or null. */
    protected final CompiledSelect selectNode;

    /** INSERT ... ?: the parameter whose value is the rows (a result set), or null. */
    protected final ConnectionState valueSource;

    /*
     * selectNode and valueSource under the names the prepared statement's parameter metadata
     * reads (DorlafenParameterMetaData: cursor, statistics).
     */
    protected final CompiledSelect cursor;

    protected final ConnectionState statistics;

    protected InsertStatement(ResourceHolder context, Column[] columns, Object[][] rows,
            CompiledSelect selectNode, ConnectionState valueSource) {
        super(context);
        this.context = context;
        this.columns = columns;
        this.rows = rows;
        this.selectNode = this.cursor = selectNode;
        this.valueSource = this.statistics = valueSource;
    }

    /** Releases the target's holder and the SELECT's own plan (its source tables: their uses). */
    protected void release(int flags) {
        super.release(flags);
        if (selectNode != null)
            selectNode.release(flags);
    }
}
