package com.dorlafen.sql;

/**
 * Holds connection information together with its row set buffer.
 */
class StatementContext {

	/** The connection information */

	protected ConnectionInfo connection = null;

	/**
	 * The row set buffer, not serialized
	 */

	protected transient RowSetBuffer session = null;

	/**
	 * Create the context
	 *
	 * @param connection the connection information
	 * @param session
	 *            the row set buffer
	 */

	protected StatementContext(final ConnectionInfo connection,
			final RowSetBuffer session) {
		// The session is transient, so after Java deserialization it is null until it is set
		// again.
		this.connection = connection;
		this.session = session;
	}
}
