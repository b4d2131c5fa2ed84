package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A table's index list (RowBuffer): names to ids, ids to index objects, pseudo columns. */
public class IndexRegistryTest {

    @Test
    public void firstRegistrationCreatesTheList() {
        Object index = new Object();
        RowBuffer list = IndexRegistry.register(null, "BYNAME", index);
        int id = list.indexOf("byname"); // names match regardless of case
        assertEquals(0, id);
        assertSame(index, list.getIndex(id));
        assertSame(list, IndexRegistry.register(list, "BYAGE", new Object()));
        assertEquals(1, list.findIndex("BYAGE"));
    }

    @Test
    public void pseudoColumnsHaveNegativeIdsAndNoIndex() {
        RowBuffer list = new RowBuffer();
        list.addPseudoColumn("RECNO()", -2);
        list.addPseudoColumn("__rowid__", -1);
        assertEquals(-2, list.findIndex("recno()"));
        assertEquals(-1, list.indexOf("__ROWID__"));
        assertNull(list.getIndex(-1));
        assertEquals(Integer.MIN_VALUE, list.indexOf("missing"));
        assertNull(list.getIndex(Integer.MIN_VALUE));
    }
}
