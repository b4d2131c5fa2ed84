package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The small stores under the index and LOB layers: LongRowMap, OrderedList, BaseNode, the bit helpers. */
public class ScratchStoresTest {

    @Test
    public void longRowMapComparesByteKeysByContent() {
        LongRowMap m = new LongRowMap(0);
        assertEquals(Long.MIN_VALUE, m.put(new byte[] {1, 2}, 7L));
        assertEquals(7L, m.get(new byte[] {1, 2}));
        assertEquals(7L, m.put(new byte[] {1, 2}, 9L)); // a unique key: replaced
        assertEquals(1, m.size());
        assertEquals(Long.MIN_VALUE, m.find(new byte[] {2, 1}));
        assertEquals(9L, m.remove(new byte[] {1, 2}));
        assertEquals(0, m.toArray().length);
    }

    @Test
    public void orderedListKeepsKeysAscending() {
        OrderedList l = new OrderedList();
        l.put(5, "e");
        l.put(-1, "z");
        l.put(2, "b");
        assertArrayEquals(new int[] {-1, 2, 5}, l.keys());
        assertEquals("b", l.put(2, "B"));
        assertEquals("z", l.remove(-1));
        assertNull(l.get(-1));
        assertEquals(2, l.size());
    }

    @Test
    public void baseNodeHandsOutEmptyBuffersAndReusesThem() {
        BaseNode pool = new BaseNode();
        ByteArrayBuffer a = pool.acquire();
        a.writeInt(42);
        pool.release(a);
        ByteArrayBuffer b = pool.acquire();
        assertSame(a, b);
        assertEquals(0, b.length());
        assertNotSame(b, pool.acquire()); // b is out: a new one
    }

    @Test
    public void headerBitFields() {
        byte h = (byte) (2 | (3 << 2) | (1 << 5)); // a range: position 4 bytes, length 2
        assertEquals(2, Bits.tagOf(h));
        assertEquals(3, Bits.firstWidth(h));
        assertEquals(1, Bits.secondWidth(h));
        assertEquals(1, Bits.byteLength(0));
        assertEquals(2, Bits.byteLength(0x100));
        assertEquals(4, Bits.byteLength(-1));
        assertEquals(8, Bits.longByteLength(Long.MIN_VALUE));
        byte f = LobBits.setFlag(LobBits.setFlag((byte) (2 << 1), 0), 7);
        assertTrue(LobBits.hasNext(f));
        assertEquals(2, LobBits.lengthBytes(f));
        assertTrue(LobBits.isDirty(f));
        assertFalse(LobBits.isSplit(f));
        assertEquals(3, LobBits.chunkSizeFor(0x10000));
    }
}
