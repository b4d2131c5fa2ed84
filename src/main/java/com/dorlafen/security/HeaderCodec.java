package com.dorlafen.security;

/**
 * The commit block of an Access database header (the 512 bytes after the header area that
 * AccessDatabase2 keeps its users' commit counters in, two bytes a user slot) as text: each
 * little-endian 16-bit counter becomes one character, so two blocks give equal text exactly when
 * all their counters are equal.
 */
public final class HeaderCodec {

    private HeaderCodec() {
    }

    /** The characters of the little-endian 16-bit units of block (a trailing odd byte is dropped). */
    public static char[] decode(byte[] block) {
        char[] text = new char[block.length / 2];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ((block[2 * i] & 0xff) | (block[2 * i + 1] & 0xff) << 8);
        }
        return text;
    }
}
