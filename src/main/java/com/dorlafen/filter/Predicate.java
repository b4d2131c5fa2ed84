package com.dorlafen.filter;

/**
 * A row-id cursor as a row source is positioned by it (Filterable.accepts): the row id the cursor
 * is on. Its callers name it getRowId, getKeyValue or getPosition; one value.
 */
public interface Predicate {

    long getRowId();

    long getKeyValue();

    long getPosition();
}
