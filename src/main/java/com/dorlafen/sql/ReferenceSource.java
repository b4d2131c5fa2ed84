package com.dorlafen.sql;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;

/**
 * A set of named expressions that a name is looked up in (ResultSetList: column references).
 */
public interface ReferenceSource {

    /** The expression the name stands for, or null when none matches. */
    Expression find(ColumnSource name);
}
