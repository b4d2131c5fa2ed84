package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.security.StreamCipher;

class PageEncryptor {

    StreamCipher cipher;
    private final byte key[];
    private byte workBuffer[];
    byte output[];

    protected PageEncryptor(int i, byte abyte0[]) {
        cipher = new StreamCipher();
        // A single output buffer is reused by every decryptToOutput call, so its result is
        // overwritten by the next one.
        output = new byte[i];
        key = abyte0;
        workBuffer = new byte[key.length];
    }

    // Builds the per-page key by mixing the page number into the base key
    private void initCipherBlock(byte abyte0[], int i, int j) {
        System.arraycopy(abyte0, 0, workBuffer, 0, abyte0.length);
        // The key must be at least i+4 bytes long. Those 4 bytes become the page number XORed with
        // the base key bytes.
        ByteCodec.writeInt(j, workBuffer, i, 4);
        for (int k = i; k < i + 4; k++) {
            workBuffer[k] ^= abyte0[k];
        }

    }

    protected void decryptInPlace(int pageNumber, byte abyte0[], int i) {
        initCipherBlock(key, 0, pageNumber);
        cipher.setKey(workBuffer);
        // Decrypts from offset i onward, overwriting the caller's array.
        cipher.apply(abyte0, i, abyte0.length);
    }

    protected byte[] decryptToOutput(int pageNumber, byte abyte0[], int i) {
        initCipherBlock(key, 0, pageNumber);
        cipher.setKey(workBuffer);
        cipher.applyTo(abyte0, i, abyte0.length, output, 0);
        return output;
    }
}
