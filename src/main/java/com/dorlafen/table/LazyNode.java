package com.dorlafen.table;

import com.dorlafen.cache.BaseCache;
import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.parse.Token;
import com.dorlafen.xml.QName2;

/**
 * A node deep in a large document that a background parse builds lazily: besides what
 * ContextNode keeps (its parent, the offsets of its start and end), it knows the chars it was
 * read from and its depth, so its content can be parsed again from that range alone
 * (XmlSessionBase.handleNode / executeStep), with the namespaces in force at its start.
 */
public class LazyNode extends ContextNode {

	/** The chars the node was read from: the value of its start token. */
	private final CharSource	source;

	/** The namespace declarations in force at the node's start (XML); null for JSON. */
	final ObjectMap				namespaceMap;

	private final int			depth;

	/**
	 * @param connection the connection whose threads run the parse (null: a thread of its own);
	 *            the parser attaches the node's job to it after creating it
	 * @param xml whether the node is an XML element (its content then needs the namespaces)
	 */
	public LazyNode(ContextNode parent, QName2 name, Token token, BaseCache connection, boolean xml,
			ObjectMap namespaceMap) {
		super(parent, name, token);
		this.source = token != null && token.value instanceof CharSource ? (CharSource) token.value : null;
		this.namespaceMap = xml ? namespaceMap : null;
		int d = 0;
		for (ContextNode p = parent; p != null; p = p.parent)
			d++;
		this.depth = d;
	}

	/** The number of ancestors (0 for the root). */
	public int getDepth() {
		return depth;
	}

	public CharSource getResultValue() {
		return source;
	}

	/* XmlSession's names. */

	public CharSource getSource() {
		return source;
	}

	public long getStart() {
		return getStartOffset();
	}

	public long getEnd() {
		return getEndOffset();
	}
}
