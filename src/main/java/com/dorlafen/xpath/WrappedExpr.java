package com.dorlafen.xpath;

import com.dorlafen.xml.BaseExpr;

/**
 * An expression kept whole inside another (a parenthesized or substituted one): it evaluates and
 * explains as what it wraps; isEmpty tells that nothing is wrapped.
 */
public class WrappedExpr implements BaseExpr {

	private final BaseExpr	wrapped;

	public WrappedExpr(BaseExpr wrapped) {
		this.wrapped = wrapped;
	}

	public BaseExpr getWrapped() {
		return wrapped;
	}

	public boolean isEmpty() {
		return wrapped == null;
	}

	public Object evaluate(Object data, ParseOptions options) {
		return wrapped == null ? null : wrapped.evaluate(data, options);
	}

	public String explain(boolean formatted) {
		return wrapped == null ? "()" : "(" + wrapped.explain(formatted) + ")";
	}

	public String toString() {
		return explain(false);
	}
}
