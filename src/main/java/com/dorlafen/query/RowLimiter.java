package com.dorlafen.query;

import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.StaticContext;

/**
 * A count range of the grammar's match options: code 220 to 222 with one bound (expr), 223 "from
 * expr to source"; context is the static context the bounds are resolved in.
 */
public class RowLimiter {

	public final int			code;

	public final BaseExpr		expr;

	public final BaseExpr		source;

	public final StaticContext	context;

	public RowLimiter(int code, BaseExpr expr, BaseExpr source, StaticContext context) {
		this.code = code;
		this.expr = expr;
		this.source = source;
		this.context = context;
	}
}
