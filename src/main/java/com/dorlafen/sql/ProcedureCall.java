package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A stored procedure called from a callable statement ({call name(...)}): the procedure's own SQL
 * prepared on the same connection, with the result set options of the calling statement. The
 * caller copies its parameter values into the statement's parameter row, runs it, and copies the
 * values back.
 */
class ProcedureCall {

	/** The procedure's SQL, prepared. */
	protected JdbcPreparedStatement statement;

	protected ProcedureCall(BaseConnection connection, StatementImpl caller, String sql)
			throws SQLException {
		statement = new JdbcPreparedStatement(connection, sql, caller.getResultSetType(),
				caller.getResultSetConcurrency(), caller.getResultSetHoldability(), null);
	}

	/** Closes the procedure's statement; a failure to close is not reported. */
	protected void close() {
		try {
			statement.close();
		} catch (SQLException e) {
			// the call is being dropped anyway
		}
	}
}
