/*
 * Registers one JSON driver instance when the class loads, and offers a shutdown that releases the
 * pooled tables and then the pooled databases. When run as a program, it prints a version banner.
 */
package com.dorlafen.sql.json;

import com.dorlafen.sql.DorlafenDriver;

public class JsonDriver extends DorlafenDriver {

	private final static String version = "1.0.223";

	static {
		DorlafenDriver.register(new JsonDriver());
	}

	public static final void shutdown() {
		JsonTable.clearPool();
		JsonDatabase.clearPool();
		System.runFinalization();
		System.gc();
	}

	public JsonDriver() {
		super(21);
	}

	public String toString() {
		return "Acme Json " + version;
	}

	private static final String getBanner() {
		return "Acme Json JDBC3.0 Driver (Version " + version
				+ ") For Evaluation Purpose. Compiled: March 18, 2024\r\n"
				+ "Copyright: Sample Author";
	}

	public static void main(String args[]) {
		System.out.println(getBanner());
	}
}
