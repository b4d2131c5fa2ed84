package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.sql.dbf.DbfFixtures;
import com.dorlafen.sql.json.JsonFixtures;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.Test;

public class UpdatableResultSetTest {

    private static UpdatableResultSet rows(String cursorName) {
        ColumnMeta id = new ColumnMeta(new QualifiedName("CAT", "S", "T", "A"), 0, "ID", Types.INTEGER, 0, 10, 0, 10, "ID");
        id.setLabel("ID");
        ColumnMeta name = new ColumnMeta(null, 1, "NAME", Types.VARCHAR, 1, 20, 0, 0, "NAME");
        name.setLabel("NAME");
        ObjectArrayList list = new ObjectArrayList(4);
        list.add(new Object[] {Integer.valueOf(1), "a"});
        list.add(new Object[] {Integer.valueOf(2), "b"});
        list.add(new Object[] {Integer.valueOf(3), "c"});
        return new UpdatableResultSet(cursorName, new ColumnMeta[] {id, name}, list);
    }

    @Test
    public void movesDeletesAndInsertsRows() throws SQLException {
        UpdatableResultSet rs = rows("C1");
        assertTrue(rs.next());
        assertEquals("a", rs.getString("NAME"));
        assertTrue(rs.absolute(-1));
        assertEquals(3, rs.getInt(1));
        assertTrue(rs.isLast());
        assertTrue(rs.absolute(2));
        rs.deleteRow();
        assertEquals("c", rs.getString(2));
        assertEquals(2, rs.countRows(false));
        rs.moveToInsertRow();
        rs.updateObject(1, Integer.valueOf(9));
        rs.updateString(2, "z");
        rs.insertRow();
        rs.moveToCurrentRow();
        assertTrue(rs.last());
        assertEquals("z", rs.getString(2));
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
    }

    /** deleteRow before the first row is refused with an SQLException and removes no row. */
    @Test
    public void deleteRowBeforeTheFirstRowIsRefused() throws SQLException {
        UpdatableResultSet rs = rows("C1");
        try {
            rs.deleteRow();
            fail("deleteRow before the first row was not refused");
        } catch (SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
        assertEquals(3, rs.countRows(false));
    }

    /**
     * Over a DBF table, last() as the first move of an updatable result set reads the last row
     * (the rows are counted before the table is put after its last row), with or without a
     * WHERE; after absolute(-1) (a skip, and the rows read after it) previous() reads the row
     * before.
     */
    @Test
    public void lastAsFirstMoveOfAnUpdatableDbfResultReadsTheLastRow() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE u (id INT, name VARCHAR(20))");
            st.executeUpdate("INSERT INTO u VALUES (1, 'one'), (2, 'two'), (3, 'three')");
            Statement us = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = us.executeQuery("SELECT id, name FROM u");
            assertTrue(rs.last());
            assertEquals(3, rs.getRow());
            assertEquals("three", rs.getString(2));
            rs = us.executeQuery("SELECT id FROM u WHERE id < 3");
            assertTrue(rs.last());
            assertEquals(2, rs.getRow());
            assertEquals(2, rs.getInt(1));
            rs = us.executeQuery("SELECT id FROM u");
            assertTrue(rs.absolute(-1));
            assertTrue(rs.previous());
            assertEquals(2, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    /**
     * absolute(n) past the last row of an updatable DBF result leaves the cursor after the last
     * row: previous() reads row 5 (the rows are not counted after the tables ran past their end),
     * and next() finds no row.
     */
    @Test
    public void absolutePastTheEndOfAnUpdatableDbfResultStepsBackToTheLastRow() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE u (id INT)");
            st.executeUpdate("INSERT INTO u VALUES (1), (2), (3), (4), (5)");
            Statement us = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = us.executeQuery("SELECT id FROM u");
            assertFalse(rs.absolute(9));
            assertTrue(rs.previous());
            assertEquals(5, rs.getRow());
            assertEquals(5, rs.getInt(1));
            rs = us.executeQuery("SELECT id FROM u");
            assertFalse(rs.absolute(9));
            assertFalse(rs.next());
            assertTrue(rs.isAfterLast());
        } finally {
            c.close();
        }
    }

    /**
     * LIMIT 1,3 over ids 1-6 gives ids 2-4: absolute(2) as the first move of an updatable result
     * reads id 3 (a jump from before the first row skips the offset too) and previous() id 2;
     * deleting the last row (id 4) puts id 5 in its place, not id 6.
     */
    @Test
    public void aJumpAsFirstMoveOfAnUpdatableResultWithAnOffsetSkipsTheOffset() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE u (id INT)");
            st.executeUpdate("INSERT INTO u VALUES (1), (2), (3), (4), (5), (6)");
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    .executeQuery("SELECT id FROM u LIMIT 1,3");
            assertTrue(rs.absolute(2));
            assertEquals(3, rs.getInt(1));
            assertTrue(rs.previous());
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.last());
            rs.deleteRow();
            assertEquals(3, rs.getRow());
            assertEquals(5, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    /**
     * LIMIT 3,20 over ids 1-6 gives ids 4-6: last() of an updatable result is row 3 (the skipped
     * rows are not counted), absolute(-2) id 5; with a WHERE, LIMIT 3,4 over ids 2-6 gives ids
     * 5-6 (the counting walk goes past the skipped rows).
     */
    @Test
    public void lastOfAnUpdatableResultWithAnOffsetCountsOnlyTheRowsAfterIt() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE u (id INT)");
            st.executeUpdate("INSERT INTO u VALUES (1), (2), (3), (4), (5), (6)");
            Statement us = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = us.executeQuery("SELECT id FROM u LIMIT 3,20");
            assertTrue(rs.last());
            assertEquals(3, rs.getRow());
            assertEquals(6, rs.getInt(1));
            assertTrue(rs.absolute(-2));
            assertEquals(5, rs.getInt(1));
            rs = us.executeQuery("SELECT id FROM u WHERE id > 1 LIMIT 3,4");
            assertTrue(rs.last());
            assertEquals(2, rs.getRow());
            assertEquals(6, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    /**
     * A JSON table gives 100 of its 120 rows (the row cap): last() of an updatable result reads
     * row 100, not the table's own last row, and no row past the cap is read.
     */
    @Test
    public void lastOfAnUpdatableResultOverTheRowCapReadsTheCapsLastRow() throws Exception {
        StringBuilder doc = new StringBuilder("[");
        for (int i = 1; i <= 120; i++)
            doc.append(i > 1 ? "," : "").append("{\"id\":").append(i).append('}');
        Connection c = JsonFixtures.connect(JsonFixtures.folderWith("u.json", doc.append(']').toString()));
        try {
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    .executeQuery("SELECT id FROM u");
            assertTrue(rs.last());
            assertEquals(100, rs.getRow());
            assertEquals(100, rs.getInt(1));
            assertFalse(rs.next());
            assertFalse(rs.next());
            assertTrue(rs.previous());
            assertEquals(100, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void readOnlySetRejectsUpdatesAndForwardOnlyRejectsAbsolute() throws SQLException {
        UpdatableResultSet named = rows("C2");
        UpdatableResultSet rs = new UpdatableResultSet(named.getColumnInfos(), named.dataStore, null);
        assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
        try {
            rs.deleteRow();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("not updatable"));
        }
        rs.setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
        try {
            rs.absolute(1);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("TYPE_FORWARD_ONLY"));
        }
    }

    @Test
    public void byteFormReadsBackThroughObjectDecoder() throws SQLException {
        ObjectDecoder.getInstance();
        ByteArrayBuffer buf = new ByteArrayBuffer();
        rows("C3").writeTo(buf);
        UpdatableResultSet copy = (UpdatableResultSet) ValueSerializer.readValue(buf.toByteArray(), new ByteCursor());
        assertEquals("C3", copy.getCursorName());
        assertEquals("T", copy.getColumnInfos()[0].getTable().getName());
        assertTrue(copy.absolute(3));
        assertEquals("c", copy.getString("NAME"));
    }

    /** updateRow writes columns of a negative JDBC type (BIGINT, BIT) as it writes the others. */
    @Test
    public void updateRowWritesBigintAndBooleanColumns() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE ub (id INT, big BIGINT, bo BOOLEAN)");
            st.executeUpdate("INSERT INTO ub VALUES (1, 5, false)");
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    .executeQuery("SELECT id, big, bo FROM ub");
            assertTrue(rs.next());
            rs.updateLong(2, 77L);
            rs.updateBoolean(3, true);
            rs.updateRow();
            rs.close();
            rs = st.executeQuery("SELECT big, bo FROM ub");
            assertTrue(rs.next());
            assertEquals(77L, rs.getLong(1));
            assertTrue(rs.getBoolean(2));
        } finally {
            c.close();
        }
    }

    /** updateBinaryStream stores every byte of a stream that delivers them in several reads. */
    @Test
    public void updateBinaryStreamReadsAStreamThatDeliversInChunks() throws Exception {
        Connection c = DbfFixtures.connect(java.nio.file.Files.createTempDirectory("urs").toFile());
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE ubs (id INT, pic LONGVARBINARY)");
            st.executeUpdate("INSERT INTO ubs (id) VALUES (1)");
            byte[] pic = new byte[600];
            for (int i = 0; i < pic.length; i++)
                pic[i] = (byte) (i * 7 + 1);
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    .executeQuery("SELECT id, pic FROM ubs");
            assertTrue(rs.next());
            rs.updateBinaryStream(2, new java.io.SequenceInputStream(
                    new java.io.ByteArrayInputStream(pic, 0, 200),
                    new java.io.ByteArrayInputStream(pic, 200, 400)), pic.length);
            rs.updateRow();
            rs.close();
            rs = st.executeQuery("SELECT pic FROM ubs");
            assertTrue(rs.next());
            org.junit.Assert.assertArrayEquals(pic, rs.getBytes(1));
        } finally {
            c.close();
        }
    }
}
