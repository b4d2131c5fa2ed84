package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Base for statements read as value rows; subclasses bind parameters, read values and evaluate
 * keys against a plan.
 */
abstract class AbstractStatement extends ValueRow {

    protected AbstractStatement(boolean isCached, int offset) {
        super(isCached, offset);
    }

    /**
     * Binds the given parameters.
     */
    protected abstract void bindParams(ParamBindings query);

    /**
     * Reads the next value.
     */
    protected abstract Object readValue() throws SQLException;

    /**
     * Evaluates against the given key and plan.
     */
    protected abstract int evaluate(Object key, QueryPlan level) throws SQLException;
}
