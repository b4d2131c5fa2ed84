package com.dorlafen.connection;

import static org.junit.Assert.*;

import com.dorlafen.global.ArgumentDecoder;
import com.dorlafen.global.ByteArrayBuilder;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import org.junit.Test;

/**
 * A request/response round trip through the real server start (TCPServer over ServerSocketWrapper
 * or SslServer), Protocol's handshake and frames (MessageSession, Message) and the client end
 * (CallSession over SocketConnection or SslClientSocket). The server's connection is a test
 * connection with the dispatcher's shape, since 004 BaseConnection is not in the build yet.
 */
public class TCPServerTest {

    static final List<String> calls = new CopyOnWriteArrayList<String>();

    /** A connection whose calls echo what they got, as BaseConnection.invokeFunction would run them. */
    static final Driver DRIVER = new Driver() {
        public Connection connect(String url, Properties info) {
            if (!acceptsURL(url))
                return null;
            calls.add("open " + url + " host=" + info.getProperty("host") + " user=" + info.getProperty("user"));
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { Connection.class, FunctionDispatcher.class }, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("close")) {
                                calls.add("close");
                                return null;
                            }
                            if (!m.getName().equals("invokeFunction"))
                                return null;
                            int code = (Integer) a[0];
                            if (code == 8196)
                                return "catalog " + ArgumentDecoder.decode((ByteArrayBuilder) a[1]);
                            if (code == 8193)
                                return new Object();
                            if (code == 8199)
                                return Integer.valueOf(((int[]) ArgumentDecoder.decode((ByteArrayBuilder) a[1]))[0] * 2);
                            return new SQLException("Inner Error for call connection function " + code, "HY000");
                        }
                    });
        }
        public boolean acceptsURL(String url) { return url.startsWith("jdbc:calltest:"); }
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
        public int getMajorVersion() { return 1; }
        public int getMinorVersion() { return 0; }
        public boolean jdbcCompliant() { return false; }
        public Logger getParentLogger() { return null; }
    };

    /** A server on 127.0.0.1 at a free port, started. */
    private static TCPServer startServer(int id, EventHandler events, boolean secure) throws Exception {
        Properties sp = new Properties();
        sp.setProperty("host", "127.0.0.1");
        sp.setProperty("port", "0");
        TCPServer server = new TCPServer(id, new ConnectionSettings(0, "tcp", false, null, sp, ""), events, secure);
        server.start();
        return server;
    }

    /** The server lets a session's channel go shortly after its client closes. */
    private static void assertChannelsClosed(TCPServer server) throws InterruptedException {
        for (int i = 0; i < 100 && server.getChannelIds().length > 0; i++)
            Thread.sleep(50);
        assertEquals(0, server.getChannelIds().length);
    }

    private void roundTrip(boolean secure) throws Exception {
        DriverManager.registerDriver(DRIVER);
        final List<Integer> events = new CopyOnWriteArrayList<Integer>();
        TCPServer server = startServer(1, new EventHandler() {
            public void handleEvent(int eventId, PoolMember source) { events.add(eventId); }
        }, secure);
        try {
            assertTrue(server.isActive());
            Properties info = new Properties();
            info.setProperty("user", "ann");
            // as DorlafenDriver.connect passes them: the caller's info as defaults
            Properties cp = new Properties(info);
            cp.setProperty("host", "127.0.0.1");
            CallSession client = CallSession.connect("127.0.0.1", server.getLocalPort(), secure, "jdbc:calltest:db", cp);
            assertTrue(calls.contains("open jdbc:calltest:db host=null user=ann"));
            assertEquals("catalog sales", client.call(8196, "sales"));
            assertEquals(Integer.valueOf(42), client.call(8199, new int[] { 21 }));
            try {
                client.call(1025, null);
                fail();
            } catch (SQLException e) {
                assertEquals("Inner Error for call connection function 1025", e.getMessage());
            }
            try {
                client.call(8193, new int[] { 1003, 1007, 1 });
                fail();
            } catch (SQLException e) {
                // a result that can't go over the wire comes back as the encoding error
                assertTrue(e.getMessage(), e.getMessage().startsWith("Can't convert java.lang.Object value"));
            }
            assertEquals(1, server.getChannelIds().length);
            assertEquals("//127.0.0.1:8029/jdbc:calltest:db", server.getChannels().get(0).toString());
            assertTrue(events.contains(EventHandler.EVENT_ADD));
            client.close();
            for (int i = 0; i < 100 && !calls.contains("close"); i++)
                Thread.sleep(50);
            assertTrue(calls.contains("close"));
            assertChannelsClosed(server);
        } finally {
            server.stop();
            DriverManager.deregisterDriver(DRIVER);
        }
        assertEquals("STOPPED", server.getStateName());
    }

    @Test
    public void callsRunOnTheServersConnectionOverPlainSockets() throws Exception {
        roundTrip(false);
    }

    @Test
    public void callsRunOnTheServersConnectionOverSsl() throws Exception {
        useTestKeys();
        roundTrip(true);
    }

    private static void useTestKeys() throws Exception {
        File dir = Files.createTempDirectory("tcpserver").toFile();
        String keys = new File(dir, "server.p12").getPath(), trust = new File(dir, "trust.p12").getPath(),
                cert = new File(dir, "server.cer").getPath();
        keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys, "-storepass", "secret123", "-keypass", "secret123");
        keytool("-exportcert", "-alias", "server", "-keystore", keys, "-storepass", "secret123", "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert, "-storetype", "PKCS12", "-keystore", trust,
                "-storepass", "secret123");
        System.setProperty("javax.net.ssl.keyStore", keys);
        System.setProperty("javax.net.ssl.keyStorePassword", "secret123");
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret123");
    }

    @Test
    public void aClientWithoutTheProtocolHeaderIsRefused() throws Exception {
        TCPServer server = startServer(2, null, false);
        try {
            java.net.Socket s = new java.net.Socket("127.0.0.1", server.getLocalPort());
            s.getOutputStream().write(new byte[Protocol.HEADER_BYTES.length + Protocol.VERSION_BYTES.length]);
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
            s.close();
            assertTrue(server.getException().getMessage().startsWith("Failed to find out expectable remote client"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLoginNoDriverTakesFailsAndEndsTheSession() throws Exception {
        TCPServer server = startServer(3, new EventHandler() {
            public void handleEvent(int eventId, PoolMember source) { }
        }, false);
        try {
            CallSession.connect("127.0.0.1", server.getLocalPort(), false, "jdbc:nodriver:x", new Properties());
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No suitable driver"));
        }
        try {
            assertChannelsClosed(server);
        } finally {
            server.stop();
        }
    }

    /**
     * The same through the engine's own dispatcher (BaseConnection.invokeFunction) on a DBF
     * connection; skipped while the DBF connection class is not in the build.
     */
    @Test
    public void dbfConnectionRunsItsDispatcherThroughTheServer() throws Exception {
        try {
            Class.forName("com.dorlafen.sql.dbf.DBFDriver");
            Class.forName("com.dorlafen.sql.dbf.DbfDatabase");
        } catch (ClassNotFoundException e) {
            org.junit.Assume.assumeTrue("the DBF connection is not built yet", false);
        }
        TCPServer server = startServer(4, null, false);
        try {
            Properties cp = new Properties();
            cp.setProperty("host", "127.0.0.1");
            String folder = Files.createTempDirectory("tcpserver-dbf").toFile().getPath();
            CallSession client = CallSession.connect("127.0.0.1", server.getLocalPort(), false, "jdbc:dbf:" + folder, cp);
            assertEquals(Boolean.FALSE, client.call(1028, null));
            assertTrue((String) client.call(8201, null), ((String) client.call(8201, null)).contains("JDBC Driver"));
            assertNull(client.call(8195, new boolean[] { false }));
            assertNull(client.call(8260, null));
            assertNull(client.call(1027, null));
        } finally {
            server.stop();
        }
    }

    /**
     * A DBF connection with host/port runs its SQL on the server (RemoteConnection): CREATE, an
     * INSERT with parameters, a SELECT whose rows come back (with the statement that ran it and
     * the declared width of a VARCHAR), commit and rollback; the server's error comes back with
     * the engine's code.
     */
    private void sqlThroughTheServer(boolean secure) throws Exception {
        try {
            Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        } catch (ClassNotFoundException e) {
            org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
        }
        TCPServer server = startServer(5, new EventHandler() {
            public void handleEvent(int eventId, PoolMember source) { }
        }, secure);
        try {
            Properties cp = new Properties();
            cp.setProperty("host", "127.0.0.1");
            cp.setProperty("port", String.valueOf(server.getLocalPort()));
            cp.setProperty("ssl", String.valueOf(secure));
            File folder = Files.createTempDirectory("tcpserver-sql").toFile();
            Connection conn = DriverManager.getConnection("jdbc:dbf:" + folder, cp);
            assertEquals(1, server.getChannelIds().length);
            Statement st = conn.createStatement();
            st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
            PreparedStatement ins = conn.prepareStatement("INSERT INTO t (id, name) VALUES (?, ?)");
            for (int i = 1; i <= 2; i++) {
                ins.setInt(1, i);
                ins.setString(2, i == 1 ? "one" : "two");
                assertEquals(1, ins.executeUpdate());
            }
            PreparedStatement sel = conn.prepareStatement("SELECT id, name FROM t WHERE id >= ? ORDER BY id");
            sel.setInt(1, 2);
            ResultSet rs = sel.executeQuery();
            assertSame(sel, rs.getStatement());
            assertEquals("name", rs.getMetaData().getColumnName(2).toLowerCase());
            assertEquals(10, rs.getMetaData().getPrecision(2));
            assertEquals(10, rs.getMetaData().getColumnDisplaySize(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("two", rs.getString("name"));
            assertEquals("two", rs.getObject("name"));
            assertFalse(rs.next());
            assertTrue(new File(folder, "t.dbf").isFile());
            conn.setAutoCommit(false);
            for (int i = 3; i <= 4; i++) {
                ins.setInt(1, i);
                ins.setNull(2, java.sql.Types.VARCHAR);
                ins.executeUpdate();
                if (i == 3)
                    conn.commit();
                else
                    conn.rollback();
            }
            rs = st.executeQuery("SELECT COUNT(*), MAX(id) FROM t");
            assertSame(st, rs.getStatement());
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals(3, rs.getInt(2));
            try {
                st.executeQuery("SELECT * FROM nosuch");
                fail();
            } catch (SQLException e) {
                assertEquals(212992, e.getErrorCode());
            }
            conn.close();
            assertChannelsClosed(server);
        } finally {
            server.stop();
        }
    }

    @Test
    public void dbfSqlRunsThroughTheServerOverPlainSockets() throws Exception {
        sqlThroughTheServer(false);
    }

    @Test
    public void dbfSqlRunsThroughTheServerOverSsl() throws Exception {
        useTestKeys();
        sqlThroughTheServer(true);
    }

    private static void keytool(String... args) throws Exception {
        Vector<String> cmd = new Vector<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = new byte[8192];
        int n = p.getInputStream().read(out);
        assertEquals(n > 0 ? new String(out, 0, n) : "", 0, p.waitFor());
    }
}
