package com.dorlafen.xpath;

import static org.junit.Assert.*;

import com.dorlafen.xml.BaseExpr;
import java.sql.SQLException;
import org.junit.Test;

public class XPathParseTest {

	@Test
	public void absolutePathGivesMarkedSteps() throws SQLException {
		BaseExpr[] steps = XPathSupport.parseNodes("/store//book[2]/@id");
		assertEquals(3, steps.length);
		assertEquals(31, ((OpExpr) steps[0]).opCode);
		assertEquals(32, ((OpExpr) steps[1]).opCode);
		assertTrue(((OpExpr) steps[1]).operand instanceof CompositeNode);
		assertTrue(((OpExpr) steps[2]).isAlwaysTrue());
	}

	@Test
	public void syntaxErrorIsInvalidXpath() {
		try {
			XPathSupport.parseNodes("a[");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid xpath"));
		}
	}
}
