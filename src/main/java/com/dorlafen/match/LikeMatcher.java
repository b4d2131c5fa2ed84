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

	/**
	 * The metadata name test of BaseConnection.nameMatches, for classes that must not depend on
	 * the connection: a null, empty or lone "%" pattern matches every name; otherwise name and
	 * pattern are compared lowercased (name must not be null).
	 */
	public static boolean nameMatches(String name, String pattern) {
		if (pattern == null || pattern.length() == 0
				|| (pattern.length() == 1 && pattern.charAt(0) == '%'))
			return true;
		return matches(name.toLowerCase(), pattern.toLowerCase());
	}

	/** Whether name matches pattern, case as given (the connection lowercases both). */
	public static boolean matches(String name, String pattern) {
		return OperatorExpr.like(name, pattern, '\0', false);
	}
}
