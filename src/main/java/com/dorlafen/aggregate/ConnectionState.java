package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;

import java.sql.SQLException;

/**
 * A parameter marker as the query compiler sees it. The parser makes these as
 * com.dorlafen.expr.Literal, the one implementation.
 */
public abstract class ConnectionState implements Expression, ScalarOperand {

    /** The 0-based position of the marker in the statement. */
    public abstract int getIndex();

    /** Binds the marker to its value in a row of parameters. */
    public abstract void bindParameters(Object[] parameters) throws SQLException;

    /**
     * The parameter rows of the prepared statement the marker belongs to: until a value is bound
     * directly, the marker reads its value from the current row (StatementState.batchIndex).
     */
    protected StatementState state;

    /** Reads the value from the statement's parameter rows from now on (the compiler's name). */
    public void setState(StatementState state) {
        this.state = state;
    }

    /** The same as setState (the name the compiler uses for INSERT ... ? value sources). */
    public void setCacheContext(StatementState state) {
        setState(state);
    }

    /** The name of a named parameter (:name), or null for a plain marker. */
    protected ColumnSource name;

    /** Names the marker; a prepared statement looks its named parameters up by it. */
    public void setName(ColumnSource name) {
        this.name = name;
    }

    /** The name (DorlafenParameterMetaData's name for it), or null for a plain marker. */
    public ColumnSource getIdentifier() {
        return name;
    }
}
