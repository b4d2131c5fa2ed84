package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.sql.DataType;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/** How DBF field descriptors map to SQL types and how declared columns become DBF fields. */
public class DbfFieldTest {

    private static DbfField define(String name, DataType dt, boolean extendedHeader, boolean vfp,
            boolean longTxt) throws SQLException {
        dt.setColumnName(name);
        DbfField field = new DbfField(0, 1);
        DbfField.fromDefinition(field, dt, extendedHeader, vfp, longTxt, false, "ISO8859_1");
        return field;
    }

    @Test
    public void headerTypeBytesGiveSqlTypes() {
        assertEquals(Types.VARCHAR, DbfField.sqlTypeOf((byte) 'C', false, (short) 3));
        assertEquals(Types.CHAR, DbfField.sqlTypeOf((byte) 'C', false, (short) 50));
        assertEquals(Types.NUMERIC, DbfField.sqlTypeOf((byte) 'N', false, (short) 3));
        assertEquals(Types.DATE, DbfField.sqlTypeOf((byte) 'D', false, (short) 3));
        assertEquals(Types.DOUBLE, DbfField.sqlTypeOf((byte) 'B', false, (short) 48));
        assertEquals(Types.LONGVARBINARY, DbfField.sqlTypeOf((byte) 'B', true, (short) 4));
        assertEquals(-80298029, DbfField.sqlTypeOf((byte) 'Z', false, (short) 3));
    }

    @Test
    public void declaredColumnsBecomeFieldsOfTheirWidth() throws Exception {
        DbfField price = define("price", new DataType(Types.DECIMAL, 8, 2, null), false, false, false);
        assertEquals('F', price.dbfType);
        assertEquals(9, price.getPrecision());
        assertEquals(2, price.getScale());
        assertEquals("PRICE", new String(price.getNameBytes("ISO8859_1"), "ISO8859_1"));

        DbfField text = define("t", new DataType(Types.VARCHAR, 300, 0, null), false, false, false);
        assertEquals('C', text.dbfType);
        assertEquals(255, text.getPrecision());
        assertEquals(300, define("t", new DataType(Types.VARCHAR, 300, 0, null), false, false, true).getPrecision());

        DbfField big = define("n", new DataType(Types.BIGINT, 0, 0, null), false, false, false);
        assertEquals('N', big.dbfType);
        assertEquals(20, big.getPrecision());

        DbfField memo = define("m", new DataType(Types.LONGVARCHAR, 0, 0, null), false, true, false);
        assertEquals('M', memo.dbfType);
        assertEquals(4, memo.getPrecision());
    }

    @Test
    public void longTypesAreMemoFields() throws Exception {
        // DbfTable reads these from the memo file (readValue's kind 2) and makes a memo file for them
        assertTrue(define("m", new DataType(Types.LONGVARCHAR, 0, 0, null), false, true, false).isMemo());
        DbfField bin = define("g", new DataType(Types.LONGVARBINARY, 0, 0, null), true, false, false);
        assertEquals('B', bin.dbfType);
        assertTrue(bin.isMemo());
        assertFalse(define("t", new DataType(Types.VARCHAR, 20, 0, null), false, false, false).isMemo());
        assertFalse(define("d", new DataType(Types.DOUBLE, 0, 0, null), false, false, false).isMemo());
    }

    @Test
    public void integersAndTimestampsFollowTheHeaderDialect() throws Exception {
        // outside the extended (dBase 7) header, longTxt stores integers as NUMERIC(11)
        DbfField n = define("i", new DataType(Types.SMALLINT, 0, 0, null), false, false, true);
        assertEquals('N', n.dbfType);
        assertEquals(11, n.getPrecision());
        DbfField i = define("i", new DataType(Types.INTEGER, 0, 0, null), true, false, true);
        assertEquals('I', i.dbfType);
        assertEquals(4, i.getPrecision());
        // TIME is folded into TIMESTAMP: '@' in extended headers, 'T' otherwise, 8 bytes
        assertEquals('@', define("t", new DataType(Types.TIME, 0, 0, null), true, false, false).dbfType);
        DbfField t = define("t", new DataType(Types.TIMESTAMP, 0, 0, null), false, false, false);
        assertEquals('T', t.dbfType);
        assertEquals(8, t.getPrecision());
        assertEquals('L', define("b", new DataType(Types.BOOLEAN, 0, 0, null), false, false, false).dbfType);
    }

    @Test
    public void unknownTypesAreRefused() throws Exception {
        try {
            define("x", new DataType(Types.OTHER, 0, 0, "Hologram"), false, false, false);
            fail("an OTHER type that is neither Currency nor Graphics must be refused");
        } catch (SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
    }
}
