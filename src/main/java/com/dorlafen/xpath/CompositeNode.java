package com.dorlafen.xpath;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.xml.BaseExpr;

/**
 * A step with predicates, "step[p1][p2]" (the parser merges each predicate into it). In a path,
 * PathIterator evaluates the predicates on the context node: a number n selects its n-th member,
 * to which the step is then applied. Evaluated alone it does the same: the values the step gives
 * for the selected members, null if none, the value itself if only one.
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
		ObjectArrayList values = new ObjectArrayList();
		for (int i = 0; i < predicates.size(); i++) {
			Object position = XPathSupport.evaluateExpr(data, (BaseExpr) predicates.get2(i), options);
			if (!(position instanceof Number))
				continue;
			Object member = ValueUtils.getAtIndex(data, ((Number) position).intValue() - 1);
			if (member == Sentinels.END)
				continue;
			Object value = wrapped.evaluate(member, options);
			if (value != null)
				values.add(value);
		}
		switch (values.size()) {
		case 0:
			return null;
		case 1:
			return values.get2(0);
		default:
			return values;
		}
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
