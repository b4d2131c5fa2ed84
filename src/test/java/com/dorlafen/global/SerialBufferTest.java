package com.dorlafen.global;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import org.junit.Test;

public class SerialBufferTest {

    @Test
    public void valuesAndContainersRoundTrip() throws Exception {
        AlterTableSpec byId = new AlterTableSpec(4);
        byId.put(7, "seven");
        Object[] values = { Integer.valueOf(-5), Long.valueOf(1L << 40), "t\u00e9xt", new Short((short) 300),
                new Float(1.5f), new BigDecimal("12.50"), new byte[] {1, 2}, byId };
        SerialBuffer b = new SerialBuffer();
        b.writeObject(values);
        Object[] back = (Object[]) SerialBuffer.deserialize(b.toByteArray());
        assertEquals(values.length, back.length);
        for (int i = 0; i < 6; i++)
            assertEquals(values[i], back[i]);
        assertArrayEquals((byte[]) values[6], (byte[]) back[6]);
        assertEquals("seven", ((AlterTableSpec) back[7]).get(7));
    }

    @Test
    public void numbersAreWrittenBigEndian() throws Exception {
        SerialBuffer b = new SerialBuffer();
        b.writeObject(Integer.valueOf(0x01020304));
        assertArrayEquals(new byte[] {4, 1, 2, 3, 4}, b.toByteArray());
    }

    @Test
    public void writeUtfGrowsOnlyWhenFull() throws Exception {
        SerialBuffer b = new SerialBuffer();
        for (int i = 0; i < 20; i++)
            b.writeUTF("a");
        assertEquals(60, b.size());
        assertTrue(b.getBuffer().length < 1000);
    }
}
