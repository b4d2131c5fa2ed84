/*
 * Parser stack entry for a token or a reduced symbol: a symbol id, an extra int, source offsets, a
 * semantic value and the LR state it was pushed in. Every constructor first sets offsets and state
 * to -1 and value to null, then stores only what it is given. So -1 marks an unknown offset or a
 * node not yet pushed.
 */
package com.dorlafen.parser;

public class ParseNode {
	/**
	 * extra stays 0 unless a constructor that takes it is used.
	 */
	public int					symbol, extra;

	public long	 				startOffset, endOffset;

	public Object				value;

	public int					state;

	public ParseNode(int symbol) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
	}

	/**
	 * LrParser uses this constructor for the start node, which carries a state from the outset.
	 */
	public ParseNode(int symbol, int state) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = state;
		this.symbol = symbol;
	}

	public ParseNode(int symbol, long startOffset, long endOffset) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public ParseNode(int symbol, Object value) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
		this.value = value;
	}

	public ParseNode(int symbol, long startOffset, long endOffset, Object value) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.value = value;
	}

	public ParseNode(int symbol, Object value, int extra) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
		this.value = value;
		this.extra = extra;
	}
	
	public ParseNode(int symbol, long startOffset, long endOffset,
			Object value, int extra) {
		this.startOffset = -1;
		this.endOffset = -1;
		this.value = null;
		this.state = -1;
		this.symbol = symbol;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.value = value;
		this.extra = extra;
	}

}
