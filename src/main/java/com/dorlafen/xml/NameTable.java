package com.dorlafen.xml;

import com.dorlafen.global.ObjectMap;

/**
 * The names a parse has met (member and element names), each kept once: createString returns the
 * instance stored first for equal text, so the nodes of one document share their name strings.
 */
public class NameTable {

	private final ObjectMap names = new ObjectMap(64);

	public String createString(String name) {
		if (name == null)
			return null;
		String known = (String) names.getValue(name);
		if (known != null)
			return known;
		names.put(name, name);
		return name;
	}

	public void clear() {
		names.clear();
	}
}
