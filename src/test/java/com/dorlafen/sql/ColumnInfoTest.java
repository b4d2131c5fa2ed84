package com.dorlafen.sql;

import static org.junit.Assert.*;

import java.sql.Types;
import org.junit.Test;

public class ColumnInfoTest {

    @Test
    public void aTableColumnIsDescribedByACopy() {
        Column c = new Column();
        c.setLabel("PRICE");
        c.setSqlType(Types.INTEGER);
        c.setPrecision(10);
        ColumnMeta m = ColumnInfo.toColumnInfo(c, "UTF-8");
        assertNotSame(c, m);
        assertEquals("PRICE", m.getColumnName());
        assertEquals(Types.INTEGER, m.getSqlType());
        assertTrue(c.isCopied());
    }
}
