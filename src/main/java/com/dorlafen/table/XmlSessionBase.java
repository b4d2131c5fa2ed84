package com.dorlafen.table;

import com.dorlafen.cache.BaseCache;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.parse.Token;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.NameTable;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

/**
 * Base of the document parsers EvalConfig hands out (StatementParser for JSON, XmlSession for
 * XML): the hooks of the LR runtime (parser/LrParser, AbstractXmlSession's base) under the names
 * the subclasses give them, over AbstractXmlSession (config, session, the name table and
 * storeResult, the state of one parse). cache holds the containers still open, innermost last; depth is the depth of the
 * node a re-parse starts from (0 for a whole document); with streaming set, nodes deep enough are
 * built lazily. A parse runs on the caller's thread, on a thread of its own, or on the loader
 * threads of sqlConn when one is set.
 */
public abstract class XmlSessionBase extends AbstractXmlSession {

	/** XmlSession's name for session. */
	public final Session		options;

	/** The open containers of the current parse, innermost last (AbstractXmlSession's readContext). */
	public final ObjectStack	cache		= readContext;

	/** The names JsonParseActions and XmlSession use for cache. */
	public final ObjectStack	nodeStack	= cache;

	public final ObjectStack	frameStack	= cache;

	protected int				depth;

	protected boolean			streaming;

	/** The connection whose loader threads run background parses; null: a thread of its own. */
	protected BaseCache			sqlConn;

	/** A parser made without a config (XmlUtil's) opens its documents through one of its own. */
	protected XmlSessionBase(EvalConfig config, Session session) {
		super(config != null ? config : new EvalConfig(null, session), session);
		this.options = session;
	}

	/* The tables and hooks of the LR runtime, under the names the parsers give them. */

	public abstract short[][] getStateSizes();

	public abstract short[][] getTransitionTable();

	public abstract short[][] getDefaultTable();

	protected abstract void initReader();

	public abstract Token fetchResult(int action, LrParser parser, ObjectStack stack, int top) throws Exception;

	public abstract int getEndState();

	public abstract int getPadding();

	public abstract int getVersion();

	public abstract void attachReader() throws Exception;

	public abstract Token nextToken() throws Exception;

	protected short[][] loadReduceRules() {
		return getStateSizes();
	}

	protected short[][] loadActionTable() {
		return getTransitionTable();
	}

	protected short[][] loadGotoTable() {
		return getDefaultTable();
	}

	protected int getAcceptSymbol() {
		return getEndState();
	}

	protected int getEofSymbol() {
		return getPadding();
	}

	protected int getTokenId() {
		return getVersion();
	}

	protected ParseNode reduce(int action, LrParser parser, ObjectStack stack, int top) throws Exception {
		return fetchResult(action, parser, stack, top);
	}

	protected void initTables() {
		initReader();
	}

	protected void onStart() throws Exception {
		attachReader();
	}

	public ParseNode scanNext() throws Exception {
		return nextToken();
	}

	/* What EvalConfig asks of a parser. */

	/** Parses a file (or its open stream); async lets a large one go on in the background. */
	public abstract QueryResult createIterator(FileNode file, AbstractLobStream stream, boolean async) throws SQLException;

	public abstract DelegatingNode prepare(String text) throws SQLException;

	/** AbstractXmlSession's name for createIterator. */
	public QueryResult createStatement(FileNode file, AbstractLobStream stream, boolean async) throws SQLException {
		return createIterator(file, stream, async);
	}

	/** AbstractXmlSession's name for prepare. */
	public DelegatingNode prepareNode(String text) throws SQLException {
		return prepare(text);
	}

	/** Parses the whole input (XmlSession's name for parse). */
	protected void parseContent() throws Exception {
		parse();
	}

	/** Ends a parse (XmlSession's name for reset). */
	protected void endDocument() {
		reset();
	}

	/** The names interned during the current parse (AbstractXmlSession's getNames). */
	public NameTable getFactory() {
		return getNames();
	}

	/**
	 * Adds value (null too) as the last child of node (AbstractXmlSession.storeResult: a second
	 * child turns the content into a list that takes the node's kind as its format).
	 */
	public final void linkNodes(XmlNode node, Object value) {
		storeResult(node, value);
	}
}
