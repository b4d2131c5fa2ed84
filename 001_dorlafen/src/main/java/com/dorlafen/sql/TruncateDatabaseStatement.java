/*
 * Represents a TRUNCATE DATABASE request for a named database and adds its own entry to the
 * request's SQL output list.
 */
package com.dorlafen.sql;

/**
 * TRUNCATE DATABASE statement.
 */
class TruncateDatabaseStatement extends BaseRequest {

    protected String databaseName;
    protected Boolean ifExists;


    protected TruncateDatabaseStatement(Boolean ifExists, String databaseName) {
        super();
        this.requestType = 16;
        this.ifExists = ifExists;
        this.databaseName = databaseName;
    }

    protected void appendSql(com.dorlafen.global.ObjectArrayList out) {
        // This command entry goes in ahead of the base class's entries.
        out.add(new Object[] {"TRUNCATE DATABASE", "DATABASE", this.databaseName, this.options});
        super.appendSql(out);

    }

}
