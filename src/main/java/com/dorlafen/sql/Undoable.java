package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * An entry of a table's lock listing (LockEntry, the LOCK column of AbstractTable.select): what
 * it holds and the undo of it, giving the row back.
 */
public interface Undoable {

    /** What is held, e.g. "RECORD 5". */
    String getLabel();

    String getTableName();

    /** Gives the held row back to its table. */
    void deleteRow() throws SQLException;
}
