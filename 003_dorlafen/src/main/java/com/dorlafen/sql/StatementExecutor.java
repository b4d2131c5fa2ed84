/*
 * Keeps temporary indexes, held in rows, up to date over one row source. The constructor picks an
 * access engine by the source's class. processRow fills a new index from the source rows that
 * follow the first offset rows. markActive switches on event handling, after which onUpdate,
 * onDelete and fireRowEventsIn load a row into the engine, test each index's condition, evaluate
 * its expression and add or remove entries keyed by the row key. The many alias methods forward to
 * these under the names used by different table classes. The static createTempIndex creates one
 * executor per cursor, builds and compiles an index, and registers it under a name while holding
 * the cursor's lock.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ArrayUtils;
import com.dorlafen.global.Sentinels;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.sql.Types;

/**
 * StatementExecutor keeps temporary indexes over a table source: it fills them
 * from the source rows and applies added, removed and changed rows to them.
 */

public class StatementExecutor extends ExecutorBase {
    /**
     * Source kinds that processRow switches on. The cached-table and fetch-handler kinds delegate
     * the whole fill to the source as a RowHandler.
     */
    private static final int KIND_TABLE_BASE = 10;
    private static final int KIND_TABLE = 20;
    private static final int KIND_CACHED_TABLE = 21;
    private static final int KIND_CURSOR = 30;
    private static final int KIND_FETCH_HANDLER = 31;

    private int kind;
    private Object source;
    /**
     * Number of leading source rows that processRow skips. With the default of 1, the first row
     * indexed is row 2. createTempIndex sets it from columnPosition.
     */
    private long offset = 1;

    /**
     * The table/rows access engine
     */
    protected AbstractTableRow engine = null;

    /**
     * Indexes maintained over the source.
     */
    protected com.dorlafen.global.ObjectArrayList rows = new com.dorlafen.global.ObjectArrayList();

    /**
     * Whether row events are applied to the indexes
     */
    protected boolean active = false;

    /**
     * Set the offset from where the select starts
     */
    public void setOffset(long offset) {
        // This only affects fills that start after the call. Existing index entries are not
        // changed.
        this.offset = offset;
    }

    /**
     * Constructs StatementExecutor with source
     *
     * @param source the source to access data from
     * @throws SQLException if there is an exception found during the preparement
     */
    protected StatementExecutor(Object source)
            throws SQLException {
        // The instanceof tests run in this order, so a source of several matching types takes the
        // first branch. Any other source is cast to TableFetchHandler, which throws
        // ClassCastException if it is not one.
        this.source = source;
        if (source instanceof AbstractTable) {
            kind = KIND_TABLE;
            engine = new TableRow((AbstractTable) source);
        } else if (source instanceof AbstractTableCursor) {
            kind = KIND_CURSOR;
            engine = new ByteArrayValue((AbstractTableCursor) source);
        } else if (source instanceof AbstractTableBase) {
            kind = KIND_TABLE_BASE;
            engine = new BaseTableRow((AbstractTableBase) source);
        } else if (source instanceof CachedTable) {
            kind = KIND_CACHED_TABLE;
            engine = new TableRow(((CachedTable) source).getEngine());
        } else {
            kind = KIND_FETCH_HANDLER;
            engine = new ByteArrayValue(
                    ((TableFetchHandler) source).getHandler());
        }
    }

    public synchronized void close() {
        // The null check makes a second close do nothing. The first close detaches all indexes and
        // drops the list and the attachment.
        if (rows != null) {
            release();
            rows = null;
            attachment = null;
        }
    }

    public synchronized void release() {
        // Indexes are detached but stay in the list. Because active becomes false, row events are
        // ignored until markActive is called again.
        for (int i = 0; i < rows.size(); i++) {
            ((BaseIndex) rows.elementAt(i)).detach();
        }
        active = false;
    }

    /**
     * Adds the entries of a row to every enabled index.
     *
     * @param key the row key
     * @param extractor the row data extractor
     * @throws SQLException any found exception during the processing
     */
    public synchronized void onUpdate(long key, Object extractor, String session)
            throws SQLException {
        // Events that arrive before markActive, or after release, are dropped. They are not
        // queued.
        if (!active) {
            return;
        }
        QueryExpression.prepare(rows);
        // The row must be loaded into the engine before evaluation, because each index's condition
        // and expression read the current engine row.
        engine.setAt(key, extractor);
        for (int i = 0; i < rows.size(); i++) {
            BaseIndex index =
                    (BaseIndex) rows.elementAt(i);
            // Disabled indexes are skipped here and in onDelete. fireRowEventsIn does not test
            // enabled.
            if (!index.enabled) {
                continue;
            }

            // An index without a condition receives every row. An index with a condition receives
            // only the rows it matches, evaluated with the index's own options.
            if (index.getCondition() == null || com.dorlafen.aggregate.ArrayUtils.matches(index.getCondition(), index.getOptions(), session)) {
                index.addEntry(com.dorlafen.aggregate.ArrayUtils.evaluate(index.getExpression(), index.getOptions(), session),
                        key, session);
            }
        }
    }

    /**
     * Removes the entries of a row from every enabled index.
     *
     * @param key the row key
     * @param extractor the row data extractor
     * @throws SQLException any found exception during the processing
     */
    public synchronized void onDelete(long key, Object extractor, String session)
            throws SQLException {
        if (!active) {
            return;
        }
        QueryExpression.prepare(rows);
        engine.setAt(key, extractor);
        for (int i = 0; i < rows.size(); i++) {
            BaseIndex index =
                    (BaseIndex) rows.elementAt(i);
            if (!index.enabled) {
                continue;
            }
            if (index.getCondition() == null || com.dorlafen.aggregate.ArrayUtils.matches(index.getCondition(), index.getOptions(), session)) {
                // The key is recomputed from the row passed in, so it must be the same data the
                // entry was added with, or the entry for that key is not found.
                index.removeEntry(com.dorlafen.aggregate.ArrayUtils.evaluate(index.getExpression(), index.getOptions(), session),
                        key, session);
            }
        }
    }

    /**
     * Replaces the old entries of a row with its new ones in all indexes.
     */
    public void fireRowEvent(long key, Object extractor, Object to, String session)
            throws SQLException {
        // Passes this executor's own list, so every index is visited.
        fireRowEventsIn(rows, key, extractor, to, session);
    }

    /**
     * Removes the entries of the old row data and adds those of the new row data
     * @param rows The list whose size bounds the indexes visited
     * @param key The row key
     * @param extractor The old data extractor
     * @param to The new data extractor
     * @throws SQLException If processing is not successfully done
     */
    public synchronized void fireRowEventsIn(com.dorlafen.global.ObjectArrayList rows, long key, Object extractor, Object to, String session)
            throws SQLException {
        if (!active) {
            return;
        }
        // All removals use the old row, and only then are all additions made with the new row.
        // Keys must be computed from the data each entry was stored with. For row 7 changing name
        // "A" to "B", the index loses ("A", 7) and gains ("B", 7).
        engine.setAt(key, extractor);
        for (int i = 0; i < rows.size(); i++) {
            // Indexes come from this executor's own list. The rows parameter only sets how many
            // are visited, counting from the first.
            BaseIndex index = (BaseIndex) this.rows.elementAt(i);
            if (index.getCondition() == null ||
                    (com.dorlafen.aggregate.ArrayUtils.matches
                            (index.getCondition(), index.getOptions(), session))) {
                index.removeEntry(com.dorlafen.aggregate.ArrayUtils.evaluate(
                        index.getExpression(), index.getOptions(), session),
                        key, session);
            }
        }
        // The new row replaces the old one in the engine before the second pass. The engine is
        // left holding the new row.
        engine.setAt(key, to);
        for (int i = 0; i < rows.size(); i++) {
            BaseIndex index = (BaseIndex) this.rows.elementAt(i);
            if (index.getCondition() == null ||
                    (com.dorlafen.aggregate.ArrayUtils.matches(index.getCondition(), index.getOptions(), session))) {
                index.addEntry(com.dorlafen.aggregate.ArrayUtils.evaluate(
                        index.getExpression(), index.getOptions(), session),
                        key, session);
            }
        }
    }

    /*
     * The names the table classes call (their 'IndexWriter', the temporary-index manager of a
     * cursor): insert/delete/update = onUpdate/onDelete/fireRowEvent, add = notifyEngine,
     * clear = release, attach = processRow (fill a new index), commit = markActive.
     */
    public void insert(long key, Object extractor, String session) throws SQLException {
        onUpdate(key, extractor, session);
    }

    public void delete(long key, Object extractor, String session) throws SQLException {
        onDelete(key, extractor, session);
    }

    public void update(long key, Object extractor, Object to, String session) throws SQLException {
        fireRowEvent(key, extractor, to, session);
    }

    /**
     * DocumentTable's UPDATE path: select(table, targetColumns, false) picks the indexes to
     * maintain, updateSelected(selected, ...) = fireRowEventsIn. The selection is all of this
     * executor's indexes (fireRowEventsIn visits its own list, bounded by the given list's size;
     * an index whose key did not change ends with one entry for the row).
     */
    public com.dorlafen.global.ObjectArrayList select(Object table, Column[] targets, boolean all) {
        // The arguments are ignored. The returned list is this executor's live index list, not a
        // copy.
        return rows;
    }

    public void updateSelected(com.dorlafen.global.ObjectArrayList selected, long key, Object extractor, Object to, String session)
            throws SQLException {
        fireRowEventsIn(selected, key, extractor, to, session);
    }

    /** DocumentTable's name for delete (a written row's removal). */
    public void remove(long key, Object extractor, String session) throws SQLException {
        onDelete(key, extractor, session);
    }

    public void add(long key, Object extractor) throws SQLException {
        // Only loads the row into the engine. No index entry is added or removed.
        notifyEngine(key, extractor);
    }

    public void clear() {
        // Detaches and deactivates only. The indexes stay in the list and can be refilled through
        // attach.
        release();
    }

    /*
     * DbfTable's names (AbstractIndexTable.getListener() is this executor): onInsert = insert,
     * onUpdate(4 args) = update, onDelete (above) = delete, onTruncate = clear (ZAP),
     * resolveColumns/onColumnsUpdate = select/updateSelected; TextTable2's (getRecordCache()):
     * add(3 args) = insert, replace = update, replaceSelected = updateSelected.
     */
    public void onInsert(long key, Object extractor, String session) throws SQLException {
        insert(key, extractor, session);
    }

    /**
     * The four-argument overload is an update. The three-argument onUpdate above inserts.
     */
    public void onUpdate(long key, Object extractor, Object to, String session) throws SQLException {
        update(key, extractor, to, session);
    }

    public void onTruncate() {
        clear();
    }

    public com.dorlafen.global.ObjectArrayList resolveColumns(Object table, Column[] targets, boolean all) {
        return select(table, targets, all);
    }

    public void onColumnsUpdate(com.dorlafen.global.ObjectArrayList selected, long key, Object extractor, Object to, String session)
            throws SQLException {
        updateSelected(selected, key, extractor, to, session);
    }

    public void add(long key, Object extractor, String session) throws SQLException {
        insert(key, extractor, session);
    }

    public void replace(long key, Object extractor, Object to, String session) throws SQLException {
        update(key, extractor, to, session);
    }

    public void replaceSelected(com.dorlafen.global.ObjectArrayList selected, long key, Object extractor, Object to, String session)
            throws SQLException {
        updateSelected(selected, key, extractor, to, session);
    }

    /* ConstrainedTable's names (AbstractTable.getParent() is a table's executor). */
    public void onRowInserted(long key, Object extractor, String session) throws SQLException {
        // An inserted row maps to the three-argument onUpdate, which adds entries.
        onUpdate(key, extractor, session);
    }

    public void onRowDeleted(long key, Object extractor, String session) throws SQLException {
        onDelete(key, extractor, session);
    }

    public void onRowUpdated(long key, Object extractor, Object to, String session) throws SQLException {
        fireRowEvent(key, extractor, to, session);
    }

    protected void attach(BaseIndex base, Session session, String name) throws SQLException {
        // Fills the index from the source. Events reach the indexes only after commit, so changes
        // made between attach and commit are not applied.
        processRow(base, session, name);
    }

    protected void commit() {
        markActive();
    }

    /** AbstractCursor's names: a filtered temporary index is a file index, else one in memory. */
    protected static FileIndex createSorted(StatementExecutor manager, int mode, String column,
            Object key, Session session) throws SQLException {
        // Produces a FileIndex, while createHashed produces a MemoryIndex through
        // createIndexEntry.
        return createRowSource(manager, mode, column, key, session);
    }

    protected static BaseIndex createHashed(StatementExecutor manager, int mode, String column,
            Object key, Session session) throws SQLException {
        return createIndexEntry(manager, mode, column, key, session);
    }

    /**
     * Starts applying row events to the indexes.
     */
    protected void markActive() {
        // Events reach the indexes from this point until the next release.
        active = true;
    }

    /**
     * Sets the row the index expressions are evaluated against.
     *
     * @throws SQLException any found exception during the processing
     */
    protected void notifyEngine(long key, Object extractor)
            throws SQLException {
        engine.setAt(key, extractor);
    }

    /**
     * Transform data into binary format
     *
     * A compound key is encoded column by column into the blob buffer
     * first; a single value is written directly.
     *
     * @param out the target to write to
     * @param expr the value to transform
     * @param entry the index entry buffer
     * @param keyLength the key length within the entry
     * @param layout the index layout
     * @param dataType the expression data type
     * @param levels the column codes of a compound key, or null
     * @param longKeyLength the length of a long key, or -1
     * @param keyBuffer the transform buffer for compound keys
     * @throws SQLException any found exception during the processing
     */
    private static void encodeRow(
            com.dorlafen.aggregate.BinaryWriter out,
            Object expr,
            byte[] entry,
            int keyLength,
            IndexBase2 layout,
            int dataType,
            int[] levels,
            int longKeyLength,
            byte[] keyBuffer,
            String session) throws SQLException {
        // Compound key columns are written back to back into keyBuffer. With column lengths 4 and
        // 10, the second column starts at offset 4 and the key takes 14 bytes.
        if (levels != null) {
            // expr must be an Object[] holding one value per entry in levels. Each column takes
            // the fixed width given by layout.keyLengths[i], whatever its value's length.
            Object[] fk =
                    (Object[]) expr;
            //transform each column of the compound key into binary format
            int off = 0;
            for (int i = 0; i < fk.length; i++) {
                com.dorlafen.aggregate.SortableValueCodec.write(
                        levels[i],
                        fk[i],
                        keyBuffer,
                        off,
                        layout.keyLengths[i],
                        layout.getCharset());
                off += layout.keyLengths[i];
            }
            // When longKeyLength is -1, processRow passes the entry buffer itself as keyBuffer.
            // The columns are then already in place and nothing more is written.
            if (longKeyLength >= 0) {
                // The assembled compound key is written as a single value into the first keyLength
                // bytes of entry.
                out.write(longKeyLength, -2, false, keyBuffer,
                        entry, 0, keyLength, layout.getCharset());
            }
        } else {
            // A single value is written at the start of the entry, filling keyLength bytes.
            out.write(longKeyLength, dataType, false, expr,
                    entry, 0, keyLength, layout.getCharset());
        }
    }

    /**
     * Fills the index with the entries of the source rows.
     *
     * @param base the index to fill
     * @param session the active session
     * @throws SQLException any found exception during processing
     */
    protected synchronized void processRow(BaseIndex base, Session session, String charset)
            throws SQLException {
        // The index takes the session flags as its options before any row is evaluated.
        base.setOptions(session.flags);
        // A FileIndex is refreshed with the charset before filling. When entries are loaded, it is
        // refreshed again at the end.
        if (base instanceof FileIndex) {
            ((FileIndex) base).refresh(charset);
        }
        switch (kind) {
            case KIND_CACHED_TABLE:
            // These sources fill the index themselves through handleBatch. offset and the buffers
            // below are not used for them.
            case KIND_FETCH_HANDLER: {
                RowHandler handler =
                        (RowHandler) source;
                handler.handleBatch(base);
                return;
            }
        }
        // The encoding buffers are set up only for a FileIndex. A memory index leaves them null
        // and receives raw values through addEntry.
        int dataType = base.getDataType();
        int[] levels = null;
        int entryLength = 0;
        byte[] entry = null;
        int keyLength = 0;
        byte[] keyBuffer = null;
        int longKeyLength = -1;
        if (base instanceof FileIndex) {
            IndexBase2 dc = ((FileIndex) base).indexImpl;
            // An ARRAY key is compound, and its column types drive encodeRow.
            if (dataType == Types.ARRAY) {
                // Compound column types come from the B-tree file or the data file, depending on
                // the index's useBTree.
                if (((FileIndex) base).useBTree) {
                    levels = ((BTreeIndexFile) dc).getColumnTypes();
                } else {
                    levels = ((DataFile) dc).getColumnTypes();
                }
            }
            // long keys are encoded through a separate buffer
            if (dc.keyLength > 64 && dc.getKeyType() != 2003) {
                longKeyLength = dc.keyLength;
                keyLength = 20;
            } else {
                keyLength = dc.keyLength;
            }
            // Each entry holds the key bytes followed by the row pointer.
            entryLength = keyLength + dc.getPointerSize();
            entry = new byte[entryLength];
            // For keys that are not long, compound columns are encoded straight into entry, which
            // is why encodeRow then skips its own write.
            if (longKeyLength > 0) {
                keyBuffer = new byte[dc.keyLength];
            } else {
                keyBuffer = entry;
            }
        }
        switch (kind) {
            case KIND_TABLE_BASE: {
                AbstractTableBase dtd = (AbstractTableBase) source;
                // The column descriptors and the value array are allocated once and reused for
                // every row.
                ColumnInfo[] cds = new ColumnInfo[dtd.getColumnCount()];
                Object[] cache = new Object[cds.length];
                for (int i = 0; i < cds.length; i++) {
                    cds[i] = dtd.getColumn(i);
                }
                ColumnInfo opt = null;
                // Fast path: with no condition and an expression that refers directly to a
                // ColumnInfo, only that column is read per row, and neither the cache nor the
                // engine is filled.
                if (base.getCondition() == null &&
                        base.getExpression() instanceof com.dorlafen.aggregate.ColumnReference &&
                        ((com.dorlafen.aggregate.ColumnReference) base.getExpression()).getTarget() instanceof ColumnInfo) {
                    opt = (ColumnInfo) ((com.dorlafen.aggregate.ColumnReference) base.getExpression()).
                            getTarget();
                }

                // The row count is read again near the end of the loop, so rows appended during
                // the fill are still visited.
                long min = dtd.getRowCount(true);
                dtd.beforeFirst();
                // Moves past the first offset rows. With offset 1 one move is made, so the loop's
                // first move lands on row 2, which matches pos = offset + 1.
                for (int i = 0; i < offset; i++) {
                    dtd.move(1L);
                }

                if (base instanceof FileIndex) {
                    IndexBase2 dc = ((FileIndex) base).indexImpl;
                    int[] order = Sentinels.DEFAULT;
                    short pointerSize = dc.getPointerSize();
                    com.dorlafen.aggregate.BinaryWriter out = new com.dorlafen.aggregate.BinaryWriter(
                            dc.getFileName(), entryLength, keyLength, new int[]{longKeyLength},
                            new int[]{0}, new int[]{keyLength}, pointerSize, order, null,
                            new CancelableOperation(""), session, charset);
                    for (long pos = offset + 1; pos <= min; pos++) {
                        // At the last known row the count is refreshed. With min 10 and pos 10, a
                        // recount of 12 lets the loop run to row 12.
                        if (pos + 1 > min) {
                            min = dtd.getRowCount(true);
                        }
                        // A failed move ends the fill even if the counted rows are not exhausted.
                        if (dtd.move(1L) == false) {
                            break;
                        }
                        Object item = null;
                        if (opt == null) {
                            for (int i = 0; i < cache.length; i++) {
                                cache[i] = dtd.getValue(cds[i], session.flags, charset);
                            }
                            this.engine.setAt(pos, cache);
                            if (base.getCondition() != null) {
                                // The condition is matched with the session's charset, while the
                                // expression is evaluated with the charset parameter.
                                if (ArrayUtils.matches(base.getCondition(), session.flags, session.charset) == false) {
                                    continue;
                                }
                            }
                            item = ArrayUtils.evaluate(base.getExpression(),
                                    session.flags, charset);
                        } else {
                            item = dtd.getValue(opt, session.flags, charset);
                        }
                        encodeRow(out, item, entry, keyLength,
                                dc, dataType, levels, longKeyLength,
                                keyBuffer, charset);
                        // The 1-based row number becomes the entry's pointer, written pointerSize
                        // bytes wide right after the key bytes.
                        com.dorlafen.global.ByteCodec.writeLong(pos, entry,
                                keyLength, pointerSize);
                        out.append(entry,
                                session.flags);
                    }
                    // Entries are loaded only when the writer holds any. dc.reset clears the old
                    // content first, so the index ends with exactly this fill. An empty fill
                    // leaves the index as refreshed at the start.
                    out.flush(session.flags);
                    if (out.size() > 0) {
                        dc.reset();
                        dc.load(out);
                        ((FileIndex) base).refresh(charset);
                    }
                    out.close();
                } else {
                    // Same walk as the file branch, but each value is handed to addEntry with its
                    // row number.
                    for (long pos = offset + 1; pos <= min; pos++) {
                        if (pos + 1 > min) {
                            min = dtd.getRowCount(true);
                        }
                        if (dtd.move(1L) == false) {
                            break;
                        }
                        Object item = null;
                        if (opt == null) {
                            for (int i = 0; i < cache.length; i++) {
                                cache[i] = dtd.getValue(cds[i], session.flags, charset);
                            }

                            this.engine.setAt(pos, cache);
                            if (base.getCondition() != null) {
                                if (ArrayUtils.matches(base.getCondition(), session.flags, session.charset) == false) {
                                    continue;
                                }
                            }
                            item = ArrayUtils.evaluate(base.getExpression(),
                                    session.flags, charset);
                        } else {
                            item = dtd.getValue(opt, session.flags, charset);
                        }
                        base.addEntry(item, pos, charset);
                    }
                }
            }
            break;
            case KIND_TABLE: {
                AbstractTable table = (AbstractTable) source;
                StateBuffer item = table.createBuffer(
                        null, 1);
                // The start position is obtained by advancing offset + 1 from the table's row-key
                // start and stored in slot 0 of a one-row buffer.
                item.setLong(0, table.advance(null,
                        table.getRowKeyBytes(), offset + 1));
                if (base instanceof FileIndex) {
                    IndexBase2 dc = ((FileIndex) base).indexImpl;
                    int[] order = Sentinels.DEFAULT;
                    short pointerSize = dc.getPointerSize();
                    com.dorlafen.aggregate.BinaryWriter out = new com.dorlafen.aggregate.BinaryWriter(
                            dc.getFileName(), entryLength, keyLength, new int[]{longKeyLength},
                            new int[]{0}, new int[]{keyLength}, pointerSize, order, null,
                            new CancelableOperation(""), session, charset);

                    // The loop ends when fetch returns false. After each row, the next position is
                    // advanced by one from the fetched row's key.
                    while (table.fetch(null, item.getValueAt(0), item, 1, session)) {
                        // The index pointer is the fetched row's version, not a running count.
                        long pos = item.getVersion();
                        this.engine.setAt(pos, item.peek());
                        if (base.getCondition() == null ||
                                ArrayUtils.matches(base.getCondition(), session.flags, session.charset)) {
                            encodeRow(out, ArrayUtils.evaluate(base.getExpression(),
                                            session.flags, charset), entry, keyLength,
                                    dc, dataType, levels, longKeyLength, keyBuffer, charset);
                            com.dorlafen.global.ByteCodec.writeLong(pos, entry,
                                    keyLength, pointerSize);
                            out.append(entry,
                                    session.flags);
                        }
                        item.setLong(0, table.advance(null,
                                item.getKeyAt(0),
                                1L));
                    }
                    out.flush(session.flags);
                    if (out.size() > 0) {
                        dc.reset();
                        dc.load(out);
                        ((FileIndex) base).refresh(charset);
                    }
                    out.close();
                } else {
                    while (table.fetch(null, item.getValueAt(0), item, 1, session)) {
                        long pos = item.getVersion();
                        this.engine.setAt(pos, item.peek());
                        if (base.getCondition() == null ||
                                ArrayUtils.matches(base.getCondition(), session.flags, session.charset)) {
                            base.addEntry(ArrayUtils.evaluate(base.getExpression(),
                                    session.flags, charset), pos, charset);
                        }
                        item.setLong(0, table.advance(null,
                                item.getKeyAt(0), 1L));
                    }
                }
            }
            break;
            case KIND_CURSOR: {
                AbstractTableCursor c = (AbstractTableCursor) source;
                StateBuffer item = c.createBuffer(
                        null, 1);
                // Same walk as for a table, except that the next position is advanced from the
                // fetched value in slot 0 rather than from a key.
                item.setLong(0, c.advance(null,
                        c.getRowKeyBytes(), offset + 1));
                if (base instanceof FileIndex) {
                    IndexBase2 dc = ((FileIndex) base).indexImpl;
                    int[] order = Sentinels.DEFAULT;
                    short pointerSize = dc.getPointerSize();
                    com.dorlafen.aggregate.BinaryWriter out = new com.dorlafen.aggregate.BinaryWriter(
                            dc.getFileName(), entryLength, keyLength, new int[]{longKeyLength},
                            new int[]{0}, new int[]{keyLength}, pointerSize, order, null,
                            new CancelableOperation(""), session, charset);

                    while (c.fetch(null, item.getValueAt(0), item, 1, session)) {
                        long pos = item.getVersion();
                        this.engine.setAt(pos, item.peek());
                        if (base.getCondition() == null ||
                                ArrayUtils.matches(base.getCondition(), session.flags, session.charset)) {
                            encodeRow(out, ArrayUtils.evaluate(base.getExpression(),
                                            session.flags, charset), entry, keyLength,
                                    dc, dataType, levels, longKeyLength, keyBuffer, charset);
                            com.dorlafen.global.ByteCodec.writeLong(pos, entry,
                                    keyLength, pointerSize);
                            out.append(entry,
                                    session.flags);
                        }
                        item.setLong(0, c.advance(null,
                                item.getValueAt(0),
                                1L));
                    }
                    out.flush(session.flags);
                    if (out.size() > 0) {
                        dc.reset();
                        dc.load(out);
                        ((FileIndex) base).refresh(charset);
                    }
                    out.close();
                } else {
                    while (c.fetch(null, item.getValueAt(0), item, 1, session)) {
                        long pos = item.getVersion();
                        this.engine.setAt(pos, item.peek());
                        if (base.getCondition() == null ||
                                ArrayUtils.matches(base.getCondition(), session.flags, session.charset)) {
                            base.addEntry(ArrayUtils.evaluate(base.getExpression(),
                                    session.flags, charset), pos, charset);
                        }
                        item.setLong(0, c.advance(null,
                                item.getValueAt(0), 1L));
                    }
                }
            }
            break;
        }
    }

    private static boolean isRefCursor(com.dorlafen.aggregate.AggregateExpression expr) {
        // True only for operator code 1041 with a TableMeta on the left whose code is 74.
        if (expr.operator == 1041) {
            if (expr.left instanceof com.dorlafen.aggregate.TableMeta) {
                if (((com.dorlafen.aggregate.TableMeta) expr.left).getCode() == 74) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a temporary index over the cursor's source for the
     * expression in local[0] and returns its id, or 0 when none is created.
     */
    protected static int createTempIndex(CursorSource cursor, int operation, String indexName,
                                         Object[] local, int columnPosition)
            throws SQLException {
        // Handler 1082 builds type 2 entries, and 1091 to 1093 never get a temporary index. Type 1
        // or 2 is passed on to createIndexEntry as mode.
        int entryType = 1;
        switch (operation) {
            case 1082:
                entryType = 2;
                break;
            case 1091:
            case 1092:
            case 1093:
                return 0;

        }
        Object e =
                local[0];
        Session sessionContext =
                (Session) local[1];
        // The reference-cursor branch applies only to sessions with lockType 2 that are not
        // internal. Other expressions, and other sessions, fall through to the column, TableMeta
        // and operator tests below.
        if (sessionContext.lockType == 2 &&
                sessionContext.internal == false) {
            if (e instanceof com.dorlafen.aggregate.AggregateExpression) {
                if (isRefCursor((com.dorlafen.aggregate.AggregateExpression) e)) {
                    // The executor is created once per cursor, starting at columnPosition. Later
                    // calls reuse it.
                    if (cursor.getCursor() == null) {
                        StatementExecutor pos = new StatementExecutor(cursor);
                        pos.setOffset(columnPosition);
                        cursor.setCursor(pos);
                    }
                    // An index is registered under the name indexName only once. A repeated request for
                    // the same name returns 0.
                    if (cursor.getBuffer().indexOf(indexName) < 0) {
                        // The index is created with an empty name. The converted expression is
                        // both the index key and the first entry of its expressions.
                        String dataBaseTableName = "";
                        e = com.dorlafen.global.ValueConverter.convert(e);
                        BaseIndex index = createIndexEntry(cursor.getCursor(),
                                entryType,
                                dataBaseTableName,
                                e,
                                sessionContext);
                        index.expressions.add(e);
                        // Columns are compiled against the executor's engine before the index is
                        // added and registered.
                        QueryCompiler.collectIndexColumns(cursor.getCursor().engine,
                                cursor, "temporary index",
                                cursor.getCursor(),
                                index, index.getExpression(),
                                null, sessionContext);
                        // After registration, every later call with the same indexName returns 0
                        // without creating anything.
                        cursor.getCursor().rows.add(index);
                        synchronized (cursor) {
                            cursor.setBuffer(IndexRegistry.register(
                                    cursor.getBuffer(), indexName, index));
                        }
                        return index.getId();
                    }
                    return 0;
                }
            }
        }

        // This path needs a column reference whose target is a ColumnDescriptor. That target is
        // then used as a Column.
        if (e instanceof com.dorlafen.aggregate.ColumnReference &&
                ((com.dorlafen.aggregate.ColumnReference) e).getTarget() instanceof ColumnDescriptor) {
            Column colKey =
                    (Column) ((com.dorlafen.aggregate.ColumnReference) e).getTarget();
            BaseIndex index = null;
            boolean multicursor = false;
            // The listed types enable the index. JAVA_OBJECT enables it only for an
            // AbstractReadOnlyTable cursor. Any other type leaves multicursor false, so nothing is
            // created and the method returns 0.
            switch (colKey.getType()) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.BIGINT:
                case Types.TINYINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.BIT:
                case Types.BOOLEAN:
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.BINARY:
                case 1112:
                case 1116:
                case Types.VARBINARY: {
                    multicursor = true;
                }
                break;
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR: {
                    multicursor = true;
                }
                break;
                case Types.JAVA_OBJECT: {
                    multicursor = cursor instanceof AbstractReadOnlyTable;
                }
                break;
            }
            if (multicursor) {
                synchronized (cursor) {
                    if (cursor.getCursor() == null) {
                        StatementExecutor executor = new StatementExecutor(cursor);
                        executor.setOffset(columnPosition);

                        cursor.setCursor(executor);
                    }
                    if (cursor.getBuffer().indexOf(indexName) < 0) {
                        // The index gets a new reference named after the column, targeting a clone
                        // of the column, so it does not share the column object found in the
                        // query.
                        String alias = colKey.getName();
                        e = new com.dorlafen.expr.Constant(alias);
                        ((com.dorlafen.aggregate.ColumnReference) e).setTarget(
                                colKey.clone());
                        cursor.nextPosition(false, sessionContext.sessionId);
                        index = createIndexEntry(cursor.getCursor(),
                                entryType,
                                alias,
                                e,
                                sessionContext);
                    }
                }
            }
            // index is null when the name was already registered. Compile runs after the cursor
            // lock is released; the registration takes it again and checks the name again.
            if (index != null) {
                QueryCompiler.collectIndexColumns(cursor.getCursor().engine,
                        cursor, "temporary index",
                        cursor.getCursor(),
                        index, index.getExpression(),
                        null, sessionContext);
                synchronized (cursor) {
                    if (cursor.getBuffer().indexOf(indexName) >= 0) {
                        // If another caller registered the name in the meantime, the index built
                        // here is not added to the list and is dropped.
                        return 0;
                    }
                    cursor.getCursor().rows.add(index);
                    cursor.setBuffer(IndexRegistry.register(
                            cursor.getBuffer(), indexName, index));
                }
                return index.getId();
            }
        } else if (e instanceof com.dorlafen.aggregate.TableMeta) {
            // A TableMeta gets an index named after its string form, keyed on the converted value.
            com.dorlafen.aggregate.TableMeta tt =
                    (com.dorlafen.aggregate.TableMeta) e;
            BaseIndex index = null;
            synchronized (cursor) {
                if (cursor.getCursor() == null) {
                    StatementExecutor pos = new StatementExecutor(cursor);
                    pos.setOffset(columnPosition);
                    cursor.setCursor(pos);
                }
                if (cursor.getBuffer().indexOf(indexName) < 0) {
                    String alias = tt.toString();
                    e = com.dorlafen.global.ValueConverter.
                            convert(tt);
                    cursor.nextPosition(false, sessionContext.sessionId);
                    index = createIndexEntry(cursor.getCursor(),
                            entryType,
                            alias,
                            e,
                            sessionContext);
                }
            }
            if (index != null) {
                QueryCompiler.collectIndexColumns(cursor.getCursor().engine,
                        cursor, "temporary index",
                        cursor.getCursor(),
                        index, index.getExpression(),
                        null, sessionContext);
                synchronized (cursor) {
                    if (cursor.getBuffer().indexOf(indexName) >= 0) {
                        return 0;
                    }
                    cursor.getCursor().rows.add(index);
                    cursor.setBuffer(IndexRegistry.register(
                            cursor.getBuffer(), indexName, index));
                }
                return index.getId();
            }
        }
        else if ((operation == 1082 ||
                operation == 1036) &&
                (e instanceof Object[] ||
                        (sessionContext.lockType == 2 &&
                                (sessionContext.flags & 1) != 0))) {
            // The inner test accepts only an AggregateExpression with operator code 1051. Any
            // other value that passed the outer test creates nothing and reaches the final return
            // of 0.
            BaseIndex index = null;
            if (((e instanceof com.dorlafen.aggregate.AggregateExpression &&
                    ((com.dorlafen.aggregate.AggregateExpression) e).operator ==
                    1051) ||
                    (e instanceof com.dorlafen.aggregate.AggregateExpression &&
                            ((com.dorlafen.aggregate.AggregateExpression) e).operator ==
                            1051))) {
                synchronized (cursor) {
                    if (cursor.getCursor() == null) {
                        StatementExecutor executor = new StatementExecutor(cursor);
                        executor.setOffset(columnPosition);
                        cursor.setCursor(executor);
                    }
                    if (cursor.getBuffer().indexOf(indexName) < 0) {
                        String dataBaseTableName = "";
                        // As in the reference-cursor branch, the index gets an empty name and the
                        // converted expression. It is compiled outside the lock and registered
                        // under a second check.
                        e = com.dorlafen.global.ValueConverter.convert(e);
                        index = createIndexEntry(cursor.getCursor(),
                                entryType,
                                dataBaseTableName,
                                e,
                                sessionContext);
                    }
                }

                if (index != null) {
                    QueryCompiler.collectIndexColumns(cursor.getCursor().engine,
                            cursor, "temporary index",
                            cursor.getCursor(),
                            index, index.getExpression(),
                            null, sessionContext);
                    synchronized (cursor) {
                        if (cursor.getBuffer().indexOf(indexName) >= 0) {
                            return 0;
                        }
                        cursor.getCursor().rows.add(index);
                        cursor.setBuffer(IndexRegistry.register
                                (cursor.getBuffer(), indexName, index));
                    }
                    return index.getId();
                }
            }
        }
        // Reached whenever no index was created, for example when the expression has an
        // unsupported shape or column type.
        return 0;
    }

    protected static FileIndex createRowSource(StatementExecutor object, int mode,
                                               String objectName, Object value, Session sessionContext)
            throws SQLException {
        // Bit 2 of mode selects the first FileIndex argument: set gives false, clear
        // gives true.
        if ((mode & 2) != 0) {
            return new FileIndex(false,
                    object,
                    mode,
                    objectName, value, sessionContext);
        } else {
            return new FileIndex(true,
                    object,
                    mode,
                    objectName, value, sessionContext);
        }
    }

    protected static BaseIndex createIndexEntry(StatementExecutor executor, int mode,
                                                String objectName, Object value, Session sessionContext)
            throws SQLException {
        // Type 1 is used unless isScrollableFlag accepts mode, in which case type 3 is used. From
        // createTempIndex, mode is 1 or 2. The session is not handed to the MemoryIndex.
        int type = 1;
        if (StatementInfo.isScrollableFlag(mode)) {
            type = 3;
        }
        return new MemoryIndex(type, executor, mode,
                objectName,
                value);
    }

}
