package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class SpillBufferTest {

    @Test
    public void recordsPastTheMemoryLimitComeBackFromTheTemporaryFile() throws SQLException {
        SpillBuffer buffer = new SpillBuffer(3, null, 2);
        for (int i = 0; i < 5; i++) {
            buffer.append(new byte[] { (byte) i, (byte) (i + 10), (byte) (i + 20) });
        }
        assertEquals(5, buffer.size());
        byte[] record = new byte[3];
        buffer.get(1, record);
        assertArrayEquals(new byte[] { 1, 11, 21 }, record);
        buffer.get(4, record);
        assertArrayEquals(new byte[] { 4, 14, 24 }, record);
        try {
            buffer.get(5, record);
            fail("read past the last record");
        } catch (SQLException expected) {
        }
        buffer.close();
        assertEquals(0, buffer.size());
    }
}
