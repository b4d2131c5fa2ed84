/*
 * Registers one instance of this driver, built with type code 1, with the shared driver base when
 * the class loads. releaseAll empties the DBFTable2 pool, then asks the runtime to run
 * finalization and garbage collection.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;

public class DBFDriver extends com.dorlafen.sql.DorlafenDriver
{
    static
    {
        DorlafenDriver.register(new DBFDriver());
    }

    public DBFDriver()
    {
        super(1);
    }

    /**
    * Properly release all resources
    */
    public static final void releaseAll()
    {
        DBFTable2.clearPool();
        System.runFinalization();
        System.gc();
    }

    static private final String getDriverInfo()
    {
        return "Tarvel DBF JDBC3.0 Driver (Version 5.1.057) For Evaluation Purpose. Compiled: June 11, 2012";
    }

    public static void main(String[] args)
    {
        System.out.println(getDriverInfo());
    }
}
