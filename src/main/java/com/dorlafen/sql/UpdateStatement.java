package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * UPDATE tables SET assignments [WHERE condition] (type 71). tables holds one {table, alias}
 * pair per updated table, columns one {target columns (list), value} pair per assignment, where
 * the condition or null.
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
     * The value of this statement is the list of its tables.
     */
    protected Object currentValue() {
        ObjectArrayList names = new ObjectArrayList(tables.size());
        for (int i = 0; i < tables.size(); i++)
            names.add(((Object[]) tables.get2(i))[0]);
        return names;
    }

    /** The table rows, then one SET row per assigned column and the WHERE condition. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        for (int i = 0; i < columns.size(); i++) {
            ObjectArrayList targets = (ObjectArrayList) ((Object[]) columns.get2(i))[0];
            for (int j = 0; j < targets.size(); j++)
                rows.add(new Object[] { typeName(), "COLUMN", targets.get2(j), objectName });
        }
        if (where != null)
            rows.add(new Object[] { typeName(), "WHERE", where, objectName });
    }
}
