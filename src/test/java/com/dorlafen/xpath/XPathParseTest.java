package com.dorlafen.xpath;

import static org.junit.Assert.*;

import com.dorlafen.xml.BaseExpr;
import java.sql.SQLException;
import org.junit.Test;

public class XPathParseTest {

	@Test
	public void absolutePathGivesSteps() throws SQLException {
		BaseExpr[] steps = XPathSupport.parseNodes("/store//book[2]/@id");
		assertEquals(3, steps.length);
		assertEquals("/store", steps[0].explain(false));
		assertEquals(32, ((OpExpr) steps[1]).opCode);
		assertTrue(((OpExpr) steps[1]).operand instanceof CompositeNode);
		assertTrue(XPathSupport.isLastTrue(steps));
		assertEquals(31, ((OpExpr) XPathSupport.parseNodes("/")[0]).opCode);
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

	@Test
	public void wildcardStepIsKept() throws SQLException {
		BaseExpr[] steps = XPathSupport.parseNodes("/a/*");
		assertEquals(2, steps.length);
		assertEquals("*", steps[1].explain(false));
		// kind tests: text() and node(); a name before '(' is an unsupported function call
		assertEquals("text()", XPathSupport.parseNodes("a/text ( )")[1].explain(false));
		assertEquals("node()", XPathSupport.parseNodes("a/node()")[1].explain(false));
		try {
			XPathSupport.parseNodes("a/count()");
			fail();
		} catch (SQLException e) {
			assertEquals(787202, e.getErrorCode());
		}
	}

	@Test
	public void variableReferenceIsNotSupported() {
		try {
			XPathSupport.parseNodes("book[@id = $id]/title");
			fail();
		} catch (SQLException e) {
			assertEquals(787202, e.getErrorCode());
			assertEquals("Variable $id doesn't be supported now", e.getMessage());
		}
	}

	@Test
	public void operatorsEvaluateThroughApplyOperator() throws SQLException {
		ParseOptions options = new ParseOptions(null, 0, false);
		assertEquals(7L, ((Number) XPathSupport.parseNodes("1 + 2 * 3")[0].evaluate(null, options)).longValue());
		assertEquals(Boolean.TRUE, XPathSupport.parseNodes("'b' = 'b'")[0].evaluate(null, options));
		assertEquals(Boolean.FALSE, XPathSupport.parseNodes("'a' = 'b'")[0].evaluate(null, options));
	}

	@Test
	public void rangeGivesIntegerSequence() throws SQLException {
		ParseOptions options = new ParseOptions(null, 0, false);
		com.dorlafen.global.ObjectList range = (com.dorlafen.global.ObjectList) XPathSupport.parseNodes("2 to 1 + 3")[0].evaluate(null, options);
		assertEquals(33, range.getTypeCode());
		assertEquals(4L, range.getItem(2));
		assertSame(com.dorlafen.global.Sentinels.END, range.getItem(3));
		assertNull(XPathSupport.parseNodes("3 to 2")[0].evaluate(null, options));
		// a general comparison holds when one member of the sequence compares true
		assertEquals(Boolean.TRUE, XPathSupport.parseNodes("(1 to 3) = 2")[0].evaluate(null, options));
		assertEquals(Boolean.FALSE, XPathSupport.parseNodes("(1 to 3) = 5")[0].evaluate(null, options));
	}

	@Test
	public void aCommaSequenceComparesMemberByMember() throws SQLException {
		ParseOptions options = new ParseOptions(null, 0, false);
		assertEquals(Boolean.TRUE, XPathSupport.parseNodes("2 = (1, 2)")[0].evaluate(null, options));
		assertEquals(Boolean.FALSE, XPathSupport.parseNodes("(1, 2) = (3, 4)")[0].evaluate(null, options));
		// a range inside a sequence gives its members in place
		com.dorlafen.global.ObjectList items = (com.dorlafen.global.ObjectList) XPathSupport.parseNodes("(1 to 2, 5)")[0].evaluate(null, options);
		assertEquals(33, items.getTypeCode());
		assertEquals(5L, items.getItem(2));
		assertSame(com.dorlafen.global.Sentinels.END, items.getItem(3));
	}

	@Test
	public void literalsValueComparisonsAndUnaryMinus() throws SQLException {
		ParseOptions options = new ParseOptions(null, 0, false);
		assertEquals(new java.math.BigDecimal("1.5"), XPathSupport.parseNodes("1.5")[0].evaluate(null, options));
		assertEquals(150.0, ((Number) XPathSupport.parseNodes("1.5e2")[0].evaluate(null, options)).doubleValue(), 0);
		assertEquals(-3L, ((Number) XPathSupport.parseNodes("-(1 + 2)")[0].evaluate(null, options)).longValue());
		assertEquals(Boolean.TRUE, XPathSupport.parseNodes("2 gt 1 and 1 le 1")[0].evaluate(null, options));
		assertEquals(Boolean.FALSE, XPathSupport.parseNodes("'a' ne 'a' or 2 lt 1")[0].evaluate(null, options));
		assertEquals(4L, ((Number) XPathSupport.parseNodes("ordered { 2 * 2 }")[0].evaluate(null, options)).longValue());
	}
}
