package com.dorlafen.sql;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;

import java.sql.SQLException;

/**
 * A variable of a connection (DECLARE, SET, SELECT ... INTO): its name, SQL type and value. In an
 * expression it gives its value.
 */
public class SessionVariable implements Expression, com.dorlafen.aggregate.ScalarOperand {

    private final ColumnSource name;

    private final int type;

    private Object value;

    public SessionVariable(ColumnSource name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /** The name, the key the connection keeps the variable under. */
    public ColumnSource getDescriptor() {
        return name;
    }

    public ColumnSource getName() {
        return name;
    }

    /** The declared SQL type (java.sql.Types, or the engine's own codes). */
    public int getType() {
        return type;
    }

    /** The same as getType (the name INTO variables are read with). */
    public int getSqlType() {
        return type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value (an expression stored as the value is evaluated). */
    public Object value(int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(value, flags, charset);
    }

    public Object getObjectValue(int flags, String charset) throws SQLException {
        return value(flags, charset);
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        return value(flags, charset);
    }

    public String toString() {
        return String.valueOf(name);
    }
}
