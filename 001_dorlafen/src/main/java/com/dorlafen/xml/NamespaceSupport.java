/*
 * Tracks XML namespace bindings across nested element contexts. Prefixed bindings live in the
 * parallel prefixes and uris arrays up to index top, and declaredCount counts those of the current
 * context. pushContext saves that count; popContext drops the context's bindings by moving top
 * back and restoring the saved count. The default namespace is kept apart: declaring the empty
 * prefix saves the old default, which popContext brings back when the declaring context ends.
 */
package com.dorlafen.xml;

import com.dorlafen.global.IntStack;
import com.dorlafen.global.ObjectStack;

public class NamespaceSupport {
	public static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
	private String[] prefixes;
	private String[] uris;
	private int top;
	private String defaultUri;
	private ObjectStack defaultUriStack;
	private int declaredCount;
	private IntStack declaredCountStack;
	private int depth;
	private IntStack depthStack;

	public NamespaceSupport() {
		this.prefixes = new String[20];
		this.uris = new String[20];
		this.defaultUriStack = new ObjectStack(20);
		this.declaredCountStack = new IntStack(20);
		this.depthStack = new IntStack(20);
		reset();
	}

	public void reset() {
		this.defaultUriStack.clear();
		this.declaredCountStack.clear();
		this.depthStack.clear();
		this.top = -1;
		this.defaultUri = "";
		this.declaredCount = 0;
		this.depth = 0;
	}

	/**
	 * depth counts contexts entered since the last default-namespace declaration, so popContext
	 * can tell when a saved default must come back.
	 */
	public void pushContext() {
		this.depth += 1;
		this.declaredCountStack.push(this.declaredCount);
		this.declaredCount = 0;
	}

	/**
	 * A depth of zero or less means this context declared the default namespace, so the saved
	 * depth and default URI are restored; in both branches the context's prefixed bindings are
	 * discarded.
	 */
	public void popContext() {
		if (this.depth <= 0) {
			this.depth = this.depthStack.pop();
			this.defaultUri = ((String) this.defaultUriStack.pop());
		} else
			this.depth -= 1;
		this.top -= this.declaredCount;
		this.declaredCount = this.declaredCountStack.pop();
	}

	public void declarePrefix(String prefix, String uri) {
		if (!prefix.isEmpty()) {
			// prefixes are compared by reference
			for (int i = 0; i < this.declaredCount; i++) {
				if (prefix == this.prefixes[(this.top - i)]) {
					this.uris[(this.top - i)] = uri;
					return;
				}
			}

			this.top += 1;
			this.declaredCount += 1;
			if (this.top >= this.prefixes.length) {
				int nlength = this.prefixes.length;
				String[] nprefixes = new String[nlength * 2];
				String[] nuris = new String[nlength * 2];
				System.arraycopy(this.prefixes, 0, nprefixes, 0, nlength);
				System.arraycopy(this.uris, 0, nuris, 0, nlength);
				this.prefixes = nprefixes;
				this.uris = nuris;
			}

			this.prefixes[this.top] = prefix;
			this.uris[this.top] = uri;
		} else {
			this.depth -= 1;
			this.depthStack.push(this.depth);
			this.defaultUriStack.push(this.defaultUri);
			this.depth = 0;
			this.defaultUri = uri;
		}
	}

	/**
	 * Fills the caller's array with the URI, local name and raw qName at positions 0, 1 and 2,
	 * then returns it; for x:item with x bound to u it gives {u, item, x:item}. An unprefixed
	 * attribute gets no namespace, and a prefix that getUri cannot resolve yields null.
	 */
	public String[] processName(String qName, String[] parts, boolean isAttribute) {
		int index = qName.indexOf(':');
		parts[2] = qName;
		if (index < 0) {
			parts[1] = qName;
			if (!isAttribute)
				parts[0] = this.defaultUri;
			else
				parts[0] = "";
		} else {
			String prefix = qName.substring(0, index);
			parts[1] = qName.substring(index + 1);
			parts[0] = getUri(prefix);
			if (parts[0] == "")
				return null;
		}
		return parts;
	}

	public String getDefaultUri() {
		return this.defaultUri;
	}

	public String getUri(String prefix) {
		if ((prefix == null) || (prefix.length() == 0))
			return this.defaultUri;
		if (prefix.equals("xml"))
			return XML_NAMESPACE_URI;
		// Searching down from top lets the innermost binding of a prefix win.
		for (int i = this.top; i >= 0; i--) {
			if (prefix.equals(this.prefixes[i])) {
				return this.uris[i];
			}
		}
		return "";
	}

	/**
	 * A default namespace declared by the current context counts as one extra entry at index
	 * declaredCount, after the prefixed ones, which getPrefix and getUriAt index newest first.
	 */
	public int getDeclaredPrefixCount() {
		return this.declaredCount + (this.depth == 0 ? this.defaultUri != "" ? 1 : 0 : 0);
	}

	public String getPrefix(int index) {
		if ((index == this.declaredCount) && (this.depth == 0) && (this.defaultUri != "")) {
			return "";
		}
		return this.prefixes[(this.top - index)];
	}

	public String getUriAt(int index) {
		if ((index == this.declaredCount) && (this.depth == 0) && (this.defaultUri != "")) {
			return this.defaultUri;
		}
		return this.uris[(this.top - index)];
	}

	// Names the XML session (table/XmlSession's stringPool) calls these by.

	public int size() {
		return getDeclaredPrefixCount();
	}

	public String get(int index) {
		return getPrefix(index);
	}

	/** Ends the current context: its prefixes go out of scope. */
	public void clear() {
		popContext();
	}

	public String defaultNamespace() {
		return getDefaultUri();
	}

	public String lookup(String prefix) {
		return getUri(prefix);
	}
}
