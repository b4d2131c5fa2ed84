package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.junit.Test;

public class SQLStateTest {

    @Test
    public void stateIsTheCodeInFiveHexDigits() {
        SQLException e = SQLState.SQLException("bad", 0x22000);
        assertEquals("22000", e.getSQLState());
        assertEquals(139264, e.getErrorCode());
        assertEquals("0A000", SQLState.SQLException("x", 40960).getSQLState());
        assertEquals("C0302", SQLState.getSQLState(0xc0302));
    }

    @Test
    public void wrappedThrowableGivesMessageAndCause() {
        IOException io = new IOException("disk");
        SQLException e = SQLState.SQLException(null, io, 393216);
        assertEquals("disk", e.getMessage());
        assertSame(io, e.getCause());
        assertEquals("60000", e.getSQLState());
    }

    @Test
    public void nextExceptionKeepsStateAndCode() {
        SQLException inner = SQLState.SQLException("inner", 0x42000);
        SQLException outer = SQLState.setNextException("Failed to load table t:inner", inner);
        assertSame(inner, outer.getNextException());
        assertEquals(0x42000, outer.getErrorCode());
        assertEquals("42000", outer.getSQLState());
    }

    @Test
    public void warningFromNonSqlThrowableUsesGeneralError() {
        SQLWarning w = SQLState.SQLWarning(new IllegalStateException("odd"));
        assertEquals("odd", w.getMessage());
        assertEquals(0x60000, w.getErrorCode());
        SQLWarning w2 = SQLState.SQLWarning(SQLState.SQLException("m", 786694));
        assertEquals("C0106", w2.getSQLState());
    }

    @Test
    public void vmVersionParsing() {
        assertEquals(14, SQLState.vmVersion("1.4"));
        assertEquals(18, SQLState.vmVersion("1.8"));
        assertEquals(110, SQLState.vmVersion("11"));
    }
}
