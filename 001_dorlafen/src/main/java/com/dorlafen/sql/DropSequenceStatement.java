/*
 * Builds a DROP SEQUENCE request as request type 6. It holds the sequence name, the if-exists flag
 * and the options, and adds its SQL pieces to a list.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.ObjectArrayList;

class DropSequenceStatement extends BaseRequest {
	protected QualifiedName sequenceName;
	protected Boolean ifExists;
	protected IntHashtable options;
	protected DropSequenceStatement(Boolean ifExists, QualifiedName sequenceName, IntHashtable options) {
		this.requestType = 6;
		this.ifExists = ifExists;
		this.sequenceName = sequenceName;
		this.options = options;
	}
	protected void appendSql(ObjectArrayList sql) {
		// These pieces go in before super.appendSql runs, so the base class output follows them.
		sql.append(new Object[] {"DROP SEQUENCE", "SEQUENCE", sequenceName, target});
		super.appendSql(sql);
	}
}
