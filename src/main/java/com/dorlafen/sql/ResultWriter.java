package com.dorlafen.sql;

/**
 * A batch of rows a table fills in one call (the bulk read of a text table): for each row of the
 * batch its record bytes, its values and its row number in the table; the batch is filled row
 * after row (advance moves to the next).
 */
public interface ResultWriter {

    int getRowCount();

    void setRowCount(int count);

    int getColumnCount();

    /** The record bytes of row i of the batch. */
    byte[] getRowBytes(int row);

    void setValue(int row, int column, Object value);

    /** The row number in the table of row i of the batch. */
    void setRowNumber(int row, long rowNumber);

    /** Ends the current row: the next one is written at getRowCount(). */
    void advance();
}
