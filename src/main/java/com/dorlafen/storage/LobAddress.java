package com.dorlafen.storage;

/**
 * A large object stored in one piece (a DBF memo block): set(pos, len) gives its place.
 */
public class LobAddress extends LobDescriptor {

    public void set(long pos, long len) {
        clearChunks();
        addChunk(pos, (int) len);
    }
}
