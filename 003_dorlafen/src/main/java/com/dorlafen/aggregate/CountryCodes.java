/*
 * Holds a country table parsed once at class load and translates any of a row's first six column
 * values into that row's value in a chosen column. columnIndex turns a column name into an index,
 * lookup lazily builds and caches one map per index through buildLookup, and typeOf returns a
 * fixed number for each column.
 */
package com.dorlafen.aggregate;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.StringUtils;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.parser.ParserFactory;

import java.sql.SQLException;

public class CountryCodes {

	private static ListNode table;

	private static final String[] columnNames = {"alpha_2", "alpha_3", "code", "name", "name_cn", "capital", "continent"};

	protected static final int ALPHA_2_INDEX = 0;
	protected static final int ALPHA_3_INDEX = 1;
	protected static final int CODE_INDEX = 2;
	protected static final int NAME_INDEX = 3;
	protected static final int NAME_CN_INDEX = 4;
	protected static final int CAPITAL_INDEX = 5;
	protected static final int CONTINENT_INDEX = 6;

	static {
		try {
			// Parse failures are only printed, which leaves table null for every later call.
			table =  (ListNode)ParserFactory.parse(ByteCodec.decode("")[0], false, true);
		}catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * One lazily built map per column, indexed like columnNames and shared by all callers.
	 */
	private static ObjectMap[] lookupCache = new ObjectMap[columnNames.length];

	// Maps the values of the first columns of every row to that row's value in the given column.
	private static ObjectMap buildLookup(int columnIndex) {
		ObjectMap lookup = new ObjectMap(table.size() * lookupCache.length, true);
		JsonObject entry;
		String arg;
		// Rows run from last to first, so with putIfAbsent a key shared by several rows resolves
		// to the last such row.
		for (int i = table.size() - 1; i >= 0; --i) {
			entry = (JsonObject)table.get(i);

			arg = entry.getString(columnNames[columnIndex]);

			// The continent column is never used as a key, so continent values find nothing.
			for (int j = ALPHA_2_INDEX; j <= CAPITAL_INDEX; ++j) {
				lookup.putIfAbsent(
						j == columnIndex
						? arg
						: entry.getString(columnNames[j]),
						arg
				);
			}
		}
		return lookup;
	}

	protected static int columnIndex(String key) {
		int index = -1;
		if (key != null) {
			// Hyphens become underscores, so "alpha-3" matches "alpha_3" and yields 1; null or
			// unmatched names fall back to ALPHA_2_INDEX.
			key = StringUtils.replace(key, "-", "_");
			index = ArrayUtils.indexOf(columnNames, key, true);
		}
		return index < 0 ? ALPHA_2_INDEX : index;
	}

	protected static String lookup(String key, int index) {
		if (lookupCache[index] == null) {
			synchronized(table) {
				// Checked again inside the lock so threads racing on the same index build its map
				// only once.
				if (lookupCache[index] == null) {
					lookupCache[index] = buildLookup(index);
				}
			}
		}
		return (String)lookupCache[index].getValue(key);
	}

	public static final int typeOf(String table) throws SQLException {
		// The argument is a column name, not the table; for example "capital" gives 39, while null
		// or an unknown name falls to alpha_2 and returns 2.
		switch (CountryCodes.columnIndex(table)) {
			case ALPHA_3_INDEX:
			case CODE_INDEX:
				return 3;
			case NAME_INDEX:
				return 40;
			case CAPITAL_INDEX:
				return 39;
			case NAME_CN_INDEX:
				return 36;
			default:
				return 2;
		}
	}

}
