/*
 * Holds a query result in memory as a list of Object[] rows and serves it through the ResultSet
 * API. cursorPosition and currentRow move together in moveToRelative, with Integer.MIN_VALUE in
 * currentRow marking the insert row; absolute and deleteRow both end in moveToRelative. The
 * named-cursor constructor sets CONCUR_UPDATABLE, which insertRow and deleteRow require, and those
 * methods and updateRow change dataStore and the current row directly. The set is written through
 * Java serialization or writeTo, and read back through readObject or the byte-array constructor,
 * all in one field order.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Container;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.global.BufferWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Statement;

public class UpdatableResultSet extends AbstractResultSet
  implements Container, BufferWritable
{
  /**
   * Stays null unless the named-cursor, copy or reading path sets it. getCursorName throws when it
   * is null, and getTableName returns it.
   */
  private String cursorName;
  private String encoding = null;
  private static final long serialVersion = 3L;

  protected int getCachedRowCount()
  {
    return this.dataStore.size();
  }

  public String getCursorName()
    throws SQLException
  {
    if (this.cursorName == null) {
      throw SQLState.SQLException("That CONCUR_READ_ONLY resultSet hasn't cursorName.", 393216);
    }

    return this.cursorName;
  }

  public void insertRow()
    throws SQLException
  {
    // CONCUR_UPDATABLE is set by the named-cursor constructor.
    if (getConcurrency() != CONCUR_UPDATABLE)
    {
      throw SQLState.SQLException("Can't call ResultSet.insertRow() because it is not updatable.", 139264);
    }

    // insertRow works only on the insert row, which is marked by currentRow equal to
    // Integer.MIN_VALUE.
    if (this.currentRow != Integer.MIN_VALUE) {
      throw SQLState.SQLException("ResultSet.insertRow() called when not on the insert row.", 139264);
    }

    // The new row is appended at the end of dataStore, so it becomes the last row.
    this.dataStore.add(ArrayUtils.copyOf(this.updatedValues));
  }

  public void deleteRow()
    throws SQLException
  {
    if (getConcurrency() != CONCUR_UPDATABLE)
    {
      throw SQLState.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.", 139264);
    }

    // A negative row means the cursor is before the first row.
    int row = checkNotInsertRow();
    if (row < 0) {
      throw SQLState.SQLException("ResultSet.deleteRow() called when not on a row.", 139264);
    }
    this.dataStore.removeIndex(row);
    clearWarnings();
    // Re-reads at the same cursorPosition, which now holds the following row. Example: with 3
    // rows, deleting index 2 leaves 2 rows, so position 2 moves after the last row and false is
    // returned.
    moveToRelative(0);
  }

  public void refreshRow()
    throws SQLException
  {
    if (this.currentRow == Integer.MIN_VALUE) {
      throw SQLState.SQLException("ResultSet.refreshRow() called when on the insert row.", 139264);
    }

    reloadRow();
  }

  public void updateRow()
    throws SQLException
  {
    // Does nothing unless a column has been updated. checkNotInsertRow is called only for its
    // throw on the insert row.
    if (!this.dirty) return;
    checkNotInsertRow();
    try {
      // Each flagged value is moved into the current row, and its flag and pending value are
      // cleared.
      for (int c = 0; c < this.updatedFlags.length; c++) {
        if (!this.updatedFlags[c]) continue;
        this.currentRowData[c] = this.updatedValues[c];
        this.updatedFlags[c] = false;
        this.updatedValues[c] = null;
      }
    }
    catch (NullPointerException e) {
      throw SQLState.SQLException("Can't call ResultSet.updateRow() because it is not updatable.", 139264);
    }

    this.dirty = false;
  }

  private int checkNotInsertRow()
    throws SQLException
  {
    if (this.currentRow == Integer.MIN_VALUE) {
      throw SQLState.SQLException("ResultSet.refreshRow(), ResultSet.deleteRow(), and ResultSet.updateRow() can't be called when on the insert row.", 139264);
    }

    return this.currentRow;
  }

  public boolean isAfterLast()
    throws SQLException
  {
    // A position of -1 before the first row gives false, even for an empty set.
    return this.currentRow >= this.dataStore.size();
  }

  public boolean isLast()
    throws SQLException
  {
    // Rules out both -1 and the insert-row marker.
    if (this.currentRow < 0) return false;
    return this.currentRow == this.dataStore.size() - 1;
  }

  public byte getTypeCode()
  {
    return 73;
  }

  public void setStatement(Statement stmt) {
    this.statement = stmt;
  }

  public int countRows(boolean reset)
    throws SQLException
  {
    // reset is ignored, and the stored row count is returned.
    return this.dataStore.size();
  }

  public int getFetchSize() throws SQLException {
    // Reports the number of rows held, not a set fetch size.
    return this.dataStore.size();
  }

  public String getEncoding() {
    return this.encoding;
  }
  protected ColumnMeta[] toColumns(Object[] objs) {
    // The cast throws ClassCastException unless objs is really a ColumnMeta[].
    return (ColumnMeta[])objs;
  }

  public UpdatableResultSet(ColumnMeta[] columnMetas, AbstractValueList object_list, String encoding)
  {
    this.encoding = encoding;
    initialize(columnMetas, object_list);
  }

  public UpdatableResultSet(String cursorName, ColumnMeta[] columnMetas, AbstractValueList object_list) {
    // The encoding is fixed to UTF-8 here.
    this(columnMetas, object_list, "UTF-8");
    this.cursorName = cursorName;
    setConcurrency(CONCUR_UPDATABLE);
  }

  public UpdatableResultSet(UpdatableResultSet originalRs) {
    this(originalRs.columnInfos, originalRs.dataStore, originalRs.getEncoding());
    // The cursor name and concurrency are carried over from the original.
    this.cursorName = originalRs.cursorName;
    setConcurrency(originalRs.getConcurrency());
  }

  public Object clone()
  {
    Object obj = null;
    // cursorName is not carried over, so getCursorName on the clone throws. The clone and the
    // original share one columnIndexMap.
    obj = new UpdatableResultSet(this.columnInfos, this.dataStore, this.encoding);

    ((UpdatableResultSet)obj).columnIndexMap = this.columnIndexMap;
    return obj;
  }

  public void close()
    throws SQLException
  {
    // After close, methods that reach dataStore or columnInfos fail with a NullPointerException,
    // which writeTo reports as a closed set.
    this.closed = true;

    this.rowValues = null;

    this.dataStore = null;
    this.columnInfos = null;

    this.columnIndexMap = null;

    this.warnings = null;
  }

  private void writeExternalData(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      // Order: cursor name, type, encoding, column count, columns, row count, then each row cell
      // by cell. readExternalData reads the fields back in this order.
      out.writeObject(this.cursorName);

      switch (getType()) {
      // TYPE_SCROLL_SENSITIVE is stored as TYPE_SCROLL_INSENSITIVE.
      case TYPE_SCROLL_SENSITIVE:
        out.writeInt(TYPE_SCROLL_INSENSITIVE);
        break;
      default:
        out.writeInt(getType());
      }

      out.writeObject(getEncoding());

      // A null columnInfos writes zero columns.
      int noColumns = this.columnInfos == null ? 0 : this.columnInfos.length;

      out.writeInt(noColumns);
      for (int i = 0; i < noColumns; i++)
        out.writeObject(this.columnInfos[i]);
      int noRows;
      Object[] rowData;
      noRows = this.dataStore == null ? 0 : this.dataStore.size();

      out.writeInt(noRows);

      for (int row = 0; row < noRows; row++) {
        rowData = (Object[])this.dataStore.get2(row);

        if (rowData == null) {
          for (int col = 0; col < noColumns; col++)
            out.writeObject(null);
        }
        else
        {
          // Each row is written as exactly noColumns cells. Example: with 3 columns, a row of 2 is
          // written with one null added, and a row of 4 is cut to its first 3.
          if (rowData.length < noColumns) {
            for (int col = 0; col < rowData.length; col++)
              out.writeObject(rowData[col]);
            for (int col = rowData.length; col < noColumns; col++)
              out.writeObject(null);
          }
          else {
            for (int col = 0; col < noColumns; col++)
              out.writeObject(rowData[col]);
          }
        }
      }
    } catch (NullPointerException e) {
      // Both failures are reported as an IOException carrying the message.
      throw new IOException(e.getMessage());
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Reading starts at the cursor name, right after the tag byte, which this constructor does not
   * read.
   */
  public UpdatableResultSet(byte[] array, ByteCursor c) throws SQLException {
    this.cursorName = ByteArrayBuffer.readString(array, c);

    // The stored type is read to keep c in step, then replaced by TYPE_SCROLL_INSENSITIVE.
    setType(ByteArrayBuffer.readInt(array, c));
    setType(TYPE_SCROLL_INSENSITIVE);
    this.encoding = ByteArrayBuffer.readString(array, c);
    int noCols = ByteArrayBuffer.readInt(array, c);

    ColumnMeta[] metas = new ColumnMeta[noCols];

    for (int col = 0; col < metas.length; col++) {
      metas[col] = ((ColumnMeta)ValueSerializer.readValue(array, c));
    }

    int noRows = ByteArrayBuffer.readInt(array, c);
    AbstractValueList v = new ObjectArrayList(noRows);
    for (int j = 0; j < noRows; j++) {
      // Every row gets exactly noCols cells, matching how writeTo pads or cuts rows.
      Object[] row = new Object[noCols];
      for (int col = 0; col < noCols; col++)
        row[col] = ValueSerializer.readValue(array, c);
      v.add(row);
    }

    initialize(metas, v);
  }

  public void writeTo(ByteArrayBuffer out)
    throws SQLException
  {
    // This tag must match getTypeCode.
    out.writeByte((byte) 73);

    try
    {
      // Same field order as writeExternalData, with ValueSerializer in place of Java
      // serialization.
      ByteArrayBuffer.writeString(out, this.cursorName);

      switch (getType()) {
      case TYPE_SCROLL_SENSITIVE:
        out.writeInt(TYPE_SCROLL_INSENSITIVE);
        break;
      default:
        out.writeInt(getType());
      }

      ByteArrayBuffer.writeString(out, getEncoding());

      int noColumns = this.columnInfos == null ? 0 : this.columnInfos.length;

      out.writeInt(noColumns);
      for (int i = 0; i < noColumns; i++) {
        ValueSerializer.writeValue(out, this.columnInfos[i]);
      }
      int noRows;  
      Object[] rowData;
      noRows = this.dataStore == null ? 0 : this.dataStore.size();

      out.writeInt(noRows);

      for (int row = 0; row < noRows; row++) {
        rowData = (Object[])this.dataStore.get2(row);

        if (rowData == null) {
          for (int col = 0; col < noColumns; col++)
            ValueSerializer.writeValue(out, (Object) null);
        }
        else
        {
          if (rowData.length < noColumns) {
            for (int col = 0; col < rowData.length; col++)
              ValueSerializer.writeValue(out, rowData[col]);
            for (int col = rowData.length; col < noColumns; col++)
              ValueSerializer.writeValue(out, (Object) null);
          }
          else {
            for (int col = 0; col < noColumns; col++)
              ValueSerializer.writeValue(out, rowData[col]);
          }
        }
      }
    }
    catch (NullPointerException e)
    {
      // A set cleared by close reaches here through its null fields.
      throw SQLState.SQLException("ResultSet is closed.", 139264);
    }
  }

  /** The serialization hooks (a remote query's result goes over the wire this way). */
  private void writeObject(ObjectOutputStream out) throws IOException {
    writeExternalData(out);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      readExternalData(in);
    } catch (SQLException e) {
      // An SQLException from reading is wrapped, since readObject may only throw IOException or
      // ClassNotFoundException.
      throw new IOException(e.getMessage());
    }
  }

  private void readExternalData(ObjectInputStream in)
    throws SQLException, IOException, ClassNotFoundException
  {
    this.cursorName = ((String)in.readObject());
    setType(in.readInt());
    setType(TYPE_SCROLL_INSENSITIVE);
    this.encoding = ((String)in.readObject());
    int noColumns = in.readInt();

    this.columnInfos = new ColumnMeta[noColumns];
    // rowValues refers to the same array as columnInfos, so it sees the metas as they are filled
    // in.
    this.rowValues = this.columnInfos;
    for (int i = 0; i < noColumns; i++) {
      this.columnInfos[i] = ((ColumnMeta)in.readObject());
    }

    int noRows = in.readInt();
    this.dataStore = new ObjectArrayList(noRows);
    for (int i = 0; i < noRows; i++) {
      Object[] row = new Object[noColumns];
      for (int col = 0; col < noColumns; col++)
        row[col] = in.readObject();
      this.dataStore.add(row);
    }
    // Sets read from a stream are read-only, so they cannot be updated. Positions start
    // before the first row.
    setConcurrency(CONCUR_READ_ONLY);

    this.fetchSize = 1000;
    this.cursorPosition = -1;
    this.currentRow = -1;
    this.savedRow = -1;
    // The lookup is built only after all metas have been read.
    this.columnIndexMap = ColumnMeta.buildLookup(this.columnInfos);
  }

  protected synchronized boolean moveToRelative(int rows)
    throws SQLException
  {
    checkNotClosed();

    // Example: with 3 rows and cursorPosition 1, moving by 2 gives 3, so the cursor goes after the
    // last row and false is returned.
    this.cursorPosition += rows;

    if ((this.cursorPosition < 0) || (this.cursorPosition >= this.dataStore.size())) {
      if (this.cursorPosition < 0) moveBeforeFirst(); else
        moveAfterLast();
      return false;
    }

    this.currentRowData = 
      ((Object[])this.dataStore.get2(this.cursorPosition));
    // the row index follows the cursor (moveBeforeFirst/moveAfterLast set both)
    this.currentRow = this.cursorPosition;

    return true;
  }

  public boolean rowUpdated()
    throws SQLException
  {
    return false;
  }

  public boolean rowInserted() throws SQLException {
    return false;
  }

  public boolean rowDeleted() throws SQLException {
    return false;
  }

  public boolean absolute(int row)
    throws SQLException
  {
    // Row 1 is the first row, and 0 is rejected.
    if (this.resultSetType == TYPE_FORWARD_ONLY)
    {
      throw SQLState.SQLException("Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.", 139264);
    }

    if (row == 0) {
      throw SQLState.SQLException("Row is 0 in ResultSet.absolute(int row).", 139264);
    }

    clearWarnings();

    resetMoveState();

    int destRow = 0;

    if (row > 0)
      destRow = row - 1;
    else {
      // A negative row counts from the end. Example: with 5 rows, -1 gives index 4, the last row,
      // and -6 gives -1, before the first row.
      destRow = countRows(true) + row;
    }

    if ((destRow < 0) || (destRow >= this.dataStore.size())) {
      if (destRow < 0) moveBeforeFirst(); else
        moveAfterLast();
      return false;
    }

    // When the target lies behind the cursor and nearer the start than the cursor, the cursor goes
    // before the first row first. Example: position 9 and target 2 meet this test, since 2 < 7.
    // The relative move then uses the new cursorPosition.
    if ((destRow < this.cursorPosition) && (destRow < this.cursorPosition - destRow)) {
      moveBeforeFirst();
    }

    return moveToRelative(destRow - this.cursorPosition);
  }

  // The names the base classes give these steps.

  protected int getRowCount2() {
    return getCachedRowCount();
  }

  protected ColumnMeta[] createColumnArray(Object[] columnValues) {
    return toColumns(columnValues);
  }

  public int readBlock(boolean reset) throws SQLException {
    return countRows(reset);
  }

  protected boolean fetchRelative(int skip) throws SQLException {
    return moveToRelative(skip);
  }

  protected void moveBeforeFirst() throws SQLException {
    resetToBeforeFirst();
  }

  protected void moveAfterLast() throws SQLException {
    resetToAfterLast();
  }

  /** Drops pending column updates (and leaves the insert row) before a move. */
  protected void resetMoveState() throws SQLException {
    clearRowState();
  }

  /** Reads the current row again from the rows; pending column updates are dropped. */
  protected void reloadRow() throws SQLException {
    checkNotClosed();
    clearUpdateState();
    // Outside the rows, currentRowData is left as it was.
    if (this.cursorPosition >= 0 && this.cursorPosition < this.dataStore.size())
      this.currentRowData = (Object[]) this.dataStore.get2(this.cursorPosition);
  }

  /** The cursor name stands for the table name here, as in CachedResultSet. */
  public String getTableName() {
    return this.cursorName;
  }

  protected void setType(int type) {
    setResultSetType(type);
  }
}
