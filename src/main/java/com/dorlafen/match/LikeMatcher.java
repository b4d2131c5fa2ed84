package com.dorlafen.match;

import com.dorlafen.expr.OperatorExpr;

/**
 * Matches names against the search patterns of DatabaseMetaData: % stands for any run of
 * characters and _ for one character. The driver reports no search string escape, so every other
 * character stands for itself.
 */
public final class LikeMatcher {

	private LikeMatcher() {
	}

	/** Whether name matches pattern, case as given (the connection lowercases both). */
	public static boolean matches(String name, String pattern) {
		return OperatorExpr.like(name, pattern, '\0', false);
	}
}
