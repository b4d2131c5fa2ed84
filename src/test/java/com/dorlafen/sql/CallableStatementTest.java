package com.dorlafen.sql;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CALL through a CallableStatement: on a DBF connection a stored view is the procedure it calls;
 * an unknown name and a CALL through a plain Statement are refused.
 */
public class CallableStatementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void callRunsAStoredView() throws Exception {
        File folder = tmp.newFolder("db");
        Connection c = connect(folder);
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE t (n INT, s VARCHAR(10))");
            st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
            st.executeUpdate("INSERT INTO t VALUES (2, 'two')");
            st.executeUpdate("CREATE VIEW big AS SELECT s FROM t WHERE n > 1");
            CallableStatement cs = c.prepareCall("{call big}");
            ResultSet rs = cs.executeQuery();
            assertTrue(rs.next());
            assertEquals("two", rs.getString(1));
            assertFalse(rs.next());
            try {
                c.prepareCall("{call nothing}");
                fail("called a procedure that does not exist");
            } catch (SQLException e) {
                assertEquals(212992, e.getErrorCode());
            }
            try {
                st.executeQuery("{call big}");
                fail("called a procedure through a plain Statement");
            } catch (SQLException e) {
                assertEquals(270337, e.getErrorCode());
            }
        } finally {
            c.close();
        }
    }
}
