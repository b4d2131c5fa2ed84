package com.dorlafen.query.build;

import com.dorlafen.xml.DeclarationChain;
import com.dorlafen.xml.StaticContext;

/**
 * What the XQuery parser's actions build into besides the expression tree: the static context of
 * the prolog, the chain of its declarations and the match options in force.
 */
public class QueryBuilder {

	private final StaticContext	context;

	private final MatchOptions	options	= new MatchOptions();

	public QueryBuilder(StaticContext context) {
		this.context = context;
	}

	public StaticContext staticContext() {
		return context;
	}

	/** The declarations the prolog has made so far (deferred ones, in order), or null. */
	public DeclarationChain declarations() {
		return context.getDeclarations();
	}

	public MatchOptions options() {
		return options;
	}
}
