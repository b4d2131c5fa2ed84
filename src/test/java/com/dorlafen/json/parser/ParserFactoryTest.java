package com.dorlafen.json.parser;

import static org.junit.Assert.*;

import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.ListNode;

import java.sql.SQLException;

import org.junit.Test;

public class ParserFactoryTest {

    @Test
    public void parsesNestedObjectsAndArrays() throws SQLException {
        AbstractNode node = ParserFactory.parse("{\"a\": 1, \"b\": [true, null, 2.5, \"x\"], \"c\": {}}", true, false);
        assertTrue(node instanceof JsonObject);
        JsonObject o = (JsonObject) node;
        assertEquals(1L, ((Number) o.getValue("a")).longValue());
        ListNode b = o.getArray("b");
        assertEquals(4, b.size());
        assertEquals(Boolean.TRUE, b.getAt(0));
        assertNull(b.getAt(1));
        assertEquals(2.5, ((Number) b.getAt(2)).doubleValue(), 0.0);
        assertEquals("x", b.getAt(3));
    }

    @Test
    public void topLevelArrayAndCommentsAreKept() throws SQLException {
        AbstractNode node = ParserFactory.parse("/* c1 */ [1, // c2\n 2]", false, false);
        assertTrue(node instanceof ListNode);
        assertEquals(2, node.size());
        assertNotNull(node.getExtra());
    }

    @Test
    public void syntaxErrorRaisesSQLException() {
        try {
            ParserFactory.parse("{\"a\" 1}", true, false);
            fail("no error");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Syntax error") >= 0);
        }
    }

    @Test
    public void unexpectedCharacterRaisesSQLException() {
        try {
            ParserFactory.parse("[1, #]", true, false);
            fail("no error");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unexpected character") >= 0);
        }
    }

    @Test
    public void parseArrayReadsNumbersAndStrings() throws SQLException {
        Object[] a = ParserFactory.parseArray("[1, \"a\", 3]");
        assertEquals(3, a.length);
        assertEquals(1L, ((Number) a[0]).longValue());
        assertEquals("a", a[1]);
        assertEquals(3L, ((Number) a[2]).longValue());
    }

    @Test
    public void writesParsedTextBackOut() throws SQLException {
        String text = "{\"a\":[1,\"x\\\"y\",true],\"b\":{},\"c\":2.5}";
        AbstractNode node = ParserFactory.parse(text, true, false);
        assertEquals(text, node.toString());
        assertEquals("[1,{\"k\":\"v\"}]", ParserFactory.parse(" [1, {\"k\" : \"v\"}] ", true, false).toString());
        // a null member is written as null, so the text parses back
        assertEquals("{\"a\":[null,false],\"b\":null}", ParserFactory.parse("{\"a\":[null,false],\"b\":null}", true, false).toString());
    }

    @Test
    public void parseStreamDecodesUtf8AndUnicodeEscapes() throws Exception {
        byte[] bytes = "{\"name\": \"caf\u00e9 \\u00e9\\t\"}".getBytes("UTF-8");
        AbstractNode node = ParserFactory.parseStream(new java.io.ByteArrayInputStream(bytes), true, false);
        assertEquals("caf\u00e9 \u00e9\t", ((JsonObject) node).getValue("name"));
    }

    @Test
    public void numbersKeepTheirKindAndPrecision() throws SQLException {
        // parseArray's grammar has a single Number terminal: decimals are numbers there too
        Object[] a = ParserFactory.parseArray("[-12, 1e3, 12345678901234567890, 0.12345678901234567890]");
        assertEquals(Long.valueOf(-12), a[0]);
        assertEquals(Double.valueOf(1000.0), a[1]);
        // too long for a long or a double: kept exactly
        assertEquals(new java.math.BigDecimal("12345678901234567890"), a[2]);
        assertEquals(new java.math.BigDecimal("0.12345678901234567890"), a[3]);
    }

    @Test
    public void deepNestingParsesAndWritesBack() throws SQLException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++)
            text.append("{\"k\":[");
        text.append("null");
        for (int i = 0; i < 300; i++)
            text.append("]}");
        assertEquals(text.toString(), ParserFactory.parse(text.toString(), true, false).toString());
    }

    @Test
    public void unterminatedStringIsAnError() {
        try {
            ParserFactory.parse("{\"a\": \"b}", true, false);
            fail("no error");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unterminated string") >= 0);
        }
    }
}
