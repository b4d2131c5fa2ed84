package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

import java.sql.SQLException;

/**
 * A parameter marker as the query compiler sees it. The parser makes these as
 * com.dorlafen.expr.Literal, the one implementation.
 */
public abstract class ConnectionState implements Expression {

    /** The 0-based position of the marker in the statement. */
    public abstract int getIndex();

    /** Binds the marker to its value in a row of parameters. */
    public abstract void bindParameters(Object[] parameters) throws SQLException;
}
