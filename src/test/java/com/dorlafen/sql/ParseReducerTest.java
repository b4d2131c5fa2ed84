package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseAction;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.util.BitSet;

import org.junit.Test;

/**
 * The SQL parser through the grammar's own actions (ParseReducer): statements come out as the
 * objects BaseConnection.dispatchStatement takes.
 */
public class ParseReducerTest {

	static class Conn extends ConnectionCore {
		Conn() throws SQLException {
			super(new Session(0, "/tmp", null, "jdbc:x:/tmp"), null);
		}
	}

	/** Records every production reduced and checks the symbol each action returns. */
	static class Recording extends ParserImpl {
		final BitSet	reduced	= new BitSet();

		Recording() throws SQLException {
			super(new Conn());
		}

		protected ParseNode reduce(int action, LrParser parser, ObjectStack stack, int top)
				throws Exception {
			ParseNode node = super.reduce(action, parser, stack, top);
			reduced.set(action);
			assertEquals("production " + action, SqlParseTables.productions()[action][0],
					((ParseAction) node).key);
			return node;
		}
	}

	private static DdlStatement parseOne(ParserImpl p, String sql) throws Exception {
		p.parse(sql);
		ParsedCatalog result = (ParsedCatalog) p.getParseResult().value;
		assertEquals(1, result.statements.size());
		DdlStatement st = (DdlStatement) result.statements.get(0);
		assertEquals(sql + ";", st.objectName);
		return st;
	}

	private static String name(Object o) {
		return ((QualifiedName) o).getName();
	}

	@Test
	public void statementsComeOutWithTheirParts() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		InsertStatementNode ins = (InsertStatementNode) parseOne(p, "INSERT INTO t (a, b) VALUES (1, 'x')");
		assertEquals(68, ins.type);
		assertEquals("t", ins.value.getName());
		assertEquals(2, ins.columns.size());

		UpdateStatement upd = (UpdateStatement) parseOne(p, "UPDATE t SET a = 2 WHERE b = 'x'");
		assertEquals(71, upd.type);
		assertEquals("t", name(upd.values.get(0)));
		assertEquals(1, upd.assignments.size());
		assertEquals(1, upd.indexes.size());

		ValueNode del = (ValueNode) parseOne(p, "DELETE FROM t WHERE a = 3");
		assertEquals(72, del.type);
		assertEquals("t", del.value.getName());
		assertEquals(1, del.target.size());

		CreateTableCommand ct = (CreateTableCommand) parseOne(p,
				"CREATE TABLE t2 (id INTEGER NOT NULL, name VARCHAR(20), PRIMARY KEY (id))");
		assertEquals(2, ct.type);
		assertEquals("t2", ct.name.getName());
		assertEquals(2, ct.columnList.size());
		DataType id = (DataType) ct.columnList.get(0);
		assertEquals("id", id.getColumnName());
		assertEquals(4, id.getSqlType());
		assertEquals(0, id.getNullable());
		assertEquals(20, ((DataType) ct.columnList.get(1)).getPrecision());
		assertEquals(1, ct.constraintList.size());

		ResultBase drop = (ResultBase) parseOne(p, "DROP TABLE IF EXISTS t2");
		assertEquals(27, drop.type);
		assertTrue(drop.ifExists != null); // what dispatchStatement reads as IF EXISTS
		assertEquals("t2", drop.name.getName());
		assertNull(((ResultBase) parseOne(p, "DROP TABLE t2")).ifExists);

		SourceDescriptor copy = (SourceDescriptor) parseOne(p, "COPY TABLE IF NOT EXISTS b FROM a");
		assertEquals(12, copy.type);
		assertEquals("b", copy.name.getName());
		assertEquals("a", copy.source.getName());

		NamedValue rollback = (NamedValue) parseOne(p, "ROLLBACK TO SAVEPOINT s1");
		assertEquals(152, rollback.type);
		assertEquals("ROLLBACK", rollback.typeName());
	}

	/**
	 * A SELECT's clauses land in the fields the query compiler reads them from: buffer = FROM,
	 * orderBy = WHERE terms, having = GROUP BY, limit = HAVING terms, offset = ORDER BY, values =
	 * LIMIT/OFFSET, target = DISTINCT, where = TOP, tables = INTO variables.
	 */
	@Test
	public void selectClausesLandInTheirFields() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		SelectStatement sel = (SelectStatement) parseOne(p, "SELECT DISTINCT TOP 5 a, b INTO x FROM t, u"
				+ " WHERE a > 1 AND b < 2 AND c = 3 GROUP BY a, b HAVING count(*) > 1 ORDER BY a DESC LIMIT 10 OFFSET 2");
		assertEquals(2, sel.buffer.size());
		assertEquals(3, sel.orderBy.size());
		assertEquals(2, sel.having.size());
		assertEquals(1, sel.limit.size());
		assertEquals(1, sel.offset.size());
		assertTrue(sel.values != null && sel.target != null && sel.where != null);
		assertEquals(1, sel.tables.size());
		assertEquals(69, sel.type);
		assertEquals("t", name(sel.buffer.get(0)));
		assertEquals(2, sel.columns.size());
		SelectStatement plain = (SelectStatement) parseOne(p, "SELECT a FROM t");
		assertEquals(0, plain.orderBy.size());
		assertNull(plain.having);
		assertNull(plain.limit);
		assertNull(plain.values);
	}

	/** FETCH before OFFSET: both clauses are kept, as in the other order. */
	@Test
	public void fetchBeforeOffsetKeepsBothClauses() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		SelectStatement sel = (SelectStatement) parseOne(p, "SELECT a FROM t FETCH FIRST 2 ROWS ONLY OFFSET 1 ROWS");
		assertTrue(sel.values[0] != null && sel.values[1] != null);
	}

	/** Index keys carry their consumers' flags (Access, NTX, IDX): 2 unique, 4 primary key. */
	@Test
	public void indexKeyFlagsAreTheConsumersCodes() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		IndexStatement st = (IndexStatement) parseOne(p,
				"CREATE INDEX a, b, c ON t (a UNIQUE, b PRIMARY KEY DESC, c)");
		assertEquals(2, ((ColumnDef) st.indexColumns.get(0)).getFlags());
		assertEquals(4, ((ColumnDef) st.indexColumns.get(1)).getFlags());
		assertTrue(((ColumnDef) st.indexColumns.get(1)).descending[0]);
		assertEquals(1, ((ColumnDef) st.indexColumns.get(2)).getFlags());
	}

	/**
	 * One name over several plain keys becomes one composite key (texts joined with '+', the
	 * name and kind of the first); a key with a filter keeps them apart, so the names fall short.
	 */
	@Test
	public void oneNameOverPlainKeysMakesACompositeKey() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		IndexStatement st = (IndexStatement) parseOne(p, "CREATE INDEX ab ON t (a UNIQUE, b UNIQUE DESC)");
		assertEquals(1, st.indexColumns.size());
		ColumnDef key = (ColumnDef) st.indexColumns.get(0);
		assertEquals("ab", key.getName());
		assertEquals(2, key.getFlags());
		assertEquals("a+b", key.expression);
		assertEquals(2, ((Object[]) key.getExpression()).length);
		assertEquals("[false, true]", java.util.Arrays.toString(key.descending));
		try {
			parseOne(p, "CREATE INDEX ab ON t (a FOR a > 1, b)");
			fail();
		} catch (SQLException e) {
			assertEquals(270336, e.getErrorCode());
		}
	}

	/** The parse result counts the text's '?' markers (a prepared statement's parameter count). */
	@Test
	public void parameterMarkersAreCounted() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		parseOne(p, "UPDATE t SET a = ?, b = ? WHERE c IN (SELECT d FROM u WHERE e = ?)");
		assertEquals(3, ((ParsedCatalog) p.getParseResult().value).type);
		parseOne(p, "SELECT 1");
		assertEquals(0, ((ParsedCatalog) p.getParseResult().value).type);
	}

	@Test
	public void unionInParenthesesKeepsBothSides() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		SelectStatement sel = (SelectStatement) parseOne(p,
				"SELECT a FROM t UNION SELECT b FROM u UNION (SELECT c FROM v UNION SELECT d FROM w)");
		ObjectArrayList rows = new ObjectArrayList();
		sel.writeTo(rows);
		StringBuilder tables = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			if ("TABLE".equals(row[1]))
				tables.append(row[2]).append(' ');
		}
		assertEquals("t u v w ", tables.toString());
	}

	@Test
	public void corpusReducesEveryProductionThroughTheActions() throws Exception {
		Recording p = new Recording();
		for (int i = 0; i < SqlGrammarTest.CORPUS.length; i++)
			p.parse(SqlGrammarTest.CORPUS[i]);
		assertEquals(SqlParseTables.productions().length, p.reduced.nextClearBit(0));
	}

	/** Every statement of the corpus describes itself (EXPLAIN, INFORMATION_PARSER.SQL rows). */
	@Test
	public void corpusStatementsDescribeThemselves() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		int described = 0;
		for (int i = 0; i < SqlGrammarTest.CORPUS.length; i++) {
			p.parse(SqlGrammarTest.CORPUS[i]);
			ObjectArrayList statements = ((ParsedCatalog) p.getParseResult().value).statements;
			for (int j = 0; j < statements.size(); j++) {
				DdlStatement st = (DdlStatement) statements.get(j);
				ObjectArrayList rows = new ObjectArrayList();
				st.writeTo(rows);
				if (rows.size() > 0) {
					assertEquals(SqlGrammarTest.CORPUS[i], st.typeName(), ((Object[]) rows.get(0))[0]);
					described++;
				}
			}
		}
		assertTrue(described > 100);
	}

	@Test
	public void syntaxErrorIsTheEnginesSQLException() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		try {
			p.parse("SELEC a FROM t");
			fail();
		} catch (SQLException e) {
			assertEquals(172032, e.getErrorCode());
		}
		assertNull(p.getParseResult());
	}

	/** WHERE/HAVING/ON take a boolean or a value whose type is known only when bound (a column). */
	@Test
	public void conditionThatIsNoBooleanIsRejected() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		try {
			p.parse("DELETE FROM t WHERE 1 + 2");
			fail();
		} catch (SQLException e) {
			assertEquals(270336, e.getErrorCode());
		}
		assertEquals(72, parseOne(p, "DELETE FROM t WHERE a").type);
	}

	@Test
	public void expressionParserReadsOneExpression() throws Exception {
		Object expr = ExpressionParser.parse(2, "UPPER(NAME)+STR(ID,5)", 96, null);
		assertEquals(OperatorExpr.class, expr.getClass());
		// a dBase FOR condition: "A" is a string; in the SQL form a quoted name
		assertEquals("A", ((OperatorExpr) ExpressionParser.parse(2, "CODE = \"A\"", 96, null)).right);
		assertEquals(com.dorlafen.expr.Constant.class,
				((OperatorExpr) ExpressionParser.parse(1, "CODE = \"A\"", 96, null)).right.getClass());
		try {
			ExpressionParser.parse(1, "a FROM t", 96, null);
			fail();
		} catch (SQLException e) {
			assertEquals(172032, e.getErrorCode());
		}
	}

	@Test
	public void subQueriesGoToTheirLevel() throws Exception {
		ParserImpl p = new ParserImpl(new Conn());
		DdlStatement st = parseOne(p, "SELECT x.a FROM (SELECT a FROM t WHERE a IN (SELECT b FROM u)) x"
				+ " WHERE x.a IN (SELECT d FROM v) ORDER BY (SELECT 1 FROM z)");
		assertEquals(3, st.children.length);
		assertEquals(1, st.children[0].statement.children.length);
		assertEquals("(SELECT b FROM u)", st.children[0].statement.children[0].statement.objectName);
		assertEquals("(SELECT 1 FROM z)", st.children[2].statement.objectName);
		assertNull(parseOne(p, "SELECT 1").children);
	}
}
