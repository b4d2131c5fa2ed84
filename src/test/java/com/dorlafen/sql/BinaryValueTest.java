package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;


import org.junit.Test;

public class BinaryValueTest {

    @Test
    public void copyFromSharesLocatorButNotAttributes() {
        BinaryValue source = new BinaryValue(new byte[] {1, 2, 3});
        source.setAttribute(7, "x");
        source.locator = new LongCounter();
        BinaryValue target = new BinaryValue(0);
        target.copyFrom(source);
        assertArrayEquals(new byte[] {1, 2, 3}, target.getBytes());
        assertSame(source.locator, target.locator);
        assertNotSame(source.attributes, target.attributes);
        target.setBytes(new byte[] {9});
        assertNull(target.locator);
        assertNull(target.attributes);
    }

    @Test
    public void truncateKeepsPrefixOrEmptiesValue() {
        BinaryValue value = new BinaryValue(new byte[] {1, 2, 3, 4});
        value.truncate(9);
        assertEquals(4, value.getBytes().length);
        value.truncate(2);
        assertArrayEquals(new byte[] {1, 2}, value.getBytes());
        value.truncate(0);
        assertEquals(0, value.getBytes().length);
    }
}
