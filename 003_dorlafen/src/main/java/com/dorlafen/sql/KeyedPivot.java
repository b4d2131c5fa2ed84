/*
 * Turns pivot columns of a source query back into rows: each source row yields one output row per
 * pivot column with a non-null value. buildKeyedStatement must run first. It rewrites the source
 * SelectStatement to select the pass-through and pivot columns, counts the pass-through columns,
 * and wraps the result in an outer statement that reads from this pivot. applyUpdates compiles the
 * source, maps pass-through columns to output positions and pivot columns to their key values,
 * then builds the column metadata. getResultSet reads the compiled source once, fans each row out
 * and caches the rows; release frees whichever of the compiled plan and cached set is still held.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Output rows put the pivoted value in column 0 and its pivot key in column 1, followed by the
 * pass-through columns from position 2 on.
 */
class KeyedPivot extends AbstractPivot{
	 /**
	  * Key column set; unaliased references it matches are dropped from the source statement, and
	  * its joined name labels output column 0.
	  */
	 private com.dorlafen.global.ColumnSource keyColumns;
	 /**
	  * Fixed output slot for the pivoted value; the ordinal slot follows at 1.
	  */
	 private final int identityColumn = 0;
	 private final int ordinalColumn = 1;
	  /**
	   * Count of leading plan columns that pass straight through. buildKeyedStatement sets it and
	   * applyUpdates reads it, so the build must come first.
	   */
	  private int dataCount;
	  /**
	   * Maps each pass-through plan column index (0-based) to its output column index.
	   */
	  private com.dorlafen.global.IntIntMap rowPositions;
	  /**
	   * Maps each pivot plan column index to the pivot key value that labels its rows.
	   */
	  private com.dorlafen.global.AlterTableSpec keyPositions;
	  
	  protected KeyedPivot(Object source,
              com.dorlafen.global.ColumnSource keyColumns,
              com.dorlafen.global.ColumnSource column,
              com.dorlafen.global.ObjectArrayList values,
              String alias,
              Session session) 
	  throws SQLException {
		  super(false, source, alias, column, values, session);
		  this.keyColumns = keyColumns;
	  }

	  /**
	   * For source columns [a, b, x], where a is a key column and x is the source column, a and x
	   * are removed from the source, which keeps b. The outer list becomes [keys, source, b],
	   * giving dataCount 1. The source then gets the pivot column names appended, for example [b,
	   * p1, p2].
	   */
	  protected SelectStatement buildKeyedStatement(
			    SelectStatement stmt) throws SQLException {
			    // create a set of source column names
			    com.dorlafen.global.ObjectArrayList columnNames = new com.dorlafen.global.ObjectArrayList(0);
			    com.dorlafen.global.IntList idxs = new com.dorlafen.global.IntList();
			    // save the create column map
			  Object createColumnMap = null;
			  // These two leading entries reserve output slots 0 and 1; dataCount subtracts them
			  // again.
			  columnNames.add(
			      new com.dorlafen.expr.Constant(keyColumns));
			  // add the group column
			  columnNames.add(sourceColumn);
			  // copy the other columns of the statement into the new column list

			  for (int i = 0; i < stmt.columns.size(); i++) {
			    Object column = stmt.columns.get(i);
			    // use column aliases
			    if (column instanceof com.dorlafen.aggregate.ColumnReference) {
			      com.dorlafen.aggregate.ColumnReference reference = ( (com.dorlafen.aggregate.ColumnReference) column);
			      // Only unaliased references are sorted here; aliased ones fall through to the
			      // generic handling below and are added as they stand.
			      if (reference.getAlias() == null) {
			        com.dorlafen.aggregate.ColumnReference cref = new com.dorlafen.expr.Constant(reference.getName());
			        // column is a key column or the source column
			        if (keyColumns.matches(reference.getName(), true) ||
			            sourceColumn.equals(reference)) {
			          // Removing shifts later columns down by one, so i steps back to revisit the
			          // column now at i.
			          stmt.columns.removeIndex(i);
			          i--;
			          continue;
			        } else {
			          // add it at the end
			          if(hasWildcards ||
			             (findColumnIndex(reference.getColumnName(), false)) >= 0) {
			            // When a wildcard is in play, or the name is a pivot column, the reference
			            // stays in the source statement only and gets no outer column.
			            continue;
			          }
			          // The constant keeps the reference's table name so the outer column still
			          // names the same source table.
			          cref.setTableName(reference.getTableName());
			          columnNames.add(cref);
			          continue;
			        }
			      }
			    } else if (column == null) {
			      continue;
			    }
			    if (column instanceof String[]) {
			      // A wildcard is taken out here and appended again after the loop, so it ends up
			      // last in the source column list.
			      stmt.columns.removeIndex(i); // remove the column and move it at the end
			      i--;
			      hasWildcards = true;
			      createColumnMap = column;
			      continue;
			    }
			    // Copyable columns are cloned so the outer list and the source statement do not
			    // share one column object.
			    if (column instanceof com.dorlafen.global.Copyable) {
			      column = ( (com.dorlafen.global.Copyable) column).clone();
			    }
			    columnNames.add(column);
			  }

			  dataCount = columnNames.size()-2;

			  // now add the columns at the end
			  if (hasWildcards) {
			    // An empty String[] stands in as the wildcard when none was captured during this
			    // pass.
			    if (createColumnMap == null) {
			      createColumnMap = new String[0];
			    }
			    stmt.columns.add(createColumnMap);
			  }
			  else {
			    // Without a wildcard, the source selects each fixed pivot column by name, leaving
			    // out the last wildcardCount names.
			    for (int i = 0; i < pivotNames.length-wildcardCount; i++) {
			      stmt.columns.add(new com.dorlafen.expr.Constant((String) pivotNames[i]));
			    }
			  }

			  // Slot 0 of the source statement's buffer now reads from sourceValue, and the outer
			  // statement's only source is this pivot.
			  stmt.buffer.replace(0, sourceValue);
			  // keep the source statement
			  this.rowSource = stmt;
			  // now create the statement
			    com.dorlafen.global.ObjectArrayList se = new com.dorlafen.global.ObjectArrayList(1);
			  se.add(this);
			  SelectStatement newStatement =
			      new SelectStatement(null, null, columnNames, null);
			  newStatement.buffer = se;
			  return newStatement;
			}

			/**
			 * Compiles the source statement, then lays out the output columns: value, key, the
			 * dataCount pass-through columns, then any plan columns that are neither. With plan
			 * columns [b, p1, p2] and dataCount 1, b maps to output 2, while p1 and p2 become
			 * keyPositions entries.
			 */
			protected void applyUpdates(ResourceHolder qstate,
			                             ResourceHolder parent,
			                             int flags) throws SQLException {
			    SelectPlan plan = new SelectPlan(parent);

			    // OK, try the query
			    try {
			      // The handles are lent to the plan for this build only and cleared from qstate
			      // afterwards, even when buildPlan throws.
			      if (qstate.handles != null) {
			        plan.handles = qstate.handles;
			      }
			      resultSet = QueryCompiler.buildPlan(0,null, rowSource, plan, flags, true,
			                                       getContext());
			    } finally {
			      // remove handles parameter from temp back to null
			      if (qstate.handles != null) {
			        qstate.handles = null;
			      }
			    }

			    // and use the resulting result set to determine some properties
			      com.dorlafen.global.ObjectArrayList cnames = new com.dorlafen.global.ObjectArrayList();

			    int idx = 0;
			    if (hasWildcards) {
			      int columnCount = plan.columns.length;
			    }
			    // identity column
			    ColumnMeta createdMeta =
			       new ColumnMeta(null, identityColumn,
			                         keyColumns.joinAll(),
			                         Types.VARCHAR,
			                         0, 20, 0, 0, getContext().charset);
			    // Column 0 is named from the joined key columns and starts as VARCHAR of size 20;
			    // its type is merged from the pivot columns' metadata further down.
			    cnames.add(createdMeta);

			    // ordinal
			    ColumnMeta ordinalMeta =
			        new ColumnMeta(null, ordinalColumn,
			                          sourceColumn.getColumnName(),
			                          Types.VARCHAR,
			                          0, 20, 0, 0, getContext().charset);
			    // Column 1 is named after the source column; its type is inferred from the pivot
			    // key values further down.
			    cnames.add(ordinalMeta);

			    rowPositions = new com.dorlafen.global.IntIntMap(plan.columns.length);
			    keyPositions = new com.dorlafen.global.AlterTableSpec(plan.columns.length);

			    int allKeys = dataCount;
			    // create simple columns
			    for (int i = 0; i < allKeys; i++) {
			      // Pass-through plan column i takes the next free output slot, which is 2 + i
			      // because only the two fixed columns precede it.
			      rowPositions.put(i, cnames.size());
			      cnames.add(ColumnInfo.toColumnInfo(plan.columns[i],
			                                                getContext().charset));
			    }
			    // read the pivot columns as objects from this column
			    com.dorlafen.global.AbstractValueList pivotKeys = new com.dorlafen.global.ObjectArrayList();
			    // add all the fixed keys as pivot keys
			    for (int i = 0; i < pivotNames.length-wildcardCount; i++) {
			      // Fixed pivot keys come first, so the key column's type sees them even when they
			      // match no plan column.
			      pivotKeys.add(pivotSources[i]);
			    }
			    com.dorlafen.global.AbstractValueList sourceKeys = new com.dorlafen.global.ObjectArrayList();
			    // create pivot columns
			    for (int i = allKeys; i < plan.columns.length; i++) {
			      ColumnMeta createColumn =
			          ColumnInfo.toColumnInfo(plan.columns[i],
			                                                getContext().charset);
			      // map this column info
			      idx = findColumnIndex(createColumn.getName(), false);
			      // A plan column that is not a pivot column is appended as an ordinary output
			      // column.
			      if (idx < 0) {
			        rowPositions.put(i, cnames.size());
			        // there is no value for this offset
			        cnames.add(createColumn);
			      }
			      else {
			        // A matched pivot column adds no output column; its metadata feeds column 0's
			        // type, and its converted key value is recorded against its plan index.
			        sourceKeys.add(createColumn);
			        Object value = com.dorlafen.aggregate.ArrayUtils.getValue(pivotSources[idx], getContext().flags,
			            getContext().charset);
			        keyPositions.put(i, value);
			        pivotKeys.add(value);
			      }
			    }
			    // populate the identifier columns
			    DocumentTable.mergeColumnType(createdMeta, sourceKeys , true);
			    // Column 0's type comes from the pivot columns' metadata; column 1's comes from
			    // every pivot key value, fixed and matched alike.
			    DocumentTable.initColumnType(ordinalMeta, pivotKeys,
			                                getContext().charset,
			                                parent.connection.connection.getOptions());
			    ColumnMeta[] newMetas = new ColumnMeta[cnames.size()];
			    cnames.fillArray(newMetas);
			    // now set the columns
			    super.buildColumns(newMetas, false, getContext().charset);
			}

			
			/**
			 * Builds the rows on the first call only and caches them in options, so later calls
			 * return the same set. applyUpdates must have run first so that resultSet and both
			 * maps are filled.
			 */
			protected ResultSet getResultSet() throws SQLException {

			    if (options == null) {

			      // now fill in values from ResultSet
			      BaseResultSet resultSource = QueryCompiler.compileStatement(false, resultSet, new com.dorlafen.storage.CancelableOperation(""),
			                                          null, 0, 0, false,
			                                          false,
			                                          getContext());
			      // store the row provider
			      com.dorlafen.global.ObjectArrayList rows = new com.dorlafen.global.ObjectArrayList();
			      try {
			      int width = getColumnCount();
			      int mappedColCount = resultSource.getColumnCount();
			      Object[] values = new Object[width];

			      // save the map for columns from the cursor
			      int[] mappedColumnsFromResultSet = rowPositions.keys();
			      int[] mappedColumnAddress = new int[mappedColumnsFromResultSet.length];
			      for (int i = 0; i < mappedColumnsFromResultSet.length; i++) {
			      mappedColumnAddress[i] = rowPositions.get(
			       mappedColumnsFromResultSet[i]);
			      }

			      int[] pivotMappedCol = keyPositions.positions();
			      Object[] mappedPivotSources = new Object[pivotMappedCol.length];
			      for (int i = 0; i < pivotMappedCol.length; i++) {
			        mappedPivotSources[i] = keyPositions.valueAt(pivotMappedCol[i]);
			      }

			      // now locate each result source and add rows
			      while (resultSource.next()) {
			        for (int i = 0; i < mappedColumnsFromResultSet.length; i++) {
			          values[mappedColumnAddress[i]] = resultSource.getObject(
			              mappedColumnsFromResultSet[i] + 1);
			        }

			        // For a source row with b=7, p1=null and p2=9, the p1 pass is skipped and the
			        // p2 pass emits one row [9, key of p2, 7].
			        for (int i = 0; i < mappedPivotSources.length; i++) {
			          values[identityColumn] = resultSource.getObject(pivotMappedCol[i]+1);
			          if(values[identityColumn] == null) {
			            continue;
			          }
			          // set the forced pivot value
			          values[ordinalColumn] = mappedPivotSources[i];
			          rows.add(values);
			          // The stored array is replaced by a copy so the next pivoted row does not
			          // overwrite it, while the pass-through values carry over.
			          values = com.dorlafen.global.ArrayUtils.copyOf(values);
			        }
			      }

			      } finally {
			      // close the source
			      resultSource.close();
			      }

			      // now create a simple result set
			      options = new UpdatableResultSet(
			          getColumns(), rows, getContext().charset);
			      try {
			        // The compiled plan is freed once its rows are copied out, and the field is
			        // cleared even if release throws.
			        resultSet.release(-1);
			      } finally {
			        resultSet = null;
			      }
			    }
			    return options;
			  }
			  
			/**
			 * Frees the compiled plan if getResultSet never consumed it, then closes the cached
			 * set. The superclass is released first.
			 */
			protected void release(int flags) throws SQLException {
				    super.release(flags);

				    if (resultSet != null) {
				      try {
				        resultSet.release(flags);
				      } finally {
				        resultSet = null;
				      }
				    }

				    if (options != null) {
				      try {
				        options.close();
				      } catch (SQLException ex) {
				        // A failure while closing the cached set is swallowed; the finally block
				        // still clears options.
				        return;
				      } finally {
				        options = null;
				      }
				    }
				  }
	  
}
