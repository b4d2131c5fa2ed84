package com.dorlafen.sql;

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
}
