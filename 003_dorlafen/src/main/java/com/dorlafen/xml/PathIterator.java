package com.dorlafen.xml;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.table.AbstractIterator;
import com.dorlafen.xpath.CompositeNode;
import com.dorlafen.xpath.LocationStep;
import com.dorlafen.xpath.OpExpr;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.ResultTable;
import com.dorlafen.xpath.XPathSupport;

import java.sql.SQLException;

/**
 * XPath item iterator
 *
 */
public class PathIterator extends AbstractIterator {
	/**
	 * Parent list of each collected item, held at the same index as the item in this iterator; the
	 * entry may be null.
	 */
	private ObjectArrayList parents;
	private XmlNode root;
	private BaseExpr[] steps;
	private ParseOptions options;
	private int count;
	private ObjectList lastList;
	private long iterations;
	/** Node to the container holding it, for '..' (built on first use). */
	private java.util.IdentityHashMap parentMap;
	/** Each '..' step to the parents it has given, as a path's result is a node set. */
	private java.util.IdentityHashMap parentsFound;

	/**
	 * steps must not be empty, because the last step's text names the result. With doRecurisve the
	 * walk is enqueued; otherwise run() is called at once.
	 */
	public PathIterator(XmlNode root, BaseExpr[] steps, 
			ParseOptions options, EvalContext context, boolean doRecurisve) {
		super(new QName2(steps[steps.length - 1].explain(true)));
		this.setKind(root.getKind());
		this.root = root;
		this.parents = new ObjectArrayList(100);
		this.steps = steps;
		this.options = options;
		initialize(this, context);
		// collect calls waitLock every getTimeout()+1 iterations, that is at iterations 1000,
		// 2001, 3002 and so on.
		this.setTimeout(1000);
		if (doRecurisve) {
			enqueue();
		} else {
			run();
		}
	}
	
	protected boolean shouldContinue() throws SQLException {
		// The whole path is walked once from the root, then the iterator stops.
		collect(this.root, null, false, 0, false);
		stop();
		return true;
	}

	public int getCount() {
		return this.count;
	}
	
	public ObjectList getLastList() {
		return lastList;
	}

	/** XPathSupport's name for getLastList. */
	public ObjectList getSingle() {
		return lastList;
	}
	
	private static BaseExpr unwrapComposite(BaseExpr step) {
		if (step instanceof CompositeNode) {
			step = ((CompositeNode)step).getWrapped();
		}
		return step;
	}

	private static CompositeNode asComposite(BaseExpr step) {
		if (step instanceof CompositeNode) { 
			return (CompositeNode)step;
		}
		return null;
	}
	
	private static boolean isSpecialList(Object object) {
		if (object instanceof ObjectList) {
			switch (((ObjectList)object).getTypeTag()) {
			case 31:
			case 32:
				return true;
			}
		}
		return false;
	}

	/**
	 * Execute path expression on node specified.
	 */
	private void collect(Object node, ObjectList parent, boolean wrapped, 
			int stepIndex, boolean mapParent) {
		// All steps have been applied, so node is a result.
		if (stepIndex == steps.length) {
			// Lists tagged 33 or 35 are split into separate items, each recording the list as its
			// parent, unless a parent is being mapped.
			if (!mapParent && node instanceof ObjectList) {
				ObjectList list = (ObjectList)node;
				switch (list.getTypeTag()) {
				case 33:
				case 35:
					lastList = list;
					for (int i = 0;; i++) {
						Object child = ValueUtils.getAtIndex(list, i); 
						if (child == Sentinels.END || Thread.currentThread().isInterrupted()) {
							break;
						}
						++count;
						super.add(child);
						// The XML elements of a set gathered from an element's children (no node
						// of the tree) record that element, so rows added or removed through
						// this iterator change the document.
						if (child instanceof XmlNode && ((XmlNode)child).getKind() == -94 && parentOf(child) instanceof ObjectList) {
							lastList = (ObjectList)parentOf(child);
							parents.add(lastList);
							continue;
						}
						parents.add(list);
					}
					return;
				}
			} 
			++count;
			// super.add is used so the item is not also appended to a parent list, which this
			// class's add would do.
			super.add(node);
			parents.add(parent);
			if (parent instanceof ObjectList) {
				lastList = parent;
			}
			return;
		}
		final BaseExpr step = steps[stepIndex];
		CompositeNode composite = asComposite(step);
		ObjectArrayList prefix = null;
		if (composite != null) {
			prefix = composite.getFirstList(); 
		}
		Object child = node;
		// When wrapped, node is a list gathered one level up, so this step is not evaluated on it
		// again.
		if (!wrapped) {
			if (prefix != null) {
				child = composite.getWrapped().evaluate(node, this.options);
			} else if (step instanceof OpExpr && ((OpExpr)step).opCode == 96) {
				// '..': the parent, which the tree keeps no link to; none for the root.
				child = parentOf(node);
				if (child != null && firstParent(step, child)) {
					collect(child, parent, false, stepIndex + 1, false);
				}
				return;
			} else {
				child = step.evaluate(node, this.options);
				if (stepIndex == 0 && node == this.root) {
					child = withRoot(step, child);
				}
				// A step that yields a new value moves on directly. One that returns node itself
				// falls through and is applied to node's members below.
				if (child != node && child != null) {
					collect(child, parent, false, stepIndex + 1, false);
					return;
				}
			}
		}
		if (child != null) {
			final ObjectList myParent = node instanceof ObjectList ? 
					(ObjectList)node : null;
			if (stepIndex + 1 == steps.length && !wrapped) {
				if (child instanceof ObjectList) {
					byte tag = ((ObjectList)child).getTypeTag();
					// An untagged child inherits the tag of the list it came from.
					if (tag == 0 && myParent != null) {
						// use the parent's type tag
						tag = myParent.getTypeTag();
					}
					switch (tag) {
					case 33:
					    int i = 0;
					    for (;;) {
					    	Object grandChild = ValueUtils.getAtIndex(child, i);
							if (grandChild == Sentinels.END || Thread.currentThread().isInterrupted()) {
								break;
							}
							if (grandChild != null) {
								collect(grandChild, myParent, false, stepIndex + 1, true);
							}
							++i;
					    }
					    // An empty sequence still yields a result: the current node.
					    if (i == 0) {
					    	// no child node found for sequence node, 
					    	// use current node instead.
					    	collect(node, myParent, false, stepIndex + 1, false);
					    }
						break;
					default:
						collect(child, myParent, false, stepIndex + 1, false);
						break;
					}
				} else {
					collect(child, myParent, false, stepIndex + 1, false);
				}
				return;
			}
			Object specialList = null;
			// When asBoolean holds for the next step, child is passed on whole instead of member
			// by member (after this step's own predicates, if it has any).
			if (stepIndex + 1 < steps.length && prefix == null &&
					XPathSupport.asBoolean(steps[stepIndex + 1])) {
				collect(child, myParent, false, stepIndex + 1, false);
				return;
			} else {
				BaseExpr base = null;
				boolean isIndexed = false;
				if (stepIndex + 1 < steps.length) {
					base = steps[stepIndex + 1];
					isIndexed = true;
				} else {
					base = steps[stepIndex];
				}
				base = unwrapComposite(base);
				LocationStep locStep = null;
				// A location step is built only for a wrapped list that has a following step.
				if (wrapped && isIndexed) {
					locStep = ResultTable.buildLocationStep(base, XPathSupport.asBoolean(base));
				}
				
				ObjectArrayList delay = null;
				// If the next step is a composite with elements, results are gathered into delay.
				// They are then passed on as one wrapped list, so that step sees them together.
				if (!wrapped && stepIndex + 1 < steps.length) {
					CompositeNode next = asComposite(steps[stepIndex + 1]);
					if (next != null && next.hasElements()) {
						delay = new ObjectArrayList();
					}
				}
				if (prefix != null) {
					// An XML element standing alone (a single hit of the step before) is a
					// sequence of one: a position or condition selects the element itself.
					if (node instanceof XmlNode && ((XmlNode)node).getKind() == -94) {
						node = new ListNode(new ObjectArrayList(new Object[] {node}));
					}
					// Predicates apply one after the other: all but the last narrow the sequence
					// the last one selects from.
					for (int k = 0; node != null && k < prefix.size() - 1; k++) {
						node = CompositeNode.select(node, (BaseExpr)prefix.get2(k), this.options);
						if (node != null && !(node instanceof ObjectList && ((ObjectList)node).getTypeCode() == 33)) {
							node = new ListNode(new ObjectArrayList(new Object[] {node}));
						}
					}
					for (int i = Math.max(0, prefix.size() - 1); node != null && isActive() && i < prefix.size(); i++){
						iterations++;
						Object result = XPathSupport.evaluateExpr(node, (BaseExpr)prefix.get2(i), this.options);
						// Any other result makes the prefix a condition: it selects each member for which
						// it holds (XPathSupport.allTrue), position by position as a number would.
						IntList positions = result instanceof Number ? null : conditionPositions(node, (BaseExpr)prefix.get2(i));
						for (int p = 0; positions == null ? p < 1 : p < positions.size(); p++) {
						if (positions != null) {
							result = Integer.valueOf(positions.get(p));
						}
						if (result instanceof Number) {
							// A numeric prefix result is a 1-based position, so 1 selects member
							// 0. Positions past the end give END and are skipped.
							result = ValueUtils.getAtIndex(node, ((Number)result).intValue() - 1);
							if (result != Sentinels.END) {
								if (locStep != null) {
									child = XPathSupport.evaluateStep(result, locStep, this.options);
								} else if (base instanceof OpExpr && ((OpExpr)base).opCode == 96) {
									child = parentOf(result); // '..' after predicates: the selected node's parent
									child = child != null && firstParent(base, child) ? child : null;
								} else {
									child = base.evaluate(result, this.options);
								}
								if (child != null) {
									if (delay == null) {
										// When isIndexed, base has already applied the next step,
										// so that step is skipped. What it found in an XML element
										// is a set of nodes (XML has no arrays), so it is split.
										collect(child, myParent, false, stepIndex + (isIndexed ? 2 : 1), !(result instanceof XmlNode && ((XmlNode)result).getKind() == -94));
									} else {
										delay.add(child);
									}
								}
							}
						}
						}
					}
				} else {
					for (int i = 0; isActive() && 
						(child = ValueUtils.getAtIndex(node, i)) != Sentinels.END &&
							 !Thread.currentThread().isInterrupted(); i++) {
						++iterations;
						if (iterations % (this.getTimeout() + 1) == this.getTimeout()) {
							waitLock();
						}
						if (locStep != null) {
							child = XPathSupport.evaluateStep(child, locStep, this.options);
						} else {
							child = base.evaluate(child, this.options);
						}
						if (child != null) {
							if (delay == null) {
								collect(child, myParent, false, stepIndex + 1, true);
							} else {
								delay.add(child);
							}
						}
					}
					if (delay != null && delay.size() > 0) {
						collect(delay, myParent, true, stepIndex + 1, true);
					}
				}
			}
		}
	}

	/**
	 * A leading '//name' searches from the document, so an XML root element of that name is a
	 * match too (ahead of the ones below it).
	 */
	private Object withRoot(BaseExpr step, Object found) {
		if (!(step instanceof OpExpr) || ((OpExpr)step).opCode != 32 || !(((OpExpr)step).operand instanceof LocationStep)
				|| root.getKind() != -94 || !root.matchesName(((LocationStep)((OpExpr)step).operand).getName(), this.options)) {
			return found;
		}
		ObjectArrayList matches = new ObjectArrayList();
		matches.add(root);
		if (found instanceof ObjectList && ((ObjectList)found).getTypeCode() == 33) {
			Object member;
			for (int i = 0; (member = ((ObjectList)found).getItem(i)) != Sentinels.END; i++) {
				matches.add(member);
			}
		} else if (found != null) {
			matches.add(found);
		}
		return new ListNode(matches);
	}

	/**
	 * Removes the row at index from the list of the document it was found in (XPathSupport.trimNodeSet,
	 * a table's delete); forward drops it here too (later rows move up), else its slot is cleared so
	 * that positions stay.
	 */
	public void removeRow(long index, boolean forward) {
		Object content = getValue();
		// A single row is held as the value itself: it becomes a list of one, whose slot can be cleared.
		if (index == 0 && content != null && !(content instanceof AbstractValueList)) {
			super.setValue(content = new ObjectArrayList(new Object[] {content}));
		}
		if (!(content instanceof AbstractValueList) || index < 0 || index >= ((AbstractValueList)content).size()) {
			return;
		}
		AbstractValueList rows = (AbstractValueList)content;
		Object item = rows.getAt(index);
		ObjectList list = index < parents.size() ? (ObjectList)parents.get2((int)index) : null;
		if (item != null && list != null) {
			list.indexOf(item);
		}
		if (forward) {
			rows.removeAt(index);
			if (index < parents.size()) {
				parents.remove((int)index);
			}
		} else {
			rows.setAt(index, null);
		}
	}

	/**
	 * Puts a row that removeRow cleared (not forward) back in its slot, and in its parent list
	 * before the next row found there (a table's rollback of a delete).
	 */
	public void restoreRow(long index, Object item) {
		Object content = getValue();
		if (!(content instanceof AbstractValueList) || index < 0 || index >= ((AbstractValueList)content).size()) {
			return;
		}
		AbstractValueList rows = (AbstractValueList)content;
		rows.setAt(index, item);
		ObjectList list = index < parents.size() ? (ObjectList)parents.get2((int)index) : null;
		if (list instanceof XmlNode && item instanceof XmlNode) {
			Object next = null;
			for (int i = (int)index + 1; next == null && i < rows.size() && i < parents.size(); i++) {
				if (parents.get2(i) == list) {
					next = rows.get2(i);
				}
			}
			((XmlNode)list).replaceChild((XmlNode)item, next instanceof XmlNode ? (XmlNode)next : null);
		}
	}

	/**
	 * The parent of a node of the tree under root; for a sequence gathered from several nodes (a
	 * type-33 list that is no node of the tree) the parents of its members, each once.
	 */
	private Object parentOf(Object node) {
		if (parentMap == null) {
			// one walk over the tree maps every node to the container holding it
			parentMap = new java.util.IdentityHashMap();
			ObjectArrayList pending = new ObjectArrayList();
			pending.add(root);
			while (pending.size() > 0) {
				ObjectList container = (ObjectList)pending.remove(pending.size() - 1);
				Object item;
				for (int i = 0; (item = container.getItem(i)) != Sentinels.END; i++) {
					if (item instanceof ObjectList && !parentMap.containsKey(item)) {
						parentMap.put(item, container);
						pending.add(item);
					}
				}
			}
		}
		if (parentMap.containsKey(node) || !(node instanceof ObjectList) || ((ObjectList)node).getTypeCode() != 33) {
			return parentMap.get(node);
		}
		ObjectArrayList parents = new ObjectArrayList();
		Object member;
		for (int i = 0; (member = ((ObjectList)node).getItem(i)) != Sentinels.END; i++) {
			Object up = parentMap.get(member);
			boolean seen = false;
			for (int j = 0; up != null && !seen && j < parents.size(); j++) {
				seen = parents.get2(j) == up;
			}
			if (up != null && !seen) {
				parents.add(up);
			}
		}
		return parents.size() == 0 ? null : parents.size() == 1 ? parents.get2(0) : new ListNode(parents);
	}

	/** Whether '..' step gives parent for the first time in this walk (it goes on only then). */
	private boolean firstParent(BaseExpr step, Object parent) {
		if (parentsFound == null) {
			parentsFound = new java.util.IdentityHashMap();
		}
		java.util.IdentityHashMap found = (java.util.IdentityHashMap)parentsFound.get(step);
		if (found == null) {
			parentsFound.put(step, found = new java.util.IdentityHashMap());
		}
		return found.put(parent, parent) == null;
	}

	/**
	 * The 1-based positions of the members of node (a sequence) for which condition holds: it gives
	 * TRUE (XPathSupport.allTrue), or it selects a node, e.g. [@lang] or [author].
	 */
	private IntList conditionPositions(Object node, BaseExpr condition) {
		IntList positions = new IntList();
		Object member;
		for (int m = 0; isActive() && (member = ValueUtils.getAtIndex(node, m)) != Sentinels.END; m++) {
			if (CompositeNode.holds(member, condition, this.options)) {
				positions.add(m + 1);
			}
		}
		return positions;
	}

	/**
	 * With exactly one recorded parent, new items go to it; otherwise they go to the most recently
	 * seen list.
	 */
	private ObjectList getCurrentList() {
		ObjectList list;
		if (this.parents.size() == 1) {
			list = (ObjectList)this.parents.get2(0);
		} else {
			list = this.lastList;
		}
		return list;
	}
	
	/**
	 * Insert item to iterator and add it to the current parent list.
	 */
	public void insert(int index, Object item) {
		super.insert(index, item);
		ObjectList list = getCurrentList();
		if (list != null) {
			list.add(item);
		}
		// Keeps parents aligned by index with the items, including null entries.
		parents.insert(index, list);
	}

	/**
	 * Add item to iterator and add it to the current parent list.
	 */
	public void add(Object item) {
		super.add(item);
		ObjectList list = getCurrentList();
		if (list != null) {
			list.add(item);
		} 
		parents.add(list);
	}

	/**
	 * Look up item in iterator and pass it on to the parent list recorded for its index.
	 */
	public int indexOf(Object item) {
		int index = super.indexOf(item);
		if (index >= 0) {
			ObjectList list = (ObjectList)parents.remove(index);
			if (list != null) {
				list.indexOf(item);
			}
		}
		return index;
	}
	
	/** All rows go, from the document too (ResultTable.flush). */
	public void clear() {
		setValue(null);
	}

	/**
	 * Only null is accepted; items are passed on to their parent lists and the
	 * recorded parents are cleared.
	 */
	public void setValue(Object value) {
		if (value == null) {
			Object element;
			for (int i = 0; (element = getAt(i)) != Sentinels.END; i++) {
				ObjectList list = (ObjectList)parents.get2(i);
				if (list != null) {
					list.indexOf(element);
				}
			}
			super.setValue(value);
			parents.clear();
		} else {
			throw new Error("Inner error subset element set");
		}
	}
	
}
