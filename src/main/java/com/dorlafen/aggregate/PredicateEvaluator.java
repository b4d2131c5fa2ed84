package com.dorlafen.aggregate;

import com.dorlafen.expr.OperatorExpr;

/**
 * The pattern test of an index key, as MemoryIndex's LIKE scan asks it (OperatorExpr.evaluate:
 * the key against {pattern, escape}; null when there is no pattern).
 */
public final class PredicateEvaluator {

    private PredicateEvaluator() {
    }

    public static Boolean evaluate(Object key, Object[] operands, int flags, String charset) {
        return (Boolean) OperatorExpr.evaluate(key, operands, flags, charset);
    }
}
