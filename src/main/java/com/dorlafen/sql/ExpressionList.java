package com.dorlafen.sql;

/**
 * A table's index list as QueryExpression.toSearchValue reads it: the entry (an index, a key part)
 * at a position. 004 AbstractTable holds it as its NameIndexMap of columns, 003 AbstractTableBase
 * as its RowBuffer.
 */
public interface ExpressionList {

    /** The entry at index, or null. */
    Object get(int index);
}
