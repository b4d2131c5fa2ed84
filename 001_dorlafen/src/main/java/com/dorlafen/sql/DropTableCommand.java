/*
 * Builds a DROP TABLE request of type 23 that holds the table name and ifExists; appendParts puts
 * the keywords, the name and tail ahead of the BaseRequest parts.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

class DropTableCommand extends BaseRequest {
	protected QualifiedName tableName;
	protected Boolean ifExists;

	protected DropTableCommand(Boolean ifExists, QualifiedName tableName) {
		this.requestType = 23;
		this.ifExists = ifExists;
		this.tableName = tableName;
	}

	protected void appendParts(ObjectArrayList parts) {
		parts.add(new Object[] {
				"DROP TABLE", "TABLE",
				this.tableName,
				tail });
		super.appendParts(parts);
	}
}
