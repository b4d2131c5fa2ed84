/*
 * Bundles two ObjectArrayList references into one value, keeping them as passed without copying.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

public class NamespacePair {
	ObjectArrayList first;
	ObjectArrayList second;

	public NamespacePair(ObjectArrayList first, ObjectArrayList second) {
		this.first = first;
		this.second = second;
	}
}
