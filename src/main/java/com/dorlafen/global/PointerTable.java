package com.dorlafen.global;

/**
 * A key page whose entries are reached through a table of pointers, as the ByteArrays searches
 * walk it: entry i starts at getPointer(i), counted from the page start.
 */
public interface PointerTable {

    int getPointer(int entryNumber);
}
