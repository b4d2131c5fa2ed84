package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Creates the index file DBFIndex.createIndex has named and typed (101 CDX, 102 IDX, 103 MDX,
 * 104 NTX, 105 NDX): the file beside the table, its header and empty root written by
 * DbfTable.createIndex for the type, then filled from the table's records (DbfTable.reindex).
 * It lives beside DbfTable because both of those are the table's own (package) members.
 */
final class IndexFileFactory {

    private IndexFileFactory() {
    }

    /**
     * @param ifNotExists an existing file is left alone (null is returned) instead of failing
     * @param columns the keys: name (the tag), expression (else the name), key length (0: taken
     *        from the table's column of that name), descending, filter text
     * @return the created index file, or null when it existed and ifNotExists was given
     */
    static FileNode create(int indexType, boolean ifNotExists, DbfTable table, String tableName, String indexName,
            boolean unique, ColumnDef[] columns, int mode, int blockSize, Session session) throws SQLException {
        FileNode indexFile = table.getFile().getSibling(indexName);
        if (indexType == Integer.MIN_VALUE || indexType == 0) {
            indexType = DBFIndex.getIndexType(DBFIndex.getIndexTypes(session), indexFile.getExtension());
            if (indexType == 105 && columns.length > 1) {
                indexType = 101;
            }
        }
        if (indexFile.isPresent()) {
            if (ifNotExists) {
                return null;
            }
            // Adding a tag to an existing compound file (merging its tags) is not done here.
            throw SQLState.SQLException("Failed to create index " + indexFile + " because it exists.", 274193);
        }
        if (columns.length > 1 && indexType != 101 && indexType != 103) {
            throw SQLState.SQLException("Failed to create index " + indexFile
                    + " because only a CDX or MDX file holds several keys.", 139264);
        }
        StatementInfo[] keys = new StatementInfo[columns.length];
        int option = 0;
        for (int i = 0; i < columns.length; i++) {
            keys[i] = toKey(table, indexFile, indexType, columns[i], session);
        }
        AbstractLobStream stream = FileOpener.open(indexFile, 1, table.fileLockType(), session);
        try {
            stream.setLength(0L);
            table.createIndex(indexType, tableName, indexFile, stream, unique, keys, option, mode, session);
        } finally {
            stream.close();
        }
        try {
            table.reindex(new FileNode[] { indexFile }, session);
        } catch (SQLException err) {
            throw SQLState.setNextException("Failed to create index " + indexFile + " because " + err.getMessage(),
                    err);
        }
        return indexFile;
    }

    /** One key as the index headers take it (StatementInfo: tag name, expression, width, order, filter). */
    private static StatementInfo toKey(DbfTable table, FileNode indexFile, int indexType, ColumnDef column,
            Session session) throws SQLException {
        StatementInfo key = new StatementInfo();
        String name = column.getName(session.charset);
        Object expression = column.getExpression();
        key.expression = expression != null ? String.valueOf(expression) : name;
        key.setIndexName(name != null ? name : indexFile.getBaseName());
        key.descending = column.descending != null ? column.descending : new boolean[] { false };
        key.filter = column.filter;
        key.keyLength = column.keyLength;
        if (key.keyLength == 0) {
            Column field = table.keyColumn(key.expression);
            key.keyLength = field instanceof DbfField ? ((DbfField) field).getLength() : 0;
            if (key.keyLength == 0) {
                throw SQLState.SQLException("Failed to create index " + indexFile
                        + " because the length of the " + key.expression + " expression is unknown.", 139264);
            }
        }
        // Keys over 100 bytes only in CDX files, and never over 240 bytes.
        if (key.keyLength > 240 || key.keyLength > 100 && indexType != 101) {
            throw SQLState.SQLException("Failed to create index " + indexFile + " because the length of "
                    + key.expression + " expression is " + key.keyLength + " and beyond "
                    + (indexType != 101 ? 100 : 240) + " bytes limitation.", 139264);
        }
        return key;
    }
}
