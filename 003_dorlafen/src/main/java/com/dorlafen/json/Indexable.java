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

    /** XPathSupport's names for the index (a remembered list position). */
    public default int getPosition() {
        return getIndex();
    }

    public default void setPosition(int position) {
        setIndex(position);
    }

}
