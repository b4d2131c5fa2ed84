package com.dorlafen.sql;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.expr.FunctionNode;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenAPITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** CUBE_OF(n): its argument is converted to INTEGER before the call. */
    public static class Cube implements ExtendedFunctionInterface {
        public int getType(String name) {
            return Types.INTEGER;
        }

        public int[] getParameterTypes(String name) {
            return new int[] { Types.INTEGER };
        }

        public Object evaluate(String name, Object[] args) {
            int n = ((Integer) args[0]).intValue();
            return Integer.valueOf(n * n * n);
        }

        public int estimateValueSize(String name) {
            return 11;
        }
    }

    @Test
    public void aRegisteredFunctionIsCalledByItsNameInExpressions() throws SQLException {
        OpenAPI.registerExtendedFunction("cube_of(?)=" + Cube.class.getName());
        // the text '3' reaches the function as the INTEGER 3
        assertEquals(Integer.valueOf(27),
                FunctionNode.create("Cube_Of", new Object[] { "3" }).evaluate(0, null));
    }

    @Test
    public void aClassThatIsNoExtendedFunctionIsRefused() {
        try {
            OpenAPI.registerExtendedFunction("nothing=" + String.class.getName());
            fail("String registered as a function");
        } catch (SQLException e) {
            assertEquals(270336, e.getErrorCode());
        }
        try {
            FunctionNode.create("nothing", new Object[] { "3" }).evaluate(0, null);
            fail("an unregistered function ran");
        } catch (SQLException e) {
            assertEquals("Unsupported function: NOTHING.", e.getMessage());
        }
    }

    @Test
    public void aRegisteredFunctionIsCalledFromSqlOnADbfConnection() throws Exception {
        OpenAPI.registerExtendedFunction("cube_of(?)=" + Cube.class.getName());
        File folder = tmp.newFolder("db");
        Connection c = connect(folder);
        try {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE t (n INT)");
            st.executeUpdate("INSERT INTO t VALUES (2)");
            ResultSet rs = st.executeQuery("SELECT cube_of(n) FROM t");
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1)); // the type Cube.getType says
            rs.next();
            assertEquals(8, rs.getInt(1));
        } finally {
            c.close();
        }
    }
}
