package com.dorlafen.storage;

/**
 * A large object stored as a chain of blocks (LobFile): init is called once per block, in the
 * order of the chain.
 */
public class LobBuffer extends LobDescriptor {

    public void init(byte type, long pos, int len, boolean separate) {
        this.type = type;
        this.separate |= separate;
        addChunk(pos, len);
    }
}
