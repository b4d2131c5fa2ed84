package com.dorlafen.parser;

/**
 * Stack entry of the SQL parser (sql/ParserImpl): a ParseNode under the names the SQL grammar's
 * actions (sql/ParseReducer) read. key is the symbol id, code the lexer's sub-code (operator,
 * join, union or cascade kind, kept in extra), and startPos/endPos the 0-based character span
 * in the SQL text (end exclusive, kept in startOffset/endOffset). An entry keeps these once
 * made; only value changes.
 */
public class ParseAction extends ParseNode {

	public final int			key;

	public final int			code;

	public final long			startPos, endPos;

	public ParseAction(int key, Object value) {
		super(key, value);
		this.key = key;
		this.code = 0;
		this.startPos = -1;
		this.endPos = -1;
	}

	public ParseAction(int key, long startPos, long endPos, Object value, int code) {
		super(key, startPos, endPos, value, code);
		this.key = key;
		this.code = code;
		this.startPos = startPos;
		this.endPos = endPos;
	}
}
