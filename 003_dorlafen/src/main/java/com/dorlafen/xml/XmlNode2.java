/*
 * Links nodes into a tree in which each node records its parent and shares the root of its topmost
 * ancestor. A node made without a parent is its own root, and each node gets its own context map.
 * setProperty does nothing here, and getProperty returns null.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectMap;

class XmlNode2 {
	private XmlNode2 root;
	private XmlNode2 parent;
	private ObjectMap context;

	protected XmlNode2 getRoot() {
		return this.root;
	}

	protected XmlNode2(XmlNode2 parent) {
		if (parent == null) {
			this.root = this;
		} else {
			this.parent = parent;
			this.root = parent.root;
		}

		this.context = new ObjectMap();
	}

	protected void setProperty(String name, Object value, boolean lexical, Object node) {
	}

	protected Object getProperty(String name) throws XmlException {
		return null;
	}
}
