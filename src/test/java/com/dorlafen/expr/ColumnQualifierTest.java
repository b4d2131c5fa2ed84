package com.dorlafen.expr;

import static org.junit.Assert.assertEquals;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;

import org.junit.Test;

/** A copied column is qualified by its table only when its name has no table part yet. */
public class ColumnQualifierTest {

	@Test
	public void tableIsAddedOnlyToAPlainName() {
		Constant plain = new Constant("a");
		plain.setTableName("t");
		assertEquals("t", plain.getQualifier());
		assertEquals("a", plain.getColumnName());
		ObjectArrayList parts = new ObjectArrayList();
		parts.add("u");
		parts.add("b");
		Constant qualified = new Constant(new ColumnSource(parts, '.'));
		qualified.setTableName("t");
		assertEquals("u", qualified.getQualifier());
		Constant none = new Constant("c");
		none.setTableName(null);
		assertEquals(null, none.getQualifier());
	}
}
