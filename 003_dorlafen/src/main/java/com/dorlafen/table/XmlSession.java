/*
 * Parses XML from a file, a string or an input stream into a fresh SchemaNode document, with
 * NodeTestBase pulling tokens from the current source. It also caches entity and document sources
 * by file key, public id and name. Each parse entry point resets the caches and the frame stack,
 * checks the namespace flags, builds a new document and source, then runs finishParsing. For a
 * large file with async set, that work runs on a daemon thread or the connection's executor while
 * the caller polls until a root element appears. createFrame builds each element's node, and a
 * LazyNode it leaves behind can later be parsed on its own through resumeFrameWith over a slice of
 * the original characters. The document, source, frame stack, root frame and depth are instance
 * fields, so they hold one parse's state at a time.
 */
package com.dorlafen.table;

import com.dorlafen.parser.LrParser;
import com.dorlafen.parse.Token;
import com.dorlafen.global.CharSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.Slice;
import com.dorlafen.storage.OffsetSource;
import com.dorlafen.storage.RangeSource;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.StringCharReader;
import com.dorlafen.xml.AttributeDecl;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.ElementNode2;
import com.dorlafen.xml.NamespaceSupport;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.SchemaNode;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xml.XmlUtil;

import java.io.InputStream;
import java.sql.SQLException;

public class XmlSession extends XmlSessionBase
{

    /**
     * Three decoded tables, filled once by the static block and handed to the base through
     * getStateSizes, getTransitionTable and getDefaultTable.
     */
    protected static final short[][] charMapA;
    protected static final short[][] charMapB;
    protected static final short[][] charMapC;

    public short[][] getCharMapA()
    {
        return charMapA;
    }

    public short[][] getCharMapB()
    {
        return charMapB;
    }

    public short[][] getCharMapC()
    {
        return charMapC;
    }

    /**
     * openReader and bindReader dereference reader, so this must have run before either of them.
     */
    protected void initReader()
    {
        reader = new XmlReader();
    }

    /**
     * Passes the mode, parser, stack and stack top straight to the reader and returns the token it
     * produces.
     */
    public Token openReader(int mode, LrParser parser, ObjectStack stack, int top)
            throws SQLException
    {
        return reader.open(mode, parser, stack, top);
    }

    /**
     * Always 0; the base reads it through getStartState.
     */
    public int getSkipMode()
    {
        return 0;
    }

    /**
     * Always 0; the base reads it through getEndState.
     */
    public int getOffset()
    {
        return 0;
    }

    /**
     * Always 0; the base reads it through getPadding.
     */
    public int getReserved()
    {
        return 0;
    }

    public int getVersion()
    {
        return 1;
    }

    /**
     * Copies the current document reference into the reader. Each parse assigns a new SchemaNode
     * to document, so this must run again after a parse for the reader to see the new document.
     */
    public void bindReader()
            throws SQLException
    {
        reader.session = this;
        reader.document = document;
    }

    /**
     * Each call advances the driver by one token over whatever source was last set on it.
     */
    public Token getResult()
            throws SQLException
    {
        return driver.nextToken();
    }

    /**
     * True only while a source exists and reports itself active. finishParsing uses this to decide
     * whether a parse error is rethrown or dropped.
     */
    protected boolean isBusy()
    {
        return current != null && current.isActive();
    }

    /**
     * The three caches start with capacity 31. namespaces defaults to true and namespacePrefixes
     * to false, so checkNamespaceFlags passes until these are changed. The driver is built with
     * this session as its owner.
     */
    public XmlSession(EvalConfig env, Session session)
    {
        super(env, session);
        byPath = new ObjectMap(31);
        byNameFirst = new ObjectMap(31);
        byNameSecond = new ObjectMap(31);
        encoding = null;
        namespaces = true;
        namespacePrefixes = false;
        stringPool = new NamespaceSupport();
        scratch = new StringBuffer(16);
        driver = new NodeTestBase(this);
    }

    public XmlSource getCachedEntry(FileStatementBase parent, String publicId, String systemId)
            throws SQLException
    {
        // The CachedDocument is created before the lookup, so it is built even on a cache hit,
        // where it is then discarded.
        CachedDocument xmldocument = CachedDocument.create(parent, publicId, systemId, null, options);
        String key = xmldocument.file.getKey();
        // The file key is tried first. For example, a source registered earlier under public id P
        // and key K is found here by K; if only P matches, the lookup at 126 returns it.
        XmlSource cached = (XmlSource) byPath.getValue(key);
        if (cached != null)
            return cached;
        // A null or empty public id is neither looked up nor stored, so such documents are
        // reachable only by their file key.
        if (publicId != null && publicId.length() > 0)
        {
            XmlSource cachedByPublicId = (XmlSource) byPath.getValue(publicId);
            if (cachedByPublicId != null)
                return cachedByPublicId;
        }
        if (publicId != null && publicId.length() > 0)
            byPath.put(publicId, xmldocument);
        // On a miss the new document is registered under its file key, and under its public id
        // when one is given, so later calls with either one return this same object.
        byPath.put(key, xmldocument);
        return xmldocument;
    }

    public XmlSource getCached(String name, int i)
    {
        // A selector of 1 picks byNameFirst and every other value picks byNameSecond. A missing
        // name gives null.
        ObjectMap byName = i != 1 ? byNameSecond : byNameFirst;
        return (XmlSource) byName.getValue(name);
    }

    public XmlSource getOrCreateCached(String name, String text, int i)
            throws SQLException
    {
        ObjectMap byName = i != 1 ? byNameSecond : byNameFirst;
        XmlSource source = (XmlSource) byName.getValue(name);
        if (source == null)
        {
            // text is used only when the name is missing; on a hit the cached source is returned
            // unchanged, whatever text is passed.
            source = new StringOperation(text, true);
            byName.put(name, source);
        }
        return source;
    }

    public CachedDocument getOrCreateDocument(FileStatementBase parent, String name, String publicId, String systemId, int i)
            throws SQLException
    {
        ObjectMap byName = i != 1 ? byNameSecond : byNameFirst;
        CachedDocument xmldocument = (CachedDocument) byName.getValue(name);
        if (xmldocument == null)
        {
            xmldocument = CachedDocument.create(parent, publicId, systemId, null, this.options);
            byName.put(name, xmldocument);
            // A new document is also indexed in byPath under its public id and file key, so
            // getCachedEntry later returns the same object instead of creating another.
            if (publicId != null && publicId.length() > 0)
                byPath.put(publicId, xmldocument);
            String fileKey = xmldocument.file.getKey();
            byPath.put(fileKey, xmldocument);
        }
        return xmldocument;
    }

    public CachedDocument getOrCreateDocumentWithId(FileStatementBase parent, String name, String publicId, String systemId, String notation, int i)
            throws SQLException
    {
        ObjectMap byName = i != 1 ? byNameSecond : byNameFirst;
        CachedDocument xmldocument = (CachedDocument) byName.getValue(name);
        if (xmldocument == null)
        {
            // Unlike getOrCreateDocument, the new document is indexed only by name and not in
            // byPath, and the notation is passed on to create.
            xmldocument = CachedDocument.create(parent, publicId, systemId, notation, this.options);
            byName.put(name, xmldocument);
        }
        return xmldocument;
    }

    private void resetState()
    {
        byPath.clear();
        byNameFirst.clear();
        byNameSecond.clear();
        // resumeFrameWith sets rootFrame and namespaceMap before calling this, so a resumed parse
        // keeps its supplied map. Only a parse with no root frame gets an empty one.
        if (rootFrame == null)
            namespaceMap = new ObjectMap();
        frameStack.clear();
        // The string pool is reset only when namespaces are on; createFrame likewise reads it only
        // then.
        if (namespaces)
            stringPool.reset();
    }

    public QueryResult parseDocument(FileNode file, AbstractLobStream stream, boolean async)
            throws SQLException
    {
        try
        {
            // Caches and frames are cleared and the flags checked before anything else, so a
            // rejected flag combination fails without creating a document.
            resetState();
            checkNamespaceFlags();
            document = new SchemaNode();
            current = null;
            try
            {
                current = new QueryResult(document, file, stream, this.options, encoding);
                // closeFrame(512, 518) in the finally block runs whether or not the source is
                // built; it does nothing in this class.
                driver.setSource(current);
            }
            finally
            {
                closeFrame(512, 518);
            }
            // With the in-memory option off, streaming is true, and createFrame then makes deeper
            // elements lazy.
            streaming = !this.options.isInMemory();
            if (sqlConn == null)
            {
                // 0x800000 is 8,388,608 bytes. Only files above that, with async set, are parsed
                // on a new thread; daemon status keeps that thread from holding the JVM open.
                if (async && file.getLength() > 0x800000L)
                {
                    // large file: parse in the background and wait until the root element exists
                    Thread thread = new Thread(this);
                    thread.setDaemon(true);
                    thread.start();
                    // Polls about every millisecond. After more than 5000 sleeps, which takes at
                    // least five seconds, it fails. An interrupt ends the wait and returns the
                    // source even if no root exists yet.
                    int j = 0;
                    do
                    {
                        if (document.getRoot() != null)
                            break;
                        // a parse that failed before the root exists gives its own error
                        if (current.parseError != null)
                            throw current.parseError;
                        try
                        {
                            Thread.sleep(1L);
                            j++;
                        }
                        catch (InterruptedException interruptedexception)
                        {
                            break;
                        }
                        if (j > 5000)
                            throw SQLState.SQLException("3 Failed to get a root element in 5 seconds", 0xc0302);
                    } while (true);
                }
                else
                {
                    finishParsing();
                }
            }
            else if (async && file.getLength() > 0x100000L)
            {
                sqlConn.getExecutor().submit(this);
                int k = 0;
                do
                {
                    // A closed connection also ends the wait, since run may then never produce a
                    // root.
                    if (document.getRoot() != null || sqlConn.isClosed())
                        break;
                    if (current.parseError != null)
                        throw current.parseError;
                    try
                    {
                        Thread.sleep(1L);
                        k++;
                    }
                    catch (InterruptedException interruptedexception1)
                    {
                        break;
                    }
                    if (k > 5000)
                        throw SQLState.SQLException("3 Failed to get a root element in 5 seconds", 0xc0302);
                } while (true);
            }
            else
            {
                finishParsing();
            }
            // current was set to a QueryResult at 208 and nothing else replaces it on this path,
            // so the cast holds.
            return (QueryResult) current;
        }
        catch (SQLException sqlexception)
        {
            // SQLExceptions are passed to the reportException hook and then rethrown unchanged.
            if (sqlexception.getMessage().startsWith(""))
                reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            else
                if (sqlexception.getMessage().startsWith("5"))
                    reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
                else
                    if (sqlexception.getMessage().startsWith("3"))
                        reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            throw sqlexception;
        }
        catch (Throwable throwable)
        {
            // Any other throwable becomes an SQLException with code 0xc0302, its message prefixed
            // with "3 ". 298 then runs the closing hook on every exit path.
            reportMessage(1024, 1026, throwable.getMessage());
            throw SQLState.SQLException(new StringBuffer().append("3 ").append(throwable.getMessage()).toString(), 0xc0302);
        }
        finally
        {
            closeFrame(512, 519);
        }
    }

    public DelegatingNode parseString(String text)
            throws SQLException
    {
        try
        {
            resetState();
            checkNamespaceFlags();
            document = new SchemaNode();
            try
            {
                // Same steps as parseDocument, but parsing is always synchronous on the caller's
                // thread and streaming is off. The document is returned rather than the source.
                current = new StringOperation(text, false);
                driver.setSource(current);
            }
            finally
            {
                closeFrame(512, 518);
            }
            streaming = false;
            finishParsing();
            return document;
        }
        catch (SQLException sqlexception)
        {
            if (sqlexception.getMessage().startsWith(""))
                reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            else
                if (sqlexception.getMessage().startsWith("5"))
                    reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
                else
                    if (sqlexception.getMessage().startsWith("3"))
                        reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            throw sqlexception;
        }
        catch (Throwable throwable)
        {
            reportMessage(1024, 1026, throwable.getMessage());
            throw SQLState.SQLException(new StringBuffer().append("3 ").append(throwable.getMessage()).toString(), 0xc0302);
        }
        finally
        {
            closeFrame(512, 519);
        }
    }

    public SchemaNode parseStream(InputStream inputstream)
            throws SQLException
    {
        try
        {
            resetState();
            checkNamespaceFlags();
            document = new SchemaNode();
            try
            {
                // Same synchronous path as parseString, reading from the given stream.
                current = new StreamOperation(inputstream, false);
                driver.setSource(current);
            }
            finally
            {
                closeFrame(512, 518);
            }
            streaming = false;
            finishParsing();
            return document;
        }
        catch (SQLException sqlexception)
        {
            if (sqlexception.getMessage().startsWith(""))
                reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            else
                if (sqlexception.getMessage().startsWith("5"))
                    reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
                else
                    if (sqlexception.getMessage().startsWith("3"))
                        reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            throw sqlexception;
        }
        catch (Throwable throwable)
        {
            reportMessage(1024, 1026, throwable.getMessage());
            throw SQLState.SQLException(new StringBuffer().append("3 ").append(throwable.getMessage()).toString(), 0xc0302);
        }
        finally
        {
            closeFrame(512, 519);
        }
    }

    private void checkNamespaceFlags()
            throws SQLException
    {
        // At least one of the two flags must be true; with the constructor defaults this never
        // throws.
        if (!namespaces && !namespacePrefixes)
            throw SQLState.SQLException("3 'namespaces' and 'namespace prefixes' can not both be false", 0xc0302);
        else
            return;
    }

    /**
     * This and the report and closeFrame hooks below are empty here. Every call to them in this
     * class has no effect unless a subclass overrides them.
     */
    public void onCharacter(int i, int j, char c)
            throws SQLException
    {
    }

    public void onCharacters(int i, int j, char ac[], int k, int l)
            throws SQLException
    {
    }

    public void closeFrame(int i, int j)
            throws SQLException
    {
    }

    public void reportMessage(int i, int j, String s)
            throws SQLException
    {
    }

    public void reportException(int i, int j, String s, SQLException sqlexception)
            throws SQLException
    {
    }

    public void reportNameMessage(int i, int j, String s, String s1)
            throws SQLException
    {
    }

    public void reportFormattedMessage(int i, int j, String s, String s1, String s2)
            throws SQLException
    {
    }

    public void reportValueMessage(int i, int j, String s, String s1, String s2, Object obj)
            throws SQLException
    {
    }

    public void reportDetailedMessage(int i, int j, String s, String s1, String s2, String s3, String s4)
            throws SQLException
    {
    }

    public void reportFrame(int i, int j, XmlNode node)
            throws SQLException
    {
    }

    private void setNamespaces(boolean flag)
    {
        // This flag is read by checkNamespaceFlags, resetState and createFrame.
        namespaces = flag;
    }

    protected void addAttribute(ElementNode2 element, QName2 qname, Object typeSpec, int defaultType, String value)
            throws SQLException
    {
        try
        {
            int type = 0;
            // typeSpec must be a Number or an Object array whose first element is a Number. Any
            // other shape throws ClassCastException, which the SQLException handler below does not
            // catch.
            if (typeSpec instanceof Number)
                type = ((Number) typeSpec).intValue();
            else
                type = ((Number) ((Object[]) typeSpec)[0]).intValue();
            if (value != null)
            {
                // NMTOKEN and NMTOKENS values have their whitespace collapsed using the shared
                // scratch buffer. Every non-null value is then normalized by the driver.
                if (type == AttributeDecl.TYPE_NMTOKEN || type == AttributeDecl.TYPE_NMTOKENS)
                    value = XmlUtil.collapseSpaces(scratch, value);
                value = driver.normalizeValue(value);
            }
            // The hook runs before the declaration is built, so an exception it throws keeps the
            // attribute off the element.
            reportDetailedMessage(1280, 1281, element.getName(), qname.getLocalName(), null, AttributeDecl.defaultKeywordOf(defaultType), value);
            AttributeDecl attribute = new AttributeDecl(qname, type, null, defaultType, value);
            element.addAttribute(attribute);
        }
        catch (SQLException sqlexception)
        {
            // An SQLException whose message starts with "1" is swallowed and the attribute is
            // simply not added. Any other is rethrown.
            if (!sqlexception.getMessage().startsWith("1"))
                throw sqlexception;
        }
    }

    void registerNode(ElementNode2 element)
    {
        // Keyed by the element's name. A second declaration with the same name replaces the first.
        namespaceMap.put(element.getName(), element);
    }

    protected final ElementNode2 findNode(QName2 qname)
    {
        // An empty map returns null without building the qualified name.
        if (namespaceMap.size() == 0)
            return null;
        else
            return (ElementNode2) namespaceMap.getValue(qname.getQualifiedName());
    }

    protected void flushText()
            throws SQLException
    {
        // Reports each pooled string in index order, then empties the pool, so a second call
        // reports nothing until more strings are added.
        int i = stringPool.size();
        for (int j = 0; j < i; j++)
            reportMessage(512, 517, stringPool.get(j));

        stringPool.clear();
    }

    /**
     * Entry point for the background thread or executor started by parseDocument. Errors are
     * stored on the source, not thrown, so the polling loop there can rethrow them to the caller.
     */
    public void run()
    {
        try
        {
            // running is set only here. Synchronous parses therefore leave it false, and
            // createFrame then builds plain XmlNode frames.
            running = true;
            finishParsing();
        }
        catch (SQLException sqlexception)
        {
            current.parseError = sqlexception;
        }
        catch (Throwable throwable)
        {
            current.parseError = throwable;
        }
        finally
        {
            running = false;
        }
    }

    private void finishParsing()
            throws Throwable
    {
        try
        {
            parseContent();
            endDocument();
            // A root element still open after the end of the document is an error named after that
            // element.
            if (document != null && (document.getRoot() instanceof ContextNode) && ((ContextNode) document.getRoot()).isOpen())
                throw SQLState.SQLException(new StringBuffer().append("3 ").append(document.getRoot().getName()).append(" is not closed.").toString(), 0xc0302);
        }
        catch (SQLException sqlexception)
        {
            // Open frames are closed first so readers blocked on them can finish. The error is
            // then dropped when the connection is closed or the source is no longer busy.
            closeOpenFrames(null);
            if (sqlConn == null || !sqlConn.isClosed())
                if (isBusy())
                    throw sqlexception;
        }
        catch (Throwable throwable)
        {
            closeOpenFrames(null);
            // Non-SQL failures are rethrown unless a connection exists and is already closed.
            if (sqlConn == null || !sqlConn.isClosed())
                throw throwable;
        }
    }

    protected void closeOpenFrames(XmlNode node)
    {
        // The given node is closed first, then the frame stack from the bottom up. The walk stops
        // at the first frame that is not a ContextNode.
        if (node != null && (node instanceof ContextNode) && ((ContextNode) node).isOpen())
            ((ContextNode) node).close(0L);
        for (int i = 0; i < frameStack.size(); i++)
        {
            XmlNode frame = (XmlNode) frameStack.get(i);
            if (!(frame instanceof ContextNode))
                break;
            if (((ContextNode) frame).isOpen())
                ((ContextNode) frame).close(0L);
        }

    }

    protected XmlNode createFrame(QName2 qname, Token token)
    {
        int i = frameStack.size();
        Object frame;
        // In a resumed parse the first element reuses the lazy node being filled in, rather than
        // creating a new one.
        if (i == 0 && rootFrame != null)
            frame = rootFrame;
        else
            if (running)
            {
                // The parent is the top of the frame stack, or rootFrame when the stack is empty;
                // it may be null for a document root.
                ContextNode parentFrame = (ContextNode) (i != 0 ? frameStack.get(frameStack.size() - 1) : rootFrame);
                // i + depth is the element's depth in the whole document. With depth 0, the root
                // (0) and its children (1) get ContextNodes, and the root becomes the document
                // root. When streaming, grandchildren (2) and deeper become LazyNodes that keep
                // namespaceMap for a later resume.
                if (i + depth < 2 || !streaming)
                {
                    frame = new ContextNode(parentFrame, qname, token);
                    if (i + depth == 0 && this.document != null)
                        this.document.setRoot(((XmlNode) (frame)));
                }
                else
                {
                    frame = new LazyNode(parentFrame, qname, token, sqlConn, true, namespaceMap);
                }
                ((XmlNode) (frame)).attach(current, sqlConn == null ? config.getProperties() : sqlConn.getExecutor());
                ((XmlNode) (frame)).setBufferSize(1000);
                if (parentFrame != null)
                {
                    // flush the parent once its child count completes a batch
                    int k = parentFrame.getCount() % (parentFrame.getLimit() + 1);
                    if (k == parentFrame.getLimit())
                        parentFrame.flush();
                }
            }
            else
            {
                // Without the background thread every element is a plain XmlNode, and the first
                // one at overall depth 0 becomes the root.
                frame = new XmlNode(qname);
                if (i + depth == 0 && this.document != null)
                    this.document.setRoot(((XmlNode) (frame)));
            }
        // A declared element gets its declaration applied against the current document's
        // namespaces.
        ElementNode2 element = findNode(qname);
        if (element != null)
            ((XmlNode) (frame)).applyDeclaration(namespaceContext(), element);
        else
            if (namespaces)
            {
                QName2 frameName = ((XmlNode) (frame)).getQName();
                if (frameName != null && frameName.hasNamespace())
                    namespaceContext().bind(frameName, frameName.getPrefix().length() <= 0 ? stringPool.defaultNamespace() : stringPool.lookup(frameName.getPrefix()));
            }
        return ((XmlNode) (frame));
    }

    protected void handleNode(LazyNode frame)
            throws SQLException
    {
        // The lazy node supplies everything needed to re-parse only its own character range.
        resumeFrameWith(frame, frame.namespaceMap, frame.getDepth(), frame.getSource(), frame.getStart(), frame.getEnd());
    }

    public void resumeFrameWith(XmlNode node, ObjectMap hashtable, int i, CharSource source, long start, long end)
            throws SQLException
    {
        // These three fields must be set before resetState, which keeps namespaceMap only when
        // rootFrame is non-null. A null node therefore gets a fresh empty map.
        rootFrame = node;
        namespaceMap = hashtable;
        depth = i;
        resetState();
        try
        {
            try
            {
                CharSource input;
                // The slice method depends on the source type. StringCharReader and Slice ranges
                // are cast to int, so they must fit in an int. Any other type must be an
                // OffsetSource, or the cast throws and is wrapped below as a "3 " SQLException.
                if (source instanceof RangeSource)
                    input = new OffsetSource((RangeSource) source, start, end);
                else
                    if (source instanceof StringCharReader)
                        input = ((StringCharReader) source).slice((int) start, (int) end);
                    else
                        if (source instanceof Slice)
                            input = ((Slice) source).subSlice((int) start, (int) end);
                        else
                            input = new OffsetSource((OffsetSource) source, start, end);
                driver.setInput(input);
            }
            finally
            {
                closeFrame(512, 518);
            }
            parseContent();
        }
        catch (SQLException sqlexception)
        {
            if (sqlexception.getMessage().startsWith(""))
                reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            else
                if (sqlexception.getMessage().startsWith("5"))
                    reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
                else
                    if (sqlexception.getMessage().startsWith("3"))
                        reportException(1024, 1026, sqlexception.getMessage(), sqlexception);
            throw sqlexception;
        }
        catch (Exception exception)
        {
            reportMessage(1024, 1026, exception.getMessage());
            throw SQLState.SQLException(new StringBuffer().append("3 ").append(exception.getMessage()).toString(), 0xc0302);
        }
        finally
        {
            closeFrame(512, 519);
            // rootFrame and depth are cleared on every exit, so the next full parse starts again
            // at the document root.
            rootFrame = null;
            depth = 0;
        }
    }

    static
    {
        // Decoded once when the class loads; every instance shares these arrays.
        charMapA = ByteCodec.decodeShortTable("eNqVj0cOgDAQA5fQe29f4f8PI2RHBG5wAGtsx0pE5BARc3+BhE4NbODrr6p+ZJtPjclj8sQml6Zwyk5GL+NcDufkBVxwrqT3Vyv2arRht2G3xe/oe9W8h72+/YH3De7lRkZ8r7o/0ZvozezM+Au8cr8V3uAN3tn9oCclAQQ3");
        charMapB = ByteCodec.decodeShortTable("eNp1k+VLBFEUxQ+rrqur667dBYotBjYYGB8UUVQE/2C7u7u7W8c7j8NwEXaG4ffm3HpxH4ARAKFwIcSyrC8zFs2yYD8uR0tDFzUPQuQLRQTC4Bb7m2hueX0Ih1/+H1WczQ/ynfwhP00cc8n/K/UHU8+DTtazK8WLfk894OgexKp5PhnNiw6l3QpjpUaOWHIRiUxEyUp8yEYikpAibyoylP+FmVMMGsXaoPRrkzsG1Uq7Mlo0KpV2SZ6Sd+QNeUSek2emnhd5kjtf5Tkkj81++1GAAAplJUX0iRS1BHEoRzzKkIBSFbtP7pn5BVCsbLvkJvevQtm2yR3ygNzivlYp3xN15jXOeXhRr86mlmO3fU5iq1PxS+Qy97XN6S32kYyalP8a87c6+ZPRLPoq41uU7wq5ESSfnadd+a+TL+QzOWfmnoEe6Zruf/dB9+0v9UVyRugX+6DYh+x7gyz0SscNSBf2SRf2q1wL5BQ5QY6S0+QkOU6OmXWkY1jG89Rmg9xN2/ZNWn+erTk5");
        charMapC = ByteCodec.decodeShortTable("eNq1k00PwUAQhh+1+q2oVonEgcTVxZGLCxKROAjx//8H02Q19VEp0p1kZ3bemdnJ7jvABbCpiRjURdRVlvgMrZX4Tto2idnQY63PtqAuDRxBzCzGwhckyOV7TzWLtErrFWIOYek6LpG2fTxGsic0GRAyJCIuWedbrQgYF2ItJoVYm2lmd5hV1N/rvRbzH3PTf17SZfFn/qp0rwnHN9zcfuCOos8u42rMPuWusOBQ0Xve5+Gcm4eHmBtexm+e");
    }

    /* The base's names for the hooks and entry points above. */

    public short[][] getStateSizes()
    {
        return getCharMapA();
    }

    public short[][] getTransitionTable()
    {
        return getCharMapB();
    }

    public short[][] getDefaultTable()
    {
        return getCharMapC();
    }

    /**
     * The action argument becomes the reader's mode.
     */
    public Token fetchResult(int action, LrParser parser, ObjectStack stack, int top)
            throws SQLException
    {
        return openReader(action, parser, stack, top);
    }

    public int getStartState()
    {
        return getSkipMode();
    }

    public int getEndState()
    {
        return getOffset();
    }

    public int getPadding()
    {
        return getReserved();
    }

    public void attachReader()
            throws SQLException
    {
        bindReader();
    }

    public Token nextToken()
            throws SQLException
    {
        return getResult();
    }

    public QueryResult createIterator(FileNode file, AbstractLobStream stream, boolean async)
            throws SQLException
    {
        return parseDocument(file, stream, async);
    }

    public DelegatingNode prepare(String text)
            throws SQLException
    {
        return parseString(text);
    }

    public void executeStep(XmlNode node, ObjectMap params, int depth, CharSource source, long start, long end)
            throws SQLException
    {
        // params becomes the namespace map for the resumed parse.
        resumeFrameWith(node, params, depth, source, start, end);
    }

    /** The document being parsed, which records the namespaces its names use. */
    protected XmlSource namespaceContext()
    {
        return current;
    }

    /**
     * Created by initReader. The driver is built in the constructor and never replaced.
     */
    protected XmlReader reader;
    NodeTestBase driver;
    /**
     * Replaced by each parse entry point and returned by parseString and parseStream.
     */
    SchemaNode document;
    /**
     * Source of the latest parse. The background thread writes its errors into it.
     */
    XmlSource current;
    /**
     * Keyed by file key and by public id.
     */
    ObjectMap byPath;
    /**
     * Name caches picked by the selector argument: 1 selects this one, any other value
     * byNameSecond.
     */
    ObjectMap byNameFirst;
    ObjectMap byNameSecond;
    String encoding;
    boolean namespaces;
    boolean namespacePrefixes;
    protected NamespaceSupport stringPool;
    /**
     * Element declarations keyed by name, read by findNode and handed to LazyNodes.
     */
    private ObjectMap namespaceMap;
    protected StringBuffer scratch;
    /**
     * True only while run executes finishParsing.
     */
    private boolean running;
    /**
     * Non-null only during resumeFrameWith, where it is the lazy node being filled in.
     */
    protected XmlNode rootFrame;
}
