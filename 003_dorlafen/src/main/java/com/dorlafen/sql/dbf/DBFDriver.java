/*
 * Registers one driver instance with the shared driver registry when the class loads, releases
 * pooled tables on request, and prints a version banner when the class is run as a program.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;

public class DBFDriver extends DorlafenDriver {

	private final static String version = "7.1.252";

	static {
		DorlafenDriver.register(new DBFDriver());
	}

	public DBFDriver() {
		super(1);
	}

	public final static void releaseAll() {
		DbfTable.releasePool();
		System.runFinalization();
		System.gc();
	}

	public String toString() {
		return "Acme DBF " + version;
	}

	private static final String getBanner() {
		return "Acme DBF JDBC3.0 Driver (Version " + version
				+ ") For Evaluation Purpose. Compiled: March 18, 2024\r\n"
				+ "Copyright: Sample Author";
	}

	public static void main(String args[]) {
		System.out.println(getBanner());
	}

}
