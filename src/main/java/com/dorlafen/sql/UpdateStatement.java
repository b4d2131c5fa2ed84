package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

/**
 * UPDATE tables SET assignments [WHERE condition] (type 71), under the names the query compiler
 * reads (QueryCompiler.buildUpdate): values holds the tables, each a QualifiedName carrying its
 * alias (the first is the table updated, the others are read); assignments one {target columns
 * (list), value} pair per assignment; indexes the WHERE condition as its AND terms, or null.
 */
class UpdateStatement extends DdlStatement {
    protected ObjectArrayList values;
    protected ObjectArrayList assignments;
    protected ObjectArrayList indexes;

    /**
     * @param tables the grammar's {table name, alias} pairs (the alias is the name itself when
     *            none is given)
     * @param columns the assignments
     * @param where the WHERE condition, or null
     */
    protected UpdateStatement(ObjectArrayList tables, ObjectArrayList columns, Object where) {
        this.type = 71;
        this.values = new ObjectArrayList(tables.size());
        for (int i = 0; i < tables.size(); i++) {
            Object[] pair = (Object[]) tables.get2(i);
            QualifiedName table = (QualifiedName) pair[0];
            if (pair[1] instanceof String)
                table.setAlias((String) pair[1]);
            values.add(table);
        }
        this.assignments = columns;
        this.indexes = where == null ? null : com.dorlafen.aggregate.ArrayUtils.toList(where, 1042);
    }

    /**
     * The value of this statement is the list of its tables.
     */
    protected Object currentValue() {
        return values;
    }

    /** The table rows, then one SET row per assigned column and one WHERE row per term. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        for (int i = 0; i < assignments.size(); i++) {
            ObjectArrayList targets = (ObjectArrayList) ((Object[]) assignments.get2(i))[0];
            for (int j = 0; j < targets.size(); j++)
                rows.add(new Object[] { typeName(), "COLUMN", targets.get2(j), objectName });
        }
        writeWhere(rows, indexes);
    }
}
