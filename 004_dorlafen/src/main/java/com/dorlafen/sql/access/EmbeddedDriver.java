package com.dorlafen.sql.access;

import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.storage.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Embedded variant of the driver.
 *
 */
public class EmbeddedDriver extends DorlafenDriver
{
    /**
     * The default constructor.
     * @throws SQLException 
     */
    public EmbeddedDriver() throws SQLException
    {
        super(10);
    }

    /**
     * @see java.sql.Driver#connect
     * 
     * @param url
     *            is the connection string, pointed to the location of database file
     *            path, AND, JDBC exclusively-supported parameters should be
     *            included in order.
     * @param info
     *            is A list of arbitrary string tag/value pairs as
     *            connection arguments.
     * @return is A Connection to the database indicated by the connection
     *         string. A null is returned if the URL is not accepted by the
     *         driver.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        // As the JDBC contract requires, returning null for a URL this driver does not accept lets
        // DriverManager try other drivers.
        if(!acceptsURL(url))
            return null;

        // processing of JDBC-supported and Driver-specific parameters
        Session param =
            QueryCompiler.newConnectionInfo(driverType, url, info);
        // An empty path becomes null. Otherwise one trailing slash or backslash is removed: "db/"
        // becomes "db", while "db//" becomes "db/".
        if(param.path.length() == 0)
            param.path = null;
        else
        if(param.path.length() > 0)
        {
            // strip a trailing path separator
            if (param.path.charAt(param.path.length() - 1) == '/'
                || param.path.charAt(param.path.length() - 1) == '\\')
            
                param.path = param.path.substring(0, param.path.length() - 1);
        }

        // autoConnect is set before the database object is built from these parameters.
        param.autoConnect = true;
        AccessDatabase db = new AccessDatabase(param, getContext());
        
        // Any Throwable thrown by validation, errors included, is reported to the caller as an
        // SQLException, so connect returns the database only when validation succeeded.
        try {
        	db.validateConnection();
		}
        catch(Throwable e){
        	// validation failed, so no connection is returned
        	if (e instanceof SQLException)
        		throw (SQLException) e;
        	throw new SQLException(e.getMessage(), e);
        }
  
        return db;
    }
}
