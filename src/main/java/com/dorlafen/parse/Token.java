package com.dorlafen.parse;

import com.dorlafen.parser.ParseNode;

/**
 * Stack entry of the table-driven parsers (XML documents, XQuery) on the LR runtime
 * (parser/LrParser): a ParseNode whose symbol is the terminal or non-terminal id and whose value
 * the grammar actions read. kind is the scanner's sub-code (an operator or mode code), kept in
 * extra; position is the 0-based character offset of the token in its input (-1 if unknown).
 */
public class Token extends ParseNode {

	public final int	kind;

	public final long	position;

	public Token(int symbol) {
		this(symbol, null);
	}

	public Token(int symbol, Object value) {
		super(symbol, value);
		this.kind = 0;
		this.position = -1;
	}

	public Token(int symbol, Object value, int kind) {
		super(symbol, value, kind);
		this.kind = kind;
		this.position = -1;
	}

	public Token(int symbol, long start, long end, Object value) {
		super(symbol, start, end, value);
		this.kind = 0;
		this.position = start;
	}

	public Token(int symbol, long start, long end, Object value, int kind) {
		super(symbol, start, end, value, kind);
		this.kind = kind;
		this.position = start;
	}

	/** A copy of other (symbol, span, value, kind); the parser state is not copied. */
	public Token(Token other) {
		this(other.symbol, other.startOffset, other.endOffset, other.value, other.kind);
	}
}
