/*
 * Presents one result set from a parent's handle array as a cursor table: the constructor records
 * the handle index and the parent, and initialize sets the columns from metadata, optionally
 * renames them, and looks up the result holder that getResultSet then reads.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

class CursorStatement
        extends CursorTable {

    protected int columnIndex2;
    protected ResultHolder result;
    protected SubQuery parent;
    protected ObjectArrayList columnNames;

    protected CursorStatement(int col, SubQuery initialCursor,
                              Session session) {
        super("", session);
        columnIndex2 = col;
        parent = initialCursor;
    }

    /**
     * result is assigned only in initialize, so calling this before initialize throws a
     * NullPointerException on the null holder.
     */
    protected ResultSet getResultSet()
            throws SQLException {
        return result.resultSet;
    }

    protected void initialize(IndexedGroup metadata,
                              String parentName)
            throws SQLException {
        super.setColumns(metadata.columns, false, parentName);

        if (columnNames != null) {
            ColumnInfo[] columns = getColumns();
            // Only the shorter of the two lengths is renamed, so extra names or extra columns are
            // ignored, and a null name keeps the metadata name.
            int count = columnNames.size() < columns.length
                    ? columnNames.size()
                    : columns.length;

            for (int i = 0; i < count; i += 1) {
                String name = (String) columnNames.get2(i);

                if (name != null) {
                    columns[i].setColumnName(name);
                }
            }
        }
        result = metadata.parent.handles[columnIndex2];
    }

    protected void release(int commitmode)
            throws SQLException {
        super.release(commitmode);
    }
}
