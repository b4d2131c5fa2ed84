package com.dorlafen.sql.text;

import static org.junit.Assert.*;

import com.dorlafen.sql.ResultSetColumn;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.Test;

public class FixedWidthColumnTest {

	private static ColumnList textTable() {
		return new ColumnList(null, new TextFormat(new CsvOptions()), false);
	}

	private static FixedWidthColumn column(int type, int precision, int scale, ColumnList owner)
			throws SQLException {
		ResultSetColumn c = new ResultSetColumn(type, precision, scale, null);
		c.setName("c");
		return new FixedWidthColumn(c, owner, "UTF-8");
	}

	@Test
	public void typesAreNormalisedToStorableWidths() throws SQLException {
		ColumnList owner = textTable();
		FixedWidthColumn small = column(Types.SMALLINT, 5, 0, owner);
		assertEquals(Types.INTEGER, small.getType());
		assertEquals(4, small.getLength());
		FixedWidthColumn fl = column(Types.FLOAT, 15, 0, owner);
		assertEquals(Types.DOUBLE, fl.getType());
		assertEquals(8, fl.getLength());
		// a decimal without a precision becomes a double
		assertEquals(Types.DOUBLE, column(Types.DECIMAL, 0, 0, owner).getType());
		// in a text file a scaled number takes sign and point: precision 8, scale 2 -> width 10
		assertEquals(10, column(Types.NUMERIC, 8, 2, owner).getLength());
		assertEquals(9, column(Types.NUMERIC, 8, 0, owner).getLength());
		assertEquals(12, column(Types.VARCHAR, 12, 0, owner).getLength());
		FixedWidthColumn lob = column(Types.CLOB, 0, 0, owner);
		assertEquals(20, lob.getLength());
		assertTrue(lob.isVariableLength());
	}

	@Test
	public void valuesRoundTripThroughRecordBytes() throws SQLException {
		ColumnList owner = textTable();
		FixedWidthColumn i = column(Types.INTEGER, 10, 0, owner);
		byte[] rec = new byte[i.getLength()];
		FixedWidthColumn.writeValue(rec, 0, rec.length, i, Integer.valueOf(-42), "UTF-8");
		assertEquals(Integer.valueOf(-42), FixedWidthColumn.decodeValue(rec, 0, rec.length, i, 0, "UTF-8"));
		// the default bytes of a number (-128 then zeros) read back as null
		assertNull(FixedWidthColumn.decodeValue(FixedWidthColumn.defaultBytes(i), 0, 4, i, 0, "UTF-8"));

		FixedWidthColumn b = column(Types.BOOLEAN, 1, 0, owner);
		byte[] flag = new byte[1];
		FixedWidthColumn.writeValue(flag, 0, 1, b, Boolean.TRUE, "UTF-8");
		assertEquals('T', flag[0]);
		assertEquals(Boolean.TRUE, FixedWidthColumn.decodeValue(flag, 0, 1, b, 0, "UTF-8"));
		flag[0] = 'n';
		assertEquals(Boolean.FALSE, FixedWidthColumn.decodeValue(flag, 0, 1, b, 0, "UTF-8"));

		FixedWidthColumn n = column(Types.NUMERIC, 8, 2, owner);
		byte[] num = new byte[n.getLength()];
		FixedWidthColumn.writeValue(num, 0, num.length, n, "12.345", "UTF-8");
		assertEquals(new BigDecimal("12.35"), FixedWidthColumn.decodeValue(num, 0, num.length, n, 0, "UTF-8"));

		FixedWidthColumn d = column(Types.DATE, 0, 0, owner);
		byte[] date = new byte[d.getLength()];
		FixedWidthColumn.writeValue(date, 0, date.length, d, java.sql.Date.valueOf("2024-02-29"), "UTF-8");
		assertEquals("2024-02-29", new String(date, 0, 10));
		// a date slot equal to the default bytes is blank
		assertTrue(FixedWidthColumn.isBlank(FixedWidthColumn.defaultBytes(d), 0, d.getLength(), d));
	}

	@Test
	public void textIsPaddedWithSpacesAndOverflowFails() throws SQLException {
		ColumnList owner = textTable();
		FixedWidthColumn c = column(Types.CHAR, 4, 0, owner);
		byte[] rec = new byte[4];
		FixedWidthColumn.writeValue(rec, 0, 4, c, "AB", "UTF-8");
		assertEquals("AB  ", new String(rec));
		FixedWidthColumn n = column(Types.NUMERIC, 3, 0, owner);
		try {
			FixedWidthColumn.writeValue(new byte[n.getLength()], 0, n.getLength(), n, "123456", "UTF-8");
			fail("no overflow");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Overflow Error"));
		}
	}

	@Test
	public void pascalStringMarker() throws SQLException {
		ResultSetColumn c = new ResultSetColumn(Types.LONGVARCHAR, 0, 0, null);
		c.setName("memo");
		c.setDefaultValue("pascalstring");
		FixedWidthColumn col = new FixedWidthColumn(c, textTable(), "UTF-8");
		assertSame(FixedWidthColumn.PASCAL_MARKER, col.bytes);
		assertTrue(col.pascalStyle);
	}
}
