package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;
import java.sql.SQLException;

/**
 * A reference to a column of an outer table source, as a correlated sub-query sees it: the value
 * is computed once per row of the source's buffer and kept until that row changes (the buffer
 * calls resetRow). Everything else is the wrapped reference's.
 */
public class DelegatingValue extends ColumnReference {

    private final Object wrapped;

    private final StateBuffer buffer;

    private Object[] values;

    private boolean[] known;

    public DelegatingValue(Object wrapped, StateBuffer buffer) {
        this.wrapped = wrapped;
        this.buffer = buffer;
    }

    /** The value for the buffer's current row, computed on the first call for that row. */
    public Object evaluate(int flags, String charset) throws SQLException {
        int row = buffer.getCount();
        if (known == null || row >= known.length) {
            int size = Math.max(row + 1, known == null ? 4 : known.length * 2);
            Object[] v = new Object[size];
            boolean[] k = new boolean[size];
            if (known != null) {
                System.arraycopy(values, 0, v, 0, values.length);
                System.arraycopy(known, 0, k, 0, known.length);
            }
            values = v;
            known = k;
        }
        if (!known[row]) {
            values[row] = wrapped instanceof Expression ? ((Expression) wrapped).evaluate(flags, charset) : wrapped;
            known[row] = true;
        }
        return values[row];
    }

    /** Forgets the value kept for row. */
    public void resetRow(int row) {
        if (known != null && row >= 0 && row < known.length) {
            known[row] = false;
            values[row] = null;
        }
    }

    /** The wrapped expression. */
    public Object getWrapped() {
        return wrapped;
    }

    public Object getDelegate() {
        return wrapped;
    }

    public Object unwrap() {
        return wrapped;
    }

    public Object getExpression() {
        return wrapped;
    }

    private ColumnReference ref() {
        return wrapped instanceof ColumnReference ? (ColumnReference) wrapped : null;
    }

    public Object getName() {
        return ref() == null ? null : ref().getName();
    }

    public String getText() {
        return ref() == null ? String.valueOf(wrapped) : ref().getText();
    }

    public ColumnSource getColumnSource() {
        return ref() == null ? null : ref().getColumnSource();
    }

    public void setTableName(String table) {
        if (ref() != null)
            ref().setTableName(table);
    }

    public String getQualifier() {
        return ref() == null ? null : ref().getQualifier();
    }

    public String getAlias() {
        return ref() == null ? null : ref().getAlias();
    }

    public void setAlias(String alias) {
        if (ref() != null)
            ref().setAlias(alias);
    }

    public Object getTarget() {
        return ref() == null ? null : ref().getTarget();
    }

    public void setTarget(Object target) {
        if (ref() != null)
            ref().setTarget(target);
    }

    public Object getResolved() {
        return ref() == null ? wrapped : ref().getResolved();
    }

    public Object getSource() {
        return ref() == null ? null : ref().getSource();
    }

    public void setSource(Object source) {
        if (ref() != null)
            ref().setSource(source);
    }

    public void setValue(Object value) {
        if (ref() != null)
            ref().setValue(value);
    }

    public Object getValue() {
        return ref() == null ? null : ref().getValue();
    }

    public String toString() {
        return String.valueOf(wrapped);
    }
}
