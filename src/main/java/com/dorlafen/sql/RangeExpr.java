package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

/**
 * DECLARE name [TABLE] (column definitions) (type 163): a table variable with its columns and
 * table constraints, under the names the query compiler reads (QueryCompiler.executeDirectUpdate,
 * which hands them to BaseConnection.updateRows = createTableDefinition).
 */
class RangeExpr extends DdlStatement {
    /** IF NOT EXISTS of the shared table-definition path; no DECLARE form gives it (null). */
    protected Boolean returning;
    /** The declared table's name. */
    protected QualifiedName catalog;
    /** The column definitions (DataType). */
    protected ObjectArrayList columnDefs;
    /** The table constraints (ConstraintDef), or null. */
    protected ObjectArrayList valueExprs;

    protected RangeExpr(String name, ObjectArrayList columns, ObjectArrayList constraints) {
        this.type = 163;
        this.catalog = new QualifiedName(name);
        this.columnDefs = columns;
        this.valueExprs = constraints;
    }

    /**
     * The value of this statement is the declared table's name.
     */
    protected Object currentValue() {
        return catalog;
    }

    /** The table row, then one row per declared column. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        if (columnDefs != null) {
            for (int i = 0; i < columnDefs.size(); i++)
                rows.add(new Object[] { typeName(), "COLUMN", columnDefs.get2(i), objectName });
        }
    }
}
