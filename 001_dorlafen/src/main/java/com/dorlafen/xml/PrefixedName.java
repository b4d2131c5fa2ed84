/*
 * Pairs a prefix with a local name and stores an empty prefix when null is given, so prefix is
 * never null after construction.
 */
package com.dorlafen.xml;

public class PrefixedName {
	protected String prefix;
	protected String localName;

	public PrefixedName(String namePrefix, String local) {
		super();
		if (namePrefix == null) {
			prefix = "";
		} else {
			prefix = namePrefix;
		}

		localName = local;
	}
}
