/*
 * Parses XML from a file source, a string or an input stream into an element tree. It drives a
 * table-based LR parser: tokens come from a Dispatcher and every reduction goes to
 * SemanticActions. A file parse marked as root may continue on a background thread while the
 * caller polls until the document element appears. In that mode deeper elements can become
 * SoftCachedEntry placeholders, which parseFrom later fills from a slice of the original character
 * source. Three caches map ids to resolved resources, and every parse entry point starts by
 * clearing them and the shared parser state through reset.
 */
package com.dorlafen.charset;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.ParserSettings;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.ObjectList;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.xml.AttributeDefinition;
import com.dorlafen.xml.AttributeElement;
import com.dorlafen.xml.Element;
import com.dorlafen.xml.MultiValue;
import com.dorlafen.xml.NamespaceSupport;
import com.dorlafen.xml.QName;
import com.dorlafen.xml.QualifiedName;
import com.dorlafen.xml.QueryException;
import com.dorlafen.xml.TypeContext;
import com.dorlafen.xml.XmlDocument;
import com.dorlafen.xml.XmlUtils;

import java.io.InputStream;

/**
 * Loads XML input into an element tree; large documents may be
 * parsed in the background and child elements loaded lazily.
 */
public class DocumentLoader extends LrParser implements Runnable
{
    // parser tables, decoded once when the class is loaded
    protected static final short[][] RULES = ByteCodec.decodeTable("");
    /**
     * Static, so every loader instance and every sub-loader uses the same arrays; getRules,
     * getTable and getData return them as they are.
     */
    protected static final short[][] TABLE = ByteCodec.decodeTable("");
    protected static final short[][] DATA = ByteCodec.decodeTable("");

    /**
     * Null until initActions runs; reduce dereferences it for every grammar reduction, and onStart
     * points it at this loader and the current document.
     */
    protected SemanticActions actions;
    /**
     * May be null. A large root parse then runs on its own daemon thread, and parseAll skips the
     * release call. When set, its scheduler runs background parses and its isDone state decides
     * whether errors are dropped.
     */
    XmlPathSupport session;
    /**
     * Supplies the lazy flag that sets deferred and the directory for the shared storage pool in
     * createCollector; it is also passed to every resolve call and to the sub-loader.
     */
    OpenOptions config;
    /**
     * Built with a back-reference to this loader. It receives a source through dispatch or resume,
     * yields tokens through nextToken, and also normalizes attribute values.
     */
    Dispatcher dispatcher;
    /**
     * Replaced by a fresh XmlDocument in parse, parseString and parseStream; its epilog receives
     * the first element at absolute depth zero, which the wait loops in parse poll for.
     */
    XmlDocument document;
    /**
     * Set only by parse; it stays null for string and stream parses, which makes isFinished false
     * and makes parseAll always rethrow their errors.
     */
    FileEntity reader;
    /**
     * Maps both a requested remote id and a canonical id to the same resolved resource; filled by
     * loadDocument and getOrLoad.
     */
    BaseCache documentCache = new BaseCache(31);
    /**
     * Chosen by a storage argument of exactly 1 in the lookup methods; any other storage value
     * selects sharedCache instead.
     */
    BaseCache xupdateResources = new BaseCache(31);
    /**
     * Cache for every storage value other than 1; like the other two caches it is emptied by reset
     * at the start of each parse.
     */
    BaseCache sharedCache = new BaseCache(31);
    /**
     * Passed only to FileEntity, so it affects file parses and not string or stream parses.
     */
    String encoding = null;
    /**
     * When true, reset clears the prefix stack and pushContext resolves element prefixes to
     * namespace URIs. checkNamespaceConfig rejects a parse when both this and namespacePrefixes
     * are false.
     */
    boolean namespaces = true;
    boolean namespacePrefixes = false;
    /**
     * Holds the open elements with index 0 nearest the root; its size is the relative depth that
     * pushContext and createCollector use.
     */
    protected ObjectStack contextStack = new ObjectStack(20);
    protected NamespaceSupport prefixStack = new NamespaceSupport();
    /**
     * Null until the first top-level reset; keyed by qualified name string and shared by reference
     * with the sub-loader so deferred parses see the same definitions.
     */
    private BaseCache elementsById;
    /**
     * True only while run executes; pushContext then builds LazyNode and SoftCachedEntry objects
     * instead of plain Element objects.
     */
    private boolean running;
    /**
     * Written by the background thread in run and read by the polling loops in parse; volatile so
     * the waiting thread sees the write.
     */
    private volatile Throwable parseError;
    /**
     * Non-null only during parseFrom. It is the placeholder being filled and the parent at
     * relative depth zero, and it stops reset from replacing elementsById and subLoader.
     */
    protected Element currentContext;
    /**
     * The first disk-backed list created in deferred mode; later collectors are built from it so
     * they share its storage.
     */
    private ObjectList sharedPool;
    /**
     * Absolute nesting level of currentContext during parseFrom, added to the stack size so depth
     * limits count from the real document root; zero otherwise.
     */
    private int depth;
    /**
     * Created for the first element deep enough to be deferred and reused for every later one, so
     * all placeholders from one parse share one loader and its element map.
     */
    private DocumentLoader subLoader;
    /**
     * Recomputed by each parse: the negation of config.isLazy() for file parses, and always false
     * for string and stream parses.
     */
    private boolean deferred;

    /**
     * Stores its arguments and builds the dispatcher; the element map and document do not exist
     * until a parse entry point runs reset.
     */
    public DocumentLoader(XmlPathSupport session, OpenOptions config)
    {
        this.session = session;
        this.config = config;
        this.dispatcher = new Dispatcher(this);
    }

    /**
     * False when there is no file reader, so a string or stream parse never counts as finished.
     */
    protected boolean isFinished()
    {
        return reader != null && reader.isFinished();
    }

    /**
     * Resolves first, then looks up the canonical id and after that the remote id. On a hit the
     * earlier cached resource is returned and the new resolution is not used. On a miss the new
     * resource is stored under the non-empty remote id and under the canonical id, so a later call
     * with either key finds it.
     */
    public LazySource loadDocument(ResourceBase from, String remote, String cs) throws QueryException
    {
        ConstraintInfo value = XmlPathSupport.resolve(from, remote, cs, null, config);

        String canonical = value.descriptor.getCanonicalId();

        LazySource item = (LazySource) documentCache.get(canonical);

        if (item != null)
        {
            return item;
        }

        // A null or empty remote id is never used as a key, neither here nor when storing below.
        if (remote != null && remote.length() > 0)
        {
            item = (LazySource) documentCache.get(remote);

            if (item != null)
            {
                return item;
            }
        }

        // document is cached under both the given id and its canonical id
        if (remote != null && remote.length() > 0)
        {
            documentCache.put(remote, value);
        }

        documentCache.put(canonical, value);

        return value;
    }

    /**
     * Lookup only: a miss returns null, and nothing is resolved or created.
     */
    public LazySource getCachedItem(String path, int storage)
    {
        LazySource httpStatus = null;

        if (storage == 1)
        {
            httpStatus = (LazySource) xupdateResources.get(path);
        }
        else
        {
            httpStatus = (LazySource) sharedCache.get(path);
        }

        return httpStatus;
    }

    /**
     * On a miss it wraps the given string in a new StringSource and caches it under path. A second
     * call with the same path and storage returns that first source and ignores its own string
     * argument.
     */
    public LazySource getOrCreateItem(String path, String namespaces, int storage) throws QueryException
    {
        LazySource httpStatus = null;

        if (storage == 1)
        {
            httpStatus = (LazySource) xupdateResources.get(path);

            if (httpStatus == null)
            {
                httpStatus = new StringSource(namespaces, true);
                xupdateResources.put(path, httpStatus);
            }
        }
        else
        {
            httpStatus = (LazySource) sharedCache.get(path);

            if (httpStatus == null)
            {
                httpStatus = new StringSource(namespaces, true);
                sharedCache.put(path, httpStatus);
            }
        }

        return httpStatus;
    }

    /**
     * A hit in the selected cache returns at once. A newly resolved resource is also registered in
     * documentCache under its non-empty remote id and its canonical id, so loadDocument later
     * returns this same instance.
     */
    public ConstraintInfo getOrLoad(ResourceBase from, String id, String remote, String value, int storage) throws QueryException
    {
        ConstraintInfo status = null;

        if (storage == 1)
        {
            status = (ConstraintInfo) xupdateResources.get(id);

            if (status == null)
            {
                status = XmlPathSupport.resolve(from, remote, value, null,
                        config);
                xupdateResources.put(id, status);
                if (remote != null && remote.length() > 0)
                {
                    documentCache.put(remote, status);
                }
                String canonical = status.descriptor.getCanonicalId();

                documentCache.put(canonical, status);
            }
        }
        else
        {
            status = (ConstraintInfo) sharedCache.get(id);

            if (status == null)
            {
                status = XmlPathSupport.resolve(from, remote, value, null,
                        config);
                sharedCache.put(id, status);
                if (remote != null && remote.length() > 0)
                {
                    documentCache.put(remote, status);
                }
                String canonical = status.descriptor.getCanonicalId();

                documentCache.put(canonical, status);
            }
        }

        return status;
    }

    /**
     * Passes path on to resolve and caches the result only in the cache chosen by storage.
     * documentCache is left unchanged, so loadDocument will not find this resource.
     */
    public ConstraintInfo getOrLoadWithPath(ResourceBase from, String id,
                                            String remote, String value, String path, int storage)
            throws QueryException
    {
        ConstraintInfo status = null;

        if (storage == 1)
        {
            status = (ConstraintInfo) xupdateResources.get(id);

            if (status == null)
            {
                status = XmlPathSupport.resolve(from,
                        remote, value, path, config);

                xupdateResources.put(id, status);
            }
        }
        else
        {
            status = (ConstraintInfo) sharedCache.get(id);

            if (status == null)
            {
                status = XmlPathSupport.resolve(from,
                        remote, value, path, config);
                sharedCache.put(id, status);
            }
        }

        return status;
    }

    /**
     * Top-level parses (currentContext null) get a new element map and drop the sub-loader.
     * parseFrom sets currentContext before calling this, so a sub-parse keeps the map it shares
     * with its parent loader.
     */
    private void reset()
    {
        // reset the cache
        documentCache.clear();
        xupdateResources.clear();
        sharedCache.clear();
        if (currentContext == null)
        {
            elementsById = new BaseCache();
            subLoader = null;
        }

        // clear the element stack
        contextStack.clear();

        // reset the namespace prefixes if namespace processing is enabled
        if (namespaces)
            prefixStack.reset();
    }

    /**
     * Returns the FileEntity built over the source. The order matters: reset and config check, new
     * document, dispatch the reader, then choose how to parse. A root parse may return once the
     * document element exists while other input is still being read on another thread. Any failure
     * other than a QueryException is reported and rewrapped with code 3.
     */
    protected FileEntity parse(DataSource source, PagedStorage input, boolean root) throws QueryException
    {

        try
        {
            reset();

            checkNamespaceConfig();

            this.document = new XmlDocument();

            // Cleared before the start so a failure left over from an earlier background parse
            // cannot abort the new wait loop.
            this.parseError = null;
            this.reader = null;
            try
            {
                this.reader = new FileEntity(this.document, source,
                        input, this.config, encoding);
                this.dispatcher.dispatch(this.reader);
            } finally {
                markPhase(512, 518);
            }

            // Must be set before parsing starts, because pushContext and createCollector read it
            // for every element.
            deferred = !config.isLazy();

            if (this.session == null)
            {
                // Only a root parse over a source larger than 8388608 (8 × 1024 × 1024) moves to a
                // background thread; smaller or non-root sources are parsed fully before
                // returning.
                if (root && source.getSize() > 8388608L)
                {
                    // starts processing in background
                    Thread t = new Thread(this);

                    // A daemon thread does not keep the JVM running if the caller finishes while
                    // the document is still being read.
                    t.setDaemon(true);
                    t.start();

                    // waits for the root to be found
                    // but not in a busy spin loop
                    int i = 0;
                    // pushContext sets epilog when run opens the first element at absolute depth
                    // zero, so the loop ends as soon as the document element exists. With a 1 ms
                    // sleep per pass, 5000 counted passes make a limit of at least about five
                    // seconds.
                    while (document.epilog == null)
                    {
                        // a parse that failed before the root exists gives its own error
                        if (parseError != null)
                            throw parseError;
                        try
                        {
                            Thread.sleep(1);
                            // An interrupted sleep skips this increment, so interrupts do not
                            // count toward the 5000-pass limit.
                            i++;
                        }
                        catch (InterruptedException e)
                        {
                        }
                        if (i > 5000)
                            throw new QueryException(2,
                                    "3",
                                    "Failed to get a root element in 5 seconds");
                    }
                }
                else
                {
                    // parseAll runs on the caller's thread here, so any parse error reaches the
                    // handlers below before the method returns.
                    parseAll();
                }
            }
            else
            {
                if (root)
                {
                    // Hands this Runnable to the session scheduler. The loop below also ends once
                    // the session reports done, and then the method returns even if no root
                    // element exists.
                    session.scheduler.schedule(this);

                    // waits for the root to be found
                    // but not in a busy spin loop
                    int i = 0;
                    while (document.epilog == null && !session.isDone())
                    {
                        if (parseError != null)
                            throw parseError;
                        try
                        {
                            Thread.sleep(1);
                            i++;
                        }
                        catch (InterruptedException e)
                        {
                        }
                        if (i > 5000)
                            throw new QueryException(2,
                                    "3",
                                    "Failed to get a root element in 5 seconds");
                    }
                }
                else
                {
                    parseAll();
                }
            }

            // For a background parse the reader is returned while the other thread may still be
            // consuming it.
            return this.reader;
        }
        catch (QueryException recoverable)
        {
            if (recoverable.getErrorCode() == "")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "5")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "3")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }

            // Whichever branch ran, the QueryException is rethrown unchanged, keeping its original
            // code.
            throw recoverable;
        }
        catch (Throwable e)
        {
            reportError(1024, 1026, e.getMessage());

            // A stored background failure that is a QueryException goes through the handler above
            // with its own code. Any other failure ends here as a QueryException with code 3
            // carrying the original message.
            throw new QueryException(2,
                    "3",
                    e.getMessage());
        }
        finally
        {
            // Runs whether the parse succeeded or failed, after the markPhase call in the inner
            // finally.
            markPhase(512, 519);
        }
    }

    /**
     * Always parses the whole string on the caller's thread, with deferred off, and returns the
     * finished document; no file reader is created, so reader stays null.
     */
    protected XmlDocument parseString(String source) throws QueryException
    {
        try
        {
            reset();

            checkNamespaceConfig();

            this.document = new XmlDocument();

            this.reader = null;
            try
            {
                StringSource buffer = new StringSource(source, false);

                this.dispatcher.dispatch(buffer);
            }
            finally
            {
                markPhase(512, 518);
            }

            // With deferred off, createCollector always returns in-memory lists and pushContext
            // never builds SoftCachedEntry placeholders.
            deferred = false;
            parseAll();

            return this.document;
        }
        catch (QueryException recoverable)
        {
            if (recoverable.getErrorCode() == "")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "5")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "3")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }

            throw recoverable;
        }
        catch (Throwable e)
        {
            reportError(1024, 1026, e.getMessage());

            throw new QueryException(2,
                    "3",
                    e.getMessage());
        }
        finally
        {
            markPhase(512, 519);
        }
    }

    /**
     * Follows the same sequence as parseString but reads through a StreamSource; the document is
     * returned only after parseAll has finished with the stream.
     */
    protected XmlDocument parseStream(InputStream source) throws QueryException
    {
        try
        {
            reset();

            checkNamespaceConfig();

            this.document = new XmlDocument();

            this.reader = null;
            try
            {
                StreamSource buffer = new StreamSource(source, false);

                this.dispatcher.dispatch(buffer);
            }
            finally
            {
                markPhase(512, 518);
            }

            deferred = false;
            parseAll();

            return this.document;
        }
        catch (QueryException recoverable)
        {
            if (recoverable.getErrorCode() == "")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "5")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "3")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }

            throw recoverable;
        }
        catch (Throwable e)
        {
            reportError(1024, 1026, e.getMessage());

            throw new QueryException(2,
                    "3",
                    e.getMessage());
        }
        finally
        {
            markPhase(512, 519);
        }
    }

    /**
     * Called after reset and before the new document is created. The QueryException it throws
     * passes through the calling entry point's report handlers.
     */
    private void checkNamespaceConfig() throws QueryException
    {
        if (!namespaces && !namespacePrefixes)
        {
            throw new QueryException(2,
                    "3",
                    "'namespaces' and 'namespace prefixes' can not both be false");
        }
    }

    // event hooks; they do nothing here

    public void onCharacter(int prefixState, int action1, char ch)
            throws QueryException
    {
    }

    public void onCharacters(int prefixState, int action1,
                             char[] chars, int start, int length)
            throws QueryException
    {
    }

    public void markPhase(int phase, int subPhase) throws QueryException
    {

    }

    public void reportError(int phase, int subPhase, String detail) throws QueryException
    {

    }

    public void reportErrorWithCause(int phase, int subPhase, String message, QueryException cause) throws QueryException
    {
    }

    public void onNode(int prefixState, int action1, String kind, String name) throws QueryException
    {
    }

    public void onAttribute(int prefixState, int action1, String item, String value, String prefix) throws QueryException
    {
    }

    public void onEvent(int prefixState, int action1, String prefix,
                        String namespace, String target, Object data) throws QueryException
    {
    }

    public void onNamespace(int action, int state, String exp, String localName,
                            String prefix, String pattern, String value) throws QueryException
    {
    }

    /**
     * Turns namespace processing on or off.
     *
     * @param onPhaseEnd true to have namespace processing
     */
    private void setNamespaces(boolean onPhaseEnd)
    {
        // Takes effect on later parses, where reset and pushContext read the flag.
        this.namespaces = onPhaseEnd;
    }

    /**
     * Normalizes the value, reports it and adds the attribute to the element.
     */
    protected void addAttribute(AttributeElement element, QName name,
                                Object value, int flags, String specified)
            throws QueryException
    {
        String nsName = "";
        String nsUri = "";

        try
        {
            int position = 0;
            int type;

            // The attribute type arrives either as a Number or as the first element of an Object
            // array; any other shape raises ClassCastException, which the catch below does not
            // handle.
            if (value instanceof Number)
            {
                type = ((Number) value).intValue();
            }
            else
            {
                type = ((Number) ((Object[]) value)[0]).intValue();
            }

            // normalization
            if (specified != null)
            {
                // Types 9 and 10 pass through normalizeSpace before the dispatcher's general
                // normalization; a null value skips both steps.
                if ((type == 9)
                        || (type == 10))
                {
                    specified = XmlUtils.normalizeSpace(specified);
                }

                specified = dispatcher.normalize(specified);
            }

            // The hook receives the already normalized value, before the definition is attached to
            // the element.
            onNamespace(1280, 1281, element.getQualifiedName(), name.getNamespaceUri(), null,
                    AttributeDefinition.defaultNameOf(flags), specified);

            // If a QueryException with code 1 is raised above, this line is skipped and the
            // attribute is not added, with no error raised.
            element.setAttributes(new AttributeDefinition(name, type, null,
                    flags, specified));
        }
        catch (QueryException recoverable)
        {
            // errors with code "1" are tolerated
            if (recoverable.getErrorCode() != "1")
            {
                throw recoverable;
            }
        }
    }

    /**
     * Keyed by the same qualified name string that findElement builds, so pushContext can apply a
     * registered definition to matching start tags. Needs elementsById, which exists only after a
     * top-level reset.
     */
    void registerElement(AttributeElement child)
    {
        elementsById.put(child.getQualifiedName(), child);
    }

    AttributeElement findElement(QualifiedName uri)
    {
        return (AttributeElement) elementsById.get(uri.getQualifiedName());
    }

    // reports each declared prefix, then pops the prefix context
    protected  void flushPrefixes() throws QueryException
    {
        // The declared prefixes are read before popContext, while the context that declared them
        // is still current.
        int last = prefixStack.getDeclaredPrefixCount();

        for (int i = 0; i < last; i++)
        {
            reportError(512, 517, prefixStack.getPrefix(i));
        }

        prefixStack.popContext();
    }

    public short[][] getRules()
    {
        return RULES;
    }

    public short[][] getTable()
    {
        return TABLE;
    }

    public short[][] getData()
    {
        return DATA;
    }

    /**
     * Must run before the first reduce call, which dereferences actions.
     */
    protected void initActions()
    {
        actions = new SemanticActions();
    }

    /**
     * Passes the rule number, parser, value stack and state unchanged to SemanticActions.
     */
    public ParseNode reduce(int rule, LrParser parser, ObjectStack stack, int state) throws QueryException
    {
        return actions.reduce(rule, parser, stack, state);
    }

    /**
     * Fixed parser constants: the start state, accept symbol and end-of-input symbol are all 0,
     * and the token id is 1.
     */
    public int getStartState()
    {
        return 0;
    }

    public int getAcceptSymbol()
    {
        return 0;
    }

    public int getEofSymbol()
    {
        return 0;
    }

    public int getTokenId()
    {
        return 1;
    }


    /**
     * Tokens come from whatever source the most recent dispatch or resume call gave the
     * dispatcher.
     */
    public ParseNode parseNext() throws QueryException
    {
        return dispatcher.nextToken();
    }

    /**
     * this.document must already be set, which parse, parseString and parseStream do before
     * parsing.
     */
    public void onStart() throws QueryException
    {
        actions.parser = this;
        actions.document = document;
    }


    /**
     * Body of the background parse. A Runnable cannot throw checked errors, so failures are
     * printed and stored in parseError for the thread polling in parse. running is cleared in
     * finally so later pushContext calls build plain elements.
     */
    public void run()
    {
        try
        {
            running = true;

            parseAll();
        }
        catch (QueryException e)
        {
            parseError = e;
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            parseError = e;
            e.printStackTrace();
        }
        finally
        {
            running = false;
        }
    }

    /**
     * After a complete parse, an epilog LazyNode whose loadState is still negative means the
     * document element never closed, and that becomes an error. On any failure, open-node states
     * are reset first. If a session exists it always gets release(this), whether the parse
     * succeeded or failed.
     */
    private void parseAll() throws Throwable
    {
        try
        {
            parse();

            if (document != null)
            {
                // we have a dangling unclosed element
                if ((document.epilog instanceof LazyNode)
                        && (((LazyNode) document.epilog).loadState < 0))
                {
                    throw new QueryException(2,
                            "3",
                            document.epilog.getName() + " is not closed.");
                }
            }
        }
        catch (QueryException e)
        {
            // needs to reset state
            resetPositions(null);

            // Once the session is done, errors are dropped. A QueryException from a file parse is
            // also dropped while its reader is not yet finished.
            if (session == null || !session.isDone())
            {
                // a string or stream has no file reader: its error always counts
                if (reader == null || isFinished())
                {
                    throw e;
                }
            }
        }
        catch (Throwable e)
        {
            // needs to reset state
            resetPositions(null);

            if (session == null || !session.isDone())
            {
                throw e;
            }
        }
        finally
        {
            if (session != null)
            {
                session.release(this);
            }
        }
    }

    /**
     * Sets a negative loadState back to 0 on refuser and on the LazyNodes along the open-element
     * stack, walking from index 0.
     */
    protected void resetPositions(Element refuser)
    {
        if (refuser != null && refuser instanceof LazyNode)
        {
            LazyNode node = (LazyNode) refuser;

            if (node.loadState < 0)
            {
                node.loadState = 0;
            }
        }

        // reset states from root downwards
        for (int i = 0; i < contextStack.size(); i++)
        {
            Element child = (Element) contextStack.get(i);

            if (child instanceof LazyNode)
            {
                LazyNode node = (LazyNode) child;

                if (node.loadState < 0)
                {
                    node.loadState = 0;
                }
            }
            else
            {
                // The walk stops at the first entry that is not a LazyNode. Example: a stack of
                // LazyNode(-1), LazyNode(-1), Element, LazyNode(-1) resets only the first two.
                break;
            }
        }
    }

    /**
     * A first value becomes the content itself. A second value turns it into a collector holding
     * the old value and then the new one, and later values are appended. Example: appending a, b,
     * c gives a, then [a, b], then [a, b, c]. If the first value was already an AbstractValueList,
     * the second value is added into that list instead of being wrapped.
     */
    protected void appendValue(Element parent, Object value)
    {
        MultiValue result = parent.getContent();

        if (result == null)
        {
            parent.setContent(new MultiValue(value));
        }
        else
        {
            Object root = result.getValue();

            // A content holder with a null value is reused instead of being replaced.
            if (root == null)
            {
                result.setValue(value);
            }
            else
            {
                AbstractValueList r;

                if (root instanceof AbstractValueList)
                {
                    r = (AbstractValueList) root;
                }
                else
                {
                    r = createCollector();
                    r.add(root);
                    result.setValue(r);
                }

                r.add(value);
            }
        }
    }

    /**
     * Outside deferred mode every collector is an in-memory ObjectArrayList. In deferred mode,
     * levels where stack size plus depth is at least 3 also stay in memory, and shallower levels
     * get disk-backed ObjectList instances. Example: depth 0 with 1 open element gives 1 < 3 and
     * an ObjectList; with 3 open elements it gives an ObjectArrayList.
     */
    protected AbstractValueList createCollector()
    {
        if (deferred)
        {
            if ((contextStack.size() + depth) >= 3)
            {
                return new ObjectArrayList();
            }

            // do this to get a shared storage pool
            if (sharedPool == null)
            {
                // The first call creates the pool in config.directory, using the session scheduler
                // when a session exists, and returns the pool itself as that collector.
                sharedPool = new ObjectList(config.directory,
                        (session == null) ? null : session.scheduler,
                        config, TypeContext.create());

                return sharedPool;
            }
            else
            {
                // Later collectors are built from the existing pool rather than opening new
                // storage.
                return new ObjectList(sharedPool);
            }
        }
        else
        {
            return new ObjectArrayList();
        }
    }

    /**
     * Creates the element for a start tag at the current nesting depth.
     */
    protected Element pushContext(QualifiedName info, ParseNode context)
    {
        // This local depth is relative to the current parse; adding the field this.depth gives the
        // absolute level in the whole document.
        int depth = contextStack.size();

        LazyNode parent;
        Element current;

        // During parseFrom, the element at relative depth zero is the placeholder itself, so its
        // content fills the existing SoftCachedEntry instead of creating a new node.
        if (depth == 0 && currentContext != null)
        {
            current = currentContext;
        }
        else
        {
            if (running)
            {
                // At relative depth zero the parent is currentContext, which is null in a
                // top-level parse; otherwise it is the innermost open element.
                parent = (LazyNode) ((depth == 0) ? currentContext
                        : contextStack.get(contextStack.size() - 1));

                // Example in a deferred background parse: absolute levels 0 and 1 become LazyNode
                // objects, and level 2 and deeper become SoftCachedEntry placeholders that keep
                // their parse node for later loading.
                if ((depth + this.depth) >= 2 && deferred)
                {
                    // deeper elements are loaded later by a sub-loader
                    if (subLoader == null)
                    {
                        subLoader = new DocumentLoader(session, config);
                        // Sharing the element map lets definitions registered during this parse
                        // apply when the sub-loader later fills placeholders.
                        subLoader.elementsById = elementsById;
                    }

                    current = new SoftCachedEntry(parent, info, subLoader,
                            context);
                }
                else
                {
                    current = new LazyNode(parent, info, context);

                    // first node has to be document element
                    if (((depth + this.depth) == 0)
                            && (this.document != null))
                    {
                        // Setting epilog is what ends the wait loops in parse.
                        this.document.epilog = current;
                    }
                }
            }
            else
            {
                // plain element
                current = new Element(info);

                // first node has to be document element
                if (((depth + this.depth) == 0) && (this.document != null))
                {
                    this.document.epilog = current;
                }
            }
        }

        // we do this early to be able to normalize attributes during parse
        AttributeElement def = findElement(info);

        // A registered definition takes precedence. The prefix-based namespace lookup runs only
        // when no definition is found, namespaces are on and the element has a prefix.
        if (def != null)
        {
            current.setAttributes(def);
        }
        else if (namespaces && current.getPrefix() != null)
        {
            // A non-empty prefix is mapped through the prefix stack; an empty prefix takes the
            // default namespace URI.
            if (current.getPrefix().length() > 0)
            {
                current.name.setNamespace(prefixStack.getUri(current
                        .getPrefix()));
            }
            else
            {
                current.name.setNamespace(prefixStack.getDefaultUri());
            }
        }

        return current;
    }

    /**
     * Fills one SoftCachedEntry by parsing again its slice of the original character source. It is
     * synchronized so concurrent calls on one loader cannot mix their currentContext and depth,
     * which are instance fields. The finally block clears both, so the next top-level parse
     * replaces elementsById again.
     */
    protected synchronized void parseFrom(SoftCachedEntry parent) throws QueryException
    {
        // Set before reset so that reset keeps elementsById and subLoader.
        currentContext = parent;
        depth = parent.depth();

        reset();

        try
        {
            try
            {
                LobReader lob;

                // The slice covers length characters from offset. A ClobCharReader is wrapped in a
                // RangeReader, and a CharArrayCursor is sliced with the offset narrowed to int.
                // Any other source is cast to RangeReader; a source of another type fails that
                // cast and ends as a QueryException with code 3.
                if (parent.lob instanceof ClobCharReader)
                {
                    lob = new RangeReader((ClobCharReader) parent.lob,
                            parent.offset, parent.length);
                }
                else if (parent.lob instanceof CharArrayCursor)
                {
                    lob = ((CharArrayCursor) parent.lob).slice(
                            (int) parent.offset, parent.length);
                }
                else
                {
                    lob = new RangeReader((RangeReader) parent.lob,
                            parent.offset, parent.length);
                }

                dispatcher.resume(lob);
            }
            finally
            {
                markPhase(512, 518);
            }

            // Calls parse directly rather than parseAll, so there is no unclosed-element check, no
            // resetPositions and no session release here.
            parse();
        }
        catch (QueryException recoverable)
        {
            if (recoverable.getErrorCode() == "")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "5")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }
            else if (recoverable.getErrorCode() == "3")
            {
                reportErrorWithCause(1024, 1026,
                        recoverable.getMessage(), recoverable);
            }

            throw recoverable;
        }
        catch (Exception e)
        {
            // Only Exception is caught here, so an Error passes through unreported, though the
            // finally block still runs.
            reportError(1024, 1026, e.getMessage());

            throw new QueryException(2,
                    "3",
                    e.getMessage());
        }
        finally
        {
            markPhase(512, 519);
            currentContext = null;
            depth = 0;
        }
    }

    /**
     * Parses each listed file in turn through one XmlPathSupport built with fixed settings,
     * printing each path first. The try surrounds the whole loop, so the first failing file ends
     * the run, and its message and stack trace are printed.
     */
    public static void runSampleFiles(String[] args)
    {
        String baseDir ="d:/test/xml/";
        String fileName;
        try
        {
            ParserSettings parseConfig = new ParserSettings(1, 6);

            OpenOptions props = new OpenOptions(0, null, null, null);

            XmlPathSupport xmlsupport = new XmlPathSupport(
                    parseConfig, props);

            String[] files={
                    "hello.xml",
                    "expansion.xml",
                    "test.xml",
                    "userinfo0.xml",
                    "status.xml",
                    "factbook.xml",
                    "Categories.xml",
                    "Employees.xml",
                    "Order_Details.xml",
                    "Orders.xml",
                    "Products.xml",
                    "Shippers.xml",
                    "Suppliers.xml",
                    "Customers.xml",
                    "classpath-tmpl.xml",
                    "site.xml",
                    "namespace-changingprefixes.xml",
                    "namespace-simpleprefixes.xml",
                    "namespaces.xml",
                    "address1.xml",
                    "address2.xml",
                    "build.xml",
                    "MimeTypes.xml",
                    "commands.xml",
                    "symbols.xml",
                    "system.xml",
                    "webadmin.xml",
                    "xindice.xml",
                    "forrest.properties.xml",
                    "maven.xml",
                    "project.xml",
                    "CreateIndex.xml",
                    "CreateTables.xml",
                    "CreateTables3.xml",
                    "InsertData.xml",
                    "LoadTestExample.xml",
                    "LoaderExample1.xml",
                    "configure.xml",
                    "manuals.xml",
                    "extras.xml",
                    "directlinks.xml",
                    "navigation.xml",
                    "OctopusManual.xml",
                    "AccessConf.xml",
                    "",
                    "CsvConf.xml",
                    "DB2Conf.xml",
                    "ExcelConf.xml",
                    "HypersonicSQLConf.xml",
                    "I18nConf.xml",
                    "InformixConf.xml",
                    "InstantDBConf.xml",
                    "MSQLConf.xml",
                    "",
                    "",
                    "OctetstringConf.xml",
                    "OracleConf.xml",
                    "ParadoxConf.xml",
                    "PostgreSQLConf.xml",
                    "QEDConf.xml",
                    "StandardConf.xml",
                    "SybaseConf.xml",
                    "XMLConf.xml",
                    "schema.xml", "ns.xml", "foc-header.xml", "foc-sidebar.xml", "biblio.xml",
                    "header.xml", "mods.xml", "sidebar.xml", "bibquery.xml", "process.xml",
                    "shakespeare.xml", "simple2.xml", "simplequery.xml", "conf.xml", "ant-tasks.xml",
                    "webdefault.xml", "detail_xml.xml", "append.xml", "append_attribute.xml", "append_child.xml",
                    "conditional.xml",
                    "insertafter.xml", "insertafter_big.xml", "insertbefore.xml", "remove.xml", "replace.xml",
                    "update.xml",
                    "variables.xml", "whitespace.xml", "address.xml", "address_big.xml", "items.xml",
                    "PerformanceTest.xml",
                    "mime-types.xml", "antlib.xml", "supdate.xml", "configuration.xml", "credits.xml",
                    "devguide.xml",
                    "documentation.xml", "donations.xml", "examples.xml", "facts.xml", "howtos.xml",
                    "indexing.xml",
                    "login.xml", "performance.xml", "quickstart.xml", "security.xml", "update_ext.xml",
                    "updating.xml", "xquery.xml", "xupdate.xml", "disclaimer.xml","data.xml",
                    "","","","","","","","","","",
                    "","","","","","","","","","",
                    "UnixShortcutSpec.xml",
                    "shortcutSpec.xml", "ant-test.xml", "build-sign.xml", "examples-setup.xml",
                    "SymbolTableSymbols.xml",
                    "SystemCollection.xml", "", "sitemap.xmap", "collection.xconf", "mondial.xconf",
                    "biblio.rdf", "admin.xml", "webdefaults.xml", "skinconf.xml", "web.xml", "jetty.xml",
                    "REC-xml-20001006.xml", "main.xml", "LoadSQLStatement.xml", "applications.xml",
                    "template.xml",
                    "acknowledge.xml", "install.xml", "dodistinct.xsl", "dojoin.xsl", "getColumnNames.xsl",
                    "getTableRowNode.xsl", "getTableRootNode.xsl", "OctopusDBVendors_2_PDF.xsl",
                    "",
                    "", "jobToDocBookXML.xsl",
                    "OctopusDBVendors_2_HTML.xsl",
                    "collection.xsl", "make-classpath.xsl",
                    "BooksAutoMapTree.oli", "BooksDefinition.oli", "BooksSQLStatement.oli",
                    "CounterColumns.oli", "DataCleaningExample.olj", "DataCleaningTreeLoader.oli",
                    "ExampleCounterColumns.olj","I18nLoadDefinition.oli",
                    "I18nLoadExample.olj", "I18nWriteDefinition.oli",
                    "I18nWriteExample.olj", "ImportDefinitionCsv.oli", "LoaderAutoMap.olj", "LoaderBinaryExample.olj", "LoaderBinaryTree.oli",
                    "LoaderCsvExample.olj", "LoaderExample1.olj","LoaderExample2.olj", "LoaderExample3.olj", "LoaderExample4.olj", "LoaderExampleP6spy.olj",
                    "LoaderXMLExample.olj",
                    "TOSBooksDefinition.oli", "", "", "OctopusDbVendors.xsx",
                    "OctopusDbVendors.xsd", "loaderJob.xsd", "databaseConf.xsd", "access.xsd",
                    "content.xsd", "dbfiler.xsd",
                    "group.xsd", "manifest.xsd", "", "session.xsd",
                    "symbols.xsd", "", "user_properties.xsd", "employees1.xml", "schema1.xml",
                    "news.xml", "",
                    "index.xml", "site-updating.xml", "doc-contributing.xml", "guide-internals.xml",
                    "todo.xml",
                    "compilation-unix.xml", "compilation-windows.xml", "installation-tomcat.xml",
                    "upgrading-one-oh.xml",
                    "upgrading-one-one.xml", "", "guide-administrator.xml", "guide-developer.xml",
                    "guide-tools.xml",
                    "guide-user.xml", "guide-xpath.xml", "contributing.xml", "license.xml", "mail.xml",
                    "related.xml",
                    "tabs.xml", "who.xml", "changes.xml", "client.xml", "deployment.xml", "design.xml",
                    "xinclude.xml",
                    "macbeth.xml", "hamlet.xml", "r_and_j.xml", "shakes.xsl", "",
                    "xmlsource.xsl"};

            for (int i = 0; i < files.length; i++)
            {
                fileName = baseDir + files[i];
                System.out.println(fileName);
                // Each file is opened with the same options object that was used to build the
                // support object.
                DataSource source = FileManager.open(fileName, props);

                xmlsupport.parse(source, null, false);
            }
        }catch(Exception ee)
        {
            System.out.println(ee.getMessage());
            ee.printStackTrace();
        }

    }

}
