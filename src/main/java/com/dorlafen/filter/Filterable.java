package com.dorlafen.filter;

import java.sql.SQLException;

/**
 * A row source that can be positioned on a row: by its row key (matches) or on the row a row-id
 * cursor is on (accepts). Both tell whether the row is there.
 */
public interface Filterable {

    boolean matches(Object rowKey) throws SQLException;

    boolean accepts(Predicate cursor) throws SQLException;
}
