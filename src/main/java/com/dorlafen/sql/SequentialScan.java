package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * The column accessor of a JSON/XML table (DocumentTable.openScan), as DbfColumn is a DBF
 * table's and AccessColumn an Access table's: a ColumnRef over the table column, named by the
 * column's display name in the charset, with the ordinal QueryCompiler passes (the column's
 * position). It keeps the table it reads from.
 */
public class SequentialScan extends ColumnRef {

    private final AbstractTable table;

    public SequentialScan(AbstractTable table, NamedTarget source, QualifiedName tableName, int ordinal,
            Column column, String charset) {
        super(source, tableName, ordinal, column.getDisplayName(charset), column, charset);
        this.table = table;
    }

    /** The JSON/XML table whose column this is. */
    public AbstractTable getOwnerTable() {
        return table;
    }
}
