package com.dorlafen.xpath;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.XmlNode;

import java.math.BigDecimal;

/**
 * An operator of the path language applied to one operand (opCode, operand): the path steps
 * '/' (31) and '//' (32), '@' (76), '..' (96), '.' (97), the wildcards "prefix:*" (102) and
 * "*:local" (103), unary minus (2), "()" (331) and ordered/unordered { } (403/404).
 */
public class OpExpr implements BaseExpr {

	public final int		opCode;

	public final BaseExpr	operand;

	public OpExpr(int opCode, BaseExpr operand) {
		this.opCode = opCode;
		this.operand = operand;
	}

	public static BaseExpr create(int opCode, BaseExpr operand) {
		return new OpExpr(opCode, operand);
	}

	/**
	 * A path from the parser's list [marker?, step, marker, step, ...] (markers 31 '/' and 32 '//'
	 * as Integers): a single unmarked step without predicates stands for itself; otherwise the
	 * steps (a '/' step as itself, but the first step of an absolute path as OpExpr(31, step), a
	 * '//' one as OpExpr(32, step), a lone '/' as OpExpr(31, null), predicates as below) in a
	 * LiteralValue (the form XPathSupport.parseNodes unwraps).
	 */
	public static BaseExpr fromList(ObjectArrayList list) {
		if (list.size() == 1 && list.get2(0) instanceof BaseExpr && !(list.get2(0) instanceof CompositeNode))
			return (BaseExpr) list.get2(0);
		ObjectArrayList steps = new ObjectArrayList(list.size());
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get2(i);
			if (item instanceof Integer) {
				int marker = ((Integer) item).intValue();
				BaseExpr step = i + 1 < list.size() ? (BaseExpr) list.get2(++i) : null;
				// A child step stands as itself; '//', a lone '/' (the root) and the first step of
				// an absolute path (the root element itself when it bears the step's name) are
				// kept as operators.
				if (marker == 31 && step != null)
					addStep(steps, step, i == 1);
				else
					steps.add(new OpExpr(marker, step));
			} else {
				addStep(steps, (BaseExpr) item, false);
			}
		}
		// PathIterator applies a step's predicates when it goes on to the next step, so a path
		// ending in predicates gets a closing '.' step.
		if (steps.get2(steps.size() - 1) instanceof CompositeNode)
			steps.add(new OpExpr(97, null));
		BaseExpr[] path = new BaseExpr[steps.size()];
		for (int i = 0; i < path.length; i++)
			path[i] = (BaseExpr) steps.get2(i);
		return new LiteralValue(path);
	}

	/**
	 * "step[p1][p2]" becomes step followed by ".[p1][p2]": PathIterator selects, by the
	 * predicates, among the members the step before gave. The first step of an absolute path is
	 * OpExpr(31, step) (TableSession.loadTable unwraps it).
	 */
	private static void addStep(ObjectArrayList steps, BaseExpr step, boolean root) {
		if (!(step instanceof CompositeNode)) {
			steps.add(root ? new OpExpr(31, step) : step);
			return;
		}
		CompositeNode node = (CompositeNode) step;
		steps.add(root ? new OpExpr(31, node.getWrapped()) : node.getWrapped());
		BaseExpr filter = new OpExpr(97, null);
		ObjectArrayList predicates = node.getFirstList();
		for (int i = 0; i < predicates.size(); i++)
			filter = CompositeNode.merge(filter, (BaseExpr) predicates.get2(i));
		steps.add(filter);
	}

	/** The step names an attribute ('@', or a step whose own test does). */
	public boolean isAlwaysTrue() {
		return opCode == 76 || operand != null && XPathSupport.asBoolean(operand);
	}

	/**
	 * A step without operand, '.' and '..' give the context itself (so a path goes on with its
	 * members; in a path PathIterator gives '..' the parent, which only it can find); the wildcards "p:*" and "*:l" the children they match; "()" gives nothing; unary
	 * minus negates a number; the other codes give what the operand gives on the context.
	 */
	public Object evaluate(Object data, ParseOptions options) {
		switch (opCode) {
		case 331:
			return null;
		case 96:
		case 97:
			return data;
		case 102:
		case 103:
			// "prefix:*" and "*:local": the children whose name has that prefix / local name.
			return operand == null ? data : children(data, XPathSupport.stringValue(operand, false), options);
		case 2: {
			Object value = operand.evaluate(data, options);
			if (value instanceof Long || value instanceof Integer)
				return Long.valueOf(-((Number) value).longValue());
			if (value instanceof BigDecimal)
				return ((BigDecimal) value).negate();
			if (value instanceof Number)
				return Double.valueOf(-((Number) value).doubleValue());
			return null;
		}
		case 32:
			return operand == null ? data : descendants(data, options);
		case 31:
			// The first step of an absolute path: a named element (an XML document's root) is
			// itself the node the step names (given as a one-item sequence, which the next step
			// searches); a nameless root (a JSON document) holds it.
			if (operand instanceof LocationStep && data instanceof XmlNode && ((XmlNode) data).getKind() == -94
					&& ((XmlNode) data).matchesName(((LocationStep) operand).getName(), options))
				return new ListNode(new ObjectArrayList(new Object[] {data}));
			return operand == null ? data : operand.evaluate(data, options);
		case 76:
			// '@name': the attribute the context node (a FieldResolver) holds under that name.
			// On a sequence (type 33) it gives the attribute of each member that has one ('@*':
			// all of them).
			if (operand == null)
				return null;
			if (data instanceof ObjectList && ((ObjectList) data).getTypeCode() == 33) {
				ObjectArrayList found = new ObjectArrayList();
				Object member;
				for (int i = 0; (member = ((ObjectList) data).getItem(i)) != Sentinels.END; i++) {
					Object value = evaluate(member, options);
					if (value instanceof ListNode) {
						Object one;
						for (int j = 0; (one = ((ListNode) value).getItem(j)) != Sentinels.END; j++)
							found.add(one);
					} else if (value != null)
						found.add(value);
				}
				return found.size() == 0 ? null : new ListNode(found);
			}
			return XPathSupport.evaluateExpr(data, ResultTable.makeColumn(this, true), options);
		default:
			return operand == null ? data : operand.evaluate(data, options);
		}
	}

	/** The children of data (of each member of a sequence) that the wildcard with this name takes. */
	private Object children(Object data, String name, ParseOptions options) {
		ObjectArrayList found = new ObjectArrayList();
		boolean many = data instanceof ObjectList && ((ObjectList) data).getTypeCode() == 33;
		Object node;
		for (int m = 0; (node = many ? ((ObjectList) data).getItem(m) : m == 0 ? data : Sentinels.END) != Sentinels.END; m++) {
			if (!(node instanceof ObjectList))
				continue;
			Object child;
			for (int i = 0; (child = ((ObjectList) node).getItem(i)) != Sentinels.END; i++) {
				QName2 qname = child instanceof XmlNode ? ((XmlNode) child).getQName() : null;
				String part = qname == null ? null : opCode == 102 ? qname.getPrefix() : qname.getLocalName();
				if (part != null && ValueUtils.namesMatch(part, name, options.flagByte))
					found.add(child);
			}
		}
		switch (found.size()) {
		case 0:
			return null;
		case 1:
			return found.get2(0);
		default:
			return new ListNode(found);
		}
	}

	/** '//step': what the step gives on data and on every list below it, as the type-33 lookup gives it. */
	private Object descendants(Object data, ParseOptions options) {
		ObjectArrayList found = new ObjectArrayList();
		collect(data, options, found);
		switch (found.size()) {
		case 0:
			return null;
		case 1:
			return found.get2(0);
		default:
			return new ListNode(found);
		}
	}

	private void collect(Object node, ParseOptions options, ObjectArrayList found) {
		// An array is only descended into: the step's own lookup on an array (type 33) would
		// gather its members' matches, which the descent finds one by one.
		boolean array = node instanceof ObjectList && ((ObjectList) node).getTypeCode() == 33;
		Object value = array ? null : operand.evaluate(node, options);
		if (value instanceof ObjectList && ((ObjectList) value).getTypeCode() == 33 && node instanceof XmlNode
				&& ((XmlNode) node).getKind() == -94) {
			// The children of an XML element that bear the name, each a match of its own.
			Object member;
			for (int i = 0; (member = ((ObjectList) value).getItem(i)) != Sentinels.END; i++)
				found.add(member);
		} else if (value != null)
			found.add(value);
		if (node instanceof ObjectList) {
			Object member;
			for (int i = 0; (member = ((ObjectList) node).getItem(i)) != Sentinels.END; i++)
				if (member instanceof ObjectList)
					collect(member, options, found);
		}
	}

	public String explain(boolean formatted) {
		String inner = operand == null ? "" : operand.explain(formatted);
		switch (opCode) {
		case 31:
			return "/" + inner;
		case 32:
			return "//" + inner;
		case 76:
			return "@" + inner;
		case 96:
			return "..";
		case 97:
			return ".";
		case 102:
			return inner + ":*";
		case 103:
			return "*:" + inner;
		case 2:
			return "-" + inner;
		case 331:
			return "()";
		case 403:
			return "ordered {" + inner + "}";
		case 404:
			return "unordered {" + inner + "}";
		default:
			return opCode + "(" + inner + ")";
		}
	}

	public String toString() {
		return explain(false);
	}
}
