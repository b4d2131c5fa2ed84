package com.dorlafen.json.layout;

import static org.junit.Assert.*;

import org.junit.Test;

public class PageLayoutTest {

    @Test
    public void setFieldConvertsToTheFieldTypeAndIgnoresCase() throws Exception {
        PageLayout p = new PageLayout();
        assertEquals("A4", p.getSize());
        assertEquals(25.4f, p.getHead(), 0.0f);
        assertTrue(p.setField("ROTATE", "90", null));
        assertEquals(90, p.getRotate());
        assertTrue(p.setField("head", "12.5", null));
        assertEquals(12.5f, p.getHead(), 0.0f);
        assertFalse(p.setField("color", "red", null));
    }
}
