package com.dorlafen.xml;

import java.io.Serializable;

/**
 * An attribute an element declaration (ElementNode2) declares, as its name map holds it: the
 * declaration and its position in the declaration's attribute array.
 */
public final class AttributeEntry implements Serializable {

	private static final long		serialVersionUID	= 1L;

	private final int				index;

	private final AttributeDecl		decl;

	public AttributeEntry(int index, AttributeDecl decl) {
		this.index = index;
		this.decl = decl;
	}

	public int getIndex() {
		return index;
	}

	public AttributeDecl getDecl() {
		return decl;
	}
}
