package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorlafen.expr.OperatorExpr;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class ResultHolderTest {

    /** A one-column result set over the values. */
    private static ResultSet rows(final Object... values) {
        final int[] at = { -1 };
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                new Class[] { ResultSet.class }, (proxy, m, args) -> {
                    if (m.getName().equals("next"))
                        return Boolean.valueOf(++at[0] < values.length);
                    if (m.getName().equals("getObject"))
                        return values[at[0]];
                    return null;
                });
    }

    private static ResultHolder sub(int kind, Object... values) {
        ResultHolder h = new ResultHolder("SELECT v FROM t");
        h.kind = kind;
        h.resultSet = rows(values);
        return h;
    }

    @Test
    public void subQueriesAsValues() throws SQLException {
        assertEquals(Boolean.TRUE, new OperatorExpr(1031, 5, sub(1083, 1, 4)).evaluate(0, null));
        assertEquals(Boolean.FALSE, new OperatorExpr(1031, 3, sub(1083, 1, 4)).evaluate(0, null));
        assertNull(new OperatorExpr(1031, 5, sub(1083, 1, null)).evaluate(0, null));
        assertEquals(Boolean.TRUE, new OperatorExpr(1036, 4, sub(1084, 1, 4)).evaluate(0, null));
        assertEquals(Boolean.TRUE, new OperatorExpr(1031, 5, sub(1083)).evaluate(0, null));
        assertEquals(Boolean.TRUE, OperatorExpr.createIn(4, null, sub(1081, 1, 4)).evaluate(0, null));
        assertEquals(Boolean.TRUE, new OperatorExpr(1082, Boolean.TRUE, sub(1082)).evaluate(0, null));
        assertEquals(Integer.valueOf(7), sub(-80298029, 7).evaluate(0, null));
        try {
            sub(-80298029, 1, 2).evaluate(0, null);
            fail();
        } catch (SQLException e) {
            assertEquals("21000", e.getSQLState());
        }
    }
}
