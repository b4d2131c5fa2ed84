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
	 * The JDBC procedure result kind reported for the text when it is listed as a routine
	 * (DatabaseMetaData.procedureResultUnknown = 0 until a statement tells otherwise).
	 */
	int						type;
}
