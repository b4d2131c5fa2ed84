package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * What the SQL parser gives back for one SQL text: its statements in order, the catalog the
 * connection had when it was parsed, and the index the next named parameter gets (the parameter
 * markers of the text come first).
 * <p>
 * The files name the statement list differently: ParseReducer fills columnRefs, BaseConnection and
 * CachedStatement read statements, InfoParserResultSet reads entries. All three are the same list.
 */
class Catalog {

	/** Catalog of the connection when the text was parsed. */
	String name;

	/** The parsed statements (DdlStatement), in the order of the text. */
	final ObjectArrayList columnRefs = new ObjectArrayList(1);

	final ObjectArrayList statements = columnRefs;

	final ObjectArrayList entries = columnRefs;

	/**
	 * Number of parameters: the markers of the text, then each named parameter as it is first met.
	 * A stored view with parameters is listed as a procedure, not as a table.
	 */
	int parameterCount;
}
