package com.dorlafen.xpath;

import com.dorlafen.xml.BaseExpr;

/**
 * A constant of a path expression (a string or number literal, a name, or a parenthesized path
 * kept as its steps): its value is the same whatever it is evaluated against.
 */
public class LiteralValue implements BaseExpr {

	public final Object	value;

	public LiteralValue(Object value) {
		this.value = value;
	}

	public Object evaluate(Object data, ParseOptions options) {
		return value;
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
