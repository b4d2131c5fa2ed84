package com.dorlafen.connection;

import static org.junit.Assert.*;

import org.junit.Test;

public class QualifiedNameTest {

    @Test
    public void defaultSchemaAndCurrentCatalogAreDropped() {
        QualifiedName n = new QualifiedName("_current_", "DBO", "t", null);
        assertNull(n.getCatalog());
        assertNull(n.getSchema());
        QualifiedName m = new QualifiedName("c", "s", "t", "a");
        assertEquals("a", m.toString());
        assertEquals("\"c/s\".\"it''s\"", QualifiedName.quoteQualified(m, "it's"));
    }

    @Test
    public void schemaMovesIntoListedName() {
        QualifiedName n = new QualifiedName(null, "s", "t", null);
        assertFalse(n.qualifyNameWithSchema(new String[] {"x"}));
        assertTrue(n.qualifyNameWithSchema(new String[] {"x", "t"}));
        assertEquals("s.t", n.getName());
        assertNull(n.getSchema());
    }
}
