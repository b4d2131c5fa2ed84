package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The names LobFile/LobData use on the shared byte helpers. */
public class LobNamesTest {

    @Test
    public void aCountIsAPackedIntTheSerializerReadsBack() throws Exception {
        ByteArrayBuffer b = new ByteArrayBuffer();
        b.writeCount(3);
        b.writeCount(-1);
        b.writeCount(70000);
        byte[] bytes = b.toByteArray();
        ByteCursor c = new ByteCursor();
        assertEquals(Integer.valueOf(3), ValueSerializer.readValue(bytes, c));
        assertEquals(Integer.valueOf(-1), ValueSerializer.readValue(bytes, c));
        assertEquals(Integer.valueOf(70000), ValueSerializer.readValue(bytes, c));
        assertEquals(bytes.length, c.getPosition());
    }

    @Test
    public void cursorAliasesAndTheSkipMarker() {
        ByteCursor c = new ByteCursor(5);
        assertEquals(5, c.advance());
        assertEquals(6, c.getPosition());
        c.back();
        assertEquals(5, c.getPosition());
        assertSame(ByteArrayBuffer.SKIPPED, ByteArrayBuffer.EMPTY);
    }
}
