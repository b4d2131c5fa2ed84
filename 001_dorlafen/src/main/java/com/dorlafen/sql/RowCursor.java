package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A cursor Table is a table cursor with the results of a single result set
 * already loaded in.
 * 
 */

public class RowCursor extends AbstractTable {
	/**
	 * Maps a row index to a one-row ColumnRef copy. It is filled only on forward moves when
	 * cursorType is 4096, and it is emptied by resetState or when it grows past getBatchSize().
	 */
	private IntHashtable cache2 = new IntHashtable();
	protected RowCursor(Transaction t, String alias, QualifiedName qu, int acc,
			OpenOptions spec) {
		super(t, alias, qu, acc, spec);
	}

	protected DatabaseSession getStatementImpl()throws SQLException {
		return (DatabaseSession)getStore();
	}
	/**
	 * Negative locations are rejected here, so hasRow is only asked about locations of zero or
	 * more.
	 */
	protected boolean isValidRow(int loc) throws SQLException {
		if (loc < 0)
			return false;
		return getStatementImpl().hasRow(loc);
	}
	/**
	 * The row location is the int read from the start of tmp. A negative location, an unknown
	 * index or an SQLException from leaseRow all give null instead of an error.
	 */
	protected Lease decodeRow(Object h,byte[] tmp) throws SQLException
	{
		int loc=ByteCodec.toInt(tmp);
		if ((loc < 0) || !hasIndex(loc))
			return null;
		try {
			return (getStatementImpl().leaseRow(h, loc, false, tableDef.readMode));
		} catch (SQLException e)
		{
			return null;
		}
	}
	protected boolean matchesRow(Object h, byte[] tmp) throws SQLException
	{
		return getStatementImpl().matchRow(h,ByteCodec.toInt(tmp));
	}
	public void populate(Vector storage) throws SQLException {
		if (!isResolved())
			getStatementImpl().collectRows(storage);
	}
	public ResultSet getResultSet() throws SQLException
	{
		Vector storage = new Vector();
		populate(storage);
		return getStatementImpl().toResultSet(storage,tableName);
	}
	protected int getRowOffset(ColumnRef ref) throws SQLException
	{
		return ((OffsetRange)ref).offset;
	}
	protected void resetRowPosition(ColumnRef ref)
	{
		((OffsetRange)ref).offset=0;
		ref.position=0;
		ref.length=0;
	}
	/**
	 * The offset is set one past the row count so that later moves start after the last row.
	 * Zeroing position and length empties the buffer.
	 */
	protected void moveAfterLast(ColumnRef ref) throws SQLException
	{
		((OffsetRange)ref).offset=fetchCount(false)+1;
		ref.position=0;
		ref.length=0;
	}
	/**
	 * Stepping one row forward onto the last counted row forces a full count first. An error with
	 * code 721152 is ignored there; any other error is rethrown.
	 */
	protected boolean moveRelative(ColumnRef cr,int rows) throws SQLException 
	{  
	  if ((rows == 1) && (getRowOffset(cr) + 1 == fetchCount(false)))
	  try {
		 fetchCount(true);
	  } catch  (SQLException e)
	  {
	    if (e.getErrorCode() != 721152)
	    	throw e;
	  }
	  
	  // offset minus position is the first row held in cr's buffer. Example: offset 10, position 3
	  // and length 5 mean rows 7 to 11 are buffered. A move of +1 gives position 4 with no fetch,
	  // but a move of +2 to row 12 refetches.
	  int targ = ((OffsetRange)cr).offset + rows;  // what offset are we trying to move to.
	  ((OffsetRange)cr).offset = ((OffsetRange)cr).offset - cr.position; // calculate where the start of he cache is
	  // if we can move to the new position within the current cache then set everything up and return 
	  if ((targ < ((OffsetRange)cr).offset + cr.length) && (((OffsetRange)cr).offset <= targ)) {
		cr.position = targ - ((OffsetRange)cr).offset;
		((OffsetRange)cr).offset = targ;
		return(true);
	  } else return moveToPosition(targ,cr,cr.baseRow); // otherwise force in a new cache
	}
	/**
	 * An idx below 1 moves before the first row. An idx that is not indexed and is past the forced
	 * full count moves after the last row. Both return false.
	 */
	protected boolean moveToPosition(int idx,ColumnRef cr,int dir) throws SQLException 
	{  	
  	  if (idx < 1) {
  	  	resetRowPosition(cr);
  	  	return(false);
  	  } else if (!hasIndex(idx) && (idx > fetchCount(true))) {
		moveAfterLast(cr);
		return(false);
	  }

	  // see if we are using the table rowcursor optimization.
	  if (tableDef.cursorType == 4096) {
		  syncVersion();
		  // see if the specified row is in our table cache  
		  ColumnRef row2 = (ColumnRef)cache2.get(idx);
		  // A cached row is copied into cr without a call to the session.
		  if (row2 != null) { // if we have already cached this row, just transfer values
		    cr.copyFrom(row2);
		    return(true);
	  	  }

		  // if we are moving in only one direction, then buffer the new rows around the current position.
		  if (dir == 1) { // if we are only going forward then fetch more.
		    boolean r = getStatementImpl().fetchRows(owner,idx,cr,dir,tableDef.readMode);
		    // Only one-row fetches are cached. The whole cache is dropped once it holds more than
		    // getBatchSize() entries, so it never exceeds that size plus one.
		    if (cr.length == 1) {
			  ColumnRef row = getStatementImpl().createRowRef(this,1);
			  row.copyFrom(cr);
			  if (cache2.getCount() > getBatchSize()) cache2.clear();
		      cache2.put(row.getKey(0),row);
		    }
		    return(r);
		  } 
	  }

	  return getStatementImpl().fetchRows(owner,idx,cr,dir,tableDef.readMode);
	}
	protected int loadRows(int[] positions, ResultSet result)
		throws SQLException {
		DatabaseSession spec =	getStatementImpl();
		spec.beginLoad();
		int count = 0;
		Object[] data = new Object[positions.length];
		boolean local = false;
		Calendar currentcal = tableDef.calendar;
		// Date values are converted only when the table has a calendar. java.sql.Date and Time are
		// tested before the fallback, so any other Date subclass goes through toTimestamp. local
		// is always false here.
		while (result.next()) {
			for (int i = 0; i < data.length; i++) {
				Object raw = result.getObject(i + 1);
				if ((raw instanceof Date) && (currentcal != null)) {
					if (raw instanceof java.sql.Date)
						raw = Clock.toDate(
								(java.sql.Date) raw, currentcal, local);
					else if (raw instanceof Time)
						raw = Clock.toTime((Time)raw,currentcal,local);
					else  // java.sql.TimeStamp 
						raw = Clock.toTimestamp((Date) raw, currentcal, local);
				}
				data[i] = raw;
			}
			spec.writeRow(this, positions, data,null, tableDef, tableName);
			// count is the number of rows read from result, whatever writeRow returns.
			count++;
		}
		return count;
	}
	protected int updateRows(int[] positions, Object[] data,DefaultConverter fn)
		throws SQLException {
		return getStatementImpl().writeRow(this, positions,	data,	fn, tableDef, tableName);
	}
	protected boolean updateRowAt(
		int row,
		Object preproc,
		Object[] data,
		Object[] old,
		int[] positions,
		boolean trigger)
		throws SQLException {
		// Drops any cached copy of this row so the next move refetches it instead of using old
		// values.
		setPosition(row);
		return getStatementImpl().updateRow(
			this,
			row,
			preproc,
			data,
			old,
			positions,
			trigger, tableDef, tableName);
	}
	protected boolean deleteRowAt(int row, boolean trigger)
		throws SQLException {
		// Drops any cached copy of the deleted row for the same reason as in updateRowAt.
		setPosition(row);
		return getStatementImpl().deleteRow(this, row, trigger, tableDef, tableName);
	}
    // get the value of a Cursor table column.
	protected Object getColumnValue(ColumnRef cr, ColumnDef o,
					 		   int view, String msgtext) throws SQLException {
		// An offset of 0 means the cursor is before the first row.
		if (getRowOffset(cr) == 0) return null; // check to see if we are pointing at a row otherwise return
		try  {
	      // character columns without materialization are read directly
		  if ( ((view & 1) != 0) &&
			   ((o.getSqlType() == Types.CHAR) || (o.getSqlType() == Types.VARCHAR)) && (tableDef.lobMode  == 2))
	    	  return(getStatementImpl().readColumn(cr.rowSource, cr.position * cr.rowWidth,
		    	cr.positions[cr.position], o, view,msgtext));
	      else { 

		    // otherwise if not already loaded then load and cache
		    if (! cr.loaded[cr.position][o.columnIndex]) {
		  	 cr.values[cr.position][o.columnIndex] = 
			   getStatementImpl().readColumn(cr.rowSource, cr.position * cr.rowWidth,
		    	cr.positions[cr.position], o, view,msgtext);
		     cr.loaded[cr.position][o.columnIndex] = true;
		    }
		    return(cr.values[cr.position][o.columnIndex]);
	      }
		} catch (NullPointerException e) {
		  throw com.dorlafen.global.SQLState.SQLException("You are trying to access a closed table "+getName(),
						 	 393216);
		}
	  }

	protected void attach(RowSource source) {
		try {
		getStatementImpl().attachSource(source);
		} catch (SQLException e) {
		throw new IllegalStateException(e.getMessage(), e); // cursor failures are passed to the caller
		}
	}
	protected void setPosition(int i_tmp) {
		cache2.remove(i_tmp); // remove cache just in case it's ever re-accessed
	}
	protected void resetState() {
		cache2.clear();
	}


}
