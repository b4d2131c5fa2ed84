package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * CREATE statements on one named object (CREATE TABLE, CREATE INDEX). addCreateTableSql is the
 * name CreateTableCommand gives writeTo.
 */
abstract class BaseCommand extends ResultBase {

    protected BaseCommand(int type, Boolean flag, QualifiedName name) {
        super(type, flag, name);
    }

    protected void writeTo(com.dorlafen.global.ObjectArrayList rows) {
        addCreateTableSql(rows);
    }

    protected void addCreateTableSql(com.dorlafen.global.ObjectArrayList rows) {
        super.writeTo(rows);
    }
}
