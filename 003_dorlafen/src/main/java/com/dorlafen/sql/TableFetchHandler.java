/*
 * Reads, matches and encodes table rows for an AbstractCursor by handing each step to the
 * AbstractTableCursor that openHandle returns, after encoding Java values with RowCodec.
 * seekRelative treats a StateBuffer's position as the number of buffered keys and its count as the
 * current index; getField caches column values in its slots. cacheMap holds row states by key for
 * fetchValue when descriptor flag 0x1000 is set, and every evaluation removes the entry for the
 * value it evaluates. The members at the end forward AbstractCursor's names to these methods.
 */
package com.dorlafen.sql;

import com.dorlafen.global.Clock;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

public class TableFetchHandler extends AbstractCursor
{
	/**
	 * Maps a row key to a StateBuffer. It is read only when flag 0x1000 is set, and entries leave
	 * through cacheAdd and clearCache.
	 */
	private ObjectMap cacheMap = new ObjectMap();
	
	protected TableFetchHandler(ConnectionContext ref, String name, QualifiedName catalog, int options, Session session)
	{
		super(ref, name, catalog, options, session);
	}
	
	protected AbstractTableCursor getHandler()
			throws SQLException
	{
		// Every call goes through openHandle, and the cast throws if the handle is not an
		// AbstractTableCursor.
		return (AbstractTableCursor)openHandle();
	}
	
	protected LobResource insertValue(Object rowKey, Object value)
	 throws SQLException
	{
		byte[] bytes = RowCodec.encode(value);
		// The lookup runs only when the encoded value is not past the end. A failed lookup
		// passes its exception on to the caller.
		if (!getHandler().isAfterLast(bytes))
		{
			try
			{
				return getHandler().findRows(rowKey, bytes, false, getDescriptor().flags);
			}
			catch (SQLException e)
			{
				throw e;
			}
		}
		return null;
	}
	
	protected boolean matchesValue(Object rowKey, Object value)
	 throws SQLException
	{
		return getHandler().releaseIfOwnedBy(rowKey, RowCodec.encode(value));
	}
	
	protected boolean seekRelative(StateBuffer buff, long idx)
	 throws SQLException
	{
		// A target inside the buffered keys only moves the count, with no fetch. Example: count 2
		// and idx 1 with position 5 gives number 3, so setCount(3) is done.
		long number = buff.getCount() + idx;
		if ((number >= 0) && (number < buff.getPosition()))
		{
			buff.setCount((int)number);
			return true;
		}
		Object key;
		// Past the buffer, the fetch starts from the last buffered key with number made relative
		// to it. Example: count 2, idx 6 and position 5 give number 8, so the key at index 4 is
		// used with relative 4. Before the start, index 0 is used and number keeps its value.
		if ((number >= buff.getPosition()) && (buff.getPosition() > 0))
		{
			key = buff.getValueAt(buff.getPosition() - 1);
			number -= buff.getPosition() - 1;
		}
		else
		{
			key = buff.getValueAt(0);
		}
		return fetchValue(encodeValue(key, number), buff, buff.getSize());
	}
	
	protected boolean fetchValue(Object rowKey, StateBuffer buff, int mode)
	 throws SQLException
	{
		// A null key, for example when encodeValue finds no row, empties the buffer and reports no
		// row.
		if (rowKey == null)
		{
			setEmpty(buff);
			return false;
		}
		if ((getDescriptor().flags & 0x1000) != 0)
		{
			// On a cache hit, the cached state is copied into buff and the table is not read.
			refreshIfChanged();
			StateBuffer stb = (StateBuffer)this.cacheMap.getValue(rowKey);
			if (stb != null)
			{
				buff.copyFrom(stb);
				return true;
			}
		}
		return getHandler().loadRows(this, rowKey, buff, mode, getDescriptor());
	}
	
	protected byte[] encodeValue(Object object, long relative)
	 throws SQLException
	{
		return getHandler().encodeRowKey(this, object, relative);
	}
	
	protected int loadRows(Column[] columns, ResultSet set)
	 throws SQLException
	{
		AbstractTableCursor handler = getHandler();
		// The handler is reset before the first row so that each call starts fresh.
		handler.reset();
		int rowCount = 0;
		
		Object[] lineValues = new Object[columns.length];
		boolean caseSensitive = false;
		
		Calendar calendar = getDescriptor().calendar;
		// Returns the number of rows read, which is 0 for an empty set.
		while (set.next())
		{
			for (int j = 0; j < columns.length; j++)
			{
				Object obj = set.getObject(j + 1);
				if (((obj instanceof Date)) && (calendar != null))
				{
					// java.sql.Date and Time both extend java.util.Date, so they must be tested
					// first. Every other Date, including Timestamp, goes to convertTimestamp.
					if ((obj instanceof java.sql.Date))
					{
						obj = Clock.convertDate((java.sql.Date)obj, calendar, caseSensitive);
					}
					else if ((obj instanceof Time))
					{
						obj = Clock.convertTime((Time)obj, calendar, caseSensitive);
					}
				
				else
					{
						obj = Clock.convertTimestamp((Date)obj, calendar,
							caseSensitive);
					}
				}
				lineValues[j] = obj;
			}
			handler.buildSearchKey(this, columns, lineValues, null, getDescriptor(), this.name);
			rowCount++;
		}
		return rowCount;
	}
	
	protected byte[] encodeRow(Column[] columns, Object[] values, ResultSetHolder holder)
	 throws SQLException
	{
		AbstractTableCursor handler = getHandler();
		handler.reset();
		return handler.buildSearchKey(this, columns, values, holder, getDescriptor(), this.name);
	}
	
	protected Object evalObject(Object result, Object target, Object[] lowerRow, Object[] upperRow, int[] cards,
			boolean compKey)
	 throws SQLException
	{
		// The result's cache entry is removed before the key is built from it.
		cacheAdd(result);
		return getHandler().buildRowKey(this, RowCodec.encode(result), target, lowerRow, upperRow, cards, compKey, getDescriptor(), this.name);
	}
	
	protected boolean evalBoolean(StateBuffer state, boolean caseSensitive)
	 throws SQLException
	{
		try
		{
			return evalBytes(state.getBytes(), caseSensitive);
		}
		finally
		{
			// In finally, so the position returns to 0 even when evalBytes throws.
			state.setPosition(0);
		}
	}
	
	protected boolean evalObject(Object obj, boolean caseSensitive)
	 throws SQLException
	{
		return evalBytes(RowCodec.encode(obj), caseSensitive);
	}
	
	protected boolean evalBytes(byte[] bytes, boolean caseSensitive)
	 throws SQLException
	{
		cacheAdd(bytes);
		return getHandler().matchRow(this, bytes, caseSensitive, getDescriptor(), this.name);
	}
	
	protected Object getField(StateBuffer buff, ColumnRef ref, int mode, String str)
	 throws SQLException
	{
		AbstractTableCursor handler = getHandler();
		// A buffer positioned before the first row yields null for every column.
		if (handler.isBeforeFirst(buff.getValueAt(buff.getCount())))
		{
			return null;
		}
		try
		{
			// VARCHAR and CHAR columns in modes with bit 1 set (other than 7), and
			// columns beyond the slot capacity, are read directly every time. All other columns
			// are read once per row and column, then served from the slot.
			if ((ref.getPosition() >= buff.getCapacity()) || ((mode != 7)
					&& ((mode & 1) != 0) && ((ref.getSqlType() == Types.VARCHAR) || (ref.getSqlType() == Types.CHAR))))
			{
				return handler.readValue(buff, ref, mode, str);
			}
			if (!buff.isMarked(buff.getCount(), ref.getPosition()))
			{
				buff.setSlot(buff.getCount(), ref.getPosition(), handler.readValue(buff, ref, mode, str));
			}
			return buff.getSlot(buff.getCount(), ref.getPosition());
		}
		catch (NullPointerException e)
		{
			throw SQLState.SQLException("You are trying to access a closed table " + getName(), 393216);
		}
	}
	
	protected void setEmpty(StateBuffer state)
	 throws SQLException
	{
		// Leaves one entry, the handler's empty row key, with count and position at 0.
		state.setEntry(0, getEmptyValue());
		state.setCount(0);
		state.setPosition(0);
	}
	
	protected void setDefault(StateBuffer state)
	 throws SQLException
	{
		state.setEntry(0, getDefaultValue());
		state.setCount(0);
		state.setPosition(0);
	}
	
	protected byte[] getEmptyValue()
			throws SQLException
	{
		return getHandler().getRowKeyBytes();
	}
	
	protected byte[] getDefaultValue()
			throws SQLException
	{
		return getHandler().getRowDataBytes();
	}
	
	protected void release(StateBuffer state)
	{
		try
		{
			// Any SQLException is dropped, so release never throws.
			getHandler().cacheStatement(state);
		}
		catch (SQLException e) {}
	}
	
	protected void cacheAdd(Object obj)
	{
		// Removes obj's entry, so fetchValue does not serve an old state for it.
		this.cacheMap.remove(obj);
	}
	
	protected void clearCache()
	{
		this.cacheMap.clear();
	}

	/* AbstractCursor's names for the members above (as CachedTable maps its own). */

	protected LobResource lookup(Object rowKey, Object value) throws SQLException
	{
		return insertValue(rowKey, value);
	}

	protected boolean matches(Object rowKey, Object value) throws SQLException
	{
		return matchesValue(rowKey, value);
	}

	protected boolean skip(Object obj, boolean caseSensitive) throws SQLException
	{
		return evalObject(obj, caseSensitive);
	}

	protected boolean advance(StateBuffer state, boolean caseSensitive) throws SQLException
	{
		return evalBoolean(state, caseSensitive);
	}

	protected Object evaluate(Object result, Object target, Object[] lowerRow, Object[] upperRow, int[] cards,
			boolean compKey) throws SQLException
	{
		return evalObject(result, target, lowerRow, upperRow, cards, compKey);
	}

	protected void resetCursor()
	{
		clearCache();
	}

	/** Gives the row state back to the table (release). */
	protected void bind(StateBuffer state)
	{
		release(state);
	}

	/** The locked rows of the table, for the connection's lock listing (as CachedTable). */
	public void populate(java.util.Vector buffer) throws SQLException
	{
		// Calls openHandle directly instead of the getHandler cast.
		openHandle().collectCachedRows(buffer);
	}
}
