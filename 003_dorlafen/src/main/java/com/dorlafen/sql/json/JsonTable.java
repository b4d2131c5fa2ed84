/*
 * Represents a table inside a JSON document, shared through a static pool. openTable hands the
 * pool the file, table name, parse options and connection, and the pool's factory builds the
 * table. createTable derives a new view when the selected columns differ from this table's.
 */
package com.dorlafen.sql.json;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ExportFormat;
import com.dorlafen.sql.DocumentTable;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.storage.Session;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.ResultTable;

import java.sql.SQLException;

public class JsonTable extends DocumentTable {

	private static transient ObjectPool tablePool = new ObjectPool(new JsonTableFactory());

	public JsonTable(String pathName, JsonDatabase db, FileNode pathFn,
			ResultTable tabMeta, String tn, ParseOptions po, ExportFormat ef,
			int mode, int dbId, int lot, int accessMode) throws SQLException {
		super(pathName, db, pathFn, tabMeta, tn, po, ef, mode, dbId, lot,
				accessMode);
	}

	public JsonTable(JsonTable ot, ResultTable ts, Session session)
			throws SQLException {
		super(ot, ts, session);
	}

	/**
	 * Returns this when both schemas are the same object or select the same columns. A null schema
	 * on only one side gives a new table.
	 */
	protected DocumentTable createTable(ResultTable ts, Session session) throws SQLException {
		// a new table view is only needed when the selected columns differ
		if (schema != ts
				&& (schema == null || ts == null || ArrayUtils.compare(
						schema.selectedColumns, ts.selectedColumns) != 0)) {
			return new JsonTable(this, ts, session);
		} else {
			return this;
		}
	}

	protected ObjectPool getPool() {
		return tablePool;
	}

	protected static final void clearPool() {
		tablePool.releaseAll();
	}

	protected static final JsonTable openTable(int dbId, FileNode tf,
			String tn, ParseOptions po, JsonConnection jc, int mode, Session session) throws SQLException {
		// A table name that ends with the file's name, ignoring case, is taken to mean the whole
		// file and is replaced by null before the pool key is built.
		if (tn.toLowerCase().endsWith(tf.getName().toLowerCase())) {
			tn = null;
		}
		String tableKey = buildKey(tf, dbId, tn);
		Object obj = tablePool.getOrCreate(tableKey, dbId,
				new Object[] { tf, tn, po, jc }, mode, session);
		// The sentinel from getOrCreate is reported as a wait longer than session.lockTimeout
		// milliseconds.
		if (obj == DbConstants.SENTINEL_OBJECT) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ session.lockTimeout + " msecs to open a table of " + tf.getName() + ".",
					721152);
		}
		return (JsonTable) obj;
	}
}
