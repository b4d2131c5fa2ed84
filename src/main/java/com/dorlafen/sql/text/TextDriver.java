package com.dorlafen.sql.text;

import com.dorlafen.sql.DorlafenDriver;

/**
 * The text driver: jdbc:text:folder[?name=value...] opens a TextConnection over the folder's .csv
 * and .txt files (driver type 5; the connection works with the embedded type 6, as DorlafenDriver
 * opens every product's connection).
 */
public class TextDriver extends DorlafenDriver {

	private final static String version = "7.1.252";

	static {
		DorlafenDriver.register(new TextDriver());
	}

	/** Pooled tables are released, then the JVM is asked to finalize and collect (as JsonDriver). */
	public static final void shutdown() {
		TextTable2.clearPool();
		System.runFinalization();
		System.gc();
	}

	public TextDriver() {
		super(5);
	}

	public String toString() {
		return "Acme Text " + version;
	}

	private static final String getBanner() {
		return "Acme Text JDBC3.0 Driver (Version " + version
				+ ") For Evaluation Purpose. Compiled: March 18, 2024\r\n"
				+ "Copyright: Sample Author";
	}

	public static void main(String args[]) {
		System.out.println(getBanner());
	}
}
