package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueWrapperTest {

    /** A row change as the table sends it: old/new row, the row id as comparable and length. */
    static final class Change extends ValueWrapper {
        final long id;

        Change(long id, Object oldRow, Object newRow) {
            super(oldRow, newRow);
            this.id = id;
        }

        public Object getComparable() {
            return Long.valueOf(id);
        }

        public long getLength() {
            return id;
        }
    }

    @Test
    public void changesOfOneRowAreEqualWhateverTheirValues() {
        Change a = new Change(7, "a", "b");
        Change b = new Change(7, "c", null);
        assertEquals(a, b);
        assertEquals(a, Long.valueOf(7));
        assertEquals(a, Integer.valueOf(7));
        assertNotEquals(a, new Change(8, "a", "b"));
    }

    @Test
    public void temporaryRowIdsAreWithinTheLimit() {
        assertTrue(new Change(-3, null, null).isWithinLimit());
        assertFalse(new Change(5, null, null).isWithinLimit());
    }

    @Test
    public void byteKeysCompareByContent() {
        assertTrue(ValueUtils.equalValues(new byte[] {1, 2}, new byte[] {1, 2}));
        assertFalse(ValueUtils.equalValues(new byte[] {1, 2}, new byte[] {1, 3}));
        assertTrue(ValueUtils.equalValues(null, null));
        assertFalse(ValueUtils.equalValues(null, Long.valueOf(1)));
    }

    @Test
    public void copyValueCopiesArrays() {
        byte[] b = {1, 2, 3};
        Object c = ValueWrapper.copyValue(b);
        assertTrue(c != b);
        assertTrue(ValueUtils.equalValues(b, c));
        Object o = "x";
        assertTrue(ValueWrapper.copyValue(o) == o);
    }

    @Test
    public void indexedRowIsTheChangeOfItsRowId() {
        IndexedRow a = new IndexedRow(12, "old", "new");
        ValueWrapper w = a;
        assertEquals(Long.valueOf(12), w.getComparable());
        assertEquals(12L, w.getLength());
        assertTrue(w.rawValue == a.oldData && w.wrappedValue == a.data);
        assertEquals(a, new IndexedRow(12, null, null));
        assertFalse(a.isWithinLimit());
        assertTrue(new IndexedRow(-2, null, "x").isWithinLimit());
    }
}
