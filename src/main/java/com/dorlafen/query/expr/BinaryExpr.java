package com.dorlafen.query.expr;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.SingleValueNode;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.XPathSupport;

/**
 * An operator on two operands (op, left, right). It evaluates both operands on the context and
 * applies the operator through XPathSupport.applyOperator (comparisons, arithmetic, and/or,
 * union/intersect); an operator the path engine does not know gives null there. The range "a to b"
 * (41) gives its integers.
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
		if (op == 41)
			return range(atomize(a), atomize(b));
		if (op >= 1 && op <= 6) {
			// arithmetic takes the values of nodes
			a = atomize(a);
			b = atomize(b);
		}
		if ((op == 21 || op == 22 || op == 23) && (isNode(a) || isNode(b)))
			return combine(op, members(a), members(b));
		if (op >= 51 && op <= 66) {
			// A comparison of nodes compares their values; a sequence (type 33) compares true
			// when one of its members does (so book[author = 'x'] finds any author).
			if (isSequence(a) || isSequence(b)) {
				Object[] left = members(a), right = members(b);
				for (int i = 0; i < left.length; i++)
					for (int j = 0; j < right.length; j++)
						if (Boolean.TRUE.equals(XPathSupport.applyOperator(op, atomize(left[i]), atomize(right[j]), options)))
							return Boolean.TRUE;
				return Boolean.FALSE;
			}
			a = atomize(a);
			b = atomize(b);
		}
		return XPathSupport.applyOperator(op, a, b, options);
	}

	/**
	 * "a to b" (code 41): the integers a, a+1, ..., b as a sequence (type 33); the empty sequence
	 * (null) when an operand is empty or b is below a. Operands must be whole numbers.
	 */
	static Object range(Object from, Object to) {
		if (from == null || to == null)
			return null;
		long first = wholeNumber(from), last = wholeNumber(to);
		if (last < first)
			return null;
		ObjectArrayList items = new ObjectArrayList();
		for (long n = first; n <= last; n++)
			items.add(Long.valueOf(n));
		return new ListNode(items);
	}

	private static long wholeNumber(Object value) {
		if (value instanceof String)
			value = new java.math.BigDecimal(((String) value).trim());
		if (!(value instanceof Number) || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue()))
			throw new IllegalArgumentException("Range bound is no integer: " + value);
		return ((Number) value).longValue();
	}

	/**
	 * union (21), intersect (22), except (23) of node sequences: the nodes of the left operand in
	 * order (all of them, those also in the right one, those not in it), then for union the right
	 * one's others; a node counts once (by identity).
	 */
	private static Object combine(int op, Object[] left, Object[] right) {
		ObjectArrayList nodes = new ObjectArrayList();
		for (int i = 0; i < left.length; i++)
			if (left[i] != null && !contains(nodes, left[i]) && (op == 21 || contains(right, left[i]) == (op == 22)))
				nodes.add(left[i]);
		if (op == 21)
			for (int i = 0; i < right.length; i++)
				if (right[i] != null && !contains(nodes, right[i]))
					nodes.add(right[i]);
		switch (nodes.size()) {
		case 0:
			return null;
		case 1:
			return nodes.get2(0);
		default:
			return new ListNode(nodes);
		}
	}

	private static boolean contains(ObjectArrayList nodes, Object node) {
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get2(i) == node)
				return true;
		return false;
	}

	private static boolean contains(Object[] nodes, Object node) {
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i] == node)
				return true;
		return false;
	}

	private static boolean isNode(Object value) {
		return value instanceof ObjectList || value instanceof com.dorlafen.global.Keyed;
	}

	private static boolean isSequence(Object value) {
		return value instanceof ObjectList && ((ObjectList) value).getTypeCode() == 33;
	}

	private static Object[] members(Object value) {
		if (!isSequence(value))
			return new Object[] { value };
		ObjectArrayList items = new ObjectArrayList();
		Object item;
		for (int i = 0; (item = ((ObjectList) value).getItem(i)) != Sentinels.END; i++)
			items.add(item);
		Object[] result = new Object[items.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = items.get2(i);
		return result;
	}

	/** The value of a node: an element's content, a member's or an attribute's value. */
	private static Object atomize(Object value) {
		if (value instanceof XmlNode)
			return ((XmlNode) value).getValue();
		if (value instanceof SingleValueNode)
			return ((SingleValueNode) value).getValue();
		return value;
	}

	public String explain(boolean formatted) {
		return "(" + (left == null ? "" : left.explain(formatted)) + " op" + op + " "
				+ (right == null ? "" : right.explain(formatted)) + ")";
	}

	public String toString() {
		return explain(false);
	}
}
