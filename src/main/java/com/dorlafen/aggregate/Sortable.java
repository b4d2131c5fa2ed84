package com.dorlafen.aggregate;

import java.sql.SQLException;
import java.text.Collator;

/**
 * A value that gives a key whose bytes, compared unsigned one by one, order it among the values
 * it is sorted with (SortKey).
 */
public interface Sortable {

    byte[] getSortKey(String encoding, Collator collator) throws SQLException;
}
