package com.dorlafen.sql;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

public class PooledConnectionTest {

    static final List<String> calls = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    static <T> T fake(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                calls.add(type.getSimpleName() + "." + m.getName());
                if (m.getName().equals("createStatement"))
                    return fake(Statement.class);
                if (m.getName().equals("executeQuery")) {
                    if ("bad".equals(a[0]))
                        throw new SQLException("no such table", "42S02");
                    return fake(ResultSet.class);
                }
                if (m.getName().equals("next") || m.getName().equals("getAutoCommit"))
                    return Boolean.TRUE;
                return null;
            }
        });
    }

    static final Driver DRIVER = new Driver() {
        public Connection connect(String url, Properties info) {
            if (!acceptsURL(url))
                return null;
            calls.add("connect " + info.getProperty("user") + "/" + info.getProperty("password"));
            return fake(Connection.class);
        }
        public boolean acceptsURL(String url) { return url.startsWith("jdbc:pooltest:"); }
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
        public int getMajorVersion() { return 1; }
        public int getMinorVersion() { return 0; }
        public boolean jdbcCompliant() { return false; }
        public Logger getParentLogger() { return null; }
    };

    @Test
    public void handlesWrapTheirStatementsAndReportCloseAndErrors() throws Exception {
        DriverManager.registerDriver(DRIVER);
        try {
            final List<String> events = new ArrayList<String>();
            DorlafenConnectionPoolDataSource ds = new DorlafenConnectionPoolDataSource("jdbc:pooltest:db");
            PooledConnection pc = ds.getPooledConnection("ann", "pw");
            pc.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
                public void connectionErrorOccurred(ConnectionEvent e) { events.add("error " + e.getSQLException().getSQLState()); }
            });
            assertTrue(calls.contains("connect ann/pw"));
            // a new handle closes the one the pooled connection opened first
            Connection c = pc.getConnection();
            assertEquals("closed", events.get(0));
            Statement st = c.createStatement();
            assertTrue(st instanceof StatementWrapper);
            ResultSet rs = st.executeQuery("select");
            assertSame(st, rs.getStatement());
            assertTrue(rs.next());
            try {
                st.executeQuery("bad");
                fail();
            } catch (SQLException e) {
                assertEquals("42S02", e.getSQLState());
            }
            assertEquals("error 42S02", events.get(1));
            c.close();
            assertEquals("closed", events.get(2));
            assertTrue(c.isClosed());
            try {
                c.createStatement();
                fail();
            } catch (SQLException e) {
                // a closed handle can't be used
            }
        } finally {
            DriverManager.deregisterDriver(DRIVER);
        }
    }
}
