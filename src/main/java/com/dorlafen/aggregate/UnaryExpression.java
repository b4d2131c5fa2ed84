package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * An expression node over one operand (the query compiler walks and rebinds the operand).
 */
public abstract class UnaryExpression implements Expression {

    public Object operand;

    protected UnaryExpression(Object operand) {
        this.operand = operand;
    }
}
