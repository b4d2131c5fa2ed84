package com.dorlafen.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.parser.ParserFactory;

import java.sql.SQLException;

import org.junit.Test;

/** The JSON operators over a document value as the JSON parser reads it (a JSON column's value). */
public class DocumentPathTest {

    @Test
    public void jsonOperatorsWalkADocumentValue() throws SQLException {
        AbstractNode doc = ParserFactory.parse("{\"db\":{\"host\":\"h1\",\"ports\":[5432,5433]}}", false, false);
        Object db = ExprFactory.evaluate(1101, doc, "db", 0, null);
        assertEquals("h1", ExprFactory.evaluate(1102, db, "host", 0, null));
        assertEquals("5433", String.valueOf(ExprFactory.evaluate(1105, doc, "{db,ports,1}", 0, null)));
        assertNull(ExprFactory.evaluate(1105, doc, "{db,ports,2}", 0, null));
        assertNull(ExprFactory.evaluate(1101, db, "user", 0, null));
        // reading leaves the document as it was
        assertEquals("h1", ExprFactory.evaluate(1106, doc, "{db,host}", 0, null));
    }
}
