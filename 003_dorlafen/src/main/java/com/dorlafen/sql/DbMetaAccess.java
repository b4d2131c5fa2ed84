/*
 * An interface of queries over numbered entries, by position and by description text, with sizing
 * values and a way to open a ResultTable that may throw SQLException.
 */
package com.dorlafen.sql;

import com.dorlafen.xpath.ResultTable;

import java.sql.SQLException;

public interface DbMetaAccess {
    int count();
    int flags();

    int kindAt(int position);

    int indexOf(String description);

    int lookup(String description);

    int capacity();

    String label();

    String text();

    String nameAt(int position);

    int width();

    int adjust(int step);

    int scale(int step);

    ResultTable openSerializer() throws SQLException;
}
