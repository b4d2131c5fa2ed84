/*
 * Base for statements built from SQL text and a session; subclasses run them, map result sets onto
 * columns, and evaluate expressions and conditions. The two concrete helpers only pass their work
 * to those abstract methods.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ExecutableStatement extends DatabaseMetaBase {

    protected ExecutableStatement(String sql, Session session) {
        super(sql, session);
    }

    protected abstract Object execute(Column[] resultColumns, Object[] parameterValues, ResultSetHolder resultHolder) throws SQLException;
    
    /**
     * Runs this statement and ignores its result.
     */
    protected void runStatement(Column[] resultColumns, Object[] parameterValues, ResultSetHolder resultHolder) throws SQLException {
        // The result of execute is dropped, so callers see only its side effects and any
        // SQLException.
        execute(resultColumns, parameterValues, resultHolder);
    }
    
    protected abstract int mapRows(Column[] resultColumns, ResultSet resultSet) throws SQLException;

    // Abstract Methods
    protected abstract Object evaluateExpr(Object expr, Object row, Object[] parameterValues, Object[] parameterTypes, int[] parameterModes, boolean isParent) throws SQLException;
    protected abstract boolean checkCondition(Object condition, boolean isParent) throws SQLException;


    protected boolean matches(Object expr, Object[] resultColumns, Object[] row, int[] offsets, boolean matchesAll) throws SQLException {
        // Any non-null evaluation result counts as a match; the current value goes in first and
        // this method's arguments follow in order.
        return evaluateExpr(getCurrentValue(), expr, resultColumns, row, offsets, matchesAll) != null;
    }


}
