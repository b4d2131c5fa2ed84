package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transactions at READ_COMMITTED, where a connection's changes wait in memory until commit and its
 * changed records stay locked: commit, rollback, savepoints and the record lock another connection
 * meets, on a DBF folder (and a commit on a text folder). Skipped while the drivers are not built.
 * The evaluation counters count every statement of the class's JVM, so each test keeps to a few.
 */
public class DbfTransactionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;

    private Connection c;

    private Statement st;

    private Connection other;

    @Before
    public void open() throws Exception {
        File folder = tmp.newFolder("db");
        c = connect(folder);
        url = "jdbc:dbf:" + folder.getPath();
        st = c.createStatement();
    }

    @After
    public void close() throws SQLException {
        if (other != null)
            other.close();
        if (c != null)
            c.close();
    }

    /** A table t of three rows, then auto-commit off at READ_COMMITTED. */
    private void begin() throws SQLException {
        st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
        st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
        st.executeUpdate("INSERT INTO t VALUES (2, 'two')");
        st.executeUpdate("INSERT INTO t VALUES (3, 'three')");
        c.setAutoCommit(false);
        c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }

    private static String rows(Statement s) throws SQLException {
        StringBuilder b = new StringBuilder();
        ResultSet rs = s.executeQuery("SELECT id, name FROM t ORDER BY id");
        while (rs.next())
            b.append(b.length() == 0 ? "" : " ").append(rs.getInt(1)).append(':').append(rs.getString(2).trim());
        rs.close();
        return b.toString();
    }

    /** What another connection reads from the files. */
    private String committed() throws SQLException {
        if (other == null)
            other = DriverManager.getConnection(url + "?lockTimeout=100");
        return rows(other.createStatement());
    }

    /**
     * A DELETE, an UPDATE and an INSERT wait in the transaction: its own SELECT sees them, another
     * connection does not; the commit writes all three together.
     */
    /** After a query's result, getMoreResults moves to the next statement's update count: false. */
    @Test
    public void getMoreResultsIsFalseForAnUpdateCount() throws Exception {
        st.executeUpdate("CREATE TABLE m (id INT)");
        st.executeUpdate("INSERT INTO m VALUES (1)");
        st.execute("SELECT id FROM m; UPDATE m SET id = 2");
        assertFalse(st.getMoreResults());
        assertEquals(1, st.getUpdateCount());
    }

    @Test
    public void commitWritesDeleteUpdateAndInsertTogether() throws Exception {
        begin();
        assertEquals(1, st.executeUpdate("DELETE FROM t WHERE id = 1"));
        assertEquals(1, st.executeUpdate("UPDATE t SET name = 'TWO' WHERE id = 2"));
        assertEquals(1, st.executeUpdate("INSERT INTO t VALUES (4, 'four')"));
        assertEquals("2:TWO 3:three 4:four", rows(st));
        assertEquals("1:one 2:two 3:three", committed());
        c.commit();
        assertEquals("2:TWO 3:three 4:four", committed());
    }

    /**
     * An UPDATE of a row the transaction inserted itself counts that row (it counted 0 while it
     * changed it), and the commit writes the changed row.
     */
    @Test
    public void anUpdateCountsARowTheTransactionInserted() throws Exception {
        begin();
        st.executeUpdate("INSERT INTO t VALUES (4, 'four')");
        PreparedStatement ps = c.prepareStatement("UPDATE t SET name = ? WHERE id = ?");
        ps.setString(1, "FOUR");
        ps.setInt(2, 4);
        assertEquals(1, ps.executeUpdate());
        assertEquals("1:one 2:two 3:three 4:FOUR", rows(st));
        c.commit();
        assertEquals("1:one 2:two 3:three 4:FOUR", committed());
    }

    /** Rollback drops the waiting changes; nothing reached the file. */
    @Test
    public void rollbackDropsTheWaitingChanges() throws Exception {
        begin();
        st.executeUpdate("DELETE FROM t WHERE id = 1");
        st.executeUpdate("UPDATE t SET name = 'TWO' WHERE id = 2");
        st.executeUpdate("INSERT INTO t VALUES (4, 'four')");
        c.rollback();
        assertEquals("1:one 2:two 3:three", rows(st));
        assertEquals("1:one 2:two 3:three", committed());
    }

    /**
     * Rolling back to a savepoint drops only what came after it, also from the transaction's own
     * reads; the commit writes the rest.
     */
    @Test
    public void rollbackToASavepointKeepsWhatCameBefore() throws Exception {
        begin();
        st.executeUpdate("UPDATE t SET name = 'THREE' WHERE id = 3");
        Savepoint sp = c.setSavepoint();
        st.executeUpdate("DELETE FROM t WHERE id = 1");
        st.executeUpdate("INSERT INTO t VALUES (5, 'five')");
        c.rollback(sp);
        assertEquals("1:one 2:two 3:THREE", rows(st));
        c.commit();
        assertEquals("1:one 2:two 3:THREE", committed());
    }

    /**
     * Rolling back to a savepoint undoes a later change of a row inserted before it, not the
     * insert: the transaction still reads the row as inserted (it dropped out) and can change it.
     */
    @Test
    public void rollbackToASavepointKeepsARowInsertedBeforeIt() throws Exception {
        begin();
        PreparedStatement ins = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
        ins.setInt(1, 4);
        ins.setString(2, "four");
        ins.executeUpdate();
        Savepoint sp = c.setSavepoint();
        PreparedStatement ps = c.prepareStatement("UPDATE t SET name = ? WHERE id = ?");
        ps.setString(1, "FOUR");
        ps.setInt(2, 4);
        ps.executeUpdate();
        c.rollback(sp);
        assertEquals("1:one 2:two 3:three 4:four", rows(st));
        ps.setString(1, "Four");
        assertEquals(1, ps.executeUpdate());
        c.commit();
        assertEquals("1:one 2:two 3:three 4:Four", committed());
    }

    /**
     * A record the transaction changed is refused to another connection (721152 once its lock wait
     * runs out), which can still change the other records, while the transaction goes on reading
     * and changing other records; the commit frees it.
     */
    @Test
    public void aChangedRecordIsLockedForAnotherConnectionUntilCommit() throws Exception {
        begin();
        st.executeUpdate("UPDATE t SET name = 'mine' WHERE id = 2");
        committed();
        Statement os = other.createStatement();
        try {
            os.executeUpdate("UPDATE t SET name = 'theirs' WHERE id = 2");
            fail("a locked record was changed");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), 721152, e.getErrorCode());
        }
        assertEquals(1, os.executeUpdate("UPDATE t SET name = 'ONE' WHERE id = 1"));
        assertEquals(1, st.executeUpdate("UPDATE t SET name = 'mine too' WHERE id = 3"));
        c.commit();
        assertEquals(1, os.executeUpdate("UPDATE t SET name = 'theirs' WHERE id = 2"));
        assertEquals("1:ONE 2:theirs 3:mine too", committed());
    }

    /**
     * LOCK TABLE in a transaction keeps another connection's changes out (721152) while its
     * holder goes on reading, changing and adding rows; the commit frees the table.
     */
    @Test
    public void lockTableKeepsOthersOutButNotItsHolder() throws Exception {
        begin();
        st.execute("LOCK TABLE t");
        assertEquals(1, st.executeUpdate("UPDATE t SET name = 'TWO' WHERE id = 2"));
        assertEquals(1, st.executeUpdate("INSERT INTO t VALUES (4, 'four')"));
        assertEquals("1:one 2:TWO 3:three 4:four", rows(st));
        committed();
        Statement os = other.createStatement();
        try {
            os.executeUpdate("UPDATE t SET name = 'theirs' WHERE id = 1");
            fail("a locked table was changed");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), 721152, e.getErrorCode());
        }
        try {
            os.executeUpdate("INSERT INTO t VALUES (5, 'five')");
            fail("a row was added to a locked table");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), 721152, e.getErrorCode());
        }
        c.commit();
        assertEquals(1, os.executeUpdate("UPDATE t SET name = 'theirs' WHERE id = 1"));
        assertEquals("1:theirs 2:TWO 3:three 4:four", committed());
        // the refused INSERT reserved no record: the header counts the four rows
        byte[] dbf = Files.readAllBytes(new File(url.substring("jdbc:dbf:".length()), "t.dbf").toPath());
        assertEquals(4, dbf[4]);
    }

    /** At SERIALIZABLE too the changes wait for the commit, and the commit writes them. */
    @Test
    public void serializableTransactionCommitsItsChanges() throws Exception {
        begin();
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        st.executeUpdate("UPDATE t SET name = 'TWO' WHERE id = 2");
        st.executeUpdate("INSERT INTO t VALUES (4, 'four')");
        assertEquals("1:one 2:two 3:three", committed());
        c.commit();
        assertEquals("1:one 2:TWO 3:three 4:four", committed());
    }

    /** On a text folder too, an INSERT commits together with an UPDATE of the same transaction. */
    @Test
    public void textTableCommitsAnUpdateWithAnInsert() throws Exception {
        try {
            Class.forName("com.dorlafen.sql.text.TextDriver");
        } catch (ClassNotFoundException e) {
            Assume.assumeTrue("the text driver is not built yet", false);
        }
        c.close();
        url = "jdbc:text:" + tmp.newFolder("text").getPath();
        c = DriverManager.getConnection(url);
        st = c.createStatement();
        begin();
        st.executeUpdate("UPDATE t SET name = 'TWO' WHERE id = 2");
        st.executeUpdate("INSERT INTO t VALUES (4, 'four')");
        c.commit();
        assertEquals("1:one 2:TWO 3:three 4:four", committed());
    }
}
