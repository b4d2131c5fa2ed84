package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * UPDATE tables SET assignments [WHERE condition] (type 71). tables are the updated table names
 * (with aliases), columns the assignments as {target, value} pairs, where the condition or null.
 */
class UpdateStatement extends DdlStatement {
    protected ObjectArrayList tables;
    protected ObjectArrayList columns;
    protected Object where;

    protected UpdateStatement(ObjectArrayList tables, ObjectArrayList columns, Object where) {
        this.type = 71;
        this.tables = tables;
        this.columns = columns;
        this.where = where;
    }

    /**
     * The value of this statement is its list of tables.
     */
    protected Object currentValue() {
        return tables;
    }

    /** The table rows, then one SET row per assigned column and the WHERE condition. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        for (int i = 0; i < columns.size(); i++) {
            Object[] pair = (Object[]) columns.get2(i);
            rows.add(new Object[] { typeName(), "COLUMN", pair[0], objectName });
        }
        if (where != null)
            rows.add(new Object[] { typeName(), "WHERE", where, objectName });
    }
}
