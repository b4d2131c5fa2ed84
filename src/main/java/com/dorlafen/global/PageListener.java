package com.dorlafen.global;

/**
 * An index page as the ArrayUtils entry searches walk it: getOffset gives where entry idx starts
 * in the page bytes, and matchesAt orders the bytes at an offset against a search key.
 */
public interface PageListener {

    int getOffset(int idx);

    /** Negative, zero or positive as the entry at 'at' sorts before, with or after test. */
    int matchesAt(byte[] buffer, int at, byte[] test);
}
