package com.dorlafen.xpath;

import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ListNode;
import com.dorlafen.xml.BaseExpr;

/**
 * A step with predicates, "step[p1][p2]" (the parser merges each predicate into it). In a path,
 * OpExpr.fromList splits it into the step and ".[p1][p2]", which PathIterator applies to what the
 * step gave. Evaluated alone (under '//') it gives what the step gives on the context, filtered by
 * each predicate in turn (select).
 */
public class CompositeNode implements BaseExpr {

	private final BaseExpr			wrapped;

	private final ObjectArrayList	predicates	= new ObjectArrayList(2);

	private CompositeNode(BaseExpr wrapped) {
		this.wrapped = wrapped;
	}

	/** step followed by [predicate]: step's own list grown when it has predicates already. */
	public static CompositeNode merge(BaseExpr step, BaseExpr predicate) {
		CompositeNode node = step instanceof CompositeNode ? (CompositeNode) step : new CompositeNode(step);
		node.predicates.add(predicate);
		return node;
	}

	public BaseExpr getWrapped() {
		return wrapped;
	}

	/** The predicates, in order. */
	public ObjectArrayList getFirstList() {
		return predicates;
	}

	public boolean hasElements() {
		return predicates.size() > 0;
	}

	public Object evaluate(Object data, ParseOptions options) {
		Object hits = wrapped.evaluate(data, options);
		for (int i = 0; hits != null && i < predicates.size(); i++)
			hits = select(hits, (BaseExpr) predicates.get2(i), options);
		return hits;
	}

	/**
	 * What a predicate keeps of a sequence (a type-33 list; anything else is a sequence of one): a
	 * number n keeps the n-th member; any other value makes it a condition, kept are the members
	 * for which it gives TRUE or selects a node ([@id], [author]). null if none is kept, the
	 * member itself if one is, else a ListNode of them in order.
	 */
	public static Object select(Object sequence, BaseExpr predicate, ParseOptions options) {
		boolean many = sequence instanceof ObjectList && ((ObjectList) sequence).getTypeCode() == 33;
		Object position = XPathSupport.evaluateExpr(sequence, predicate, options);
		if (position instanceof Number) {
			int n = ((Number) position).intValue() - 1;
			Object member = many ? ((ObjectList) sequence).getItem(n) : n == 0 ? sequence : Sentinels.END;
			return member == Sentinels.END ? null : member;
		}
		ObjectArrayList kept = new ObjectArrayList();
		Object member;
		for (int i = 0; (member = many ? ((ObjectList) sequence).getItem(i) : i == 0 ? sequence : Sentinels.END) != Sentinels.END; i++)
			if (holds(member, predicate, options))
				kept.add(member);
		switch (kept.size()) {
		case 0:
			return null;
		case 1:
			return kept.get2(0);
		default:
			return new ListNode(kept);
		}
	}

	/** A condition holds on a member: it gives TRUE, or it selects a node. */
	public static boolean holds(Object member, BaseExpr condition, ParseOptions options) {
		if (XPathSupport.allTrue(member, condition, options))
			return true;
		Object value = XPathSupport.evaluateExpr(member, condition, options);
		return value instanceof Keyed || value instanceof ObjectList;
	}

	public String explain(boolean formatted) {
		StringBuffer sb = new StringBuffer(wrapped.explain(formatted));
		for (int i = 0; i < predicates.size(); i++)
			sb.append('[').append(((BaseExpr) predicates.get2(i)).explain(formatted)).append(']');
		return sb.toString();
	}

	public String toString() {
		return explain(false);
	}
}
