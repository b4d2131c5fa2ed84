package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.parse.Token;
import com.dorlafen.xml.XmlDeclaration;

import java.sql.SQLException;

/**
 * Reads the version declaration an XQuery module may start with,
 * <code>xquery version "1.0" encoding "UTF-8";</code>, for CursorImpl, as PrologLexer reads an
 * XML declaration: nextToken gives Token 1 and fills prolog when the text starts with one (blanks
 * and (: comments :) may come first), Token 2 when it does not. A declaration that starts but is
 * not well-formed is err:XQST0087 / err:XPST0003.
 */
class XQueryLexer {

	/** The version and encoding declared (valid after Token 1). */
	protected XmlDeclaration	prolog;

	private final char[]		text;

	private final int			end;

	private int					pos;

	XQueryLexer(char[] buf, int offset, int length) {
		this.text = buf;
		this.pos = offset;
		this.end = offset + length;
	}

	public Token nextToken() throws SQLException {
		skipBlanks();
		if (!word("xquery"))
			return new Token(2);
		int mark = pos;
		skipBlanks();
		if (pos == mark || !word("version")) {
			// "xquery" alone starts an expression (a path step named xquery), not a declaration
			return new Token(2);
		}
		prolog = new XmlDeclaration();
		skipBlanks();
		prolog.version = literal();
		skipBlanks();
		if (word("encoding")) {
			skipBlanks();
			prolog.encoding = literal();
			skipBlanks();
		}
		if (pos >= end || text[pos] != ';')
			throw error("err:XPST0003 ';' expected after the version declaration");
		pos++;
		return new Token(1);
	}

	private void skipBlanks() throws SQLException {
		while (pos < end) {
			char c = text[pos];
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				pos++;
			else if (c == '(' && pos + 1 < end && text[pos + 1] == ':')
				skipComment();
			else
				break;
		}
	}

	/** A comment (: ... :), which may nest. */
	private void skipComment() throws SQLException {
		int level = 0;
		while (pos + 1 < end) {
			if (text[pos] == '(' && text[pos + 1] == ':') {
				level++;
				pos += 2;
			} else if (text[pos] == ':' && text[pos + 1] == ')') {
				pos += 2;
				if (--level == 0)
					return;
			} else
				pos++;
		}
		pos = end;
	}

	/** Reads name if the text goes on with it as a whole word. */
	private boolean word(String name) {
		int n = name.length();
		if (pos + n > end || !new String(text, pos, n).equals(name))
			return false;
		if (pos + n < end && (Character.isLetterOrDigit(text[pos + n]) || text[pos + n] == '-' || text[pos + n] == '_'))
			return false;
		pos += n;
		return true;
	}

	/** A string literal in ' or " (a doubled quote stands for one). */
	private String literal() throws SQLException {
		if (pos >= end || text[pos] != '"' && text[pos] != '\'')
			throw error("err:XPST0003 string literal expected in the version declaration");
		char quote = text[pos++];
		StringBuffer value = new StringBuffer();
		while (pos < end) {
			char c = text[pos++];
			if (c != quote)
				value.append(c);
			else if (pos < end && text[pos] == quote) {
				value.append(c);
				pos++;
			} else
				return value.toString();
		}
		throw error("err:XPST0003 unterminated string literal in the version declaration");
	}

	private static SQLException error(String message) {
		return SQLState.SQLException(message, 787202);
	}
}
