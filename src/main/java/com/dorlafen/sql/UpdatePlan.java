package com.dorlafen.sql;

/**
 * The compiled plan of an UPDATE: the holder of its sources (resources[0] is the target table),
 * where its conditions apply, the SET targets and values, and the check every row must pass.
 */
class UpdatePlan extends ResourceGuard {

    /** The holder of the sources; also the guard's owner. */
    protected final ResourceHolder context;

    protected final RowDescriptor columnMap;

    /** The condition a changed row must still meet (null for none; FALSE rejects every row). */
    protected final Object rowCheckValue;

    /** The SET targets: a Column[] (Column.EMPTY for none) or one Column[] per multi-column target. */
    protected final Object[] keyColumns;

    /** The SET values, in target order. */
    protected final Object[] columns;

    /** The positions in columns of the values that read no source (evaluated once), or null. */
    protected final int[] updateIndices;

    /** The positions in columns of the values computed from each row, or null. */
    protected final int[] keyFlags;

    /** SET _DeletedFlag = false: the rows are recalled (undeleted). */
    protected final boolean deleteFlag;

    /*
     * keyColumns and columns under the names the prepared statement's parameter metadata reads
     * (DorlafenParameterMetaData); where is the scan of the rows to change, a DELETE's plan over
     * the same holder and conditions (that code walks it as a plan node).
     */
    protected final Object[] keys;
    protected final Object[] values;
    protected final Object where;

    protected UpdatePlan(ResourceHolder context, RowDescriptor columnMap, Object rowCheckValue,
            Object[] keyColumns, Object[] columns, int[] updateIndices, int[] keyFlags,
            boolean deleteFlag) {
        super(context);
        this.context = context;
        this.columnMap = columnMap;
        this.rowCheckValue = rowCheckValue;
        this.keyColumns = this.keys = keyColumns;
        this.columns = this.values = columns;
        this.where = new TableScanPlan(context, columnMap);
        this.updateIndices = updateIndices;
        this.keyFlags = keyFlags;
        this.deleteFlag = deleteFlag;
    }
}
