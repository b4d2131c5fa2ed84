package com.dorlafen.sql.text;

import java.util.HashMap;

/**
 * The table definitions (ColumnList) a text connection knows, by the pool key of the table's
 * file and format: those given by CREATE TABLE and those read from a file. A table whose file
 * is opened again takes its definition from here.
 */
class SpecCache {

	private final HashMap specs = new HashMap();

	/** The definition kept under key, or null. */
	synchronized Object get(String key) {
		return specs.get(key);
	}

	/**
	 * Keeps spec under key. With keepOld (CREATE TABLE IF NOT EXISTS) a definition already kept
	 * stays.
	 */
	synchronized void put(boolean keepOld, String key, Object spec) {
		if (keepOld && specs.get(key) != null) {
			return;
		}
		specs.put(key, spec);
	}

	/**
	 * Keeps the definition of a table that has no file of its own (a read-only url): 1 when it
	 * was defined now, 0 when keepOld left the one already kept.
	 */
	synchronized int register(boolean keepOld, String path, ColumnList spec) {
		if (keepOld && specs.get(path) != null) {
			return 0;
		}
		specs.put(path, spec);
		return 1;
	}
}
