package com.dorlafen.xpath;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.xml.BaseExpr;

/**
 * A sequence of expressions "a, b, c" (the parser's expression list). XPathSupport.parseNodes
 * takes a single one; nested in a path, it evaluates to the values of its items in order, a
 * list-valued item contributing its members (a single item to its own value), as a sequence
 * (type 33, the form comparisons and paths take; an empty one is null).
 */
public class ExprList implements BaseExpr {

	private final ObjectArrayList	items	= new ObjectArrayList();

	public ExprList(BaseExpr first) {
		items.add(first);
	}

	/** list followed by item: list itself grown when it is an ExprList, else a new list of both. */
	public static ExprList concat(BaseExpr list, BaseExpr item) {
		ExprList result = list instanceof ExprList ? (ExprList) list : new ExprList(list);
		result.items.add(item);
		return result;
	}

	public int size() {
		return items.size();
	}

	public BaseExpr get(int index) {
		return (BaseExpr) items.get2(index);
	}

	public Object evaluate(Object data, ParseOptions options) {
		// A one-item sequence is its item (so a predicate [2] gives the position 2).
		if (items.size() == 1)
			return get(0).evaluate(data, options);
		ObjectArrayList values = new ObjectArrayList(items.size());
		for (int i = 0; i < items.size(); i++) {
			Object value = get(i).evaluate(data, options);
			if (value instanceof com.dorlafen.global.ObjectList && ((com.dorlafen.global.ObjectList) value).getTypeCode() == 33) {
				Object member;
				for (int j = 0; (member = ((com.dorlafen.global.ObjectList) value).getItem(j)) != com.dorlafen.global.Sentinels.END; j++)
					values.add(member);
			} else if (value instanceof AbstractValueList) {
				AbstractValueList list = (AbstractValueList) value;
				for (int j = 0; j < list.size(); j++)
					values.add(list.get2(j));
			} else if (value != null) {
				values.add(value);
			}
		}
		return values.size() == 0 ? null : new com.dorlafen.json.ListNode(values);
	}

	public String explain(boolean formatted) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(get(i).explain(formatted));
		}
		return sb.toString();
	}

	public String toString() {
		return explain(false);
	}
}
