/*
 * Presents two cached result sets as one scrollable result, with zero-based positions below the
 * first part's row count mapped to the first part and the rest to the second. Columns and metadata
 * come from the first part, both parts are set to scroll-insensitive, and close closes both.
 * Custom serialization writes the type, the columns and both parts; reading restores them and
 * resets the position to before the first row.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CombinedResultSet extends com.dorlafen.sql.common.AbstractResultSet
{
	protected com.dorlafen.sql.common.CachedResultSet firstPart;
	protected com.dorlafen.sql.common.CachedResultSet secondPart;
	@Override
	public String getName()
	{
		return firstPart.getName();
	}

	@Override
	public void close() throws SQLException
	{
		closed = true;
		if( firstPart != null)
		{
			firstPart.close();
			firstPart = null;
		}
		if( secondPart != null)
		{
			secondPart.close();
			secondPart = null;
		}
	}
	
	/**
	 * Sum of both parts' row counts; the flag is passed on to each part's countRows.
	 */
	public int countParts( boolean count) throws SQLException
	{
		return firstPart.countRows( count) + secondPart.countRows( count);
	}
	
	@Override
	protected void moveToLast() throws SQLException
	{
		// One past the last row; e.g. 3 rows plus 2 rows gives position 5.
		position = countParts( true);
		currentRow = null;
	}

	@Override
	protected void moveToBefore() throws SQLException
	{
		position = -1;
		currentRow = null;
				
	}

	@Override
	protected boolean moveRelative( int pos) throws SQLException
	{
		checkOpen();
		
		position += pos;
		
		// Zero-based position mapped to a one-based absolute row, e.g. with 3 rows in the first
		// part and 2 in the second, position 4 goes to the second part at 4 + 1 - 3 = 2.
		if( position >= 0 && position < countParts( true))
		{
			if( position < firstPart.countRows( true))
			{
				firstPart.absolute( position + 1);
				currentRow = firstPart.getCurrentRow();
			}
			else
			{
				secondPart.absolute( position + 1 - firstPart.countRows( true));
				currentRow = secondPart.getCurrentRow();
			}
			return true;
		}
		else if( position < 0)
			moveToBefore();
		else
			moveToLast();
		
		// Reached only after an out-of-range move has placed the cursor before the first or after
		// the last row with no current row.
		return false;
	}
	private void writeObject( ObjectOutputStream out) throws IOException
	{
		try
		{
			switch( getType())
			{
			// A scroll-sensitive type is written as scroll-insensitive.
			case ResultSet.TYPE_SCROLL_SENSITIVE:
				out.writeInt( ResultSet.TYPE_SCROLL_INSENSITIVE);
				break;
			default:
				out.writeInt( getType());
			}

			int cc = columns.length;
			out.writeInt( cc);
			for( int i = 0; i < cc; i++)
				out.writeObject( columns[i]);

			out.writeObject( firstPart);
			out.writeObject( secondPart);
		}
		catch( SQLException ex)
		{
			// SQLException from getType is rethrown as IOException carrying only its message.
			throw new IOException( ex.getMessage());
		}
	}

	private void readObject( ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
		// The stored type is set and then overwritten, so a deserialized set is
		// scroll-insensitive.
		setResultType( in.readInt());
		setResultType( ResultSet.TYPE_SCROLL_INSENSITIVE);
		int cc = in.readInt();
		metaColumns = columns = new com.dorlafen.sql.common.ColumnInfo[ cc];
		for( int i = 0; i < cc; i++)
			columns[i] = (com.dorlafen.sql.common.ColumnInfo) in.readObject();

		firstPart = (com.dorlafen.sql.common.CachedResultSet) in.readObject();
		secondPart = (com.dorlafen.sql.common.CachedResultSet) in.readObject();

		// writeObject does not write the direction, position or column index map, so they are set
		// here and the map is rebuilt from the columns.
		fetchDirection = 1000;
		position = -1;
		columnIndexMap = com.dorlafen.sql.common.ColumnInfo.buildIndex( columns);
	}

	public CombinedResultSet( com.dorlafen.sql.common.CachedResultSet part1, com.dorlafen.sql.common.CachedResultSet part2)
	{
		firstPart = part1;
		secondPart = part2;
		firstPart.setResultType( ResultSet.TYPE_SCROLL_INSENSITIVE);
        secondPart.setResultType( ResultSet.TYPE_SCROLL_INSENSITIVE);
        metaColumns = part1.getMetaColumns();
        columns = part1.getColumns();
		position = -1;
		columnIndexMap = com.dorlafen.sql.common.ColumnInfo.buildIndex( columns);
	}
}
