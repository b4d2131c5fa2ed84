package com.dorlafen.storage;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A stored character stream read back (LobFile's tag 64: the value was written from a Reader,
 * its text encoded in the given charset), so it is read back as a Reader over the chunk chain.
 */
public class CharacterLob extends InputStreamReader {

    public CharacterLob(AbstractLobStream store, LobSource source, String charsetName) {
        super(new LobInputStream(store, source), charsetOf(charsetName));
    }

    private static Charset charsetOf(String name) {
        try {
            return name == null ? Charset.forName("UTF-8") : Charset.forName(name);
        } catch (RuntimeException e) {
            // an unknown name falls back to UTF-8, the charset LobFile writes with
            return Charset.forName("UTF-8");
        }
    }
}
