/*
 * Callback that takes single keyed rows and whole index batches.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public interface RowHandler {
    void handleRow(Object rowKey, LogEntry row) throws SQLException;
    void handleBatch(BaseIndex index) throws SQLException;
}
