package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectArrayList;

/**
 * Condition shaping for statements: a condition tree as the list of the terms its operator
 * chains (SelectStatement keeps its WHERE and HAVING conditions as AND lists, 1042).
 */
public class TypeCoercion {

    public static ObjectArrayList coerceToType(Object condition, int operator) {
        return ArrayUtils.toList(condition, operator);
    }
}
