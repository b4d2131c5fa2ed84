package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

/** The engine's object list working over the shared list base and array helpers. */
public class ObjectArrayListTest {

    @Test
    public void removeDuplicatesSortsAndKeepsOneOfEach() throws SQLException {
        ObjectArrayList l = new ObjectArrayList(new Object[] {"b", "a", "b"});
        l.removeDuplicates(null);
        assertArrayEquals(new Object[] {"a", "b"}, l.toArray());
        l.mergeFrom(false, new ObjectArrayList(new Object[] {"c", "a"}), null);
        assertArrayEquals(new Object[] {"a", "b", "c"}, l.toArray());
        assertEquals(-2, l.findIndex("aa", null));
    }

    @Test
    public void numbersSortByValueAcrossTypes() throws SQLException {
        ObjectArrayList l = new ObjectArrayList(new Object[] {Integer.valueOf(10), Double.valueOf(2.5), Long.valueOf(3)});
        l.sort();
        assertEquals(Double.valueOf(2.5), l.get(0));
        assertEquals(Integer.valueOf(10), l.get(2));
        ObjectArrayList common = ObjectArrayList.intersection(l, new ObjectArrayList(new Object[] {Long.valueOf(10)}));
        assertEquals(1, common.size());
    }

    @Test
    public void growsAndIndexOfRemovesTheMatch() {
        ObjectArrayList l = new ObjectArrayList(1);
        for (int i = 0; i < 12; i++)
            l.add(Integer.valueOf(i));
        assertEquals(12, l.size());
        assertTrue(l.getLong(12) == Sentinels.END);
        assertEquals(Integer.valueOf(11), l.getLong(11));
        assertEquals(3, l.find(Integer.valueOf(3)));
        assertEquals(3, l.indexOf(Integer.valueOf(3)));
        assertEquals(11, l.size());
    }

    @org.junit.Test
    public void removeObjectTakesTheFirstEqualElementOut() {
        ObjectArrayList list = new ObjectArrayList();
        Object a = "a", b = "b";
        list.add(a);
        list.add(b);
        list.add(a);
        org.junit.Assert.assertTrue(list.remove(a));
        org.junit.Assert.assertEquals(2, list.size());
        org.junit.Assert.assertSame(b, list.get(0));
        org.junit.Assert.assertFalse(list.remove((Object) "x"));
        org.junit.Assert.assertSame(b, list.remove(0));
    }
}
