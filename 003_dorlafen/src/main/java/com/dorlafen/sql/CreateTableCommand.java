/*
 * Holds a parsed CREATE TABLE with its column list, constraint list and default value; the
 * identity flag comes from the parse action's code. addCreateTableSql adds the base class's
 * entries first, then one entry per column.
 */
package com.dorlafen.sql;

import com.dorlafen.parser.ParseAction;

class CreateTableCommand extends BaseCommand {
    protected boolean isIdentity;
    protected com.dorlafen.global.ObjectArrayList columnList;
    protected com.dorlafen.global.ObjectArrayList constraintList;
    protected Object defaultValue;

    protected CreateTableCommand(ParseAction type, Boolean cached, com.dorlafen.connection.QualifiedName table, com.dorlafen.global.ObjectArrayList columns, com.dorlafen.global.ObjectArrayList constraints, Object defaultValue) {
        super(2, cached, table);
        // Any non-zero parse action code marks the table as identity.
        isIdentity = type.code != 0;
        this.columnList = columns;
        this.constraintList = constraints;
        this.defaultValue = defaultValue;
    }

    protected void addCreateTableSql(com.dorlafen.global.ObjectArrayList out) {
        super.addCreateTableSql(out);
        if (columnList != null) {
            for (int i = 0; i < columnList.size(); i++) {
                Column column = (Column) columnList.get2(i);
                // Each entry pairs the statement kind and a "COLUMN" tag with the column and the
                // table's objectName.
                out.add(new Object[]{"CREATE TABLE", "COLUMN", column, objectName});
            }
        }
    }
}
