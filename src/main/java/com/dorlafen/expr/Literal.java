package com.dorlafen.expr;

import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.aggregate.StatementState;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A parameter marker (<code>?</code>) of a statement: the index of the marker, counted from 0 in
 * the order of the text, and the value bound to it before the statement runs.
 */
public class Literal extends ConnectionState {

    private final int index;

    private Object value;

    private boolean bound;

    public Literal(int index) {
        this.index = index;
    }

    /** Returns the 0-based position of the marker in the statement. */
    public int getIndex() {
        return index;
    }

    /** Binds the value given for this marker. */
    public void setValue(Object value) {
        this.value = value;
        this.bound = true;
    }

    /** Binds this marker to its value in a row of parameters. */
    public void bind(Object[] parameters) throws SQLException {
        if (parameters == null || index >= parameters.length) {
            throw SQLState.SQLException("No value specified for parameter " + (index + 1) + ".",
                    213250);
        }
        setValue(parameters[index]);
    }

    public void bindParameters(Object[] parameters) throws SQLException {
        bind(parameters);
    }

    /** Binds this marker to its value in the current row of a prepared statement's parameters. */
    public void bindValues(StatementState state) throws SQLException {
        if (state.valueRows != null) {
            byte[] set = state.flagRows == null ? null : state.flagRows[state.batchIndex];
            if (set == null || index >= set.length || set[index] == 0) {
                throw SQLState.SQLException("No value specified for parameter " + (index + 1) + ".",
                        213250);
            }
        }
        bind(state.valueRows == null ? null : state.valueRows[state.batchIndex]);
    }

    public Object getValue(int flags, String charset) throws SQLException {
        return evaluate(flags, charset);
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        if (!bound && state != null && state.valueRows != null) {
            // A marker of a prepared statement reads the current parameter row; a parameter whose
            // flag is 0 was never set.
            byte[] set = state.flagRows == null ? null : state.flagRows[state.batchIndex];
            if (set == null || index >= set.length || set[index] == 0) {
                throw SQLState.SQLException("No value specified for parameter " + (index + 1) + ".",
                        213250);
            }
            Object v = state.valueRows[state.batchIndex][index];
            return v instanceof Expression ? ((Expression) v).evaluate(flags, charset) : v;
        }
        if (!bound) {
            throw SQLState.SQLException("A sql with ? can not run directly.", 213250);
        }
        if (value instanceof Expression) {
            return ((Expression) value).evaluate(flags, charset);
        }
        return value;
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return buffer.append('?');
    }

    public String toString() {
        return "?";
    }
}
