package com.dorlafen.connection;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;

public class ConnectionSettingsTest {

    @Test
    public void remoteHostGivesTcpServerUrlAndClampedIdleTime() {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("maxIdleTime", "5000");
        p.setProperty("lockTimeout", "0");
        ConnectionSettings s = new ConnectionSettings(1, "dbf", true, "db", p, "C:/Data/");
        assertTrue(s.remote);
        assertFalse(s.embedded);
        assertEquals("8029", s.port);
        assertEquals(1, s.serverType);
        assertEquals("TCPServer", p.getProperty("serverType"));
        assertEquals("//127.0.0.1:8029/dbfTCPServer/c:/data", s.url);
        assertEquals(1440 * 60000, s.maxIdleTime);
        assertEquals(1000, s.lockTimeout);
    }

    @Test
    public void noHostIsEmbeddedLocalUrl() {
        Properties p = new Properties();
        p.setProperty("host", "");
        p.setProperty("maxIdleTime", "-3");
        p.setProperty("charSet", "null");
        ConnectionSettings s = new ConnectionSettings(1, "dbf", true, "db", p, "/tmp/x\\");
        assertFalse(s.remote);
        assertTrue(s.embedded);
        assertNull(s.port);
        assertNull(s.charSet);
        assertEquals("dbf//tmp/x", s.url);
        assertEquals(30 * 60000, s.maxIdleTime);
    }
}
