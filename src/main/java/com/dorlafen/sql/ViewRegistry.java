package com.dorlafen.sql;

import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.transfer.DatabaseFile;

/**
 * The views of one catalog, as the connection keeps them (BaseConnection.getViewRegistry):
 * the CREATE VIEW texts stored in the catalog's view file, one per line, and the views created
 * with OR REPLACE, which live in memory only. A view is found by its full path.
 */
class ViewRegistry {

	/** The view file: &lt;database&gt;.vws beside a database file, or hdbview.vws in a folder. */
	DatabaseFile viewDir;

	/** The revision of viewDir when viewSql was last read from it. */
	long revision;

	/**
	 * The CREATE VIEW texts of the view file, in file order. A dropped view leaves a null slot, so
	 * the slots of the others keep their index until the file is read again.
	 */
	final ObjectArrayList viewSql = new ObjectArrayList();

	/** Full path of a view of the file to its slot in viewSql. */
	final ObjectIntHashMap nameIndex = new ObjectIntHashMap(16, false);

	/** Full path of a view held in memory only to its CREATE VIEW text. */
	final LruCache definitions = new LruCache();
}
