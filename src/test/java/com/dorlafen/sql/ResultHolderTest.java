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

    /** A result set of rows of width columns, each row an Object[]. */
    private static ResultSet table(final int width, final Object[]... data) {
        final int[] at = { -1 };
        final java.sql.ResultSetMetaData meta = (java.sql.ResultSetMetaData) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(), new Class[] { java.sql.ResultSetMetaData.class },
                (proxy, m, args) -> m.getName().equals("getColumnCount") ? Integer.valueOf(width) : null);
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                new Class[] { ResultSet.class }, (proxy, m, args) -> {
                    if (m.getName().equals("next"))
                        return Boolean.valueOf(++at[0] < data.length);
                    if (m.getName().equals("getMetaData"))
                        return meta;
                    if (m.getName().equals("getObject"))
                        return data[at[0]][((Integer) args[0]).intValue() - 1];
                    return null;
                });
    }

    /** (a, b) = (SELECT x, y ...): the one row's values, NULLs for no row; other shapes fail. */
    @Test
    public void subQueryGivesAColumnGroup() throws SQLException {
        ResultHolder h = new ResultHolder("SELECT x, y FROM t");
        h.resultSet = table(2, new Object[] { 1, "a" });
        Object[] v = h.convertValues(2, 0, null);
        assertEquals(Integer.valueOf(1), v[0]);
        assertEquals("a", v[1]);
        h.resultSet = table(2);
        assertNull(h.convertValues(2, 0, null)[1]);
        try {
            h.resultSet = table(3, new Object[] { 1, 2, 3 });
            h.convertValues(2, 0, null);
            fail();
        } catch (SQLException e) {
            assertEquals(139299, e.getErrorCode());
        }
        try {
            h.resultSet = table(2, new Object[] { 1, 2 }, new Object[] { 3, 4 });
            h.convertValues(2, 0, null);
            fail();
        } catch (SQLException e) {
            assertEquals("21000", e.getSQLState());
        }
    }
}
