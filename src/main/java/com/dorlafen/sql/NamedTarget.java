package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * A named row source: a table, cursor or result that a column reads its current value through
 * (ResultWrapper) and that reports its table name, row id and row number.
 */
public interface NamedTarget {

    /** The name of the table the rows come from. */
    String getTableName();

    /** The id of the current row. */
    long getRowId() throws SQLException;

    /** The number of the current row. */
    long getRowNumber() throws SQLException;

    /** The value of column in the current row, converted with flags and charset. */
    Object getValue(ColumnInfo column, int flags, String charset) throws SQLException;

    /**
     * The qualifier a column of this source is printed with (a source's alias: DatabaseMetaBase
     * answers QualifiedName.getAlias). AbstractTable.formatExpression clears it while it formats
     * an index expression, so a column prints unqualified. A row view has none.
     */
    default String getDomain() {
        return null;
    }

    default void setDomain(String domain) {
    }

    /**
     * Adds to rows one metadata row per column of table matching columnPattern: type 31 gives
     * DatabaseMetaData.getColumns rows, 32 getColumnPrivileges rows. The columns come from the
     * table source (DatabaseMetaBase.addColumnInfo).
     */
    static void writeColumns(int type, ObjectArrayList rows, NamedTarget table, String catalog,
                             String schema, String columnPattern) throws SQLException {
        DatabaseMetaBase.addColumnInfo(type, rows, (DatabaseMetaBase) table, catalog, schema,
                columnPattern);
    }

    /**
     * The index rows of the table source (BaseConnection.fetchIndexInfo: type 51 or 52, the
     * DatabaseMetaData.getIndexInfo strategies; unique = only unique indexes), as the source
     * gives them (DatabaseMetaBase.openResult).
     */
    default ObjectArrayList getIndexInfo(int type, boolean unique, String charset)
            throws SQLException {
        return ((DatabaseMetaBase) this).openResult(type, unique, charset);
    }
}
