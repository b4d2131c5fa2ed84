/*
 * Describes an INSERT target for a list of parts. After the superclass's own entries, writeTo adds
 * one {"INSERT", "COLUMN", column, objectName} entry per column, in list order. A null column list
 * adds nothing more, and values is kept but not written by writeTo.
 */
package com.dorlafen.sql;

class InsertStatementNode extends ObjectValue {
    protected com.dorlafen.global.ObjectArrayList columns;
    protected Object values;

    protected InsertStatementNode(com.dorlafen.connection.QualifiedName catalog,
                                  com.dorlafen.global.ObjectArrayList columns, Object values) {
        super(68, catalog);
        this.columns = columns;
        this.values = values;
    }

    protected void writeTo(com.dorlafen.global.ObjectArrayList parts) {
        super.writeTo(parts);
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++)
                parts.add(new Object[]{"INSERT",
                        "COLUMN",
                        columns.elementAt(i),
                        objectName});
        }
    }
}
