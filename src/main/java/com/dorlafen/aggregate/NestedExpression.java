package com.dorlafen.aggregate;

/**
 * A parenthesised expression: a node whose value is its one operand's.
 */
public abstract class NestedExpression extends UnaryExpression {

    protected NestedExpression(Object operand) {
        super(operand);
    }
}
