package com.dorlafen.aggregate;

/**
 * The parameters of a prepared statement: one row of set-flags and one row of values per batch
 * entry, and the batch row the next execute or addBatch fills. A prepared statement grows the rows
 * (JdbcPreparedStatement.growParamArrays) and the compiler reads the values of the current row.
 */
public class StatementState {

    /** Per batch row, one flag byte per parameter (0 = not set). */
    public byte[][] flagRows;

    /** Per batch row, the parameter values. */
    public Object[][] valueRows;

    /** The batch row being filled or run; 0 after each execution and batch. */
    public int batchIndex;

    /**
     * Forgets all rows when the cached statement closes; a prepared statement that uses it again
     * grows new ones.
     */
    public void close() {
        flagRows = null;
        valueRows = null;
        batchIndex = 0;
    }
}
