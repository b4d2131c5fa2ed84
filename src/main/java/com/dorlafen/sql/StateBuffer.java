package com.dorlafen.sql;

/**
 * The row buffer of a table source (BaseRowBuffer): its rows, the current one, and the value
 * holders (DelegatingValue) that cache what is computed from a row until the row changes.
 */
public interface StateBuffer {

    /** The index of the current row. */
    int getCount();

    /** The value holders told of each row change (resetRow), or null. */
    DelegatingValue[] getRows();

    void setRows(DelegatingValue[] rows);
}
