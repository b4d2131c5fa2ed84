package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyedValueEncoderTest {

    @Test
    public void keyTextListsCodeKeyAndValueOfEachKey() {
        KeyedValueEncoder e = new KeyedValueEncoder(new int[] {78, 61}, new int[] {65, 66},
                new Object[] {Integer.valueOf(7), "x"}, 10);
        assertEquals("&N&A&7&=&B&'x'", e.appendTo(new StringBuffer()).toString());
    }
}
