package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * A call of a built-in function as the query compiler sees it: the function id, the arguments,
 * and the target the compiler may bind it to (an expression that then computes the call, e.g. a
 * sequence value). The parser makes these as com.dorlafen.expr.FunctionNode, the one
 * implementation.
 */
public abstract class TableMeta implements Expression {

    public abstract int getFunctionId();

    /** The function id (the compiler's name for it). */
    public int getCode() {
        return getFunctionId();
    }

    /** The arguments (an empty array for none). */
    public abstract Object[] getArgs();

    public Object[] getParameters() {
        return getArgs();
    }

    public Object getArgAt(int i) {
        return getArgs()[i];
    }

    public Object getArgument(int i) {
        return getArgs()[i];
    }

    /** Replaces an argument (the compiler swaps in bound expressions). */
    public void setParameter(int i, Object argument) {
        getArgs()[i] = argument;
    }

    /** Binds the call to the expression that computes it. */
    public abstract void setTarget(Object target);

    public abstract Object getTarget();
}
