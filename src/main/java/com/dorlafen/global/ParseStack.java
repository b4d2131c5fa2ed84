package com.dorlafen.global;

/**
 * Read access to a parser's stack as the grammar actions use it: at(i) is the i-th entry from
 * the bottom, so the symbols of a rule being reduced are at(top-K).
 */
public interface ParseStack {

	Object at(int index);

	/** The name the XQuery actions (tables/ParseActions) call at by. */
	default Object elementAt(int index) {
		return at(index);
	}
}
