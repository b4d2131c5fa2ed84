package com.dorlafen.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SchemaRegistryLikeTest {

    @Test
    public void wildcardPatternsMatchThroughIlike() throws Exception {
        assertTrue(SchemaRegistry.matchesLike("Orders2024", "orders*"));
        assertTrue(SchemaRegistry.matchesLike("T1", "t?"));
        assertFalse(SchemaRegistry.matchesLike("T12", "t?"));
        assertTrue(SchemaRegistry.matchesLike("a%b", "a%b"));
        assertFalse(SchemaRegistry.matchesLike("axb", "a%b"));
        assertFalse(SchemaRegistry.matchesLike("axb", "a_b"));
    }
}
