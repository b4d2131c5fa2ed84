package com.dorlafen.xml;

public class PrefixedName {
	protected String prefix;
	protected String localName;

	public PrefixedName(String s, String s1) {
		super();
		// A null prefix is stored as "", so prefix is never null. localName is kept as given.
		if (s == null) {
			prefix = "";
		} else {
			prefix = s;
		}

		localName = s1;
	}
}
