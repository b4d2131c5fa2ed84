/*
 * Holds fields for one cursor's statement, options, pending object and key.
 */
package com.dorlafen.sql;

class CursorState2
{
    CallEntry statement;

    boolean fetched = false;

    com.dorlafen.expr.QueryOptions options;

    Object pending;

    Object cursorKey;
}
