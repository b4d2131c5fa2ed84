package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateFunctionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An argument whose value the test sets row by row. */
    static final class Arg implements com.dorlafen.expr.Expression {
        Object value;
        public Object evaluate(int flags, String charset) {
            return value;
        }
    }

    private static Object run(int type, boolean distinct, Object... values) throws Exception {
        Arg arg = new Arg();
        AggregateFunction f = new AggregateFunction(type, distinct, arg);
        for (Object v : values) {
            arg.value = v;
            f.accumulate(0, "UTF-8");
        }
        return f.evaluate(0, "UTF-8");
    }

    @Test
    public void sumAndCountSkipNulls() throws Exception {
        assertEquals(0, new BigDecimal("6.5").compareTo(
                new BigDecimal(String.valueOf(run(AggregateFunction.SUM, false, 1, null, "2.5", 3)))));
        assertEquals(3, ((Number) run(AggregateFunction.COUNT, false, 1, null, 1, 4)).intValue());
        assertEquals(2, ((Number) run(AggregateFunction.COUNT, true, 1, null, 1, 4)).intValue());
    }

    @Test
    public void countOfNoRowsIsZeroAndSumIsNull() throws Exception {
        assertEquals(0, ((Number) run(AggregateFunction.COUNT, false)).intValue());
        assertNull(run(AggregateFunction.SUM, false));
    }

    @Test
    public void distinctAverageCountsEachValueOnce() throws Exception {
        assertEquals(0, new BigDecimal("3").compareTo(
                new BigDecimal(String.valueOf(run(AggregateFunction.AVG, true, 2, 2, 4)))));
        assertEquals(0, new BigDecimal("6").compareTo(
                new BigDecimal(String.valueOf(run(AggregateFunction.SUM, true, 2, null, 2, 4)))));
    }

    @Test
    public void minAndMaxKeepTheExtremeValues() throws Exception {
        assertEquals(9, ((Number) run(AggregateFunction.MAX, false, 3, null, 9, 1)).intValue());
        assertEquals(1, ((Number) run(AggregateFunction.MIN, false, 3, null, 9, 1)).intValue());
    }

    @Test
    public void groupConcatSortsJoinsAndDropsRepeats() throws Exception {
        Arg name = new Arg();
        Object[] args = { new Object[] { name }, new Object[] { new Object[] { name } }, "; " };
        AggregateFunction f = new AggregateFunction(AggregateFunction.GROUP_CONCAT, true, args);
        for (String v : new String[] { "b", "a", null, "b", "c" }) {
            name.value = v;
            f.accumulate(0, "UTF-8");
        }
        assertEquals("c;b;a", String.valueOf(f.evaluate(0, "UTF-8")));
    }

    @Test
    public void standardDeviationOfThePopulationAndOfASample() throws Exception {
        assertEquals(1.0, ((Number) run(AggregateFunction.STDDEV, false, 2, 4)).doubleValue(), 1e-9);
        assertEquals(Math.sqrt(2), ((Number) run(AggregateFunction.STDEV, false, 2, 4)).doubleValue(), 1e-9);
        assertNotNull(run(AggregateFunction.STDEV, false, null, 2, 4));
        assertNull(run(AggregateFunction.STDDEV, false, 5));
    }

    /** AVG and VAR over a CSV table divide by the count of non-null values; a group of NULLs averages NULL. */
    @Test
    public void averageSkipsNullsFromSql() throws Exception {
        java.io.File dir = tmp.newFolder("csv");
        java.nio.file.Files.write(new java.io.File(dir, "t.csv").toPath(),
                "g,n\na,396\na,\nb,\nc,4\nc,4\nc,10\n".getBytes("UTF-8"));
        Class.forName("com.dorlafen.sql.text.TextDriver");
        Connection c = java.sql.DriverManager.getConnection("jdbc:text:" + dir.getPath());
        try {
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT g, AVG(n) FROM t GROUP BY g ORDER BY g");
            StringBuilder groups = new StringBuilder();
            while (rs.next())
                groups.append(rs.getString(1)).append('=').append(rs.getObject(2) == null ? null
                        : rs.getBigDecimal(2).stripTrailingZeros().toPlainString()).append(' ');
            assertEquals("a=396 b=null c=6 ", groups.toString());
            rs = st.executeQuery("SELECT AVG(n), AVG(DISTINCT n), VAR(n) FROM t");
            assertTrue(rs.next());
            assertEquals(0, new BigDecimal("103.5").compareTo(rs.getBigDecimal(1)));
            assertEquals(0, new BigDecimal("136.6666").compareTo(rs.getBigDecimal(2).setScale(4, java.math.RoundingMode.DOWN)));
            // VAR (the sample variance) divides by the count of non-null values less one: (156948 - 414 * 414 / 4) / 3
            assertEquals(0, new BigDecimal("38033").compareTo(rs.getBigDecimal(3)));
        } finally {
            c.close();
        }
    }

    /** COUNT(DISTINCT n) of a group of NULLs, and of no rows, is 0 as COUNT(n) is, never NULL. */
    @Test
    public void countDistinctOfNullsOrOfNoRowsIsZeroFromSql() throws Exception {
        java.io.File dir = tmp.newFolder("cnt");
        java.nio.file.Files.write(new java.io.File(dir, "t.csv").toPath(), "g,n\n1,\n1,\n2,5\n".getBytes("UTF-8"));
        Connection c = java.sql.DriverManager.getConnection("jdbc:text:" + dir.getPath());
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT g, COUNT(DISTINCT n) FROM t GROUP BY g ORDER BY g");
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(0), rs.getObject(2));
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(1), rs.getObject(2));
            rs = c.createStatement().executeQuery("SELECT COUNT(DISTINCT n) FROM t WHERE g = 7");
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(0), rs.getObject(1));
        } finally {
            c.close();
        }
    }

    /** Grouped MIN and MAX of NUMERIC columns keep the column's scale, as the ungrouped ones do. */
    @Test
    public void groupedMinAndMaxKeepTheScaleOfNumericColumns() throws Exception {
        Connection c = com.dorlafen.sql.dbf.DbfFixtures.connect(tmp.newFolder("num"));
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE m (g CHAR(1), n NUMERIC(5,0), d NUMERIC(6,2))");
            st.executeUpdate("INSERT INTO m VALUES ('a', 1000, 1.5)");
            st.executeUpdate("INSERT INTO m VALUES ('a', 7, 2.25)");
            st.executeUpdate("INSERT INTO m VALUES ('b', 3, 3)");
            ResultSet rs = st.executeQuery("SELECT g, MIN(n), MAX(n), MAX(d) FROM m GROUP BY g ORDER BY g");
            StringBuilder groups = new StringBuilder();
            while (rs.next())
                groups.append(rs.getString(1)).append(' ').append(rs.getObject(2)).append(' ')
                        .append(rs.getObject(3)).append(' ').append(rs.getObject(4)).append(' ');
            assertEquals("a 7 1000 2.25 b 3 3 3.00 ", groups.toString());
        } finally {
            c.close();
        }
    }

    /** XMLAGG and GROUP_CONCAT in SQL, with DISTINCT, ORDER BY an aggregated column and SEPARATOR. */
    @Test
    public void xmlaggAndGroupConcatFromSql() throws Exception {
        Connection c = com.dorlafen.sql.dbf.DbfFixtures.connect(tmp.newFolder("db"));
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
            st.executeUpdate("INSERT INTO t VALUES (1, 'bob')");
            st.executeUpdate("INSERT INTO t VALUES (2, 'ann')");
            st.executeUpdate("INSERT INTO t VALUES (3, 'bob')");
            ResultSet rs = st.executeQuery("SELECT XMLAGG(name), GROUP_CONCAT(name),"
                    + " GROUP_CONCAT(DISTINCT name ORDER BY name DESC SEPARATOR ';'), XMLAGG(name ORDER BY name) FROM t");
            assertTrue(rs.next());
            assertEquals("bobannbob", rs.getString(1));
            assertEquals("bob,ann,bob", rs.getString(2));
            assertEquals("bob;ann", rs.getString(3));
            assertEquals("annbobbob", rs.getString(4));
        } finally {
            c.close();
        }
    }

    /** A serialized aggregate comes back with its type, DISTINCT flag and argument. */
    @Test
    public void aSerializedAggregateKeepsItsTypeAndArgument() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(new AggregateFunction(AggregateFunction.COUNT, true, "n"));
        out.close();
        AggregateFunction f = (AggregateFunction) new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(AggregateFunction.COUNT, f.getType());
        assertTrue(f.isDistinct());
        assertEquals("n", f.getArg());
    }
}
