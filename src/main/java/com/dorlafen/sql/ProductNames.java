package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Names and versions of the products, one row per driver type: row i is driver type i + 1 (type 0
 * shares row 0). A row is null for a type that no driver of this build has. There is a row for
 * every type up to 22, so the per-type statement counters of the connection can be indexed by the
 * raw driver type.
 */
public final class ProductNames {

	/**
	 * {product name, version, compiled, what the driver reads}.
	 */
	public static final String[][] versionInfo = new String[23][];

	/**
	 * {major, minor} version of each row.
	 */
	public static final int[][] versionCodes = new int[23][];

	static {
		String[] dbf = { "DBF", "7.1.252", "March 18, 2024", "DBF files" };
		String[] access = { "Access", "7.1.252", "March 18, 2024",
				"Access database files" };
		String[] json = { "Json", "1.0.223", "March 18, 2024", "JSON files" };
		String[] text = { "Text", "7.1.252", "March 18, 2024", "text files" };
		versionInfo[0] = versionInfo[1] = dbf;
		versionInfo[4] = versionInfo[5] = text;
		versionInfo[8] = versionInfo[9] = access;
		versionInfo[20] = versionInfo[21] = json;
		versionCodes[0] = versionCodes[1] = new int[] { 7, 1 };
		versionCodes[4] = versionCodes[5] = new int[] { 7, 1 };
		versionCodes[8] = versionCodes[9] = new int[] { 7, 1 };
		versionCodes[20] = versionCodes[21] = new int[] { 1, 0 };
	}

	private ProductNames() {
	}

	/**
	 * The error of the evaluation version once a connection of this JVM has run more statements
	 * of a kind than it allows.
	 */
	public static SQLException createError(int versionIndex, String productName) {
		String name = versionInfo[versionIndex] == null ? "" : versionInfo[versionIndex][0]
				+ " ";
		return SQLState.SQLException("The evaluation version of the " + name
				+ "JDBC driver (" + productName
				+ ") has reached its limit of statements in this JVM.", 40960);
	}
}
