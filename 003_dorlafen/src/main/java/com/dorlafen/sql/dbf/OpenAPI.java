/*
 * Offers a public entry point that registers one existing index file for a DBF table in the
 * table's CGP catalog.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.io.File;
import java.sql.SQLException;

public class OpenAPI extends com.dorlafen.sql.OpenAPI {

	private OpenAPI() {
	}

	public static void addIndexInfoToCGP(String dbfDir, String dbfName,
			String indexName) throws SQLException {
		// The table file is resolved from dbfDir and dbfName with a dbf suffix. The arguments are
		// then passed in the command-line layout addIndexes expects, with the index name third.
		FileNode dbfile = new FileInput(new File(dbfDir),
				new Session(0, null, null, null)).getFile(dbfName,
				"dbf");
		if (!dbfile.isFile()) {
			throw SQLState.SQLException(dbfile + " doesn't exist or isn't a file.",
					212992);
		}
		DBFIndex.addIndexes(dbfile, new String[] {dbfDir, dbfName, indexName});
	}
}
