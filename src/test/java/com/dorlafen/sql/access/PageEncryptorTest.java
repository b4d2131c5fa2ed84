package com.dorlafen.sql.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PageEncryptorTest {

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Page 0 leaves the base key as it is, so the page is plain RC4 under that key. */
    @Test
    public void pageZeroIsRc4UnderTheBaseKey() {
        PageEncryptor enc = new PageEncryptor(5, "Wiki".getBytes());
        byte[] page = "pedia".getBytes();
        enc.decryptInPlace(0, page, 0);
        assertArrayEquals(hex("1021BF0420"), page);
    }

    /** The page number is mixed into the key, and bytes before the offset are left alone. */
    @Test
    public void pageNumberChangesKeyAndOffsetIsKept() {
        byte[] key = "Secret".getBytes();
        byte[] plain = "ABCDEFGHIJKL".getBytes();
        byte[] p1 = plain.clone();
        byte[] p2 = plain.clone();
        new PageEncryptor(12, key).decryptInPlace(1, p1, 4);
        new PageEncryptor(12, key).decryptInPlace(2, p2, 4);
        assertArrayEquals(Arrays.copyOf(plain, 4), Arrays.copyOf(p1, 4));
        assertFalse(Arrays.equals(p1, p2));
        byte[] back = new PageEncryptor(12, key).decryptToOutput(1, p1, 4);
        assertArrayEquals(Arrays.copyOfRange(plain, 4, 12), Arrays.copyOf(back, 8));
    }
}
