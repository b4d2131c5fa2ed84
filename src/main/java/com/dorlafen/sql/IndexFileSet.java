package com.dorlafen.sql;

import com.dorlafen.aggregate.ValueEvaluator;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The open index files of a file table (a DBF table's CDX/IDX/MDX/NTX/NDX files, a text table's
 * index files): indexes[i] holds the tags read from files[i]. Every row change of the table goes
 * through here, so that each tag gets its key inserted, removed or moved; each index file is
 * locked once for a change, and a change that fails half way is rolled back over the tags already
 * done. Keys and FOR filters are evaluated against the table's current row, which is set to the
 * row image being indexed (setCurrentRow) before each evaluation, under the table's row-view
 * lock (getLock), as the engine computes index keys.
 */
public class IndexFileSet {

    /**
     * The tags of each file, parallel to files and streams.
     */
    public DbfFile[][] indexes;

    protected FileNode[] files;

    protected AbstractLobStream[] streams;

    /**
     * Every tag, in file order.
     */
    private final ObjectArrayList allIndexes = new ObjectArrayList(20);

    /**
     * The tags that refuse duplicate keys.
     */
    private final ObjectArrayList uniqueIndexes = new ObjectArrayList(2);

    /**
     * The table's lock mode, passed whenever an index file is opened or locked.
     */
    private final int lockType;

    /**
     * Opens the index files and reads their tags. Each tag is entered in the table's name index
     * (when one is given) under its key text, at its position among the tags (DbfTable.getIndexAt(i)
     * reads it back from there). A file that fails to open closes the files opened before it.
     */
    public IndexFileSet(AbstractIndexTable table, NameIndexMap nameIndex, FileNode[] files, int mode, int lockType,
            Session session) throws SQLException {
        this.lockType = lockType;
        this.files = files;
        this.streams = new AbstractLobStream[files.length];
        this.indexes = new DbfFile[files.length][];
        try {
            for (int i = 0; i < files.length; i++) {
                int type = table.getIndexType(files[i], session);
                streams[i] = FileOpener.open(files[i], mode, lockType, session, 2048);
                indexes[i] = table.openIndexes(type, streams, i, session);
                // A file of an unknown kind has no tags.
                if (indexes[i] == null) {
                    indexes[i] = new DbfFile[0];
                }
                for (int j = 0; j < indexes[i].length; j++) {
                    DbfFile index = indexes[i][j];
                    index.lockType = lockType;
                    // the table binds the tag's key and filter to its columns and tells its
                    // listener which columns the tag reads
                    table.logOperation(table.getListener(), files[i], index, mode, session);
                    index.buildValues(null, session);
                    allIndexes.add(index);
                    if (index.isUnique()) {
                        uniqueIndexes.add(index);
                    }
                    if (nameIndex != null) {
                        // entered under its key as the planner names a condition's column
                        // expression (Condition.expression, AbstractTable.executeQuery's lookup),
                        // at the next position after the tags before it
                        nameIndex.put(index.getColumnCount() > 0 ? index.getColumnName(0) : index.expression, index);
                    }
                }
            }
        } catch (SQLException e) {
            close();
            throw e;
        }
    }

    /**
     * Closes every index file. A second call does nothing; the constructor relies on this to clean
     * up after a partial open.
     */
    public synchronized void close() throws SQLException {
        indexes = null;
        if (streams != null) {
            SQLException first = null;
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    try {
                        streams[i].close();
                    } catch (SQLException e) {
                        if (first == null) {
                            first = e;
                        }
                    }
                    streams[i] = null;
                }
            }
            streams = null;
            if (first != null) {
                throw first;
            }
        }
    }

    /**
     * Switches every index file to the table's new access mode (read to read-write). All files
     * switch before any tag is reloaded; headerLock is the table's header lock, held while the
     * files change mode.
     */
    public synchronized void upgrade(int mode, LobResource headerLock) throws SQLException {
        boolean changed = false;
        for (int i = 0; i < streams.length; i++) {
            if (streams[i].upgrade(mode)) {
                changed = true;
            }
        }
        // Another process may have written the files while they were open for reading only.
        if (changed) {
            for (int i = 0; i < allIndexes.size(); i++) {
                ((DbfFile) allIndexes.get(i)).refresh();
            }
        }
    }

    /**
     * Empties every tag (ZAP): each file keeps its header and tags, with no keys.
     */
    public synchronized void zap(String tableName, String charset, AbstractIndexTable owner) throws SQLException {
        LobResource[] locks = lockFiles(allIndexes, 0);
        try {
            for (int i = 0; i < allIndexes.size(); i++) {
                DbfFile index = (DbfFile) allIndexes.get(i);
                index.clear();
                index.flush(true);
            }
        } catch (SQLException e) {
            throw SQLState.setNextException("Failed to zap the index files of table " + tableName + ":"
                    + e.getMessage(), e);
        } finally {
            LobResource.releaseAll(locks);
        }
    }

    /**
     * Locks each index file of the given tags once (tags of one compound file share its lock),
     * reloading a tag that another process changed. A lock that fails releases the ones taken.
     */
    private LobResource[] lockFiles(ObjectArrayList tags, int timeout) throws SQLException {
        LobResource[] locks = new LobResource[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            AbstractLobStream file = ((DbfFile) tags.get(i)).getStorage();
            int j = 0;
            for (; j < i; j++) {
                if (locks[j] != null && file == ((DbfFile) tags.get(j)).getStorage()) {
                    break;
                }
            }
            if (j == i) {
                try {
                    locks[i] = ((DbfFile) tags.get(i)).openCursor(lockType, false, timeout);
                } catch (SQLException e) {
                    LobResource.releaseAll(locks);
                    throw e;
                }
            }
        }
        return locks;
    }

    /**
     * Adds the keys of a new row to every tag. When a tag fails, the keys already added are taken
     * out again and the first error is thrown, the others chained to it.
     */
    public void insertKeys(AbstractIndexTable owner, long recordNo, BinaryValue row, int timeout, String charset)
            throws SQLException {
        insertKeys(owner, allIndexes, recordNo, row, timeout, charset);
    }

    private synchronized void insertKeys(AbstractIndexTable owner, ObjectArrayList tags, long recordNo,
            BinaryValue row, int timeout, String charset) throws SQLException {
        LobResource[] locks = lockFiles(tags, timeout);
        int i = 0;
        try {
            for (; i < tags.size(); i++) {
                addKey(owner, (DbfFile) tags.get(i), recordNo, row, charset);
            }
        } catch (SQLException e) {
            SQLException last = e;
            for (int j = 0; j < i; j++) {
                try {
                    removeKey(owner, (DbfFile) tags.get(j), recordNo, row, charset);
                } catch (SQLException e2) {
                    last.setNextException(e2);
                    last = e2;
                }
            }
            throw e;
        } finally {
            LobResource.releaseAll(locks);
        }
    }

    /**
     * Takes the keys of a deleted row out of every tag, putting them back when a tag fails.
     */
    public void deleteKeys(AbstractIndexTable owner, long recordNo, BinaryValue row, int timeout, String charset)
            throws SQLException {
        deleteKeys(owner, allIndexes, recordNo, row, timeout, charset);
    }

    private synchronized void deleteKeys(AbstractIndexTable owner, ObjectArrayList tags, long recordNo,
            BinaryValue row, int timeout, String charset) throws SQLException {
        LobResource[] locks = lockFiles(tags, timeout);
        int i = 0;
        try {
            for (; i < tags.size(); i++) {
                removeKey(owner, (DbfFile) tags.get(i), recordNo, row, charset);
            }
        } catch (SQLException e) {
            SQLException last = e;
            for (int j = 0; j < i; j++) {
                try {
                    addKey(owner, (DbfFile) tags.get(j), recordNo, row, charset);
                } catch (SQLException e2) {
                    last.setNextException(e2);
                    last = e2;
                }
            }
            throw e;
        } finally {
            LobResource.releaseAll(locks);
        }
    }

    /**
     * Moves the keys of an updated row in every tag: the old row's key out, the new row's key in.
     */
    public void updateKeys(AbstractIndexTable owner, long recordNo, BinaryValue oldRow, BinaryValue newRow,
            int timeout, String charset) throws SQLException {
        updateSelectedKeys(owner, allIndexes, recordNo, oldRow, newRow, timeout, charset);
    }

    /**
     * updateKeys over the given tags only (those selectIndexes found for the changed columns).
     */
    public synchronized void updateSelectedKeys(AbstractIndexTable owner, ObjectArrayList tags, long recordNo,
            BinaryValue oldRow, BinaryValue newRow, int timeout, String charset) throws SQLException {
        LobResource[] locks = lockFiles(tags, timeout);
        try {
            for (int i = 0; i < tags.size(); i++) {
                DbfFile index = (DbfFile) tags.get(i);
                boolean removed = false;
                try {
                    removeKey(owner, index, recordNo, oldRow, charset);
                    removed = true;
                    addKey(owner, index, recordNo, newRow, charset);
                } catch (SQLException e) {
                    SQLException wrapped = SQLState.SQLException("Failed to update Record " + recordNo
                            + " because of corrupted index file:" + e.getMessage(), 143360);
                    wrapped.setNextException(e);
                    SQLException last = e;
                    for (int j = i; j >= 0; j--) {
                        DbfFile done = (DbfFile) tags.get(j);
                        try {
                            if (j < i) {
                                removeKey(owner, done, recordNo, newRow, charset);
                            }
                            if (j < i || removed) {
                                addKey(owner, done, recordNo, oldRow, charset);
                            }
                        } catch (SQLException e2) {
                            last.setNextException(e2);
                            last = e2;
                        }
                    }
                    throw wrapped;
                }
            }
        } finally {
            LobResource.releaseAll(locks);
        }
    }

    /**
     * The tags whose key expression names one of the columns; with withFilters set, also those
     * whose filter names one (a changed filter column can move a row in or out of the tag).
     */
    public ObjectArrayList selectIndexes(AbstractIndexTable owner, Column[] columns, boolean withFilters) {
        ObjectArrayList selected = new ObjectArrayList(allIndexes.size());
        for (int i = 0; i < allIndexes.size(); i++) {
            DbfFile index = (DbfFile) allIndexes.get(i);
            for (int c = 0; c < columns.length; c++) {
                if (names(index.expression, columns[c].getName())
                        || (withFilters && names(index.filter, columns[c].getName()))) {
                    selected.add(index);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Whether the tag's key expression or filter names the column.
     */
    public boolean covers(Object index, Column column) {
        if (!(index instanceof DbfFile)) {
            return false;
        }
        DbfFile tag = (DbfFile) index;
        return names(tag.expression, column.getName()) || names(tag.filter, column.getName());
    }

    /**
     * Whether the expression text holds the field name as a word of its own, alone or after an
     * alias ("ALIAS->NAME"); case is ignored, as dBASE does.
     */
    static boolean names(String expression, String name) {
        if (expression == null || name == null || name.length() == 0) {
            return false;
        }
        String text = expression.toUpperCase();
        String word = name.toUpperCase();
        int from = 0;
        while (true) {
            int at = text.indexOf(word, from);
            if (at < 0) {
                return false;
            }
            int end = at + word.length();
            if ((at == 0 || !isNameChar(text.charAt(at - 1)))
                    && (end == text.length() || !isNameChar(text.charAt(end)))) {
                return true;
            }
            from = at + 1;
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Refuses a row whose key in a unique tag is held by another record. The new row's key is
     * checked only when the row passes the tag's filter, and an update that leaves the key as it
     * was (oldRow, when given, passes the filter with an equal key) needs no check.
     */
    public void checkUnique(Object context, AbstractIndexTable owner, long recordNo, BinaryValue oldRow,
            BinaryValue newRow, int timeout, String charset) throws SQLException {
        for (int i = 0; i < uniqueIndexes.size(); i++) {
            checkUnique((DbfFile) uniqueIndexes.get(i), owner, recordNo, oldRow, newRow, timeout, charset);
        }
    }

    private void checkUnique(DbfFile index, AbstractIndexTable owner, long recordNo, BinaryValue oldRow,
            BinaryValue newRow, int timeout, String charset) throws SQLException {
        LobResource lock = index.openCursor(lockType, false, timeout);
        try {
            Object newKey;
            synchronized (owner.getLock()) {
                owner.setCurrentRow(recordNo, newRow);
                if (index.getExtra() != null && !ValueEvaluator.matches(index.getExtra(), index.getCollation(), charset)) {
                    return;
                }
                newKey = ValueEvaluator.evaluate(index.getName(), index.getCollation(), charset);
                if (oldRow != null) {
                    owner.setCurrentRow(recordNo, oldRow);
                    if ((index.getExtra() == null || ValueEvaluator.matches(index.getExtra(), index.getCollation(), charset))
                            && ValueConverter.valuesEqual(newKey, ValueEvaluator.evaluate(index.getName(), index.getCollation(), charset),
                                    false)) {
                        return;
                    }
                }
            }
            long holder = index.seekKey(index.readBytes(newKey, charset));
            // 0 means no record holds the key; the row itself is no conflict.
            if (holder != 0L && holder != recordNo) {
                throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record " + holder,
                        143360);
            }
        } finally {
            LobResource.release(lock);
        }
    }

    /**
     * Puts the row's key in the tag, unless the tag's filter leaves the row out; false then.
     */
    private static boolean addKey(AbstractIndexTable owner, DbfFile index, long recordNo, BinaryValue row,
            String charset) throws SQLException {
        synchronized (owner.getLock()) {
            owner.setCurrentRow(recordNo, row);
            return index.insertRecord(recordNo, charset);
        }
    }

    /**
     * Takes the row's key out of the tag; the row must be the image the key was made from.
     */
    private static boolean removeKey(AbstractIndexTable owner, DbfFile index, long recordNo, BinaryValue row,
            String charset) throws SQLException {
        synchronized (owner.getLock()) {
            owner.setCurrentRow(recordNo, row);
            return index.removeRecord(recordNo, charset);
        }
    }

    /**
     * Rows describing the tags, laid out as the columns of DatabaseMetaData: kind 51 gives
     * getIndexInfo rows of the tags that are not primary (13 columns: NON_UNIQUE, INDEX_QUALIFIER
     * = the file, INDEX_NAME, TYPE 3 = tableIndexOther, ORDINAL_POSITION, COLUMN_NAME = the key
     * expression, ASC_OR_DESC, FILTER_CONDITION), kind 52 getPrimaryKeys rows (6 columns:
     * COLUMN_NAME, KEY_SEQ, PK_NAME) of the unique tags. With uniqueOnly set, only unique tags are
     * listed.
     */
    public ObjectArrayList getIndexFields(int kind, boolean uniqueOnly) throws SQLException {
        ObjectArrayList rows = new ObjectArrayList(allIndexes.size() + 1);
        for (int i = 0; i < allIndexes.size(); i++) {
            DbfFile index = (DbfFile) allIndexes.get(i);
            if (uniqueOnly && !index.isUnique()) {
                continue;
            }
            switch (kind) {
            case 51: {
                Object[] row = new Object[13];
                row[3] = index.isUnique() ? Boolean.FALSE : Boolean.TRUE;
                row[4] = index.getStorage().toString();
                row[5] = tagName(index);
                row[6] = new Short((short) 3);
                row[7] = new Short((short) 1);
                row[8] = index.expression;
                row[9] = index.descending != null && index.descending[0] ? "D" : "A";
                row[12] = index.filter;
                rows.add(row);
                break;
            }
            case 52:
                if (index.isUnique()) {
                    Object[] row = new Object[6];
                    row[3] = index.expression;
                    row[4] = new Short((short) 1);
                    row[5] = tagName(index);
                    rows.add(row);
                }
                break;
            default:
                throw SQLState.SQLException("Internal Error in getIndexInfo: " + kind, 393216);
            }
        }
        return rows;
    }

    /**
     * The tag's name as stored in its file, or the file's base name for a single-key file.
     */
    private String tagName(DbfFile index) {
        byte[] name = index.getTagName();
        if (name != null) {
            return StringUtils.decode(name, index.charset).trim();
        }
        for (int i = 0; i < indexes.length; i++) {
            for (int j = 0; j < indexes[i].length; j++) {
                if (indexes[i][j] == index) {
                    return files[i].getBaseName();
                }
            }
        }
        return null;
    }

    /**
     * Deletes the index files (after close) and returns how many were removed.
     */
    public int deleteFiles() throws SQLException {
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].delete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the index files to the list.
     */
    public void collectFiles(ObjectArrayList list) {
        for (int i = 0; i < files.length; i++) {
            list.add(files[i]);
        }
    }

    /** checkUnique under the text tables' name. */
    public void check(Object context, AbstractIndexTable owner, long recordNo, BinaryValue oldRow, BinaryValue newRow,
            int timeout, String charset) throws SQLException {
        checkUnique(context, owner, recordNo, oldRow, newRow, timeout, charset);
    }

    /** insertKeys under the text tables' name. */
    public void insert(AbstractIndexTable owner, long recordNo, BinaryValue row, int timeout, String charset)
            throws SQLException {
        insertKeys(owner, recordNo, row, timeout, charset);
    }

    /** updateKeys under the text tables' name. */
    public void update(AbstractIndexTable owner, long recordNo, BinaryValue oldRow, BinaryValue newRow, int timeout,
            String charset) throws SQLException {
        updateKeys(owner, recordNo, oldRow, newRow, timeout, charset);
    }

    /** deleteKeys under the text tables' name. */
    public void delete(AbstractIndexTable owner, long recordNo, BinaryValue row, int timeout, String charset)
            throws SQLException {
        deleteKeys(owner, recordNo, row, timeout, charset);
    }

    /** updateSelectedKeys under the text tables' name. */
    public void updateSelected(AbstractIndexTable owner, ObjectArrayList tags, long recordNo, BinaryValue oldRow,
            BinaryValue newRow, int timeout, String charset) throws SQLException {
        updateSelectedKeys(owner, tags, recordNo, oldRow, newRow, timeout, charset);
    }

    /** getIndexFields under the text tables' name. */
    public ObjectArrayList list(int kind, boolean uniqueOnly) throws SQLException {
        return getIndexFields(kind, uniqueOnly);
    }
}
