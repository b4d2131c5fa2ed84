package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;

/**
 * A name in an expression (a column or variable), as the query compiler sees it: its text and
 * qualifier, and the target it is bound to (a column, or a value). The parser makes these as
 * com.dorlafen.expr.Constant, the one implementation.
 */
public abstract class ColumnReference implements Expression {

    /** The name as given: a String, a ColumnSource or a QualifiedName. */
    public abstract Object getName();

    /** The name as text. */
    public abstract String getText();

    /** The name as a ColumnSource (its dotted parts). */
    public abstract ColumnSource getColumnSource();

    /** The qualifier of a dotted name (the parts before the last), or null. */
    public abstract String getQualifier();

    public abstract String getAlias();

    public abstract void setAlias(String alias);

    /** The column, variable or value the name is bound to, or null. */
    public abstract Object getTarget();

    public abstract void setTarget(Object target);

    /** The target, once bound. */
    public abstract Object getResolved();

    /** What the reference stands for: its target once bound, else its source expression. */
    public abstract Object unwrap();
}
