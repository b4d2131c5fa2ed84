package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import org.junit.Test;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.json.EntryList;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.ListNode;

public class ResultSetParserTest {

    private static JsonObject cell(String text, float x, float width) throws Exception {
        EntryList c = new EntryList();
        c.putChecked("text", text);
        c.putChecked("x", Float.valueOf(x));
        c.putChecked("width", Float.valueOf(width));
        return c;
    }

    /** A scrollable result set whose column 1 holds one row of cells per result row. */
    private static ResultSet pages(final Object[][] rows) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                new Class[] { ResultSet.class }, new InvocationHandler() {
                    int at = -1;
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("beforeFirst")) {
                            at = -1;
                            return null;
                        }
                        if (m.getName().equals("next"))
                            return Boolean.valueOf(++at < rows.length);
                        if (m.getName().equals("getObject")) {
                            ObjectArrayList l = new ObjectArrayList();
                            for (Object o : rows[at])
                                l.add(o);
                            return new ListNode(l);
                        }
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @Test
    public void cellsGoToTheHeaderColumnTheyLieUnder() throws Exception {
        ResultSet rs = pages(new Object[][] {
            { cell("Name", 0, 40), cell("Qty", 50, 20) },
            { cell("apple", 0, 30), cell("3", 52, 10) },
            { cell("pear", 2, 25), cell("5", 55, 8) } });
        ListNode table = new ResultSetParser(rs, new String[] { "Name", "Qty" },
                new String[] { "NAME", "QTY" }, false, false, false, false).toTable();
        assertEquals(2, table.size());
        JsonObject first = (JsonObject) table.getAt(0);
        assertEquals("apple", String.valueOf(first.getRaw("NAME")));
        assertEquals("3", String.valueOf(first.getRaw("QTY")));
        assertEquals("5", String.valueOf(((JsonObject) table.getAt(1)).getRaw("QTY")));
    }

    @Test
    public void plainTextRowsSplitIntoOneWordPerTrailingColumn() throws Exception {
        ResultSet rs = pages(new Object[][] { { "big red apple", "3" } });
        ResultSetParser p = new ResultSetParser(rs, null, new String[] { "NAME", "QTY" }, false,
                false, false, false);
        assertEquals(1, p.rows.size());
        ObjectArrayList row = (ObjectArrayList) p.rows.get2(0);
        assertEquals("big red apple", String.valueOf(row.get2(0)));
        assertEquals("3", row.get2(1));
    }

    @Test
    public void rowsAboveTheHeaderAreRefusedUnlessIgnored() throws Exception {
        Object[][] page = {
            { cell("Price list", 0, 80) },
            { cell("Name", 0, 40), cell("Qty", 50, 20) },
            { cell("apple", 0, 30), cell("3", 52, 10) } };
        try {
            new ResultSetParser(pages(page), new String[] { "Name", "Qty" }, new String[] { "NAME", "QTY" },
                    true, false, false, false).toTable();
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
        ListNode table = new ResultSetParser(pages(page), new String[] { "Name", "Qty" },
                new String[] { "NAME", "QTY" }, true, false, false, true).toTable();
        assertEquals(1, table.size());
        assertEquals("apple", String.valueOf(((JsonObject) table.getAt(0)).getRaw("NAME")));
    }

    @Test
    public void plainTextRowsWithoutNamesFormOneCellWhenNamesMayBeMissing() throws Exception {
        ResultSet rs = pages(new Object[][] { { "big red apple", "3" } });
        ResultSetParser p = new ResultSetParser(rs, null, null, true, false, false, false);
        assertEquals(1, p.rows.size());
        assertEquals("big red apple 3", String.valueOf(((ObjectArrayList) p.rows.get2(0)).get2(0)));
    }
}
