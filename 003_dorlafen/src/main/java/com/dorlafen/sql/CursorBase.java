/*
 * Cursor over a CachedTable used as a query's FROM item. Positioning, seeks, column reads, bulk
 * loads from a ResultSet and row inserts are forwarded to the table, cast to CachedTable, together
 * with the cursor from getCursor(). The table, cursor, row set and position come from
 * ParameterExpr. beforeFirst, afterLast and move are plain aliases of the moveTo methods.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.filter.Predicate;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class CursorBase extends ParameterExpr {

  protected CursorBase(
    CachedTable table, 
    String alias, 
    Session session) {
    super(table, alias, session);
  }


  protected boolean hasNext() throws SQLException {
    // Asks the row set, not the table, whether a row follows the current position.
    return getRowSet().hasRowAfter(getPosition());
  }

  public void moveToBeforeFirst() throws SQLException {
    ((CachedTable) table).moveBeforeFirst(getCursor());
  }

  public void moveToAfterLast() throws SQLException {
    ((CachedTable) table).moveAfterLast(getCursor());  
  }

  public boolean moveToRow(long offset) throws SQLException {
    return((CachedTable) table).moveToRow(getCursor(), offset);
  }

  /* DatabaseMetaBase's names for the scan (QueryCompiler's calls on a FROM item). */
  public void beforeFirst() throws SQLException {
    moveToBeforeFirst();
  }

  public void afterLast() throws SQLException {
    moveToAfterLast();
  }

  public boolean move(long rows) throws SQLException {
    return moveToRow(rows);
  }

  public boolean seekToKey(Object key) 
      throws SQLException {
    // The key is first turned into a row id by RowCodec.toRowId; both seek variants pass 1 as end.
    return seekToRow(RowCodec.toRowId(key), 1);
  }
  
  public boolean seekToPosition(Predicate predicate)
    throws SQLException {
    return seekToRow(predicate.getRowId(), 1);
  }
  
  protected boolean seekToRow(long position, int end) 
    throws SQLException {
    // Every table access casts table to CachedTable, so a cursor built on another table type fails
    // here with ClassCastException.
    return ((CachedTable) table).seek(
      position, getCursor(), end);
  }


  /**
   * Populate table with results of a query.
   * @param cols  Columns to be selected from the result set.
   * @param rs  An open ResultSet.
   * @return number of rows.
   */
  protected int populateRows(
    Column[] cols, 
    ResultSet rs) 
      throws SQLException {
    // Returns the row count that CachedTable.loadFromResultSet reports for the rows read from rs
    // into cols.
    return ((CachedTable) table).loadFromResultSet(cols, rs);
  }


  protected Object computeResult(
    Column[]data, Object[] instances, ResultSetHolder rs)
    throws SQLException{
    // The result of insertRow is passed through ValueConverter.toResult before it is returned.
    return ValueConverter.toResult(
      ((CachedTable)table)
        .insertRow(data, instances, rs));
  }

  /**
    * Read a column value at the current cursor position.
    */
  public Object getValueOf(
    ColumnInfo column,
    int mode, 
    String charset)
    throws SQLException {
    // column must be a ColumnRef at run time, or the cast throws ClassCastException.
    return ((CachedTable) table).readValue(getCursor(), 
      (ColumnRef) column, mode, charset);
  }

  protected void writeBytes(
    BinaryWriter writer, byte[] data, int position)
      throws SQLException{
    // The writer receives the current cursor's handle along with data and position.
    writer.write(getCursor().getHandle(),data, position);
  }

}
