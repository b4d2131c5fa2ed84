/*
 * Pairs two lists, keeping dst as first and src as second.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

public class NodePair {
	ObjectArrayList first;
	ObjectArrayList second;

	public NodePair(ObjectArrayList dst, ObjectArrayList src) {
		this.first = dst;
		this.second = src;
	}
}
