package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * DECLARE name [TABLE] (column definitions) (type 163): a table variable with its columns and
 * table constraints.
 */
class RangeExpr extends DdlStatement {
    protected String name;
    protected ObjectArrayList columns;
    protected ObjectArrayList constraints;

    protected RangeExpr(String name, ObjectArrayList columns, ObjectArrayList constraints) {
        this.type = 163;
        this.name = name;
        this.columns = columns;
        this.constraints = constraints;
    }

    /**
     * The value of this statement is the declared table's name.
     */
    protected Object currentValue() {
        return name;
    }

    /** The table row, then one row per declared column. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++)
                rows.add(new Object[] { typeName(), "COLUMN", columns.get2(i), name });
        }
    }
}
