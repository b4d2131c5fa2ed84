package com.dorlafen.sql;

import java.sql.SQLWarning;

/**
 * The row buffer a file table reads whole records into (DbfTable, TextTable2): the StateBuffer of
 * a cursor under the names those tables give it. Each row holds the record's bytes and its record
 * number; size is the fetch position (how many rows were read), current the current row.
 */
public interface FetchBuffer extends StateBuffer, ResultWriter {

    /** The record bytes of row, filled in place by the table's reads. */
    byte[] getBytes(int row);

    /** The record of row as the table's readValue takes it. */
    Object getRow(int row);

    /** Stores the record number read into row. */
    void setRecordNo(int row, long recordNo);

    /** Whether reads into this buffer skip the check for records other transactions locked. */
    boolean ignoresLocks();

    default int size() {
        return getPosition();
    }

    default void setSize(int size) {
        setPosition(size);
    }

    /** One more row read. */
    default void advance() {
        flush();
    }

    default int current() {
        return getCount();
    }

    default boolean isSet(int row, int column) {
        return isMarked(row, column);
    }

    default Object getValue(int row, int column) {
        return getSlot(row, column);
    }

    void addWarning(SQLWarning warning);

    /* The bulk read of a CSV table (CsvTextTable.fillRows) writes the buffer as a ResultWriter. */

    default int getRowCount() {
        return size();
    }

    default void setRowCount(int count) {
        setSize(count);
    }

    default int getColumnCount() {
        return getCapacity();
    }

    default byte[] getRowBytes(int row) {
        return getBytes(row);
    }

    default void setValue(int row, int column, Object value) {
        setSlot(row, column, value);
    }

    default void setRowNumber(int row, long rowNumber) {
        setRecordNo(row, rowNumber);
    }
}
