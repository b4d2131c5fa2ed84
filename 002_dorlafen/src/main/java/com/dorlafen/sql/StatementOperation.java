/*
 * Declares three abstract steps that each subclass supplies: executeRow on a QueryNode,
 * closeOperation and hasMore.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

abstract class StatementOperation {
    protected abstract void executeRow(QueryNode q) throws SQLException;

    protected abstract void closeOperation();

    protected abstract boolean hasMore();
}
