package com.dorlafen.xml;

import com.dorlafen.global.NodeList;

public class NodePair {
	NodeList first;
	NodeList second;

	/**
	 * Argument order is destination first, source second.
	 */
	public NodePair(NodeList dst, NodeList src) {
		this.first = dst;
		this.second = src;
	}
}
