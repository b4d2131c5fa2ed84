package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Reads the text of an expression kept outside statements (an index key or filter, a stored
 * condition) into its expression tree, with the SQL parser: the text is the one select item of
 * "SELECT text", read under the given connection flags and charset. kind 1 is the SQL form of an
 * expression and kind 2 a dBase index expression (+ joins strings, $ tests containment, "..." is
 * a string as '...' is; callers rewrite # and ! first); the SQL grammar reads both.
 */
public class ExpressionParser {

	public static Object parse(int kind, String text, int flags, String charset) throws SQLException {
		Session settings = new Session(0, null, null, null);
		settings.flags = flags;
		settings.charset = charset;
		ParserImpl parser = new ParserImpl(settings);
		parser.lexer.quotedText = kind == 2;
		try {
			parser.parse("SELECT " + text);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SQLState.SQLException("Can't parse expression " + text + "!", 270337);
		}
		ParsedCatalog list = (ParsedCatalog) parser.getParseResult().value;
		Object statement = list.statements.size() == 1 ? list.statements.get(0) : null;
		if (!(statement instanceof SelectStatement) || ((SelectStatement) statement).columns.size() != 1
				|| ((SelectStatement) statement).buffer != null)
			throw SQLState.SQLException("Syntax Error: " + text + " is not one expression.", 172032);
		return ((SelectStatement) statement).columns.get(0);
	}
}
