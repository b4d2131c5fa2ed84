/*
 * Opens databases through one static ObjectPool shared by every instance, keyed by file path plus
 * the options value. openDatabase asks the pool for an entry and turns the pool's sentinel result
 * into a timeout SQLException; loadDatabase creates the page context and opens the B-tree over the
 * connection file, giving an empty tree a header node. clearCache releases all pooled entries at
 * once.
 */
package com.dorlafen.sql.cache;

import com.dorlafen.xml.XmlNode;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.DbConstants;
import com.dorlafen.sql.TableSession;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.PagedLob;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

/**
 * A database opened through a shared pool.
 */
class CachedDatabase extends TableSession
{
    /**
     * The pool of all open databases.
     */
    static private transient ObjectPool cache = new ObjectPool(new DatabaseLoader());

    public CachedDatabase(String connString, DatabaseFile file, int options, int status, Session parameters) throws SQLException
    {
        super(connString, file, options, status, parameters);
    }

    protected ObjectPool getCache()
    {
        return cache;
    }

    protected final static void clearCache()
    {
        cache.releaseAll();
    }

    protected final static CachedDatabase openDatabase(
        int options,
        DatabaseFile file,
        int status,
        Session parameters) throws SQLException
    {
        // The options value is appended as one character, so the same path opened with different
        // options gets its own pool entry.
        String name = file.getPathName() + (char) options;
        Object value = cache.getOrCreate(name, options, file, status, parameters);

        // A sentinel from the pool is reported as a timeout with code 721152, quoting the
        // session's lockTimeout.
        if (value == DbConstants.SENTINEL_OBJECT) {
            throw SQLState.SQLException(
                "Timeout Interrupted Exception: beyond " + parameters.lockTimeout
                    + " msecs to open a database of "
                    + file.getDisplayName() + ".",
                721152);
        }

        return (CachedDatabase) value;
    }

    protected void loadDatabase(
        int options,
        Session parameters) throws SQLException
    {
        try {
            PageContext pageContext =
                FileFactory.create(
            		connection,
                    options,
                    getStatus(),
                    parameters,
                    4096);

            // The connection is cast to FileNode here, so it must be one or a ClassCastException
            // escapes this method.
            btree =
                getCursorCache()
                    .open((FileNode) connection, new PagedLob(pageContext, (FileNode) connection, options), true);

            // a new database gets a header record
            if (btree.getRoot() == null) {
                // A tree with no root is new, so a header node of kind 31 is set as the root
                // node's delegate.
                XmlNode dbHeader = new XmlNode((String) null);
                dbHeader.setKind((byte) 31);
                btree.getNode().setDelegate(dbHeader);
            }
        }
        catch (SQLException e) {
            // The cause is chained and its message prefixed with the database name.
            throw SQLState.setNextException(
                "Failed to load database "
                    + getName() + ": " + e.getMessage(),
                e);
        }
    }

}
