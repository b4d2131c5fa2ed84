package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/**
 * A concatenation shows the rows of its first result and then those of its second, as one
 * read-only result.
 */
public class ConcatenatedResultSetTest {

    private static UpdatableResultSet rows(String... names) {
        ColumnMeta name = new ColumnMeta(null, 0, "NAME", Types.VARCHAR, 1, 20, 0, 0, "NAME");
        name.setLabel("NAME");
        ObjectArrayList list = new ObjectArrayList(4);
        for (String n : names)
            list.add(new Object[] { n });
        return new UpdatableResultSet(new ColumnMeta[] { name }, list, "UTF-8");
    }

    @Test
    public void rowsOfBothInputsFollowEachOther() throws SQLException {
        ConcatenatedResultSet rs = new ConcatenatedResultSet(rows("a", "b", "c"), rows("d", "e"));
        StringBuilder seen = new StringBuilder();
        while (rs.next())
            seen.append(rs.getString("NAME"));
        assertEquals("abcde", seen.toString());
        assertTrue(rs.isAfterLast());
        assertEquals(5, rs.getRowCount(true));
        // row 4 is the first row of the second input
        assertTrue(rs.absolute(4));
        assertEquals("d", rs.getString(1));
        assertTrue(rs.absolute(-1));
        assertEquals("e", rs.getString(1));
        assertTrue(rs.isLast());
        assertTrue(rs.previous());
        assertEquals("d", rs.getString(1));
        assertFalse(rs.absolute(9));
        assertTrue(rs.isAfterLast());
    }

    @Test
    public void concatenationIsReadOnly() throws SQLException {
        ConcatenatedResultSet rs = new ConcatenatedResultSet(rows("a"), rows("b"));
        assertTrue(rs.next());
        try {
            rs.getCursorName();
            fail();
        } catch (SQLException e) {
            assertEquals(393216, e.getErrorCode());
        }
        try {
            rs.deleteRow();
            fail();
        } catch (SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
        assertFalse(rs.rowUpdated());
    }
}
