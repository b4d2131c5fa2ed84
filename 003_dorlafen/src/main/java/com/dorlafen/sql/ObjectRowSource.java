package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Rows live in one ObjectArrayList that may be shared with other holders. The synchronized
 * mutators copy it first while the shared flag is set.
 */
public class ObjectRowSource extends AbstractRowSource {

  private transient com.dorlafen.global.ObjectArrayList rowStore;

  /**
   * Construct a row source with the given row set and the specified read-only
   * status.
   * @param rows the row store
   * @param isReadOnly {@code true} if the row source is read-only;
   * {@code false} otherwise
   */
  public ObjectRowSource(com.dorlafen.global.ObjectArrayList rows, boolean isReadOnly, int implicitMatch) {
    super(isReadOnly, implicitMatch);
    rowStore = rows;
  }

  public long getSize() {
    return rowStore.size();
  }
  
  /**
   * Add a long to this row source. The long is converted to a row and the row
   * preserved.
   *
   * @param value the value to add
   */
  public void addLong(long value) {
    // Goes through addRow, so the shared check and the lock apply.
    addRow(com.dorlafen.global.ValueConverter.fromLong(value));
  }

  /**
   * Add a new row to this row source.
   *
   * @param row the row to add to this row source
   */
  public synchronized void addRow(Object row) {
    // Copy on write: the list is duplicated before the first change so holders of the old list do
    // not see it. The flag is then cleared, so later changes skip the copy.
    if (shared) {
      rowStore = new com.dorlafen.global.ObjectArrayList(rowStore);
      shared = false;
    }
    rowStore.add(row);
  }
  
  /**
   * Remove the row at the given position from this row source.
   *
   * @param value the position of the row to remove
   */
  public synchronized void addInt(int value) {
    // Removes the row at position value, after the same copy step as addRow.
    if (shared) {
      rowStore = new com.dorlafen.global.ObjectArrayList(rowStore);
      shared = false;
    }
    rowStore.removeIndex(value);
  }
  
  /**
   * Replace a row at the the specified position.
   *
   * @param position the index at which the specified row is to be stored
   * @param row the new row to store in the this table
   */
  public synchronized void insertAt(int position, Object row) {
    // Stores the row at position through replace, after the same copy step as addRow.
    if (shared) {
      rowStore = new com.dorlafen.global.ObjectArrayList(rowStore);
      shared = false;
    }
    rowStore.replace(position, row);
  }
  
  /**
   * Return the byte key on the key at the given position
   *
   * @param positionKey the position of the key in the array
   * @return the byte array as a key
   */
  protected byte[] byteValueAt(long positionKey) {
    return Encoder.encodeBytes(rowStore.getAt(positionKey));
  }

  /**
   * Return the value at the given position as a long.
   *
   * @param position the position to convert to a long
   * @return the long value at that position
   */
  protected long longValueAt(long position) {
	    return Encoder.toLong(rowStore.getAt(position));
  }

  protected long getValue(long position) {
    return longValueAt(position);
  }

  /**
   * Return an intersection of the two row sources
   *
   * @param src1 the first row source
   * @param src2 the second row source
   * @return an intersection of the two row sources
   * @throws SQLException if a database access error occurs
   */
  public final static ObjectRowSource merge(ObjectRowSource src1, ObjectRowSource src2) throws SQLException {
    // The result is a new, writable source over the common rows, and it takes its mode from src1
    // only.
    return new ObjectRowSource(com.dorlafen.global.ObjectArrayList.intersection(src1.rowStore,
     src2.rowStore), false,
     src1.columnType);
  }

  /**
   * Add the bytes of the supplied codec to the row store
   *
   * @param listener the codec whose bytes are added
   */
  protected void setListener(AbstractValueCodec listener) {

    addRow(listener.toBytes());
  }

  /**
   * Add the current value of the given cursor to the row store.
   *
   * @param cursor the cursor providing the value to add
   * @throws SQLException if a database error occurs
   */
  protected void addFromCursor(DatabaseMetaBase cursor) throws SQLException {
    addRow(cursor.getCurrentValue());
  }

  /**
   * Return the sorted rows of the row store together with their original
   * positions.
   *
   * @return a two-element array containing the sorted rows and their
   * original positions
   * @throws SQLException if a database access error occurs
   */
  protected Object[] fetchRow() throws SQLException {
    // Example: rows [c, a, b] sort to [a, b, c] with positions [1, 2, 0], so each sorted entry
    // still knows where it came from.
    Object[] values = rowStore.toArray();
    int[] positions = new int[values.length];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = i;
    }
    com.dorlafen.global.ArrayUtils.sortParallel(values, positions, 0, values.length, null);
    return new Object[] {values, positions};
  }

  /**
   * Look up the current value of the cursor in the array returned by
   * {@link #fetchRow} and return its original position.
   *
   * @param values the array returned by {@link #fetchRow}
   * @param cursor the cursor providing the value to look up
   * @return the original position of the value, or a negative value if it
   * is not found
   * @throws SQLException if a database error occurs
   */
  protected int applyRow(Object[] values, DatabaseMetaBase cursor) throws
      SQLException {
    // values must be the two-element array from fetchRow, whose first element is sorted; the
    // binary search relies on that order. A negative search result is returned as is, so callers
    // test for a negative value to detect a miss.
    Object[] uniqueValues = (Object[]) values[0];
    int[] positions = (int[]) values[1];
    // get the index at this row
    int key = com.dorlafen.global.ArrayUtils.binarySearch(uniqueValues, 0, uniqueValues.length,
                                         cursor.getCurrentValue(), null);
    // get and return the position
    return (key >= 0) ? positions[key] : key;
  }

}
