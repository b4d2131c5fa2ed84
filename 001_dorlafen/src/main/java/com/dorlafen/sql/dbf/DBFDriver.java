/*
 * JDBC driver for DBF files. Loading the class registers one instance, built with mode 1, with
 * DorlafenDriver. releaseAll clears the open-table registry and then requests finalization and
 * garbage collection, and main prints a fixed version string.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;

public class DBFDriver extends DorlafenDriver
{
	/**
	 * Loading this class registers one instance with DorlafenDriver.
	 */
	static
	{
		DorlafenDriver.register(new DBFDriver());
	}

	public DBFDriver()
	{
		// Mode 1 here, while EmbeddedDriver passes 2 to the same constructor.
		super(1);
	}

	public static final void releaseAll()
	{
		DBFTable.clearOpenTables();
		System.runFinalization();
		System.gc();
	}

	private static final String getVersion()
	{
		return "Acme DBF JDBC3.0 Driver (Version 7.0.020) For Evaluation Purpose. Compiled: July 17, 2019";
	}

	public static void main(final String[] args)
	{
		System.out.println(getVersion());
	}
}
