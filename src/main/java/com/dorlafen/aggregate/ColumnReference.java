package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;

/**
 * A name in an expression (a column or variable), as the query compiler sees it: its text and
 * qualifier, and the target it is bound to (a column, or a value). The parser makes these as
 * com.dorlafen.expr.Constant, the one implementation.
 */
public abstract class ColumnReference implements Expression, com.dorlafen.global.TypedValue {

    /** The name as given: a String, a ColumnSource or a QualifiedName. */
    public abstract Object getName();

    /** The name as text. */
    public abstract String getText();

    /** The name as a ColumnSource (its dotted parts). */
    public abstract ColumnSource getColumnSource();

    /** The qualifier of a dotted name (the parts before the last), or null. */
    public abstract String getQualifier();

    /**
     * Qualifies the name by a table, when it has no table part yet (KeyedPivot copies a select
     * column into its outer SELECT with the table the column came from).
     */
    public abstract void setTableName(String table);

    public abstract String getAlias();

    public abstract void setAlias(String alias);

    /** The column, variable or value the name is bound to, or null. */
    public abstract Object getTarget();

    public abstract void setTarget(Object target);

    /** The target, once bound. */
    public abstract Object getResolved();

    /** What the reference stands for: its target once bound, else its source expression. */
    public abstract Object unwrap();

    /** The expression a select item stands for, or null for a plain name. */
    public abstract Object getSource();

    public abstract void setSource(Object source);

    /** Binds the reference to a value (rather than a column). */
    public abstract void setValue(Object value);

    /** What the reference is bound to, or null. */
    public abstract Object getValue();

    /** The name as given (for a new reference to the same name). */
    public Object getQualifiedName() {
        return getName();
    }

    /** The table part of a dotted name, or null. */
    public String getTableName() {
        return getQualifier();
    }

    /** The column the reference is bound to (its target). */
    public Object getColumn() {
        return getTarget();
    }

    /** The expression a select item stands for (its source). */
    public Object getExpression() {
        return getSource();
    }

    /** Whether no target is bound yet. */
    public boolean isUnresolved() {
        return getTarget() == null;
    }

    /** Binds the reference to what it resolves to. */
    public void bind(Object target) {
        setTarget(target);
    }

    /**
     * The SQL type (java.sql.Types) of the column or expression the reference stands for
     * (getJdbcType); Types.NULL while it is unbound or its type is known only per row.
     */
    public int getDataType() {
        int type = getJdbcType();
        return type == com.dorlafen.expr.TypeChecker.UNKNOWN ? java.sql.Types.NULL : type;
    }

    /** The SQL type JdbcTypes.getDataType gives the reference: that of what it stands for. */
    public int getJdbcType() {
        return com.dorlafen.sql.JdbcTypes.getDataType(unwrap());
    }

    /** The same as getTarget (the name the query compiler checks a binding with). */
    public Object getBinding() {
        return getTarget();
    }

    /** The same as isUnresolved: the name is bound to nothing yet. */
    public boolean isRequired() {
        return isUnresolved();
    }

    /** The same as bind (the expansion of * binds each new reference to its column). */
    public void setColumn(Object column) {
        bind(column);
    }

    /** The name the reference is looked up by (ResultSetList): its dotted parts. */
    public ColumnSource getReferenceName() {
        return getColumnSource();
    }

    /** The alias, or else the name as text. */
    public String getLabel() {
        return getAlias() != null ? getAlias() : getText();
    }

    /** The last part of the name: the column's own name. */
    public String getColumnName() {
        ColumnSource parts = getColumnSource();
        return parts.size() == 0 ? getText() : parts.getItemString(parts.size() - 1);
    }
}
