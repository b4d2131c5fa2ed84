package com.dorlafen.expr;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A named item of an expression: a column or variable named in the text, or a select item with
 * the text and the expression (source) it stands for, and its alias. Until the executor binds a
 * value to it (setValue: the column, variable or value it resolves to), only a named source can
 * be evaluated.
 */
public class Constant extends ColumnReference implements com.dorlafen.global.TypedValue {

    /** The name as the parser gave it: a String, or the ColumnSource of a dotted name. */
    private Object name;

    private Object source;

    private Object value;

    private boolean bound;

    private String alias;

    public Constant(Object name) {
        this.name = name;
    }

    /** Returns the name as it was given (a String or a ColumnSource). */
    public Object getInner() {
        return name;
    }

    public Object getName() {
        return name;
    }

    public ColumnSource getColumnSource() {
        return name instanceof ColumnSource ? (ColumnSource) name : new ColumnSource(name);
    }

    public void setTableName(String table) {
        if (table == null || getQualifier() != null)
            return;
        ColumnSource qualified = new ColumnSource(table);
        ColumnSource parts = getColumnSource();
        for (int i = 0; i < parts.size(); i++)
            qualified.append(parts.getItem(i));
        name = qualified;
    }

    /** The parts of a dotted name before the last, joined by '.', or null. */
    public String getQualifier() {
        if (!(name instanceof ColumnSource) || ((ColumnSource) name).size() < 2)
            return null;
        ColumnSource parts = (ColumnSource) name;
        StringBuffer qualifier = new StringBuffer();
        for (int i = 0; i < parts.size() - 1; i++)
            qualifier.append(i == 0 ? "" : ".").append(parts.getItemString(i));
        return qualifier.toString();
    }

    /** What the item resolves to: the bound value, else the expression it stands for (or null). */
    public Object getTarget() {
        return bound ? value : source;
    }

    public void setTarget(Object target) {
        setValue(target);
    }

    /**
     * The SQL type of what the item resolves to (JdbcTypes.getDataType asks it: an index key on a
     * column takes the column's type): a bound column's type, else the type of the value or the
     * expression it stands for; unknown (as for any other object) while it resolves to nothing.
     */
    public int getJdbcType() {
        Object target = getTarget();
        if (target instanceof com.dorlafen.sql.Column)
            return ((com.dorlafen.sql.Column) target).getSqlType();
        if (target == null)
            return com.dorlafen.sql.JdbcTypes.getJdbcTypeOf(this);
        return com.dorlafen.sql.JdbcTypes.getDataType(target);
    }

    /** A name still to be resolved: neither bound nor standing for an expression (a select item). */
    public boolean isUnresolved() {
        return !bound && source == null;
    }

    public Object getResolved() {
        return value;
    }

    public Object unwrap() {
        return bound ? value : source;
    }

    /** The name as text (a default such as YES, NO or NOW). */
    public String getString() {
        return getText();
    }

    /** Returns the name as text. */
    public String getText() {
        return name == null ? null : name.toString();
    }

    public Object getSource() {
        return source;
    }

    /** Sets the expression or value this item stands for. */
    public void setSource(Object source) {
        this.source = source;
    }

    public Object getValue() {
        return value;
    }

    /** Binds the item to the column, variable or value it resolves to. */
    public void setValue(Object value) {
        this.value = value;
        this.bound = true;
    }

    /**
     * Drops the binding, so the name is resolved afresh where it is used next (a pivot's FOR
     * column, moved into the pivot's inner SELECT).
     */
    public void reset() {
        value = null;
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        if (bound) {
            return ExprFactory.evaluate(value, flags, charset);
        }
        if (source != null) {
            return ExprFactory.evaluate(source, flags, charset);
        }
        throw SQLState.SQLException("Invalid column or variable: " + getText(), 213249);
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        if (source != null && !bound) {
            ExprFactory.appendTo(buffer, source);
        } else {
            buffer.append(getText());
        }
        if (alias != null) {
            buffer.append(" AS ").append(alias);
        }
        return buffer;
    }

    public String toString() {
        return getText();
    }
}
