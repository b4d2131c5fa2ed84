package com.dorlafen.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A pivot's filter list: one operator over its operands, left to right, SQL's three values. */
public class ExpressionListTest {

	@Test
	public void orOfTermsFollowsThreeValuedLogic() throws Exception {
		assertEquals(Boolean.TRUE, new ExpressionList(1043,
				new Object[] { Boolean.FALSE, null, Boolean.TRUE }).evaluate(0, null));
		assertNull(new ExpressionList(1043, new Object[] { Boolean.FALSE, null }).evaluate(0, null));
		assertEquals(Boolean.FALSE, new ExpressionList(1042,
				new Object[] { Boolean.TRUE, null, Boolean.FALSE }).evaluate(0, null));
		assertEquals("(1 OR 'x')",
				new ExpressionList(1043, new Object[] { 1, "x" }).appendTo(new StringBuffer()).toString());
	}
}
