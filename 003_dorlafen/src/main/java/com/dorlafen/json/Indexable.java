package com.dorlafen.json;

/**
 * Exposes an integer index.
 */
public interface Indexable {

    /**
     * Sets the index.
     */
    public void setIndex(int index);

    /**
     * Returns the index.
     */
    public int getIndex();

}
