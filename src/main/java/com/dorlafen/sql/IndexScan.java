package com.dorlafen.sql;

import com.dorlafen.global.LongList;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The serial scan a table falls back to when no index serves a condition (004
 * AbstractTable.openIndexScan for a key with no index or the row pseudo columns, 003
 * AbstractTableBase.openCursor for RECNO() and __rowid__): the position of every row of the table,
 * 1 to the row count, as candidates; the caller marks the result as scanned, and TableOperation
 * maps the positions to its row ids (mapRowId from getBaseRowId).
 */
final class IndexScan {

    private IndexScan() {
    }

    /**
     * @param cursor the cursor the scan is for (null for a result table)
     * @param table the table scanned (CursorSource.nextPosition(true, session) is its exact row
     *        count: AbstractTable.countRows, AbstractTableBase.getRowCount)
     * @param condition the condition served; its limit is the row-id type of the result
     * @param value the condition's search value
     * @param name the name the result carries (the condition's cache key)
     */
    static ValueSource open(AbstractCursor cursor, CursorSource table, Condition condition, Object value,
            String name, Session session) throws SQLException {
        long count = table.nextPosition(true, session.sessionId);
        LongList rows = new LongList(count > 0 ? count : 1L);
        for (long row = 1; row <= count; row++) {
            rows.add(row);
        }
        return new RowSet(name, rows, condition.limit);
    }
}
