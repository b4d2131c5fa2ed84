package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Metadata of a DBF connection (DatabaseMetaData with name patterns, ResultSetMetaData,
 * ParameterMetaData) and the SELECT rules it rests on (LIMIT/OFFSET forms, aggregates over no
 * row). Skipped while the DBF driver or its connection class is not in the build.
 */
public class DbfMetaDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection c;

    private Statement st;

    @Before
    public void open() throws Exception {
        c = connect(tmp.newFolder("db"));
        st = c.createStatement();
        st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20), n NUMERIC(8,2))");
        st.executeUpdate("INSERT INTO t (id, name) VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
    }

    @After
    public void close() throws SQLException {
        if (c != null)
            c.close();
    }

    /** The first column's values of a result, space separated. */
    private static String column(ResultSet rs) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (rs.next())
            b.append(b.length() > 0 ? " " : "").append(rs.getString(1));
        rs.close();
        return b.toString();
    }

    private String ids(String tail) throws SQLException {
        return column(st.executeQuery("SELECT id FROM t ORDER BY id " + tail));
    }

    /** getTables and getColumns take LIKE patterns for table and column names; TYPE_NAME is the SQL type's name. */
    @Test
    public void databaseMetaDataTakesNamePatterns() throws Exception {
        st.executeUpdate("CREATE TABLE other (x INT)");
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getTables(null, null, "t%", null);
        assertTrue(rs.next());
        assertEquals("t", rs.getString("TABLE_NAME"));
        assertTrue(!rs.next());
        rs = md.getColumns(null, null, "t", "n%");
        assertTrue(rs.next());
        assertEquals("name", rs.getString("COLUMN_NAME"));
        assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
        assertEquals("VARCHAR", rs.getString("TYPE_NAME")); // the SQL type's name, not a Java class
        assertEquals(20, rs.getInt("COLUMN_SIZE"));
        assertTrue(rs.next());
        assertEquals("n", rs.getString("COLUMN_NAME"));
        assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
        assertEquals("NUMERIC", rs.getString("TYPE_NAME"));
        assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
        assertEquals(3, rs.getInt("ORDINAL_POSITION"));
        assertTrue(!rs.next());
    }

    /** The columns of a metadata result keep their declared display size, precision and type. */
    @Test
    public void metadataResultColumnsKeepTheirSizes() throws Exception {
        ResultSetMetaData md = c.getMetaData().getColumns(null, null, "t", "%").getMetaData();
        assertEquals("TABLE_NAME", md.getColumnName(3));
        assertEquals(Types.VARCHAR, md.getColumnType(3));
        assertEquals(128, md.getColumnDisplaySize(3));
        assertEquals(128, md.getPrecision(3));
        assertEquals(Types.INTEGER, md.getColumnType(7));
        assertEquals(11, md.getColumnDisplaySize(7));
    }

    /** INFORMATION_PARSER.SQL parses the statement given as SQL_COMMAND = ? into its parts. */
    @Test
    public void informationParserListsTheStatementsParts() throws Exception {
        PreparedStatement ps = c.prepareStatement("SELECT OBJECT_TYPE, OBJECT_NAME FROM INFORMATION_PARSER.SQL WHERE SQL_COMMAND = ?");
        ps.setString(1, "SELECT id, name FROM t WHERE id = ?");
        ResultSet rs = ps.executeQuery();
        StringBuilder parts = new StringBuilder();
        while (rs.next())
            parts.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
        assertEquals("TABLE:t COLUMN:id COLUMN:name WHERE:(id = ?) ", parts.toString());
    }

    /** getIndexInfo lists the tags of the table's CDX file (named in its .CGP list). */
    @Test
    public void indexInfoListsTheTagsOfTheTablesCdxFile() throws Exception {
        java.io.File dir = tmp.newFolder("indexed");
        try (Connection k = DriverManager.getConnection("jdbc:dbf:" + dir)) {
            k.createStatement().executeUpdate("CREATE TABLE k (id INT, name VARCHAR(10))");
        }
        com.dorlafen.storage.Session s = new com.dorlafen.storage.Session(2, null, null, null);
        com.dorlafen.storage.FileNode table = new com.dorlafen.storage.FileInput(dir, s).getFile("k", "dbf");
        com.dorlafen.storage.FileNode cdx = table.sibling("k_x", "cdx");
        com.dorlafen.storage.AbstractLobStream stream = com.dorlafen.storage.FileOpener.open(cdx, 1, 4096, s);
        com.dorlafen.sql.StatementInfo key = new com.dorlafen.sql.StatementInfo();
        key.expression = "NAME";
        key.keyLength = 10;
        key.descending = new boolean[] { false };
        key.setIndexName("BYNAME");
        com.dorlafen.sql.CdxIndex.createCompound(0, stream, false, new com.dorlafen.sql.StatementInfo[] { key }, s, "ISO8859_1");
        stream.close();
        com.dorlafen.global.ObjectArrayList files = new com.dorlafen.global.ObjectArrayList();
        files.add(cdx);
        com.dorlafen.sql.IndexCatalog.writeList(files, DBFIndex.getCgpFile(table), 4096, null);
        Thread.sleep(1500); // the pooled table lets its files go
        try (Connection k = DriverManager.getConnection("jdbc:dbf:" + dir)) {
            ResultSet rs = k.getMetaData().getIndexInfo(null, null, "k", false, false);
            assertTrue(rs.next());
            assertEquals("k", rs.getString("TABLE_NAME"));
            assertEquals("BYNAME", rs.getString("INDEX_NAME"));
            assertEquals("NAME", rs.getString("COLUMN_NAME"));
            assertTrue(rs.getBoolean("NON_UNIQUE"));
            assertTrue(!rs.next());
            assertTrue(!k.getMetaData().getIndexInfo(null, null, "k", true, false).next());
        }
    }

    /** getTypeInfo lists the DBF field types with their JDBC type codes. */
    @Test
    public void typeInfoListsTheFieldTypes() throws Exception {
        ResultSet rs = c.getMetaData().getTypeInfo();
        StringBuilder types = new StringBuilder();
        while (rs.next())
            types.append(rs.getString("TYPE_NAME")).append('=').append(rs.getInt("DATA_TYPE")).append(' ');
        assertTrue(types.toString(), types.indexOf("INTEGER=4 ") >= 0);
        assertTrue(types.toString(), types.indexOf("VARCHAR=12 ") >= 0);
        assertTrue(types.toString(), types.indexOf("NUMERIC=2 ") >= 0);
    }

    /** An AS name is the column label; the column name stays the table column's. */
    @Test
    public void resultSetMetaDataLabelsColumnsByTheirAsName() throws Exception {
        ResultSetMetaData md = st.executeQuery("SELECT id AS k, name FROM t").getMetaData();
        assertEquals(2, md.getColumnCount());
        assertEquals("k", md.getColumnLabel(1));
        assertEquals("id", md.getColumnName(1));
        assertEquals("name", md.getColumnLabel(2));
        assertEquals("name", md.getColumnName(2));
        assertEquals(Types.INTEGER, md.getColumnType(1));
    }

    /** A character field read back from the table header reports its width as precision and display size. */
    @Test
    public void characterColumnsReportTheirWidth() throws Exception {
        ResultSetMetaData md = st.executeQuery("SELECT name FROM t").getMetaData();
        assertEquals(20, md.getPrecision(1));
        assertEquals(20, md.getColumnDisplaySize(1));
    }

    /** The parameters of a prepared query take the types of the columns they are compared with. */
    @Test
    public void parameterMetaDataTakesTheColumnTypes() throws Exception {
        ParameterMetaData pm = c.prepareStatement("SELECT id FROM t WHERE id = ? AND name = ?").getParameterMetaData();
        assertEquals(2, pm.getParameterCount());
        assertEquals(Types.INTEGER, pm.getParameterType(1));
        assertEquals(Types.VARCHAR, pm.getParameterType(2));
        assertEquals("VARCHAR", pm.getParameterTypeName(2));
    }

    /** An UPDATE's markers take the type of the SET column and of the WHERE operands. */
    @Test
    public void parameterMetaDataOfAnUpdateTypesSetAndWhereMarkers() throws Exception {
        ParameterMetaData pm = c.prepareStatement("UPDATE t SET name = ? WHERE n > ? AND id = ?").getParameterMetaData();
        assertEquals(3, pm.getParameterCount());
        assertEquals(Types.VARCHAR, pm.getParameterType(1));
        assertEquals(Types.NUMERIC, pm.getParameterType(2));
        assertEquals(Types.INTEGER, pm.getParameterType(3));
        assertEquals(Types.INTEGER, c.prepareStatement("DELETE FROM t WHERE id = ?").getParameterMetaData().getParameterType(1));
    }

    /** LIMIT n, OFFSET m, both orders of LIMIT and OFFSET, MySQL's LIMIT m, n and FETCH FIRST. */
    @Test
    public void limitAndOffsetFormsCountAndSkipRows() throws Exception {
        assertEquals("1 2", ids("LIMIT 2"));
        assertEquals("4 5", ids("OFFSET 3"));
        assertEquals("2 3", ids("LIMIT 2 OFFSET 1"));
        assertEquals("2 3", ids("LIMIT 1, 2"));
        assertEquals("2 3", ids("OFFSET 1 ROWS FETCH FIRST 2 ROWS ONLY"));
    }

    /** LIMIT ? OFFSET ?: the first marker is the row count, the second the offset. */
    @Test
    public void limitAndOffsetMarkersKeepTheirOrder() throws Exception {
        PreparedStatement ps = c.prepareStatement("SELECT id FROM t ORDER BY id LIMIT ? OFFSET ?");
        ps.setInt(1, 2);
        ps.setInt(2, 3);
        assertEquals("4 5", column(ps.executeQuery()));
    }

    /**
     * Computed columns are typed from what they compute: COUNT as INTEGER, SUM of a NUMERIC as
     * DECIMAL and of an INT as BIGINT, an arithmetic on an INT column as INTEGER, UPPER as VARCHAR;
     * an AS name labels the column, whose name is the expression's text.
     */
    @Test
    public void computedColumnsAreTypedFromTheirExpressions() throws Exception {
        ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(n), SUM(id), id * 2 AS d, UPPER(name) FROM t");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals("COUNT(*)", md.getColumnLabel(1));
        assertEquals(Types.DECIMAL, md.getColumnType(2));
        assertEquals("java.math.BigDecimal", md.getColumnClassName(2));
        assertEquals(Types.BIGINT, md.getColumnType(3));
        assertEquals(Types.INTEGER, md.getColumnType(4));
        assertEquals("d", md.getColumnLabel(4));
        assertEquals("(id * 2)", md.getColumnName(4));
        assertEquals(Types.VARCHAR, md.getColumnType(5));
        assertEquals("UPPER(name)", md.getColumnLabel(5));
        assertTrue(rs.next());
        assertEquals(Long.valueOf(15), rs.getObject(3));
    }

    /** A date plus days is a DATE, a date minus a date a BIGINT count of days. */
    @Test
    public void dateArithmeticIsTypedAsItComputes() throws Exception {
        st.executeUpdate("CREATE TABLE e (dt DATE)");
        st.executeUpdate("INSERT INTO e VALUES ({d '2024-02-28'})");
        ResultSet rs = st.executeQuery("SELECT dt + 2, dt - dt FROM e");
        assertEquals(Types.DATE, rs.getMetaData().getColumnType(1));
        assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(2));
        assertEquals("2024-03-01", column(rs));
    }

    /** AVG is a DECIMAL: the average of INT values keeps its fraction. */
    @Test
    public void averageOfIntegersKeepsItsFraction() throws Exception {
        assertEquals("1.5", column(st.executeQuery("SELECT AVG(id) FROM t WHERE id < 3")));
    }

    /** An arithmetic sort key, given or named by its AS name, sorts as a number, not as text. */
    @Test
    public void arithmeticSortKeysSortAsNumbers() throws Exception {
        assertEquals("5 4 3 2 1", column(st.executeQuery("SELECT id FROM t ORDER BY id * 3 DESC")));
        assertEquals("5 4 3 2 1", column(st.executeQuery("SELECT id, id * 3 AS k FROM t ORDER BY k DESC")));
    }

    /** Under GROUP BY an aliased expression keeps its AS name and text, not a value of a group. */
    @Test
    public void groupedExpressionIsLabelledByItsAsName() throws Exception {
        ResultSetMetaData md = st.executeQuery("SELECT id * 2 AS k, COUNT(*) AS c FROM t GROUP BY id * 2").getMetaData();
        assertEquals("k", md.getColumnLabel(1));
        assertEquals("(id * 2)", md.getColumnName(1));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals("c", md.getColumnLabel(2));
        assertEquals(Types.INTEGER, md.getColumnType(2));
    }

    /** Aggregates without GROUP BY give one row also when the WHERE is always false. */
    @Test
    public void aggregateOverAnAlwaysFalseConditionGivesOneRow() throws Exception {
        ResultSet rs = st.executeQuery("SELECT COUNT(*), MAX(id) FROM t WHERE 1 = 0");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
        assertEquals(null, rs.getObject(2));
        assertTrue(!rs.next());
        assertEquals("", column(st.executeQuery("SELECT name, COUNT(*) FROM t WHERE 1 = 0 GROUP BY name")));
    }

    /** INTO OUTFILE with a name not ending in .xml writes CSV under the csvfileExtension suffix. */
    @Test
    public void outfileTakesTheCsvfileExtensionProperty() throws Exception {
        java.io.File dir = tmp.newFolder("out");
        java.util.Properties p = new java.util.Properties();
        p.setProperty("csvfileExtension", "txt");
        try (Connection k = DriverManager.getConnection("jdbc:dbf:" + dir, p)) {
            k.createStatement().executeUpdate("CREATE TABLE k (id INT)");
            k.createStatement().executeUpdate("INSERT INTO k VALUES (7)");
            k.createStatement().executeQuery("SELECT id INTO OUTFILE 'out' FROM k").close();
        }
        assertEquals("id\n7\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "out.txt").toPath()), "UTF-8"));
        assertTrue(!new java.io.File(dir, "out.csv").exists());
    }

    /** Views are the procedures getProcedures lists (by name pattern), with their result columns. */
    @Test
    public void proceduresAreTheViewsMatchingThePattern() throws Exception {
        st.executeUpdate("CREATE VIEW v AS SELECT id FROM t");
        st.executeUpdate("CREATE VIEW w AS SELECT name FROM t");
        ResultSet rs = c.getMetaData().getProcedures(null, null, "v%");
        assertTrue(rs.next());
        assertEquals("v", rs.getString("PROCEDURE_NAME"));
        assertEquals(DatabaseMetaData.procedureReturnsResult, rs.getInt("PROCEDURE_TYPE"));
        assertTrue(!rs.next());
        rs = c.getMetaData().getProcedureColumns(null, null, "v", "%");
        assertTrue(rs.next());
        assertEquals("id", rs.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
        assertTrue(!rs.next());
        assertEquals("v w", column(st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'VIEW'")));
        assertEquals("dbo", column(st.executeQuery("SELECT TABLE_SCHEM FROM INFORMATION_SCHEMA.SCHEMATA")));
    }

    /** getColumns names a view's columns by their AS names (a column and an expression alike) and matches patterns on them. */
    @Test
    public void viewColumnsAreNamedByTheirAsNames() throws Exception {
        st.executeUpdate("CREATE VIEW v AS SELECT id AS k, id * 2 AS dd, name FROM t");
        ResultSet rs = c.getMetaData().getColumns(null, null, "v", "%");
        StringBuilder names = new StringBuilder();
        while (rs.next())
            names.append(rs.getString("COLUMN_NAME")).append(' ');
        assertEquals("k dd name ", names.toString());
        rs = c.getMetaData().getColumns(null, null, "v", "d%");
        assertTrue(rs.next());
        assertEquals("dd", rs.getString("COLUMN_NAME"));
        assertTrue(!rs.next());
    }

    /** The column list of a WITH query labels its columns, which the outer query selects and sorts by. */
    @Test
    public void withColumnListLabelsTheQuerysColumns() throws Exception {
        ResultSet rs = st.executeQuery("WITH x (a, b) AS (SELECT id, name FROM t) SELECT b, a FROM x ORDER BY a DESC");
        assertEquals("b", rs.getMetaData().getColumnLabel(1));
        assertEquals("a", rs.getMetaData().getColumnLabel(2));
        assertEquals("e d c b a", column(rs));
    }

    /** A view's column-name list names its columns for queries and for getColumns. */
    @Test
    public void viewColumnListNamesItsColumns() throws Exception {
        st.executeUpdate("CREATE VIEW w (a, b) AS SELECT id, name FROM t");
        ResultSet rs = st.executeQuery("SELECT b FROM w WHERE a = 2");
        assertEquals("b", rs.getMetaData().getColumnLabel(1));
        assertEquals("b", column(rs));
        rs = c.getMetaData().getColumns(null, null, "w", "%");
        assertTrue(rs.next());
        assertEquals("a", rs.getString("COLUMN_NAME"));
        assertTrue(rs.next());
        assertEquals("b", rs.getString("COLUMN_NAME"));
    }

    /** A view named with a subfolder's catalog runs its text where it was defined (t of the folder). */
    @Test
    public void aViewNamedInASubfolderReadsTheTablesItWasDefinedOn() throws Exception {
        assertTrue(new java.io.File(tmp.getRoot(), "db/sub").mkdir());
        st.executeUpdate("CREATE TABLE sub.t (id INT)");
        st.executeUpdate("INSERT INTO sub.t VALUES (9)");
        st.executeUpdate("CREATE VIEW sub.v AS SELECT id FROM t WHERE id < 3");
        assertEquals("1 2", column(st.executeQuery("SELECT id FROM sub.v")));
    }
}
