package com.dorlafen.xml;

/**
 * Declarations of a query prolog in order, as a chain: StaticContext.addDeferredDeclaration keeps
 * the deferred ones of a module by appending chains.
 */
public class DeclarationChain {

	public final Object		declaration;

	public DeclarationChain	next;

	public DeclarationChain(Object declaration) {
		this.declaration = declaration;
	}

	/** Appends other (and what follows it) at the end of this chain. */
	public void append(DeclarationChain other) {
		DeclarationChain last = this;
		while (last.next != null)
			last = last.next;
		last.next = other;
	}
}
