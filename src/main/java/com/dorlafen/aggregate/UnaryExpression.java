package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * An expression node over one operand (the query compiler walks and rebinds the operand).
 */
public abstract class UnaryExpression implements Expression {

    public Object operand;

    /** The operator code of the node (the parameter metadata types the operand by it); 0 for a plain wrapper. */
    public int operator;

    protected UnaryExpression(Object operand) {
        this.operand = operand;
    }
}
