/*
 * Keeps rows changed in the current transaction in memory on top of a base cursor. Entries with
 * negative numbers are inserted rows held in insertedRows; the others are base rows held in
 * loadedRows. storeRow records each change and mirrors it into the temporary index when one
 * exists. openCursor and mergeCachedRows overlay the cached rows on each base selection: rows
 * flagged by the statement's isCacheEmpty check drop out, and rows that now match are added.
 * moveRelative and moveToPosition walk base rows first and then inserted rows, with
 * tempIndexCounter as the after-last marker, and indexCache lets a vanished negative number be
 * followed when the owner's cacheMode is 1.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.IntMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.expr.ColumnMetrics;
import com.dorlafen.expr.ColumnSource;

import java.sql.SQLException;

public class RowCacheResultSet extends RowCursor {
	
    /**
     * Entries with negative numbers, in the order storeRow received them; their list position sets
     * the order in which they follow the base rows during navigation.
     */
    private RowList insertedRows = new RowList();
    
    /**
     * Entries with non-negative numbers, which shadow base rows of the same number; fillCachedRows
     * copies their bytes over freshly fetched rows.
     */
    private RowList loadedRows = new RowList();
    
    /**
     * Read and written only when owner.cacheMode is 1: maps a position given to bindRow to that
     * update's rowNumber, with Integer.MIN_VALUE read back as absent.
     */
    private IntMap indexCache = new IntMap(16);
    
    /**
     * Starts at -1 and allocateTempIndex hands it out before decrementing, so the current value is
     * the next number to allocate and lies below every number already handed out.
     */
    private int tempIndexCounter = -1;
    
    /**
     * 构造结果集
     */
    RowCacheResultSet(Transaction transaction, String tableName,
                            QualifiedName name, int dynamicCount,
                            OpenOptions options) {
        super(transaction, tableName, name, dynamicCount, options);
    }
    
    /**
     * 存储数据行
     */
    public void storeRow(int rowKind, KeyEntry entry) throws SQLException {
        // The sign of the entry number picks the list: negative numbers go to insertedRows, zero
        // and positive numbers to loadedRows.
        if (entry.number < 0) {
            insertedRows.add(entry, entry.number);
        } else {
            loadedRows.add(entry, entry.number);
        }

        // Kinds -66 and 62 index the value bytes, 65 adds key and value bytes, 66 removes by key
        // bytes; any other kind only updates the lists.
        if (tempIndexes != null)
            switch (rowKind) {
                case -66 :
                case 62 :
                    tempIndexes.add(
                            entry.number,
                            entry.valueBytes, 0,
                            entry.valueBytes.length,
                            this.tableDef.format, this.tableDef.encoding);
                    break;

                case 65 :
                    tempIndexes.add(
                            entry.number,
                            entry.keyBytes, 0, entry.keyBytes.length,
                            entry.valueBytes, 0, entry.valueBytes.length,
                            this.tableDef.format, this.tableDef.encoding);
                    break;

                case 66 :
                    tempIndexes.remove(
                            entry.number,
                            entry.keyBytes, 0,
                            entry.keyBytes.length,
                            this.tableDef.format, this.tableDef.encoding);
                    break;
            }
    }
    
	/**
	 * Looks up the cached entry for the update's row number and applies an index step per kind:
	 * -66 and 62 remove the value bytes, 65 adds value then key bytes, 66 adds the key bytes.
	 * Nothing happens when no entry is cached or there is no temporary index.
	 */
	@Override
	public void readValue(RowUpdate update) throws SQLException {
        KeyEntry entry;
        if (update.rowNumber < 0) {
            entry = (KeyEntry) insertedRows.lookup(update.rowNumber);
        } else {
            entry = (KeyEntry) loadedRows.lookup(update.rowNumber);
        }

        if (entry != null && tempIndexes != null)
            switch (update.kind) {
                case -66 :
                case 62 :
                    tempIndexes.remove(
                            entry.number,
                            entry.valueBytes, 0,
                            entry.valueBytes.length,
                            this.tableDef.format, this.tableDef.encoding);
                    break;

                case 65 :
                    tempIndexes.add(
                            entry.number,
                            entry.valueBytes, 0,
                            entry.valueBytes.length,
                            entry.keyBytes, 0,
                            entry.keyBytes.length,
                            this.tableDef.format, this.tableDef.encoding);
                    break;

                case 66 :
                    tempIndexes.add(
                            entry.number,
                            entry.keyBytes, 0,
                            entry.keyBytes.length, 
                            this.tableDef.format, this.tableDef.encoding);
                    break;
            }
    }
    
	/**
	 * Copies a cached row's value bytes to the start of buffer and returns their length. A missing
	 * negative position is followed through indexCache when cacheMode is 1, or raises an
	 * SQLException. A missing non-negative position returns bufferOffset as passed.
	 */
	@Override
	public int copyRecordBytes(int position, byte[] buffer,
			int bufferOffset) throws SQLException {
        KeyEntry entry = (KeyEntry) (position < 0 ? insertedRows
                : loadedRows).getElement(position);

        if (entry == null) {
            if (position < 0) {
                if(this.owner.cacheMode == 1) {
                    // The recursive call resolves the mapped row number, which may itself be
                    // negative and mapped again.
                    int row = indexCache.get(position);
                    if(row != Integer.MIN_VALUE)
                        return copyRecordBytes(row, buffer, bufferOffset);
                }
                if(entry == null) {
                    throw SQLState.SQLException("Failed to go Record " + position +
                            " of table " + getName(), 393216);
                }
            }

        } else {
        	bufferOffset = entry.valueBytes.length;
            System.arraycopy(entry.valueBytes, 0, buffer, 0, bufferOffset);
        }
        return bufferOffset;
    }
    
	/**
	 * Inserted rows are added to the base count; loaded rows are not, since each replaces a base
	 * row of the same number.
	 */
	@Override
	public int fetchCount(boolean exact) throws SQLException {
        return getBaseRowCount(exact) + insertedRows.size();
    }
    
	/**
	 * When an inserted entry exists at position, its value bytes leave the temporary index. With
	 * cacheMode 1, indexCache records that position now maps to the update's row number, so later
	 * lookups by the old negative number can be followed.
	 */
	@Override
	protected void bindRow(int position, RowUpdate column) throws SQLException {
        KeyEntry entry = (KeyEntry) insertedRows.getAt(position);
        if (entry != null) {
            if (tempIndexes != null) {
                tempIndexes.remove(
                        entry.number,
                        entry.valueBytes, 0, entry.valueBytes.length, 
                        this.tableDef.format, this.tableDef.encoding);
            }
            
            if(this.owner.cacheMode == 1) {
                indexCache.set(position, column.rowNumber);
            }
        }
    }
    
	@Override
	public void reset() {
		super.reset();
		
		flushCaches();
	}
    
	/**
	 * Both reset and refresh run super.reset and then flushCaches, so either one leaves both lists
	 * and the temporary index empty.
	 */
	@Override
	public void refresh() {
		super.reset();
		
		flushCaches();
	}
    
	/**
	 * Drops all cached rows and clears the temporary index.
	 */
    private void flushCaches() {
    	// Each row number is passed to removeCachedAt before its list is cleared, because clearing
    	// first would lose the numbers.
    	for(int i = 0; i < insertedRows.size(); i++)
    		removeCachedAt(insertedRows.get(i).number());
    	insertedRows.clear();
    	
    	for(int i = 0; i < loadedRows.size(); i++)
    		removeCachedAt(loadedRows.get(i).number());
    	loadedRows.clear();
		
		if (tempIndexes != null) 
        	tempIndexes.clear();
	}
    
	/**
	 * Walks inserted rows, then loaded rows. Each row not flagged by isCacheEmpty is added to the
	 * temporary index. When the context has no condition, or the condition matches, the evaluated
	 * expression is put into the context under the row's index within its own list, so the same
	 * index can occur once per list.
	 */
	@Override
	protected void writeRowsTo(TypedEncoder context) throws SQLException {
		KeyEntry entry;
		
		for (int i = 0; i < insertedRows.size(); i++) {
			entry = (KeyEntry)insertedRows.get(i);
            if (!getStatementImpl().isCacheEmpty(entry.valueBytes, 0, entry.valueBytes.length)) {
            	tempIndexes.add(
                        entry.number, 
                        entry.valueBytes, 0, entry.valueBytes.length);

            	if (context.getCondition() == null
						|| ColumnMetrics.matches(context.getCondition(), tableDef.format,
								tableDef.encoding)) {
					Object bytes = ColumnMetrics.evaluate(context.getExpression(), tableDef.format,
							tableDef.encoding);

					context.put(bytes, i, tableDef.format,
							tableDef.encoding);
				}
            }
		}
		
		for (int i = 0; i < loadedRows.size(); i++) {
			entry = (KeyEntry)loadedRows.get(i);
            if (!getStatementImpl().isCacheEmpty(entry.valueBytes, 0, entry.valueBytes.length)) {
            	tempIndexes.add(
            			entry.number,
            			entry.valueBytes, 0, entry.valueBytes.length);

            	if (context.getCondition() == null
						|| ColumnMetrics.matches(context.getCondition(), tableDef.format,
								tableDef.encoding)) {
					Object bytes = ColumnMetrics.evaluate(context.getExpression(), tableDef.format,
							tableDef.encoding);

					context.put(bytes, i, tableDef.format,
							tableDef.encoding);
				}
            }
		}
	}

	/**
	 * Returns cursorRow unchanged when it is negative, has no cached entry, or its loaded entry is
	 * still usable. Usable means not flagged by isCacheEmpty, matching the accessor's condition,
	 * and with bytes read through the accessor equal to tableBytes. Otherwise, or when cursorRow
	 * is 0, the row is located in the temporary index with an encoder built from the accessor.
	 */
	@Override
	public int fetchRowForUpdate(int cursorRow, byte[] tableBytes,
			Object tableBuf, BufferValue keyBuf, CachedKeyCodec accessor,
			int col, String cachedName) throws SQLException {
		boolean isValid = true;

		// Is it in persistent row-cache or statement excluded cache
		if (cursorRow > 0) {
			KeyEntry cacheEntry = (KeyEntry) (loadedRows.getElement(cursorRow));
			if (cacheEntry != null) {
				if (getStatementImpl().isCacheEmpty(cacheEntry.valueBytes, 0, cacheEntry.valueBytes.length)) {
					// Skip rows in the statement excluded cache. Fetch from
					// the disk
					isValid = false;
				} else {
					Object cachedEntry = null;
					// Setting the location and evaluating both happen under the keyBuf lock, so no
					// other block synchronized on the same keyBuf can move its location in
					// between.
					synchronized (keyBuf) {
						keyBuf.setLocation(cacheEntry.number, cacheEntry.valueBytes, 0,
								cacheEntry.valueBytes.length);
						if (accessor.condition == null
								|| ColumnMetrics.matches(accessor.condition, col, cachedName)) {
							cachedEntry = ColumnMetrics.evaluate(accessor.expression, col, cachedName);
						} else {
							isValid = false;
						}
					}
					if (isValid) {
						byte[] cachedBytes = accessor.readBytes(cachedEntry, col, cachedName);

						// cached bytes differ from the current row, refetch this row
						if (!ArrayUtils.equals(cachedBytes, tableBytes))
							isValid = false; 
					}
				}
			}
		}
		if (!isValid || cursorRow == 0) {
			// fetch the row into the row cache
			TypedEncoder sourceKeys = encoderFor(accessor);

			cursorRow = tempIndexes.findRow(sourceKeys, tableBuf,
					tableDef, tableDef.encoding);
		}
		return cursorRow;
	}

	/**
	 * Copies the entry's row number and bytes into the first row of the key map.
	 */
	protected static void copyRowToBuffer(ColumnIndexMap longKeys,
			KeyEntry src) {
		// mergeCachedRows calls this before each match test so the condition runs against the
		// cached bytes; the key map's buffer must be at least as long as the entry's value bytes.
		longKeys.keys[0] = src.number;
		System.arraycopy(src.valueBytes, 0, longKeys.buffer, 0, src.valueBytes.length);
		longKeys.lengths[0] = src.valueBytes.length;
		longKeys.prepareRows(0, 1);
	}
    
	/**
	 * Counts only the base cursor's rows; moveRelative asks for an exact count only when a single
	 * step leaves the last known base row.
	 */
	protected int getBaseRowCount(boolean exact) throws SQLException {
		return super.fetchCount(exact);
	}
    
	/**
	 * True when neither list holds a row, in which case openCursorWithArgs defers entirely to the
	 * base cursor.
	 */
	protected boolean isCacheEmpty() {
		return (loadedRows.size() == 0 && insertedRows.size() == 0);
	}

	/**
	 * With cached rows present, opens table[precision[0]] through openCursor so cached rows are
	 * merged. It then narrows the result by each further entry in precision order, stopping once
	 * the set is empty, and finishes with the first entry's resultSpec. The first entry's
	 * combineMode is used for every step.
	 */
	@Override
	protected ResultChain openCursorWithArgs(
			QueryContext tableDef, Object[] table,
			int precision[], int group) throws SQLException {
		if (isCacheEmpty())
			return super.openCursorWithArgs(tableDef, table, precision, group);

		CallEntry resultDef = (CallEntry) (table[precision[0]]);

		CacheEntry result = openCursor(tableDef, resultDef, group);
		int mode = resultDef.combineMode,i;
		for (i = 1; i < precision.length; i++) {
			if (result.size() == 0) {
				break;
			}
			CallEntry source = (CallEntry) table[precision[i]];
			result = narrowSelection(mode,(ColumnRef)tableDef,
					result, source, group);
		}
		
		return result.finish(resultDef.resultSpec);
	}

	/**
	 * Narrows the primary set to the rows that also match the source.
	 */
	private final CacheEntry narrowSelection(int func, ColumnRef tableDef, CacheEntry primarySet,
			CallEntry source, int deleteCount) throws SQLException {
		String intersectedSet = null;

		// A set of 8 rows or fewer keeps only its rows that match the source, checked one by one.
		// A set of 20 rows instead collects the source's rows and combines them with func.
		if (primarySet.size() <= 8) {
			IntList sourceRows = collectMatches(tableDef, primarySet, source, deleteCount);
			return new ValueEntry(intersectedSet, sourceRows, primarySet.origin);
		}

		IntList sourceRows = collectRows(tableDef, source, deleteCount);
		return ColumnUtil.combine(intersectedSet, func, primarySet, sourceRows);
	}

	/**
	 * Collects the rows of the primary set that match the source.
	 */
	private IntList collectMatches(
			ColumnRef tableDef, CacheEntry primarySet,
			ColumnSource source, int countBytes)
			throws SQLException {
		// Each row is positioned by moveToPosition with a one-row window. It is skipped when
		// positioning fails or the statement excludes it, and kept when the source matches; the
		// result keeps primarySet's order.
		IntList sourceRows = new IntList(primarySet.size());
		primarySet.rewind();
		while (primarySet.hasNext()) {
			int row = primarySet.next();
			if (moveToPosition(row, tableDef,
					1)) if(!getStatementImpl().isExcluded(
							tableDef, 0)) {
				if (ColumnMetrics.matches(source,
						countBytes, tableName)) {
					sourceRows.add(row);
				}
			}
		}
		return sourceRows;
	}
    
	@Override
	protected CacheEntry openCursor(QueryContext tableDef,
			CallEntry cursorDef, int prop) throws SQLException {

		// Every cursor opened through this class passes the base result through mergeCachedRows,
		// so cached changes reach every selection.
		return mergeCachedRows(super.openCursor(tableDef,
				cursorDef, prop), (ColumnIndexMap) tableDef, cursorDef, prop, tableName);
	}
	/**
	 * 合并缓存的行
	 */
	protected CacheEntry mergeCachedRows(CacheEntry issuedRecords,
			ColumnIndexMap tableDef, CallEntry cursorDef, int prop,
			String rowCacheName) throws SQLException {
		// Merging is only needed when there are loaded rows that can change the result, or when
		// there are inserted rows.
		if ((loadedRows.size() != 0)
				|| (insertedRows.size() != 0)) {
			// A one-row window at index 0 matches copyRowToBuffer, which loads each cached row
			// into slot 0 before it is tested.
			tableDef.index = 0;
			tableDef.count = 1;
			IntList combinedRecords = new IntList();
			IntList deletedOffsets = new IntList();
			IntList loadedNumberListing = new IntList();
			if (loadedRows.size() > 0) {
				// The local map shadows the field, which is reached as this.loadedRows below. A
				// non-negative value it returns is taken as the row's offset in the issued
				// records.
				IntMap loadedRows;
				// collect updated/deleted rows
				if (issuedRecords instanceof ValueEntry) {
					loadedRows = ((ValueEntry) issuedRecords).getIndex();
				} else {
					issuedRecords.copyTo(combinedRecords);
					loadedRows = combinedRecords.toBitSet();
				}

				for (int i = 0; i < this.loadedRows.size(); i++) {
					KeyEntry ice = (KeyEntry) this.loadedRows.get(i);
					int indx = loadedRows.get(ice.number);
					// A flagged entry drops its base row from the result. An unflagged entry is
					// tested against the cursor condition again: it is appended if it newly
					// matches and dropped if it stops matching. A matching row already present
					// keeps its place.
					if (getStatementImpl().isCacheEmpty(ice.valueBytes, 0, ice.valueBytes.length)) {
						if (indx >= 0) { // row has been deleted
							deletedOffsets.add(indx);
						}
					} else { // row has been updated
						copyRowToBuffer(tableDef, ice);
						if (ColumnMetrics.matches(cursorDef, prop,
								rowCacheName)) {
							if (indx < 0) { // add row
								loadedNumberListing.add(ice.number);
							}
						} else {
							if (indx >= 0) { // updated row no longer matches
								deletedOffsets.add(indx);
							}
						}
					}
				}
				// When no cached row changes membership, the original result object is returned
				// untouched.
				if (deletedOffsets.size() == 0
						&& loadedNumberListing.size() == 0
						&& insertedRows.size() == 0) {
					// no updates/deletes
					return issuedRecords;
				}

				// Filled here only on the ValueEntry path, which skipped the earlier copy.
				if (combinedRecords.size() == 0) {
					issuedRecords.copyTo(combinedRecords);
				}

				if (deletedOffsets.size() > 0) {
					// Removal runs from the highest offset down so lower offsets still point at
					// their rows. Removing offsets 2 and 5 from 7 rows in ascending order would
					// shift the row at 5 to 4 before its removal.
					deletedOffsets.sort();

					for (int i = deletedOffsets.size() - 1; i >= 0; i--) {
						int indx = deletedOffsets.get(i);
						combinedRecords.removeAt(indx);
					}
				}
				if (loadedNumberListing.size() > 0) {
					combinedRecords.addAll(loadedNumberListing);
				}
			} else {
				issuedRecords.copyTo(combinedRecords);
			}
			// add new rows
			if (insertedRows.size() > 0) {
				// Inserted rows that are not flagged and that match the condition are appended
				// after base and updated rows, in insertion order.
				for (int i = 0; i < insertedRows.size(); i++) {
					KeyEntry ice = (KeyEntry) insertedRows.get(i);
					if (!getStatementImpl().isCacheEmpty(ice.valueBytes, 0, ice.valueBytes.length)) {
						copyRowToBuffer(tableDef, ice);
						if (ColumnMetrics.matches(cursorDef, prop,
								rowCacheName)) {
							combinedRecords.add(ice.number);
						}
					}
				}
			}
			// The new result keeps the original name and origin but now lists its row numbers
			// explicitly.
			issuedRecords = new ValueEntry(issuedRecords.name, combinedRecords,
					issuedRecords.origin);
		}
		return issuedRecords;
	}
	
	/**
	 * allocate temporary index
	 */
	public int allocateTempIndex() {
		return tempIndexCounter--;
	}
	
	/**
	 * The current row number is the key at the map's current index.
	 */
	@Override
	protected int getRowOffset(ColumnRef tableDef) throws SQLException {
		return ((ColumnIndexMap) tableDef).keys[tableDef.index];
	}

	/**
	 * Key 0 with an empty window marks before-first; moveToPosition treats row number 0 the same
	 * way.
	 */
	@Override
	protected void resetRowPosition(ColumnRef tableDef) {
		((ColumnIndexMap) tableDef).keys[0] = 0;
		tableDef.index = 0;
		tableDef.count = 0;
	}

	/**
	 * After-last is marked with the counter value, which lies below every allocated number, so
	 * moveToPosition rejects it and moveRelative recognises it.
	 */
	@Override
	protected void moveAfterLast(ColumnRef tableDef) throws SQLException {
		((ColumnIndexMap) tableDef).keys[0] = tempIndexCounter;
		tableDef.index = 0;
		tableDef.count = 0;
	}

	/**
	 * First tries to move within the rows already in the window. Only when the target falls
	 * outside does it derive a new row number, from the window's last key when moving forward or
	 * its first key when moving back, and fetch from there with moveToPosition.
	 */
	@Override
	protected boolean moveRelative(ColumnRef tableDef, int count)
			throws SQLException {
		ColumnIndexMap longKeys = (ColumnIndexMap) tableDef;
		if (count == 1) {
			if (getRowOffset(longKeys) >= 0
					&& getRowOffset(longKeys) + 1 == getBaseRowCount(false)) {
				// stepping past the last known base row: recount exactly
				getBaseRowCount(true);
			}
		}
		// Index 2 in a window of 5 with a step of 1 gives 3, which stays inside the window, so
		// only the index changes.
		count += longKeys.index;
		if (count >= 0 && count < longKeys.count) {
			longKeys.index = count;
			int rowNumber = longKeys.keys[longKeys.index];
			return true;
		}
		int rowNumber;
		if (count > 0) {
			if (longKeys.count > 0) {
				// count becomes the distance past the window's last key: index 3 and step 4 give
				// 7, and 7 - (5 - 1) leaves 3 rows beyond the last of 5 keys.
				count -= longKeys.count - 1;
				rowNumber = longKeys.keys[longKeys.count - 1];
			} else {
				rowNumber = longKeys.keys[0];
			}
			if (rowNumber == tempIndexCounter) {
				moveAfterLast(longKeys);
				return false;
			}

			// Base rows step by number, and a target beyond the base count maps into insertedRows.
			// With a base count of 10, target 12 selects the inserted row at list index (12 - 10)
			// - 1 = 1.
			if (rowNumber >= 0) {
				rowNumber += count;
				if (hasIndex(rowNumber)) {
					if (rowNumber > getBaseRowCount(false)) {
						rowNumber = ((KeyEntry) insertedRows
								.get((rowNumber - getBaseRowCount(false))
										- 1)).number;
					}
				} else {
					moveAfterLast(longKeys);
					return false;
				}
			} else {
				// Inserted rows step by list position. A negative number not in the list is
				// followed through indexCache when cacheMode is 1; otherwise the cursor goes after
				// last.
				int indx = insertedRows.indexOf(rowNumber);
				if (indx >= 0) {
					indx += count;
					if (indx < insertedRows.size()) {
						rowNumber = ((KeyEntry) insertedRows.get(indx)).number;
					} else {
						moveAfterLast(longKeys);
						return false;
					}
				} else {
					boolean eof = true;
					if(this.owner.cacheMode == 1) {
						rowNumber = indexCache.get(rowNumber - count);
						if(rowNumber != Integer.MIN_VALUE)
							eof = false;
					}
					if(eof) {
						moveAfterLast(longKeys);
						return false;
					}
				}
			}
		} else {
			// Backward moves start from the first key. Stepping before the first inserted row
			// lands on base count + 1 and then subtracts: base count 10, first inserted row, step
			// -2 gives 11 - 2 = 9.
			rowNumber = longKeys.keys[0];
			if (rowNumber < 0) {
				int indx = insertedRows.indexOf(rowNumber);
				if (indx >= 0) {
					indx += count;
					if (indx >= 0) {
						rowNumber = ((KeyEntry) insertedRows.get(indx)).number;
					} else {
						rowNumber = getBaseRowCount(false) + 1;
					}
				} else {
					boolean eof = true;
					if(this.owner.cacheMode == 1) {
						rowNumber = indexCache.get(rowNumber + count);
						if(rowNumber != Integer.MIN_VALUE)
							eof = false;
					}
					if(eof)
						rowNumber = getBaseRowCount(false) + 1;
				}
			}
			if (rowNumber > 0) {
				rowNumber = rowNumber + count;
				// A result of 0 or below moves before the first row.
				if (rowNumber <= 0) {
					resetRowPosition(longKeys);
					return false;
				}
			}
		}
		// Fetches a full window of fetchSize rows starting at the chosen row.
		return moveToPosition(rowNumber, longKeys, longKeys.fetchSize);
	}

	/**
	 * Overlays loaded rows onto a window just fetched from the base, treating slot i as row rowNum
	 * + i, so cached bytes replace base bytes slot by slot. Inserted rows are not touched.
	 */
	protected void fillCachedRows(int rowNum, ColumnIndexMap longKeys)
			throws SQLException {
		if (loadedRows.size() > 0) {
			for (int i = 0; i < longKeys.count; i++) {
				KeyEntry ic = (KeyEntry) loadedRows.getElement(rowNum + i);
				if (ic != null) {
					System.arraycopy(ic.valueBytes, 0, longKeys.buffer, 
							i * longKeys.rowWidth, ic.valueBytes.length);
					longKeys.lengths[i] = ic.valueBytes.length;
				}
			}
		}
	}

	/**
	 * Row 0 means before-first, and numbers rejected by hasIndex or not above the counter go after
	 * last. Positive numbers fetch from the base, capped at the last base row, then append
	 * inserted rows from the start of the list up to count. Negative numbers fill the window from
	 * that inserted row onward.
	 */
	@Override
	protected boolean moveToPosition(int rowNumber, ColumnRef tableDef, int count)
			throws SQLException {
		if (rowNumber == 0) {
			resetRowPosition(tableDef);
			return false;
		}
		
		if (hasIndex(rowNumber) && rowNumber > tempIndexCounter) {
			ColumnIndexMap longKeys = (ColumnIndexMap) tableDef;
			if (rowNumber > 0) {
				// With base count 10, row 8 and count 5, 8 + 5 exceeds 11, so only 11 - 8 = 3 rows
				// are fetched: rows 8 to 10.
				super.moveToPosition(rowNumber, longKeys, (rowNumber + count > getBaseRowCount(false) + 1) ? 
						(getBaseRowCount(false) + 1 - rowNumber) : count);
				if (longKeys.count > 0) {
					fillCachedRows(rowNumber, longKeys);
				}
				if (count > longKeys.count) {
					int fillCount = count - longKeys.count;
					// Capped at the number of inserted rows: with count 5 and 3 base rows fetched,
					// up to 2 inserted rows are appended.
					if (fillCount > insertedRows.size()) {
						fillCount = insertedRows.size();
					}
					for (int j = 0; j < fillCount; j++) {
						KeyEntry ice = (KeyEntry) insertedRows.get(j);
						longKeys.keys[longKeys.count] = ice.number;
						longKeys.setRow(longKeys.count, ice.valueBytes);
						longKeys.count++;
					}
				}
			} else {
				int indx = insertedRows.indexOf(rowNumber);
				if (indx < 0) {
					if(this.owner.cacheMode == 1) {
						// The mapped number may be positive, in which case the recursive call
						// fetches from the base.
						indx = indexCache.get(rowNumber);
						if(indx != Integer.MIN_VALUE)
							return moveToPosition(indx, longKeys, count);
					}
					moveAfterLast(longKeys);
					return false;
				}
				longKeys.index = 0;
				longKeys.count = 0;
				longKeys.prepareRows(0, count);
				// The window is cut to the rows left in the list: 4 inserted rows, starting at
				// index 1 with count 5, copies 3.
				if (count > insertedRows.size() - indx) {
					count = insertedRows.size() - indx;
				}
				for (int j = 0; j < count; j++) {
					KeyEntry ice = (KeyEntry) insertedRows.get(indx + j);
					longKeys.keys[longKeys.count] = ice.number;
					longKeys.setRow(longKeys.count, ice.valueBytes);
					longKeys.count++;
				}
			}
			return longKeys.count > 0;
		} else {
			moveAfterLast(tableDef);
		}
		return false;
	}
}
