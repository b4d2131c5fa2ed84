package com.dorlafen.xpath;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.json.Indexable;
import com.dorlafen.xml.BaseExpr;

/**
 * Step path whose items are joined with '/', with the parent chain supplying the prefix.
 */
public class LocationStep extends ColumnSource implements BaseExpr, Indexable
{

	private int axis;
	private int nodeType;
	private int testKind;
	private LocationStep parent;
	private boolean absolute;
	private String parentName;
	private Boolean predicateCache;
	/**
	 * Stays -1 until setIndex is called.
	 */
	private int index = -1;
	public int hashSeed = -80298029;
	public int cost;
	private transient boolean visited = false;
	private transient boolean useAll;

	public int getAxis()
	{
		return axis;
	}

	public void setAxis(int axis)
	{
		this.axis = axis;
	}

	public int getNodeType()
	{
		return nodeType;
	}

	public void setNodeType(int nodeType)
	{
		this.nodeType = nodeType;
	}

	public int getTestKind()
	{
		return testKind;
	}

	public void setTestKind(int testKind)
	{
		this.testKind = testKind;
	}

	public LocationStep(String name, int axis)
	{
		this(name);
		setAxis(axis);
	}

	public LocationStep(String name)
	{
		super(new ObjectArrayList(1), '/');
		append(name);
	}

	public LocationStep(int axis, LocationStep parent, String name,
			String parentName)
	{
		this(name, axis);
		this.parent = parent;
		this.parentName = parentName;
	}

	public LocationStep(BaseExpr[] keys)
	{
		super(new ObjectArrayList(keys), '/');
	}

	public boolean hasParent()
	{
		return (parent != null);
	}

	public LocationStep getParent()
	{
		return parent;
	}

	public boolean isAbsolute()
	{
		return absolute;
	}

	public void setAbsolute(boolean absolute)
	{
		this.absolute = absolute;
	}

	@Override
	protected void appendExtra(StringBuffer buf)
	{
		// Parent path, then parentName, are prepended ahead of the own items. A parent of test
		// kind 100001 adds nothing.
		if (parent != null && parent.getTestKind() != 100001)
		{
			if (parentName != null)
			{
				buf.insert(0, parentName);
			}
			buf.insert(0, getParent().joinAll());
		}
	}

	public int getDepth()
	{
		// Item count summed over the parent chain, e.g. 2 items under a 1-item parent gives 3.
		int depth = size();
		if (parent != null)
		{
			depth += parent.getDepth();
		}
		return depth;
	}

	public boolean matchesPredicate()
	{
		if (predicateCache == null)
		{
			// The last item is evaluated only once; setPredicateCache(null) forces it to be
			// evaluated again.
			predicateCache = XPathSupport.asBoolean(getItem(this.size() - 1)) ? Boolean.TRUE
					: Boolean.FALSE;
		}
		// Identity check: only the Boolean.TRUE constant reads as true, including values given to
		// setPredicateCache.
		return (predicateCache == Boolean.TRUE);
	}

	public void setPredicateCache(Boolean predicateCache)
	{
		this.predicateCache = predicateCache;
	}

	protected String formatItem(Object value)
	{
		// A null item stays null instead of being formatted.
		return (value == null) ? null : XPathSupport.toStringValue(value, true);
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isVisited()
	{
		return visited;
	}

	/*
	 * DocumentTable's names for a table column's step: single-valued (not a path through an
	 * array, which collectPath marks absolute), a type given (hashSeed, as the column metadata or
	 * the sampling sets it), and the column's slot in a bound row (XPathSupport.bindArguments'
	 * values: the position ResultTable.initColumns records as node type; 0, the whole record, is
	 * the self column's).
	 */
	public boolean isSingleValued()
	{
		return !absolute;
	}

	public boolean hasDeclaredType()
	{
		return hashSeed != -80298029;
	}

	public boolean hasSlot()
	{
		return nodeType > 0 || testKind == 100001;
	}

	public int getSlot()
	{
		return nodeType;
	}

	/** Marks the column that carries the whole node, as some declared column was not read. */
	public void setUseAll(boolean useAll)
	{
		this.useAll = useAll;
	}

	/* The names XPathSupport and ResultTable give the path's parts. */

	/** The whole path, its steps joined. */
	public String getName()
	{
		return joinAll();
	}

	public int getPartCount()
	{
		return partCount();
	}

	public String getPart(int index)
	{
		return partAt(index);
	}

	public int getStepCount()
	{
		return size();
	}

	public Object getStepAt(int index)
	{
		return getItem(index);
	}

	public String getNameAt(int index)
	{
		return getItemString(index);
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	@Override
	public Object evaluate(Object data, ParseOptions options)
	{
		return XPathSupport.evaluateExpr(data, this, options);
	}

	@Override
	public String explain(boolean formatted)
	{
		return toString();
	}
}
