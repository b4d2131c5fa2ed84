package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The file-table base under the names the text tables (006 TextTable2) give its hooks: each
 * AbstractIndexTable hook (DbfTable's names) is passed on to the text table's name for it.
 */
public abstract class FileTable extends AbstractIndexTable {
    /** The charset of the table's text (a text table's name for codePageName: loadTable sets it). */
    protected String charset;

    protected FileTable(String cacheKey, FileNode table, int openFlag, int lockType, int poolFlags, int cachePageCount)
            throws SQLException {
        super(cacheKey, table, openFlag, lockType, poolFlags, cachePageCount);
    }

    /** The table's charset (index keys are encoded in it). */
    public String getCharset() {
        return charset;
    }

    protected long toPhysicalRecord(long recordNo) throws SQLException {
        return asPosition(recordNo);
    }

    protected abstract long asPosition(long recordNo) throws SQLException;

    protected long offsetRecord(AbstractCursor context, long recordNo, long delta) throws SQLException {
        return advancePosition(context, recordNo, delta);
    }

    protected abstract long advancePosition(AbstractCursor context, long recordNo, long delta) throws SQLException;

    /** The file lock of a record: the text tables call it lockRecord (row locks are acquireLock). */
    protected LobResource lockFile(Object initiator, long pos, boolean isExclusive, int timeout) throws SQLException {
        return lockRecord(initiator, pos, isExclusive, timeout);
    }

    protected Object readValue(Object row, Column column, int flags, String encoding) throws SQLException {
        return readColumnValue(row, column, flags, encoding);
    }

    protected abstract Object readColumnValue(Object row, Column column, int flags, String encoding) throws SQLException;

    protected long insertRecord(CachedTable context, long recordNo, Column[] columns, Object[] values, ResultSetHolder keyHolder,
            Session session, String encoding) throws SQLException {
        return insertRow(context, recordNo, columns, values, keyHolder, session, encoding);
    }

    protected abstract long insertRow(CachedTable context, long recordNo, Column[] columns, Object[] values,
            ResultSetHolder keyHolder, Session session, String encoding) throws SQLException;

    protected long updateRecord(CachedTable context, long recordNo, Object targetColumns, Object[] values, Object[] sources,
            int[] updates, boolean recallFirst, Session session, String encoding) throws SQLException {
        return updateRow(context, recordNo, targetColumns, values, sources, updates, recallFirst, session, encoding);
    }

    protected abstract long updateRow(CachedTable context, long recordNo, Object targetColumns, Object[] values, Object[] sources,
            int[] updates, boolean recallFirst, Session session, String encoding) throws SQLException;

    /** TableOperation's deleteRow is the text tables' own name: they override it, this passes DbfTable's name on. */
    protected boolean deleteRecord(CachedTable context, long recordNo, boolean delete, Session session, String encoding)
            throws SQLException {
        return deleteRow(context, recordNo, delete, session, encoding);
    }

    public void commit(LogEntry row) throws SQLException {
        commitRow(row);
    }

    public abstract void commitRow(LogEntry row) throws SQLException;

    public void rollback(LogEntry row, boolean applied) throws SQLException {
        rollbackRow(row, applied);
    }

    public abstract void rollbackRow(LogEntry row, boolean applied) throws SQLException;

    protected int getRecordLength() {
        return getRecordSize();
    }

    /** Bytes of a record, the status byte included. */
    protected abstract int getRecordSize();

    /** A record number below 1 (a transaction's own new row) is not past the end. */
    public boolean isBeyondEnd(long recordNo, Session session) throws SQLException {
        return recordNo >= 1 && isRecordAbsent(recordNo, session);
    }

    /** Whether the record is past the end of the file (or, in a CSV file, not a row). */
    public abstract boolean isRecordAbsent(long recordNo, Session session) throws SQLException;

    public long getRecordCount(boolean refresh, int timeout) throws SQLException {
        return refreshRecordCount(refresh, timeout);
    }

    public abstract long refreshRecordCount(boolean refresh, int timeout) throws SQLException;

    protected int getFunctionType(int semanticsMode, String functionName, Object[] args) throws SQLException {
        return getIndexStatus(semanticsMode, functionName, args);
    }

    protected abstract int getIndexStatus(int semanticsMode, String functionName, Object[] args) throws SQLException;

    protected int resolveFunction(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        return lookupIndexStatus(sqlType, sql, params, interval);
    }

    /** AbstractTable's executeStatement under the text tables' name. */
    protected int lookupIndexStatus(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        return executeStatement(sqlType, sql, params, interval);
    }

    protected void writeMemoField(BinaryValue row, Column field, Object value, int timeout, String encoding) throws SQLException {
        writeColumn(row, field, value, timeout, encoding);
    }

    protected abstract void writeColumn(BinaryValue row, ColumnDescriptor field, Object value, int timeout, String encoding)
            throws SQLException;

    protected void writeField(BinaryValue row, Column field, Object value, String encoding) throws SQLException {
        writeRawColumn(row, field, value, encoding);
    }

    protected abstract void writeRawColumn(BinaryValue row, ColumnDescriptor field, Object value, String encoding) throws SQLException;

    /*
     * Hooks the text tables override under their own names, calling super: the base hook runs
     * theirs, and their super call reaches the base's own (closeTable = close, isBlankRow =
     * isDeleted, dropFileByName = renameFiles).
     */

    public void close() throws SQLException {
        closeTable();
    }

    protected void closeTable() throws SQLException {
        super.close();
    }

    protected boolean isDeleted(Object row) throws SQLException {
        return isBlankRow(row);
    }

    protected boolean isBlankRow(Object row) throws SQLException {
        return super.isDeleted(row);
    }

    protected int renameFiles(String newName) throws SQLException {
        return dropFileByName(newName);
    }

    protected int dropFileByName(String newName) throws SQLException {
        return super.renameFiles(newName);
    }

    /* The ALTER/DROP TABLE hooks of AbstractTable under the text tables' names. */

    protected int finishJournal(BaseConnection conn, Session session) throws SQLException {
        return dropTable(conn, session);
    }

    /** DROP TABLE: deletes the table's files and gives their number. */
    protected int dropTable(BaseConnection conn, Session session) throws SQLException {
        return super.finishJournal(conn, session);
    }

    protected int recreate(int accessMode, boolean create, FileNode table, ObjectArrayList columns, ObjectArrayList longNames,
            boolean allowLowerCase, int poolFlags, Session session, BaseConnection options) throws SQLException {
        return createTable(accessMode, create, table, columns, longNames, allowLowerCase, poolFlags, session, options);
    }

    protected int createTable(int accessMode, boolean create, FileNode table, ObjectArrayList columns, ObjectArrayList longNames,
            boolean allowLowerCase, int poolFlags, Session session, BaseConnection options) throws SQLException {
        return super.recreate(accessMode, create, table, columns, longNames, allowLowerCase, poolFlags, session, options);
    }

    protected AbstractTable openSibling(int accessMode, FileNode file, int poolFlags, Session session, BaseConnection options)
            throws SQLException {
        return openTableOf(accessMode, file, poolFlags, session, options);
    }

    protected AbstractTable openTableOf(int accessMode, FileNode file, int poolFlags, Session session, BaseConnection options)
            throws SQLException {
        return super.openSibling(accessMode, file, poolFlags, session, options);
    }

    protected void copyRecords(AbstractTable target, ObjectArrayList sourceColumns, Column[] targetColumns,
            ObjectArrayList valueColumns, Column[] valueTargets, int directCount, ConnectionContext transaction, Session session)
            throws SQLException {
        copyRows(target, sourceColumns, targetColumns, valueColumns, valueTargets, directCount, transaction, session);
    }

    /** The column arrays are the Column[] copyRecords was given. */
    protected void copyRows(AbstractTable target, ObjectArrayList sourceColumns, ColumnDescriptor[] targetColumns,
            ObjectArrayList valueColumns, ColumnDescriptor[] valueTargets, int directCount, ConnectionContext transaction,
            Session session) throws SQLException {
        super.copyRecords(target, sourceColumns, (Column[]) targetColumns, valueColumns, (Column[]) valueTargets, directCount,
                transaction, session);
    }

    /** AbstractTable's scan of a column under the text tables' name. */
    protected ColumnRef openScan(NamedTarget store, QualifiedName name, int flags, Column column, String columnName,
            Session session) throws SQLException {
        return createCursor(store, name, flags, column, columnName, session);
    }

    protected abstract ColumnRef createCursor(NamedTarget store, QualifiedName name, int flags, ColumnDescriptor column,
            String columnName, Session session) throws SQLException;
}
