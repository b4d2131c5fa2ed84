package com.dorlafen.connection;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

public class SessionPoolTest {

    @Test
    public void embeddedPoolIsPersistentAndRunning() throws Exception {
        ConnectionSettings local = new ConnectionSettings(1, "dbf", true, "db", new Properties(), "/d");
        SessionPool pool = new SessionPool(1, 4, SessionPool.STATE_STOPPED, local, null, "Main", true, true, "log");
        assertTrue(pool.isPersistent());
        assertTrue(pool.isActive());
        assertFalse(pool.isAutoStart());
        assertEquals("Main", pool.getName());
        assertEquals("log", pool.getLogName());
        assertEquals(0, pool.compareTo("main"));
        assertFalse(pool.equals("main"));
        pool.setId(9);
        assertEquals(9, pool.getId());
        assertEquals(Integer.valueOf(9), pool.getValue("id"));
    }

    @Test
    public void startOfRemotePoolIsReportedToParent() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        ConnectionSettings remote = new ConnectionSettings(1, "dbf", true, "db", p, "/d");
        final List<Integer> events = new ArrayList<Integer>();
        EventHandler parent = new EventHandler() {
            public void handleEvent(int eventId, PoolMember source) {
                events.add(eventId);
            }
        };
        SessionPool pool = new SessionPool(2, 4, SessionPool.STATE_STOPPED, remote, parent, "R", false, false, null);
        assertFalse(pool.isActive());
        pool.start();
        assertTrue(pool.isActive());
        assertEquals(1, events.size());
        assertEquals(EventHandler.EVENT_START, events.get(0).intValue());
    }
}
