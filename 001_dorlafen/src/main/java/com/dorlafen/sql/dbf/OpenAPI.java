/*
 * Attaches an existing index to a DBF table. addIndexInfoToCGP opens the named dbf file in the
 * given directory through FileTableOpener, using OpenOptions built from 0 and nulls. It fails with
 * code 212992 when the source is not a file, and otherwise passes directory, file name and index
 * name to DBFIndex.supplyExistingIndexes.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileTableOpener;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.global.SQLState;

import java.io.File;
import java.sql.SQLException;

public class OpenAPI extends com.dorlafen.sql.OpenAPI
{
	/**
	 * The private constructor blocks instances, so the class is used through its static method.
	 */
	private OpenAPI()
	{
	}

	public static void addIndexInfoToCGP(final String directory, final String fileName, final String indexName) throws SQLException
	{
		final FileTableOpener opener = new FileTableOpener(new File(directory), new OpenOptions(0, null, null, null));
		final DataSource ds = opener.open(fileName, "dbf");
		if (!ds.isFile())
		{
			throw SQLState.SQLException(new StringBuffer().append(ds).append(" doesn't exist or isn't a file.").toString(), 212992);
		}
		DBFIndex.supplyExistingIndexes(ds, new String[] { directory, fileName, indexName });
	}
}
