package com.dorlafen.xpath;

import com.dorlafen.xml.BaseExpr;

/**
 * A constant of a path expression (a string or number literal, a name): its value is the same
 * whatever it is evaluated against; or a path kept as its steps (OpExpr.fromList), which
 * evaluates to what its steps select from the context.
 */
public class LiteralValue implements BaseExpr {

	public final Object	value;

	public LiteralValue(Object value) {
		this.value = value;
	}

	public Object evaluate(Object data, ParseOptions options) {
		if (!(value instanceof BaseExpr[]))
			return value;
		// A path inside an expression (a predicate, an operand of '|' or of a comparison): its
		// steps applied in turn, each to what the one before gave (a sequence is searched member
		// by member by the steps themselves); null once a step finds nothing.
		BaseExpr[] steps = (BaseExpr[]) value;
		Object current = data;
		for (int i = 0; current != null && i < steps.length; i++)
			current = XPathSupport.evaluateExpr(current, steps[i], options);
		return current;
	}

	/** A string in double quotes (a quote doubled), steps joined by '/', anything else as text. */
	public String explain(boolean formatted) {
		if (value instanceof String)
			return '"' + ((String) value).replace("\"", "\"\"") + '"';
		if (value instanceof BaseExpr[]) {
			BaseExpr[] steps = (BaseExpr[]) value;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < steps.length; i++) {
				if (i > 0)
					sb.append('/');
				sb.append(steps[i].explain(formatted));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	public String toString() {
		return explain(false);
	}
}
