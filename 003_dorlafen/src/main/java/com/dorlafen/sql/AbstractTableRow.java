/*
 * Ties a row to the table it came from and answers name, row id, row number, deletion and column
 * value queries through that table. Before each table access it checks that the table is set and
 * still open. Subclasses provide the current row and column writes.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RowSource;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public abstract class AbstractTableRow implements NamedTarget, RowSource {
  private transient AbstractTable table;
  
  protected transient Object rowRef;
  
  /**
   * Both failures use code 393216, and the non-throwing getters below turn either one into a
   * fallback value.
   */
  private AbstractTable getTable() throws SQLException {
    if (this.table == null)
      throw SQLState.SQLException("Inner error for temporary row", 393216); 
    if (this.table.isClosed())
      throw SQLState.SQLException("Failed to access table " + this.table.getName() + " for it has been closed.", 393216); 
    return this.table;
  }
  
  protected AbstractTableRow(AbstractTable table) {
    this.table = table;
  }
  
  public String getTableName() {
    try {
      return getTable().getName();
    } catch (SQLException e) {
      return "a closed table";
    } 
  }
  
  public abstract Object getCurrentRow();
  
  public long getRowId() {
    return RowCodec.toLong(getCurrentRow());
  }
  
  public long getRowNumber() {
    try {
      return getTable().getRowNumber(getCurrentRow());
    } catch (SQLException e) {
      // Zero here means the table was missing or closed, not a real row number.
      return 0L;
    } 
  }
  
  public void setRowValue(Object columnNameOrIndex, Object value) throws SQLException {
    setAt(RowCodec.toLong(columnNameOrIndex), value);
  }
  
  public abstract void setAt(long position, Object value) throws SQLException;
  
  public boolean isRowDeleted() throws SQLException {
    // Deletion and value lookups pass the stored rowRef, whereas getRowId and getRowNumber use
    // getCurrentRow().
    return getTable().isDeleted(this.rowRef);
  }
  
  public Object getValue(ColumnInfo column, int columnIndex, String columnName) throws SQLException {
    return getTable().getValue(this.rowRef, column, columnIndex, columnName);
  }
}
