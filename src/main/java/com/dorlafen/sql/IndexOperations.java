package com.dorlafen.sql;

/**
 * What a temporary index (BaseIndex) answers about itself to the cursor and table that hold it:
 * its kind (the index type it was built for) and its option flags. The two public members
 * BaseIndex declares; no other class names the interface.
 */
public interface IndexOperations {

    /** The option flags the index was built with. */
    int getFlags();

    /** The index type (as passed to BaseIndex's constructor). */
    int getType();
}
