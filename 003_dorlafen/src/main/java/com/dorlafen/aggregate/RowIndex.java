package com.dorlafen.aggregate;

import java.sql.SQLException;

/**
 * Index lookup used to locate spans.
 */
public interface RowIndex {

    /**
     * Gets the key for the given object.
     * 
     * @param rows the object.
     * @result the key.
     */
    public long keyOf(Object rows);

    /**
     * Looks up a span.
     * 
     * @param row the row number.
     * @param direction the lookup direction.
     * @param start the start value.
     * @param flags the lookup flag.
     * @result the span found.
     * @exception SQLException if the operation failed.
     */
    public Span lookup(int row, int direction, Object start, boolean flags) throws SQLException;

    /**
     * Tests whether the given key is present.
     *
     * @param key the key whose presence to be tested.
     * @result <code>true</code> if the key is present.
     */
    public boolean hasRow(int key);
}
