package com.dorlafen.query;

/** A named reference of the match options: its alias (a URI), its name and an optional count range. */
public class TableRef {

	public final String		alias;

	public final String		name;

	public final RowLimiter	limiter;

	public TableRef(String alias, String name, RowLimiter limiter) {
		this.alias = alias;
		this.name = name;
		this.limiter = limiter;
	}
}
