package com.dorlafen.sql.access;

import com.dorlafen.sql.DorlafenDriver;

public class AccessDriver extends DorlafenDriver
{
    private final static String VERSION = "7.1.252";

    /**
     * Register a new instance of Driver.
     */
    static {
        // Loading the class registers an instance, so Class.forName on it is enough to make the
        // driver available.
        register(new AccessDriver());
    }

    public AccessDriver()
    {
        super(9);
    }

    /**
     * Release the shared resources and request a garbage collection.
     */
    public final static void releaseAll()
    {
    	// The shared database cache is cleared first, so its entries can become unreachable before
    	// finalization and collection are requested.
    	AccessDatabase2.clearSharedCache();
        // Both calls are only requests, and the runtime may ignore them.
        System.runFinalization();
        System.gc();
    }

    /**
     * Return the driver name and version.
     * 
     * @return version information in a format.
     */
    public String toString()
    {
        return "Acme Access " + VERSION;
    }

    /**
     * Get a banner string.
     * 
     * @return a banner string.
     */
    private final static String getBanner()
    {
        return "Acme Access JDBC3.0 Driver (Version "
            + VERSION
            + ") For Evaluation Purpose. Compiled: March 18, 2024\r\nCopyright: Jordan Sample";
    }

    /**
     * The main method.
     */
    public static void main(String[] args)
    {
        System.out.println(getBanner());
    }
}
