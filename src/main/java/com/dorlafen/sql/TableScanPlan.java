package com.dorlafen.sql;

/**
 * The compiled plan of a statement that scans one table and acts on each matching row (DELETE):
 * the holder of the opened table cursor and where the WHERE conditions apply on it.
 */
class TableScanPlan extends ResourceGuard {

    /** The holder of the scanned table (resources[0]); also the guard's owner. */
    protected final ResourceHolder plan;

    protected final RowDescriptor columnMap;

    protected TableScanPlan(ResourceHolder plan, RowDescriptor columnMap) {
        super(plan);
        this.plan = plan;
        this.columnMap = columnMap;
    }
}
