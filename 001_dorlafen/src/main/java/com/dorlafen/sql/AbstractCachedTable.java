package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.data.ValueArray;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Base class for tables that cache the row lists built for query
 * conditions and that use their indexes to plan how conditions are
 * evaluated.
 */

public abstract class AbstractCachedTable extends com.dorlafen.storage.ResultBase {
	/** The statement held by this table (may be null) */
	protected SqlStatement statement;

	/** Table type plus extension flags */
	private int flags;

	/** Text returned by getLabel() */
	protected String label = null;

	/** Column registry used to resolve column names and filters */
	protected transient IndexRegistry columnSet = null;

	protected static final int NOT_SET = -1;
	protected static final int NOT_AVAILABLE = -2;

	/** Cache of row lists keyed by their condition keys */
	protected transient com.dorlafen.global.BaseCache cache = null;

	/** Size above which the cache is aged before a new entry is added */
	private transient int cacheLimit;
	/** Bytes currently used by cached rows */
	private transient int cacheBytes = 0;
	/** Running count of cache accesses, used for cache page aging */
	private transient int accessCount = 0;
	/** Number of entries added since the last cache hit or flush */
	private transient int entryCount = 0;

	public static final int MAX_CACHE_BYTES = 2000000;
	/** Bytes charged per cached entry on top of its size */
	private static final int ENTRY_OVERHEAD = 32;

	/** Number of sessions registered against this table */
	private int refCount = 0;

	
	
	/**
	 * Returns a printable descriptive name for this kind of table object.
	 */
	protected String getObjectType() {
		return "table";
	}

	
	
	protected String getStatusText() {
		String prefix = getObjectType();
		String status;
		if (isClosed()) {
			status = "CLOSED";
		} else if (isIdle()) {
			status = prefix + " idle";
		} else {
			status = "";
		}
		return status;
	}
	/**
	 * Fills a row vector and returns it as a ResultSet.
	 */
	public ResultSet fetchAll() throws SQLException {
		Vector rows = new Vector();
		fillRows(rows);
		return buildResultSet(rows, null);
	}

	/**
	 * Generates a ResultSet for the supplied row vector.
	 */
	protected abstract ResultSet buildResultSet(Vector rows,
			String statement) throws SQLException;

	/**
	 * Retrieves the data from the table source.
	 */
	public abstract void fillRows(Vector rows) throws SQLException;

	/**
	 * Returns the data source of this table.
	 */
	public abstract com.dorlafen.storage.DataSource getRowSource();

	/**
	 * Collects the cached tables held in the given cache.
	 */
	public static Vector collectCachedTables(com.dorlafen.global.BaseCache cache) {
		// Get all entries in the cache
		Object[] entries;
		// The values are read under the cache's own lock. Filtering happens after the lock is
		// released.
		synchronized (cache) {
			entries = cache.getValues();
		}
		Vector v = new Vector(entries.length);

		// Keep the AbstractCachedTable instances, releasing the array slots
		Object entry = null;
		for (int i = 0; i < entries.length; i++) {
			entry = entries[i];
			if (entry instanceof AbstractCachedTable) {
				v.addElement(entry);
			}
			entries[i] = null;
		}

		return v;
	}

	/**
	 * Creates the row list entry for the given call entry.
	 */
	protected abstract BaseRowidList createEntry(
			AbstractTable table,
			RowSource source,
			CallEntry callEntry,
			int segmentIndex,
			com.dorlafen.storage.OpenOptions options,
			String key) throws SQLException;

	/**
	 * Returns the last valid index into this table.
	 */
	protected int getLastIndex() throws SQLException {
		return getRowCount() - 1;
	}

	/**
	 * Returns the number of rows in the table as an integer.
	 */
	public abstract int getRowCount() throws SQLException;

	/**
	 * Returns the size of the table in rows (or pages).
	 */
	public abstract int getSizeFor(boolean isRows,
			int forceSize) throws SQLException;

	/**
	 * Returns true if the given row number lies within the size of the table.
	 */
	protected boolean fitsInLimit(int rows,
			com.dorlafen.storage.OpenOptions options) throws SQLException {
		return (rows <= getSizeFor(false, options.fetchSize));
	}

	/**
	 * Discards all cached information referenced by this table.
	 */
	public void clearCache() throws SQLException {
		if (cache != null) {
			cache.clear();
			cache = null;
			cacheBytes = 0;
		}
		columnSet = null;
	}

	/**
	 * Builds the key used for caching values with the given format reference
	 * and comparison column index.
	 */
	public static final String buildKey(com.dorlafen.storage.DataSource source,
			int colIndex,
			String key) throws SQLException {
		// colIndex is cast to char, so only its low 16 bits go into the key. The result always
		// starts with buildKeyPrefix for the same source and column.
		return (source.getName() + ((char) colIndex) + '&' + key);
	}

	/**
	 * Returns the key prefix for cache values with the given format reference
	 * and comparison column index.
	 */
	public static final String buildKeyPrefix(com.dorlafen.storage.DataSource source,
			int colIndex) throws SQLException {
		return (source.getName() + ((char) colIndex));
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getLabel() {
		return label;
	}
	
	protected AbstractCachedTable(String name, String type,
			int startLoc, int flags, int maxInMem, int warnThreshold, int cacheLimit) throws SQLException {
		super(name, type, startLoc, maxInMem, warnThreshold);
		this.setFlags(flags);
		this.cacheLimit = cacheLimit;
	}

	/**
	 * Closes all resources held by this table object.
	 */
	protected void closeResources() {
		if (this.statement != null) {
			this.statement.close();
			this.statement = null;
		}
		columnSet = null;
	}

	/**
	 * Performs execution of a single prepared operation with variable
	 * parameters.
	 */
	protected abstract int executeWithParams(
			int startRow,
			String key,
			Object[] params) throws SQLException;

	/**
	 * Drops the contents of the local cache.
	 */
	protected void flushCache(AbstractTable table) throws SQLException {
		// Lose the local cache information
		if (this.cacheBytes > 0 && this.cache != null) {
			this.cache.clear();
			this.cacheBytes = 0;
			this.entryCount = 0;
		}
	}

	/**
	 * Attempts to cache the specified entry using the given key.
	 */
	protected void cacheEntry(String key, BaseRowidList entry) {
		synchronized (this.cache) {
			// Missing or incomplete entries are not cached, nor is anything
			// once too many entries were added without a cache hit
			if (entry == null || entry.incomplete
					|| this.entryCount >= 2000) {
				this.cache.remove(key);
			}

			else {
				if (this.cacheBytes > this.cacheLimit) {
					// This is aged caching, so average the hit count, and throw
					// out the less used entries
					Object[] keys = this.cache.getKeys();
					// average is the mean hit count per entry since the last aging. cacheBytes is
					// zeroed here and rebuilt only from the entries that survive.
					int average = (this.accessCount / this.cache.size());
					this.accessCount = 0;
					this.cacheBytes = 0;

					// Age and flush the cache.
					if (average <= 1) {
						for (int i = 0; i < keys.length; i++) {
							Object o = this.cache.get(keys[i]);
							if (o instanceof BaseRowidList) {
								BaseRowidList cached = (BaseRowidList) o;
								// When use is low, only entries at odd key positions with no more
								// than the average hits are dropped, so about half of the
								// little-used entries survive.
								if (cached.hits <= average && i % 2 != 0) {
									this.cache.remove(keys[i]);
								} else {
									// Keep and age
									cached.hits = 0;
									this.cacheBytes += cached.getSize() + ENTRY_OVERHEAD;
								}
							}
						}
					} else {
						for (int i = 0; i < keys.length; i++) {
							Object o = this.cache.get(keys[i]);
							if (o instanceof BaseRowidList) {
								BaseRowidList cached = (BaseRowidList) o;
								// Otherwise, entries below the average are dropped, and the
								// survivors have their hits reset to 0 to start a new aging
								// period.
								if (cached.hits >= average) {
									// Keep and age
									cached.hits = 0;
									this.cacheBytes += cached.getSize() + ENTRY_OVERHEAD;
								} else {
									this.cache.remove(keys[i]);
								}
							}
						}
					}

					// If we are still full, then keep only every third entry
					if (this.cacheBytes > this.cacheLimit
							|| this.entryCount > 1000) {
						this.entryCount = 0;
						this.cacheBytes = 0;
						for (int i = 0; i < keys.length; i++) {
							Object o = this.cache.get(keys[i]);
							if (o instanceof BaseRowidList) {
								BaseRowidList cached = (BaseRowidList) o;
								if (i % 3 == 0) {
									this.cacheBytes += cached.getSize() + ENTRY_OVERHEAD;
								} else {
									this.cache.remove(keys[i]);
								}
							}
						}
					}
				}

				// Add it to the cache
				this.cacheBytes += entry.getSize() + ENTRY_OVERHEAD;
				// The entry's hits so far count toward the next average.
				this.accessCount += entry.hits;
				this.cache.put(key, entry);
				this.entryCount++;
			}
		}
	}

	/**
	 * Loads the cached entry from the cache using the given key.
	 */
	protected BaseRowidList fetchCached(String key, boolean refresh) {
		Object o = null;
		BaseRowidList fc = null;
		do {
			o = null;
			// Check the cache for the entry, waiting up to 2000 ms; a
			// refresh skips the lookup
			if (!refresh) {
				// A TimeoutConfig value means another thread is still building the entry. The loop
				// sleeps 1 ms and looks again, and interruptions are ignored so the wait
				// continues.
				o = this.cache.getWaiting(key, 2000);
			}

			// Indicate that we wish to calculate and cache
			if (o == null) {
				// A null return tells the caller to build the entry and cache it. With refresh
				// set, this happens on the first pass.
				return fc;
			}

			// Process the cached result
			else if (o instanceof BaseRowidList) {
				// Reset the count of entries added without a hit
				this.entryCount = 0;

				// Update the age and count, and then return it
				fc = (BaseRowidList) o;
				fc.hits++;
				this.accessCount++;
				break;
			} else if (o instanceof com.dorlafen.global.TimeoutConfig) {
				// The value is not available yet - wait for state
				// to change
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					;
				}
			}
		} while (true);

		return fc;
	}

	/**
	 * Builds the entry for a chain of call entries.  This chains
	 * the call entry for each additional call entry to the first entry.
	 */
	protected ResultChain buildChain(AbstractTable table,
			RowSource source,
			Object[] entries,
			int[] entries2,
			int startIndex,
			com.dorlafen.storage.OpenOptions options,
			String key) throws SQLException {
		// Build the first call
		CallEntry ce = (CallEntry) entries[entries2[0]];
		BaseRowidList top = this.createEntry(table, source, ce,
				startIndex, options, key);
		int stamp = ce.stamp;

		// Step through each entry chaining the respective components
		for (int index = 1; index < entries2.length; index++) {
			// If the top entry is already empty, then stop chaining
			if (top.getRowCount() == 0) {
				break;
			}

			top = this.chainEntry(stamp, table, source, top,
					(CallEntry) entries[entries2[index]], startIndex,
					options, key);
		}

		return top.toResult(ce.context);
	}

	/**
	 * Chains the call entry given and the call entry into the key entry
	 * given.  This will reference the row list from a cache if found,
	 * or calculate and add the list if not found.
	 */
	private final BaseRowidList chainEntry(int stamp,
			AbstractTable table,
			RowSource source,
			BaseRowidList parent,
			CallEntry ncol,
			int sgIndex,
			com.dorlafen.storage.OpenOptions options,
			String pageKey) throws SQLException {
		// Get the key for the call entry
		BaseRowidList subEntry = null;
		String subEntryKey = null;
		// For a parent of up to 800 rows, the sub-entry is keyed by its filter description and
		// built lazily. For a larger parent, it is built now and its own key is used.
		if (parent.getRowCount() <= 800) {
			// Small parent lists are keyed by the column filter alone
			subEntryKey = CallEntry.keyFor(ncol,
					com.dorlafen.expr.ColumnSource.describe(ncol.operator,
							ncol.operand, 1, pageKey));
		} else {
			subEntry = this.createEntry(table, source, ncol,
					sgIndex, options, pageKey);
			subEntryKey = subEntry.key;
		}

		// Get the row filter key we are looking for
		String key = parent.key + "&" + subEntryKey;
		BaseRowidList fc = this.fetchCached(key, ncol.noCache);
		if (fc != null) {
			return fc;
		} else {
			try {
				// The entry did not exist in the cache, so we must create
				// a new one from a cached sub-entry, or a new sub-entry
				if (subEntry == null) {
					Object cached = this.cache.get(subEntryKey);
					if (cached instanceof BaseRowidList) {
						subEntry = (BaseRowidList) cached;
					}
				}

				// If we did not find a sub-entry
				if (subEntry == null) {
					// Fetch the values from an uncompiled call entry
					Object o = this.createValue(source, parent, ncol,
							sgIndex, options, pageKey);

					// If this is an index list, then we have the row indexes,
					// so use a row index call entry
					if (o instanceof IntList) {
						fc = new ValueEntry(key, (IntList) o,
								parent.context);
					}

					// Otherwise we have a value structure
					else {
						fc = new MaterializedRowSet(key,
								(com.dorlafen.data.ObjectValue) o, parent.context);
					}
				} else {
					fc = ColumnUtil.combine(key, stamp, parent, subEntry);
				}
			} finally {
				// An entry is incomplete if its sub-entry was
				if (fc != null) {
					// This runs even if building failed. Then fc stays null, so cacheEntry removes
					// the key instead of adding it.
					fc.incomplete = (subEntry != null && subEntry.incomplete);
				}

				// Unless the cache is bypassed, add it
				if (!ncol.noCache) {
					this.cacheEntry(key, fc);
				}
			}
		}

		return fc;
	}

	/**
	 * Returns an IntList or an ObjectValue holding the values for the
	 * given column filter.
	 */
	protected abstract Object createValue(RowSource source,
			BaseRowidList parent,
			com.dorlafen.expr.ColumnSource
					ncol,
			int sgIndex,
			com.dorlafen.storage.OpenOptions options,
			String key) throws SQLException;

	protected abstract com.dorlafen.sql.common.ColumnInfo getColumnInfo(int column) throws SQLException;

	/**
	 * Returns true if the supplied record satisfies the encoded filter.
	 */
	protected abstract boolean matchesValue(Object record,
			byte[] filter);

	protected abstract void releaseValue(Object record);

	protected abstract void closeSession(AbstractTable table);

	/**
	 * Binds the parameter specified in the map with the value provided.
	 */
	protected abstract int bindParameters(ParamSpec map,
			com.dorlafen.global.ColumnKey value) throws SQLException;

	/**
	 * Gets the prepared column for the given parameter specification.
	 */
	protected abstract ColumnMetadata prepareColumn(ParamSpec map,
			int startRow,
			String key) throws SQLException;

	/**
	 * Returns the field index of the field specified by the column
	 * name.
	 */
	protected int lookupIndex(String column) {
		return this.findIndex(new com.dorlafen.global.ColumnKey(column));
	}

	/**
	 * Returns the field index for the given column key.
	 */
	protected abstract int findIndex(com.dorlafen.global.ColumnKey spec);

	/**
	 * Creates the prepared column for the given column name.
	 */
	protected abstract ColumnMetadata 
	createFilter(ConnectionContext source,
			int type,
			QualifiedName colName2,
			int colIndex2,
			String formatRef) throws SQLException;

	/**
	 * Process the specified extension for the table.
	 */
	protected int applyExtension(int startRow,
			String key,
			Object[] cond,
			int format) throws SQLException {
		// If we are filtering by complex conditions
		if (cond != null && (this.getFlags() & 4096) != 0) {
			// The 4096 bit must be set. The table type and any other bits set alongside it
			// are ignored.
			return SqlStatement.applyConditions(this, startRow, key,
					cond, format);
		}

		return 0;
	}

	/**
	 * Returns the number of indexes that the table allows; 0 by default.
	 */
	protected int getIndexCount() throws SQLException {
		return 0;
	}

	/**
	 * Returns the index with the given number.
	 */
	protected ParameterOwner getIndex(int index) throws SQLException {
		return null;
	}

	/**
	 * If true, then the first index should always be used for caching
	 */
	protected boolean preferFirstIndex() {
		return false;
	}

	/**
	 * Returns true if the index specified is acceptable for caching restriction
	 * algorithms
	 */
	protected boolean acceptsIndex(ParameterOwner index) {
		return false;
	}

	/**
	 * If true, then indexes are not used for constant columns
	 */
	protected boolean allowsIndexSkip() {
		return false;
	}

	/**
	 * Returns a index -> field map used to identify fields used for virtual indexes.
	 */
	protected IntHashtable getFilterMap() {
		return null;
	}

	/**
	 * Returns true if the filter -> index map is matched in the call entries
	 */
	private boolean matchesFilter(IntHashtable fieldToIndexMap, int mask,
			ObjectArrayList entries, boolean tryFlag) {
		if (fieldToIndexMap != null) {
			String identifier = (String) fieldToIndexMap.get(mask);
			if (identifier != null) {
				// If reindexing is not allowed
				if (!tryFlag
						&& "NOT DELETED()".equals(identifier)) {
					return true;
				}

				// Only the first condition is compared
				if (entries != null) {
					// Only the first condition is compared. Its names must hold exactly that
					// identifier. With no map, or no identifier for the index, every index passes.
					if (0 < entries.size()) {
						PairArrays row = (PairArrays) entries
								.get(0);
						return (row.names != null && row.names.length == 1
								&& identifier.equals(row.names[0]));
					}
				}

				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the best index for a table column.
	 */
	protected int lookupBestIndex(String name) throws SQLException {
		return this.findBestIndex(name, null, false);
	}

	/**
	 * Finds the best index for the column given.  This returns the index
	 * number times 1000 plus the column's position cost, or a negative
	 * value if there is none.
	 */
	private int findBestIndex(String name, ObjectArrayList entries,
			boolean reindex) throws SQLException {
		// Get the best index and least overhead value
		int lastIndex = Integer.MIN_VALUE;
		int lastCount = Integer.MIN_VALUE;
		int lastFilterSize = Integer.MIN_VALUE;

		// For each defined index
		IntHashtable filterToIndexMap = this.getFilterMap();
		int last = this.getIndexCount();
		for (int i = 0; i < last; i++) {
			// Get the next index (skip if missing)
			ParameterOwner index = this.getIndex(i);
			if (index == null) {
				continue;
			}

			// If a filter is required by the index, then it must match
			if (!this.matchesFilter(filterToIndexMap,
					i, entries, reindex)) {
				continue;
			}

			// Get the possible index for the field
			int candID = index.findColumn(name);
			if (candID >= 0) {
				// Get the size of the index
				int filterSize = index.getSize();

				// If this is a lower cost than the others, or
				// the same cost and a larger index
				if (lastCount < 0 || candID < lastCount
						|| (candID == lastCount && filterSize > lastFilterSize)) {
					// Save the best index
					lastIndex = i;
					lastCount = candID;
					lastFilterSize = filterSize;

					// If this is the base index and it is preferred,
					// then break to use the base index
					if (i == 0 && this.preferFirstIndex()) {
						break;
					}
				}
			}
		}

		// The result packs the winning index number and the column's position in it as index *
		// 1000 + position, e.g. index 2, position 3 gives 2003. The packing only holds for
		// positions under 1000. When no index has the column, this returns Integer.MIN_VALUE,
		// which callers test for.
		return (lastCount >= 0 ? ((lastIndex * 1000) + lastCount) : lastCount);
	}

	/**
	 * Groups the conditions that can be served by the table indexes and
	 * attaches the resulting index calls.
	 *
	 * @param startRow the column reference handled by this table
	 * @param filteredColumns the column sources of the conditions
	 * @param entries the conditions list
	 */
	protected void planIndexUse(QueryPlan plan,
			int startRow,
			ObjectArrayList filteredColumns,
			ObjectArrayList entries,
			int newField,
			boolean shouldTry,
			boolean canWrite) throws SQLException {
		// Check that we have some indexes
		if (getIndexCount() == 0) {
			return;
		}

		// Conditions grouped by the index (or column) that serves them
		IntHashtable table = new IntHashtable(filteredColumns.size());

		// Get the filter -> index map
		IntHashtable filterToIndexMap = this.getFilterMap();

		// Conditions that are moved back to the end of the lists
		ObjectArrayList otherEntries = new ObjectArrayList();

		// filteredColumns and entries are parallel lists, so position i in one always matches
		// position i in the other. Every removal below takes the same position from both.
		for (int i = 0; i < filteredColumns.size(); i++) {
			// See if we can filter by just this column
			PairArrays cEntry = (PairArrays) entries.get(i);
			if (cEntry.indexes == null) {
				continue;
			}

			// Check that this condition can be handled.
			int type = ColumnUtil.typeOf(cEntry.ids);
			if (type != -2147483542 && type != -2147483543) {
				if (type == startRow || (type == -2147483541
						&& cEntry.ids[cEntry.ids.length - 1] == startRow)) {
					// Both sides ending in the same column cannot use an index
					if (cEntry.indexes.length == 2
							&& cEntry.indexes[0][cEntry.indexes[0].length - 1] == cEntry.indexes[1][cEntry.indexes[1].length - 1]) {
						cEntry.indexes = null;
					} else {
						for (int k = 0; k < cEntry.indexes.length; k++) {
							// This is an indexable field to consider
							if (ColumnUtil.typeOf(cEntry.indexes[k]) == startRow) {
								// Is this reference column mutable; indexable or constant
								int column = this.columnSet.indexOf(cEntry.names[k]);
								int index;
								// A constant column is grouped under its columnSet position as a
								// negative key, -column - 1, so column 0 becomes -1 and column 4
								// becomes -5. Later, group -i - 1 is read for index i.
								if (column >= 0 && !ColumnMeta.isMutable(cEntry.sizes[k])) {
									if (!(this.columnSet.get(column) instanceof ParameterOwner)
											|| this.allowsIndexSkip()) {
										continue;
									}
									index = -column - 1;
								} else {
									index = this.findBestIndex(cEntry.names[k], entries,
											shouldTry);
								}

								if (index != Integer.MIN_VALUE) {
									// See if an entry already exists for the column
									ObjectArrayList subEntries = (ObjectArrayList) table.get(index);
									if (subEntries != null) {
										PairArrays candCol = (PairArrays) subEntries
												.get(1);
										int candType = ColumnUtil.typeOf(candCol.ids);
										if (candType != startRow && (candType != -2147483541
												|| candCol.ids[candCol.ids.length - 1] != startRow)) {
											// Move the existing entry to the other entries
											otherEntries.addRange(subEntries, 0, 3);
											subEntries.removeRange(0, 3);
										} else {
											// The first entry is already selectable
											cEntry.sizes[k] = 0;
											subEntries = null;
										}
									} else {
										subEntries = new ObjectArrayList();
									}

									// Move the condition into the group for the index
									if (subEntries != null) {
										String colName = cEntry.names[k];

										// When the indexed column is on the right, the column
										// source and the condition are swapped together. This puts
										// it on the left and keeps the two in step.
										if (k == 1) {
											((com.dorlafen.expr.ColumnSource)
													filteredColumns.get(i)).swapSides();
											cEntry.swap();
										}

										// Add the entry
										subEntries.add(filteredColumns.remove(i));
										subEntries.add(entries.remove(i));
										subEntries.add(colName);

										table.put(index, subEntries);
										// The removals shifted later conditions down by one, so
										// the same position is scanned again.
										i--;
									}
									break;
								}
							}
						}
					}
				}
			}

			else {
				for (int k = 0; k < cEntry.indexes.length; k++) {
					// This is an indexable field to consider
					if (startRow == ColumnUtil.typeOf(cEntry.indexes[k])) {
						// Is this reference column mutable; indexable or constant
						int column = this.columnSet.indexOf(cEntry.names[k]);
						int columnBase;
						if (column >= 0 && !ColumnMeta.isMutable(cEntry.sizes[k])) {
							if (!(this.columnSet
									.get(column) instanceof ParameterOwner)
									|| this.allowsIndexSkip()) {
								continue;
							}
							columnBase = -column - 1;
						} else {
							columnBase = this.findBestIndex(cEntry.names[k],
									entries, shouldTry);
						}

						// If we have an index, then use it for this filter
						if (columnBase != Integer.MIN_VALUE
								&& (columnBase % 1000 == 0
										|| (k == 0 && cEntry.indexes.length == 2
												&& ColumnUtil.typeOf(cEntry.indexes[1]) != -2147483542
												&& (cEntry.sizes[1] == 0 || ColumnMeta.isMutable(cEntry.sizes[1])))
										|| (k == 1 && cEntry.indexes.length == 2
												&& ColumnUtil.typeOf(cEntry.indexes[0]) != -2147483542
												&& (cEntry.sizes[0] == 0
														|| ColumnMeta.isMutable(cEntry.sizes[0]))))
								&& (canWrite || type != -2147483542
										|| (cEntry.indexes.length == 2 && ((k == 0
												&& ColumnUtil.typeOf(cEntry.indexes[1]) != -2147483542) || (k == 1
														&& ColumnUtil.typeOf(cEntry.indexes[0]) != -2147483542))
												&& startRow == 1))) {
							// See if an entry already exists for the column
							ObjectArrayList subEntries = (ObjectArrayList) table.get(columnBase);
							if (subEntries != null) {
								// We cannot add this condition in the chain
								cEntry.sizes[k] = 0;
								subEntries = null;
							} else {
								subEntries = new ObjectArrayList();
							}

							// Move the condition into the group for the index
							if (subEntries != null) {
								String colName = cEntry.names[k];

								if (k == 1) {
									((com.dorlafen.expr.ColumnSource)
											filteredColumns.get(i)).swapSides();
									cEntry.swap();
								}

								// Add the entry
								subEntries.add(filteredColumns.remove(i));
								subEntries.add(entries.remove(i));
								subEntries.add(colName);

								table.put(columnBase, subEntries);
								i--;
							}
						}
					}
				}
			}
		}

		// Process any conditions that we delayed
		for (int i = 0; i < otherEntries.size(); i += 3) {
			// Move the entry back and clear the first matching
			// condition side
			Object subEntry = otherEntries.get(i);
			PairArrays cEntry = (PairArrays) otherEntries.get(i + 1);
			for (int k = 0; k < cEntry.indexes.length; k++) {
				if (cEntry.sizes[k] != 0
						&& startRow == ColumnUtil.typeOf(cEntry.indexes[k])) {
					cEntry.sizes[k] = 0;
					break;
				}
			}

			// Add the condition back to the lists
			filteredColumns.add(subEntry);
			entries.add(cEntry);
		}

		// If we have not attached any entries to the list, then do nothing
		if (table.getCount() == 0 && filterToIndexMap == null) {
			return;
		}

		// Add groups of entries to calls for each index contained in the
		// group
		ParameterOptimizer lastEntry = null;
		ObjectArrayList allEntries = new ObjectArrayList(table.getCount());
		// Scanning stops at the first missing index. The grouping pass above only skipped missing
		// indexes.
		int last = this.getIndexCount();
		for (int i = 0; i < last; i++) {
			// Get the index
			ParameterOwner index = this.getIndex(i);
			if (index == null) {
				break;
			}

			// Fetch any combined filters.
			ObjectArrayList subEntries = (ObjectArrayList) table.remove(-(i) - 1);
			// If there is a combined group for the whole index, or no group starts at the index's
			// first column, the per-column groups for this index cannot be used. Their conditions
			// return to the lists with side 0 cleared.
			if (subEntries != null || table.get(i * 1000) == null) {
				for (int k = 0; k < index.getSize(); k++) {
					ObjectArrayList moved = (ObjectArrayList) table.remove(i * 1000
							+ index.getKey(k));
					if (moved != null) {
						// Move the conditions back to the lists
						for (int j = 0; j < moved.size(); j += 3) {
							filteredColumns.add(moved.get(j));
							PairArrays cEntry = (PairArrays) moved
									.get(j + 1);
							cEntry.sizes[0] = 0;
							entries.add(cEntry);
						}
					}
				}
			}

			// Get the filter for the index
			ParameterOptimizer columnFilter = null;

			// If we have a filter for the entire index
			if (subEntries != null) {
				columnFilter = index.createOptimizer();
				for (int j = 0; j < subEntries.size(); j += 3) {
					columnFilter.addValue(0,
							subEntries.get(j),
							(PairArrays) subEntries.get(j + 1));
				}
			} else if (table.get(i * 1000) != null) {
				// Build a filter set from the conditions on the index columns
				columnFilter = index.createOptimizer();

				for (int j = 0; j < index.getSize(); j++) {
					subEntries = (ObjectArrayList) table.remove(i * 1000
							+ index.getKey(j));
					if (subEntries != null) {
						for (int k = 0; k < subEntries.size(); k += 3) {
							columnFilter.addValue(index.getPosition((String) subEntries
									.get(k + 2)),
									subEntries.get(k),
									(PairArrays) subEntries.get(k + 1));
						}
					}
				}
			}

			// Now add the filter up the chain
			if (columnFilter != null) {
				// An accepted index becomes the shared filter. Only the last such filter is kept,
				// and it is merged into every other filter below.
				if (this.acceptsIndex(index)) {
					lastEntry = columnFilter;
				} else {
					allEntries.add(columnFilter);
				}
			}

			// Otherwise, if we have a virtual index, then a condition on its
			// identifier still adds an optimizer on the index
			else if (filterToIndexMap != null) {
				String identifier = (String) filterToIndexMap
						.get(i);
				if (identifier != null) {
					for (int j = 0; j < entries.size(); j++) {
						PairArrays row = (PairArrays) entries
								.get(j);
						if (row.names != null && row.names.length == 1
								&& identifier.equals(row.names[0])) {
							allEntries.add(index.createOptimizer());
							break;
						}
					}
				}
			}
		}

		// If there are any unconsumed entries, then we cannot use the indexes
		if (table.getCount() > 0) {
			return;
		}

		// Otherwise, if we have a last filter, then add it to the list
		if (lastEntry != null) {
			// If we have some filters then merge it into each one
			if (allEntries.size() > 0) {
				for (int i = 0; i < allEntries.size(); i++) {
					((ParameterOptimizer) allEntries.get(i))
							.merge(lastEntry);
				}
			}

			// Otherwise, add it directly
			else {
				allEntries.add(lastEntry);
			}
			lastEntry = null;
		}

		// Add each call entry and call
		for (int i = 0; i < allEntries.size(); i++) {
			// Get the filter for the index columns
			ParameterOptimizer columnFilter = (ParameterOptimizer)
					allEntries.get(i);

			IntList fieldIndexes = new IntList(
					columnFilter.used.length);
			IntList filterFieldIds = new IntList(
					columnFilter.used.length);

			// Collect the used filter positions and their index columns
			for (int j = 0; j < columnFilter.used.length; j++) {
				if (columnFilter.used[j]) {
					fieldIndexes.add(j);
					filterFieldIds
							.add(columnFilter.getOwner().getColumn(j));
				}
			}

			// Sort the index columns
			int[] filterColumnIds = filterFieldIds.toArray();
			// The used positions are reordered by index column number. For example, used positions
			// 0 and 2 on columns 5 and 1 sort to [1, 5], with types and values taken from position
			// 2 and then position 0.
			ArrayUtil.sort(filterColumnIds);

			// Get the types and values in index column order
			int[] types = new int[filterColumnIds.length];
			Object[] values = new Object[filterColumnIds.length];
			for (int j = 0; j < filterColumnIds.length; j++) {
				int skip = filterFieldIds.indexOf(filterColumnIds[j]);

				types[j] = columnFilter.types[fieldIndexes
						.get(skip)];
				values[j] = columnFilter.values[fieldIndexes
						.get(skip)];
			}

			boolean isDirectFilter = false;

			// We can use direct filtering
			if (!this.preferFirstIndex() &&
			// If the filter covers the lower index columns
					columnFilter.getOwner().getColumnCount() >= filterColumnIds.length
					// and we can index all of the columns
					&& filterColumnIds[filterColumnIds.length - 1] == (filterColumnIds.length - 1)) {
				// and if all are the same type
				isDirectFilter = true;
				// This loop starts at 1, so a single-column filter stays direct whatever its type
				// code.
				for (int j = 1; j < types.length; j++) {
					if (types[0] != types[j]
							|| types[0] == 1081
							|| types[0] == 1078
							|| types[0] == 1071) {
						isDirectFilter = false;
						break;
					}
				}
			}

			// Create a filter set over the ordered set of filter values
			ResultValues cSet;
			if (isDirectFilter) {
				cSet = new SingleColumnPlan(types[0], filterColumnIds,
						values);
			} else {
				cSet = new EncodedValues(types, filterColumnIds,
						values);
			}

			// Add the merged entry up the chain and go on to the next
			columnFilter.addCall(isDirectFilter ? 1 : 2, cSet,
					startRow, filteredColumns, entries, newField);

			// If we have associated filters, and they are used here, then remove
			// them from the entries
			if (filterToIndexMap != null) {
				// Get the index number for the filter column
				int fIIndex = -1;
				for (int j = 0; j < last; j++) {
					if (columnFilter.getOwner() == this.getIndex(j)) {
						fIIndex = j;
						break;
					}
				}

				// Get the filter identifier
				if (fIIndex >= 0) {
					String identifier = (String) filterToIndexMap
							.get(fIIndex);

					// Then remove the matching condition
					if (identifier != null) {
						for (int j = 0; j < entries.size(); j++) {
							// Conditions already turned into call entries are skipped. Only the
							// first plain condition on the index identifier is removed.
							if (filteredColumns.get(j) instanceof CallEntry) {
								continue;
							}

							PairArrays cEntry = (PairArrays) entries
									.get(j);
							if (cEntry.names != null && cEntry.names.length == 1
									&& identifier.equals(cEntry.names[0])) {
								filteredColumns.remove(j);
								entries.remove(j);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Encodes a value with the filter of the given column.
	 */
	protected byte[] encodeValue(int startRow, int type,
			Object value, int size, String type2)
			throws SQLException {
		Object filterColumn = this.columnSet.get(startRow);
		if (filterColumn instanceof BaseFilter) {
			return ((BaseFilter) filterColumn).encode(value, size,
					type2);
		} else {
			return ((RecordPage) filterColumn)
					.encode(value, size, type2);
		}
	}

	/**
	 * Encodes the filter values for the given condition type, returning
	 * null if the condition cannot match.
	 */
	protected byte[][] encodeValues(int startRow, int type,
			int type2, Object value, int size, String type3)
			throws SQLException {
		byte[][] ret;
		switch (type2) {
			case 1071: {
				byte[] encoding = (byte[]) value;
				byte[] encodedLength = this.encodeValue(startRow, type, encoding,
						size, type3);

				// Verify that we are not just matching on a sub-set of data
				if (encodedLength instanceof byte[]
						&& encoding.length != encodedLength.length) {
					if (encoding.length >= encodedLength.length) {
						return (byte[][]) null;
					}

					encodedLength = ArrayUtils.subArray(
							encodedLength, 0, encoding.length);
				}
				ret = new byte[][] { encodedLength };
				break;
			}

			case 1078:
			case 1081: {
				Object[] rangeArray = (Object[]) value;

				// Fail the value if the range is empty
				if (type2 == 1078) {
					// The two bounds are checked with operator 1034. Anything other than Boolean
					// true means the range is empty and cannot match.
					Object result = com.dorlafen.expr.ColumnMetrics
							.evaluate(1034,
									rangeArray[0], rangeArray[1], size,
									type3);
					if (!(result instanceof Boolean)
							|| !((Boolean) result).booleanValue()) {
						return (byte[][]) null;
					}
				} else if (rangeArray.length == 0) {
					return (byte[][]) null;
				}

				// Create each filter record
				byte[][] range = new byte[rangeArray.length][];
				for (int i = 0; i < rangeArray.length; i++) {
					range[i] = this.encodeValue(startRow, type,
							rangeArray[i], size, type3);
				}

				ret = range;

				// Order the value list
				if (type2 == 1081
						&& range.length > 1) {
					ArrayUtil.sortEncoded(range, type3);
				}
				break;
			}

			case 1091:
			case 1093:
				ret = new byte[1][];
				break;

			default:
				ret = new byte[][] { this.encodeValue(startRow, type,
						value, size, type3) };
				break;
		}

		return ret;
	}

	/**
	 * Creates the row list entry for a condition on record numbers.
	 */
	protected BaseRowidList createBinding(AbstractTable table,
			int startRow,
			CallEntry r,
			Object filterRecords,
			String format,
			com.dorlafen.storage.OpenOptions options) throws SQLException {
		// If a single record is requested
		if (r.operator == 1036
				&& filterRecords instanceof Number) {
			int param = ((Number) filterRecords).intValue();

			BaseRowidList cs;
			// Record numbers start at 1. Zero, negative or out-of-range numbers give an empty
			// list.
			if (param >= 1 && this.fitsInLimit(param, options)) {
				IntList c = new IntList(1);
				c.add(param);
				cs = new ValueEntry(format, c, r.context);
			} else {
				cs = ValueEntry.empty(format);
			}
			return cs;
		}

		ValueArray filter = null;
		if (filterRecords instanceof Number) {
			filter = IntScopeRowList.forRow(1,
					this.getSizeFor(false, options.fetchSize),
					r.operator, ((Number) filterRecords).intValue());
		}

		else if (filterRecords instanceof Object[]) {
			Object[] records = (Object[]) filterRecords;

			// Collect the record numbers
			IntList al = new IntList(records.length);
			for (int index = 0; index < records.length; index++) {
				if (records[index] instanceof Number) {
					int param = ((Number) records[index])
							.intValue();
					if (r.operator == 1081) {
						// For 1081, non-positive and out-of-range numbers are dropped. Other
						// operators keep every number. Elements that are not numbers are always
						// skipped.
						if (param > 0 && this.fitsInLimit(param, options)) {
							al.add(param);
						}
					} else {
						al.add(param);
					}
				}
			}

			// Build a range filter
			if (r.operator == 1081
					&& al.size() > 0
					|| (r.operator == 1078
							&& al.size() == 2 && al.get(0) <= al.get(1))) {
				if (r.operator == 1081) {
					filter = IntScopeRowList
							.forRows(1, this
									.getSizeFor(false, options.fetchSize), r.operator,
									al.toArray());
				} else {
					filter = IntScopeRowList
							.forRange(1, this
									.getSizeFor(false, options.fetchSize), r.operator,
									al.get(0),
									al.get(1));
				}
			}
		}

		else if (r.operator == 1093
				|| r.operator == 1091) {
			filter = new ValueArray(5);
			filter.set(1, this
					.getSizeFor(false, options.fetchSize));
		}

		// If we have an empty filter.
		if (filter == null) {
			return ValueEntry.empty(format);
		}
		else {
			return IntScopeRowList.createList(format, filter);
		}
	}

	/**
	 * Returns the number of sessions registered against this table.
	 */
	protected int getRefCount() {
		return this.refCount;
	}

	/**
	 * Registers a session against this table.
	 *
	 * @param newField the session that references the table
	 */
	protected void retainSession(AbstractTable newField) {
		this.refCount++;

		if (newField != null) {
			newField.bumpVersion();
		}
	}

	/**
	 * Limits the actual result set to no more than the specified number of
	 * rows.
	 *
	 * @param maxRows the maximum number of rows in the result set.
	 */
	protected void applyLimit(int maxRows) throws SQLException {
		// Limiting is switched off for cached files
		if (this.limited && getRowSource() instanceof com.dorlafen.storage.CachedFile) {
			this.limited = false;
		}

		super.applyLimit(maxRows);
	}
}
