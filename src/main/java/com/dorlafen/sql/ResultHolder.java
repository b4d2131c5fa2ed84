package com.dorlafen.sql;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A sub-query used as a value: its text, how it is used (kind: -80298029 a plain value, 1081 IN,
 * 1082 EXISTS, 1083 ALL, 1084 ANY), whether a named reference reads its columns, the
 * sub-queries nested in it, and, once run, its result set.
 */
public class ResultHolder implements Expression, com.dorlafen.aggregate.ScalarOperand {

    /** The text of the sub-query. */
    protected String text;

    /** How the sub-query is used. */
    public int kind = -80298029;

    /** Whether a reference to the sub-query's columns (a cursor) reads it. */
    public boolean referenced;

    /** The sub-queries nested in this one, or null. */
    public ResultHolder[] alias;

    /** The result of the sub-query once run. */
    public ResultSet resultSet;

    /** The value of a plain sub-query once read, or what the executor set. */
    public Object result;

    /**
     * The compiled sub-query (an CompiledSelect; QueryCompiler.resolveCandidates sets it through
     * resolve), or null while it is not compiled; then: the plan it runs on (query, a
     * ResourceHolder), whether it gives at most one row (isUnique), and whether its rows are read
     * whole before they are given (indexed: such a result can be read again, so a join may take
     * it as an inner source).
     */
    public Object resolved;

    public Object query;

    public boolean isUnique;

    public boolean indexed;

    public ResultHolder(String text) {
        this.text = text;
    }

    /** Takes the compiled sub-query and what is known of it (see resolved). */
    public void resolve(Object node, Object plan, boolean unique, boolean readWhole) {
        resolved = node;
        query = plan;
        isUnique = unique;
        indexed = readWhole;
    }

    /** Drops the result set and value of a run before the sub-query is run again. */
    public void reset() throws SQLException {
        try {
            closeAll(new ResultHolder[] { this });
        } finally {
            result = null;
        }
    }

    public void setMarked(boolean marked) {
        referenced = marked;
    }

    /**
     * Whether a named cursor reads the sub-query (a WITH list entry): QueryCompiler compiles these
     * first (buildCteTable), the others after the FROM sources are bound.
     */
    public boolean matchesFlag() {
        return referenced;
    }

    /** The sub-queries of one nesting level, in order, or null for none. */
    public static ResultHolder[] of(ObjectArrayList list) {
        if (list == null || list.size() == 0)
            return null;
        ResultHolder[] holders = new ResultHolder[list.size()];
        list.fillArray(holders);
        return holders;
    }

    /** The sub-queries already known, followed by those of the list. */
    public static ResultHolder[] merge(ResultHolder[] known, ObjectArrayList list) {
        ResultHolder[] more = of(list);
        if (known == null)
            return more;
        if (more == null)
            return known;
        ResultHolder[] all = new ResultHolder[known.length + more.length];
        System.arraycopy(known, 0, all, 0, known.length);
        System.arraycopy(more, 0, all, known.length, more.length);
        return all;
    }

    /**
     * Ends the sub-query when the plan that holds it is released (ResourceHolder.release, with the
     * holder's close timeout): its result set is closed, errors ignored, and its value dropped.
     */
    public void release(int timeout) {
        try {
            closeAll(new ResultHolder[] { this });
        } catch (SQLException e) {
            // a result set that fails to close is dropped all the same
            resultSet = null;
        }
        result = null;
    }

    /** Releases each holder (null ones are skipped), as QueryCompiler.closeItems the sources. */
    public static void closeAll(ResultHolder[] holders, int state) {
        for (int i = 0; holders != null && i < holders.length; i++)
            if (holders[i] != null)
                holders[i].release(state);
    }

    /** Closes the result sets of the holders (null ones are skipped). */
    public static void closeAll(ResultHolder[] holders) throws SQLException {
        SQLException first = null;
        for (int i = 0; holders != null && i < holders.length; i++) {
            if (holders[i] == null || holders[i].resultSet == null)
                continue;
            try {
                holders[i].resultSet.close();
            } catch (SQLException e) {
                if (first == null)
                    first = e;
            }
            holders[i].resultSet = null;
        }
        if (first != null)
            throw first;
    }

    /**
     * Runs the compiled sub-query again (QueryCompiler sets it): a sub-query that reads the outer
     * query's row (referenced) gives the rows for the outer row at hand on each evaluation.
     */
    public java.util.concurrent.Callable<ResultSet> runner;

    /**
     * A plain sub-query gives the value of its only row and column (NULL for no row); the others
     * give the values of their first column, which IN, EXISTS, ALL and ANY read.
     */
    public Object evaluate(int flags, String charset) throws SQLException {
        if (referenced && runner != null) {
            reset();
            try {
                resultSet = runner.call();
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw SQLState.SQLException("The sub-query " + text + " failed: " + e, 213250);
            }
        }
        if (result != null)
            return result;
        if (resultSet == null)
            throw SQLState.SQLException("The sub-query " + text + " has not been run.", 213250);
        if (kind != -80298029) {
            // IN, EXISTS, ALL and ANY read the rows again for each row of the outer query: the
            // values of the first column are kept after the first reading.
            java.util.ArrayList<Object> values = new java.util.ArrayList<Object>();
            while (resultSet.next())
                values.add(resultSet.getObject(1));
            result = values.toArray();
            return result;
        }
        Object value = null;
        if (resultSet.next()) {
            value = resultSet.getObject(1);
            if (resultSet.next())
                throw SQLState.SQLException("The sub-query " + text
                        + " returns more than one row.", 0x21000);
        }
        result = value;
        return value;
    }

    /**
     * A sub-query assigned to a column group ((a, b) = (SELECT x, y ...)): the count values of its
     * only row, NULLs when it has none. More than one row, or another column count, is an error.
     */
    /** convertValues under DocumentTable's name (its UPDATE of a column group from a sub-query). */
    public Object[] evaluate(int count, int flags, String charset) throws SQLException {
        return convertValues(count, flags, charset);
    }

    public Object[] convertValues(int count, int flags, String charset) throws SQLException {
        if (resultSet == null)
            throw SQLState.SQLException("The sub-query " + text + " has not been run.", 213250);
        Object[] values = new Object[count];
        int columns = resultSet.getMetaData().getColumnCount();
        if (columns != count)
            throw SQLState.SQLException("The value count of update batch column list should be "
                    + count + ", not " + columns, 139299);
        if (resultSet.next()) {
            for (int i = 0; i < count; i++)
                values[i] = resultSet.getObject(i + 1);
            if (resultSet.next())
                throw SQLState.SQLException("The sub-query " + text
                        + " returns more than one row.", 0x21000);
        }
        return values;
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return buffer.append('(').append(text).append(')');
    }

    public String toString() {
        return text;
    }
}
