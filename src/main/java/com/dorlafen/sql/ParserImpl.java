package com.dorlafen.sql;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.Literal;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseAction;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.parser.ParserContext;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The connection's SQL parser: StatementLexer tokens, SqlParseTables (src/main/cup/sql.cup) on
 * the LR runtime, ParseReducer's actions. parse(sql) leaves the statement list (the value of the
 * start symbol) in getParseResult().
 * <p>
 * While a statement is reduced, originStack and batchStack hold one list per sub-query level
 * (stackIndex is the current level) of the sub-queries met so far; they are emptied once the
 * statement is complete, so each statement sees only its own.
 */
public class ParserImpl extends ParserContext {

	/** Non-terminal of a statement with its terminator (sql.cup: terminated_statement). */
	private static final int		STATEMENT_DONE	= 2;

	final StatementLexer			lexer			= new StatementLexer();

	private final ParseReducer		reducer			= new ParseReducer();

	/** The settings of the connection (BaseConnection) the parse reads: catalog, flags, charset. */
	private final Session			settings;

	/** The SQL text being parsed. */
	String							sqlText;

	LevelStack						originStack		= new LevelStack();

	LevelStack						batchStack		= new LevelStack();

	int								stackIndex;

	/** Catalog of the connection when the parse started; the statement list's name. */
	String							defaultCatalog;

	private ParseNode				result;

	ParserImpl(ConnectionCore connection) {
		this(connection.getSession());
	}

	/** A parser reading these settings (ExpressionParser's, outside a connection). */
	ParserImpl(Session settings) {
		this.settings = settings;
		this.reducer.parser = this;
	}

	void parse(String sql) throws Exception {
		sqlText = sql;
		lexer.setInput(sql);
		clearSubqueries();
		defaultCatalog = settings.catalog;
		result = null;
		ParseNode parsed = parse();
		((ParsedCatalog) parsed.value).type = lexer.getParamCount();
		result = parsed;
	}

	ParseNode getParseResult() {
		return result;
	}

	/** The connection's flags, which decide escapes and case rules of literals and names. */
	int getMode() {
		return settings.flags;
	}

	/** The connection's charset, used to convert literals. */
	String getOffset() {
		return settings.charset;
	}

	/** The connection's settings, which the FROM items and sub-queries open their tables with. */
	Session getLocation() {
		return settings;
	}

	/**
	 * A value given as text for a column of another type: the text converted to sqlType under
	 * the connection flags and charset, as a literal of the statement would be.
	 */
	public static Object convertString(int sqlType, String text, int flags, String charset)
			throws SQLException {
		return ExprFactory.convert(text, sqlType, flags, charset);
	}

	private void clearSubqueries() {
		originStack.clear();
		batchStack.clear();
		stackIndex = 0;
	}

	protected short[][] loadReduceRules() {
		return SqlParseTables.productions();
	}

	protected short[][] loadActionTable() {
		return SqlParseTables.actions();
	}

	protected short[][] loadGotoTable() {
		return SqlParseTables.gotos();
	}

	/** A parameter marker's value becomes the Literal of its 0-based index. */
	public ParseNode scanNext() throws Exception {
		ParseAction token = lexer.nextToken();
		if (token.key == SymbolID.QUESTION_MARK)
			token.value = new Literal(((Integer) token.value).intValue());
		return token;
	}

	protected ParseNode reduce(int action, LrParser parser, ObjectStack stack, int stackDepth)
			throws Exception {
		ParseAction node = reducer.reduce(action, this, stack, stackDepth);
		if (node.key == STATEMENT_DONE)
			clearSubqueries();
		return node;
	}

	/**
	 * One list per sub-query level. get takes a level's list out: a finished sub-query or
	 * statement is handed the sub-queries of its level once, so no deeper level is left behind
	 * for the next one. getAt reads a level's list in place (a new sub-query joins it).
	 */
	static final class LevelStack {
		private final ObjectArrayList	levels	= new ObjectArrayList(5);

		int size() {
			return levels.size();
		}

		Object get(int level) {
			return levels.remove(level);
		}

		Object getAt(int level) {
			return levels.get(level);
		}

		void add(Object list) {
			levels.add(list);
		}

		void clear() {
			levels.clear();
		}
	}
}
