package com.dorlafen.query.expr;

import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.XPathSupport;

/**
 * An operator on two operands (op, left, right). It evaluates both operands on the context and
 * applies the operator through XPathSupport.applyOperator (comparisons, arithmetic, and/or,
 * union/intersect); an operator the path engine does not know gives null there.
 */
public class BinaryExpr implements BaseExpr {

	public final int		op;

	public final BaseExpr	left;

	public final BaseExpr	right;

	public BinaryExpr(int op, BaseExpr left, BaseExpr right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}

	public static BaseExpr create(int op, BaseExpr left, BaseExpr right) {
		return new BinaryExpr(op, left, right);
	}

	public Object evaluate(Object data, ParseOptions options) {
		Object a = left == null ? null : left.evaluate(data, options);
		Object b = right == null ? null : right.evaluate(data, options);
		return XPathSupport.applyOperator(op, a, b, options);
	}

	public String explain(boolean formatted) {
		return "(" + (left == null ? "" : left.explain(formatted)) + " op" + op + " "
				+ (right == null ? "" : right.explain(formatted)) + ")";
	}

	public String toString() {
		return explain(false);
	}
}
