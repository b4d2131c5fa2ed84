/*
 * Drives a table-driven LR parse whose lexer feeds tokens to actions that build a tree of XmlNode
 * objects under a DelegatingNode document. The entry points createIterator, prepare and
 * parseStream each empty the node cache, make a new document and input source, and point the lexer
 * at that source. Each then runs parseInternal, either inline or, for large files, on a background
 * thread while the caller waits for the root node. Nodes come from buildNode, which picks plain,
 * context or lazy nodes from the cache size, depth, streaming and the running flag. executeStep
 * later re-parses a stored range into an existing node. The fields document, operation,
 * currentNode, depth and pendingTokens are shared state that each entry point overwrites.
 */
package com.dorlafen.sql;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parse.Token;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.OffsetSource;
import com.dorlafen.storage.RangeSource;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.Slice;
import com.dorlafen.storage.StringCharReader;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.table.ContextNode;
import com.dorlafen.table.LazyNode;
import com.dorlafen.table.QueryResult;
import com.dorlafen.table.XmlSource;
import com.dorlafen.table.StreamOperation;
import com.dorlafen.table.StringOperation;
import com.dorlafen.table.XmlSessionBase;

import java.io.InputStream;
import java.sql.SQLException;

public class StatementParser extends XmlSessionBase {
   /**
    * These three tables are handed to the LR parser through the getters below, and the action
    * numbers it produces are resolved in fetchResult, so they must stay consistent with
    * JsonParseActions.
    */
   protected static final short[][] stateSizes = {{0, 2}, {1, 1}, {1, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}};
   protected static final short[][] transitionTable = {{2, 2, 6, 3, -1, 0}, {-1, -3}, {-1, -2},
         {0, 10, 2, 6, 3, 7, 4, 9, 5, 5, 6, 8, -1, 0}, {-1, -6}, {-1, -4}, {-1, -5}, {-1, -8}, {-1, -7}, {-1, -1}};
   protected static final short[][] defaultTable = {{1, 3, -1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
         {-1, -1}, {-1, -1}, {-1, -1}};
   /**
    * Created by initReader and linked to this builder and the current document by attachReader.
    * Without initReader, both fetchResult and attachReader fail on null.
    */
   protected JsonParseActions actions;
   SqlLexer lexer;
   DelegatingNode document;
   XmlSource operation;
   boolean ready;
   boolean closing;
   /**
    * Passed to each QueryResult that createIterator builds; it is null unless set elsewhere.
    */
   String encoding = null;
   /**
    * True only while run() is executing on a background thread. During that time createNodeFor
    * builds lazy nodes.
    */
   private boolean running;
   protected XmlNode currentNode;
   /**
    * Holds the values of skipped symbol-7 tokens until flushPending hands them to the next node.
    * After each handover a new list replaces this one, so the list a node received is never
    * emptied here.
    */
   private ObjectArrayList pendingTokens = new ObjectArrayList(1);

   public short[][] getStateSizes() {
      return stateSizes;
   }

   public short[][] getTransitionTable() {
      return transitionTable;
   }

   public short[][] getDefaultTable() {
      return defaultTable;
   }

   protected void initReader() {
      this.actions = new JsonParseActions();
   }

   /**
    * Delegates each reduce action to JsonParseActions, which builds nodes through the
    * package-private methods at the end of this class.
    */
   public Token fetchResult(int action, LrParser cursor, ObjectStack context, int state) throws Exception {
      return this.actions.performAction(action, cursor, context, state);
   }

   public int getStartState() {
      return 0;
   }

   public int getEndState() {
      return 0;
   }

   public int getPadding() {
      return 0;
   }

   public int getVersion() {
      return 1;
   }

   /**
    * This method reads document at the moment it is called. The actions therefore target whichever
    * DelegatingNode existed at that time.
    */
   public void attachReader() throws Exception {
      this.actions.jsonBuilder = this;
      this.actions.jsonContext = this.document;
   }

   public Token nextToken() throws Exception {
      Token token = this.lexer.nextToken();
      // tokens of type 7 are collected and attached to the next created node
      if (token.symbol == 7) {
         this.pendingTokens.add(token.value);
         // The method recurses once per skipped token, so a long run of type-7 tokens deepens the
         // stack one frame each.
         return this.nextToken();
      } else {
         return token;
      }
   }

   protected boolean isOperationActive() {
      return this.operation != null && this.operation.isActive();
   }

   protected StatementParser(EvalConfig config, Session session) {
      super(config, session);
      this.lexer = new SqlLexer(this);
   }

   private void prepareSession() {
      if (this.currentNode == null) {
      }

      // Emptying the cache before every parse or step stops open nodes from an earlier run
      // becoming parents or root candidates in buildNode.
      this.cache.clear();
   }

   /**
    * Parses a file into a QueryResult. A zero-length file skips parsing and returns the result
    * with no root. An async request with a length above 8388608 is parsed on another thread;
    * anything else is parsed before returning.
    */
   public QueryResult createIterator(FileNode file, AbstractLobStream stream, boolean async) throws SQLException {
      try {
         this.prepareSession();
         this.document = new DelegatingNode();
         this.operation = null;
         this.operation = new QueryResult(this.document, file, stream, this.session, this.encoding);
         this.lexer.setInput(this.operation);
         // When streaming is true, buildNode may create lazy nodes for deeper levels during a
         // background parse.
         this.streaming = !this.session.isInMemory();
         long length = file.length();
         if (length != 0L) {
            if (this.sqlConn == null) {
               // large inputs are parsed on a background thread; wait until the root element exists
               if (async && length > 8388608L) {
                  Thread thread;
                  (thread = new Thread(this)).setDaemon(true);
                  thread.start();
                  int waited = 0;

                  // Polls once per millisecond. After more than 5000 polls it gives up with an
                  // error. If the wait is interrupted, the loop breaks and the result is returned,
                  // possibly without a root.
                  while(this.document.getDelegate() == null) {
                     // a parse that failed before the root exists gives its own error
                     if (this.operation.parseError != null) {
                        throw this.operation.parseError;
                     }

                     try {
                        Thread.sleep(1L);
                        ++waited;
                     } catch (InterruptedException e) {
                        break;
                     }

                     if (waited > 5000) {
                        throw SQLState.SQLException("Failed to get a root element in 5 seconds", 270336);
                     }
                  }
               } else {
                  this.parseInternal();
               }
            } else if (async) {
               // With a connection, the connection's executor runs the parse. Waiting also ends
               // quietly once the connection is closed.
               this.sqlConn.getExecutor().submit(this);
               int waited = 0;

               while(this.document.getDelegate() == null && !this.sqlConn.isClosed()) {
                  if (this.operation.parseError != null) {
                     throw this.operation.parseError;
                  }

                  try {
                     Thread.sleep(1L);
                     ++waited;
                  } catch (InterruptedException e) {
                     break;
                  }

                  if (waited > 5000) {
                     throw SQLState.SQLException("Failed to get a root element in 5 seconds", 270336);
                  }
               }
            } else {
               // Inline parsing is used both when a connection exists and async is false, and when
               // no connection exists and the file is small.
               this.parseInternal();
            }
         }

         return (QueryResult)this.operation;
      } catch (SQLException e) {
         throw e;
      } catch (Throwable e) {
         // Non-SQL failures are rewrapped with code 270336; only the message is kept.
         throw SQLState.SQLException(e.getMessage(), 270336);
      }
   }

   /**
    * Parses a whole string synchronously. With streaming off, no lazy nodes are built, and the
    * returned document's delegate is the root node.
    */
   public DelegatingNode prepare(String text) throws SQLException {
      try {
         this.prepareSession();
         this.document = new DelegatingNode();
         this.operation = new StringOperation(text, false);
         this.lexer.setInput(this.operation);
         this.streaming = false;
         this.parseInternal();
         return this.document;
      } catch (SQLException e) {
         throw e;
      } catch (Throwable e) {
         throw SQLState.SQLException(e.getMessage(), 270336);
      }
   }

   /**
    * Does the same as prepare, but reads from an InputStream.
    */
   protected DelegatingNode parseStream(InputStream stream) throws SQLException {
      try {
         this.prepareSession();
         this.document = new DelegatingNode();
         this.operation = new StreamOperation(stream, false);
         this.lexer.setInput(this.operation);
         this.streaming = false;
         this.parseInternal();
         return this.document;
      } catch (SQLException e) {
         throw e;
      } catch (Throwable e) {
         throw SQLState.SQLException(e.getMessage(), 270336);
      }
   }

   /**
    * Background entry point. Errors are printed and kept with the source: createIterator throws one
    * that comes before the root exists, and the document is not written back; while running is set
    * createNodeFor builds lazy nodes.
    */
   public void run() {
      try {
         this.running = true;
         this.parseInternal();
      } catch (SQLException e) {
         this.operation.parseError = e;
         e.printStackTrace();
      } catch (Throwable e) {
         this.operation.parseError = e;
         e.printStackTrace();
      } finally {
         this.running = false;
      }

   }

   /**
    * After parse and reset, a root that is still an open ContextNode is reported as not closed.
    * Otherwise any pending tokens, such as trailing ones after the last node, go to the root.
    */
   private void parseInternal() throws Throwable {
      try {
         this.parse();
         this.reset();
         if (this.document != null && this.document.getDelegate() instanceof ContextNode && ((ContextNode)this.document.getDelegate()).isOpen()) {
            throw SQLState.SQLException((new StringBuffer()).append(this.document.getDelegate().getLocalName()).append(" is not closed.").toString(), 270336);
         } else {
            this.flushPending(this.document.getDelegate());
         }
      } catch (SQLException e) {
         // On failure, open nodes are closed with end 0. The SQLException is rethrown only while
         // the connection is open and the operation is still active; otherwise it is swallowed.
         this.clearResults(null);
         if ((this.sqlConn == null || !this.sqlConn.isClosed()) && this.isOperationActive()) {
            throw e;
         }
      } catch (Throwable e) {
         this.clearResults(null);
         // Other errors are rethrown unless the connection is closed.
         if (this.sqlConn == null || !this.sqlConn.isClosed()) {
            throw e;
         }
      }

   }

   /**
    * Closes the given node and then walks the cache from the front, setting end 0 on each open
    * ContextNode. The walk stops at the first cached entry that is not a ContextNode.
    */
   protected void clearResults(XmlNode node) {
      if (node != null && node instanceof ContextNode) {
         ContextNode context;
         if ((context = (ContextNode)node).isOpen()) {
            context.setEnd(0L);
         }
      }

      for(int i = 0; i < this.cache.size(); ++i) {
         XmlNode cached;
         if (!((cached = (XmlNode)this.cache.get(i)) instanceof ContextNode)) {
            break;
         }

         ContextNode context;
         if ((context = (ContextNode)cached).isOpen()) {
            context.setEnd(0L);
         }
      }

   }

   protected XmlNode createNodeFor(Token token) {
      // Nodes are lazy only while run() is parsing on a background thread.
      return this.buildNode(token, this.running);
   }

   protected XmlNode buildNode(Token token, boolean lazy) {
      byte kind;
      // Token kinds 31 and 33 are kept as the node kind, and every other kind becomes 34. For
      // example, a token of kind 5 yields kind 34.
      switch(token.kind) {
      default:
         kind = 34;
         break;
      case 31:
      case 33:
         kind = (byte)token.kind;
      }

      int size = this.cache.size();
      XmlNode node;
      // An empty cache with a currentNode means executeStep is re-parsing into an existing node,
      // so that node is reused instead of making a new one.
      if (size == 0 && this.currentNode != null) {
         node = this.currentNode;
      } else if (lazy) {
         // The parent is the last cached node, or currentNode when the cache is empty. That is
         // null only for the very first node of a fresh parse.
         ContextNode parent = (ContextNode)(size == 0 ? this.currentNode : this.cache.get(this.cache.size() - 1));
         // Levels from 2 down (cache size plus depth) become LazyNodes when streaming. For
         // example, size 1 at depth 0 gives a ContextNode, and size 2 gives a LazyNode.
         if (size + this.depth >= 2 && this.streaming) {
            node = new LazyNode(parent, null, token, this.sqlConn, false, null);
            node.setKind(kind);
            this.flushPending(node);
         } else {
            node = new ContextNode(parent, null, token);
            node.setKind(kind);
            // Only the top-level node becomes the document's delegate, and that makes
            // createIterator's wait loop end.
            if (size + this.depth == 0 && this.document != null) {
               this.document.setDelegate(node);
            }

            this.flushPending(node);
         }

         // Without a connection (parse on a thread of its own) the config's threads serve the readers.
         node.attachType(this.operation, this.sqlConn == null ? this.config.getProperties() : this.sqlConn.getExecutor());
         node.setLimit(1000);
         // The parent is flushed whenever getTimeLimit() modulo (interval + 1) equals the
         // interval. For example, with interval 9 that happens at 9, 19, 29 and so on.
         if (parent != null && parent.getTimeLimit() % (parent.getInterval() + 1) == parent.getInterval()) {
            parent.flush();
         }
      } else {
         node = new XmlNode(kind);
         if (size + this.depth == 0 && this.document != null) {
            this.document.setDelegate(node);
         }

         this.flushPending(node);
      }

      return node;
   }

   /**
    * Re-parses the source range stored for a lazy node into that same node, at its own depth.
    */
   protected void handleNode(LazyNode node) throws SQLException {
      this.executeStep(node, null, node.getDepth(), node.getResultValue(), node.getStartOffset(), node.getEndOffset());
   }

   /**
    * Sets currentNode and depth so that buildNode reuses the node and computes levels below it.
    * The range is then parsed with a reader cut to [start, end).
    */
   public void executeStep(XmlNode node, ObjectMap params, int nodeDepth, CharSource source, long start, long end) throws SQLException {
      this.currentNode = node;
      this.depth = nodeDepth;
      this.prepareSession();

      try {
         CharSource reader;
         if (source instanceof RangeSource) {
            reader = new OffsetSource((RangeSource)source, start, end);
         } else if (source instanceof StringCharReader) {
            // StringCharReader and Slice ranges are cast to int, so offsets must fit in an int.
            reader = ((StringCharReader)source).subReader((int)start, (int)end);
         } else if (source instanceof Slice) {
            reader = ((Slice)source).subSlice((int)start, (int)end);
         } else if (source instanceof StringCharReader) {
            reader = ((StringCharReader)source).subReader((int)start, (int)end);
         } else {
            // Any other source must be an OffsetSource. A different type fails the cast, and that
            // error is rewrapped below.
            reader = new OffsetSource((OffsetSource)source, start, end);
         }

         this.lexer.setReader(reader);
         this.parse();
      } catch (SQLException e) {
         throw e;
      } catch (Exception e) {
         throw SQLState.SQLException(e, 270336);
      } finally {
         // Clearing these fields stops a later full parse from reusing the node or depth from this
         // step.
         this.currentNode = null;
         this.depth = 0;
      }
   }

   protected void flushPending(XmlNode node) {
      if (this.pendingTokens.count() > 0) {
         // Every token collected since the last node goes to this node in one list.
         node.addExtra(this.pendingTokens);
         this.pendingTokens = new ObjectArrayList(1);
      }

   }

   /* The names JsonParseActions calls these by. */

   XmlNode getOrCreateNode(Token token, boolean lazy) {
      // Lets the actions choose laziness directly, unlike createNode, which follows the running
      // flag.
      return this.buildNode(token, lazy);
   }

   XmlNode createNode(Token token) {
      return this.createNodeFor(token);
   }

   void discardNode(XmlNode node) {
      // Closes an open context node and any open cached nodes, as clearResults does after a
      // failure.
      this.clearResults(node);
   }

   void registerNode(XmlNode node) {
      // Hands pending tokens to a node that the actions created themselves.
      this.flushPending(node);
   }
}
