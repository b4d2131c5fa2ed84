package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * An expression that stands for another one (inner) and gives its value.
 */
public abstract class WrappedExpression implements Expression {

    public Object inner;

    protected WrappedExpression(Object inner) {
        this.inner = inner;
    }
}
