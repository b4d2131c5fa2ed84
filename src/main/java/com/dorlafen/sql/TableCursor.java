package com.dorlafen.sql;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The FROM-clause source over one table's cursor (BaseConnection's TableResultSet; 003
 * IndexPruner narrows it): its columns are the table's, each handed out once as a ColumnRef on
 * the table column (CursorBase reads values through them); columnRefs keeps those handed out,
 * the columns the query reads.
 */
public class TableCursor extends CursorBase {

    /** The column references handed out, in the order they were asked for. */
    protected final ObjectArrayList columnRefs = new ObjectArrayList();

    /** The cursor the rows are read through. */
    protected AbstractCursor fetcher;

    public TableCursor(CachedTable table, String alias, Session session) {
        super(table, alias, session);
        this.fetcher = table;
    }

    /**
     * Narrows the table to the columns the query reads (003 IndexPruner, over a document table);
     * a plain table cursor reads the table as it is.
     */
    protected void pruneIndexes() {
    }

    protected int getColumnCount() throws SQLException {
        return cursor.getHandle().getColumnCountFor(cursor);
    }

    /**
     * The reference to column (or, for a null column, to the table's column at index); the same
     * reference each time it is asked for, also when column is that reference (a plan's target).
     */
    protected ColumnInfo fetchColumn(int index, Column column) {
        return fetchColumn(this, columnRefs, index, column);
    }

    /** fetchColumn of a source keeping its references in columnRefs (also SimpleResultSet's). */
    static ColumnInfo fetchColumn(ParameterExpr source, ObjectArrayList columnRefs, int index, Column column) {
        try {
            AbstractTable handle = source.cursor.getHandle();
            if (column == null)
                column = handle.getColumnAt(source.cursor, index);
            if (column == null)
                return null;
            for (int i = 0; i < columnRefs.size(); i++) {
                ColumnRef ref = (ColumnRef) columnRefs.get2(i);
                if (ref == column || ref.getTarget() == column)
                    return ref;
            }
            int ordinal = index == Integer.MIN_VALUE ? handle.indexOfColumn(column) : index;
            ColumnRef ref = handle.openScan(source, source, ordinal, column, source.getSession().charset, source.getSession());
            columnRefs.add(ref);
            return ref;
        } catch (SQLException e) {
            // the table is closed: no column
            return null;
        }
    }

    protected ColumnInfo findColumnWith(ColumnSource name) throws SQLException {
        Column column = cursor.getHandle().findColumn(cursor, name);
        return column == null ? null : fetchColumn(Integer.MIN_VALUE, column);
    }
}
