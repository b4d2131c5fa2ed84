package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * An expression node over a list of operands.
 */
public abstract class NaryExpression implements Expression {

    public Object[] operands;

    protected NaryExpression(Object[] operands) {
        this.operands = operands;
    }
}
