/*
 * Makes a table read-only by passing all of its table metadata on to TableOperation, reporting
 * isUpdatable as false and refusing to create a row source.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A read-only abstract table.
 *
 */
public abstract class AbstractReadOnlyTable extends TableOperation {
  
    protected AbstractReadOnlyTable(String parentFilePath, final String name, 
        final int nodeVersion, final int startPage, final int rowSize, final int indexCount) 
            throws SQLException {
         super(parentFilePath, name, nodeVersion, startPage, rowSize, indexCount);
    }

    public final boolean isUpdatable() {
        return false;
    }

    /**
     * Not supported for read-only tables.
     * @throws SQLException 
     */
    protected final com.dorlafen.storage.AbstractLobStream createRowSource() throws SQLException {
       // This exception is unchecked, so handlers that catch only SQLException do not catch it.
       throw new UnsupportedOperationException("Needn't to be supported.");
    }
}
