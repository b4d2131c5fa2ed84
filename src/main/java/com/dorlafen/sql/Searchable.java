package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * An operand an index condition can be searched on (a query expression or one operand of an index
 * file): the type of its values and the row ids of the rows matching a condition on it.
 */
public interface Searchable {

    int getValueType();

    ValueSource resolveExpression(CursorSource core, Condition condition, Object entry, String name,
            Session session, String query) throws SQLException;

    /** AbstractTableBase's name for resolveExpression (an index of the table's index list). */
    default ValueSource open(CursorSource core, Condition condition, Object entry, String name,
            Session session, String query) throws SQLException {
        return resolveExpression(core, condition, entry, name, session, query);
    }
}
