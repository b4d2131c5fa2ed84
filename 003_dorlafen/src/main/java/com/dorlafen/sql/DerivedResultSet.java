/*
 * Presents a result set as a table cursor under a table's name and alias. The public constructor
 * takes column definitions from an existing result set, optionally renaming them from columnList,
 * and keeps that result set and its statement. The other constructor clones the updatable result
 * set behind a cached table and keeps the table. release closes whichever of these is held.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DerivedResultSet extends CursorTable {
    private CachedTable2 source;
    private ResultSet resultSet;
    private StatementImpl statement;


    public DerivedResultSet(com.dorlafen.connection.QualifiedName table, com.dorlafen.global.ObjectArrayList columnList, BaseResultSet rs, StatementImpl stmt, Session session, String columnSeparator) {
        super(table.getName(), session);
        setAlias(table.getAlias());
        Object[] columns = rs.getRowValues();
        // Names in columnList apply by position. Each renamed entry is turned into a ColumnMeta
        // and written back into the array from getRowValues; columns past the list's length keep
        // their original form.
        if (columnList != null) {
            for (int i = 0; i < columnList.size(); i++) {
                ColumnMeta column = ColumnInfo.toColumnInfo(columns[i], columnSeparator);
                column.setColumnName((String) columnList.get2(i));
                columns[i] = column;
            }
        }
        super.setColumns(columns, true, columnSeparator);
        resultSet = rs;
        statement = stmt;
    }

    protected DerivedResultSet(com.dorlafen.connection.QualifiedName table, CachedTable2 targetTable, Session session, String columnSeparator) throws SQLException {
        super(table.getName(), session);
        setAlias(table.getAlias());
        this.source = targetTable;
        // Only the clone is kept as resultSet, so release closes the copy, and the table's own
        // handle is released through releaseHandle instead.
        UpdatableResultSet copy = (UpdatableResultSet) ((UpdatableResultSet) targetTable.getTableHandle()).clone();
        super.setColumns(copy.getRowValues(), true, columnSeparator);
        this.resultSet = copy;
    }

    protected ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    /**
     * Close errors from the result set and statement are swallowed, and each field is nulled so a
     * second release does nothing more. An exception from releaseHandle propagates once the later
     * steps have run.
     */
    protected void release(int closeMode) throws SQLException {
        // The base cursor is released first, before the held objects below.
        super.release(closeMode);
        SQLException error = null;
        if (source != null) {
            try {
                source.releaseHandle(6, 0);
            } catch (SQLException exception) {
                error = exception;
            } finally {
                source = null;
            }
        }
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException exception) {
            } finally {
                resultSet = null;
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException exception) {
            } finally {
                statement = null;
            }
        }
        if (error != null)
            throw error;
    }
}
