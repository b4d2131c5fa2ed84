package com.dorlafen.expr;

import java.sql.SQLException;

/**
 * A node of the SQL expression tree: a value computed when the statement runs.
 * The flags and charset are the connection's (ParseReducer passes the parser's mode and
 * charset, the executor the session's).
 */
public interface Expression extends com.dorlafen.aggregate.Evaluable {

    /**
     * Returns the value of this node; <code>null</code> is the SQL NULL.
     *
     * @param flags the connection flags.
     * @param charset the charset of the connection's text.
     */
    public Object evaluate(int flags, String charset) throws SQLException;

    /** Appends the SQL text of this node. */
    public default StringBuffer appendTo(StringBuffer buffer) {
        return buffer.append(this);
    }
}
