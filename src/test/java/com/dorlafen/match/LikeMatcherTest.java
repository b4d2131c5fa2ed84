package com.dorlafen.match;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Metadata name patterns: no pattern or a lone % matches all; otherwise LIKE, ignoring case. */
public class LikeMatcherTest {

	@Test
	public void metadataPatternsIgnoreCase() {
		assertTrue(LikeMatcher.nameMatches("Orders", null));
		assertTrue(LikeMatcher.nameMatches("Orders", "%"));
		assertTrue(LikeMatcher.nameMatches("Orders", "ORD_R%"));
		assertFalse(LikeMatcher.nameMatches("Orders", "ord"));
		assertFalse(LikeMatcher.nameMatches("Order_Lines", "order\\_lines"));
	}
}
