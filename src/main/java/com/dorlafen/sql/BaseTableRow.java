package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * The row of a table over a result (AbstractTableBase, e.g. a cursor's table) that index
 * expressions are evaluated against while StatementExecutor fills an index: the row's position and
 * its column values (an Object[] in the table's column order).
 */
public class BaseTableRow extends AbstractTableRow {

    private final AbstractTableBase store;

    private long position;

    public BaseTableRow(AbstractTableBase store) {
        super(null);
        this.store = store;
    }

    public Object getCurrentRow() {
        return Long.valueOf(position);
    }

    public void setAt(long position, Object values) throws SQLException {
        this.position = position;
        this.rowRef = values;
    }

    public String getTableName() {
        return store.getTableName();
    }

    public long getRowNumber() {
        return position;
    }

    /** The rows of such a table are never marked deleted. */
    public boolean isRowDeleted() {
        return false;
    }

    /** The value of column in the row: the entry at the column's position in the table. */
    public Object getValue(ColumnInfo column, int flags, String charset) throws SQLException {
        Object[] values = (Object[]) rowRef;
        for (int i = 0; i < values.length; i++)
            if (store.getColumn(i) == column)
                return values[i];
        return store.getValue(column, flags, charset);
    }
}
