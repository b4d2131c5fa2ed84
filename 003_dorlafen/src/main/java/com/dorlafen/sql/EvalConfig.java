/*
 * Hands out query statements and JSON document cursors for a session, reusing statement handles
 * from two pools of up to 30 handles each. getCachedValue takes a pooled handle or builds a new
 * one: an XmlSession for true, a StatementParser for false. getPreparedStatement returns its
 * handle to the pool afterwards, while fetchCursor and executeRangeQuery keep theirs. close
 * empties and drops both pools and clears properties and session; after that, getCachedValue
 * always builds new handles and setCachedValue discards what it is given.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LinkedValueList;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.CommentBase;
import com.dorlafen.storage.FileNode;
import com.dorlafen.io.NodeSource;
import com.dorlafen.storage.RangeSource;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.table.CursorImpl;
import com.dorlafen.table.XmlSession;

import java.sql.SQLException;

public class EvalConfig implements com.dorlafen.xml.ValueSource {
    private com.dorlafen.global.EvalContext properties;
    private Session session;
    /**
     * Pool for the true flag (XmlSession handles); callPool serves the false flag (StatementParser
     * handles), and each pool is locked on its own.
     */
    private LinkedValueList statementPool = new LinkedValueList();
    private LinkedValueList callPool = new LinkedValueList();

    public RangeSource createQueryStatement(boolean reuse, CommentBase basicQuery, boolean addFrom, String label) throws SQLException {
        // Returns a CursorImpl when reuse is set, otherwise a RangeSource with both flags false.
        if (reuse)
            return new CursorImpl(basicQuery, addFrom, label);
        return new RangeSource(basicQuery, false, false, label);
    }

    protected com.dorlafen.table.XmlSessionBase newStatementHandle(boolean reuse, Session session) {
        if (reuse)
            return new XmlSession(this, session);
        return new StatementParser(this, session);
    }

    public com.dorlafen.table.QueryResult getCursor(FileNode row, AbstractLobStream lobStream, boolean readOnly)
            throws SQLException {
        return fetchCursor(false, row, lobStream, readOnly);
    }

    /**
     * A document of the connection by name (BaseConnection's document tables): the file of that
     * name in the connection's folder (the session's rootFile), read. A missing file gives an entry
     * without data, or with create an empty document (a JSON object) that is written to the file
     * when it is saved.
     */
    public com.dorlafen.table.QueryResult find(boolean create, String name) throws SQLException {
        FileNode file = (FileNode) session.rootFile.getChild(name);
        // An existing file is opened read-only unless create is set.
        if (file.exists())
            return getCursor(file, null, !create);
        DelegatingNode node = new DelegatingNode();
        if (create) {
            com.dorlafen.xml.XmlNode root = new com.dorlafen.xml.XmlNode((String) null);
            root.setKind((byte) 31);
            node.setDelegate(root);
        }
        return new com.dorlafen.table.QueryResult(node, file, null, session, name);
    }

    /** A JSON document's tree (TableSession's getParser().parse, AbstractDatabase's open). */
    public com.dorlafen.table.QueryResult parse(FileNode row, AbstractLobStream lobStream, boolean readOnly)
            throws SQLException {
        return getCursor(row, lobStream, readOnly);
    }

    public com.dorlafen.table.QueryResult open(FileNode row, AbstractLobStream lobStream, boolean readOnly)
            throws SQLException {
        return getCursor(row, lobStream, readOnly);
    }

    public com.dorlafen.table.QueryResult getPooledCursor(FileNode row, AbstractLobStream lobStream, boolean readOnly)
            throws SQLException {
        return fetchCursor(true, row, lobStream, readOnly);
    }

    private com.dorlafen.table.QueryResult fetchCursor(boolean reuse, FileNode row, AbstractLobStream lobStream, boolean readOnly)
            throws SQLException {
        // The handle is not returned to the pool here, so it stays with the cursor it produced.
        com.dorlafen.table.XmlSessionBase stmt = getCachedValue(reuse);
        return stmt.createIterator(row, lobStream, readOnly);
    }

    protected DelegatingNode getPreparedStatement(boolean compile, String sql) throws SQLException {
        com.dorlafen.table.XmlSessionBase handle = getCachedValue(compile);
        try {
            // The finally clause gives the handle back even when prepare throws, as long as the
            // pool holds fewer than 30.
            return handle.prepare(sql);
        } finally {
            setCachedValue(compile, handle);
        }
    }

    public com.dorlafen.xml.XmlNode executeRangeQuery(AbstractLobStream lobStream, String rootName, long startPos, long endPos, String filePath)
            throws SQLException {
        com.dorlafen.xml.XmlNode rootNode = new com.dorlafen.xml.XmlNode(rootName);
        boolean compile = true;
        // The stream span from startPos to endPos is passed on as an int length, so it must fit in
        // int range.
        RangeSource range = new RangeSource(new NodeSource(lobStream, startPos, endPos), false, false, filePath);
        com.dorlafen.table.XmlSessionBase handle = getCachedValue(compile);
        // The step builds its output under rootNode, which is then returned.
        handle.executeStep(rootNode, new com.dorlafen.global.ObjectMap(), 1, range, 0L, (int) (endPos - startPos));
        return rootNode;
    }

    /**
     * Releases both pools if the object is collected without close having been called.
     */
    protected void finalize() {
        this.close();
    }

    public boolean isClosed() {
        // close drops both pools together, so this reports whether close has run.
        return statementPool == null && callPool == null;
    }

    /**
     * A second call finds both pools null and only clears fields that are already null.
     */
    public synchronized void close() {
        if (statementPool != null) {
            statementPool.clear();
            statementPool = null;
        }
        if (callPool != null) {
            callPool.clear();
            callPool = null;
        }
        properties = null;
        session = null;
    }

    /** XPathSupport's name for getProperties. */
    public com.dorlafen.global.EvalContext getOptions() {
        return getProperties();
    }

    public com.dorlafen.global.EvalContext getProperties() {
        return properties;
    }

    public EvalConfig(com.dorlafen.global.EvalContext properties, Session session) {
        this.session = session;
        this.properties = properties;
    }

    public void setCachedValue(boolean compile, com.dorlafen.table.XmlSessionBase stmt) {
        // A handle offered when the pool already holds 30 is dropped, which caps each pool at 30.
        final int POOL_SIZE = 30;
        LinkedValueList poolChain = compile ? statementPool : callPool;
        if (poolChain != null) {
            synchronized (poolChain) {
                if (poolChain.size() < POOL_SIZE)
                    poolChain.add(stmt);
            }
        }
    }

    public com.dorlafen.table.XmlSessionBase getCachedValue(boolean compile) {
        LinkedValueList poolChain = compile ? statementPool : callPool;
        if (poolChain != null) {
            synchronized (poolChain) {
                if (poolChain.size() > 0) {
                    return (com.dorlafen.table.XmlSessionBase) poolChain.removeFirst();
                }
            }
        }
        // Built outside the lock, and also when the pool is null after close, in which case
        // session is null as well.
        return newStatementHandle(compile, session);
    }
}
