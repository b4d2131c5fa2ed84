/*
 * Row-id source backed by a LongRangeSet. build counts the ids in a RangeList and keeps small sets
 * as a plain RowSet. calculate turns one comparison type and its values into the id ranges that
 * satisfy it, clipped to a start and end. merge and restrict combine lists into new sources.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RangeList;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class ScopeRowidList extends ValueSource
{
	/**
	 * Shared by every caller of calculateSingle, so the synchronized block stops one caller's
	 * value from being overwritten by another mid-call.
	 */
	private static final long[] singleBuffer = new long[1];
	
	private static final long[] pairBuffer = new long[2];
	
	protected LongRangeSet rowids;
	
	public static final ValueSource build(String tableName, RangeList list)
	{
		list.reset(new int[]{0}, new boolean[]{false});
		int size = 0;
		// Inverted ranges, whose low end is above the high end, add nothing to size. Example:
		// [1,2] and [7,8] give a size of 4, so a RowSet of 1, 2, 7 and 8 is returned.
		for (int i = 0; i < list.size();i++)
		{
			if (list.rangeAt(i)[0] <= list.rangeAt(i)[1])
				size += (int)(list.rangeAt(i)[1] - list.rangeAt(i)[0] + 1);
		}
		if (size < 5)
		{
			LongList l = new LongList(size);
			if (size > 0)
			{
				for (int j = 0; j < list.size(); j++)
				{
					// An inverted range fails the loop test at once, so it adds no ids.
					for (long m = list.rangeAt(j)[0]; m <= list.rangeAt(j)[1]; ++m)
						l.add(m);
				}
			}
			return new RowSet(tableName, l, 0);
		}
		return new ScopeRowidList(tableName, new LongRangeSet(list, size), 84);
	}
	
	protected static final RangeList calculateSingle(int start, long end, int type, long val) throws SQLException
	{
		RangeList list;
		synchronized (singleBuffer)
		{
			singleBuffer[0] = val;
			list = calculate(start, end, type, singleBuffer);
		}
		return list;
	}
	
	protected static final RangeList calculatePair(int start, long end, int type, long first, long second)
	 throws SQLException
	{
		RangeList list;
		synchronized (pairBuffer)
		{
			pairBuffer[0] = first;
			pairBuffer[1] = second;
			// calculate passes the values to the RangeList as longs, so the buffer can be reused
			// once the lock is released.
			list = calculate(start, end, type, pairBuffer);
		}
		return list;
	}
	
	protected static final RangeList calculate(long start, long end, int type, long[] vals)
			throws SQLException
		{
			RangeList list = new RangeList(5L);
			switch(type)
			{
			case 1036:
			case 1037:
				// After the switch, the single range from start to end is added.
				start = end = vals[0];
				break;
			case 1031:
				start = vals[0] + 1;
				break;
			case 1033:
				start = vals[0];
				break;
			case 1032:
				end = vals[0] - 1;
				break;
			case 1034:
				end = vals[0];
				break;
			// Example with start 1 and end 10: value 5 gives [1,4] and [6,10]; value 1 gives
			// [2,10]; value 10 gives [1,9]; value 0 or 11 leaves [1,10].
			case 1035:
				long below = vals[0] - 1;
				long above = vals[0] + 1;
				if ((above <= start) || (below >= end))
					break;
				if (below < start)
				{
					if (above > start)
						start = above;
				}
				else if (above > end)
				{
					if (end > below)
						end = below;
				}
				else
				{
					list.addRange(start, below);
					list.addRange(above, end);
					return list;
				}
				break;
			case 1078:
				if (vals[0] > start)
					start = vals[0];
				if (vals[1] < end)
					end = vals[1];
				break;
			// Each value becomes its own one-id range, and start and end are ignored.
			case 1081:
				for (int j = 0; j < vals.length; j++)
				{
					list.addRange(vals[j],
							vals[j]);
				}
				return list;
			default:
				throw SQLState.SQLException(
						"IntScopeRowidList can't support calculate type " + type,
						270337);
			}
			
			list.addRange(start, end);
			return list;
		}
	
	
	public ScopeRowidList(String table, LongRangeSet ids, int type)
	{
		super(table, type, ids.getMemorySize());
		this.rowids = ids;
	}
	
	public long size()
	{
		return this.rowids.nextId();
	}
	
	public long getRowCount()
	{
		return this.rowids.getMemorySize();
	}
	
	protected long rowidAt(ByteCursor reference)
	{
		return this.rowids.advanceTo(reference.readInt());
	}
	
	public AbstractCursorBase createCursor(int type)
	{
		// The cursor receives this list's own LongRangeSet, with true as its first flag.
		return new IntScopeCursor(this.rowids, true, resolveCursorType(this, type));
	}
	
	protected static final ValueSource merge(String tableName, ScopeRowidList list1, ScopeRowidList list2)
	{
		// intersect returns either a LongList or a LongRangeSet, and each becomes its matching
		// source, keeping list1's type.
		Object result = LongRangeSet.intersect(list1.rowids, list2.rowids);
		if ((result instanceof LongList))
			return new RowSet(tableName, (LongList)result, list1.type);
		return new ScopeRowidList(tableName, (LongRangeSet)result, list1.type);
	}
	
	protected static final ValueSource restrict(String tableName, ScopeRowidList list, BitSetResult bset)
	{
		return new RowSet(tableName, LongList.fromRanges(list.rowids, bset.bits.toLongs()), list.type);
	}
}
