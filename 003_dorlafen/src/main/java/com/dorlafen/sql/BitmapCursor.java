/*
 * Walks the set bits of a PredicateOps bitmap as rows. current holds the bit position, and offset
 * counts the set bits passed, which makes it the row number. moveRelative steps one set bit at a
 * time through advance, and at either end it snaps to the start (reset) or to the end (moveToEnd).
 * The add and update methods first swap a shared bitmap for a new PredicateOps built from it, then
 * clear the limit and append.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BitUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.SequenceSource;

import java.sql.SQLException;

public class BitmapCursor extends AbstractCursorBase
{
	protected transient PredicateOps bits;
	/**
	 * Is 0 before the first row and bits.size() after moveToEnd.
	 */
	private long offset = 0L;
	
	public BitmapCursor(PredicateOps bits, boolean isCopy)
	{
		super(isCopy, 0);
		this.bits = bits;
		// A current of 0 is treated as before the start by moveRelative and advance.
		this.current = 0L;
	}
	
	public long getBitCount()
	{
		return this.bits.count();
	}
	
	public synchronized void addRowid(long id)
	{
		if (this.shared)
		{
			this.bits = new PredicateOps(this.bits);
			this.shared = false;
		}
		// setLimit(-1L) replaces any limit that advance set when a forward walk ran off the end.
		this.bits.setLimit(-1L);
		this.bits.appendLong(id);
	}
	
	public synchronized void addIndex(int index)
	{
		if (this.shared)
		{
			this.bits = new PredicateOps(this.bits);
			this.shared = false;
		}
		this.bits.setLimit(-1L);
		this.bits.appendInt(index);
	}
	
	public synchronized void updateValue(int column, Object value)
	{
		if (this.shared)
		{
			this.bits = new PredicateOps(this.bits);
			this.shared = false;
		}
		this.bits.setLimit(-1L);
		this.bits.appendInt(column);
		this.bits.appendLong(Encoder.encodeKey(value));
	}
	
	public long getCount()
	{
		return this.bits.size();
	}
	
	@Override
	public void reset()
			throws SQLException
	{
		this.current = 0L;
		this.offset = 0L;
	}
	
	@Override
	public void moveToEnd()
	{
		this.current = this.bits.length();
		this.offset = this.bits.size();
	}
	
	@Override
	public long getRow()
			throws SQLException
	{
		// offset counts the set bits stepped over from the start, so it is the row number.
		return this.offset;
	}
	
	@Override
	public boolean moveRelative(long offset)
			throws SQLException
	{
		// A zero step only reports whether current lies strictly inside the bitmap. Outside it,
		// the cursor is snapped to the start or the end and false is returned.
		if (offset == 0L)
		{
			if ((this.current > 0L) && (this.current < this.bits.length()))
				return true;
			if (this.current <= 0L)
			{
				reset();
			}
			else
			{
				moveToEnd();
			}
			return false;
		}
		int direction = 1;
		if (offset < 0L)
		{
			direction = -1;
			offset = -offset;
		}
		// The parameter offset shadows the field here. For example, moveRelative(-3) runs
		// advance(-1) three times and stops at the first false.
		for (int i = 0; i < offset; i++)
		{
			if (!advance(direction))
				return false;
		}
		return true;
	}
	
	/**
	 * Example: with length 8, set bits 2 and 5, current 5 and offset 2, advance(1) tests bits 6
	 * and 7 and breaks at 8. It then raises offset to 3, sets the limit to 3 and calls moveToEnd.
	 */
	private boolean advance(int direction)
			throws SQLException
	{
		int[] words = this.bits.toIntArray();
		long length = this.bits.length();
		do
		{
			this.current += direction;
			if ((this.current <= 0L) || (this.current >= length)) {
						break;
				}
			if (BitUtils.testBit(words, this.current) == 1)
			{
				this.offset += direction;
				return true;
			}
		} while (true);
		this.offset += direction;
		if (this.current <= 0L)
		{
			reset();
		}
		else
		{
			this.bits.setLimit(this.offset);
			moveToEnd();
		}
		return false;
	}
	
	public byte[] getCurrentBytes()
	{
		return ByteCodec.intToBytes(this.current);
	}
	
	@Override
	public long getCurrent()
	{
		return this.current;
	}
	
	protected long moveTo(long id)
			throws SQLException
	{
		// Moving by id minus offset reaches row id. For example, offset 2 and id 5 give
		// moveRelative(3), and the bit position reached is returned.
		moveRelative(id - this.offset);
		return getCurrent();
	}
	
	protected static final AbstractCursorBase unionOf(BitmapCursor b1, BitmapCursor b2)
	{
		return new BitmapCursor(PredicateOps.union(b1.bits, b2.bits), false);
	}
	
	protected static final AbstractCursorBase filterBy(BitmapCursor cursor, SequenceSource source)
	{
		return new BitmapCursor(PredicateOps.restrict(cursor.bits, source), false);
	}
}
