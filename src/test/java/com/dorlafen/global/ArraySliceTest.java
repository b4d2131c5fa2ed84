package com.dorlafen.global;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A column lookup keyed by names: a dotted name (ColumnSource) finds the column its text names. */
public class ArraySliceTest {

	@Test
	public void columnSourceKeysMatchNames() {
		ArraySlice ignoringCase = new ArraySlice(16, true);
		ignoringCase.put("Amount", 0);
		ignoringCase.put("t.id", 1);
		assertEquals(0, ignoringCase.indexOf(new ColumnSource("amount")));
		assertEquals(1, ignoringCase.indexOfColumn(new ColumnSource("T.id")));
		ArraySlice exact = new ArraySlice(16, false);
		exact.put("Amount", 0);
		assertEquals(0, exact.indexOf(new ColumnSource("Amount")));
		assertEquals(Integer.MIN_VALUE, exact.indexOf(new ColumnSource("AMOUNT")));
	}
}
