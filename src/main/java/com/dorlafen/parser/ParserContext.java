package com.dorlafen.parser;

/**
 * The LR runtime under the name the SQL grammar's actions (sql/ParseReducer) use. The start
 * production's action calls reset() once the whole statement list is reduced, which ends the
 * parse loop.
 */
public abstract class ParserContext extends LrParser {

	public void reset() {
		stop();
	}
}
