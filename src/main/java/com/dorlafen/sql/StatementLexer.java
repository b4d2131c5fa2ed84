package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.parser.ParseAction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Scanner of SQL text for ParserImpl. Token ids are the terminals of src/main/cup/sql.cup, which
 * are the ids of SymbolID. Keywords are case-insensitive; several words that the grammar takes
 * as one terminal are joined here (CREATE TABLE, GROUP BY, IF NOT EXISTS, LEFT OUTER JOIN, ...),
 * and NOT before NULL, LIKE, IN, BETWEEN and EXISTS, or after IS, is folded into that token.
 * <p>
 * Values: NAME the identifier without its quotes ([name], "name", `name`), STRING the text
 * between single quotes with '' read as ', INTEGER_VALUE/FLOAT_VALUE a Number, CONSTANT a
 * Boolean (TRUE, FALSE) or the text of a #date# literal, QUESTION_MARK the 0-based parameter
 * index, LIKE/IN/IS/BETWEEN/EXISTS Boolean.TRUE when negated, JOIN_Type Boolean.TRUE for NATURAL,
 * other keywords their text. Sub-codes (code) are the engine's operator codes: comparisons
 * 1031-1037, LIKE 1071 and ILIKE 1072, joins 1001 LEFT, 1002 RIGHT, 1003 INNER, 1004 FULL,
 * 1005 CROSS, unions 1011 UNION, 1012 UNION ALL, 1013/1014 INTERSECT [ALL], 1015/1016 EXCEPT
 * [ALL], JSON 1101 ->, 1102 ->>, 1105 #>, 1106 #>>, bitwise 1063 &, 1064 |, 1065 <<, 1066 >>; and
 * kinds for cascades, CONNECT BY NOCYCLE, CREATE TEMPORARY TABLE and CREATE UNIQUE INDEX.
 * LIKE p ESCAPE 'c' is read as {escape 'c'}.
 * <p>
 * Each statement ends with a SEMICOLON token, also at the end of the text, whose span is the
 * statement's with its ';': startPos is one more than the offset of its first character and endPos
 * the offset just after the ';' (a whole text without one: no span, startPos = endPos = 0). A statement made only of comments comes back as one
 * COMMENT4SQL token holding the comment text.
 */
class StatementLexer {

	static final int			SYNTAX_ERROR	= 172032;

	/** Deepest nesting of parentheses accepted. */
	int							maxDepth		= Integer.MAX_VALUE;

	private static final Map	KEYWORDS		= new HashMap();

	private static void keyword(String word, int id) {
		KEYWORDS.put(word, new Integer(id));
	}

	static {
		keyword("SELECT", SymbolID.SELECT);
		keyword("INSERT", SymbolID.INSERT);
		keyword("UPDATE", SymbolID.UPDATE);
		keyword("DELETE", SymbolID.DELETE);
		keyword("DROP", SymbolID.DROP);
		keyword("VALUES", SymbolID.VALUES);
		keyword("INTO", SymbolID.INTO);
		keyword("FROM", SymbolID.FROM);
		keyword("WHERE", SymbolID.WHERE);
		keyword("SET", SymbolID.SET);
		keyword("ROLLUP", SymbolID.ROLLUP);
		keyword("CUBE", SymbolID.CUBE);
		keyword("HAVING", SymbolID.HAVING);
		keyword("AS", SymbolID.AS);
		keyword("ASC", SymbolID.ASC);
		keyword("DESC", SymbolID.DESC);
		keyword("DISTINCT", SymbolID.DISTINCT);
		keyword("DISTINCTROW", SymbolID.DISTINCTROW);
		keyword("TOP", SymbolID.TOP);
		keyword("PERCENT", SymbolID.PERCENT);
		keyword("NO", SymbolID.NO);
		keyword("UNIQUE", SymbolID.UNIQUE);
		keyword("NOSQL", SymbolID.NoSQL);
		keyword("TRIM", SymbolID.TRIM);
		keyword("CAST", SymbolID.CAST);
		keyword("ALTER", SymbolID.ALTER);
		keyword("ADD", SymbolID.ADD);
		keyword("RENAME", SymbolID.RENAME);
		keyword("TO", SymbolID.TO);
		keyword("MODIFY", SymbolID.MODIFY);
		keyword("NULL", SymbolID.NULL);
		keyword("DEFAULT", SymbolID.DEFAULT);
		keyword("REFERENCES", SymbolID.REFERENCES);
		keyword("CHECK", SymbolID.CHECK);
		keyword("ALL", SymbolID.ALL);
		keyword("ANY", SymbolID.ANY);
		keyword("SOME", SymbolID.ANY);
		keyword("OF", SymbolID.OF);
		keyword("ON", SymbolID.ON);
		keyword("FOR", SymbolID.FOR);
		keyword("REINDEX", SymbolID.REINDEX);
		keyword("SEPARATOR", SymbolID.SEPARATOR);
		keyword("INCREMENT", SymbolID.INCREMENT);
		keyword("MINVALUE", SymbolID.MINVALUE);
		keyword("MAXVALUE", SymbolID.MAXVALUE);
		keyword("START", SymbolID.START);
		keyword("CACHE", SymbolID.CACHE);
		keyword("RESTART", SymbolID.RESTART);
		keyword("CYCLE", SymbolID.CYCLE);
		keyword("PRIOR", SymbolID.PRIOR);
		keyword("WITH", SymbolID.WITH);
		keyword("VALUE", SymbolID.VALUE);
		keyword("READ", SymbolID.READ);
		keyword("UNCOMMITTED", SymbolID.UNCOMMITTED);
		keyword("COMMITTED", SymbolID.COMMITTED);
		keyword("REPEATABLE", SymbolID.REPEATABLE);
		keyword("SERIALIZABLE", SymbolID.SERIALIZABLE);
		keyword("WRITE", SymbolID.WRITE);
		keyword("ONLY", SymbolID.ONLY);
		keyword("COMMIT", SymbolID.COMMIT);
		keyword("ROLLBACK", SymbolID.ROLLBACK);
		keyword("SAVEPOINT", SymbolID.SAVEPOINT);
		keyword("RELEASE", SymbolID.RELEASE);
		keyword("CALL", SymbolID.CALL);
		keyword("PIVOT", SymbolID.PIVOT);
		keyword("UNPIVOT", SymbolID.UNPIVOT);
		keyword("AUTO_INCREMENT", SymbolID.AUTO_INCREMENT);
		keyword("AUTOINCREMENT", SymbolID.AUTO_INCREMENT);
		keyword("IDENTITY", SymbolID.AUTO_INCREMENT);
		keyword("COMMENT", SymbolID.COMMENT);
		keyword("DECLARE", SymbolID.DECLARE);
		keyword("TABLE", SymbolID.TABLE);
		keyword("CONSTRAINT", SymbolID.CONSTRAINT);
		keyword("LIMIT", SymbolID.LIMIT);
		keyword("OFFSET", SymbolID.OFFSET);
		keyword("ROW", SymbolID.ROW);
		keyword("ROWS", SymbolID.ROW);
		keyword("FETCH", SymbolID.FETCH);
		keyword("EXPLAIN", SymbolID.EXPLAIN);
		keyword("AND", SymbolID.AND);
		keyword("OR", SymbolID.OR);
		keyword("NOT", SymbolID.NOT);
		keyword("LIKE", SymbolID.LIKE);
		keyword("ILIKE", SymbolID.LIKE);
		keyword("IN", SymbolID.IN);
		keyword("BETWEEN", SymbolID.BETWEEN);
		keyword("IS", SymbolID.IS);
		keyword("EXISTS", SymbolID.EXISTS);
		keyword("USING", SymbolID.USING);
	}

	/** Raw lexeme kinds. */
	private static final int	WORD = 1, QUOTED = 2, TEXT = 3, NUMBER = 4, PUNCT = 5, DATE = 6, END = 7;

	/** A lexeme before keywords are joined. */
	private static final class Raw {
		int		kind, id, code, start, end;

		String	text;

		Object	value;

		Raw(int kind, int start, int end, String text) {
			this.kind = kind;
			this.start = start;
			this.end = end;
			this.text = text;
		}

		boolean isWord(String word) {
			return kind == WORD && text.equalsIgnoreCase(word);
		}
	}

	private String				sql;

	private int					pos;

	private final ArrayList		pending			= new ArrayList();

	/** The first token of the current statement. */
	private int					leading			= -1;

	/** Parenthesis depth, the depth of an open infix BETWEEN (-1: none), the parameter count. */
	private int					depth, betweenDepth, paramCount;

	/** Id of the last token handed out, -1 at the start of a statement. */
	private int					previous;

	/** Start of the current statement's first token (-1: none yet) and end of its last. */
	private int					statementStart, statementEnd;

	/** Text of the last comment seen in a statement that has no token yet. */
	private String				comment;

	/** A token held back behind a token the lexer adds (AS, braces of CALL). */
	private ParseAction			queued;

	/**
	 * Per parenthesis depth: 1 after SELECT, UPDATE or DELETE, 2 in a FROM list (also inside its
	 * parentheses until SELECT), else 0.
	 */
	private int[]				clause			= new int[8];

	/** The statement began with CALL and is read as {call ...}. */
	private boolean				callEscape;

	/**
	 * The crosstab form Access stores its PIVOT queries in (AccessDatabase2.buildQuerySql):
	 * <code>PIVOT ( f(x) FOR column ) AS name</code> has no IN list; it is read as the PIVOT with
	 * an empty one, <code>PIVOT ( f(x) FOR column IN ( ) ) name</code>, which takes every value of
	 * the column as a column. pivotDepth is the depth inside the parentheses of the PIVOT being
	 * read (-1: none), pivotIn whether its IN came, dropAs whether an AS after it is left out;
	 * added holds the tokens put in ahead of the input.
	 */
	private int					pivotDepth;

	private boolean				pivotIn, dropAs;

	private final ArrayList		added			= new ArrayList(4);

	/**
	 * The JDBC escapes {fn call} and {oj join} whose body the escape forms of the grammar do not
	 * take (those are {fn 'text'}, {fn ?}, {fn f('text')}, {fn f(?)}, {fn (a || b)}) are read as
	 * their body: the braces and the word are left out. The parenthesis depth of each such
	 * escape still open, so that its closing brace is left out too.
	 */
	private final ArrayList		bareEscapes		= new ArrayList(2);

	/**
	 * Set while a word is classified: a [ read then (the lookahead of SET, ON, NOT ...) follows
	 * that keyword, not the token emitted before it.
	 */
	private boolean				inKeyword;

	/**
	 * Whether "..." is a string, as in a dBase expression (ExpressionParser kind 2: index keys and
	 * FOR conditions), rather than a quoted name.
	 */
	boolean						quotedText;

	/** The number of '?' markers read since setInput. */
	int getParamCount() {
		return paramCount;
	}

	void setInput(String text) {
		this.sql = text;
		this.pos = 0;
		this.pending.clear();
		this.depth = 0;
		this.betweenDepth = -1;
		this.paramCount = 0;
		this.previous = -1;
		this.statementStart = -1;
		this.statementEnd = 0;
		this.comment = null;
		this.queued = null;
		this.callEscape = false;
		this.inKeyword = false;
		this.pivotDepth = -1;
		this.pivotIn = false;
		this.dropAs = false;
		this.added.clear();
		this.bareEscapes.clear();
		java.util.Arrays.fill(clause, 0);
	}

	/**
	 * Returns the next token; after the last statement's SEMICOLON it returns EOF tokens. A name
	 * that follows a name or ')' in a FROM list is an alias, and AS is put before it; a statement
	 * that begins with CALL is read as {call ...}.
	 */
	ParseAction nextToken() throws SQLException {
		if (!added.isEmpty())
			return (ParseAction) added.remove(0);
		if (queued != null) {
			ParseAction token = queued;
			queued = null;
			return token;
		}
		while (true) {
			Raw raw = take();
			if (raw.kind == END || (raw.kind == PUNCT && raw.id == SymbolID.SEMICOLON)) {
				if (statementStart < 0) {
					if (comment != null) {
						pending.add(0, raw);
						return emit(SymbolID.COMMENT4SQL, raw.start, raw.start, comment, 0);
					}
					if (raw.kind == END)
						return new ParseAction(SymbolID.EOF, raw.start, raw.start, null, 0);
					continue; // an empty statement
				}
				if (depth != 0)
					throw error("unbalanced parentheses", raw.start);
				// The span takes the ';' in: a statement's text (ParseReducer's objectName, what a
				// view file stores line by line) ends with it. A whole text with none gets no span,
				// so the reducer takes the text and adds the ';'.
				boolean whole = raw.kind == END && sql.substring(0, statementStart).trim().length() == 0;
				ParseAction end = new ParseAction(SymbolID.SEMICOLON, whole ? 0 : statementStart + 1,
						raw.kind == END ? (whole ? 0 : statementEnd) : raw.start + 1, null, 0);
				statementStart = -1;
				previous = -1;
				comment = null;
				betweenDepth = -1;
				pivotDepth = -1;
				dropAs = false;
				bareEscapes.clear();
				java.util.Arrays.fill(clause, 0);
				if (callEscape) {
					callEscape = false;
					queued = end;
					return new ParseAction(SymbolID.RCURLY_BRACE, end.endPos, end.endPos, null, 0);
				}
				return end;
			}
			int before = previous;
			boolean first = statementStart < 0;
			ParseAction token = token(raw);
			if (token == null)
				continue;
			return arrange(token, before, first);
		}
	}

	private ParseAction arrange(ParseAction token, int before, boolean first) throws SQLException {
		if (first)
			leading = token.key;
		if (dropAs) {
			dropAs = false;
			if (token.key == SymbolID.AS)
				return nextToken();
		}
		switch (token.key) {
		case SymbolID.IN:
			if (depth == pivotDepth)
				pivotIn = true;
			break;
		case SymbolID.RPAREN:
			if (pivotDepth >= 0 && depth == pivotDepth - 1) {
				pivotDepth = -1;
				if (!pivotIn) {
					long at = token.startPos;
					added.add(new ParseAction(SymbolID.LPAREN, at, at, "(", 0));
					added.add(new ParseAction(SymbolID.RPAREN, at, at, ")", 0));
					added.add(token);
					dropAs = true;
					return new ParseAction(SymbolID.IN, at, at, null, 0);
				}
			}
			break;
		default:
			break;
		}
		switch (token.key) {
		case SymbolID.OF:
			// CREATE INDEX names OF file ON table (...): the index file name takes the AS slot
			if (leading == SymbolID.CREATE_INDEX)
				return new ParseAction(SymbolID.AS, token.startPos, token.endPos, token.value, 0);
			break;
		case SymbolID.CALL:
			if (first) {
				callEscape = true;
				queued = token;
				return new ParseAction(SymbolID.LCURLY_BRACE, token.startPos, token.startPos, null, 0);
			}
			break;
		case SymbolID.SELECT:
		case SymbolID.UPDATE:
		case SymbolID.DELETE:
			clause[depth] = 1;
			break;
		case SymbolID.FROM:
			if (clause[depth] != 0)
				clause[depth] = 2;
			break;
		case SymbolID.JOIN_Type:
			clause[depth] = 2;
			break;
		case SymbolID.WHERE:
		case SymbolID.GROUP_BY:
		case SymbolID.ORDER_BY:
		case SymbolID.HAVING:
		case SymbolID.UNION_Type:
		case SymbolID.ON:
		case SymbolID.USING:
		case SymbolID.LIMIT:
		case SymbolID.OFFSET:
		case SymbolID.FETCH:
		case SymbolID.FOR:
		case SymbolID.START:
		case SymbolID.CONNECT_BY:
		case SymbolID.SET:
		case SymbolID.PIVOT:
			if (token.key == SymbolID.PIVOT) {
				pivotDepth = depth + 1;
				pivotIn = false;
			}
		case SymbolID.UNPIVOT:
		case SymbolID.INTO:
		case SymbolID.INTO_OUTFILE:
			if (clause[depth] == 2)
				clause[depth] = 1;
			break;
		case SymbolID.NAME:
			if (clause[depth] == 2 && (before == SymbolID.NAME || before == SymbolID.RPAREN)) {
				queued = token;
				return new ParseAction(SymbolID.AS, token.startPos, token.startPos, "AS", 0);
			}
			break;
		default:
			break;
		}
		return token;
	}

	private ParseAction token(Raw raw) throws SQLException {
		switch (raw.kind) {
		case QUOTED:
			return emit(SymbolID.NAME, raw.start, raw.end, raw.text, 0);
		case TEXT:
			return emit(SymbolID.STRING, raw.start, raw.end, raw.value, 0);
		case NUMBER:
			return emit(raw.id, raw.start, raw.end, raw.value, 0);
		case DATE:
			return emit(SymbolID.CONSTANT, raw.start, raw.end, raw.value, 0);
		case PUNCT:
			return punctuation(raw);
		default:
			inKeyword = true;
			try {
				return word(raw);
			} finally {
				inKeyword = false;
			}
		}
	}

	private ParseAction punctuation(Raw raw) throws SQLException {
		int id = raw.id;
		switch (id) {
		case SymbolID.LPAREN:
			if (++depth > maxDepth)
				throw error("parentheses nested deeper than " + maxDepth, raw.start);
			if (depth == clause.length) {
				int[] grown = new int[depth * 2];
				System.arraycopy(clause, 0, grown, 0, depth);
				clause = grown;
			}
			clause[depth] = clause[depth - 1] == 2 ? 2 : 0;
			break;
		case SymbolID.RPAREN:
			if (--depth < 0)
				throw error("unbalanced parentheses", raw.start);
			if (betweenDepth > depth)
				betweenDepth = -1;
			break;
		case SymbolID.PLUS:
			if (!afterOperand())
				id = SymbolID.UPLUS;
			break;
		case SymbolID.MINUS:
			if (!afterOperand()) {
				Raw next = peek(0);
				if (next.kind == NUMBER && next.start == raw.end) {
					take();
					return emit(next.id, raw.start, next.end, negate((Number) next.value), 0);
				}
				id = SymbolID.UMINUS;
			}
			break;
		case SymbolID.QUESTION_MARK:
			paramCount++;
			return emit(id, raw.start, raw.end, raw.value != null ? raw.value : new Integer(paramCount - 1), 0);
		case SymbolID.LCURLY_BRACE:
			if (peek(0).isWord("oj") || (peek(0).isWord("fn") && !grammarFnBody())) {
				take();
				bareEscapes.add(new Integer(depth));
				return null;
			}
			break;
		case SymbolID.RCURLY_BRACE:
			if (!bareEscapes.isEmpty()
					&& ((Integer) bareEscapes.get(bareEscapes.size() - 1)).intValue() == depth) {
				bareEscapes.remove(bareEscapes.size() - 1);
				return null;
			}
			break;
		default:
			break;
		}
		return emit(id, raw.start, raw.end, raw.text, raw.code);
	}

	/** Whether the {fn body that comes next is one of the forms the grammar's escape takes. */
	private boolean grammarFnBody() throws SQLException {
		Raw body = peek(1);
		if (isValueLexeme(body) || (body.kind == PUNCT && body.id == SymbolID.LPAREN))
			return true;
		return body.kind == WORD && peek(2).kind == PUNCT && peek(2).id == SymbolID.LPAREN
				&& isValueLexeme(peek(3)) && peek(4).kind == PUNCT && peek(4).id == SymbolID.RPAREN
				&& peek(5).kind == PUNCT && peek(5).id == SymbolID.RCURLY_BRACE;
	}

	private static boolean isValueLexeme(Raw raw) {
		return raw.kind == TEXT || (raw.kind == PUNCT && raw.id == SymbolID.QUESTION_MARK);
	}

	private ParseAction word(Raw raw) throws SQLException {
		String upper = raw.text.toUpperCase();
		int start = raw.start;
		switch (upper.charAt(0)) {
		case 'A':
			if (upper.equals("ALTER")) {
				if (nextIs("TABLE"))
					return joined(SymbolID.ALTER_TABLE, raw, 1, 0);
				if (nextIs("SEQUENCE"))
					return joined(SymbolID.ALTER_SEQUENCE, raw, 1, 0);
				skipColumnWord();
			} else if (upper.equals("ADD")) {
				skipColumnWord();
			} else if (upper.equals("AND") && betweenDepth == depth) {
				betweenDepth = -1;
				return emit(SymbolID.AND_4_BETWEEN, start, raw.end, raw.text, 0);
			}
			break;
		case 'B':
			if (upper.equals("BEGIN")) {
				int skip = nextIs("TRANSACTION") || nextIs("WORK") ? 1 : 0;
				return joined(SymbolID.START_TRANSACTION, raw, skip, 0);
			}
			if (upper.equals("BETWEEN"))
				return between(raw, null);
			break;
		case 'C':
			if (upper.equals("CREATE"))
				return create(raw);
			if (upper.equals("CLONE") || upper.equals("COPY")) {
				boolean clone = upper.equals("CLONE");
				if (nextIs("DATABASE"))
					return joined(clone ? SymbolID.CLONE_DATABASE : SymbolID.COPY_DATABASE, raw, 1, 0);
				if (nextIs("TABLE"))
					return joined(clone ? SymbolID.CLONE_TABLE : SymbolID.COPY_TABLE, raw, 1, 0);
			} else if (upper.equals("CONNECT") && nextIs("BY")) {
				boolean noCycle = peek(1).isWord("NOCYCLE");
				return joined(SymbolID.CONNECT_BY, raw, noCycle ? 2 : 1, noCycle ? 1 : 0);
			} else if (upper.equals("COMMIT")) {
				int skip = nextIs("WORK") || nextIs("TRANSACTION") ? 1 : 0;
				return joined(SymbolID.COMMIT, raw, skip, 0);
			} else if (upper.equals("CROSS") && nextIs("JOIN")) {
				return join(raw, 0, 1005, null);
			}
			break;
		case 'D':
			if (upper.equals("DROP")) {
				int id = nextIs("DATABASE") ? SymbolID.DROP_DATABASE : nextIs("INDEX") ? SymbolID.DROP_INDEX
						: nextIs("VIEW") ? SymbolID.DROP_VIEW : nextIs("SEQUENCE") ? SymbolID.DROP_SEQUENCE
								: nextIs("TABLE") ? SymbolID.DROP_TABLE : -1;
				if (id > 0)
					return joined(id, raw, 1, 0);
				skipColumnWord();
			}
			break;
		case 'E':
			if (upper.equals("EXCEPT")) {
				if (nextIs("ALL"))
					return joined(SymbolID.UNION_Type, raw, 1, 1016);
				return emit(SymbolID.UNION_Type, start, raw.end, raw.text, 1015);
			}
			if (upper.equals("EXISTS"))
				return emit(SymbolID.EXISTS, start, raw.end, null, 0);
			if (upper.equals("ESCAPE") && previous != SymbolID.LCURLY_BRACE
					&& (peek(0).kind == TEXT || (peek(0).kind == PUNCT && peek(0).id == SymbolID.QUESTION_MARK))) {
				// LIKE p ESCAPE 'c' is read as the escape clause {escape 'c'}
				Raw close = new Raw(PUNCT, peek(0).end, peek(0).end, "}");
				close.id = SymbolID.RCURLY_BRACE;
				pending.add(1, close);
				pending.add(0, raw);
				return emit(SymbolID.LCURLY_BRACE, start, start, null, 0);
			}
			break;
		case 'F':
			if (upper.equals("FALSE"))
				return emit(SymbolID.CONSTANT, start, raw.end, Boolean.FALSE, 0);
			if (upper.equals("FLUSH") && nextIs("DATABASE"))
				return joined(SymbolID.FLUSH_DATABASE, raw, 1, 0);
			if (upper.equals("FOREIGN") && nextIs("KEY"))
				return joined(SymbolID.FOREIGN_KEY, raw, 1, 0);
			if (upper.equals("FETCH")) {
				int skip = nextIs("FIRST") || nextIs("NEXT") ? 1 : 0;
				return joined(SymbolID.FETCH, raw, skip, 0);
			}
			if (upper.equals("FULL") && (nextIs("JOIN") || nextIs("OUTER")))
				return join(raw, 0, 1004, null);
			break;
		case 'G':
			if (upper.equals("GROUP") && nextIs("BY"))
				return joined(SymbolID.GROUP_BY, raw, 1, 0);
			break;
		case 'I':
			if (upper.equals("IF")) {
				if (nextIs("EXISTS"))
					return joined(SymbolID.IF_EXISTS, raw, 1, 0);
				if (nextIs("NOT") && peek(1).isWord("EXISTS"))
					return joined(SymbolID.IF_NOT_EXISTS, raw, 2, 0);
			} else if (upper.equals("IS")) {
				if (nextIs("NOT"))
					return joined(SymbolID.IS, raw, 1, 0, Boolean.TRUE);
				return emit(SymbolID.IS, start, raw.end, null, 0);
			} else if (upper.equals("IN")) {
				return emit(SymbolID.IN, start, raw.end, null, 0);
			} else if (upper.equals("INTO") && nextIs("OUTFILE")) {
				return joined(SymbolID.INTO_OUTFILE, raw, 1, 0);
			} else if (upper.equals("INCREMENT") && nextIs("BY")) {
				return joined(SymbolID.INCREMENT, raw, 1, 0);
			} else if (upper.equals("ISOLATION") && nextIs("LEVEL")) {
				return joined(SymbolID.ISOLATION_LEVEL, raw, 1, 0);
			} else if (upper.equals("INNER") && nextIs("JOIN")) {
				return join(raw, 0, 1003, null);
			} else if (upper.equals("INTERSECT")) {
				if (nextIs("ALL"))
					return joined(SymbolID.UNION_Type, raw, 1, 1014);
				return emit(SymbolID.UNION_Type, start, raw.end, raw.text, 1013);
			} else if (upper.equals("ILIKE")) {
				return emit(SymbolID.LIKE, start, raw.end, null, 1072);
			}
			break;
		case 'J':
			if (upper.equals("JOIN"))
				return emit(SymbolID.JOIN_Type, start, raw.end, null, 1003);
			break;
		case 'L':
			if (upper.equals("LIMIT") && isRowCount(peek(0)) && peek(1).isWord("OFFSET") && isRowCount(peek(2))) {
				// LIMIT n OFFSET m is read as LIMIT m , n (the offset first); ? markers keep their order
				Raw count = peek(0), offset = peek(2);
				if (count.kind == PUNCT && offset.kind == PUNCT) {
					count.value = new Integer(paramCount);
					offset.value = new Integer(paramCount + 1);
				}
				Raw comma = new Raw(PUNCT, peek(1).start, peek(1).end, ",");
				comma.id = SymbolID.COMMA;
				// positions stay in source order (the statement's text ends at its last token)
				int from = count.start, to = count.end;
				count.start = offset.start;
				count.end = offset.end;
				offset.start = from;
				offset.end = to;
				pending.set(0, offset);
				pending.set(1, comma);
				pending.set(2, count);
			}
			if (upper.equals("LOCK") && nextIs("TABLE"))
				return joined(SymbolID.LOCK_TABLE, raw, 1, 0);
			if (upper.equals("LEFT") && (nextIs("JOIN") || nextIs("OUTER")))
				return join(raw, 0, 1001, null);
			if (upper.equals("LIKE"))
				return emit(SymbolID.LIKE, start, raw.end, null, 1071);
			break;
		case 'M':
			if (upper.equals("MINUS") && afterOperand())
				return emit(SymbolID.UNION_Type, start, raw.end, raw.text, 1015);
			if (upper.equals("MODIFY"))
				skipColumnWord();
			break;
		case 'N':
			if (upper.equals("NOT"))
				return not(raw);
			if (upper.equals("NATURAL"))
				return join(raw, 0, 1003, Boolean.TRUE);
			break;
		case 'O':
			if (upper.equals("ORDER") && nextIs("BY"))
				return joined(SymbolID.ORDER_BY, raw, 1, 0);
			if (upper.equals("ON") && (nextIs("DELETE") || nextIs("UPDATE")))
				return cascade(raw);
			break;
		case 'P':
			if (upper.equals("PRIMARY") && nextIs("KEY"))
				return joined(SymbolID.PRIMARY_KEY, raw, 1, 0);
			if (upper.equals("PACK")) {
				if (nextIs("DATABASE"))
					return joined(SymbolID.PACK_DATABASE, raw, 1, 0);
				if (nextIs("TABLE"))
					return joined(SymbolID.PACK_TABLE, raw, 1, 0);
			}
			break;
		case 'R':
			if (upper.equals("RENAME") && nextIs("TABLE"))
				return joined(SymbolID.RENAME_TABLE, raw, 1, 0);
			if (upper.equals("RENAME"))
				skipColumnWord();
			if (upper.equals("RESTART") && nextIs("WITH"))
				return joined(SymbolID.RESTART, raw, 1, 0);
			if (upper.equals("RELEASE")) {
				int skip = nextIs("SAVEPOINT") ? 1 : 0;
				return joined(SymbolID.RELEASE, raw, skip, 0);
			}
			if (upper.equals("ROLLBACK")) {
				int skip = nextIs("WORK") || nextIs("TRANSACTION") ? 1 : 0;
				if (peek(skip).isWord("TO")) {
					skip += peek(skip + 1).isWord("SAVEPOINT") ? 2 : 1;
					return joined(SymbolID.ROLLBACK_TO, raw, skip, 0);
				}
				return joined(SymbolID.ROLLBACK, raw, skip, 0);
			}
			if ((upper.equals("ROW") || upper.equals("ROWS")) && nextIs("ONLY"))
				return joined(SymbolID.ROWS_ONLY, raw, 1, 0);
			if (upper.equals("RIGHT") && (nextIs("JOIN") || nextIs("OUTER")))
				return join(raw, 0, 1002, null);
			break;
		case 'S':
			if (upper.equals("SET") && nextIs("TRANSACTION"))
				return joined(SymbolID.SET_TRANSACTION, raw, 1, 0);
			if (upper.equals("START")) {
				if (nextIs("TRANSACTION"))
					return joined(SymbolID.START_TRANSACTION, raw, 1, 0);
				if (nextIs("WITH"))
					return joined(SymbolID.START, raw, 1, 0);
			}
			break;
		case 'T':
			if (upper.equals("TRUE"))
				return emit(SymbolID.CONSTANT, start, raw.end, Boolean.TRUE, 0);
			if (upper.equals("TRUNCATE")) {
				if (nextIs("DATABASE"))
					return joined(SymbolID.TRUNCATE_DATABASE, raw, 1, 0);
				if (nextIs("TABLE"))
					return joined(SymbolID.TRUNCATE_TABLE, raw, 1, 0);
			}
			// TRIM(... FROM x) is the TRIM syntax; TRIM(x) is the plain function call
			if (upper.equals("TRIM") && !fromInParentheses())
				return emit(SymbolID.NAME, start, raw.end, raw.text, 0);
			break;
		case 'U':
			if (upper.equals("UNION")) {
				if (nextIs("ALL"))
					return joined(SymbolID.UNION_Type, raw, 1, 1012);
				return emit(SymbolID.UNION_Type, start, raw.end, raw.text, 1011);
			}
			if (upper.equals("UNLOCK") && nextIs("TABLE"))
				return joined(SymbolID.UNLOCK_TABLE, raw, 1, 0);
			break;
		default:
			break;
		}
		Integer id = (Integer) KEYWORDS.get(upper);
		if (id == null || (raw.text.charAt(0) == '@'))
			return emit(SymbolID.NAME, start, raw.end, raw.text, 0);
		return emit(id.intValue(), start, raw.end, raw.text, 0);
	}

	/** CREATE [TEMPORARY] TABLE, [OR REPLACE] VIEW, [UNIQUE] INDEX, SEQUENCE, CATALOG, DATABASE. */
	private ParseAction create(Raw raw) throws SQLException {
		int start = raw.start;
		if (nextIs("TABLE"))
			return joined(SymbolID.CREATE_TABLE, raw, 1, 0);
		if ((nextIs("TEMPORARY") || nextIs("TEMP")) && peek(1).isWord("TABLE"))
			return joined(SymbolID.CREATE_TABLE, raw, 2, 1);
		if (nextIs("VIEW"))
			return joined(SymbolID.CREATE_VIEW, raw, 1, 0);
		if (nextIs("OR") && peek(1).isWord("REPLACE") && peek(2).isWord("VIEW"))
			return joined(SymbolID.CREATE_OR_REPLACE_VIEW, raw, 3, 0);
		if (nextIs("INDEX"))
			return joined(SymbolID.CREATE_INDEX, raw, 1, 0);
		if (nextIs("UNIQUE") && peek(1).isWord("INDEX"))
			return joined(SymbolID.CREATE_INDEX, raw, 2, 1);
		if (nextIs("SEQUENCE"))
			return joined(SymbolID.CREATE_SEQUENCE, raw, 1, 0);
		if (nextIs("CATALOG"))
			return joined(SymbolID.CREATE_CATALOG, raw, 1, 0);
		if (nextIs("DATABASE"))
			return joined(SymbolID.CREATE_DATABASE, raw, 1, 0);
		throw error("CREATE " + peek(0).text, start);
	}

	/** NOT folded into NULL (as NO), LIKE, ILIKE, IN, BETWEEN or EXISTS; otherwise NOT. */
	private ParseAction not(Raw raw) throws SQLException {
		int start = raw.start;
		if (nextIs("NULL"))
			return joined(SymbolID.NO, raw, 1, 0);
		if (nextIs("LIKE"))
			return joined(SymbolID.LIKE, raw, 1, 1071, Boolean.TRUE);
		if (nextIs("ILIKE"))
			return joined(SymbolID.LIKE, raw, 1, 1072, Boolean.TRUE);
		if (nextIs("IN"))
			return joined(SymbolID.IN, raw, 1, 0, Boolean.TRUE);
		if (nextIs("EXISTS"))
			return joined(SymbolID.EXISTS, raw, 1, 0, Boolean.TRUE);
		if (nextIs("BETWEEN"))
			return between(raw, take());
		return emit(SymbolID.NOT, start, raw.end, raw.text, 0);
	}

	/**
	 * BETWEEN after an operand is the infix form, whose AND becomes AND_4_BETWEEN; otherwise it
	 * is the function form BETWEEN(value, low, high).
	 */
	private ParseAction between(Raw first, Raw keyword) {
		Raw last = keyword == null ? first : keyword;
		if (afterOperand())
			betweenDepth = depth;
		return emit(SymbolID.BETWEEN, first.start, last.end, keyword == null ? null : Boolean.TRUE, 0);
	}

	/** [NATURAL] [INNER | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER] | CROSS] JOIN. */
	private ParseAction join(Raw raw, int skip, int kind, Object natural) throws SQLException {
		int code = kind;
		if (natural != null) {
			Raw next = peek(0);
			if (next.isWord("INNER"))
				code = 1003;
			else if (next.isWord("LEFT"))
				code = 1001;
			else if (next.isWord("RIGHT"))
				code = 1002;
			else if (next.isWord("FULL"))
				code = 1004;
			if (!next.isWord("JOIN"))
				skip++;
		}
		if (peek(skip).isWord("OUTER"))
			skip++;
		if (!peek(skip).isWord("JOIN"))
			throw error(raw.text + " without JOIN", raw.start);
		return joined(SymbolID.JOIN_Type, raw, skip + 1, code, natural);
	}

	/**
	 * ON DELETE/UPDATE actions after REFERENCES, all joined into one Type_CASCADE: code bit 1 is
	 * ON DELETE CASCADE and bit 2 ON UPDATE CASCADE.
	 */
	private ParseAction cascade(Raw raw) throws SQLException {
		int code = 0;
		int skip = 0;
		int end = raw.end;
		while (true) {
			Raw event = peek(skip);
			Raw action = peek(skip + 1);
			int words;
			if (action.isWord("CASCADE")) {
				code |= event.isWord("DELETE") ? 1 : 2;
				words = 1;
			} else if (action.isWord("RESTRICT")) {
				words = 1;
			} else if ((action.isWord("SET") && (peek(skip + 2).isWord("NULL") || peek(skip + 2).isWord("DEFAULT")))
					|| (action.isWord("NO") && peek(skip + 2).isWord("ACTION"))) {
				words = 2;
			} else {
				throw error("ON " + event.text + " " + action.text, event.start);
			}
			end = peek(skip + words).end;
			skip += 1 + words;
			if (!(peek(skip).isWord("ON") && (peek(skip + 1).isWord("DELETE") || peek(skip + 1).isWord("UPDATE"))))
				break;
			skip++;
		}
		for (int i = 0; i < skip; i++)
			take();
		return emit(SymbolID.Type_CASCADE, raw.start, end, null, code);
	}

	/** ADD, ALTER, DROP, MODIFY and RENAME may be followed by the optional word COLUMN. */
	private void skipColumnWord() throws SQLException {
		if (nextIs("COLUMN"))
			take();
	}

	private ParseAction joined(int id, Raw first, int skip, int code) throws SQLException {
		return joined(id, first, skip, code, null);
	}

	/** Emits one token for the word first and the next skip words; its value is their text. */
	private ParseAction joined(int id, Raw first, int skip, int code, Object value) throws SQLException {
		int end = first.end;
		StringBuffer text = new StringBuffer(first.text);
		for (int i = 0; i < skip; i++) {
			Raw next = take();
			end = next.end;
			text.append(' ').append(next.text);
		}
		return emit(id, first.start, end, value == null ? text.toString() : value, code);
	}

	private ParseAction emit(int id, int start, int end, Object value, int code) {
		if (statementStart < 0)
			statementStart = start;
		statementEnd = end;
		previous = id;
		return new ParseAction(id, start, end, value, code);
	}

	/** Whether the last token ends an operand, so + and - are binary and BETWEEN is infix. */
	private boolean afterOperand() {
		switch (previous) {
		case SymbolID.NAME:
		case SymbolID.STRING:
		case SymbolID.INTEGER_VALUE:
		case SymbolID.FLOAT_VALUE:
		case SymbolID.CONSTANT:
		case SymbolID.NULL:
		case SymbolID.QUESTION_MARK:
		case SymbolID.RPAREN:
		case SymbolID.RSQUARE_BRACE:
		case SymbolID.RCURLY_BRACE:
			return true;
		default:
			return false;
		}
	}

	/** Whether the parenthesized list that comes next holds the word FROM at its own level. */
	private boolean fromInParentheses() throws SQLException {
		if (peek(0).kind != PUNCT || peek(0).id != SymbolID.LPAREN)
			return false;
		int level = 0;
		for (int i = 0;; i++) {
			Raw next = peek(i);
			if (next.kind == END || (next.kind == PUNCT && next.id == SymbolID.SEMICOLON))
				return false;
			if (next.kind == PUNCT && next.id == SymbolID.LPAREN)
				level++;
			else if (next.kind == PUNCT && next.id == SymbolID.RPAREN && --level == 0)
				return false;
			else if (level == 1 && next.isWord("FROM"))
				return true;
		}
	}

	private static boolean isRowCount(Raw raw) {
		return raw.kind == NUMBER || (raw.kind == PUNCT && raw.id == SymbolID.QUESTION_MARK);
	}

	private boolean nextIs(String word) throws SQLException {
		return peek(0).isWord(word);
	}

	private Raw peek(int index) throws SQLException {
		while (pending.size() <= index)
			pending.add(scan());
		return (Raw) pending.get(index);
	}

	private Raw take() throws SQLException {
		if (!pending.isEmpty())
			return (Raw) pending.remove(0);
		return scan();
	}

	/** Reads one raw lexeme, skipping white space and comments. */
	private Raw scan() throws SQLException {
		int length = sql.length();
		while (pos < length) {
			char c = sql.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '-' && pos + 1 < length && sql.charAt(pos + 1) == '-') {
				int eol = sql.indexOf('\n', pos);
				if (eol < 0)
					eol = length;
				noteComment(sql.substring(pos, eol).trim());
				pos = eol;
			} else if (c == '/' && pos + 1 < length && sql.charAt(pos + 1) == '*') {
				int close = sql.indexOf("*/", pos + 2);
				if (close < 0)
					throw error("unterminated comment", pos);
				noteComment(sql.substring(pos, close + 2));
				pos = close + 2;
			} else {
				break;
			}
		}
		int start = pos;
		if (pos >= length)
			return new Raw(END, length, length, "");
		char c = sql.charAt(pos);
		if (Character.isLetter(c) || c == '_' || c == '@') {
			pos++;
			while (pos < length && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_'
					|| sql.charAt(pos) == '$' || sql.charAt(pos) == '@'))
				pos++;
			return new Raw(WORD, start, pos, sql.substring(start, pos));
		}
		if (Character.isDigit(c) || (c == '.' && pos + 1 < length && Character.isDigit(sql.charAt(pos + 1))))
			return number(start);
		switch (c) {
		case '\'':
			return text(start);
		case '"':
			if (quotedText)
				return text(start, '"');
			return quoted(start, '"');
		case '`':
			return quoted(start, '`');
		case '[':
			if (isBracketName(start))
				return quoted(start, ']');
			return punct(start, 1, SymbolID.LSQUARE_BRACE, 0);
		case '#':
			if (pos + 1 < length && sql.charAt(pos + 1) == '>') {
				if (pos + 2 < length && sql.charAt(pos + 2) == '>')
					return punct(start, 3, SymbolID.JSON_OPOERATOR, 1106);
				return punct(start, 2, SymbolID.JSON_OPOERATOR, 1105);
			}
			int close = sql.indexOf('#', pos + 1);
			if (close < 0)
				throw error("unterminated #date#", start);
			pos = close + 1;
			Raw date = new Raw(DATE, start, pos, sql.substring(start, pos));
			date.value = sql.substring(start + 1, close).trim();
			return date;
		case ';':
			return punct(start, 1, SymbolID.SEMICOLON, 0);
		case ':':
			return punct(start, 1, SymbolID.COLON, 0);
		case ',':
			return punct(start, 1, SymbolID.COMMA, 0);
		case '(':
			return punct(start, 1, SymbolID.LPAREN, 0);
		case ')':
			return punct(start, 1, SymbolID.RPAREN, 0);
		case '{':
			return punct(start, 1, SymbolID.LCURLY_BRACE, 0);
		case '}':
			return punct(start, 1, SymbolID.RCURLY_BRACE, 0);
		case ']':
			return punct(start, 1, SymbolID.RSQUARE_BRACE, 0);
		case '*':
			if (next(1) == '*')
				return punct(start, 2, SymbolID.EXPONENT, 0);
			return punct(start, 1, SymbolID.ASTERISK, 0);
		case '.':
			if (next(1) == '*')
				return punct(start, 2, SymbolID.PERIOD_ASTERISK, 0);
			return punct(start, 1, SymbolID.PERIOD, 0);
		case '+':
			return punct(start, 1, SymbolID.PLUS, 0);
		case '-':
			if (next(1) == '>') {
				if (next(2) == '>')
					return punct(start, 3, SymbolID.JSON_OPOERATOR, 1102);
				return punct(start, 2, SymbolID.JSON_OPOERATOR, 1101);
			}
			return punct(start, 1, SymbolID.MINUS, 0);
		case '/':
			return punct(start, 1, SymbolID.DIVIDE, 0);
		case '%':
			return punct(start, 1, SymbolID.MOD, 0);
		case '|':
			if (next(1) == '|')
				return punct(start, 2, SymbolID.STRINGCONCAT, 0);
			return punct(start, 1, SymbolID.BITWISE_OPOERATOR, 1064);
		case '$':
			return punct(start, 1, SymbolID.STRINGSERACH, 0);
		case '^':
			return punct(start, 1, SymbolID.EXPONENT, 0);
		case '&':
			return punct(start, 1, SymbolID.BITWISE_OPOERATOR, 1063);
		case '~':
			return punct(start, 1, SymbolID.BITWISE_NOT, 0);
		case '=':
			if (next(1) == '=')
				return punct(start, 2, SymbolID.COMPARISON_OPOERATOR, 1037);
			return punct(start, 1, SymbolID.EQUAL, 0);
		case '<':
			if (next(1) == '=')
				return punct(start, 2, SymbolID.COMPARISON_OPOERATOR, 1034);
			if (next(1) == '>')
				return punct(start, 2, SymbolID.COMPARISON_OPOERATOR, 1035);
			if (next(1) == '<')
				return punct(start, 2, SymbolID.BITWISE_OPOERATOR, 1065);
			return punct(start, 1, SymbolID.COMPARISON_OPOERATOR, 1032);
		case '>':
			if (next(1) == '=')
				return punct(start, 2, SymbolID.COMPARISON_OPOERATOR, 1033);
			if (next(1) == '>')
				return punct(start, 2, SymbolID.BITWISE_OPOERATOR, 1066);
			return punct(start, 1, SymbolID.COMPARISON_OPOERATOR, 1031);
		case '!':
			if (next(1) == '=')
				return punct(start, 2, SymbolID.COMPARISON_OPOERATOR, 1035);
			break;
		case '?':
			return punct(start, 1, SymbolID.QUESTION_MARK, 0);
		default:
			break;
		}
		throw error("unexpected character '" + c + "'", start);
	}

	private char next(int offset) {
		return pos + offset < sql.length() ? sql.charAt(pos + offset) : '\0';
	}

	private Raw punct(int start, int length, int id, int code) {
		pos = start + length;
		Raw raw = new Raw(PUNCT, start, pos, sql.substring(start, pos));
		raw.id = id;
		raw.code = code;
		return raw;
	}

	/**
	 * [ starts a bracketed name (Access style) unless it follows an operand (an array index or
	 * dimension) or holds something other than a name: [1,2] and [] are array brackets.
	 */
	private boolean isBracketName(int start) throws SQLException {
		if (!inKeyword && afterOperand() && pending.isEmpty())
			return false;
		int close = sql.indexOf(']', start + 1);
		if (close <= start + 1)
			return false;
		String inner = sql.substring(start + 1, close);
		char first = inner.charAt(0);
		return inner.indexOf(',') < 0 && inner.indexOf('[') < 0 && !Character.isDigit(first) && first != '\''
				&& first != '-' && first != '?' && first != '(';
	}

	private Raw quoted(int start, char close) throws SQLException {
		StringBuffer name = new StringBuffer();
		pos = start + 1;
		while (true) {
			if (pos >= sql.length())
				throw error("unterminated name", start);
			char c = sql.charAt(pos++);
			if (c == close) {
				if (close != ']' && pos < sql.length() && sql.charAt(pos) == close) {
					name.append(c);
					pos++;
					continue;
				}
				break;
			}
			name.append(c);
		}
		return new Raw(QUOTED, start, pos, name.toString());
	}

	private Raw text(int start) throws SQLException {
		return text(start, '\'');
	}

	/** A string between two quote characters; the quote doubled stands for itself. */
	private Raw text(int start, char quote) throws SQLException {
		StringBuffer value = new StringBuffer();
		pos = start + 1;
		while (true) {
			if (pos >= sql.length())
				throw error("unterminated string", start);
			char c = sql.charAt(pos++);
			if (c == quote) {
				if (pos < sql.length() && sql.charAt(pos) == quote) {
					value.append(c);
					pos++;
					continue;
				}
				break;
			}
			value.append(c);
		}
		Raw raw = new Raw(TEXT, start, pos, sql.substring(start, pos));
		raw.value = value.toString();
		return raw;
	}

	/**
	 * Integers become Integer, Long or BigDecimal by size; numbers with a fraction BigDecimal,
	 * with an exponent Double. 0x... is a hexadecimal integer.
	 */
	private Raw number(int start) throws SQLException {
		int length = sql.length();
		boolean decimal = false, exponent = false;
		if (sql.charAt(pos) == '0' && (next(1) == 'x' || next(1) == 'X')) {
			pos += 2;
			while (pos < length && Character.digit(sql.charAt(pos), 16) >= 0)
				pos++;
			if (pos == start + 2)
				throw error("hexadecimal number without digits", start);
			Raw raw = new Raw(NUMBER, start, pos, sql.substring(start, pos));
			raw.id = SymbolID.INTEGER_VALUE;
			raw.value = integer(new BigInteger(sql.substring(start + 2, pos), 16));
			return raw;
		}
		while (pos < length) {
			char c = sql.charAt(pos);
			if (Character.isDigit(c)) {
				pos++;
			} else if (c == '.' && !decimal && !exponent && next(1) != '*') {
				decimal = true;
				pos++;
			} else if ((c == 'e' || c == 'E') && !exponent
					&& (Character.isDigit(next(1)) || ((next(1) == '-' || next(1) == '+') && Character.isDigit(next(2))))) {
				exponent = true;
				pos += 2;
			} else {
				break;
			}
		}
		String text = sql.substring(start, pos);
		Raw raw = new Raw(NUMBER, start, pos, text);
		if (exponent) {
			raw.id = SymbolID.FLOAT_VALUE;
			raw.value = new Double(text);
		} else if (decimal) {
			raw.id = SymbolID.FLOAT_VALUE;
			raw.value = new BigDecimal(text);
		} else {
			raw.id = SymbolID.INTEGER_VALUE;
			raw.value = integer(new BigInteger(text));
		}
		return raw;
	}

	private static Number integer(BigInteger value) {
		if (value.bitLength() < 32)
			return new Integer(value.intValue());
		if (value.bitLength() < 64)
			return new Long(value.longValue());
		return new BigDecimal(value);
	}

	private static Number negate(Number value) {
		if (value instanceof Integer)
			return integer(BigInteger.valueOf(value.longValue()).negate());
		if (value instanceof Long)
			return integer(BigInteger.valueOf(value.longValue()).negate());
		if (value instanceof Double)
			return new Double(-value.doubleValue());
		return ((BigDecimal) value).negate();
	}

	private void noteComment(String text) {
		if (statementStart < 0 && pending.isEmpty())
			comment = text;
	}

	SQLException error(String message, int offset) {
		return SQLState.SQLException("Syntax error: " + message + " at character " + offset, SYNTAX_ERROR);
	}
}
