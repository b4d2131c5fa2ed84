package com.dorlafen.sql;
import com.dorlafen.engine.EntrySource;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.SQLState;
import com.dorlafen.index.Evaluation;
import com.dorlafen.index.IndexScan;
import com.dorlafen.index.JoinScan;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import java.sql.SQLException;

public final class IndexMetadata {

		private static final int FLAG_BIT_4 = 0x04;

		protected static final void closeNode(AbstractSqlResource resource,
				IndexScan result) throws SQLException
		{
			if (result == null)
				resource.beforeFirst();
			else
			{
				// For these two resource types both the resource and the index scan are reset;
				// other resources are moved only through the scan.
				if (((resource instanceof BaseStatement)) || ((resource instanceof JoinTable))) {
					resource.beforeFirst();
				}
				result.beforeFirst();
			}
		}

		protected static final void reopenNode(AbstractSqlResource resource,
				IndexScan result) throws SQLException
		{
			if (result == null)
				resource.afterLast();
			else
			{
				if (((resource instanceof BaseStatement)) || ((resource instanceof JoinTable))) {
					resource.afterLast();
				}
				result.afterLast();
			}
		}

		protected static final void closeJoin(JoinScan join)
				throws SQLException
		{
			join.beforeFirst();
		}

		protected static final void reopenJoin(JoinScan join)
				throws SQLException
		{
			join.afterLast();
		}

		protected static boolean checkNext(AbstractSqlResource resource,
				Evaluation result, int direction) throws SQLException
		{
			if (result == null)
				return resource.next(direction);
			// When an index result is present, the index advances first and the resource is
			// positioned on its entry; a failed move counts as the end of this level.
			if (result.next(direction)) {
				return resource.moveTo(result);
			}
			return false;
		}

		// Moves the nested cursors by the given number of matching rows; a negative count moves backwards.
		protected static final void fetchRows(int skip,
				AbstractSqlResource[] resources, Object[] columnValues,
				QueryCancelState cancelState, CachedStatement2 cached,
				int fetchSize, OpenOptions rules) throws SQLException
		{
			// The level reached by the previous call is resumed from cached.rowOffset and stored
			// back at the end, so successive calls continue the same depth-first walk.
			int level = cached.rowOffset;
			int step = 1;
			if (skip < 0)
			{
				step = -step;
				skip = -skip;
			}

			while (skip > 0)
			{
				if (checkNext(resources[level], cached.resultCache[level][level], step))
				{
					if (canAdvanceSingle(level, resources, cached.rowSource,
							cached.resultCache[level][level], rules.includeDeleted, rules))
					{
						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
								k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);
								}
							}
						}
						// Only a row that reaches the innermost level and passes all conditions
						// counts towards the skip; outer levels just descend.
						if (level == resources.length - 1)
						{
							if (allMatch(cached.conditions, rules)) {
								skip--;
							}
						}
						else {
							level++;
							fillRows(cached.resultCache, level, cached.rowSource, 
									resources, cancelState, 1003, fetchSize, rules);
							// When moving forward the new inner level starts before its first row,
							// when moving backward after its last, so the first step lands on an
							// end row.
							if (step > 0)
								closeNode(resources[level], cached.resultCache[level][level]);
							else
								reopenNode(resources[level], cached.resultCache[level][level]);
						}
					}
				}
				else
				{
					// An exhausted inner level returns to its parent; once level 0 is exhausted
					// there are no more rows and the loop ends with skip possibly above zero.
					if (level == 0)
						break;
					level--;
				}

				// The interrupt check runs on every step, including steps that match nothing, so
				// long scans of non-matching rows can still be cancelled.
				cancelState.checkInterrupt();
			}
			cached.rowOffset = level;
		}

		protected static final void setRowLimit(BaseResult baseResult,
				int value) throws SQLException
		{
			// On a stream cursor only an EntrySource buffer takes the limit; otherwise the first
			// level's cached result gets it, and nothing happens if there is none.
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				if ((cursor.buffer instanceof EntrySource)) {
					cursor.buffer.setLimit(value);
				}
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].setLimit(value);
			}
		}

		protected static final void setBinaryValue(BaseResult baseResult,
				int index, byte[] data) throws SQLException
		{
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				if ((cursor.buffer instanceof EntrySource)) {
					cursor.buffer.putBytes(index, data);
				}
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].putBytes(index, data);
			}
		}

		protected static final void writeBytes(BaseResult baseResult,
				byte[] data, int offset) throws SQLException
		{
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				cursor.buffer.write(data, offset);
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].write(data);
			}
		}

		protected static final void skipRows(int skip, AbstractSqlResource[] resources,
				int[] elseQualifierCode, EntrySource elseSource,
				Object[] values, OpenOptions rules)
				throws SQLException
		{
			int direction = 1;
			if (skip < 0)
			{
				direction = -direction;
				skip = -skip;
			}

			// Skipping ends early when the source runs out, leaving skip above zero.
			while ((skip > 0) && 
					(elseSource.next(direction))) {
				if (allMatch(values, rules))
					skip--;
			}
		}

		protected static final int computeRowCount(boolean exact,
				AbstractSqlResource[] resources, Object[] columnValues,
				QueryCancelState cancelState, BaseResult baseResult,
				OpenOptions rules) throws SQLException
		{
			int rowCount = 0;
			if ((baseResult instanceof CachedStatement2)) {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if (cached.compiledItems != null)
				{
					rowCount = 1;
				}
				else if ((!exact) || ((cached.rowSource.filter == null) && (rules.includeDeleted)))
				{
					rowCount = 1;

					for (int i = 0; i < resources.length; i++)
						if ((i <= 0) && 
								(cached.resultCache[i][i] != null)) {
							rowCount *= cached.resultCache[i][i].rowCount();
						}
						else
							rowCount *= resources[i].rowCount(exact);
				} else {
					// With no resources there is a single row, except that an array-valued column
					// yields as many rows as its longest array.
					if (resources.length == 0)
					{
						rowCount = 1;

						int level = 0;

						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
								k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);

									if (((cached.rowValues[slot] instanceof Object[])) && 
											(rowCount < ((Object[])cached.rowValues[slot]).length)) {
										rowCount = ((Object[])cached.rowValues[slot]).length;
									}
								}
							}
						}

					}
					else
					{
						rowCount = 0;

						int level = 0;
						int next = baseResult.maxRows;
						// The exact count walks all levels like a fetch, but stops at maxRows.
						while (rowCount < next) {
							if (checkNext(resources[level], cached.resultCache[level][level], 1))
							{
								if (canAdvanceSingle(level, resources, cached.rowSource, 
										cached.resultCache[level][level], 
										rules.includeDeleted, rules))
								{
									if (level == resources.length - 1) {
										rowCount++;
									} else {
										level++;
										fillRows(cached.resultCache, level, cached.rowSource, 
												resources, cancelState, 1003, next, rules);
										closeNode(resources[level], cached.resultCache[level][level]);
									}
								}
							}
							else
							{
								if (level == 0)
									break;
								level--;
							}
							cancelState.checkInterrupt();
						}
						// Counting moved every cursor, so each level is reset before returning.
						for (int i = 0; i < resources.length; i++) {
							closeNode(resources[i], cached.resultCache[i][i]);
						}
					}
				}

				if (rowCount < 0)
					rowCount = rowCount & 0x7FFFFFFF | 0x10000000;
				return rowCount;
			}
			return ((RowCursor2)baseResult).buffer.rowCount();
		}

		protected static void fetchBatch(AbstractSqlResource[] resources,
				Object[] columnValues, NodeCollection array,
				QueryCancelState cancelState, CachedStatement2 cached,
				int minValueForIncrement, boolean incrementInSizeOfArray,
				OpenOptions rules) throws SQLException
		{
			int level = cached.rowOffset;
			// With compiled aggregate items only the first row is ever added, so a target of 1
			// would stop after one input row; raising it to 2 makes the loop run until every input
			// row has been accumulated.
			if ((minValueForIncrement <= 1) && (cached.compiledItems != null)) {
				minValueForIncrement = 2;
			}

			if (resources.length == 0)
			{
				int arrayReference = 0;
				if (cached.indexMap[level] != null) {
					for (int k = 0; k < cached.indexMap[level].length; 
						k++)
					{
						int slot = cached.indexMap[level][k];
						if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
							cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
									rules.session, 
									rules.parameters);

							if (((cached.rowValues[slot] instanceof Object[])) && 
									(arrayReference < ((Object[])cached.rowValues[slot]).length)) {
								arrayReference = ((Object[])cached.rowValues[slot]).length;
							}
						}
					}
				}
				if (cached.compiledItems != null) {
					for (int i = 0; i < cached.compiledItems.length; i++)
					{
						cached.compiledItems[i].accumulate(rules.session, 
								rules.parameters);
					}
					if (array.size() == 0) {
						array.add(com.dorlafen.global.ArrayUtil
								.copy(cached.rowValues));
					}
				}
				else if (allMatch(cached.conditions, rules))
				{
					// A row array longer than the column list carries a trailing slot for the
					// row's bookmark and deleted flag.
					if (cached.rowValues.length > columnValues.length)
					{
						cached.rowValues[columnValues.length] = new FlaggedBytes(resources[level]
								.getBookmark(), resources[level].isDeleted());
					}
					array.add(com.dorlafen.global.ArrayUtil
							.copy(cached.rowValues));
				}

				// With aggregation and no rows, a row of default aggregate values is added only if
				// incrementInSizeOfArray is set; otherwise the aggregate columns are written into
				// the last row, which is dropped if the conditions fail.
				if ((cached.compiledItems != null) && (cached.aggregateFlags != null)) {
					if (array.size() == 0)
					{
						if (incrementInSizeOfArray)
							fillDefaults(array, columnValues, cached.aggregateFlags, 
									rules.session, rules.parameters);
					}
					else {
						updateTopRow(array, columnValues, cached, rules);
					}
					// Compiled items are reset so the next batch accumulates from scratch.
					for (int i = 0; i < cached.compiledItems.length; i++)
						cached.compiledItems[i].reset();
				}
				// Expand array-valued columns of the last row into one row per element.
				if (arrayReference > 0)
				{
					Object[] firstRow = (Object[])array.get(array.size() - 1);
					for (int i = 0; i < arrayReference; i++)
					{
						Object[] newRow = com.dorlafen.global.ArrayUtil
								.copy(firstRow);

						for (int m = 0; m < cached.indexMap[level].length; 
							m++)
						{
							int slot = cached.indexMap[level][m];
							if (((firstRow[slot] instanceof Object[])) && 
									((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])))
							{
								Object[] srcCol = (Object[])firstRow[slot];
								if (srcCol.length > i)
									newRow[slot] = srcCol[i];
								else {
									newRow[slot] = null;
								}
							}
						}
						array.add(newRow);
					}
				}
				return;
			}

			while (array.size() < minValueForIncrement) {
				if (checkNext(resources[level], cached.resultCache[level][level], 1))
				{
					if (canAdvanceSingle(level, resources, cached.rowSource,
							cached.resultCache[level][level], rules.includeDeleted, rules))
					{
						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
									k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);
								}
							}
						}
						if (level == resources.length - 1)
						{
							if (cached.compiledItems != null)
							{
								for (int i = 0; i < cached.compiledItems.length; 
										i++)
								{
									cached.compiledItems[i].accumulate(rules.session, 
											rules.parameters);
								}

								if (array.size() == 0) {
									array.add(com.dorlafen.global.ArrayUtil
											.copy(cached.rowValues));
								}
							}
							else if (allMatch(cached.conditions, rules))
							{
								if (cached.rowValues.length > columnValues.length)
								{
									cached.rowValues[columnValues.length] = new FlaggedBytes(resources[level]
											.getBookmark(), resources[level].isDeleted());
								}
								array.add(com.dorlafen.global.ArrayUtil
										.copy(cached.rowValues));
							}
						}
						else {
							level++;
							fillRows(cached.resultCache, level, cached.rowSource, 
									resources, cancelState, 1003, minValueForIncrement, 
									rules);
							closeNode(resources[level], cached.resultCache[level][level]);
						}
					}
				}
				else
				{
					if (level == 0)
						break;
					level--;
				}
				cancelState.checkInterrupt();
			}

			if ((cached.compiledItems != null) && (cached.aggregateFlags != null)) {
				if (array.size() == 0)
				{
					if (incrementInSizeOfArray)
						fillDefaults(array, columnValues, cached.aggregateFlags, 
								rules.session, rules.parameters);
				}
				else {
					updateTopRow(array, columnValues, cached, rules);
				}
			}
			cached.rowOffset = level;
		}

		// Emits the rows of one CONNECT BY level and recurses into their children.
		private static void connectByRecurse(CursorState2 cursorState,
				com.dorlafen.global.BaseCache baseCache, int level, Object currRowID,
				AbstractSqlResource resource, Object[] columnValues, NodeCollection array,
				QueryCancelState cancelState, int minValueForIncrement,
				OpenOptions rules) throws SQLException
		{
			if (cursorState.levelColumn != null) {
				cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
			}

			// One extra slot at the end holds the row's bookmark and deleted flag.
			Object[] outputRow = new Object[1 + columnValues.length];

			if (cursorState.indexLookup == null)
			{
				resource.beforeFirst();

				// The walk stops once the collection holds the requested number of rows, so one
				// call may return a partial hierarchy.
				while ((array.size() < minValueForIncrement) && (resource.next(1))) {
					if (((rules.includeDeleted) || (!resource.isDeleted())) && 
							(com.dorlafen.engine.ColumnMetrics.compare(1036, 
									com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.matchExpression, rules.session, rules.parameters), 
									currRowID, rules.session, rules.parameters) == Boolean.TRUE))
					{
						for (int k = 0; k < columnValues.length; k++) {
							outputRow[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
									rules.session, rules.parameters);
						}
						byte[] row = resource.getBookmark();
						// A bookmark already in the cache means this row was already emitted on
						// the current walk; this throws unless noCycle is set, in which case the
						// row is skipped.
						if (baseCache.contains(row)) {
							if (!cursorState.noCycle)
								throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
						} else {
							outputRow[columnValues.length] = new FlaggedBytes(row, resource.isDeleted());
							array.add(outputRow);
							// The row just added is kept by the collection, so a fresh array is
							// needed for the next row.
							outputRow = new Object[1 + columnValues.length];

							baseCache.add(row);
							// The recursive call moves the resource, so its bookmark is saved here
							// and sought back afterwards to resume this level's scan where it
							// stopped.
							byte[] row2 = resource.getBookmark();
							Object nextRowID = com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.keyExpression, rules.session, 
									rules.parameters);
							connectByRecurse(cursorState, baseCache, level + 1, 
									nextRowID, resource, columnValues, array, cancelState, 
									minValueForIncrement, rules);
							resource.seek(row2);
							// The child level overwrote the level column, so it is set back before
							// the next sibling is evaluated.
							if (cursorState.levelColumn != null) {
								cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
							}
						}
					}
					cancelState.checkInterrupt();
				}
			}
			else {
				// The index path needs no seek after recursing: the scan keeps its own position
				// and moveTo repositions the resource on each entry.
				cursorState.indexLookup.key = currRowID;
				Evaluation subquery = resource.search(cursorState.indexLookup, rules.session);
				closeNode(resource, subquery);
				while ((array.size() < minValueForIncrement) && (subquery.next(1)) && 
						(resource.moveTo(subquery))) {
					if ((rules.includeDeleted) || (!resource.isDeleted()))
					{
						for (int k = 0; k < columnValues.length; k++) {
							outputRow[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
									rules.session, rules.parameters);
						}
						byte[] row = resource.getBookmark();
						if (baseCache.contains(row)) {
							if (!cursorState.noCycle)
								throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
						} else {
							outputRow[columnValues.length] = new FlaggedBytes(row, resource.isDeleted());
							array.add(outputRow);
							outputRow = new Object[1 + columnValues.length];

							baseCache.add(row);
							Object nextRowID = com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.keyExpression, rules.session, 
									rules.parameters);
							connectByRecurse(cursorState, baseCache, level + 1, 
									nextRowID, resource, columnValues, array, cancelState, 
									minValueForIncrement, rules);
							if (cursorState.levelColumn != null) {
								cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
							}
						}
					}
					cancelState.checkInterrupt();
				}
			}
		}

		private static final boolean allMatch(Object[] columnValues,
				OpenOptions rules) throws SQLException
		{
			// A null or empty condition list matches every row.
			if (columnValues != null)
				for (int i = 0; i < columnValues.length; i++) {
					if (!com.dorlafen.engine.ColumnMetrics.isTrue(columnValues[i], 
							rules.session, rules.parameters))
						return false;
				}
			return true;
		}

		private static final void updateTopRow(NodeCollection array,
				Object[] columnValues, CachedStatement2 cached,
				OpenOptions rules) throws SQLException
		{
			// Aggregate columns are evaluated into the last row only when the conditions hold;
			// otherwise that row is removed.
			if (allMatch(cached.conditions, rules)) {
				Object[] topRow = (Object[])array.getRow(array.size() - 1);
				for (int i = 0; i < cached.aggregateFlags.length; i++)
					if (cached.aggregateFlags[i])
						topRow[i] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[i], 
								rules.session, rules.parameters);
			}
			else {
				array.remove(array.size() - 1);
			}
		}

		protected static void fetchFromStream(AbstractSqlResource[] resources,
				Object[] columnValues, NodeCollection array,
				QueryCancelState cancelState, RowCursor2 stream,
				int minValueForIncrement, boolean incrementInSizeOfArray,
				OpenOptions rules) throws SQLException
		{
			while (array.size() < minValueForIncrement) {
				if (!stream.buffer.next(1))
					break;
				if (stream.valueStore != null)
				{
					if (stream.hasIndex)
						stream.buffer.computeGroup(null, 0, rules.session);
					else {
						stream.buffer.computeTotal(null, 0, rules.session);
					}
				}

				for (int k = 0; k < stream.columnIndexes.length; k++) {
					// Each base resource is repositioned from the stream's k-th bookmark before
					// the output columns are evaluated against it.
					resources[stream.columnIndexes[k]].seek(stream.buffer.getBookmark(k));
				}
				for (int k = 0; k < columnValues.length; k++) {
					stream.rowValues[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
							rules.session, 
							rules.parameters);
				}
				if (allMatch(stream.conditions, rules))
				{
					if (stream.rowValues.length > columnValues.length)
					{
						stream.rowValues[columnValues.length] = new FlaggedBytes(resources[stream.columnIndexes[0]]
								.getBookmark(), resources[stream.columnIndexes[0]].isDeleted());
					}

					// Without an index the stream yields one running total, so each new matching
					// row replaces the single stored row instead of adding another.
					if ((stream.valueStore != null) && (!stream.hasIndex) && 
							(array.size() == 1)) {
						array
								.set(0, com.dorlafen.global.ArrayUtil
										.copy(stream.rowValues));
					}
					else
					{
						if ((stream.valueStore != null) && 
								(stream.valueStore.maskExpression != null)) {
							int properBitsOnRow = 0;
							Object properValue = stream.valueStore.maskExpression
									.evaluate(rules.session, 
											rules.parameters);
							if ((properValue instanceof Number)) {
								properBitsOnRow = ((Number)properValue)
										.intValue();
							}
							// Columns whose mask bit is set in the row's value are cleared.
							if (properBitsOnRow != 0)
							{
								int[][] defs = stream.valueStore.maskColumns;
								// Example: a row mask of 5 (binary 101) clears columns whose mask
								// is 4 or 1 and keeps a column whose mask is 2.
								for (int i = 0; i < defs.length; i++) {
									if ((properBitsOnRow & defs[i][1]) != 0) {
										stream.rowValues[defs[i][0]] = null;
									}

								}

							}

						}

						array.add(com.dorlafen.global.ArrayUtil
								.copy(stream.rowValues));
					}

				}

				cancelState.checkInterrupt();
			}

			// An empty result still gets a row of defaults when incrementInSizeOfArray is set and
			// the stream has aggregate columns.
			if ((array.size() == 0) && (incrementInSizeOfArray) && (stream.aggregateFlags != null))
			{
				fillDefaults(array, columnValues, stream.aggregateFlags, rules.session, 
						rules.parameters);
			}
		}

		protected static void initCursor(RowCursor2 cursor,
				ColumnList resultColumnGroup, AbstractSqlResource[] resources,
				BindingList bindings, com.dorlafen.engine.StorageLayout layout, 
				QueryCancelState cancelState,
				int limit, OpenOptions rules) throws SQLException
		{
			ValueRow[][] rows = new ValueRow[resources.length][resources.length];

			// Any previous buffer is closed before it is replaced.
			if (cursor.buffer != null)
				cursor.buffer.close();
			cursor.buffer = buildCombinedPlan(resources, resultColumnGroup, 
					rows, bindings, layout, cancelState, limit, rules);
		}

}
