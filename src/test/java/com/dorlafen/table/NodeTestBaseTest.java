package com.dorlafen.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.CharSource;
import com.dorlafen.parse.Token;

import java.sql.SQLException;

import org.junit.Test;

public class NodeTestBaseTest {

	private static NodeTestBase scan(final String xml) {
		NodeTestBase scanner = new NodeTestBase(null);
		scanner.setInput(new CharSource() {
			int	pos;

			public int read(char[] buffer, int index, int size) {
				int n = Math.min(Math.min(size, 2), xml.length() - pos);
				if (n <= 0)
					return -1;
				xml.getChars(pos, pos + n, buffer, index);
				pos += n;
				return n;
			}

			public int unread(int size) {
				pos -= size;
				return pos;
			}
		});
		return scanner;
	}

	@Test
	public void declaredEntityIsReadInPlaceAndAttributesNormalized() throws SQLException {
		NodeTestBase s = scan("<a k=\"x\ty&#9;&lt;\">1&e;2</a>");
		assertEquals(NodeTestBase.START_TAG, s.nextToken().symbol);
		assertArrayEquals(new String[] { "k", "x y\t<" }, (String[]) s.nextToken().value);
		assertEquals(NodeTestBase.TAG_CLOSE, s.nextToken().symbol);
		s.defineEntity("e", "<b/>");
		assertEquals("1", s.nextToken().value);
		Token tag = s.nextToken();
		assertEquals(NodeTestBase.START_TAG, tag.symbol);
		assertEquals("b", tag.value);
		assertEquals(NodeTestBase.EMPTY_CLOSE, s.nextToken().symbol);
		assertEquals("2", s.nextToken().value);
		assertEquals(NodeTestBase.END_TAG, s.nextToken().symbol);
		assertEquals(NodeTestBase.EOF, s.nextToken().symbol);
	}

	@Test
	public void attlistTypesAndDefaults() throws SQLException {
		NodeTestBase s = scan("<!DOCTYPE r [<!ATTLIST r ID ID #FIXED 'v' t (a|b) #IMPLIED>]>");
		int[] expected = { NodeTestBase.DOCTYPE_OPEN, NodeTestBase.LBRACKET, NodeTestBase.ATTLIST_OPEN,
				NodeTestBase.NAME, NodeTestBase.ATTR_TYPE, NodeTestBase.FIXED, NodeTestBase.LITERAL,
				NodeTestBase.NAME, NodeTestBase.ENUMERATION, NodeTestBase.IMPLIED, NodeTestBase.DECL_CLOSE,
				NodeTestBase.RBRACKET, NodeTestBase.DECL_CLOSE, NodeTestBase.EOF };
		for (int i = 0; i < expected.length; i++)
			assertEquals("token " + i, expected[i], s.nextToken().symbol);
	}

	@Test
	public void malformedInputRaisesTheSessionError() throws SQLException {
		NodeTestBase s = scan("<a>x<!-- open");
		s.nextToken();
		s.nextToken();
		s.nextToken();
		try {
			s.nextToken();
			fail();
		} catch (SQLException e) {
			assertEquals(0xc0302, e.getErrorCode());
			assertTrue(e.getMessage().startsWith("3 XML syntax error at character "));
			assertTrue(e.getMessage().endsWith(": comment is not closed"));
		}
	}
}
