/*
 * Lazily filled XML node whose content may still be arriving while it is queried. Its lookups scan
 * whatever has been loaded, pull in more parts until loading stops, and fall back to the inherited
 * XmlNode behaviour when nothing is pending. The content is either one value or an
 * AbstractValueList, and the name and position lookups handle both shapes. getValue and equals
 * first wait for the whole content. Every method reaches the loading state only through the three
 * protected hooks at the end of the class.
 */
package com.dorlafen.table;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.ParseOptions;

public class AbstractIterator extends XmlNode {

	

	public AbstractIterator(QName2 qname) {
		super(qname);
	}

	
	/**
	 * Waits for all content before reading it, so the caller never sees a partial list.
	 */
	public Object getValue() {
		ensureLoaded();
		return getContentValue();
	}

	
	/**
	 * Comparison uses the fully loaded content, so two nodes are not compared on partial data.
	 */
	public boolean equals(Object other) {
		ensureLoaded();
		return super.equals(other);
	}

	
	/**
	 * While loading is still active, any content value or attribute already present proves the
	 * node non-empty without waiting; otherwise the inherited check decides, and that check may
	 * see only part of the content.
	 */
	public boolean isEmpty() {
		if (hasPending()) {
			if (getContentValue() != null || 
				super.getAttributes() != null)
				return false;
		}
		return super.isEmpty();
	}

	
	/**
	 * Returns the first child matching the name, reading only as much content as it needs. A
	 * single non-matching XmlNode, or content of another kind, goes on to the inherited lookup,
	 * and so does anything once loading has stopped.
	 */
	public XmlNode findChild(String name, boolean ignoreCase) {
		if (hasPending()) {
			Object nextValue = getContentValue();
			if (nextValue instanceof XmlNode) {
				XmlNode child = (XmlNode) nextValue;
				if (child.matchesNameCase(name, ignoreCase)) {
					return child;
				} 
			} else if (nextValue instanceof AbstractValueList) {
				AbstractValueList seq = (AbstractValueList) nextValue;
				// ndx outlives each load, so every pass resumes at the first item not yet checked.
				// Items seen before a loadNext are never checked twice.
				int ndx = 0;
				while (hasPending()) {
					for (; ndx < seq.size(); ndx++) {
						Object value = seq.get2(ndx);
						if (value instanceof XmlNode) {
							XmlNode child = (XmlNode) value;
							if (child.matchesNameCase(name, ignoreCase)) {
								return child;
							} 
						} 
					}
					// Pulls in the next part once the items already loaded hold no match; the
					// while test then stops the loop when loading ends.
					loadNext();
				}
				
				
				// The last loadNext can append items after hasPending turns false, so one final
				// pass covers them before reporting no match.
				for (; ndx < seq.size(); ndx++) {
					Object value = seq.get2(ndx);
					if (value instanceof XmlNode) {
						XmlNode child = (XmlNode) value;
						if (child.matchesNameCase(name, ignoreCase)) {
							return child;
						} 
					} 
				}
				return null;
			} 
		} 
		// Reached when nothing is pending, or when the pending single value is not a matching
		// XmlNode.
		return super.findChild(name, ignoreCase);
	}

	
	/**
	 * Like findChild, but matching uses ParseOptions, and the search ends with null as soon as a
	 * child matching nextName comes before any child matching name. For example, children a, b, c
	 * searched with name "c" and nextName "b" return null at b.
	 */
	public XmlNode findChildByNames(String name, String nextName, ParseOptions options) {
		if (hasPending()) {
			Object nextValue = getContentValue();
			if (nextValue instanceof XmlNode) {
				XmlNode child = (XmlNode) nextValue;
				if (child.matchesName(name, options)) {
					return child;
				} 
				// The stop name came first, so the wanted child counts as absent and no further
				// content is loaded.
				if (child.matchesName(nextName, options))
					return null;
			} else if (nextValue instanceof AbstractValueList) {
				AbstractValueList seq = (AbstractValueList) nextValue;
				int ndx = 0;
				while (hasPending()) {
					for (; ndx < seq.size(); ndx++) {
						Object value = seq.get2(ndx);
						if (value instanceof XmlNode) {
							XmlNode child = (XmlNode) value;
							if (child.matchesName(name, options)) {
								return child;
							} 
							if (child.matchesName(nextName, options))
								return null;
						} 
					}
					loadNext();
				}
				
				
				for (; ndx < seq.size(); ndx++) {
					Object value = seq.get2(ndx);
					if (value instanceof XmlNode) {
						XmlNode child = (XmlNode) value;
						if (child.matchesName(name, options)) {
							return child;
						} 
						if (child.matchesName(nextName, options))
							return null;
					} 
				}
				return null;
			} 
		} 
		return super.findChildByNames(name, nextName, options);
	}

	
	/**
	 * Collects every matching child. Only list content takes the incremental path, which must load
	 * everything, since any later item could match.
	 */
	public ObjectArrayList findChildren(String name, ParseOptions options) {
		if (hasPending()) {
			Object first = getContentValue();
			// A single pending value is not a list, so it is left to the inherited lookup.
			if (first instanceof AbstractValueList) {
				ObjectArrayList list = new ObjectArrayList();
				AbstractValueList seq = (AbstractValueList) first;
				int ndx = 0;
				while (hasPending()) {
					for (; ndx < seq.size(); ndx++) {
						Object value = seq.get2(ndx);
						if (value instanceof XmlNode) {
							XmlNode child = (XmlNode) value;
							if (child.matchesName(name, options)) {
								list.add(child);
							} 
						} 
					}
					loadNext();
				}
				
				
				for (; ndx < seq.size(); ndx++) {
					Object value = seq.get2(ndx);
					if (value instanceof XmlNode) {
						XmlNode child = (XmlNode) value;
						if (child.matchesName(name, options)) {
							list.add(child);
						} 
					} 
				}
				return list;
			} 
		} 
		return super.findChildren(name, options);
	}


	
	/**
	 * Returns the value at zero-based position pos, loading only until that position exists, or
	 * Sentinels.EMPTY when the content ends first. For example, with pos 2 and a list holding 1
	 * item, loading continues until the list holds 3 items, then getAt(2) is returned.
	 */
	public Object fetchValue(long pos) {
		Object nextValue = getContentValue();
		// check buffered value
		if (nextValue instanceof AbstractValueList) {
			AbstractValueList seq = (AbstractValueList) nextValue;
			// handle the "front-buffering" case:
			if (seq.size() > pos)
				return seq.getAt(pos);
		} else {
			// load the initial value
			while (!(nextValue instanceof AbstractValueList) && hasPending() 
					&& (nextValue == null || pos > 0)) {
				// Loops while the content is not yet a list and is either still missing or holds
				// one value while a later position is wanted. A single value at pos 0 stops the
				// loop at once.
				loadNext();
				nextValue = getContentValue();
			}
		}
		// load values until we find pos'th value, or EOF
		if (nextValue instanceof AbstractValueList) {
			AbstractValueList seq = (AbstractValueList) nextValue;
			while (hasPending()) {
				// Checked before each load, so loading stops as soon as the position exists.
				if (seq.size() > pos) { // ok, we hit it
					return seq.getAt(pos);
				}
				loadNext();
			}
			// Items appended by the final load are checked here once loading has stopped.
			if (seq.size() > pos)
				return seq.getAt(pos);
			return Sentinels.EMPTY;
		} else { // can only be position 0
			// A single value has only position 0: it is returned for pos 0 and yields EMPTY for
			// any larger pos or when no value arrived.
			return (nextValue == null || pos > 0) ? Sentinels.EMPTY : nextValue;
		}
	}

	// The names this class gives BackgroundJob's loading state: content may still arrive while the
	// job is active; pulse waits for the next part, drain for the whole content.

	protected boolean hasPending() {
		return isActive();
	}

	protected void loadNext() {
		pulse();
	}

	protected void ensureLoaded() {
		drain();
	}
}
