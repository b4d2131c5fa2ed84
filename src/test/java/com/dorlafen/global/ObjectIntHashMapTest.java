package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectIntHashMapTest {

    @Test
    public void namesMatchIgnoringCaseAndFirstPutWins() {
        ObjectIntHashMap m = new ObjectIntHashMap(4, true);
        m.put("Orders", 1);
        assertEquals(1, m.get("ORDERS"));
        assertEquals(-1, m.get("items"));
        assertEquals(1, m.putIfAbsent("orders", 7));
        assertEquals(1, m.get("orders"));
        assertArrayEquals(new Object[] {"Orders"}, m.keys());
        assertEquals(1, m.remove("oRDERS"));
        assertEquals(0, m.size());
    }

    @Test
    public void caseSensitiveKeysStayApart() {
        ObjectIntHashMap m = new ObjectIntHashMap(4, false);
        m.put("a", 1);
        assertEquals(-1, m.get("A"));
        assertEquals(1, m.put("a", 2));
    }
}
