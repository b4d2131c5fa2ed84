package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

import java.sql.SQLException;

/**
 * A node that holds a value (of a table column) as it is: its value is that value.
 */
public class BaseValue implements Expression {

    private final Object value;

    public BaseValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        return value;
    }

    /**
     * The bytes needed to store the value: the fixed size of its type, else (text, binary and
     * object types) its length.
     */
    public int estimateSize(int dataSize, int type, String encoding) throws SQLException {
        int size = ExpressionUtils.estimateTypeSize(type);
        return size > 0 ? size : dataSize;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
