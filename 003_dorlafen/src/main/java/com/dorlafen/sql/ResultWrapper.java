package com.dorlafen.sql;

import com.dorlafen.aggregate.Evaluable;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Evaluable that reads a column value through the statement that created the column.
 */
public class ResultWrapper implements Evaluable {

    /**
     * The statement that created the wrapped column.
     */
    protected transient NamedTarget statement = null;

    /**
     * The column.
     */
    protected transient ColumnInfo rowSource;

    /**
     * Get the wrapped column.
     */
    public Column getRowSource() {
        return rowSource;
    }

    /**
     * Constructor.
     * @param statement the statement that created the wrapped column.
     * @param e the wrapped column.
     */
    public ResultWrapper(NamedTarget statement, ColumnInfo e) {
        this.statement = statement;
        rowSource = e;
    }

    // interface Evaluable
    public Object evaluate(int row, String id)
    throws SQLException {
        try {
            // With a null statement the call yields null. Any other NullPointerException from the
            // lookup is rethrown wrapped in an SQLException.
            return statement.getValue(
                rowSource, row, id);
        } catch (NullPointerException npe) {
            if (statement == null) {
                return null;
            } else {
                throw SQLState.SQLException(
                    npe,
                    393216);
            }
        }
    }

}
