/*
 * Opens connections to DBF data. For a URL the driver accepts, the URL and properties are combined
 * into a BindContext, its path is normalized, and a DbfConnection is built with the shared driver
 * context.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.archive.BindContext;
import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.QueryExecutor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends DorlafenDriver
{
    public EmbeddedDriver() throws SQLException
    {
        super(2);
    }

    public Connection connect(String s, Properties properties)
        throws SQLException
    {
        // Returning null for another kind of URL lets the JDBC driver manager try other drivers.
        if(!acceptsURL(s))
            return null;
        if(properties == null)
            properties = new Properties();
        BindContext option = QueryExecutor.buildConnectionOptions(driverType, s, properties);
        // An empty path becomes null, and one trailing slash or backslash is dropped, so "data/"
        // becomes "data".
        if(option.path.length() == 0)
            option.path = null;
        else
        if(option.path.length() > 0 && (option.path.charAt(option.path.length() - 1) == '/' || option.path.charAt(option.path.length() - 1) == '\\'))
            option.path = option.path.substring(0, option.path.length() - 1);
        DbfConnection Connection = new DbfConnection(option, properties, DorlafenDriver.getContext());
        // Any Throwable from firing event 200 is swallowed, so the connection is still returned.
        try {
            Connection.fireEvent(200, Connection);
        }
        catch (Throwable throwable) {
        }
        return Connection;
    }
}
