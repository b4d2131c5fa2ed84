package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Provides a table implementation that keeps temporary and changed rows
 * in memory on top of the base table.
 */
public class MemoryTable extends CachedTable implements RowHandler {

	/** Temporary rows. */
    private RowList primaryRows = new RowList();

	/** Non-temporary rows that were changed. */
    private RowList secondaryRows = new RowList();

	/**
	 * Maps temporary row ids to the row ids recorded in the log for them.
	 */
	private com.dorlafen.global.LongMap rowIdMap = new com.dorlafen.global.LongMap(16);

	/**
	 * Temporary row ids are negative and handed out downwards, so this counter always holds the
	 * next unassigned id, which is lower than any id issued so far. Cursors parked on this value
	 * are treated as past the end of the temporary rows.
	 */
	private long tempRowIdCounter = -1;

	/**
	 * Returns the current value, then lowers the counter: the first call returns -1 and leaves -2
	 * for the next.
	 */
	public long nextTempRowId() {
		return this.tempRowIdCounter--;
	}

	/* DocumentTable's names for nextTempRowId, applyRowOp and getRowValue. */
	public long nextRowId() {
		return nextTempRowId();
	}

	public void logChange(final int type, final RowEntry row) throws SQLException {
		applyRowOp(type, row);
	}

	public Object getPendingRow(final long rowId, final Object col2) throws SQLException {
		return getRowValue(rowId, col2);
	}

	/** DocumentTable's name for applyRowRef (a rolled-back change is undone in memory). */
	public void undo(final LogEntry logEntry) throws SQLException {
		applyRowRef(logEntry);
	}

	/* DbfTable's and TextTable2's names (their deferred-write context) for the same four. */
	public long nextRecordNo() {
		return nextTempRowId();
	}

	public void addChange(final int type, final RowEntry row) throws SQLException {
		applyRowOp(type, row);
	}

	public void discard(final LogEntry logEntry) throws SQLException {
		applyRowRef(logEntry);
	}

	public Object readRow(final long rowId, final Object buffer) throws SQLException {
		return getRowValue(rowId, buffer);
	}

	/**
	 * Parks the cursor on the next unassigned temporary id. Forward moves and fetches starting
	 * from that id then report no row.
	 */
	protected void moveToTempEnd(final StateBuffer cursor) throws SQLException {
		cursor.setLong(0, this.tempRowIdCounter);
		cursor.setCount(0);
		cursor.setPosition(0);
	}

	protected boolean moveCursor(final StateBuffer cursor, long skip)
			throws SQLException {
		// Position 3 with 10 rows loaded and skip 4 gives target 7, which is still inside the
		// loaded rows.
		long target = skip + cursor.getCount();
		long nextKey;

		// the target row is already loaded in the cursor
		if ((target >= 0) && (target < cursor.getPosition())) {
			cursor.setCount(((int) target));
			cursor.loadCurrent();
			return true;
		}

		if (target > 0) {
			if (cursor.getPosition() > 0) {
				// Rebases target as a distance from the last loaded row: 10 rows loaded and target
				// 13 leave 4 steps beyond row 9.
				target -= (long) (cursor.getPosition() - 1);
				nextKey = cursor.getOffset(cursor.getPosition() - 1);
			} else {
				nextKey = cursor.getOffset(0);
			}

			// Already past the temporary rows, so moving further forward cannot reach a row.
			if (nextKey == this.tempRowIdCounter) {
				moveToTempEnd(cursor);

				return false;
			}

			// Non-negative ids are base rows and are walked with skipRows. Negative ids are
			// temporary rows, walked by their index in the list.
			if (nextKey >= 0) {
				long originalKey = nextKey;

				nextKey = skipRows(nextKey, target);

				// past the end of the base rows: continue into the temporary rows
				if (nextKey == getAfterLastRowId()) {
					long lastKey = originalKey;

					// Counts down one step for each base row actually passed. Whatever count is
					// left when the base rows run out selects a temporary row by its 1-based
					// position.
					for (; target > 0; --target) {
						lastKey = skipRows(lastKey, 1);

						if (lastKey == getAfterLastRowId()) {
							break;
						}
					}

					if (target > this.primaryRows.size()) {
						moveToTempEnd(cursor);

						return false;
					}

					nextKey = ((IndexedRow) this.primaryRows.getAt(target - 1)).rowId;
				}
			} else {
				// Temporary rows advance by index: a row at index 2 with target 3 lands on index
				// 5, or on the end if the list is shorter.
				int index = this.primaryRows.indexOf(com.dorlafen.global.ValueConverter.toKey(nextKey));

				if (index >= 0) {
					long position = target + index;

					if (position >= this.primaryRows.size()) {
						moveToTempEnd(cursor);

						return false;
					}

					nextKey = ((IndexedRow) this.primaryRows.getAt(position)).rowId;
				} else {
					boolean notFound = true;

					// In mode 1 a temporary row that has left the list may still be reachable
					// through the id logged for it. Long.MIN_VALUE marks an id with no mapping.
					if (parent.isolation == 1) {
						nextKey = this.rowIdMap.get(nextKey - target);

						if (nextKey != Long.MIN_VALUE) {
							notFound = false;
						}
					}

					if (notFound) {
						moveToTempEnd(cursor);

						return false;
					}
				}
			}
		} else {
			// Backward or zero-distance moves start from the first loaded row.
			nextKey = cursor.getOffset(0);

			if (nextKey < 0) {
				int index = this.primaryRows.indexOf(com.dorlafen.global.ValueConverter.toKey(nextKey));

				if (index >= 0) {
					target += (long) index;

					if (target >= 0) {
						nextKey = ((IndexedRow) this.primaryRows.getAt(target)).rowId;
					} else {
						// Stepping back before the first temporary row continues from the last
						// base row.
						nextKey = skipRows(getAfterLastRowId(), -1);
						++target;
					}
				} else {
					boolean notFound = true;

					if (parent.isolation == 1) {
						nextKey = this.rowIdMap.get(nextKey - target);

						if (nextKey != Long.MIN_VALUE) {
							notFound = false;
						}
					}

					if (notFound) {
						nextKey = skipRows(getAfterLastRowId(), -1);
					}
				}
			}

			// Positive keys are base rows. Skipping back past the first one parks the cursor
			// before the first row.
			if (nextKey > 0) {
				nextKey = skipRows(nextKey, target);

				if (nextKey <= 0) {
					moveBeforeFirst(cursor);

					return false;
				}
			}
		}

		return fetchRowsInto(nextKey, cursor, cursor
				.getSize());
	}

	/**
	 * Looks up the temporary row matching the given sample, deletes it from
	 * the temporary index and, in mode 1, records the logged row id for it.
	 */
	public void handleRow(Object obj, LogEntry logEntry) throws SQLException {
		// Only rows still in the temporary list are affected. A sample with no match changes
		// nothing.
		RowEntry rowEntry = this.primaryRows.findByExample(obj);

		if (rowEntry != null) {
			StatementExecutor writer = getTempManager();

			if (writer != null) {
				writer.delete(rowEntry.getRecordId(), rowEntry.data,
						getTableDesc().charset);
			}

            if (parent.isolation == 1) {
				this.rowIdMap.put(Encoder.idOf(obj), logEntry.getRowId());
			}
		}
	}

	// ---------------------------------------------------------------

	/** Constructor */
	MemoryTable(final ConnectionContext conn, final String orgName,
				final com.dorlafen.connection.QualifiedName qualifiedName, final int primaryKeyType,
				final com.dorlafen.storage.Session tableDesc) {

		super(conn, orgName, qualifiedName, primaryKeyType, tableDesc);
	}

	/**
	 * Stores the {@link RowEntry} in the argument in the temporary row list,
	 * if {@link RowEntry#isTemporary()} returns true, or in the changed row
	 * list otherwise. Also updates the temporary index according to the
	 * operation type.
	 *
	 * @param type The type of operation to apply to this Memory Table
	 *
	 * @param row The row to store
	 */
	public void applyRowOp(final int type, final RowEntry row) throws SQLException {
		// The row goes into one of the two lists even when there is no temporary index to update.
		applyRowOpToStore(this.primaryRows, this.secondaryRows,
				getTempManager(), type, row, getTableDesc());
	}

	protected static void applyRowOpToStore(final RowList primaryRows,
			final RowList secondaryRows, final StatementExecutor writer, final int type,
			final RowEntry row, final com.dorlafen.storage.Session table)
		throws SQLException {

		// A row with a key already in the list is stored again under that same key.
		if (row.isTemporary()) {
			primaryRows.put(row, row.getKey());
		} else {
			secondaryRows.put(row, row.getKey());
		}

		if (writer != null) {
            // Codes -72 and 68 add the new data to the index, 71 replaces old data with new, and
            // 72 removes the old data. Any other code only updates the lists.
            switch (type) {
                case -72:
                case 68:
                    writer.insert(row.getRecordId(), row.data,
                            table.charset);
                    break;
                case 71:
                    writer.update(row.getRecordId(), row.oldData,
                            row.data, table.charset);
                    break;
                case 72:
                    writer.delete(row.getRecordId(), row.oldData,
                            table.charset);
                    break;
                default:
                    break;
            }
		}

		return;
	}

	/**
	 * Looks up the row referenced by the given log entry and reverses its
	 * change in the temporary index and in the rows kept in memory.
	 */
	public void applyRowRef(final LogEntry logEntry) throws SQLException {
		applyRowRefToStore(this.primaryRows, this.secondaryRows,
				getTempManager(), logEntry, getTableDesc());
	}

	protected static void applyRowRefToStore(final RowList primaryRows,
			final RowList secondaryRows, final StatementExecutor writer,
			final LogEntry logEntry, final com.dorlafen.storage.Session table)
		throws SQLException {
		final RowEntry row;

		if (logEntry.isTemporary()) {
			// The row is looked up in the list that matches the entry's temporary flag. If it is
			// not found, the index is left unchanged.
			row = primaryRows.findByKey(logEntry.bytes);
		} else {
			row = secondaryRows.findByKey(logEntry.bytes);
		}

		if (row != null && writer != null) {
            // Each case undoes the matching case in applyRowOpToStore: inserted data is deleted,
            // an update is applied in reverse, and a deleted row's old data is inserted again.
            switch (logEntry.kind) {
                case -72:
                case 68:
                    writer.delete(row.getRecordId(), row.data,
                            table.charset);
                    break;
                case 71:
                    writer.update(row.getRecordId(), row.data, row.oldData,
                            table.charset);
                    break;
                case 72:
                    writer.insert(row.getRecordId(), row.oldData,
                            table.charset);
                    break;
                default:
                    break;
            }
		}

		// The transaction's own reads go back too (rollback to a savepoint undoes newest first):
		// an inserted row leaves the list, a changed one (also one inserted before the savepoint)
		// shows the row before the change again.
		if (row != null) {
			if (logEntry.isTemporary() && logEntry.kind == 68) {
				primaryRows.removeEntry(row.getKey());
			} else {
				(logEntry.isTemporary() ? primaryRows : secondaryRows).put(new IndexedRow(row.getRecordId(), logEntry.first, logEntry.first), row.getKey());
			}
		}

		return;
	}

	/**
	 * Returns the data of the row with the given id, copied into the second
	 * argument when that is a {@link MutableValue}. If no non-temporary row
	 * can be found, the second argument is returned.
	 */
	public Object getRowValue(final long rowId, final Object col2)
	        throws SQLException {
		RowEntry r = (Encoder.isTemporary(rowId) ?
                this.primaryRows : this.secondaryRows).find(com.dorlafen.global.ValueConverter.toKey(rowId));

		// A non-temporary id without a changed row returns col2 unchanged. A temporary id that
		// cannot be resolved raises an error.
		if (r == null) {
            if (Encoder.isTemporary(rowId)) {
				if (parent.isolation == 1) {
					// follow the row id recorded in the log for this temporary row
                    long rowId2 = this.rowIdMap.get(rowId);

					if (rowId2 != Long.MIN_VALUE) {
						// The mapped id may be non-temporary, in which case the recursion looks in
						// the changed-row list.
						return getRowValue(rowId2, col2);
					}
				}
			} else {
				return col2;
			}

			if (r == null) {
				throw SQLState.SQLException(
                    new StringBuffer().append("Failed to go row ").append(rowId).append(" of table ").append(getTableName())
						.toString(), 393216);
			}
		}

		return wrapRowValue(col2, r.data);
	}

	/**
	 * A MutableValue, or a CursorState (an Access row snapshot) given a row, is filled in place and
	 * returned. Anything else is replaced by a copy (a deleted row's null), so callers must use the
	 * return value.
	 */
	protected static Object wrapRowValue(Object returnData, final Object tableData) {
		if (returnData instanceof BinaryValue) {
			((BinaryValue) returnData).setValue(tableData);
		} else if (returnData instanceof CursorState && tableData != null) {
			((CursorState) returnData).assign(tableData);
		} else {
			returnData = com.dorlafen.global.ValueConverter.copyValue(tableData);
		}

		return returnData;
	}

	/**
	 * Returns the row count of the base table plus the number of temporary
	 * rows.
	 */
	public long getRowCount(final boolean doNotFinalize) throws SQLException {
		// Changed rows are not added to the count because each one stands in for an existing base
		// row.
		return getBaseRowCount(doNotFinalize) + this.primaryRows.size();
	}

	
	/**
	 * Invalidates the table and drops all rows kept in memory.
	 */
	public void resetRows() {
		super.resetCursor();

		clearRows();
	}
	
	public void resetCursor() {
		super.resetCursor();

		clearRows();
	}

	/**
	 * Removes all rows, after releasing them.
	 */
	private void clearRows() {
		// Record ids are read from the lists before the lists are cleared.
		for (int i = 0; i < this.primaryRows.size(); ++i) {
            releaseRow(this.primaryRows.getAt(i).getRecordId());
		}

		this.primaryRows.clear();

		for (int i = 0; i < this.secondaryRows.size(); ++i) {
            releaseRow(this.secondaryRows.getAt(i).getRecordId());
		}

		this.secondaryRows.clear();

		// Failures while getting or clearing the temporary index are ignored, so the rows in
		// memory are always dropped.
		try {
			StatementExecutor tempWriter = getTempManager();

			if (tempWriter != null) {
				tempWriter.clear();
			}
		} catch (SQLException se) {
			;
		}
	}

	/**
	 * Adds every row that is not removed to the temporary index and to the
	 * given index.
	 */
	public void handleBatch(final BaseIndex index) throws SQLException {
		refreshRowsFrom(openHandle(), this.primaryRows, this.secondaryRows,
				getTempManager(), index, getTableDesc());
	}

	protected static void refreshRowsFrom(final AbstractTable handle,
			final RowList primaryRows, final RowList secondaryRows,
			final StatementExecutor tempWriter, final BaseIndex refreshIndex,
			final com.dorlafen.storage.Session table)
		throws SQLException {

		// Rows reported as removed are left out of both the temporary index and the given index.
		for (int i = 0; i < primaryRows.size(); ++i) {
			RowEntry r = primaryRows.getAt(i);

            //if not removed
			if (!handle.isRemoved(r.data)) {
				tempWriter.add(r.getRecordId(), r.data);

				if ((refreshIndex.getFilter() == null) ||
						com.dorlafen.expr.ExprFactory.test(refreshIndex.getFilter(), table.flags,
								table.charset)) {
					refreshIndex.put(com.dorlafen.expr.ExprFactory.evaluate(refreshIndex.getExpression(),
							table.flags,
							table.charset), r.getRecordId(), table.charset);
				}
			}
		}

		for (int i = 0; i < secondaryRows.size(); ++i) {
			RowEntry r = secondaryRows.getAt(i);

            //if not removed
			if (!handle.isRemoved(r.data)) {
				tempWriter.add(r.getRecordId(), r.data);

				if ((refreshIndex.getFilter() == null) ||
						com.dorlafen.expr.ExprFactory.test(refreshIndex.getFilter(), table.flags,
								table.charset)) {
					refreshIndex.put(com.dorlafen.expr.ExprFactory.evaluate(refreshIndex.getExpression(),
							table.flags,
							table.charset), r.getRecordId(), table.charset);
				}
			}
		}
	}

	/**
	 * Checks whether the previously found row still matches the search key
	 * and otherwise looks the value up through the index.
	 */
	public long seekRow(final PageCacheBase index, long lastLookup,
			byte[] searchKeyBuffer, final Object pkOrIdentityValue,
			final String indexPredicate) throws SQLException {
		return seekRowIn(this, openHandle(),
				this.primaryRows, this.secondaryRows,
				getTempManager(), index, lastLookup,
			searchKeyBuffer, pkOrIdentityValue,
			indexPredicate);
	}

	protected static long seekRowIn(final AbstractCursor c,
			final AbstractTable openHandle, final RowList primaryRows,
			final RowList secondaryRows, final StatementExecutor tempWriter,
			final PageCacheBase index, long lastLookup,
			byte[] searchKeyBuffer, final Object pkOrIdentityValue,
			final String indexPredicate) throws SQLException {

		Object lastIdentityValue = null;

		// Only a positive lastLookup is checked against the changed rows. Zero triggers a fresh
		// seek, and a negative value is returned unchanged.
		if (lastLookup > 0) {
			Long rid = com.dorlafen.global.ValueConverter.toKey(lastLookup);
			RowEntry r = secondaryRows.find(rid);

			// With no changed row for this id, the previous lookup is kept without rechecking it.
			if (r == null) {
                // no changed row is kept for this id
			} else if (openHandle.isRemoved(r.data)) {
                lastLookup = 0;
			} else {
				// Setting the current row and evaluating the filter and expression against it must
				// happen under the handle's lock, so the values come from this row.
				synchronized (openHandle.getLock()) {

					openHandle.setCurrentRow(r.getRecordId(), r.data);

					if ((
								(index.getFilter() == null) ||
								com.dorlafen.expr.ExprFactory.test(index.getFilter(),
														index.getContext(), indexPredicate))) {
						lastIdentityValue =
								com.dorlafen.expr.ExprFactory.evaluate(index.getExpression(), index.getContext(),
										     indexPredicate);
					} else {
                        lastLookup = 0;
					}
                }

                // The earlier hit is reused only if the row's key bytes still equal the search
                // key.
                if (lastLookup > 0 && !com.dorlafen.global.ArrayUtils.equals(index.toKey(lastIdentityValue,
                			indexPredicate), searchKeyBuffer)) {
                    lastLookup = 0;
                }
            }
		}

		if (lastLookup == 0) {
			lastLookup = c.getTempIndex(index, c.getTableDesc()).allocate(pkOrIdentityValue,
														 c.getTableDesc(), c.getTableDesc()
														.charset);
		}

		return lastLookup;
	}

	/**
	 * Returns the row count of the base table.
	 */
	protected long getBaseRowCount(final boolean local) throws SQLException {
		return super.getRowCount(local);
	}

	protected boolean hasNoTempRows() {
		return this.secondaryRows.size() == 0 && this.primaryRows.size() == 0;
	}

	protected AbstractCursorBase createCursorWithParams(final StateBuffer cursor,
											   final Object[] keyParts,
											   final int[] keyIndexes)
			throws SQLException {

		// Without rows in memory, the base class lookup gives the full answer.
		if (hasNoTempRows()) {
			return super.createCursorWithParams(cursor, keyParts, keyIndexes);
		}

		Condition kp = (Condition) keyParts[keyIndexes[0]];

		com.dorlafen.sql.ValueSource left = createCursor(cursor, kp);
        final int traverseOrder = kp.group;

		// Each further key part narrows the set. The loop stops early once the set is empty.
		for (int i = 1; i < keyIndexes.length && left.size() != 0; ++i) {
			left = intersectKeyStep(traverseOrder, cursor, left,
                (Condition) keyParts[keyIndexes[i]]);
		}

		return left.toResult(kp.limit);
	}

	/*
	 * Small row sets are filtered row by row; larger ones are combined with
	 * the row set of the next key part.
	 */
	private final ValueSource intersectKeyStep(final int traverseOrder,
			final StateBuffer cursor, final ValueSource left, final Condition kp)
		throws SQLException {

		ValueSource result = null;

		// Sets of up to 8 rows are checked by fetching each row. Larger sets are combined with the
		// next key part's own row set.
		if (left.size() <= 8) {
			com.dorlafen.global.LongList bitMap = collectMatchingRows(cursor, left, kp);

			result = new com.dorlafen.sql.RowSet((String) null, bitMap, left.
                        type);
		} else {
			ValueSource right = createCursor(cursor, kp);
			result = QueryCompiler.combine((String) null, traverseOrder, left,
												   right);
		}

		return result;
	}

	private com.dorlafen.global.LongList collectMatchingRows(final StateBuffer cursor, final ValueSource left,
			final com.dorlafen.expr.OperatorExpr kp) throws SQLException {

		com.dorlafen.global.LongList bitMap = new com.dorlafen.global.LongList(left.size());
		final com.dorlafen.global.ByteCursor position = new com.dorlafen.global.ByteCursor();

		for (left.start(position); left.next(position);) {
			// Fetches one row into the cursor so that the key part can be tested against it.
			if (fetchRowsInto(left.rowAt(position), cursor,
																	1)) {
				if (openHandle().isCurrentRowRemoved(cursor)) {
					continue;
				}

				if (AbstractTable.matches(kp, getTableDesc(), this.name)) {
					bitMap.add(left.rowAt(position));
				}
			}
		}

		return bitMap;
	}

	protected ValueSource createCursor(StateBuffer cursor, Condition keyPart)
		throws SQLException {

		return mergeTempRows(
            super.createCursor(cursor, keyPart), cursor, keyPart,
            name);
	}

	protected ValueSource mergeTempRows(ValueSource rows, StateBuffer cursor,
		Condition keyPart, String indexPredicate) throws SQLException {

		// Nothing can change when there are no temporary rows and no changed rows (a changed row
		// may match a key the row set does not hold).
		if (this.secondaryRows.size() == 0 && this.primaryRows.size() == 0) {
			return rows;
		}

		cursor.setCount(0);
		cursor.setPosition(1);

		com.dorlafen.global.LongList resultRows = new com.dorlafen.global.LongList();
		com.dorlafen.global.IntList removedPositions = new com.dorlafen.global.IntList();
		com.dorlafen.global.LongList insertedRows = new com.dorlafen.global.LongList();

		if (this.secondaryRows.size() > 0) {

			com.dorlafen.global.RowIdArray rawBitMap = null;

			// For a materialized set its own id array is used and resultRows stays empty until it
			// is copied at the no-change check below. Either way, the positions refer to the same
			// order as rows.
			if (rows instanceof com.dorlafen.sql.RowSet) {
				rawBitMap =
					((com.dorlafen.sql.RowSet) rows).getIndex();
			} else {
				rows.copyTo(resultRows);
				rawBitMap = resultRows.toRowIdArray();
			}

			for (int i = 0; i < this.secondaryRows.size(); ++i) {
				IndexedRow indexedRow =
						(IndexedRow) this.secondaryRows.getAt(i);
				final int position = rawBitMap.indexOf(indexedRow.rowId);

				// A removed changed row is dropped from the result if the row set contained it.
				if (openHandle().isRemoved(indexedRow.data)) {
					if (position >= 0) {
						removedPositions.add(position);
					}

					continue;
				}

				cursor.putAt(0, indexedRow);

				// A changed row that now matches is added if it was missing. One that no longer
				// matches is removed if it was present.
				if (AbstractTable.matches(keyPart, getTableDesc(),
															indexPredicate)) {
					//check if we need to insert it
					if (position < 0) {
						insertedRows.add(indexedRow.rowId);
					}
				} //end-if predicate is true
				else {
					if (position >= 0) {
						removedPositions.add(position);
					}
				}
			} // end-for (each secondary row)

			if (removedPositions.size() == 0 && insertedRows.size() == 0 &&
					this.primaryRows.size() == 0) {
				// no change
				return rows;
			}

			// Fills resultRows only if it was not already copied above.
			if (resultRows.size() == 0) {
				rows.copyTo(resultRows);
			}

			if (removedPositions.size() > 0) {
				// remove from the highest position down so lower positions stay valid
				removedPositions.sort();

				for (int i = removedPositions.size() - 1; i >= 0; --i) {
					resultRows.removeAt(removedPositions.get(i));
				}
			}

			if (insertedRows.size() > 0) {
				resultRows.addAll(insertedRows);
			}
		} else {
			rows.copyTo(resultRows);
		}

		// add the temporary rows that match
		if (this.primaryRows.size() > 0) {

			for (int i = 0; i < this.primaryRows.size(); ++i) {
				IndexedRow indexedRow =
						(IndexedRow) this.primaryRows.getAt(i);

				if (openHandle().isRemoved(indexedRow.data)) {
					continue;
				}

				cursor.putAt(0, indexedRow);

				if (AbstractTable.matches(keyPart, getTableDesc(),
			    		indexPredicate)) {
					resultRows.add(indexedRow.rowId);
				}
			}
		}

		return new RowSet(rows.name, resultRows,
                      rows.type);
	}

	protected boolean loadRow(final long rowId, final StateBuffer cursor,
		int fetchSize) throws SQLException {

		if (rowId == getBeforeFirstRowId()) {
			moveBeforeFirst(cursor);

			return false;
		} else if (rowId > this.tempRowIdCounter &&
			!(getEngine().isBeyondEnd(rowId, getTableDesc()))) {
			if (rowId > 0) {
				super.loadRow(rowId, cursor, fetchSize);

				// Loaded base rows are replaced by their changed versions where any exist.
				if (cursor.getPosition() > 0) {
					appendTempRows(cursor);
				}

				// Remaining capacity is filled from the start of the temporary rows: with fetch
				// size 10, 4 base rows and 3 temporary rows, all 3 are added.
				if (fetchSize > cursor.getPosition()) {
					//there's still some room

					fetchSize = fetchSize - cursor.getPosition();

					if (fetchSize > this.primaryRows.size()) {
						fetchSize = this.primaryRows.size();
					}

					for (int i = 0; i < fetchSize; i++) {
						RowEntry re = 
                            this.primaryRows.getAt(i);

						cursor.setEntry(cursor.getPosition(), re);
        				cursor.flush();
					}
				}
			} else {
				//fetch just temp rows
				int index = this.primaryRows.indexOf(com.dorlafen.global.ValueConverter
						.toKey(rowId));

				if (index < 0) {
					if (parent.isolation == 1) {
						long realRow = this.rowIdMap.get(rowId);

						if (realRow != Long.MIN_VALUE) {
							return fetchRowsInto(realRow, cursor,
									fetchSize);
						}
					}

					moveToTempEnd(cursor);

					return false;
				}

				cursor.setCount(0);
				cursor.setPosition(0);
				cursor.swap(0, fetchSize);

				// The fetch is capped at the rows left from index: 5 temporary rows, index 3 and
				// fetch size 10 load 2 rows.
				if (fetchSize > (this.primaryRows.size() - index)) {
					fetchSize = this.primaryRows.size() - index;
				}

				for (int i = 0; i < fetchSize; ++i) {
					RowEntry r = this.primaryRows.getAt(index + i);

					cursor.setEntry(cursor.getPosition(), r);
					cursor.flush();
				}
			}

			return cursor.getPosition() > 0;
		} else {
			moveToTempEnd(cursor);

            return false;
        }
	}

	/**
	 * Replaces the rows loaded in the cursor with their changed versions,
	 * where there are any.
	 */
	protected void appendTempRows(final StateBuffer cursor) throws SQLException {
		fillFromRows(this.secondaryRows, cursor);
	}

	/**
	 * Matches rows by the cursor's row key. Slots with no entry in the list keep the row they
	 * already hold.
	 */
	protected static void fillFromRows(final RowList rows, final StateBuffer cursor) throws SQLException {
		if (rows.size() > 0) {

			for (int i = 0; i < cursor.getPosition(); ++i) {
				RowEntry r = rows
								.find(cursor.getKeyAt(i));

				if (r == null) {
					continue;
				}

				cursor.setEntry(i, r);
			}
		}
	}
}
