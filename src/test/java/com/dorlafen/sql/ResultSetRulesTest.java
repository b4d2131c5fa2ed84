package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.ObjectArrayList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/**
 * The rules BaseResultSet and AbstractResultSet lay down for every buffered result set, seen
 * through an in-memory one: reading a column of the current row, finding a column by name, the
 * forward-only limits and the update buffer of an updatable set.
 */
public class ResultSetRulesTest {

    private static UpdatableResultSet rows(Object[]... data) {
        ColumnMeta id = new ColumnMeta(null, 0, "ID", Types.INTEGER, 0, 10, 0, 10, "ID");
        id.setLabel("ID");
        ColumnMeta name = new ColumnMeta(null, 1, "NAME", Types.VARCHAR, 1, 20, 0, 0, "NAME");
        name.setLabel("NAME");
        ColumnMeta note = new ColumnMeta(null, 2, "NOTE", Types.VARCHAR, 1, 20, 0, 0, "NOTE");
        note.setLabel("NOTE");
        ObjectArrayList list = new ObjectArrayList(4);
        for (Object[] row : data)
            list.add(row);
        return new UpdatableResultSet("C", new ColumnMeta[] { id, name, note }, list);
    }

    private static void fails(int code, Block b) {
        try {
            b.run();
            fail("expected error " + code);
        } catch (SQLException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    interface Block {
        void run() throws SQLException;
    }

    @Test
    public void shortRowReadsNullAndOutOfRangeIndexFails() throws SQLException {
        final UpdatableResultSet rs = rows(new Object[] { Integer.valueOf(1), null });
        fails(139264, new Block() { // no current row yet
            public void run() throws SQLException { rs.getString(1); }
        });
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("ID"));
        assertFalse(rs.wasNull());
        assertNull(rs.getString(2));
        assertTrue(rs.wasNull());
        // the row holds 2 values, the set declares 3 columns: the missing one reads as null
        assertNull(rs.getObject(3));
        fails(217346, new Block() {
            public void run() throws SQLException { rs.getString(4); }
        });
        fails(217346, new Block() {
            public void run() throws SQLException { rs.getString(0); }
        });
    }

    @Test
    public void columnNamesAreFoundAlsoWithOuterBlanks() throws SQLException {
        final UpdatableResultSet rs = rows(new Object[] { Integer.valueOf(1), "a", "x" });
        assertEquals(2, rs.findColumn("NAME"));
        assertEquals(2, rs.findColumn(" NAME "));
        fails(213249, new Block() {
            public void run() throws SQLException { rs.findColumn("NOPE"); }
        });
        rs.close();
        fails(147456, new Block() {
            public void run() throws SQLException { rs.findColumn("NAME"); }
        });
    }

    @Test
    public void forwardOnlySetMovesOnlyForward() throws SQLException {
        final UpdatableResultSet rs = rows(new Object[] { Integer.valueOf(1), "a", null },
                new Object[] { Integer.valueOf(2), "b", null });
        rs.setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
        rs.beforeFirst(); // already there: allowed
        assertTrue(rs.next());
        fails(139264, new Block() {
            public void run() throws SQLException { rs.previous(); }
        });
        fails(139264, new Block() {
            public void run() throws SQLException { rs.beforeFirst(); }
        });
        fails(139299, new Block() {
            public void run() throws SQLException { rs.setFetchDirection(ResultSet.FETCH_REVERSE); }
        });
        assertTrue(rs.next());
        assertEquals("b", rs.getString(2));
        assertFalse(rs.next());
    }

    @Test
    public void updateBufferKeepsChangesUntilCancelledOrApplied() throws SQLException {
        final UpdatableResultSet rs = rows(new Object[] { Integer.valueOf(1), "a", "x" });
        assertTrue(rs.next());
        rs.updateString(2, "changed");
        rs.cancelRowUpdates();
        rs.updateRow(); // nothing pending any more
        assertEquals("a", rs.getString(2));
        rs.updateString("NAME", "b");
        rs.updateRow();
        assertEquals("b", rs.getString(2));
        try {
            rs.updateObject(5, "z");
            fail();
        } catch (SQLException e) {
            assertEquals(217346, e.getErrorCode());
            assertEquals("An incorrect columnIndex:5.", e.getMessage());
        }
        rs.moveToInsertRow();
        fails(139264, new Block() {
            public void run() throws SQLException { rs.cancelRowUpdates(); }
        });
        rs.moveToCurrentRow();
        assertEquals("b", rs.getString(2));
    }
}
