package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Told of each table column an index (or its filter) reads, when QueryCompiler.collectIndexColumns
 * compiles the index expression; a null column means the expression also uses a function that
 * depends on more than the row.
 */
public interface IndexListener {

    void accept(Object source, Column column, Object index) throws SQLException;
}
