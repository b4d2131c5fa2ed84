/*
 * Builds pooled JSON tables by borrowing the file's database, finding the named table in it and
 * wrapping the result in a JsonTable.
 */
package com.dorlafen.sql.json;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.RoutineInfo;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.ResultTable;

import java.sql.SQLException;

class JsonTableFactory implements ObjectFactory {

	protected JsonTableFactory() {
	}

	/**
	 * RoutineInfo in info is returned as is. Otherwise args must be the Object[] {FileNode,
	 * table name, ParseOptions, JsonConnection} built by JsonTable.openTable.
	 */
	public Object create(String k, int dbId, Object args, int mode,
			Session session, Object info) throws SQLException {
		if (info instanceof RoutineInfo) {
			return (RoutineInfo) info;
		} else {
			Object arg[] = (Object[]) args;
			FileNode tf = (FileNode) arg[0];
			String tn = (String) arg[1];
			ParseOptions po = (ParseOptions) ((Object[]) args)[2];
			JsonConnection jc = (JsonConnection) arg[3];
			// The database is opened in mode 6, and the finally block always releases it with the
			// same mode, whether the lookup succeeds or throws.
			JsonDatabase jd = JsonDatabase.openDatabase(dbId, tf,
					6, session);
			try {
				ResultTable tb = jd.findTable(tn, jc.getParseOptions());
				// A table whose record set is null counts as not found.
				if (tb.getRecordSet() == null) {
					throw SQLState.SQLException("Failed to find table " + tn
							+ " in database " + jd.getLongName(), 212992);
				}
				// The pool key k becomes the table's path name, and the session lock timeout is
				// passed as lot.
				return new JsonTable(k, jd, jd.getPathFile(), tb, tn, po, jc.getExportFormat(), mode, dbId,
						session.lockTimeout, session.accessMode);
			} finally {
				jd.release(6, session.accessMode);
			}
		}
	}
}
