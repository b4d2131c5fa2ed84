package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * What one parse returns: the statements of an SQL text in their order (each a DdlStatement),
 * under the catalog that was current when the text was parsed.
 */
class ParsedCatalog {

	/** The connection's catalog when the text was parsed. */
	String					name;

	/** The parsed statements, in text order. */
	ObjectArrayList			statements	= new ObjectArrayList(1);

	/**
	 * The number of parameters of the text: its '?' markers, then each named parameter as
	 * CachedStatement.getOrCreateParam first meets it. JdbcPreparedStatement reads it as the
	 * parameter count; a stored view with parameters (type &gt; 0) is listed as a procedure (its
	 * NUM_INPUT_PARAMS, and RoutineInfo's count), one without as a table.
	 */
	int						type;
}
