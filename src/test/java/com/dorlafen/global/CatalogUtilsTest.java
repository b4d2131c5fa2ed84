package com.dorlafen.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogUtilsTest {

    @Test
    public void unchangedValuesAndRowsAreEqual() {
        assertTrue(CatalogUtils.valueEquals("a", "a", false, null));
        assertFalse(CatalogUtils.valueEquals("a", "b", false, null));
        assertTrue(CatalogUtils.rowEquals(new Object[] {"a", Long.valueOf(1)}, new Object[] {"a", Long.valueOf(1)}, false));
        assertFalse(CatalogUtils.rowEquals(new Object[] {"a", Long.valueOf(1)}, new Object[] {"a", Long.valueOf(2)}, false));
    }
}
