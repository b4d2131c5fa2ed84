package com.dorlafen.aggregate;

import java.sql.SQLException;

/**
 * An object whose value is evaluated in a given context.
 * 
 * @see Expression
 */
public interface Evaluable {

    /**
     * Returns the value in the given context.
     *
     * @param group the evaluation context.
     * @param encoding the value encoding.
     * @result the value, possibly <code>null</code>.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if the evaluation failed.
     */
    public Object evaluate(int group, String encoding) throws SQLException;
}
