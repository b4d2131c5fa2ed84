/*
 * Layers uncommitted local changes over a base table cursor. Inserted rows live in addedRows under
 * temporary ids handed out from -1 downward, and changed base rows live in pendingRows under their
 * own ids. Lookups pick a list by whether an id is temporary. Row counts, condition scans and
 * relative moves splice local rows into base results, with inserted rows placed after base rows.
 * Under isolation 1, blobCache keeps the bytes of removed inserts so lookups and moves can still
 * follow them, and resets discard every local change.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * A cursor that keeps locally inserted and changed rows in memory on top of
 * the underlying table.
 *
 */
public class CachedTableCursor extends TableFetchHandler implements RowHandler {
  /**
   * Locally inserted rows.
   */
  private RowList addedRows;
  
  /**
   * Locally changed rows of the underlying table.
   */
  private RowList pendingRows; 
  
  /**
   * Maps keys of removed inserted rows to their row bytes.
   */
  private ObjectMap blobCache; 
  
  /**
   * Holds the id the next inserted row receives. Because it only decreases, any key whose id is at
   * or below it was never issued, and setDefault uses it as the past-the-end marker.
   */
  private long nextTempRowId;
  
  /**
   * Creates a buffered view of the supplied table.
   */
  CachedTableCursor(ConnectionContext ref,
      final String name, final QualifiedName catalog, final int options, final Session session) {
    super(ref, name, catalog, options, session);
    addedRows = new RowList();
    pendingRows = new RowList();
    this.blobCache = new ObjectMap();
    // temporary row ids count down from -1
    nextTempRowId = -1L;
  }
  
  /**
   * The static helper works on this cursor's own lists and temp executor, so any change it makes
   * there is seen by every later read here.
   */
  public void insertRow(final int columnIndex, final RowEntry cell) throws SQLException {
    MemoryTable.applyRowOpToStore(addedRows, pendingRows, getTempManager(), columnIndex, cell, 
        getTableDesc());
  }

  public void insertRecord(final LogEntry description) throws SQLException {
    MemoryTable.applyRowRefToStore(addedRows, pendingRows, getTempManager(), description, 
        getTableDesc());
  }
  
  public Object findValue(final byte[] row_key, final Object cacheable) throws SQLException {
    RowEntry entry;
    // Temporary ids are searched only among inserted rows and all other ids only among changed
    // base rows, so a key is never looked up in both lists.
    entry = (Encoder.isTemporary(Encoder.getId(row_key)) ? addedRows : pendingRows).findByKey(row_key);
    // Rows not held locally keep the supplied value.
    if (entry == null) {
        if (! Encoder.isTemporary(Encoder.getId(row_key))) {
          return cacheable;
        } else {
          // A temporary key missing from addedRows may be a removed insert; under isolation 1
          // handleRow stored its bytes in blobCache, and the lookup retries with them.
          if (parent.isolation == 1) {
            final byte[] cachedKey = (byte[]) blobCache.getValue(row_key);
            if (cachedKey != null) {
              return findValue(cachedKey, cacheable);
            }
          }
        }
       if (entry == null) {
         throw SQLState.SQLException("Failed to go row " + Encoder.describe(row_key) + 
             " of table " + getName(), 393216);
       }
    }
    // A row found locally is answered from its own data, wrapped with the supplied value.
    return MemoryTable.wrapRowValue(cacheable, entry.data);
  }
  
  /**
   * Returns a count of the number of rows in the table, including
   * locally inserted rows.
   *
   * @exception SQLException if a database access error occurs.
   * @return  a count of rows
   */
  public long getRowCount(final boolean cacheData) throws SQLException {
    // Changed rows already belong to the base table, so only inserted rows are added: 10 base rows
    // and 2 local inserts give 12.
    return countBaseRows(cacheData) + addedRows.size();
  }

  /**
   * Removes a locally inserted row.
   *
   * @param row_key  the key of the removed row
   * @exception SQLException if updating the cache fails
   */
  public void handleRow(final Object row_key, final LogEntry description) throws SQLException {
    final RowEntry entry;
      // Only inserted rows are removed here; a key for a base row or an already removed insert
      // finds no entry, and the call then does nothing.
      entry = addedRows.removeEntry(row_key);
      if (entry != null) {
        final StatementExecutor executor = getTempManager();
        if (executor != null) {
          executor.delete(entry.getRecordId(), entry.data, getTableDesc().charset);
        }
        if (parent.isolation == 1) {
          // Under isolation 1 the removed key stays mapped to the log entry's bytes, which
          // findValue, seekRelative and fetchValue follow instead of failing or stopping at the
          // end.
          blobCache.put(row_key, description.getBytes());
        }
      }
   }
  
  /**
   * Resets the underlying structure.
   */
  public void resetCursor() {
    super.resetCursor();
    clearPending();
  }
  
  /**
   * Does the same work as resetCursor: it resets the base cursor, then drops every local row.
   */
  public void resetAll() {
    super.resetCursor();
    clearPending();
  }
  
  /**
   * Each local row's record id is passed to cacheAdd before the lists are emptied; blobCache and
   * nextTempRowId are left unchanged, so temporary ids keep counting down across resets.
   */
  private void clearPending() {
      for (int i = 0; i < addedRows.size(); i++) {
        cacheAdd(Encoder.encodeLong(addedRows.getAt(i).getRecordId()));
      }
      addedRows.clear();
      for (int i = 0; i < pendingRows.size(); i++) {
        cacheAdd(Encoder.encodeLong(pendingRows.getAt(i).getRecordId()));
      }
      pendingRows.clear();
      // A failure while clearing the temp executor is ignored, so the reset does not throw after
      // the lists have already been emptied.
      try {
        final StatementExecutor executor;
        executor = getTempManager();
        if (executor != null) {
          executor.clear();
        }
      } catch (SQLException e) {}
  }
  
  /**
   * Delegates to MemoryTable with the base table and both local lists; scanRange below works the
   * same way.
   */
  public void handleBatch(final BaseIndex batch) throws SQLException {
    MemoryTable.refreshRowsFrom(getTable(), addedRows, pendingRows,
        getTempManager(), batch, getTableDesc());
  }

  public long scanRange(final PageCacheBase index, final long rows, final byte[] rowKey, final Object buffer, final String stored_query) throws SQLException {
    return MemoryTable.seekRowIn(this, getTable(), addedRows, pendingRows,
     getTempManager(), index, rows, rowKey, buffer, stored_query);
  }
  
  
  /**
   * Calls the superclass count directly, because getRowCount is overridden here and adds addedRows
   * on top of this value.
   */
  protected long countBaseRows(final boolean cacheData) throws SQLException {
    return super.getRowCount(cacheData);
  }
  
  protected boolean isPendingEmpty() {
    return (pendingRows.size() == 0 && addedRows.size() == 0);
  }
  
  /**
   * Intersects the rows selected by each condition, including local rows.
   */
  protected AbstractCursorBase createCursorWithParams(final StateBuffer buffer,
      final Object[] items, int[] selectables) throws SQLException {
    // With no local changes the base implementation returns the same rows, so the merging below is
    // skipped.
    if (isPendingEmpty()) {
      return super.createCursorWithParams(buffer, items, selectables);
    }
    // The first selected condition supplies the starting row set, the group used in every join
    // step and the final row limit.
    final Condition first = (Condition) items[selectables[0]];
    ValueSource datasource;
    datasource = selectRows(buffer, first);
    int group = first.group;
    // Stops as soon as the set is empty, since further conditions can only narrow it. Example:
    // selectables {2, 0} starts from items[2] and then narrows by items[0].
    for (int i = 1; i < selectables.length && datasource.count() != 0L; i++) {
      datasource = joinStep(group, buffer, datasource, 
          (Condition) items[selectables[i]]);
    }
    return datasource.toResult(first.limit);
  }

  /**
   * Narrows the rows by another condition; small sets are filtered row by row.
   */
  private final ValueSource joinStep(final int group,
      final StateBuffer buffer, ValueSource datasource, 
      final Condition condition) throws SQLException {
    String stored_query = null;
    // Above 8 rows, the condition's own row set is selected and joined in one step; at 8 or fewer,
    // each row is fetched and tested. Example: 20 rows are joined and 5 rows are filtered.
    // stored_query stays null in both branches.
    if (datasource.count() > 8L) {
        final ValueSource buf = selectRows(buffer, condition);
        datasource = QueryCompiler.joinStringExpressions(stored_query, group, datasource, buf);
    } else {
        final ObjectArrayList matched = 
            filterRows(buffer, datasource, condition);
        datasource = new ResultSource(stored_query, matched, datasource.type);
    }
    return datasource;
  }
  
  private ObjectArrayList
      filterRows(final StateBuffer buffer, final ValueSource datasource, 
          final Condition condition) throws SQLException {
    final ObjectArrayList matched = new ObjectArrayList((int) datasource.count());
    final ByteCursor holder = new ByteCursor();
    datasource.start(holder);
    while (datasource.next(holder)) {
        // Each row is fetched alone into buffer; rows marked deleted are skipped before the
        // filter runs.
        final boolean found  = fetchValue((byte[]) datasource.value(holder), buffer, 1);
        // A row is kept only if it loaded, is not marked deleted and satisfies the condition; its
        // key, not the buffer, is collected.
        if (found && !getTable().isDeleted(buffer) &&
            AbstractTable.matches(condition, getTableDesc(), name)) {
          matched.add(datasource.value(holder));
        }
    }
    return matched;
  }

  protected ValueSource selectRows(final StateBuffer buffer, 
      final Condition where) throws SQLException {
    // The superclass returns base rows only, and mergePending then adds, drops or moves rows to
    // reflect local changes. The table name is passed as the query name.
    return mergePending(super.createCursor(buffer, where), buffer, where, name);
  }
  
  /** AbstractCursor's name for selectRows (the rows of a condition, local rows included). */
  protected ValueSource createCursor(final StateBuffer buffer, final Condition where) throws SQLException {
    // Overrides the base createCursor so that callers going through it also see local rows;
    // selectRows calls super.createCursor, which avoids recursing back here.
    return selectRows(buffer, where);
  }

  /**
   * Overlays the local row modifications on top of values read from
   * the underlying table. Rows inserted locally are appended to the end
   * of the list of values.
   *
   * @param rowValues  values from the underlying table
   * @exception SQLException if a database access error occurs
   */
  protected ValueSource mergePending(ValueSource rowValues, 
      final StateBuffer searchBuf, final Condition where, final String stored_query) throws SQLException {
    // Returned unchanged when there are no added rows and no changed rows (a changed row may
    // match where the base values have none).
    if (((pendingRows.size() == 0) && (addedRows.size() == 0))) {
      return rowValues;
    }
    // searchBuf holds one row, at index 0, which each putAt below replaces before the condition is
    // tested.
    searchBuf.setCount(0);
    searchBuf.setPosition(1);
    final ObjectArrayList matched = new ObjectArrayList(16);
    final IntList removed_indices = new IntList();
    final ObjectArrayList prepend = new ObjectArrayList(16);
    if (pendingRows.size() > 0) {
      ArraySlice baseSlice = null;
      // A ResultSource exposes its base keys directly; other sources are first copied into matched
      // so that indexOf can search them.
      if (rowValues instanceof ResultSource) {
        baseSlice = ((ResultSource) rowValues).getBaseTable();
      } else {
        rowValues.fill(matched);
        baseSlice = matched.asSlice();
      }
      for (int i = 0; i < pendingRows.size(); i++) {
           final RowEntry entry = pendingRows.getAt(i);
           // found_i is the changed row's position among the base keys, or negative when the base
           // scan did not return that row.
           final int found_i = baseSlice.indexOf(Encoder.encodeLong(entry.getRecordId()));
           // A removed row is dropped. Otherwise the changed row is retested: it is put at the
           // front if it now matches but was absent, dropped if it no longer matches but was
           // present, and left alone in the other two cases.
           if (getTable().isRemoved(entry.data)) {
              if (found_i >= 0) {
                removed_indices.add(found_i);
              }
           } else {
              searchBuf.putAt(0, entry);
              if (AbstractTable.matches(where, getTableDesc(), stored_query)) {
                 if (found_i < 0) {
                    prepend.add(Encoder.encodeLong(entry.getRecordId()));
                 }
              } else {
                 if (found_i >= 0) {
                      removed_indices.add(found_i);
                  }
             }
          }
      }
      // With no removals, no additions and no inserted rows, the base result is still correct and
      // is returned as is.
      if (removed_indices.size() == 0 && prepend.size() == 0 && addedRows.size() == 0)
            return rowValues;
      // On the ResultSource path matched is still empty here, so the base keys are copied now,
      // before they are edited.
      if (matched.size() == 0) rowValues.fill(matched);
      if (removed_indices.size() > 0) {
        // Indices are removed from highest to lowest so that earlier removals do not shift later
        // ones. Example: dropping {1, 3} from [a, b, c, d] removes d and then b, giving [a, c];
        // ascending order would leave index 3 out of range.
        removed_indices.sort();
        for (int i = removed_indices.size() - 1; i >= 0; i--) {
            matched.removeIndex(removed_indices.get(i));
        }
      }
      if (prepend.size() > 0) {
          // Changed rows that newly match go ahead of all base rows.
          matched.insertAll(0, prepend);
      }
    } else {
       rowValues.fill(matched);
    }
    if (addedRows.size() > 0) {
      for (int i = 0; i < addedRows.size(); i++) {
           final RowEntry added = addedRows.getAt(i);
           // Inserted rows that are not removed and that match the condition are appended after
           // the base and changed rows, keyed by their temporary id.
           if (! getTable().isRemoved(added.data)) {
              searchBuf.putAt(0, added);
              if (AbstractTable.matches(where, getTableDesc(), stored_query)) {
                matched.add(Encoder.encodeLong(added.getRecordId()));
              }
          }
      }
    }
    return new ResultSource(rowValues.name, matched, rowValues.type); // The mixture of local rows and normal rows.
  }
  
  public long nextTempRowId() throws SQLException {
    // Uses a post-decrement: the first call returns -1 and leaves -2, and the next call returns
    // -2.
    return nextTempRowId--;
  }
  
  protected void setDefault(final StateBuffer buf) throws SQLException {
    // Leaves the buffer on the key of the next unissued id with no rows loaded; seekRelative and
    // fetchValue read that key as past the last row.
    buf.putAt(0, Encoder.encodeLong(nextTempRowId));
    buf.setCount(0);
    buf.setPosition(0);
  }
  
  /**
   * Moves the buffer by a relative number of rows, including locally
   * inserted rows.
   * 
   * @throws SQLException
   */
  protected boolean seekRelative(final StateBuffer pbuf, final long rows) throws SQLException {
    // getCount is the current index within the loaded rows, and getPosition is how many rows are
    // loaded. Example: with 5 rows loaded and index 1, a move of +2 gives offset 3, which stays
    // inside the buffer.
    long offset = rows + pbuf.getCount();
    if (offset >= 0L && offset < pbuf.getPosition()) {
      pbuf.setCount((int) offset);
      pbuf.getValueAt(pbuf.getCount());
      return true;
    }
    Object rowKey;
    long rowId;
    // Forward moves start from the last loaded key, with offset reduced to the distance beyond it.
    // Example: with 5 rows loaded and index 1, a move of +6 gives offset 7, then 7 - 4 = 3 steps
    // past the last loaded row.
    if (offset > 0L) {
        if (pbuf.getPosition() > 0) {
          offset -= (long) (pbuf.getPosition() - 1);
          rowKey = pbuf.getValueAt(pbuf.getPosition() - 1);
        } else {
          rowKey = pbuf.getValueAt(0);
        }
        rowId = Encoder.getId(rowKey);
        // The cursor is already parked past the end, so there is no row further on.
        if (rowId == nextTempRowId) {
          setDefault(pbuf);
          return false;
        }
        if (rowId >= 0) {
           // Base rows are stepped one key at a time; when the base table ends, the steps still
           // left count into addedRows. Example: 3 steps from the second-to-last base key reach
           // the last key, then hit the end with offset 2, giving addedRows[1].
           for (; offset > 0L; offset--) {
             rowKey = encodeValue(rowKey, 1L);
             if (rowKey == getDefaultValue()) break;
           }
           if (rowKey == getDefaultValue()) {
             if (offset > addedRows.size()) {
               setDefault(pbuf);
               return false;
             }
              rowKey = Encoder.encodeLong(addedRows.getAt(offset - 1L).getRecordId());
           }
       } else {
          // An inserted row moves by index within addedRows; moving past the last one parks the
          // cursor at the end.
          final int index = addedRows.indexOf(ValueConverter.toKey(rowId));
          if (index >= 0) {
            if (offset + index >= addedRows.size()) {
              setDefault(pbuf);
              return false;
            }
            rowKey = Encoder.encodeLong(addedRows.getAt(offset + index).getRecordId());
          } else {
            boolean deleted = true;
            if (parent.isolation == 1) {
              // A removed insert is not in addedRows. Temporary ids count down, so under isolation
              // 1 the key whose id is offset further down is looked up in blobCache.
              byte[] targetKey = Encoder.encodeLong(Encoder.getId(rowKey) - offset);
              rowKey = (byte[]) blobCache.getValue(targetKey);
              if (rowKey != null) {
                deleted = false;
              }
            }
            if (deleted) {
              setDefault(pbuf);
              return false;
            }
         }
       }
    } else {
        // Backward and zero moves are taken relative to the key at index 0.
        rowKey = pbuf.getValueAt(0);
        rowId = Encoder.getId(rowKey);
        if (rowId < 0) { // inserted row
            // Example: at addedRows[1] with current index 0, a move of -3 gives offset -3 + 1 =
            // -2, so the move leaves the inserted rows. The last base key uses one step, leaving
            // -1, and the base step below lands on the second-to-last base key.
            final int index = addedRows.indexOf(ValueConverter.toKey(rowId));
            if (index >= 0) {
               offset += (long) index;
               if (offset >= 0L) {
                  rowKey = Encoder.encodeLong(addedRows.getAt(offset).getRecordId());
               } else {
                  rowKey = encodeValue(getDefaultValue(), -1L);
                  // If there is no base key before the inserted rows, the cursor parks on the
                  // empty marker.
                  if (rowKey == getEmptyValue()) {
                      setEmpty(pbuf);
                      return false;
                  }
                  offset++;
               }
            } else {
              boolean deleted = true;
              if (parent.isolation == 1) {
                byte[] targetKey = Encoder.encodeLong(Encoder.getId(rowKey) - offset);
                rowKey = (byte[]) blobCache.getValue(targetKey);
                if (rowKey != null) {
                  deleted = false;
                }
              }
              if (deleted) { 
                rowKey = encodeValue(getDefaultValue(), -1L);
              }
              if (rowKey == getEmptyValue()) {
                  setEmpty(pbuf);
                  return false;
              }
              offset++;
           }
        }
       // Base keys are then moved by the remaining offset; running off the start parks the cursor
       // on the empty marker.
       if (Encoder.getId(rowKey) > 0L) {
         rowKey = encodeValue(rowKey, offset);
         if (rowKey == getEmptyValue()) {
             setEmpty(pbuf);
             return false;
         }
       }
    }
    // The resolved key is loaded with a full buffer of rows, so later small moves can stay inside
    // the buffer.
    return fetchValue(rowKey, pbuf, pbuf.getSize());
  }
  
  /**
   * Removes rows changed locally from the buffer.
   * 
   * @throws SQLException
   */
  protected void removeDeleted(final StateBuffer buf) throws SQLException {
        // Only pendingRows is passed; fetchValue appends inserted rows after this runs.
        MemoryTable.fillFromRows(pendingRows, buf);
  }
  
  /**
   * Loads rows starting at the given row key into the buffer.
   *
   * @return true when at least one row was loaded
   */
  protected boolean fetchValue(Object rowKey, final StateBuffer pbuf, final int fetchSize) throws SQLException {
    final byte[] cachedKey;
    long rowId = Encoder.getId(rowKey);
    // Empty and past-the-end markers load nothing. Example: after two inserts nextTempRowId is -3,
    // so keys with id -3 or below were never issued.
    if (rowKey == getEmptyValue()) {
      setEmpty(pbuf);
      return false;
    }
    if (rowId <= nextTempRowId) {
      setDefault(pbuf);
      return false;
    }
    if (rowId >= 0L) {
       super.fetchValue(rowKey, pbuf, fetchSize);
       // Changed base rows are processed only when the base fetch returned at least one row.
       if (pbuf.getPosition() > 0) {
          removeDeleted(pbuf);
       }
       // Fill the rest of the buffer with locally inserted rows.
       if (fetchSize > pbuf.getPosition()) {
          int addCount = fetchSize - pbuf.getPosition();
          // Example: fetchSize 10 with 7 base rows loaded and 5 inserted rows appends addedRows[0]
          // to addedRows[2].
          if (addCount > addedRows.size()) {
             addCount = addedRows.size();
          }
          for (int i = 0; i < addCount; i++) {
             RowEntry chunk = addedRows.getAt(i);
             RowEntry entry = addedRows.getAt(i);
             pbuf.setEntry(pbuf.getPosition(), entry);
             pbuf.flush();
          }
        }
    } else {
            final int ni = addedRows.indexOf(ValueConverter.toKey(rowId));
            // A temporary key that is not among the inserted rows is followed through blobCache
            // under isolation 1; otherwise it is treated as past the end.
            if (ni < 0) { 
              if (parent.isolation == 1) {
                cachedKey = (byte[]) blobCache.getValue(rowKey);
                if (cachedKey != null)
                    return fetchValue(cachedKey, pbuf, fetchSize);
              }
              setDefault(pbuf);
              return false;
            }
   
            // The buffer is cleared and sized for fetchSize rows, then filled from addedRows
            // starting at index ni.
            pbuf.setCount(0);
            pbuf.setPosition(0);
            pbuf.swap(0, fetchSize);
            int cnt = fetchSize;
            // Example: with 5 inserted rows, ni 3 and fetchSize 10, only addedRows[3] and
            // addedRows[4] are loaded.
            if (cnt > addedRows.size() - ni) {
               cnt = addedRows.size() - ni;
            }
            for (int i = 0; i < cnt; i++) {
                RowEntry chunk = addedRows.getAt(ni + i);
               pbuf.setEntry(pbuf.getPosition(), chunk);
               pbuf.flush();
            }
    }
    return (pbuf.getPosition() > 0);
  }
}
