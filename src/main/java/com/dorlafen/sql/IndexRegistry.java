package com.dorlafen.sql;

/**
 * Registers an index in a table's index list (StatementExecutor's temp indexes): the list is
 * created on the first registration, and the (possibly new) list is returned for the table to
 * keep (cursor.setBuffer(IndexRegistry.register(cursor.getBuffer(), name, index))).
 */
public final class IndexRegistry {

    private IndexRegistry() {
    }

    static RowBuffer register(RowBuffer buffer, String name, Object index) {
        if (buffer == null)
            buffer = new RowBuffer();
        buffer.register(name, index);
        return buffer;
    }
}
