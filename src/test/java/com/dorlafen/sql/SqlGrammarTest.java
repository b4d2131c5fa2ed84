package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.ObjectStack;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseAction;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.parser.ParserContext;

import java.sql.SQLException;
import java.util.BitSet;

import org.junit.Test;

/**
 * The SQL grammar's tables (SqlParseTables) and lexer (StatementLexer) on the LR runtime: a corpus
 * that reduces every production, each reduction checked against the production table, and syntax
 * errors raised as the engine's SQLException.
 */
public class SqlGrammarTest {

	static final String[] CORPUS = {
			"SELECT 1",
			"SELECT a, b AS c, d e, *, t.* FROM t",
			"EXPLAIN SELECT DISTINCT TOP 5 a FROM t WHERE a > 1 AND b < 2 OR NOT c = 3",
			"SELECT DISTINCTROW TOP 10 PERCENT a INTO x, y FROM t GROUP BY a, b WITH ROLLUP HAVING count(*) > 1 ORDER BY a, b ASC, c DESC",
			"SELECT a INTO OUTFILE 'out.csv' FROM t ORDER BY a LIMIT 10",
			"SELECT a FROM t LIMIT 5 OFFSET 10 FOR UPDATE",
			"SELECT a FROM t OFFSET 3",
			"SELECT a FROM t FETCH FIRST 5 ROWS ONLY",
			"SELECT a FROM t OFFSET 2 ROWS FETCH NEXT ? ROWS ONLY",
			"SELECT a FROM t LIMIT ?",
			"SELECT a FROM t UNION SELECT b FROM u UNION ALL SELECT c FROM v",
			"SELECT a FROM t UNION SELECT b FROM u ALL UNION SELECT c FROM v",
			"SELECT 1 UNION SELECT 2 UNION (SELECT 3 UNION SELECT 4)",
			"SELECT a FROM t UNION SELECT b FROM u ALL EXCEPT (SELECT b FROM u MINUS SELECT c FROM w)",
			"SELECT a FROM t1 INNER JOIN t2 ON t1.a = t2.a LEFT OUTER JOIN t3 USING (a, b) NATURAL JOIN t4 CROSS JOIN t5",
			"SELECT a FROM (t1 RIGHT JOIN t2 ON t1.x = t2.y) AS q, (SELECT 1) AS s, f(1, 2) AS g",
			"SELECT a FROM (VALUES (1, 2), (3, 4)) AS v (a, b)",
			"SELECT a FROM db.sch.tab, sch.tab, 'file.dbf'",
			"SELECT * FROM t PIVOT (sum (amount) FOR m IN (1 AS x, 2 AS y, 3 AS z)) p",
			"SELECT * FROM t PIVOT (sum (amount) FOR m IN ()) p",
			"SELECT [g] FROM [t] PIVOT ( Sum([x]) FOR [c] ) AS [q] GROUP BY [g]",
			"SELECT {fn UCASE(a)}, {fn CONCAT(a, b)} FROM {oj t LEFT OUTER JOIN u ON t.a = u.a}",
			"UPDATE [t] SET [t].[a] = 1 WHERE [t].[b] IN (SELECT [u].[b] FROM [u] ORDER BY [u].[b])",
			"SELECT * FROM t UNPIVOT (v FOR m IN (a, b)) u",
			"SELECT a FROM t START WITH a = 1 CONNECT BY PRIOR id = parent",
			"SELECT a FROM t START WITH a = 1 CONNECT BY NOCYCLE id = PRIOR parent",
			"SELECT a FROM t CONNECT BY PRIOR id = parent",
			"SELECT a FROM t CONNECT BY id = PRIOR parent",
			"SELECT 1 + 2 - 3 * 4 / 5 % 6 || 'x' $ 'y' ^ 2, -a, +b, ~c, 1.5, 2e3, -7, 0x1F, 'it''s', NULL, TRUE, ?, (1, 2), (1), [1, 2], [1][2]",
			"SELECT a == b, a <> b, a & b, a | b, a -> 'k', a #> '{x}', a[1], x IS NULL, y IS NOT NULL",
			"SELECT a IN (1, 2), a NOT IN (SELECT b FROM u), a IN (), a NOT IN (), a LIKE 'x%', a NOT ILIKE 'y' {escape '\\'}",
			"SELECT a BETWEEN 1 AND 2, a NOT BETWEEN 1 + 1 AND 3 AND b = 1, BETWEEN (a, 1, 2)",
			"SELECT EXISTS (SELECT 1), NOT EXISTS (SELECT 2), a = ALL (SELECT b FROM u), a = ANY (SELECT b FROM u), a = SOME (SELECT 3)",
			"SELECT now(), count(*), group_concat(a ORDER BY b SEPARATOR ','), count(DISTINCT a), sum(a), substring(a FROM 1 FOR 2), extract(year FROM d), f(a FROM b c)",
			"SELECT CAST(a AS INT), CAST(a AS VARCHAR(10)), CAST(a AS DECIMAL(10, 2)), VALUES(c), TRIM('x' FROM a), TRIM(LEADING FROM a), TRIM(BOTH 'x' FROM a)",
			"SELECT {d '2020-01-01'}, {fn ?}, {fn now(?)}, {fn upper('x')}, {v (a || b)}, #2020-01-01#",
			"SELECT a comment, b cache, c value, d cycle, e increment, f minvalue, g maxvalue, h restart, i read, j write, k only, l uncommitted, m committed, n repeatable, o serializable, p percent, q nosql",
			"WITH q AS (SELECT 1), r (x, y) AS (SELECT 1, 2) SELECT * FROM q",
			"INSERT INTO t VALUES (1, 'a'), (2, 'b')",
			"INSERT INTO t (a, b) SELECT a, b FROM u",
			"INSERT INTO t ?",
			"INSERT INTO t (a) VALUES (?)",
			"WITH q AS (SELECT 1) INSERT INTO t SELECT * FROM q",
			"UPDATE t SET a = 1, b[2] = 2, c -> 'k' = 3, (d, e) = (SELECT 1, 2) WHERE a > 0",
			"UPDATE t x, u AS y, v {v 'w'} SET x.a = y.b",
			"WITH q AS (SELECT 1) UPDATE t SET a = 1",
			"DELETE FROM t WHERE a = 1",
			"DELETE FROM t AS x",
			"WITH q AS (SELECT 1) DELETE FROM t",
			"CREATE TABLE t (a INT NOT NULL, b VARCHAR(10) DEFAULT 'x' UNIQUE, c DECIMAL(10, 2) NULL, d INT AUTOINCREMENT, e CLOB COMMENT 'note', f INT[], g INT[3], h OTHER(utf8), i TIMESTAMP('x'), j OTHER(utf8, 20) ROW, k INT NOSQL ROW, PRIMARY KEY (a), CONSTRAINT pk PRIMARY KEY (a, b))",
			"CREATE TABLE IF NOT EXISTS t (a INT, UNIQUE (a), CONSTRAINT u1 UNIQUE (a), CONSTRAINT c1 CHECK ON (a > 0), CONSTRAINT f1 FOREIGN KEY (a) REFERENCES p (id) ON DELETE CASCADE ON UPDATE SET NULL, CONSTRAINT f2 FOREIGN KEY (a) REFERENCES p (id))",
			"CREATE TEMPORARY TABLE t (a INT) ROLLUP",
			"CREATE TABLE t (a INT) (1, 2)",
			"CREATE TABLE t (a INT) COMMENT",
			"CREATE TABLE t (a INT) NoSQL",
			"CREATE TABLE t (a INT) CUBE",
			"CREATE TABLE t AS SELECT * FROM u",
			"CREATE TABLE t AS ?",
			"CREATE VIEW v AS SELECT 1",
			"CREATE VIEW v (a, b) AS SELECT 1, 2",
			"CREATE OR REPLACE VIEW v AS SELECT 1",
			"CREATE OR REPLACE VIEW v (a) AS SELECT 1",
			"WITH q AS (SELECT 1) CREATE VIEW v AS SELECT * FROM q",
			"CREATE UNIQUE INDEX IF NOT EXISTS i1 (1), i2 (2), i3 AS idx ON t (a PRIMARY KEY UNIQUE DESC FOR a > 1, b ASC, c)",
			"CREATE INDEX i3, i4, i5 (2) ON t (a + 1, b, c)",
			"DROP INDEX IF EXISTS FOR a, b i ON t",
			"DROP INDEX i ON t",
			"REINDEX ON t",
			"REINDEX a, b ON t",
			"CREATE CATALOG IF NOT EXISTS dir/sub",
			"CREATE DATABASE db",
			"CREATE DATABASE IF NOT EXISTS db ?",
			"CREATE SEQUENCE IF NOT EXISTS s AS INT START WITH 1 INCREMENT BY -1 MINVALUE 1 MAXVALUE 100 CACHE 10 CYCLE",
			"CREATE SEQUENCE s NO MINVALUE NO MAXVALUE NO CACHE NO CYCLE",
			"CREATE SEQUENCE s",
			"ALTER SEQUENCE s RESTART WITH 5 INCREMENT BY 2.5",
			"ALTER TABLE IF EXISTS t ADD c INT, MODIFY COLUMN d VARCHAR(5), ALTER e INT, DROP f, RENAME g TO h, RENAME TO t2, ADD CONSTRAINT pk PRIMARY KEY (a)",
			"RENAME TABLE t TO db.t2",
			"RENAME TABLE t TO t2",
			"DROP TABLE IF EXISTS t",
			"DROP DATABASE db",
			"TRUNCATE DATABASE db",
			"FLUSH DATABASE db",
			"PACK DATABASE db",
			"TRUNCATE TABLE t",
			"PACK TABLE t",
			"LOCK TABLE t",
			"UNLOCK TABLE t",
			"DROP SEQUENCE s",
			"DROP VIEW v",
			"COPY DATABASE IF NOT EXISTS b FROM a",
			"CLONE DATABASE b FROM a",
			"COPY TABLE b FROM a",
			"CLONE TABLE b FROM a",
			"SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED, READ ONLY",
			"START TRANSACTION ISOLATION LEVEL READ COMMITTED, READ WRITE",
			"BEGIN",
			"COMMIT",
			"ROLLBACK",
			"ROLLBACK TO SAVEPOINT sp",
			"SAVEPOINT sp",
			"RELEASE SAVEPOINT sp",
			"{call p}",
			"{call p()}",
			"{?= call p(?, ?)}",
			"SET @a = 1, @b = 'x'",
			"DECLARE @a, @b INT",
			"DECLARE @s 'text'",
			"DECLARE @t TABLE (a INT)",
			"DECLARE @u (a INT, b CHAR(2))",
			"-- only a comment",
			"SELECT 1; SELECT 2;",
			"/* c */ SELECT 1; -- x",
			"SELECT a.b.c FROM t",
			"SELECT a FROM t WHERE a = 1 AND b LIKE 'x' AND c IN (SELECT 1) AND d BETWEEN 1 AND 2",
			"SELECT CASE FROM t",
			"CREATE INDEX x0, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15, x16, x17, x18, x19, x20, x21, x22, x23, x24, x25, x26, x27, x28, x29, x30, x31, x32 ON t (1, 'x', a.b, TRUE, f(), ?, (1, 2), [1, 2], a + b, a || b, a $ b, a - b, a * b, a / b, a % b, a = b, a < b, a & b, a -> 'k', a AND b, a OR b, NOT a, -a, +a, ~a, a IS NOT NULL, a IN (1, 2), a NOT IN (), a LIKE 'x', a ILIKE 'y' {escape '#'}, {d '2020-01-01'}, BETWEEN (a, 1, 2), a BETWEEN 1 AND 2)",
			"CREATE INDEX x0, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12 ON t (group_concat(a, b ORDER BY c SEPARATOR ';'), count(DISTINCT a), count(*), f(a FROM b c), substring(a FROM 1 FOR 2), extract(year FROM d), CAST(a AS INT), CAST(a AS CHAR(3)), CAST(a AS NUMERIC(5, 2)), VALUES(a), TRIM('x' FROM a), TRIM(LEADING FROM a), TRIM(TRAILING 'x' FROM a))",
			"SELECT a.x FROM t a, (SELECT 1) b, f(1) c INNER JOIN u d ON a.x = d.x WHERE a.x IN (SELECT y FROM v w)",
			"DELETE FROM t x WHERE x.a = 1",
			"CALL p",
			"CALL p(?, ?)",
			"SELECT * FROM (t1 a INNER JOIN t2 b ON a.x = b.x) LEFT JOIN t3 c ON c.y = a.y",
			"START TRANSACTION ISOLATION LEVEL REPEATABLE READ",
			"SET TRANSACTION ISOLATION LEVEL SERIALIZABLE, READ ONLY",
			"CREATE TABLE t (a INT, PRIMARY KEY (a))",
			"CREATE TABLE t (a INT DEFAULT NULL)"
	};

	static final String[] ERRORS = {
			"SELECT FROM",
			"SELECT 'open",
			"SELECT (1"
	};

	/** Runs the tables with a reducer that records each production and checks the stack. */
	static final class RecordingParser extends ParserContext {
		final StatementLexer	lexer	= new StatementLexer();

		final BitSet			reduced	= new BitSet();

		short[][]				rules;

		protected short[][] loadReduceRules() {
			return rules = SqlParseTables.productions();
		}

		protected short[][] loadActionTable() {
			return SqlParseTables.actions();
		}

		protected short[][] loadGotoTable() {
			return SqlParseTables.gotos();
		}

		public ParseNode scanNext() throws Exception {
			return lexer.nextToken();
		}

		protected ParseNode reduce(int rule, LrParser parser, ObjectStack stack, int top) {
			reduced.set(rule);
			// ParseReducer reads a rule's symbols as at(top-K): top must be the index of the top
			// entry, and the entries the rule pops must lie above the start entry
			assertEquals("rule " + rule, stack.size() - 1, top);
			assertTrue("rule " + rule, top + 1 - rules[rule][1] >= 1);
			if (rule == 0)
				reset();
			return new ParseAction(rules[rule][0], null);
		}

		void parse(String sql) throws Exception {
			lexer.setInput(sql);
			parse();
		}
	}

	@Test
	public void corpusReducesEveryProduction() throws Exception {
		RecordingParser parser = new RecordingParser();
		for (int i = 0; i < CORPUS.length; i++) {
			try {
				parser.parse(CORPUS[i]);
			} catch (SQLException e) {
				fail(CORPUS[i] + ": " + e.getMessage());
			}
		}
		assertEquals(465, parser.rules.length);
		assertEquals("first production never reduced", 465, parser.reduced.nextClearBit(0));
	}

	@Test
	public void syntaxErrorRaisesSQLException() throws Exception {
		RecordingParser parser = new RecordingParser();
		for (int i = 0; i < ERRORS.length; i++) {
			try {
				parser.parse(ERRORS[i]);
				fail("parsed: " + ERRORS[i]);
			} catch (SQLException e) {
				assertEquals(ERRORS[i], 172032, e.getErrorCode());
			}
		}
	}
}
