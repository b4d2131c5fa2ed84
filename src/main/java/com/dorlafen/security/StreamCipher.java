package com.dorlafen.security;

/**
 * RC4 stream cipher. The key schedule is set by setKey; each apply call continues the key stream,
 * so a page is decrypted by setting its key and applying the cipher once.
 */
public class StreamCipher {

    private final byte[] state = new byte[256];
    private int x;
    private int y;

    public StreamCipher() {
    }

    public void setKey(byte[] key) {
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + state[i] + key[i % key.length]) & 0xff;
            byte t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        x = 0;
        y = 0;
    }

    /**
     * Encrypts or decrypts the bytes from offset from up to (not including) end, in place.
     */
    public void apply(byte[] buf, int from, int end) {
        applyTo(buf, from, end, buf, from);
    }

    /**
     * Encrypts or decrypts the bytes from offset from up to (not including) end of src into dst at
     * dstOffset.
     */
    public void applyTo(byte[] src, int from, int end, byte[] dst, int dstOffset) {
        for (int i = from; i < end; i++) {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            byte t = state[x];
            state[x] = state[y];
            state[y] = t;
            dst[dstOffset++] = (byte) (src[i] ^ state[(state[x] + state[y]) & 0xff]);
        }
    }
}
