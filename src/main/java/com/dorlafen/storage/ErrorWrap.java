package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Rethrows a storage failure as the caller's own error: same message, the caller's SQLSTATE and
 * vendor code, the original kept as cause and as next exception.
 */
public final class ErrorWrap {

	private ErrorWrap() {
	}

	public static SQLException wrap(SQLException e, int vendorCode, String sqlState) {
		SQLException x = new SQLException(e.getMessage(), sqlState, vendorCode, e);
		x.setNextException(e);
		return x;
	}
}
