package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * An SQL function written by a user: one object may serve several functions, told apart by
 * name. aggregate.FunctionCall calls it for each row.
 */
public interface ExtendedFunctionInterface {

    /** The SQL type (java.sql.Types) of the function's result. */
    public int getType(String functionName);

    /**
     * The SQL types the arguments are converted to before the call (0: passed as they are), or
     * null to pass all arguments as they are.
     */
    public int[] getParameterTypes(String functionName);

    /** Computes the function on the values of its arguments. */
    public Object evaluate(String functionName, Object[] arguments) throws SQLException;

    /** The display size of the function's results, when its type has no fixed one. */
    public int estimateValueSize(String functionName);
}
