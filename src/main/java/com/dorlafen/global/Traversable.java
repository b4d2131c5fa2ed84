package com.dorlafen.global;

/**
 * A key page whose entries are reached through a slot table, as the ArrayUtil searches walk it:
 * entry i starts at getSlotIndex(i), and compareKey orders the key stored at an offset against a
 * search key.
 */
public interface Traversable {

    /** Offset, from the page start, of the entry in the given slot. */
    int getSlotIndex(int slot);

    /** Negative, zero or positive as the key at offset in data sorts before, with or after key. */
    int compareKey(byte[] data, int offset, byte[] key);
}
