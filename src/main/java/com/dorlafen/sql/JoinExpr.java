package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

/**
 * DROP INDEX [IF EXISTS] [index names] name ON table (type 24). columns are the index names
 * listed before the named one, or null.
 */
class JoinExpr extends DdlStatement {
    protected Boolean ifExists;
    protected QualifiedName name;
    protected String indexName;
    protected ObjectArrayList columns;

    protected JoinExpr(Boolean ifExists, QualifiedName table, String indexName, ObjectArrayList columns) {
        this.type = 24;
        this.ifExists = ifExists;
        this.name = table;
        this.indexName = indexName;
        this.columns = columns;
    }

    /**
     * The value of this statement is the table.
     */
    protected Object currentValue() {
        return name;
    }

    /** The table row, then the dropped index. */
    protected void writeTo(ObjectArrayList rows) {
        super.writeTo(rows);
        rows.add(new Object[] { typeName(), "INDEX", indexName, objectName });
    }
}
