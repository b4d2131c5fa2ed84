package com.dorlafen.aggregate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.expr.Constant;
import com.dorlafen.expr.Literal;
import com.dorlafen.expr.OperatorExpr;

import org.junit.Test;

/** Which operands a join may take a comparison on: leaves, and among them row-independent ones. */
public class OperandKindTest {

	@Test
	public void leavesAndScalarOperands() {
		Constant column = new Constant("a");
		Literal marker = new Literal(0);
		assertTrue(ArrayUtils.isLeafOperand(column));
		assertFalse(column instanceof ScalarOperand);
		assertTrue(ArrayUtils.isLeafOperand(marker));
		assertTrue(marker instanceof ScalarOperand);
		assertFalse(ArrayUtils.isLeafOperand(new OperatorExpr(1051, column, 1)));
		assertFalse(ArrayUtils.isLeafOperand(Integer.valueOf(5)));
		assertFalse(ArrayUtils.isLeafOperand(new ExpressionList(1043, new Object[] { column })));
	}
}
