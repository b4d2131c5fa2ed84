package com.dorlafen.sql.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.SQLException;

import org.junit.Test;

public class TableTest {

    @Test
    public void lookupsMatchNumbersByValueAndTextWithoutCase() throws Exception {
        Table t = new Table(new String[] {"Id", "ParentId", "Name", "Type"});
        t.addRow(new Object[] {Integer.valueOf(251658241), Integer.valueOf(251658240), "Tables", Short.valueOf((short) 3)});
        t.addRow(new Object[] {Integer.valueOf(2), Integer.valueOf(251658241), "MSysObjects", Short.valueOf((short) 1)});
        t.addRow(new Object[] {Integer.valueOf(50), Integer.valueOf(251658241), "T1".toCharArray(), Short.valueOf((short) 1)});

        assertEquals(2, t.findRow("name", "t1", "type", "1"));
        assertEquals(-1, t.findRow("name", "t1", "type", "3"));
        assertArrayEquals(new int[] {1, 2}, t.findRows("PARENTID", Integer.valueOf(251658241)));
        assertEquals(0, t.findFirst("Id", "251658241"));
        assertEquals("T1", t.getString(2, "Name"));
        assertEquals(50, t.getInt(2, "id"));
        try {
            t.get(0, "Flags");
            org.junit.Assert.fail();
        } catch (SQLException expected) {
        }
    }
}
