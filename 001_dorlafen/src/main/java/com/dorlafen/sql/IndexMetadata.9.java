package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.data.FrameCursor;
import com.dorlafen.data.ValueArray;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ParameterMarker;
import com.dorlafen.expression.RowCursor;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.QueryResult;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static helpers that compile and execute update, insert and delete statements against a single
 * table.
 */
public  final class IndexMetadata{

	// -- operand mode used when resolving update values --
	private static final int UPDATE_CALLER = 32;

	/**
	 * Builds the stored update plan. It checks each assigned column, splits constant values from
	 * resolved operands, and rejects read-only or misplaced system columns.
	 */
	protected static StoredResult compileUpdate(UpdateRequest plan,
			QueryContext context, int commandPattern, OpenOptions options) throws SQLException {
		AbstractQuery table = context.session.planner.openTable(plan.schemaName,plan.tableName,3,commandPattern,true);
		context.tables = new AbstractQuery[] { table };
		registerNames(context.names, table, 0);
		FrameHolder selectTable = null;
		// Selected columns are bound later only for a table that has a frame.
		if (table instanceof FrameHolder) {
			if (((FrameHolder) table).hasFrame()) {
				selectTable = (FrameHolder) table;
			}
		}
		prepareUpdateFrame(selectTable, plan, context, commandPattern, options);

		// -- Bind plan values to handle --
		ColumnList cols = buildPlan(plan.selectNodes, context, false, 0);

		// -- bind the selected columns of a framed table --
		if (selectTable != null) {
			bindSelectedColumns(cols, context.tables, 0);
		}

		// -- prepare static assigned columns & their values --
		NodeList updColumns = plan.updates;
		Object updValues = null;
		boolean deFlag = false;
		ValueArray indexes = new ValueArray(
				updColumns.size());
		NodeList constValues = new NodeList(
				updColumns.size());
		IntList asgnColumns = new IntList(
				updColumns.size());
		IntList asgnValues = new IntList(
				updColumns.size());
		int detectConflicts = 0;
		for (int i = 0; i < updColumns.size(); i++) {
			Object[] assignment = (Object[]) updColumns
					.get(i);
			// -- check column list detect conflict --
			 NodeList updColumn = (NodeList) assignment[0];
			Object assignmentValue = assignment[1];
			IntList columnList = new IntList(
					updColumn.size());
			for (int j = 0; j < updColumn.size(); j++) {
				String colName = (String) updColumn.get(j);
				ColumnMetadata column = table.findColumnByName(colName);
				if (column == null) {
					// Pseudo columns unknown to the table are allowed only as a single-column
					// assignment. _rowid_ is accepted but adds no column index.
					if (updColumn.size() > 1) {
						throw SQLState.SQLException(colName+" can not be used in update batch column list",
								139264);
					}
					// -- confirm that the DeleteFlag column is assigned as
					// false --
					if ("_DeletedFlag".equals(colName)) {
						if (assignmentValue instanceof Boolean
								&& !((Boolean) assignmentValue).booleanValue()) {
							deFlag = true;
						} else {
							throw SQLState.SQLException(
									"_DeletedFlag can only use false as value to unmark records marked for deletion!",
									139264);
						}

					} else if (!"_rowid_".equals(colName)) {
						// -- unknown column --
						throw SQLState.SQLException("Can't find column: " + colName + " in table " + table.getName(), 213249);
					}
				} else {// -- column found --
					if (column.getIndex() < 0) {
						// -- SYS Static columns --
						if (updColumn.size() > 1) {
							throw SQLState.SQLException(
									colName+" can not be used in update batch column list",
									139264);
						}
						// Only index -2 records a value. Other negative indexes are accepted and
						// ignored.
						switch (column.getIndex()) {
						case -2:
							updValues = assignmentValue;
							// A null value becomes FALSE and skips operand resolution.
							if (updValues == null) {
								// -- treat null as "false" --
								updValues = Boolean.FALSE;
								break;
							}
							resolveOperand(new Object[] { updValues }, 0,
									context, UPDATE_CALLER);
							break;
						default:
							break;
						}
					} else if (column.isReadOnly()) { // -- readonly column --
						throw SQLState.SQLException(colName+" is readonly, and can not be used in update batch column list",
								139264);
					} else { // -- normal column --
						columnList.add(column.getIndex());
					}
				}
			}

			// -- check value list --
			if (columnList.size() > 0) {
				// Tuple form applies only when there are several columns and an Object[] of
				// exactly that length. Then each value gets its own one-column entry. Any other
				// shape assigns the whole value to every listed column.
				if (columnList.size() > 1 && assignmentValue instanceof Object[]
						&& ((Object[]) assignmentValue).length == columnList
								.size()) {
					// -- one value per column --
					Object[] constantValues = (Object[]) assignmentValue;
					for (int valueIndex = 0; valueIndex < columnList.size(); valueIndex++) {
						// -- store assignment --
						int[] tmps = { columnList.get(valueIndex) };
						indexes.add(tmps);
						constValues.add(constantValues[valueIndex]);
						// The operand is resolved in the caller's value array at valueIndex, not
						// in constValues, although both hold the same element.
						int[] lids = resolveOperand(constantValues,
								valueIndex, context,
								UPDATE_CALLER);
						int streamId = 0;
						// The first entry is checked against one sentinel, and a match makes the
						// second entry decide. If the deciding entry equals the other sentinel,
						// the assignment's position goes to asgnValues; otherwise it goes to
						// asgnColumns.
						if (lids[0] == -2147483546) {
							streamId = 1;
						}
						if (lids[streamId] == -2147483545) {
							asgnValues.add(constValues.size() - 1);
						} else {
							asgnColumns.add(constValues.size() - 1);
						}
					}
				} else {
					// -- column List Mapped to single value --
					detectConflicts |= columnList.size() > 1 ? 1 : 0;
					indexes.add(columnList.toArray());
					constValues.add(assignmentValue);
					int[] lids = resolveOperand(constValues,
							constValues.size() - 1, context,
							UPDATE_CALLER);
					int streamId = 0;
					if (lids[0] == -2147483546) {
						streamId = 1;
					}
					if (lids[streamId] == -2147483545) {
						asgnValues.add(constValues.size() - 1);
					} else {
						asgnColumns.add(constValues.size() - 1);
					}
				}
			}
		}

		Object updateColumns;
		if (detectConflicts != 0) {
			updateColumns = indexes.toMatrix();
		} else if (indexes.size() == 0) {
			updateColumns = ByteConstants.EMPTY_INTS;
		} else {
			updateColumns = indexes.get(0);
		}
		Object[] assignmentArray = constValues.toArray();

		// -- mark the selected columns as referenced --
		int[] selectColumns = cols.selectIndexes[0][0];
		if (selectColumns != null) {
			for (int i = 0; i < selectColumns.length; i++) {
				((ColumnDescriptor) cols.columns[selectColumns[i]])
						.referenced = true;
			}
		}
		return new StoredResult(context, cols,
				updValues, updateColumns, assignmentArray, asgnValues
						.size() == 0 ? null : asgnValues.toArray(), asgnColumns
						.size() == 0 ? null : asgnColumns.toArray(),deFlag);

	}

	/**
	 * Walks the cursor frames, updating and/or deleting each matching row, and returns the number
	 * of affected rows.
	 */
	protected static int executeUpdate(boolean throwsError, 
			StoredResult result, QueryCancelState cancel,
			ResourceCloser closer,OpenOptions options) throws SQLException {
		FrameHolder dataTable = (FrameHolder) result.context.tables[0];
		int i, counts = 0;

		applyToColumns(throwsError,result.context,cancel,closer,closer.getMaxRows(),closer.getFetchSize(),options);

		// -- check range --
		if (result.cursor.matches(result.context,
				options)) {
			// -- start cursor --
			Object[] constants = new Object[result.args.length];
			// Only the listed assignment positions are converted. Other entries of constants stay
			// null.
			if (result.columnIndexes != null) {
				for (i = 0; i < result.columnIndexes.length; i++) {
					constants[result.columnIndexes[i]] = ColumnMetrics.convertValue(
							result.args[result.columnIndexes[i]],
							options.sessionFlags,
							options.maxRows);
				}
			}
			FrameCursor cursor = fetchStartFrame(
					dataTable, result.cursor,
					options.sessionFlags);
			fetchStartRow(dataTable, cursor);
			// -- update result set --
			while (advanceFrame(dataTable, cursor, 1)) {
				// -- skip rows marked as deleted unless they are unmarked or read anyway --
				if ((result.scrollable || options.readOnly)
						|| (!dataTable.isDeleted())) {
					if ((!result.cursor.matchesRow(0,
							0,
							options.sessionFlags,
							options.maxRows))) {
						continue;
					}

					// -- update --
					if (result.value != ByteConstants.EMPTY_INTS || result.scrollable) {
						if (dataTable.updateRow(
								result.value, constants, result.args,
								result.sortIndexes, result.scrollable)) {
							counts++;
						}

					}
					// -- delete rows  --
					if (result.key != null) {
						boolean isDeleted;

						// The filter decides between deleteAndFetch and plain delete for the
						// current row.
						if (ColumnMetrics.matchesFilter(result.key,
								options.sessionFlags,
								options.maxRows)) {
							isDeleted = dataTable.deleteAndFetch(closer.connection.session,dataTable
									.currentPosition()) != null;
						} else {
							isDeleted = dataTable.delete(closer.connection.session,dataTable
									.currentPosition());
						}
						// A deletion is counted only when there are no update columns, so a row
						// that is both updated and deleted counts once. The test is by reference,
						// so it relies on compileUpdate storing the shared EMPTY_INTS instance.
						if (isDeleted && result.value== ByteConstants.EMPTY_INTS) {
							counts++;
						}


					}
				}
			}

		}

		return counts;
	}

	protected static int deleteFromTable(QualifiedName name,boolean remove,DatabaseConnection session)
	throws SQLException {

		FrameHolder dataTable = session.openTable(65,
				name, 3,0, true);
		int counts = 0;

		boolean isDeleted = false;
		try {
			// A single call covers all rows, so the count is at most 1 whatever the number of rows
			// removed.
			if (remove) {
				isDeleted = dataTable
						.deleteAndFetch(session.session,
								ByteConstants.ALL_ROWS) != null;
			} else {
				isDeleted = dataTable.delete(session.session,
						ByteConstants.ALL_ROWS);
			}
			if (isDeleted)
				counts++;
		} finally {
			// The table is returned to the pool even when the delete throws.
			release(dataTable,session.getDatabase().tablePool);
		}

		return counts;
	}

	protected static InsertPlan compileInsert(boolean throwsError,
			InsertCommand plan, QueryContext context,
			int commandPattern, OpenOptions options)
			throws SQLException {
		AbstractQuery table = context.session.planner.openTable(plan.schemaName,plan.tableName,3,1,true);
		context.tables = new AbstractQuery[] { table };
		registerNames(context.names, table, 0);

		// -- Bind plan tree --
		bindInsert(null, plan, context, commandPattern, options);

		// -- Bind plan values to handle --
		int[] columns;
		NodeCollection tmpColumns = plan.columnNames;
		if (tmpColumns == null) {
			// -- whole columns --
			columns = new int[table.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = table.getColumn(i).getIndex();
			}
		} else {
			int tmpHit = 0;
			// -- lookup columns --
			columns = new int[tmpColumns.size()];
			for (int i = 0; i < columns.length; i++) {
				try {
					// findColumnByName yields null for an unknown name, and the
					// NullPointerException from getIndex becomes the SQL error below.
					columns[i] = table.findColumnByName((String)tmpColumns.get(i)).getIndex();
					// A negative index marks a system column, which is removed below when the
					// values are a plain list.
					if (columns[i] < 0) {
						tmpHit++;
					}
				} catch (NullPointerException errIgnore) {
					throw SQLState.SQLException(
							"Can't find column: " + tmpColumns.get(i) + " in table " + table.getName(),
							213249);
				}
			}

			// -- drop system columns from the column list and the values --
			if (tmpHit > 0) {
				// Columns are removed in place, so i is stepped back to recheck the shifted slot.
				// The loop stops once every system column has been removed. With a non-list source
				// every column is skipped, so system columns stay.
				for (int i = 0; i < columns.length; i++) {
					if (columns[i] >= 0 || ! (plan.source instanceof NodeList)) {
						continue;
					}

					NodeList tmpColumn = (NodeList) plan.source;
					// A single row whose width matches loses element i. Otherwise the list is
					// treated as one flat row, and element i is removed if it exists.
					if (tmpColumn.size() == 1
							&& tmpColumn.get(0) instanceof Object[]
							&& ((Object[]) tmpColumn.get(0)).length == columns.length) {
						tmpColumn
								.set(0, ArrayUtil.removeAt(
										(Object[])tmpColumn.get(0), i));
					} else if (tmpColumn.size() > i) {
						tmpColumn.remove(i);
					}

					// -- cut the entry --
					columns = ArrayUtil.removeAt(
							columns, i);
					if (--tmpHit <= 0) {
						break;
					}
					i--;
				}
			}
		}

		// -- "VALUES" Clause --
		QueryPlan nested = null;
		Object[][] values = null;
		ParameterMarker marker = null;
		int colCount;
		if (plan.source instanceof NodeList) {
			NodeList insList = (NodeList) plan.source;
			// For a single target column, scalar values become one-element rows. For example,
			// three scalars insert three rows.
			if (columns.length == 1 && insList.size() > 1
					&& !(insList.get(0) instanceof Object[])) {
				// -- Make list as list --
				NodeList tmpV = new NodeList(insList.size());
				for (int j = 0; j < insList.size(); j++) {
					tmpV.add(new Object[] { insList.get(j) });
				}
				insList = tmpV;
			}

			if (insList.size() > 0 && insList.get(0) instanceof Object[]) {
				colCount = ((Object[])insList.get(0)).length;

				// -- more or less columns declared --
				if (colCount == columns.length) {
					values = new Object[insList.size()][];
					for (int i = 0; i < insList.size(); i++) {
						if (!(insList.get(i) instanceof Object[])) {
							throw SQLState
									.SQLException(
											"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
													+ (1 - columns.length)
													+ " column-identifier.",
											135169);
						}

						Object[] lastRow = (Object[]) insList
								.get(i);
						// A row of a different width stops the copy and changes colCount, so the
						// count check below always rejects the statement.
						if (lastRow.length != colCount) {
							colCount = lastRow.length;
							break;
						}

						values[i] = lastRow;
					}
				}
			} else {
				// A list of scalars is taken as one row with one value per column.
				colCount = insList.size();
				if (colCount == columns.length) {
					values = new Object[1][colCount];
					insList.copyInto(values[0]);
				}
			}

			// -- collect the column mapping --
			if (colCount == columns.length) {
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < colCount; j++) {
						bindReferences(
								values[i][j], context);
					}
				}
			}
		} else if (plan.source instanceof SelectStatement) {
			// -- normal select nested query --
			SubqueryContext selectContext = new SubqueryContext(
					context);
			nested = compileSelect(0, table,
					(SelectStatement) plan.source,
					selectContext, commandPattern, true, options);
			colCount = selectContext.columns.length;
		} else {
			marker = (ParameterMarker) plan.source;
			marker.bind(context.session.cursor);
			colCount = columns.length;
		}

		// -- columns should be equal to values --
		if (columns.length != colCount) {
			if (columns.length > colCount) {
				throw SQLState
						.SQLException(
								("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
										+ (columns.length - colCount) + " insert-value."),
								135169);
			} else {
				throw SQLState
						.SQLException(
								"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
										+ (colCount - columns.length) + " column-identifier.",
								135169);
			}
		}

		return new InsertPlan(context, columns,
				values, nested, marker);
	}

	private static void bindResultSet(ResultSet resultSet, AbstractQuery table) throws SQLException {
		// -- bind recursively through concatenated result sets --
		if(resultSet instanceof TableResultSet){
			TableResultSet inner=(TableResultSet)resultSet;
			inner.bindQuery(table);
		}else if(resultSet instanceof ConcatenatedResultSet){
			ConcatenatedResultSet concatenated=(ConcatenatedResultSet)resultSet;
			bindResultSet(concatenated.first,table);
			bindResultSet(concatenated.second,table);
		}
	}

	/**
	 * Inserts literal rows, nested query results, or a parameter bound to a ResultSet, and returns
	 * the insert count.
	 */
	protected static int executeInsert(boolean throwsError,
			InsertPlan plan, com.dorlafen.storage.QueryCancelState cancel, ResourceCloser closer,
			DefaultConverter plan2,
			OpenOptions options) throws SQLException {
		AbstractQuery table = (AbstractQuery) plan.context.tables[0];
		applyToColumns(throwsError, plan.context,
				cancel, closer, closer.getMaxRows(), closer.getFetchSize(), options);
		if (plan.rows != null) {
			// -- get columns now vaild --

			if (DefaultConverter
					.hasColumnTargets(plan2)) {

				int[] columnIndexes = null;
				// Boolean.TRUE requests generated keys with an empty column selection.
				if (plan2.generatedKeys == Boolean.TRUE) {
					columnIndexes = ByteConstants.EMPTY_INTS;
				} else if (plan2.generatedKeys instanceof String[]) {
					String[] ids = (String[]) plan2.generatedKeys;
					columnIndexes = new int[ids.length];
					for (int i = 0; i < columnIndexes.length; i++) {
						columnIndexes[i] = table.findColumnByName(ids[i])
								.getIndex();
					}
				} else if (plan2.generatedKeys instanceof int[]) {
					int[] ids = (int[]) plan2.generatedKeys;
					columnIndexes = new int[ids.length];
					for (int i = 0; i < columnIndexes.length; i++) {
						// The keys are 1-based positions in the insert column list. For example,
						// {2} with columns {4,7,9} yields column index 7.
						if (ids[i] < 1 || ids[i] > plan.columns.length) {
							throw SQLState.SQLException(
									"Invalid column index: " + ids[i],
									217346);
						}

						columnIndexes[i] = plan.columns[ids[i] - 1];
					}
				}
				plan2.generatedKeys = columnIndexes;
			}

			// -- Bind plan values to handle --
			int insertCount = 0;
			// One buffer is reused for every row. Only the last row is inserted with plan2, so
			// generated keys are collected for that row alone.
			Object[] row = new Object[plan.rows[insertCount].length];
			if (plan.rows.length > 1) {
				for (; insertCount < plan.rows.length - 1; insertCount++) {
					ColumnMetrics.copyRow(plan.rows[insertCount],
							row, options.sessionFlags,
							options.maxRows);
					table.insertRow(plan.columns, row, null);
				}
			}
			ColumnMetrics.copyRow(plan.rows[insertCount], row,
					options.sessionFlags, options.maxRows);
			table.insertRow(plan.columns, row, plan2);
			return ++insertCount;
		} else if (plan.query != null) {
			// -- Bind plan values to handle --
			QueryResult query = null;
			try {
				query = executeQuery(throwsError, plan.query, 
						cancel, closer, closer.getMaxRows(), closer
								.getFetchSize(), false, false, options);
				return table.insertRows(
							plan.columns, query);
			} finally {
				if (query != null) {
					try {
						// A close failure is ignored so it cannot replace the insert's result or
						// its exception.
						query.close();
					} catch (SQLException ignore) {
					}

					query = null;
				}
			}
		} else {
			Object temp = plan.marker.evaluate(
					options.sessionFlags, options.maxRows);
			if (temp instanceof ResultSet) {
				// -- Insert into ... select result --
				ResultSet result = (ResultSet) temp;

				// -- the result-set and column-identifier list
				// should have same count --
				int selectCount = result.getMetaData()
						.getColumnCount();
				if (plan.columns.length != selectCount) {
					if (plan.columns.length > selectCount) {
						throw SQLState
								.SQLException(
										(("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
												+ (plan.columns.length - selectCount) + " insert-value.")),
										135169);
					} else {
						throw SQLState
								.SQLException(
										"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
												+ (selectCount - plan.columns.length) + " column-identifier.",
										135169);
					}
				}
				bindResultSet(result,table);

				// -- rewind a scrollable result set --
				if (result.getType() != ResultSet.TYPE_FORWARD_ONLY) {
					result.beforeFirst();
				}

				return table.insertRows(
						plan.columns, result);
			}

			throw SQLState
					.SQLException(
							"Insert Grammar Error: a ResultSet as value is exspected.",
							135169);
		}
	}

	/**
	 * Inserts paramCount rows from the batch cursor, or repeats one row when no mapping is given.
	 */
	protected static int executeBatchInsert(InsertPlan plan,
			BatchContext countMatrix,
			DefaultConverter plan2,
			int paramCount,
			Object[] result,
			int[] arr1,
			int[] arr2
			,OpenOptions options)
	throws SQLException {
		// -- Bind plan values to handle --
		AbstractQuery table = (AbstractQuery) plan.context.tables[0];
		int insertCount = 0;

		try {
			int[] tempColumn = plan.columns;
			if (arr1 != null) {
				// -- rows come from the batch cursor --
				RowCursor tmpRCr = countMatrix.cursor;
				// The layout is direct only when the source positions are 0..n-1 and there is one
				// per insert column. Cursor rows are then passed without copying.
				boolean isFlat = tempColumn.length == arr1.length;
				if (isFlat) {
					for (int j = 0; j < arr2.length; j++) {
						if (j != arr2[j]) {
							isFlat = false;
							break;
						}
					}
				}

				if (isFlat) {
					// -- same layout, insert the cursor rows directly --
					while (insertCount < paramCount) {
						table
								.insertRow(tempColumn,
										tmpRCr.rows[tmpRCr.position],
										null);
						tmpRCr.position++;
						insertCount++;
					}
				} else {
					while (insertCount < paramCount) {
						for (int j = 0; j < arr1.length; j++) {
							// Slot arr1[j] of the shared row receives cursor column arr2[j]. Slots
							// not named in arr1 keep their previous contents.
							result[arr1[j]] = tmpRCr.rows[tmpRCr.position][arr2[j]];
						}


						table.insertRow(tempColumn, result, null);
						tmpRCr.position++;
						insertCount++;
					}
				}
			} else {
				// -- insert the same row repeatedly --
				while (insertCount < paramCount) {
					table.insertRow(tempColumn, result, null);
					insertCount++;
				}
			}
		} finally {
			// -- generate result --
			int[] tmpY = new int[insertCount];
			for (int i = 0; i < tmpY.length; i++) {
				tmpY[i] = 1;
			}

			plan2.rowCounts = tmpY;
		}
		return insertCount;

	}
	

}
