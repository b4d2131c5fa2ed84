package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.parser.ParseAction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatementLexerTest {

	private static List<ParseAction> scan(String sql) throws SQLException {
		StatementLexer lexer = new StatementLexer();
		lexer.setInput(sql);
		List<ParseAction> tokens = new ArrayList<ParseAction>();
		ParseAction token;
		while ((token = lexer.nextToken()).key != SymbolID.EOF)
			tokens.add(token);
		return tokens;
	}

	private static String keys(List<ParseAction> tokens) {
		StringBuffer text = new StringBuffer();
		for (ParseAction token : tokens)
			text.append(token.key).append(token.code != 0 ? ":" + token.code : "").append(' ');
		return text.toString().trim();
	}

	@Test
	public void joinsWordsAndFoldsNot() throws Exception {
		List<ParseAction> tokens = scan("create unique index i on t (a); "
				+ "select a from t left outer join u on a not in (1) and b is not null and c not like 'x'");
		assertEquals("5:1 108 118 108 31 108 32 28 69 108 77 108 58:1001 108 118 108 52 31 106 32 62 108 54 104 62 108 51:1071 105 28",
				keys(tokens));
		assertEquals(Boolean.TRUE, tokens.get(16).value);
		assertEquals(Boolean.TRUE, tokens.get(22).value);
		assertEquals(Boolean.TRUE, tokens.get(26).value);
	}

	@Test
	public void operatorsByPosition() throws Exception {
		// unary minus before an operand joins the number; AND after an infix BETWEEN is its own token
		List<ParseAction> tokens = scan("x - -5 BETWEEN 1 AND 2 AND y >= ?");
		assertEquals("108 41 106 53 106 92 106 62 108 50:1033 110 28", keys(tokens));
		assertEquals(Integer.valueOf(-5), tokens.get(2).value);
		assertEquals(Integer.valueOf(0), tokens.get(10).value);
	}

	/**
	 * [name] after a keyword is a name, also where the keyword looks ahead (SET, ON); after an
	 * operand [ indexes an array. Access writes its stored queries so.
	 */
	@Test
	public void bracketNamesAfterKeywords() throws Exception {
		assertEquals("71 108 79 108 49 106 28 71 108 79 108 35 106 36 49 106 28",
				keys(scan("UPDATE t SET [a b] = 1; UPDATE t SET b[2] = 3")));
		List<ParseAction> tokens = scan("SELECT [t].[a] FROM [t] INNER JOIN [u] ON [t].[id] = [u].[id]");
		assertEquals("69 108 38 108 77 108 58:1003 108 118 108 38 108 49 108 38 108 28", keys(tokens));
		assertEquals("id", tokens.get(15).value);
	}

	/** Access's crosstab text PIVOT ( f(x) FOR c ) AS q reads as the PIVOT with an empty IN list. */
	@Test
	public void crosstabPivotGetsAnEmptyInList() throws Exception {
		assertEquals("69 108 77 108 157 31 108 31 108 32 119 108 52 31 32 32 108 88 108 28",
				keys(scan("SELECT g FROM t PIVOT ( Sum(x) FOR c ) AS q GROUP BY g")));
		assertEquals("69 108 77 108 157 31 108 31 108 32 119 108 52 31 106 32 32 108 28",
				keys(scan("SELECT g FROM t PIVOT (Sum(x) FOR c IN (1)) q")));
	}

	/**
	 * JDBC escapes whose body the grammar's escape forms do not take ({fn f(column)}, {oj join})
	 * read as the body alone; {fn f(?)} stays an escape.
	 */
	@Test
	public void jdbcEscapesReadAsTheirBody() throws Exception {
		assertEquals("69 108 31 108 32 30 33 108 108 31 110 32 34 77 108 58:1001 108 118 108 49 108 28",
				keys(scan("SELECT {fn UCASE(a)}, {fn now(?)} FROM {oj t LEFT OUTER JOIN u ON a = b}")));
	}

	/** LIKE ... ESCAPE 'c' comes out as the escape clause {escape 'c'}. */
	@Test
	public void likeEscapeBecomesEscapeClause() throws Exception {
		List<ParseAction> tokens = scan("a LIKE 'x#%' ESCAPE '#'");
		assertEquals(SymbolID.LCURLY_BRACE, tokens.get(3).key);
		assertEquals(SymbolID.NAME, tokens.get(4).key);
		assertEquals(SymbolID.STRING, tokens.get(5).key);
		assertEquals("#", tokens.get(5).value);
		assertEquals(SymbolID.RCURLY_BRACE, tokens.get(6).key);
		assertEquals(8, tokens.size());
	}

	/** In CREATE INDEX, OF before the index file name is read as AS (the index file slot). */
	@Test
	public void indexFileAfterOf() throws Exception {
		List<ParseAction> tokens = scan("CREATE INDEX \"a\" of \"t\" ON t (a); SELECT a of");
		assertEquals(SymbolID.AS, tokens.get(2).key);
		assertEquals(SymbolID.OF, tokens.get(12).key);
	}

	/** TRIM is the TRIM syntax only with FROM inside its parentheses, else a function name. */
	@Test
	public void trimWithoutFromIsAFunctionName() throws Exception {
		assertEquals(SymbolID.NAME, scan("TRIM(a)").get(0).key);
		assertEquals(SymbolID.TRIM, scan("TRIM(LEADING FROM a)").get(0).key);
		assertEquals(SymbolID.NAME, scan("TRIM(f(x FROM y))").get(0).key);
	}

	/** A comment-only statement, a bracketed name, and AS put before an alias in FROM. */
	@Test
	public void statementSpansAndComments() throws Exception {
		List<ParseAction> tokens = scan("select 1;  -- note\n; select [a b] from t x");
		assertEquals("69 106 28 164 28 69 108 77 108 83 108 28", keys(tokens));
		ParseAction first = tokens.get(2);
		assertEquals("select 1;", "select 1;".substring((int) first.startPos - 1, (int) first.endPos));
		assertEquals("-- note", tokens.get(3).value);
		assertEquals("a b", tokens.get(6).value);
	}

	@Test
	public void unterminatedStringIsSyntaxError() throws Exception {
		try {
			scan("select 'abc");
			fail();
		} catch (SQLException e) {
			assertEquals(172032, e.getErrorCode());
		}
	}
}
