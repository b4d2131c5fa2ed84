package com.dorlafen.global;

import java.sql.SQLException;

/**
 * A row view over a table's current row (sql.AbstractTableRow and its ByteArrayValue /
 * TableRow): the row object it stands on, whether that row is deleted, and a value set into it by
 * column name or index. Its naming, row id and column values are sql.NamedTarget's.
 */
public interface RowSource {

    /** The row the view stands on (a row id or key as the table keeps it). */
    Object getCurrentRow();

    /** Whether the row the view stands on is deleted in its table. */
    boolean isRowDeleted() throws SQLException;

    /** Sets the value of a column of the row, the column given by name or (numeric) index. */
    void setRowValue(Object columnNameOrIndex, Object value) throws SQLException;
}
