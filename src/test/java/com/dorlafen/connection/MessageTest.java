package com.dorlafen.connection;

import static org.junit.Assert.*;

import com.dorlafen.global.SerialBuffer;
import org.junit.Test;

public class MessageTest {

    @Test
    public void frameCarriesLengthHeaderFlagsSequenceAndPayload() throws Exception {
        SerialBuffer buf = new SerialBuffer(8);
        Message.writeMessage(new byte[] {9, 8}, -3, 77, "payload", buf, null);
        byte[] frame = buf.toByteArray();
        assertEquals(frame.length, buf.readIntAt(0));
        assertEquals(2, frame[4]);
        assertEquals(9, frame[5]);
        assertEquals(8, frame[6]);
        assertEquals(-3, buf.readIntAt(7));
        assertEquals(77, buf.readIntAt(11));
        assertEquals("payload", SerialBuffer.deserializeValue(frame, new int[] {15}, null));
    }
}
