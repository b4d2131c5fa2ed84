package com.dorlafen.storage;

/**
 * A stored binary stream read back (LobFile's tag 63: the value was written from an InputStream,
 * so it is read back as one): the bytes of the chunk chain, from the start.
 */
public class BinaryLob extends LobInputStream {

    public BinaryLob(AbstractLobStream store, LobSource source) {
        super(store, source);
    }
}
