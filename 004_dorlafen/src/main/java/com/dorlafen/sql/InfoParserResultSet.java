/*
 * Exposes the parse of one SQL command as a seven-column table. The query planner pushes WHERE
 * conditions in through applyLimit, which takes out an SQL_COMMAND = literal comparison and keeps
 * the literal. getResultSet then parses that command through the connection and flattens each
 * parsed statement's rows into seven-value rows. It caches the result until the command text
 * changes. createResultSet builds the same row shape from a single statement without a connection,
 * and release closes the cached result set.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

class InfoParserResultSet extends CursorTable {

	private BaseConnection database;

	private com.dorlafen.expr.Literal sqlCommand;
	private ColumnDefinition[] columns;
    private MetaResultSet resultSet;

	private String lastCommand = null;

	protected InfoParserResultSet(final BaseConnection db, final String schema,
			final com.dorlafen.storage.Session table) throws SQLException {
		super(schema, table);
		database = db;
		
		// The session charset is passed as buildColumns' parseStyle, and the same array is handed
		// to the superclass, so declared columns and produced rows share one layout.
		this.columns = buildColumns(table.charset);
        super.setColumns(this.columns, false, table.charset);
	}

	protected int setParameters(int usedParams, String schema, Object[] args)
		throws SQLException {

		return 0;
	}

	protected void extractSqlCommand(int tableCount, com.dorlafen.global.ObjectArrayList args,
									 com.dorlafen.global.ObjectArrayList conditions, int currentTable) 
		throws SQLException {

        // Only the first operator-1036 comparison with an SQL_COMMAND column on one side and a
        // literal on the other is taken; the side order may be either way round.
        for (int i = 0; i < args.size(); i++) {
            final com.dorlafen.expr.OperatorExpr compare = 
                (com.dorlafen.expr.OperatorExpr) args.
            get(i);

            if (compare.operator == 1036) {
                if (compare.left instanceof com.dorlafen.expr.Constant && 
                		((com.dorlafen.expr.Constant) compare.
                          left).getColumnSource().matches(
                                      "SQL_COMMAND", true) && 
                		compare.right instanceof com.dorlafen.expr.Literal) {
                    // args and conditions are parallel lists, so the same index is removed from
                    // both; the break right after keeps the shifted indices from being read again.
                    args.remove(i);
                    conditions.remove(i);

                    this.sqlCommand = (com.dorlafen.expr.Literal) compare.
                                      right;

                    break;
                } else if (compare.right instanceof com.dorlafen.expr.Constant && 
                		((com.dorlafen.expr.Constant) compare.
                          right).getColumnSource().matches(
                                      "SQL_COMMAND", true) && 
                		compare.left instanceof com.dorlafen.expr.Literal) {
                    args.remove(i);
                    conditions.remove(i);

                    this.sqlCommand = (com.dorlafen.expr.Literal) compare.
                                      left;

                    break;
                }
            }
        }

        // sqlCommand is kept between calls, so a later call whose conditions lack the comparison
        // still passes this check with the earlier literal.
        if (this.sqlCommand == null) {
            throw SQLState.SQLException(
            		"INFORMATION_PARSER.sql need an SQL_COMMAND = ? condition in WHERE clause", 
            		270337);
        }
	}

	/** QueryCompiler's push-down of the WHERE conditions (DatabaseMetaBase.applyLimit): takes SQL_COMMAND = ?. */
	protected void applyLimit(int source, com.dorlafen.global.ObjectArrayList exprs,
			com.dorlafen.global.ObjectArrayList plan, int joinType) throws SQLException {
		// Arguments are passed by position: exprs becomes the argument list and plan becomes the
		// parallel condition list; source and joinType fill the two unused int slots.
		extractSqlCommand(source, exprs, plan, joinType);
	}

	protected ResultSet getResultSet() throws SQLException {
		if (this.sqlCommand == null)
			return null; // not pushed down yet (plan building): CursorTable counts no result set
		String newCommand = (String) this.sqlCommand.getValue(96, null);

		// A changed command text drops the cache. For example, calls with "A", "A", then "B" parse
		// twice: the second call returns the cached object and the third rebuilds it.
		if ((this.lastCommand != null) && !this.lastCommand.equals(newCommand)) {
			this.lastCommand = null;
			this.resultSet = null;
		}

		if (this.resultSet == null) {
			ParsedCatalog catalog = database.parse(newCommand);

			// lastCommand is set only after parse returns, so a failing parse leaves both fields
			// null and the next call parses again.
			this.lastCommand = newCommand;
			com.dorlafen.global.ObjectArrayList tableRows = new com.dorlafen.global.ObjectArrayList();
			addRowsFromCatalog(tableRows, catalog);
			// Rows use the connection's charset here, while createResultSet uses the caller's
			// parseStyle.
			this.resultSet = new MetaResultSet(columns, tableRows, 
                        database.getConnectionInfo().charset);
		}

		return this.resultSet;
	}

	protected static ResultSet createResultSet(final DdlStatement table,
											   final String parseStyle)
			throws SQLException {

		com.dorlafen.global.ObjectArrayList tableRows = new com.dorlafen.global.ObjectArrayList();
		addRowsFromSource(tableRows, table);

		return new MetaResultSet(buildColumns(parseStyle), tableRows, 
                                 parseStyle);
	}

	protected static ColumnDefinition[] buildColumns(final String parseStyle) {
		// All seven columns use JDBC type 12 (VARCHAR) and nullable flag 1. Their array order
		// fixes the row slots that addRowsFromSource fills: 0 type, 1 object type, 2 name, 3
		// command, 4 alias, 5 schema, 6 remarks.
		ColumnDefinition[] columns = new ColumnDefinition[7];
		int
            columnType = 12;
		int nullable = 1;

		columns[0] = new ColumnDefinition(null, 0,
                                "SQL_TYPE", columnType, nullable, 24, 0, 0, parseStyle);
		columns[1] = new ColumnDefinition(null, 1,
                                "OBJECT_TYPE", columnType, nullable, 16, 0, 0, parseStyle);
		columns[2] = new ColumnDefinition(null, 2,
                                "OBJECT_NAME", 
							columnType, nullable, 16, 0, 0, parseStyle);
		columns[3] = new ColumnDefinition(null, 3,
                                "SQL_COMMAND", 
							columnType, nullable, 128, 0, 0, parseStyle);
		columns[4] = new ColumnDefinition(null, 4,
                            "OBJECT_ALIAS", 
							columnType, nullable, 16, 0, 0, parseStyle);
		columns[5] = new ColumnDefinition(null, 5,
                                "TABLE_SCHEMA",
							columnType, nullable, 16, 0, 0, parseStyle);
		columns[6] = new ColumnDefinition(null, 6,
                                "REMARKS", 
							columnType, nullable, 128, 0, 0, parseStyle);

		return columns;
	}

	/**
	 * Adds rows to the specified table from a catalog
	 * entry.
	 *
	 * @param table The table to be added to
	 * @param catalogEntry The catalog entry
	 */
	protected static void addRowsFromCatalog(com.dorlafen.global.ObjectArrayList table,
			final ParsedCatalog catalogEntry) {
		// Rows keep the catalog's statement order, and each statement's rows stay together.
		for (int index = 0; index < catalogEntry.statements.size();
				++index) {
			addRowsFromSource(table,
							  (DdlStatement) catalogEntry.statements.get(index));
		}
	}

	protected static void addRowsFromSource(final com.dorlafen.global.ObjectArrayList table,
			final DdlStatement columns) {
		com.dorlafen.global.ObjectArrayList tempTable = new com.dorlafen.global.ObjectArrayList();

		// The statement writes its own raw rows, which are then reshaped. Slots 0, 1 and 3 are
		// copied as they are, and slot 2 holds the described object.
		columns.writeTo(tempTable);

		for (int index = 0; index < tempTable.size();
				++index) {
			Object[] tempRow = (Object[]) tempTable.get(index);
			Object[] row = new Object[7];

			row[0] = tempRow[0];
			row[1] = tempRow[1];
			row[3] = tempRow[3];
			// derive name, alias, schema and remarks from the described object
			if (tempRow[2] instanceof com.dorlafen.connection.QualifiedName) {
				com.dorlafen.connection.QualifiedName objectName = 
                    (com.dorlafen.connection.QualifiedName) tempRow[2];

				row[2] = objectName.getName();
				row[4] = objectName.getAlias();
				row[5] = objectName.getSchema();
			} else if (tempRow[2] instanceof Column2) {
				row[2] = ((Column2) tempRow[2]).getName();
			} else if (tempRow[2] instanceof ColumnDef) {
				ColumnDef colDesc = (ColumnDef) tempRow[2];

				row[2] = colDesc.getName((String) null);
				row[6] = colDesc.remarks;
			} else if (tempRow[2] instanceof com.dorlafen.global.ColumnSource) {
				row[2] = ((com.dorlafen.global.ColumnSource) tempRow[2]).joinAll();
			} else if (tempRow[2] instanceof com.dorlafen.expr.Constant) {
				com.dorlafen.expr.Constant conRow = (com.dorlafen.expr.Constant) tempRow[2];

				row[2] = conRow.getName();
				row[4] = conRow.getAlias();
			} else if (tempRow[2] instanceof TransactionOptions) {
				String isolationName = null;

				// Levels outside the four named constants, TRANSACTION_NONE included, become
				// "NONE". For example, TRANSACTION_READ_COMMITTED (2) becomes "READ_COMMITTED".
				switch (((TransactionOptions) tempRow[2]).isolationLevel) {
					default:
						isolationName = "NONE";
						break;

					case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
						isolationName = "READ_UNCOMMITTED";
						break;

					case java.sql.Connection.TRANSACTION_READ_COMMITTED:
						isolationName = "READ_COMMITTED";
						break;

					case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
						isolationName = "REPEATABLE_READ";
						break;

					case java.sql.Connection.TRANSACTION_SERIALIZABLE:
						isolationName = "SERIALIZABLE";
						break;
				}

				row[2] = isolationName;
			} else if (tempRow[2] instanceof com.dorlafen.expr.Expression) {
				row[2] = tempRow[2].toString();
			} else {
				row[2] = tempRow[2];
			}

			// A five-value source row carries remarks in its last slot, and this overwrites any
			// remarks already taken from a ColumnDef.
			if (tempRow.length == 5)
				row[6] = tempRow[4];


			table.add(row);
		}
	}

	protected void release(int resultSetType) throws SQLException {
		// The superclass releases first. A close failure is ignored, and the finally block still
		// clears the cache. The connection reference is cleared only inside this branch, that is,
		// only when a result set had been built.
		super.release(resultSetType);

        if (this.resultSet != null) {
            try {
                this.resultSet.close();
            } catch (SQLException se) {
                ;
            } finally {
                this.resultSet = null;
            }

            this.database = null;
        }
    }
}
