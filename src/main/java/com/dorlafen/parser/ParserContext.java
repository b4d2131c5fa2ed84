package com.dorlafen.parser;

/**
 * The LR runtime under the name the SQL grammar's actions (sql/ParseReducer) use. The start
 * production's action calls reset() once the whole statement list is reduced, which ends the
 * parse loop.
 * <p>
 * Tables made by CUP with this project's conventions (src/main/cup) all start in state 0 with
 * production 0, and have EOF 0 and error 1: the parsers on them (sql/ParserImpl,
 * tables/ResultData) take those values from here, as json/parser/JsonParser gives its own.
 */
public abstract class ParserContext extends LrParser {

	public void reset() {
		stop();
	}

	protected int getStartState() {
		return 0;
	}

	protected int getAcceptSymbol() {
		return 0;
	}

	protected int getEofSymbol() {
		return 0;
	}

	protected int getTokenId() {
		return 1;
	}

	/** The tables are read by the load methods; nothing else to set up. */
	protected void initTables() {
	}
}
