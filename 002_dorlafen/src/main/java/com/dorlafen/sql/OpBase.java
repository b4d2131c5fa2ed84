/*
 * Abstract row source for operators: subclasses execute against a query node, apply a statement
 * operation and flush, and the constructor passes its arguments on to RowSource.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

abstract class OpBase extends RowSource {
    
    /**
     * Execute an operator.
     */
    protected abstract int execute(int obtain, QueryNode simple) throws SQLException;

    protected abstract void applyCommand(StatementOperation operator);

    protected abstract void flush();

    protected OpBase(boolean active, int reserved) {
        super(active, reserved);
    }

}
