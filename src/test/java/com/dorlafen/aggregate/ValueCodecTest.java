package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorlafen.storage.Session;

public class ValueCodecTest {

    @Test
    public void valuesBeyondTheThresholdGoToTheLobStoreAndReadBack() throws Exception {
        Session s = new Session(1, System.getProperty("java.io.tmpdir"), null, null);
        s.threshold = 1;
        ValueCodec codec = new ValueCodec(true, s);
        byte[] slots = new byte[8];
        codec.writeObject("kept in memory", slots, 0);
        codec.writeObject(new Object[] { Integer.valueOf(7), "spilled" }, slots, 4);
        assertTrue(com.dorlafen.global.ByteCodec.readInt(slots, 0, 4) > 0);
        assertTrue(com.dorlafen.global.ByteCodec.readInt(slots, 4, 4) <= 0);
        assertEquals("kept in memory", codec.readObject(slots, 0));
        Object[] back = (Object[]) codec.readObject(slots, 4);
        assertEquals(7, ((Number) back[0]).intValue());
        assertEquals("spilled", back[1]);
        codec.release();
    }

    @Test
    public void shortByteValuesStayInline() throws Exception {
        ValueCodec codec = new ValueCodec(false, new Session(1, null, null, null));
        byte[] slot = new byte[6];
        codec.writeBytes(new byte[] { 1, 2, 3 }, slot, 0);
        assertEquals(3, slot[0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, codec.readBytes(slot, 0));
        codec.writeBytes(null, slot, 0);
        assertEquals(0, codec.readBytes(slot, 0).length);
    }

    @Test
    public void twoThreadsWritingAtOnceEachReadBackTheirOwnValues() throws Exception {
        Session s = new Session(1, null, null, null);
        s.threshold = Integer.MAX_VALUE;
        final ValueCodec codec = new ValueCodec(true, s);
        final int n = 100000;
        final byte[][] slots = { new byte[4 * n], new byte[4 * n] };
        final Exception[] failure = new Exception[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int writer = t;
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < n; i++)
                        codec.writeObject(Integer.valueOf(writer * n + i), slots[writer], 4 * i);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
        }
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join();
        assertNull(failure[0]);
        for (int t = 0; t < 2; t++)
            for (int i = 0; i < n; i++)
                assertEquals(Integer.valueOf(t * n + i), codec.readObject(slots[t], 4 * i));
    }
}
