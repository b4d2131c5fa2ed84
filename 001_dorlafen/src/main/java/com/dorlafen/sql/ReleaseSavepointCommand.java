/*
 * Builds a release-savepoint request with its own request code. It adds one statement entry
 * holding the keywords, the savepoint name and sqlPart before the superclass adds its own entries.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class ReleaseSavepointCommand extends BaseRequest {
    String savepointName;

    protected ReleaseSavepointCommand(String savepointName) {
        this.requestCode = 148;
        this.savepointName = savepointName;
    }

    protected void addReleaseStatements(ObjectArrayList statements) {
        statements.append(new Object[]{ "RELEASE SAVEPOINT", "SAVEPOINT", this.savepointName, this.sqlPart });
        super.addReleaseStatements(statements);
    }
}
