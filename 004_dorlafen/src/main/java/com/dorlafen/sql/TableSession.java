package com.dorlafen.sql;

import com.dorlafen.json.ValueUtils;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xpath.LocationStep;
import com.dorlafen.xpath.OpExpr;
import com.dorlafen.xpath.XPathSupport;
import com.dorlafen.xpath.ResultTable;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.WrappedExpr;
import com.dorlafen.table.QueryResult;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.storage.FileNode;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database whose tables are kept as row buffers below a root row buffer.
 */
public abstract class TableSession extends com.dorlafen.transfer.FileOperation {

  protected TableSession(String fileName,
                      com.dorlafen.transfer.DatabaseFile conn,
                      int openMode,
                      int length,
                      com.dorlafen.storage.Session con) throws SQLException {
    super(fileName,conn,openMode,length,con,con.accessMode);
    open(openMode,con);
    // This is reset after open, so opening alone does not count as a modification.
    btree.setBusy(false);
  }

  /** The pooled open hook: subclasses (CachedDatabase, JsonDatabase) load the store here. */
  protected void initialize(int openMode, com.dorlafen.storage.Session con) throws SQLException {
    loadDatabase(openMode, con);
  }

  protected abstract void loadDatabase(int openMode, com.dorlafen.storage.Session con) throws SQLException;

  public void shutdown() throws SQLException {
    releaseResources();
  }

  /** The pool's name for shutdown: the entry is dropped from its pool. */
  public void close() throws SQLException {
    shutdown();
  }

  private synchronized void releaseResources () throws SQLException {
    SQLException saveError = null;
    try {
      // Status stays 4 while resources are released and returns to 1 even if releasing throws.
      status = 4;
      if (this.btree != null) {
        try {
          // If save throws, close still runs and the save error is thrown once resources are
          // released. connection and btree are cleared either way, so a later shutdown leaves them alone.
          try {
            btree.prepareTarget((FileNode) connection);
          } catch (SQLException ex) {
            saveError = ex;
          } finally {
            //If closing fails, only the message is logged.
            btree.release();
          }
        } catch (SQLException ex) {
          DriverManager.println(ex.getMessage());
        } finally {
          this.connection = null;
          this.btree = null;
        }
      }
      if (this.memoryCache != null) {
        this.memoryCache.release();
        this.memoryCache = null;
      }
      if (this.cursorCache != null) {
        this.cursorCache.close();
        this.cursorCache = null;
      }
      if (saveError != null) {
        throw saveError;
      }
    } finally {
      status = 1;
    }
  }

  protected String getDatabaseType() {
    return "database";
  }

  private com.dorlafen.global.EvalContext memoryCache;
  private EvalConfig cursorCache;
  protected EvalConfig getCursorCache() {
    if (cursorCache == null) {
      com.dorlafen.storage.Session con = connection.getOptions();
      // Both caches are created together on first use and dropped together by releaseResources.
      memoryCache = new com.dorlafen.global.EvalContext(0, 16);
      cursorCache = new EvalConfig(memoryCache, con);
    }
    return cursorCache;
  }

  /** The store which holds the root row buffer of all tables. */
  protected QueryResult btree;

  protected XmlNode getRootPage() {return btree.getRoot();}

  /* TableDdlExecutor's names: the root node, a table by name, the changed mark, the file. */
  public XmlNode getRoot() {
    return getRootPage();
  }

  public ResultTable findTable(String tableName, ParseOptions spec) throws SQLException {
    return openTable(tableName, spec);
  }

  public void markDirty() throws SQLException {
    flush();
  }

  public FileNode getFileNode() {
    return (FileNode) connection;
  }

  /**
   * TableDdlExecutor's names for a DDL change. changeLevel: the session, held with weight from
   * (the use count openSession reserved for the caller), is held with weight to instead.
   */
  public void changeLevel(int from, int to) throws SQLException {
    reserve(to);
    release(from, 0);
  }

  /**
   * commit: the changed document is written back to its file now, as shutdown writes it; level
   * is the weight the caller holds the session with (1 after changeLevel).
   */
  public synchronized void commit(int level) throws SQLException {
    if (btree != null) {
      btree.prepareTarget((FileNode) connection);
    }
  }

  /**
   * rowLink.setTarget: the document is written to target from now on, i.e. when the session
   * closes (CLONE/COPY DATABASE opens the origin and points it at the copy).
   */
  public void setTarget(com.dorlafen.transfer.DatabaseFile target) {
    connection = target;
  }

  /** JsonTableFactory's names: the database file node (getFileNode) and its name (getDatabaseName). */
  public FileNode getPathFile() {
    return getFileNode();
  }

  public String getLongName() {
    return getDatabaseName();
  }

  /**
   * DocumentTable's copy constructor (a narrowed view of a table, IndexPruner) takes this as the
   * use count the view starts with (AbstractTable's third argument, ResourceRef.type): the count
   * this session was opened with (FileOperation.defaultType 6 from JsonTableFactory), the weight
   * its tables hold it by.
   */
  public int getPageSize() {
    return type;
  }

  /**
   * DocumentTable's name for setStatus: the access mode the document file is opened in
   * (JsonDatabase.loadDatabase opens it with getStatus(); 3 = read/write, upgradeAccessMode).
   */
  public void setAccessMode(int mode) {
    setStatus(mode);
  }

  protected synchronized void flush() throws SQLException {
    if (btree != null) {
      btree.setBusy(true);
    }
  }

  public synchronized void setIsolation(int level)
      throws SQLException {
    // Cursors are flushed before the store changes its isolation level.
    flush();
    if (btree != null) {
      btree.setLimit(level);
    }
  }

  /**
   * Create a new table in this database.
   */
  protected int createTable(boolean ifNotExists,
                            com.dorlafen.connection.QualifiedName table,
                            com.dorlafen.global.ObjectArrayList v,
                            com.dorlafen.global.ObjectArrayList[] constraints,
                            com.dorlafen.storage.Session con,
                            BaseConnection conn) throws SQLException {
    ResultTable meta = openTable(table.getName(),conn.getParseOptions());
    // A placeholder buffer counts as absent, so a table may be created over it. With ifNotExists
    // an existing table returns 0 instead of failing.
    if (meta.getBuffer() != null && !meta.getBuffer().isEmpty()) {
      if (ifNotExists) {
        return 0;
      } else {
        throw SQLState.SQLException(
            "Failed to create table " + table +
            " because it exists.", 786710);
      }
    }

    //Test if the root table is linked or still unnamed
    boolean rootLinked = false;
    if (getRootPage().getQName() == null || "database".equals(getRootPage().getName())) {
      String rootTable = getRootPage().getName();
      // A root named "database" is linked to the first name segment of the new table, and a root
      // with an empty name is left as is. Either way the check below is skipped.
      if ("database".equals(rootTable)) {
        getRootPage().setQName(new QName2(ResultTable.buildSinglePath(meta.expressions[0])));
        rootLinked = true;
      } else
        if (rootTable.length() == 0) {
        rootLinked = true;
      }
    }
    if (!rootLinked) {
      // Otherwise the first segment must not already exist under the root.
      Object lastTableSeg = meta.expressions[0];
      if (XPathSupport.hasTable(getRootPage(), lastTableSeg, meta.context)) {
        throw SQLState.SQLException(
            "Failed to create table " +
            ResultTable.buildPath(meta.expressions, meta.expressions.length) +
            " since there is a root table " + getRootPage().getName(),
            786710);
      }
    }

    //Create the table content hierarchically.
    XmlNode buffer = null;
    // Kind -94 keeps column definitions in the table buffer itself. Any other kind gets a separate
    // columns buffer.
    switch (meta.getBuffer() != null ? meta.getBuffer().getKind() : 33) {
      case -94:
        break;
      default:
        buffer = new XmlNode((byte) 33);
        break;
    }

    // A one-segment name maps onto the root itself. Longer names create the path below the root
    // and resolve it again.
    if (meta.expressions.length == 1) {
      meta.setBuffer(getRootPage());
    } else {
      XPathSupport.storeAtPath(getRootPage(), new LocationStep(meta.expressions), buffer,
                  conn.getParseOptions(), meta.expressions.length - 1);
      meta.setBuffer(XPathSupport.resolveContext(getRootPage(), meta.expressions, conn.getParseOptions(),
                                  getCursorCache(), false));
    }

    //Write table buffer into the database
    if (buffer == null) {
      buffer = meta.getBuffer();
    } else {
      // The table gets a __columns__ child holding the definitions and an empty __rows__ child,
      // both made by put: under a JSON object they are members (kind 35), not XML elements.
      meta.getBuffer().put("__columns__", buffer);
      XmlNode rows = new XmlNode((byte) 33);
      meta.getBuffer().put("__rows__",  rows);
    }
    CharArrayBuffer rv = new CharArrayBuffer();
    //Write column definitions into the table

    for (int i = 0; i < v.size(); i++) {
      ColumnDescriptor column = (ColumnDescriptor)v.get(i);
      switch (meta.getBuffer().getKind()) {
        case -94:
          // Each column becomes the string type,size,scale, for example 12,20,0.
          rv.setLength(0);
          rv.append(column.getType() + ",");
          rv.append(column.getDisplaySize() + ",");
          rv.append(column.getScale() + "");
          buffer.setAttributeString(column.getName(), rv.toString(),
                              conn.getParseOptions());
          break;
        default:
          XmlNode props = new XmlNode((byte) 31);
          props.put("name", column.getName()); //Add column name.
          props.put("type", new Integer(column.getType())); //Add column type
          props.put(
              "display_size", new Integer(column.getDisplaySize()));
          props.put("scale", new Integer(column.getScale()));
          buffer.add(props); //Add column attributes.
          break;
      }
    }
    flush();

    // The result is 1 for the table itself plus the update count of the generated constraint
    // statement, if there is one.
    int ct = 1;
    String createSql = ConstraintDef.buildCreateSql(table, constraints);
    if (createSql != null) {
      //Execute the generated SQL statement
      Statement stmt = conn.createStatement();
      try {
        ct += stmt.executeUpdate(createSql);
      } finally {
        stmt.close();
      }
    }
    return ct;
  }

  protected final XmlNode findTable(BaseConnection conn,
                                 String tableName) throws
      SQLException {
    ResultTable meta = openTable(tableName, conn.getParseOptions());

    // An unresolved name is an error here, whereas openTable returns the meta with a null buffer.
    if (meta.getBuffer() == null) {
      throw SQLState.SQLException(
          "Failed to find table " + tableName + " in database " + getDatabaseName(),
          212992);
    }
    return meta.getBuffer();
  }

  /**
   *
   * @param tableName table name
   * @param spec
   * @return TableMeta
   * @throws SQLException
   */
  public ResultTable openTable(String tableName,
                             ParseOptions spec) throws
      SQLException {
    return openTable(tableName, spec, true);
  }

  /**
   *
   * @param tableName String
   * @param spec TableSpec
   * @param ifNeedBuffer boolean
   * @return TableMeta
   * @throws SQLException
   */
  public ResultTable openTable(String tableName,
                                             ParseOptions spec,
                                             boolean ifNeedBuffer) throws
      SQLException {
    return loadTable(connection, getRootPage(),
                        tableName, spec, getCursorCache(),
                        ifNeedBuffer);
  }

  /**
   * Resolves a table name against a row buffer tree.
   *
   * @param conn the database file, may be null
   * @param hier the root row buffer
   * @param tableName the table name
   * @param spec the table spec
   * @param cache the cache for resolved tables
   * @param ifNeedBuffer
   * @return TableMeta
   */
  public static ResultTable loadTable(com.dorlafen.transfer.DatabaseFile conn,
      XmlNode hier, String tableName, ParseOptions spec, EvalConfig cache,boolean ifNeedBuffer) throws
      SQLException {
    //Parse the table name into its nodes
    BaseExpr[] nodes = XPathSupport.parseNodes(
        tableName);
    // Wrapping and grouping are removed to reach the first name segment.
    BaseExpr n = nodes[0];
    if (n instanceof WrappedExpr) {
      n = ((WrappedExpr)n).getWrapped();
    }
    if (n instanceof OpExpr) {
      n = ((OpExpr)n).operand;
    }
    ResultTable meta = null;
    if (n instanceof LocationStep) {
      LocationStep id = (LocationStep)n;
      //The name is known to the root or matches the database name (the file name without its
      //suffix: DatabaseFile.getName keeps it, t.json holds table t)
      if (hier.matchesName(id.getName(), spec) ||
          (conn != null &&
           ValueUtils.namesMatch(conn.getBaseName(), id.getName(), spec.flagByte))) {
        id.setTestKind(100001);
      } else {
        switch (hier.getKind()) {
          case -94:
          case 35:
            meta = null;
            break;
        }
      }
    }
    XmlNode buffer = XPathSupport.resolveContext(hier, nodes,
                                spec, cache, ifNeedBuffer);
    return new ResultTable(nodes,buffer,spec);
  }
}
