package com.dorlafen.runtime;

/**
 * The parser as the semantic actions see it: the start production tells it that the input is
 * accepted, so its parse loop ends with the start symbol's value.
 */
public interface ParseContext {

	void doneParsing();
}
