package com.dorlafen.sql;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.Test;

public class ConnectionEventSourceTest {

    @Test
    public void listenersAreKeptOnceAndToldCloseOrError() {
        final List<String> seen = new ArrayList<String>();
        ConnectionEventListener l = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { seen.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { seen.add("error"); }
        };
        ConnectionEventSource src = new ConnectionEventSource() {
            protected void handleError(SQLException e) { }
        };
        src.addConnectionEventListener(l);
        src.addConnectionEventListener(l);
        src.fireConnectionEvent(new ConnectionEvent(new DummyPooled()));
        src.fireConnectionEvent(new ConnectionEvent(new DummyPooled(), new SQLException("x")));
        assertEquals(2, seen.size());
        assertEquals("closed", seen.get(0));
        assertEquals("error", seen.get(1));
        src.removeConnectionEventListener(l);
        src.fireConnectionEvent(new ConnectionEvent(new DummyPooled()));
        assertEquals(2, seen.size());
    }

    static class DummyPooled implements PooledConnection {
        public java.sql.Connection getConnection() { return null; }
        public void close() { }
        public void addConnectionEventListener(ConnectionEventListener listener) { }
        public void removeConnectionEventListener(ConnectionEventListener listener) { }
        public void addStatementEventListener(javax.sql.StatementEventListener listener) { }
        public void removeStatementEventListener(javax.sql.StatementEventListener listener) { }
    }
}
