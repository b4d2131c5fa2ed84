package com.dorlafen.sql;

/**
 * The position a table cursor keeps of its current row, which a cursor can copy from another
 * (assign) and clear (reset), e.g. when a statement restarts a scan.
 */
public interface CursorState {

    /** Forgets the current row. */
    void reset();

    /** Takes over the state of from (of the same kind). */
    void assign(Object from);
}
