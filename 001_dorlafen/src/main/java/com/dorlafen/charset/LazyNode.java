/*
 * An XML element whose children can still be arriving from another thread. loadState stays
 * negative from construction until updateProgress sees the parse reach this node's end, and
 * readers poll it with 1 ms sleeps. getValue and equals block until loading ends. The child
 * lookups scan the growing content list as it fills, remembering how far they got, and return a
 * match as soon as one appears. Once loading is over, each lookup defers to Element.
 */
package com.dorlafen.charset;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.xml.Element;
import com.dorlafen.xml.QualifiedName;
import com.dorlafen.xml.XmlUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An element whose content may still be loading. Lookups wait for the content or scan it while it grows.
 */
public class LazyNode extends Element {

	/**
	 * The parent
	 */
	transient LazyNode parent;
	/**
	 * Offset against which the loading progress is measured.
	 */
	protected transient long offset;

	/**
	 * Negative while this node is still loading.
	 */
	protected transient volatile int loadState = 0;

	/**
	 * Determine the depth of this node in the document tree.
	 * 
	 * @return the number of ancestors
	 */
	protected int depth() {
		// Counts links up the parent chain, so a node without a parent gets 0.
		int result = 0;
		LazyNode p = parent;
		while (p != null) {
			p = p.parent;
			result++;
		}
		return result;
	}

	/**
	 * Updates the load state from the position reached by the parse node.
	 */
	protected void updateProgress(ParseNode node) {
		// The constructor sets offset to its node's end offset minus 1, so any later end offset at
		// or past that point makes this non-negative and ends loading. For example, offset 99 and
		// endOffset 150 give 51. The long difference is narrowed to int.
		loadState = (int) (node.endOffset - offset);
	}

	protected boolean isLoading() {
		return loadState < 0;
	}

	protected void waitForLoad() {
		// An interrupt does not end the wait, because the loop simply sleeps again.
		while (isLoading()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}

	/**
	 * Create a new node.
	 * 
	 * @param parent2
	 *            the parent node.
	 * @param name
	 *            element name.
	 * @param node
	 *            parse node whose end offset marks where loading starts.
	 */
	protected LazyNode(LazyNode parent2, QualifiedName name, ParseNode node) {
		super(name);
		this.parent = parent2;
		offset = node.endOffset - 1;
		// Starts in the loading state, which lasts until updateProgress is called.
		loadState = -1;
	}

	/**
	 * Waits until loading has finished and returns the content.
	 */
	public Object getValue() {
		waitForLoad();
		return getContentValueOrNull();
	}

	/**
	 * Waits until loading has finished before comparing.
	 */
	public boolean equals(Object item) {
		waitForLoad();
		return super.equals(item);
	}

	private synchronized void writeObject2(ObjectOutputStream out) throws IOException {
	}

	private synchronized void readObject2(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Zero is not negative, so a node read back this way counts as fully loaded.
		loadState = 0;
	}

	public boolean isEmpty() {
		// While loading, a node that already has content or attributes is reported non-empty
		// without waiting; otherwise Element decides.
		if (!isLoading() || (getContentValueOrNull() == null && super.getAttributes() == null)) {
			return super.isEmpty();
		}
		return false;
	}

	public Element findElementPath(Object[] path, boolean ignoreCase, int index) {
		if (isLoading()) {
			// A path ending at this node matches at once, without waiting for the content.
			if (path.length - 1 == index) {
				return this;
			}
			Object content = getContentValueOrNull();
			if (content instanceof Element) {
				Element elem = (Element) content;
				if (XmlUtils.matchesName(elem, path[index + 1], ignoreCase)) {
					// Single-element content is checked only once; if it does not match, the
					// search falls to Element below even though loading continues.
					return elem.findElementPath(path, ignoreCase, index + 1);
				}
			} else if (content instanceof AbstractValueList) {
				AbstractValueList nl = (AbstractValueList) content;
				int i = 0;
				// i carries over between polls, so each item is checked once. The pass after the
				// loop catches items added between the last scan and the end of loading.
				while (isLoading()) {
					for (; i < nl.size(); i++) {
						Object obj = nl.get(i);
						if (obj instanceof Element) {
							Element elem = (Element) obj;
							if (XmlUtils.matchesName(elem, path[index + 1], ignoreCase)) {
								return elem.findElementPath(path, ignoreCase, index + 1);
							}
						}
					}
					if (isLoading()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
							// ignore -- loop
						}
					}
				}
				for (; i < nl.size(); i++) {
					Object obj = nl.get(i);
					if (obj instanceof Element) {
						Element elem = (Element) obj;
						if (XmlUtils.matchesName(elem, path[index + 1], ignoreCase)) {
							return elem.findElementPath(path, ignoreCase, index + 1);
						}
					}
				}
				// Loading finished with no matching child, so the path cannot continue below this
				// node.
				return null;
			}
		}
		return super.findElementPath(path, ignoreCase, index);
	}

	public Element findChild(String name, boolean ignoreCase) {
		if (isLoading()) {
			Object content = getContentValueOrNull();
			if (content instanceof Element) {
				Element elem = (Element) content;
				if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
					return elem;
				}
			} else if (content instanceof AbstractValueList) {
				AbstractValueList nl = (AbstractValueList) content;
				int i = 0;
				while (isLoading()) {
					for (; i < nl.size(); i++) {
						Object obj = nl.get(i);
						if (obj instanceof Element) {
							Element elem = (Element) obj;
							if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
								return elem;
							}
						}
					}
					if (isLoading()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
							// ignore - loop
						}
					}
				}
				for (; i < nl.size(); i++) {
					Object obj = nl.get(i);
					if (obj instanceof Element) {
						Element elem = (Element) obj;
						if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
							return elem;
						}
					}
				}
				return null;
			}
		}
		return super.findChild(name, ignoreCase);
	}

	public Element findChildUntil(String name, String ignoreIfDone, boolean ignoreCase) {
		if (isLoading()) {
			Object content = getContentValueOrNull();
			if (content instanceof Element) {
				Element elem = (Element) content;
				if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
					return elem;
				} else if (XmlUtils.equalsName(elem.getName(), ignoreIfDone, ignoreCase)) {
					return null;
				}
			} else if (content instanceof AbstractValueList) {
				AbstractValueList nl = (AbstractValueList) content;
				int i = 0;
				while (isLoading()) {
					for (; i < nl.size(); i++) {
						Object obj = nl.get(i);
						if (obj instanceof Element) {
							Element elem = (Element) obj;
							if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
								return elem;
							} else if (XmlUtils.equalsName(elem.getName(), ignoreIfDone, ignoreCase)) {
								return null;
							}
						}
					}
					if (isLoading()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
							// ignore - loop
						}
					}
				}
				for (; i < nl.size(); i++) {
					Object obj = nl.get(i);
					if (obj instanceof Element) {
						Element elem = (Element) obj;
						if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
							return elem;
						} else if (XmlUtils.equalsName(elem.getName(), ignoreIfDone, ignoreCase)) {
							return null;
						}
					}
				}
				return null;
			}
		}
		return super.findChildUntil(name, ignoreIfDone, ignoreCase);
	}

	public ObjectArrayList getChildrenByName(String name, boolean ignoreCase) {
		if (isLoading()) {
			Object content = getContentValueOrNull();
			// Only list content is scanned as it grows. Every match is gathered, and the result is
			// returned only after loading ends, so this call blocks for the whole load.
			if (content instanceof AbstractValueList) {
				ObjectArrayList result = new ObjectArrayList();
				AbstractValueList nl = (AbstractValueList) content;
				int i = 0;
				while (isLoading()) {
					for (; i < nl.size(); i++) {
						Object obj = nl.get(i);
						if (obj instanceof Element) {
							Element elem = (Element) obj;
							if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
								result.add(elem);
							}
						}
					}
					if (isLoading()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
							// ignore - loop
						}
					}
				}
				for (; i < nl.size(); i++) {
					Object obj = nl.get(i);
					if (obj instanceof Element) {
						Element elem = (Element) obj;
						if (XmlUtils.equalsName(elem.getName(), name, ignoreCase)) {
							result.add(elem);
						}
					}
				}
				return result;
			}
		}
		return super.getChildrenByName(name, ignoreCase);
	}

	public Object getChild(int index) {
		Object content = getContentValueOrNull();
		// Keeps waiting while the content is not yet a list and either nothing has arrived or a
		// child past index 0 is wanted, since a single content value can only serve index 0.
		while (!(content instanceof AbstractValueList) && isLoading() && (content == null || index > 0)) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
				// ignore - loop
			}
			content = getContentValueOrNull();
		}
		if (content instanceof AbstractValueList) {
			AbstractValueList nl = (AbstractValueList) content;
			if (nl.size() > index) {
				return nl.get(index);
			}
			// Example: index 2 with a list of size 1 polls until the list holds 3 items, or until
			// loading ends and Element is asked.
			while (isLoading()) {
				if (nl.size() > index) {
					return nl.get(index);
				} else if (isLoading()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ex) {
						// ignore - loop
					}
				}
			}
		} else if (index < 1 && content != null) {
			return content;
		}

		return super.getChild(index);
	}
}
