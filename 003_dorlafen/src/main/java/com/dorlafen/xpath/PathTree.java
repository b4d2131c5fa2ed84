/*
 * Arranges chosen location steps into a tree that follows each step's parent chain. build visits
 * the steps named by pathIndexSet in order and places each under its parent's node, building
 * missing ancestors first. Each node records startPos, the step's index in steps, and endPos, its
 * index in pathIndexSet. Several roots are gathered under a synthetic root with no step and
 * positions -1. compact folds single-child nodes whose endPos is negative. linkChildren then gives
 * each inner node an indexSet holding every descendant's endPos, along with an empty ranges list.
 */
package com.dorlafen.xpath;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.ObjectArrayList;

public class PathTree
{
	public LocationStep step;
	public int startPos;
	public int endPos;
	public IntList indexSet;
	public IntRowList ranges;
	public PathTree[] children;

	public static PathTree build(LocationStep[] steps, IntList pathIndexSet)
	{
		ObjectArrayList list = new ObjectArrayList();
		if (pathIndexSet.size() > 0)
		{
			for (int i = 0; i < pathIndexSet.size(); i++)
			{
				int pos = pathIndexSet.get(i);
				buildNode(list, steps, pathIndexSet, steps[pos], pos, i);
			}
		}
		PathTree tree = null;
		// A single root is returned as is; zero or several get a synthetic root, so an empty
		// pathIndexSet yields a stepless root with no children.
		ObjectArrayList children = (list.size() == 1) ? null
				: new ObjectArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			PathTree root = (PathTree) list.get2(i);
			// Each root is compacted before it is adopted, so the single-root case is folded too.
			root.compact();
			if (children == null)
			{
				tree = root;
				break;
			}
			else if (root.step == null)
			{
				// A root without a step is flattened: its children are added in its place rather
				// than nested.
				children.addArray(root.children);
			}
			else
			{
				children.add(root);
			}
		}
		if (children != null)
		{
			tree = new PathTree(null, -1, -1);
			tree.children = new PathTree[children.size()];
			children.fillArray(tree.children);
		}
		linkChildren(tree);
		return tree;
	}

	private static void linkChildren(PathTree tree)
	{
		if (tree.children != null)
		{
			tree.indexSet = new IntList(2);
			tree.ranges = new IntRowList(2);
			for (int i = 0; i < tree.children.length; i++)
			{
				// A child's endPos is added before its descendants' positions, so indexSet is in
				// pre-order. Example: children A (endPos 0, with child C endPos 2) and B (endPos
				// 1) give [0, 2, 1].
				tree.indexSet.add(tree.children[i].endPos);
				linkChildren(tree.children[i]);
				if (tree.children[i].indexSet != null)
				{
					tree.indexSet.addAll(tree.children[i].indexSet);
				}
			}
		}
	}

	/**
	 * A missing parent is built first so ancestors exist before descendants. Returns the node that
	 * holds the step itself.
	 */
	private static PathTree buildNode(ObjectArrayList nodes, LocationStep[] steps,
			IntList types, LocationStep step, int seq, int typeIndex)
	{
		PathTree parentNode = null;
		if (step.getParent() != null)
		{
			// Only top-level nodes are searched, comparing steps by identity.
			for (int i = 0; i < nodes.size(); i++)
			{
				PathTree pt = (PathTree) nodes.get2(i);
				if (pt.step == step.getParent())
				{
					parentNode = pt;
					break;
				}
			}
			if (parentNode == null)
			{
				LocationStep parent = step.getParent();
				// A parent not found at the top level is placed recursively, at its own position
				// in steps and the index IntList.findByType gives for its node type.
				parentNode = buildNode(nodes, steps, types, parent, ArrayUtils
						.indexOf(steps, parent, true), types.findByType(parent
						.getNodeType()));
			}
		}
		if (parentNode == null)
		{
			parentNode = new PathTree(step, seq, typeIndex);
			nodes.add(parentNode);
		}
		else
		{
			// addChild reuses an existing direct child holding the same step, so a parent reached
			// twice is not duplicated.
			parentNode = parentNode.addChild(steps, step, seq, typeIndex);
		}
		return parentNode;
	}

	private void copyFrom(PathTree c)
	{
		step = c.step;
		startPos = c.startPos;
		endPos = c.endPos;
		indexSet = c.indexSet;
		ranges = c.ranges;
		children = c.children;
	}

	private void compact()
	{
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				children[i].compact();
			}
			// Children are compacted first, so chains fold bottom-up; the node then takes over all
			// of its only child's fields, step included.
			if (endPos < 0 && children.length == 1)
			{
				copyFrom(children[0]);
			}
		}
	}

	private PathTree addChild(LocationStep[] steps, LocationStep step, int seq,
			int typeIndex)
	{
		if (this.step == step)
		{
			return this;
		}
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				PathTree pt = children[i];
				if (children[i].step == step)
				{
					return children[i].addChild(steps, step, seq, typeIndex);
				}
			}
		}
		PathTree child = new PathTree(step, seq, typeIndex);
		if (children == null)
		{
			children = new PathTree[] { child };
		}
		else
		{
			// The children array grows by one element per added child.
			children = ArrayUtils.append(children, child);
		}
		return child;
	}

	private PathTree(LocationStep step, int startPos, int endPos)
	{
		super();
		this.step = step;
		this.startPos = startPos;
		this.endPos = endPos;
	}

}
