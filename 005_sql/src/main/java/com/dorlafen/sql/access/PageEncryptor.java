/*
 * Decrypts database pages with a stream cipher rekeyed for each page. For each call, the base key
 * is copied into workBuffer, the page number is written over four bytes of it and XORed with the
 * base key bytes at those positions, and the result keys the cipher. decryptInPlace overwrites the
 * caller's array. decryptToOutput writes into a single output buffer that is reused, so its
 * contents are replaced by the next call.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.security.StreamCipher;

class PageEncryptor {

    StreamCipher cipher;
    private final byte key[];
    private byte workBuffer[];
    byte output[];

    protected PageEncryptor(int i, byte baseKey[]) {
        cipher = new StreamCipher();
        output = new byte[i];
        key = baseKey;
        // initCipherBlock writes four bytes at offset i, so the key must be at least i+4 bytes
        // long, which is at least 4 for both callers here.
        workBuffer = new byte[key.length];
    }

    // Builds the per-page key by mixing the page number into the base key
    private void initCipherBlock(byte baseKey[], int i, int pageNumber) {
        System.arraycopy(baseKey, 0, workBuffer, 0, baseKey.length);
        ByteCodec.writeInt(pageNumber, workBuffer, i, 4);
        // Mixing the page number with the key bytes it overwrote makes each page's key depend on
        // both values.
        for (int k = i; k < i + 4; k++) {
            workBuffer[k] ^= baseKey[k];
        }

    }

    protected void decryptInPlace(int pageNumber, byte page[], int i) {
        initCipherBlock(key, 0, pageNumber);
        cipher.setKey(workBuffer);
        cipher.apply(page, i, page.length);
    }

    protected byte[] decryptToOutput(int pageNumber, byte page[], int i) {
        initCipherBlock(key, 0, pageNumber);
        cipher.setKey(workBuffer);
        // The same output array, fixed in size at construction, is returned on every call.
        cipher.applyTo(page, i, page.length, output, 0);
        return output;
    }
}
