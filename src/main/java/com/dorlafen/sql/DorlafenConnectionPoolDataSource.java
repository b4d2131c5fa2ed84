package com.dorlafen.sql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * The pooled-connection factory of the drivers (javax.sql.ConnectionPoolDataSource): each pooled
 * connection (DorlafenPooledConnection) holds one physical connection opened through
 * java.sql.DriverManager with the data source's URL and properties, the user and password of the
 * request added. The URL is a bean property, as pool managers set it.
 */
public class DorlafenConnectionPoolDataSource implements ConnectionPoolDataSource, Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private String user;

    private String password;

    private Properties properties = new Properties();

    private int loginTimeout;

    private transient PrintWriter logWriter;

    public DorlafenConnectionPoolDataSource() {
    }

    public DorlafenConnectionPoolDataSource(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Connection properties passed to the driver with every physical connection. */
    public Properties getProperties() {
        return properties;
    }

    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(user, password);
    }

    public PooledConnection getPooledConnection(String userName, String password) throws SQLException {
        return new DorlafenPooledConnection(this, userName, password);
    }

    /** Opens the physical connection of a pooled connection. */
    protected Connection getPhysicalConnection(String userName, String password) throws SQLException {
        if (url == null)
            throw new SQLException("The data source has no URL.", "08001");
        Properties info = new Properties();
        info.putAll(properties);
        if (userName != null)
            info.setProperty("user", userName);
        if (password != null)
            info.setProperty("password", password);
        return DriverManager.getConnection(url, info);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        loginTimeout = seconds;
    }

    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging is not used.");
    }
}
