/*
 * Adapts the file-based connection machinery of BaseConnection to Access database files. The
 * constructor merges any configured file suffixes, parses the lock type, binds the connection to
 * its database file and, when that file exists, opens it once as a probe; under the ACCESS lock
 * type the probe handle is kept in the database field until closeResources releases it. Metadata
 * queries (table listing, type rows, columns, keys, stored queries as procedures) open a handle
 * through openHandle, ask AccessDatabase2 for the data and release the handle in a finally block.
 * Table access and DDL also go to AccessDatabase2 or throw, and createSchema and dropSchema
 * rebuild a file through compactDatabase, which must also give back and reopen the held handle.
 */
package com.dorlafen.sql.access;

import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.BaseConnection;
import com.dorlafen.sql.CachedTable2;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.ParameterExpr;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.RoutineInfo;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.MemoryFile;
import com.dorlafen.transfer.FileOperation;
import com.dorlafen.storage.PooledEntry;
import com.dorlafen.transfer.PageContext;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * The static helpers take the connection as a parameter named handle so they can use its
 * openHandle, getConfig and getDefaultSchema just as the instance methods do; each openTable and
 * openDatabase call passes the lock type from getConfig.
 */
public final class AccessDatabase extends BaseConnection {

    /**
     * Suffixes a database file may carry when no otherExtension property adds more. The
     * constructor never writes into this shared array: with extra suffixes it builds a new array
     * for the instance, so one connection's additions never reach another.
     */
    private static final String[] defaultExtensions =
    {
        "mdb", "mde",
        "accdb", "accde", "accdr"
    };

    /**
     * Object kinds requested from findTables for the table listing; the names filter in addRowsFor
     * can only narrow this set, never widen it, so a type absent here can't be listed even when a
     * caller asks for it.
     */
    private static final String[] tableTypes =
    {
        "TABLE"
        , "SYSTEM TABLE"
        , "VIEW"
        , "LINKED TABLE"
    };

    // Stored queries (MSysObjects type 5) are the routines; their type name is "VIEW".
    protected static final String[] procedureTypes =
    {
        "VIEW"
    };

    /**
     * Starts as the shared default array and is replaced, not modified, when otherExtension is
     * set; bindPath and both suffix getters read it, so its final value has to be in place before
     * the constructor calls bindPath.
     */
    private String[] extensions = defaultExtensions;

    /**
     * Hands out the field's own array, not a copy, so the caller sees the merged list including
     * any otherExtension suffixes.
     */
    protected String[] getSchemaNames() {
        return extensions;
    }

    /** BaseConnection's name for the database file suffixes: getSchemaNames. */
    protected String[] getDatabaseSuffixes() {
        // Going through getSchemaNames means the otherExtension suffixes also count as database
        // suffixes wherever BaseConnection asks for them.
        return getSchemaNames();
    }

    /**
     * Order matters here. Extensions and lock type are set on info before bindPath receives it.
     * The file probe reads info.path and info.file only after bindPath has run.
     */
    public AccessDatabase(final Session info, final ConnectionUrl url) throws SQLException {

        super(info, url);

        // Without a properties object neither otherExtension nor lockType is read, so extensions
        // stays the default list and info.lockType keeps whatever value it arrived with.
        if (info.properties != null)
        {
            // Both spellings of the property name are tried through getAliasedProperty; a null
            // result leaves the default suffix list in place.
            final String value = info.getAliasedProperty("otherExtension"
                                      , "OtherExtension");
            if (value != null)
            {
                // Configured suffixes come first and the defaults follow: otherExtension set to
                // "dat,tmp" yields dat, tmp, mdb, mde, accdb, accde, accdr. No duplicate check is
                // made here.
                final ObjectArrayList extensionList = new ObjectArrayList(StringUtils.split(value, ','));
                extensionList.addAll(extensions);
                extensions = new String[extensionList.size()];
                extensionList.copyTo(extensions);
            }
            // parseLockType maps an absent or unknown name to 4096, so a properties object without
            // lockType still overwrites info.lockType with 4096.
            info.lockType = parseLockType(info.getProperty("lockType"));
        }
        // The list passed here is the merged one, so a file whose suffix came only from
        // otherExtension can still be bound.
        bindPath(getDatabasePath(), info, extensions);
        // bindPath makes the database file the root; it is also the connection's own database file.
        info.defaultFile = info.rootFile;
        // Keeps the session id below 4096 for a non-negative timestamp: a timestamp of 10000 gives
        // 10000 - 2 * 4096 = 1808. The int cast can't lose digits because the remainder is that
        // small.
        info.sessionId = (int)(Clock.timestamp() % 4096L);

        // All three conditions must hold for the probe: a null or empty path, or a defaultFile
        // whose isFile() is false, skips it, and then no handle is held even under lockType
        // ACCESS.
        if (info.path != null && info.path.length() > 0 && info.defaultFile.isFile())
        {
            // Declared outside the try so the finally can reach it; it stays null if openHandle
            // throws.
            FileOperation jetHandle = null;
            // The held handle is opened, released and reopened with this same access value 6
            // everywhere in the class: here, in closeResources and in compactDatabase.
            final int access = 6;
            try
            {
                // Opening the handle makes a file that cannot be opened fail here, in the
                // constructor, rather than on first use. With a lock file (lockType ACCESS) the
                // connection keeps the database open, with its user slot, until it is closed;
                // otherwise the handle is released at once.
                jetHandle = openHandle(info.defaultFile, access);
                // Ownership moves to the database field: clearing jetHandle makes the finally hand
                // releaseHandle null instead of the handle, so the handle stays open until
                // closeResources.
                if (info.lockType == 1)
                {
                    database = jetHandle;
                    jetHandle = null;
                }
            }
            finally
            {
                // Runs on every path: after a normal open it releases the probe handle; under
                // lockType 1 it gets null because the handle moved to database; and if openHandle
                // threw, jetHandle is also null and the exception leaves the constructor after
                // this call.
                releaseHandle(jetHandle, access, getConfig().timeout);
            }
        }
    }

    /** The database a connection with a lock file holds open from its start to its close. */
    private FileOperation database;

    /**
     * Releases the handle held since the constructor after BaseConnection's own cleanup. The
     * finally makes the release happen even when super.closeResources throws, and nulling the
     * field means a repeated close passes null rather than the same handle again.
     */
    protected void closeResources() throws SQLException
    {
        try
        {
            super.closeResources();
        }
        finally
        {
            releaseHandle(database, 6, getConfig().timeout);
            database = null;
        }
    }

    /**
     * Case-insensitive match of the lockType property: ACCESS gives 1, MultiJVM 8192,
     * OnlyDatabaseLock 2, and anything else gives 4096, null included because
     * equalsIgnoreCase(null) is false. Inside this class only 1 changes behaviour, by making the
     * constructor keep its probe handle.
     */
    protected static final int parseLockType(final String value)
    {
        int type = 4096;

        if ("ACCESS".equalsIgnoreCase(value))
        {
            type = 1;
        }
        else if ("MultiJVM".equalsIgnoreCase(value))
        {
            type = 8192;
        }
        else if ("OnlyDatabaseLock".equalsIgnoreCase(value))
        {
            type = 2;
        }
        else
        {
            type = 4096;
        }

        return type;
    }

    /**
     * Builds the product string from the server version getters: a major version of 4 and a minor
     * of 0 give "Version 4.0 For Evaluation Purpose". The StringBuffer capacity of 64 is only a
     * starting size.
     */
    protected String getProductName()
    {
        return ( new StringBuffer(64))
            .append("Version ")
            .append(getServerMajorVersion())
            .append(".")
            .append(getServerMinorVersion())
            .append(" For Evaluation Purpose")
            .toString();
    }

    /**
     * Adds the table-listing rows for one database file, each as name, type and remark. names
     * filters on the type column, with null meaning no type filter, and pattern is tested by
     * matchesPattern against the name taken relative to the default schema.
     */
    protected void addRowsFor(final ObjectArrayList tableList, final DatabaseFile file
                                , final String pattern, final String[] names) throws SQLException
    {
        // listTables opens and releases its own handle, so the loop below runs after the file is
        // closed again; each view is then reopened on its own through openTable.
        final TableRef[] target = listTables(this, file, tableTypes);

        // A null result adds no rows and raises no error.
        if (target == null)
        {
            return ;
        }

        for (int i = 0; i < target.length; i++)
        {
            // With names set, a type must appear in it to be kept, so names holding only "TABLE"
            // drops views, system tables and linked tables.
            if (names != null)
            {
                if (ArrayUtils.indexOf(names, target[i].getTableType()) < 0)
                {
                    continue;
                }
            }
            // The same schema-relative string is matched against the pattern, placed in the row
            // and, for views, passed to openTable.
            final String tableName = target[i].getName(getDefaultSchema());

            if (matchesPattern(tableName, pattern) == false)
            {
                continue ;
            }

            // The remark slot starts as a copy of the name and is replaced by the query text only
            // for a parameterless function view.
            final String[] info = new String[]
            {
                tableName,
                target[i].getTableType(),
                tableName
            };

            // a view is only listed when it is a query without parameters; its SQL text becomes the remark
            if ("VIEW".equalsIgnoreCase(target[i].getTableType()))
            {
                try
                {
                    // Opening the view is how the code learns whether it takes parameters. A view
                    // that opens as something other than RoutineInfo, or whose open throws
                    // SQLException, still gets its row with the name as remark, since only the
                    // else branch skips a view.
                    final Object object = AccessDatabase2.openTable(getConfig().lockType, file, tableName, 6, getConfig());
                    if (object instanceof RoutineInfo)
                    {
                        final RoutineInfo routine = (RoutineInfo)object;
                        if (routine.isFunction() && routine.getParamCount() == 0)
                        {
                            info[2] = routine.sql;
                        }
                        else
                        {
                            // continue bypasses tableList.addRow, so queries with parameters and
                            // routines that aren't functions never appear in the table list;
                            // addProcedureColumns lists them as procedures.
                            continue ;
                        }
                    }
                }
                catch (final SQLException ex)
                {
                }
            }
            // Reached by every table, system table and linked table that passes both filters, and
            // by each view that wasn't skipped above.
            tableList.addRow(info);
        }
    }

    /**
     * Only key 1 is answered: it reads the header strings of the database file given as value.
     * Failures don't propagate: an SQLException becomes a row of its SQLState and message, and any
     * other Exception a row of the state SQLState.getSQLState gives for 270336 and its message.
     */
    protected String[] getFileParts(final int key, final Object value) throws SQLException
    {
        switch (key)
        {
            case 1:
            {
                AccessDatabase2 handle = null;
                final int access = 6;
                try
                {
                    // Both casts are inside the try, so a value that isn't a DatabaseFile, or a
                    // handle that isn't an AccessDatabase2, ends in the generic catch and produces
                    // an error row rather than an exception.
                    handle = (AccessDatabase2)openHandle((DatabaseFile)value, access);
                    return handle.readHeaderStrings();
                }
                catch (final SQLException ex)
                {
                    return new String[] { ex.getSQLState(), ex.getMessage() };
                }
                catch (final Exception ex)
                {
                    return new String[] {SQLState.getSQLState(270336), ex.getMessage()};
                }
                finally
                {
                    // Runs after the return value or error row is computed, so the header is read
                    // while the handle is still open.
                    releaseHandle(handle, access, getConfig().timeout);
                }
            }
            default:
            {
                // Any key other than 1 gets null, with no file opened.
                return null;
            }
        }
    }

    /**
     * Builds the type rows. Each 18-slot row follows the column order of JDBC's
     * DatabaseMetaData.getTypeInfo result: type name, java.sql.Types code, precision, literal
     * prefix and suffix, create parameters, nullable, case sensitive, searchable, unsigned, fixed
     * precision and scale, auto increment, local name, minimum and maximum scale, then three slots
     * always left null.
     */
    protected ObjectArrayList getTableTypesRows() throws SQLException
    {
        // Capacity 14 is only the starting size; 25 rows follow, the same ones on every call and
        // in fresh arrays each time.
        final ObjectArrayList typeInfo = new ObjectArrayList(14);
        {
            final Object[] ado_bit = new Object[18];
            typeInfo.addRow(ado_bit);
            {
                ado_bit[0] = "BIT";
                // Code -7 is java.sql.Types.BIT; nullable 1 and searchable 2 are the JDBC values
                // typeNullable and typePredBasic, so the type can be compared in WHERE clauses but
                // not used with LIKE.
                ado_bit[1] = new Short((short) -7);
                ado_bit[2]  = CatalogUtils.intOf(1);
                ado_bit[3]  = null;
                ado_bit[4]  = null;
                ado_bit[5]  = null;
                ado_bit[6]  = CatalogUtils.intOf(1);
                ado_bit[7]  = Boolean.FALSE;
                ado_bit[8]  = new Short((short) 2);
                ado_bit[9]  = null;
                ado_bit[10] = Boolean.FALSE;
                ado_bit[11] = null;
                ado_bit[12] = "Bit";
                ado_bit[13] = new Short((short) 0);
                ado_bit[14] = new Short((short) 0);
                ado_bit[15] = null;
                ado_bit[16] = null;
                ado_bit[17] = null;
            }
        }
        {
            final Object[] ado_bit = new Object[18];
            typeInfo.addRow(ado_bit);
            {
                ado_bit[0] = "BOOLEAN";
                // Same values as the BIT row apart from the code 16, java.sql.Types.BOOLEAN, and
                // the two names.
                ado_bit[1] = new Short((short) 16);
                ado_bit[2]  = CatalogUtils.intOf(1);
                ado_bit[3]  = null;
                ado_bit[4]  = null;
                ado_bit[5]  = null;
                ado_bit[6]  = CatalogUtils.intOf(1);
                ado_bit[7]  = Boolean.FALSE;
                ado_bit[8]  = new Short((short) 2);
                ado_bit[9]  = null;
                ado_bit[10] = Boolean.FALSE;
                ado_bit[11] = null;
                ado_bit[12] = "Boolean";
                ado_bit[13] = new Short((short) 0);
                ado_bit[14] = new Short((short) 0);
                ado_bit[15] = null;
                ado_bit[16] = null;
                ado_bit[17] = null;
            }
        }

        {
            final Object[] ado_blob = new Object[18];
            typeInfo.addRow(ado_blob);
            {
                ado_blob[0] = "BLOB";
                // Every large-object row (BLOB, JAVA_OBJECT, CLOB, LONGVARCHAR, LONGVARBINARY,
                // JSON, JSONB, ARRAY, XML) gives Integer.MAX_VALUE as precision; BLOB's searchable
                // 0 is typePredNone, so it can't be searched at all.
                ado_blob[1] = new Short((short) 2004);
                ado_blob[2]  = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_blob[3]  = null;
                ado_blob[4]  = null;
                ado_blob[5]  = null;
                ado_blob[6]  = CatalogUtils.intOf(1);
                ado_blob[7]  = Boolean.TRUE;
                ado_blob[8]  = new Short((short) 0);
                ado_blob[9]  = null;
                ado_blob[10] = Boolean.FALSE;
                ado_blob[11] = null;
                ado_blob[12] = "Blob";
                ado_blob[13] = null;
                ado_blob[14] = null;
                ado_blob[15] = null;
                ado_blob[16] = null;
                ado_blob[17] = null;
            }
        }

        {
            final Object[] ado_java = new Object[18];
            typeInfo.addRow(ado_java);
            {
                ado_java[0] = "JAVA_OBJECT";
                ado_java[1] = new Short((short) 2000);
                ado_java[2]  = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_java[3]  = null;
                ado_java[4]  = null;
                ado_java[5]  = null;
                ado_java[6]  = CatalogUtils.intOf(1);
                ado_java[7]  = Boolean.TRUE;
                ado_java[8]  = new Short((short) 0);
                ado_java[9]  = null;
                ado_java[10] = Boolean.FALSE;
                ado_java[11] = null;
                ado_java[12] = "JAVA_OBJECT";
                ado_java[13] = null;
                ado_java[14] = null;
                ado_java[15] = null;
                ado_java[16] = null;
                ado_java[17] = null;
            }
        }

        {
            final Object[] ado_clob = new Object[18];
            typeInfo.addRow(ado_clob);
            {
                ado_clob[0] = "CLOB";
                // CLOB and LONGVARCHAR quote literals with single quotes and are searchable 3,
                // typeSearchable, so unlike BLOB they allow LIKE as well as comparisons.
                ado_clob[1] = new Short((short) 2005);
                ado_clob[2]  = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_clob[3]  = "'";
                ado_clob[4]  = "'";
                ado_clob[5]  = null;
                ado_clob[6]  = CatalogUtils.intOf(1);
                ado_clob[7]  = Boolean.TRUE;
                ado_clob[8]  = new Short((short) 3);
                ado_clob[9]  = null;
                ado_clob[10] = Boolean.FALSE;
                ado_clob[11] = null;
                ado_clob[12] = "Clob";
                ado_clob[13] = null;
                ado_clob[14] = null;
                ado_clob[15] = null;
                ado_clob[16] = null;
                ado_clob[17] = null;
            }
        }

        {
            final Object[] ado_longvarchar = new Object[18];
            typeInfo.addRow(ado_longvarchar);
            {
                ado_longvarchar[0] = "LONGVARCHAR";
                ado_longvarchar[1] = new Short((short) -1);
                ado_longvarchar[2]  = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_longvarchar[3]  = "'";
                ado_longvarchar[4]  = "'";
                ado_longvarchar[5]  = null;
                ado_longvarchar[6]  = CatalogUtils.intOf(1);
                ado_longvarchar[7]  = Boolean.TRUE;
                ado_longvarchar[8]  = new Short((short) 3);
                ado_longvarchar[9]  = null;
                ado_longvarchar[10] = Boolean.FALSE;
                ado_longvarchar[11]  = null;
                ado_longvarchar[12] = "LONGVARCHAR";
                ado_longvarchar[13] = null;
                ado_longvarchar[14] = null;
                ado_longvarchar[15] = null;
                ado_longvarchar[16] = null;
                ado_longvarchar[17] = null;
            }
        }

        {
            final Object[] ado_char = new Object[18];
            typeInfo.addRow(ado_char);
            {
                ado_char[0] = "CHAR";
                ado_char[1] = new Short((short) 1);
                // Character types report width 254 and take one create parameter, "max length",
                // the column width, which the precision caps at 254.
                ado_char[2]  = CatalogUtils.intOf(254);
                ado_char[3]  = "'";
                ado_char[4]  = "'";
                ado_char[5]  = "max length";
                ado_char[6]  = CatalogUtils.intOf(1);
                ado_char[7]  = Boolean.TRUE;
                ado_char[8]  = new Short((short) 3);
                ado_char[9]  = null;
                ado_char[10] = Boolean.FALSE;
                ado_char[11]  = null;
                ado_char[12] = "Character column with width n";
                ado_char[13] = null;
                ado_char[14] = null;
                ado_char[15] = null;
                ado_char[16] = null;
                ado_char[17] = null;
            }
        }

        {
            final Object[] ado_varchar = new Object[18];
            typeInfo.addRow(ado_varchar);
            {
                ado_varchar[0] = "VARCHAR";
                ado_varchar[1] = new Short((short) 12);
                // VARCHAR carries the same values as CHAR except for its code 12,
                // java.sql.Types.VARCHAR.
                ado_varchar[2]  = CatalogUtils.intOf(254);
                ado_varchar[3]  = "'";
                ado_varchar[4]  = "'";
                ado_varchar[5]  = "max length";
                ado_varchar[6]  = CatalogUtils.intOf(1);
                ado_varchar[7]  = Boolean.TRUE;
                ado_varchar[8]  = new Short((short) 3);
                ado_varchar[9]  = null;
                ado_varchar[10] = Boolean.FALSE;
                ado_varchar[11]  = null;
                ado_varchar[12] = "Character column with width n";
                ado_varchar[13] = null;
                ado_varchar[14] = null;
                ado_varchar[15] = null;
                ado_varchar[16] = null;
                ado_varchar[17] = null;
            }
        }
        {
            final Object[] ado_float = new Object[18];
            typeInfo.addRow(ado_float);
            {
                // Precision 15 with unsigned, fixed precision and auto increment all FALSE; the
                // local name shown to users is "Double".
                ado_float[0] = "FLOAT";
                ado_float[1] = new Short((short) 8);
                ado_float[2]  = CatalogUtils.intOf(15);
                ado_float[3]  = null;
                ado_float[4]  = null;
                ado_float[5]  = null;
                ado_float[6]  = CatalogUtils.intOf(1);
                ado_float[7]  = Boolean.FALSE;
                ado_float[8]  = new Short((short) 2);
                ado_float[9]  = Boolean.FALSE;
                ado_float[10] = Boolean.FALSE;
                ado_float[11] = Boolean.FALSE;
                ado_float[12] = "Double";
                ado_float[13] = null;
                ado_float[14] = null;
                ado_float[15] = null;
                ado_float[16] = null;
                ado_float[17] = null;
            }
        }
        {
            final Object[] ado_numeric = new Object[18];
            typeInfo.addRow(ado_numeric);
            {
                ado_numeric[0] = "NUMERIC";
                ado_numeric[1] = new Short((short) 2);
                // NUMERIC and DECIMAL take "precision,scale" with precision up to 18 and scale
                // from 0 to 18, so NUMERIC(10,2) lies within both limits.
                ado_numeric[2]  = CatalogUtils.intOf(18);
                ado_numeric[3]  = null;
                ado_numeric[4]  = null;
                ado_numeric[5]  = "precision,scale";
                ado_numeric[6]  = CatalogUtils.intOf(1);
                ado_numeric[7]  = Boolean.FALSE;
                ado_numeric[8]  = new Short((short) 2);
                ado_numeric[9]  = Boolean.FALSE;
                ado_numeric[10] = Boolean.FALSE;
                ado_numeric[11] = Boolean.FALSE;
                ado_numeric[12] = "Numeric column of width n with d decimal places";
                ado_numeric[13] = new Short((short) 0);
                ado_numeric[14] = new Short((short) 18);
                ado_numeric[15] = null;
                ado_numeric[16] = null;
                ado_numeric[17] = null;
            }
        }
        {
            final Object[] ado_decimal = new Object[18];
            typeInfo.addRow(ado_decimal);
            {
                ado_decimal[0] = "DECIMAL";
                ado_decimal[1] = new Short((short) 3);
                ado_decimal[2]  = CatalogUtils.intOf(18);
                ado_decimal[3]  = null;
                ado_decimal[4]  = null;
                ado_decimal[5]  = "precision,scale";
                ado_decimal[6]  = CatalogUtils.intOf(1);
                ado_decimal[7]  = Boolean.FALSE;
                ado_decimal[8]  = new Short((short) 2);
                ado_decimal[9]  = Boolean.FALSE;
                ado_decimal[10] = Boolean.FALSE;
                ado_decimal[11] = Boolean.FALSE;
                ado_decimal[12] = "Floating numeric column of  width n with d decimal places";
                ado_decimal[13] = new Short((short) 0);
                ado_decimal[14] = new Short((short) 18);
                ado_decimal[15] = null;
                ado_decimal[16] = null;
                ado_decimal[17] = null;
            }
        }
        {
            final Object[] ado_currency = new Object[18];
            typeInfo.addRow(ado_currency);
            {
                ado_currency[0] = "OTHER (Currency)";
                // Currency is marked fixed precision and scale (slot 10 TRUE) with minimum and
                // maximum scale both 4. Its code 1112 is not one of the java.sql.Types values, so
                // generic tools see an unknown type.
                ado_currency[1] = new Short((short) 1112);
                ado_currency[2]  = CatalogUtils.intOf(15);
                ado_currency[3]  = null;
                ado_currency[4]  = null;
                ado_currency[5]  = null;
                ado_currency[6]  = CatalogUtils.intOf(1);
                ado_currency[7]  = Boolean.FALSE;
                ado_currency[8]  = new Short((short) 2);
                ado_currency[9]  = Boolean.FALSE;
                ado_currency[10] = Boolean.TRUE;
                ado_currency[11] = Boolean.FALSE;
                ado_currency[12] = "Currency";
                ado_currency[13] = new Short((short) 4);
                ado_currency[14] = new Short((short) 4);
                ado_currency[15] = null;
                ado_currency[16] = null;
                ado_currency[17] = null;
            }
        }

        {
            final Object[] ado_integer = new Object[18];
            typeInfo.addRow(ado_integer);
            {
                ado_integer[0] = "INTEGER";
                // Integer types report their digit counts, 10 for INTEGER and 19 for BIGINT, with
                // scale fixed at 0.
                ado_integer[1] = new Short((short) 4);
                ado_integer[2] = CatalogUtils.intOf(10);
                ado_integer[3] = null;
                ado_integer[4] = null;
                ado_integer[5] = null;
                ado_integer[6] = CatalogUtils.intOf(1);
                ado_integer[7] = Boolean.FALSE;
                ado_integer[8] = new Short((short) 2);
                ado_integer[9] = Boolean.FALSE;
                ado_integer[10] = Boolean.FALSE;
                ado_integer[11] = Boolean.FALSE;
                ado_integer[12] = "Integer";
                ado_integer[13] = new Short((short) 0);
                ado_integer[14] = new Short((short) 0);
                ado_integer[15] = null;
                ado_integer[16] = null;
                ado_integer[17] = null;
            }
        }
        {
            final Object[] ado_bigint = new Object[18];
            typeInfo.addRow(ado_bigint);
            {
                ado_bigint[0] = "BIGINT";
                ado_bigint[1] = new Short((short) -5);
                ado_bigint[2] = CatalogUtils.intOf(19);
                ado_bigint[3] = null;
                ado_bigint[4] = null;
                ado_bigint[5] = null;
                ado_bigint[6] = CatalogUtils.intOf(1);
                ado_bigint[7] = Boolean.FALSE;
                ado_bigint[8] = new Short((short) 2);
                ado_bigint[9] = Boolean.FALSE;
                ado_bigint[10] = Boolean.FALSE;
                ado_bigint[11] = Boolean.FALSE;
                ado_bigint[12] = "Long";
                ado_bigint[13] = new Short((short) 0);
                ado_bigint[14] = new Short((short) 0);
                ado_bigint[15] = null;
                ado_bigint[16] = null;
                ado_bigint[17] = null;
            }
        }
        {
            final Object[] ado_smallint = new Object[18];
            typeInfo.addRow(ado_smallint);
            {
                ado_smallint[0] = "SMALLINT";
                ado_smallint[1] = new Short((short) 5);
                ado_smallint[2] = CatalogUtils.intOf(10);
                ado_smallint[3] = null;
                ado_smallint[4] = null;
                ado_smallint[5] = null;
                ado_smallint[6] = CatalogUtils.intOf(1);
                ado_smallint[7] = Boolean.FALSE;
                ado_smallint[8] = new Short((short) 2);
                ado_smallint[9] = Boolean.FALSE;
                ado_smallint[10] = Boolean.FALSE;
                ado_smallint[11] = Boolean.FALSE;
                ado_smallint[12] = "SMALLINT";
                ado_smallint[13] = new Short((short) 0);
                ado_smallint[14] = new Short((short) 0);
                ado_smallint[15] = null;
                ado_smallint[16] = null;
                ado_smallint[17] = null;
            }
        }
        {
            final Object[] ado_date = new Object[18];
            typeInfo.addRow(ado_date);
            {
                ado_date[0] = "DATE";
                // Date and timestamp literals take "{" and "}" as prefix and suffix; DATE reports
                // 10 characters and TIMESTAMP 19, the lengths of yyyy-mm-dd and yyyy-mm-dd
                // hh:mm:ss.
                ado_date[1] = new Short((short) 91);
                ado_date[2] = CatalogUtils.intOf(10);
                ado_date[3] = "{";
                ado_date[4] = "}";
                ado_date[5] = null;
                ado_date[6] = CatalogUtils.intOf(1);
                ado_date[7] = Boolean.FALSE;
                ado_date[8] = new Short((short) 2);
                ado_date[9] = null;
                ado_date[10] = Boolean.FALSE;
                ado_date[11] = null;
                ado_date[12] = "Date";
                ado_date[13] = null;
                ado_date[14] = null;
                ado_date[15] = null;
                ado_date[16] = null;
                ado_date[17] = null;
            }
        }

        {
            final Object[] ado_timestamp = new Object[18];
            typeInfo.addRow(ado_timestamp);
            {
                ado_timestamp[0] = "TIMESTAMP";
                ado_timestamp[1] = new Short((short) 93);
                ado_timestamp[2] = CatalogUtils.intOf(19);
                ado_timestamp[3] = "{";
                ado_timestamp[4] = "}";
                ado_timestamp[5] = null;
                ado_timestamp[6] = CatalogUtils.intOf(1);
                ado_timestamp[7] = Boolean.FALSE;
                ado_timestamp[8] = new Short((short) 2);
                ado_timestamp[9] = null;
                ado_timestamp[10] = Boolean.FALSE;
                ado_timestamp[11] = null;
                ado_timestamp[12] = "Timestamp";
                ado_timestamp[13] = new Short((short) 0);
                ado_timestamp[14] = new Short((short) 0);
                ado_timestamp[15] = null;
                ado_timestamp[16] = null;
                ado_timestamp[17] = null;
            }
        }

        {
            final Object[] ado_binary = new Object[18];
            typeInfo.addRow(ado_binary);
            {
                ado_binary[0] = "LONGVARBINARY";
                ado_binary[1] = new Short((short) -4);
                ado_binary[2] = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_binary[3] = null;
                ado_binary[4] = null;
                ado_binary[5] = null;
                ado_binary[6] = CatalogUtils.intOf(1);
                ado_binary[7] = Boolean.TRUE;
                ado_binary[8] = new Short((short) 0);
                ado_binary[9] = null;
                ado_binary[10] = Boolean.FALSE;
                ado_binary[11] = null;
                ado_binary[12] = "Binary Large Object";
                ado_binary[13] = null;
                ado_binary[14] = null;
                ado_binary[15] = null;
                ado_binary[16] = null;
                ado_binary[17] = null;
            }
        }
        {
            final Object[] ado_varbinary = new Object[18];
            typeInfo.addRow(ado_varbinary);
            {
                ado_varbinary[0] = "VARBINARY";
                ado_varbinary[1] = new Short((short) -3);
                // VARBINARY and BINARY take "prefer length" as create parameter with width 254,
                // and quote literals with single quotes like the character types.
                ado_varbinary[2] = CatalogUtils.intOf(254);
                ado_varbinary[3] = "'";
                ado_varbinary[4] = "'";
                ado_varbinary[5] = "prefer length";
                ado_varbinary[6] = CatalogUtils.intOf(1);
                ado_varbinary[7] = Boolean.TRUE;
                ado_varbinary[8] = new Short((short) 3);
                ado_varbinary[9] = null;
                ado_varbinary[10] = Boolean.FALSE;
                ado_varbinary[11] = null;
                ado_varbinary[12] = "Binary column of width n";
                ado_varbinary[13] = null;
                ado_varbinary[14] = null;
                ado_varbinary[15] = null;
                ado_varbinary[16] = null;
                ado_varbinary[17] = null;
            }
        }
        {
            final Object[] ado_binary_2 = new Object[18];
            typeInfo.addRow(ado_binary_2);
            {
                ado_binary_2[0] = "BINARY";
                ado_binary_2[1] = new Short((short) -2);
                ado_binary_2[2] = CatalogUtils.intOf(254);
                ado_binary_2[3] = "'";
                ado_binary_2[4] = "'";
                ado_binary_2[5] = "prefer length";
                ado_binary_2[6] = CatalogUtils.intOf(1);
                ado_binary_2[7] = Boolean.TRUE;
                ado_binary_2[8] = new Short((short) 3);
                ado_binary_2[9] = null;
                ado_binary_2[10] = Boolean.FALSE;
                ado_binary_2[11] = null;
                ado_binary_2[12] = "Binary column of width n";
                ado_binary_2[13] = null;
                ado_binary_2[14] = null;
                ado_binary_2[15] = null;
                ado_binary_2[16] = null;
                ado_binary_2[17] = null;
            }
        }
        {
            final Object[] ado_ole = new Object[18];
            typeInfo.addRow(ado_ole);
            {
                ado_ole[0] = "OTHER (OLE,n)";
                // The OLE row repeats the currency row's flags, fixed scale 4 included, under its
                // own code 1114, which is not a java.sql.Types value either.
                ado_ole[1] = new Short((short) 1114);
                ado_ole[2] = CatalogUtils.intOf(15);
                ado_ole[3] = null;
                ado_ole[4] = null;
                ado_ole[5] = null;
                ado_ole[6] = CatalogUtils.intOf(1);
                ado_ole[7] = Boolean.FALSE;
                ado_ole[8] = new Short((short) 2);
                ado_ole[9] = Boolean.FALSE;
                ado_ole[10] = Boolean.TRUE;
                ado_ole[11] = Boolean.FALSE;
                ado_ole[12] = "OLE";
                ado_ole[13] = new Short((short) 4);
                ado_ole[14] = new Short((short) 4);
                ado_ole[15] = null;
                ado_ole[16] = null;
                ado_ole[17] = null;
            }
        }

        {
            final Object[] ado_json = new Object[18];
            typeInfo.addRow(ado_json);
            {
                ado_json[0] = "JSON";
                // JSON and JSONB use codes 1132 and 1133, outside java.sql.Types, with unlimited
                // precision and searchable 0.
                ado_json[1] = new Short((short) 1132);
                ado_json[2] = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_json[3] = null;
                ado_json[4] = null;
                ado_json[5] = null;
                ado_json[6] = CatalogUtils.intOf(1);
                ado_json[7] = Boolean.TRUE;
                ado_json[8] = new Short((short) 0);
                ado_json[9] = null;
                ado_json[10] = Boolean.FALSE;
                ado_json[11] = null;
                ado_json[12] = "Java Script Object Notation";
                ado_json[13] = null;
                ado_json[14] = null;
                ado_json[15] = null;
                ado_json[16] = null;
                ado_json[17] = null;
            }
        }

        {
            final Object[] ado_jsonb = new Object[18];
            typeInfo.addRow(ado_jsonb);
            {
                ado_jsonb[0] = "JSONB";
                ado_jsonb[1] = new Short((short) 1133);
                ado_jsonb[2] = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_jsonb[3] = null;
                ado_jsonb[4] = null;
                ado_jsonb[5] = null;
                ado_jsonb[6] = CatalogUtils.intOf(1);
                ado_jsonb[7] = Boolean.TRUE;
                ado_jsonb[8] = new Short((short) 0);
                ado_jsonb[9] = null;
                ado_jsonb[10] = Boolean.FALSE;
                ado_jsonb[11] = null;
                ado_jsonb[12] = "Binary Java Script Object Notation";
                ado_jsonb[13] = null;
                ado_jsonb[14] = null;
                ado_jsonb[15] = null;
                ado_jsonb[16] = null;
                ado_jsonb[17] = null;
            }
        }

        {
            final Object[] ado_array = new Object[18];
            typeInfo.addRow(ado_array);
            {
                ado_array[0] = "ARRAY";
                ado_array[1] = new Short((short) 2003);
                ado_array[2] = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_array[3] = null;
                ado_array[4] = null;
                ado_array[5] = null;
                ado_array[6] = CatalogUtils.intOf(1);
                ado_array[7] = Boolean.TRUE;
                ado_array[8] = new Short((short) 0);
                ado_array[9] = null;
                ado_array[10] = Boolean.FALSE;
                ado_array[11] = null;
                ado_array[12] = "ARRAY";
                ado_array[13] = null;
                ado_array[14] = null;
                ado_array[15] = null;
                ado_array[16] = null;
                ado_array[17] = null;
            }
        }

        {
            final Object[] ado_xml = new Object[18];
            typeInfo.addRow(ado_xml);
            {
                ado_xml[0] = "XML";
                ado_xml[1] = new Short((short) 2009);
                ado_xml[2] = CatalogUtils.intOf(Integer.MAX_VALUE);
                ado_xml[3] = null;
                ado_xml[4] = null;
                ado_xml[5] = null;
                ado_xml[6] = CatalogUtils.intOf(1);
                ado_xml[7] = Boolean.TRUE;
                ado_xml[8] = new Short((short) 0);
                ado_xml[9] = null;
                ado_xml[10] = Boolean.FALSE;
                ado_xml[11] = null;
                ado_xml[12] = "XML";
                ado_xml[13] = null;
                ado_xml[14] = null;
                ado_xml[15] = null;
                ado_xml[16] = null;
                ado_xml[17] = null;
            }
        }


        return typeInfo;
    }

    /**
     * One single-column row per object kind, for the codes 1, 3, 6 and 5 in that order; by the
     * note on procedureTypes, code 5 is the stored queries, whose type name is VIEW, so they come
     * last.
     */
    protected ObjectArrayList getTableTypes() throws SQLException
    {
        final ObjectArrayList result = new ObjectArrayList(4);
        result.addRow( new Object[] { AccessPage.objectTypeName(1) });
        result.addRow( new Object[] { AccessPage.objectTypeName(3) });
        result.addRow( new Object[] { AccessPage.objectTypeName(6) });
        result.addRow( new Object[] { AccessPage.objectTypeName(5) });

        return result;
    }

    /**
     * Normalizes the three name parts, opens the database file they resolve to, lets
     * AccessDatabase2.collectForwardRelations gather rows through that handle, then reshapes them
     * with projectColumns using the indexes 0, 1, 2 and 8 and the default schema. The finally
     * closes the handle whether collection succeeds or throws; getSuperTables returns this result
     * unchanged.
     */
    protected ObjectArrayList getColumns(final String catalogue, final String owner,
                                    final String table) throws SQLException
    {
        final String catalogueName = normalizeCatalog(catalogue);
        final String ownerName     = normalizeSchema(owner);
        final String tableName     = normalizeTable(table);

        AccessDatabase2 jetHandle = null;
        final int access = 6;
        try
        {
            jetHandle = (AccessDatabase2)openHandle( getDatabaseFile(catalogueName, ownerName), access);
            final ObjectArrayList columnList = AccessDatabase2.collectForwardRelations(catalogueName, ownerName,
                                 tableName, jetHandle, getConfig());
            columnList.projectColumns(new int[] { 0, 1, 2, 8 }, getDefaultSchema());
            return columnList;
        }
        finally
        {
            releaseHandle(jetHandle, access, getConfig().timeout);
        }
    }

    /**
     * Mirrors getColumns with collectBackwardRelations and the indexes 4, 5, 6 and 8;
     * getAttributes returns this result unchanged.
     */
    protected ObjectArrayList getPrimaryKeys(final String catalogue, final String owner, final String table)
                                                                     throws SQLException
    {
        final String catalogueName = normalizeCatalog(catalogue);
        final String ownerName     = normalizeSchema(owner);
        final String tableName     = normalizeTable(table);

        AccessDatabase2 jetHandle = null;
        final int access = 6;
        try
        {
            jetHandle = (AccessDatabase2)openHandle( getDatabaseFile(catalogueName, ownerName), access);
            final ObjectArrayList primaryKeys = AccessDatabase2.collectBackwardRelations(catalogueName, ownerName
                                           , tableName, jetHandle, getConfig());
            primaryKeys.projectColumns(new int[] { 4, 5, 6, 8 }, getDefaultSchema());
            return primaryKeys;
        }
        finally
        {
            releaseHandle(jetHandle, access, getConfig().timeout);
        }
    }

    /**
     * collectTables fills two parallel lists for catalogueName and ownerName, a database file and
     * its catalogue name at the same index; each file then gets its procedure rows added in list
     * order.
     */
    protected void addProcedureNames(final ObjectArrayList target, final String catalogueName
                        , final String ownerName
                        , final String views) throws SQLException
    {
        final ObjectArrayList databaseFileList = new ObjectArrayList();
        final ObjectArrayList catalogueList = new ObjectArrayList();
        collectTables(databaseFileList, catalogueList, catalogueName, ownerName);

        // The one index reads both lists, so the two must stay the same length and in the same
        // order.
        for (int i = 0; i < databaseFileList.size(); i++)
        {
            addProcedureColumns(target, this, (DatabaseFile)databaseFileList.get(i),
                    (String)catalogueList.get(i), ownerName, views, getDefaultSchema());
        }
    }

    /**
     * Adds one procedure row per stored query whose name matches views: catalogue, owner, name,
     * parameter count, a constant 0, a function flag, the query SQL as remark, and 2 for a
     * function or 1 otherwise. A parameterless function query gives count 0, flag 1 and type 2.
     * Queries whose open throws SQLException, or that open as something other than RoutineInfo,
     * are left out without an error.
     */
    private static final void addProcedureColumns(final ObjectArrayList target, final AccessDatabase handle
               , final DatabaseFile databaseFile, final String catalogueName
               , final String ownerName, final String views
               , final String uiRoot) throws SQLException
    {
        final TableRef[] procedures = listTables(handle, databaseFile, procedureTypes);
        if (procedures == null)
        {
            return ;
        }

        for (int i = 0; i < procedures.length; i++)
        {
            // uiRoot is the default schema passed in by addProcedureNames; the name relative to it
            // is both matched and written into the row.
            final String procedureName = procedures[i].getName(uiRoot);
            if (matchesPattern(procedureName, views) == false)
            {
                continue ;
            }
            try
            {
                final DatabaseFile file = handle.getDatabaseFile(catalogueName, ownerName);
                final Object object = AccessDatabase2.openTable(
                    handle.getConfig().lockType, file, procedureName, 6,
                    handle.getConfig());
                if (object instanceof RoutineInfo)
                {
                    final RoutineInfo routine = (RoutineInfo)object;
                    target.addRow(
                        new Object[]
                        {
                            catalogueName,
                            ownerName,
                            procedureName,
                            new Short((short)routine.getParamCount()),
                            new Short((short)0),
                            new Short(( short)(routine.isFunction() ? 1 : 0)),
                            routine.sql,
                            new Short( (short)(routine.isFunction() ? 2 : 1))
                        });
                }
            }
            catch (final SQLException ex)
            {
            }
        }
    }

    /**
     * Looks the name up among the file's stored queries, ignoring case, and returns the first
     * match if it opens as RoutineInfo. A missing file, a null list, no match, a match opening as
     * another kind of object, or an SQLException while opening all fall through to
     * BaseConnection's getRoutine; the loop stops at the first match even when that one fails, so
     * a later entry with the same name is never tried.
     */
    protected RoutineInfo getRoutine(final String catalogueName
                                  , final String ownerName
                                  , final String getListOfRefs) throws SQLException
    {
        final DatabaseFile databaseFile = getDatabaseFile(catalogueName, ownerName);

        Object object = null;

        if (databaseFile.exists())
        {
            final TableRef[] procedures = listTables(this, databaseFile, procedureTypes);
            if (procedures != null)
            {
                String routineName = null;
                int i = 0;
                for (i = 0; i < procedures.length; i++)
                {
                    routineName = procedures[i].getName(getDefaultSchema());
                    if (routineName.equalsIgnoreCase(getListOfRefs))
                    {
                        try
                        {
                            final DatabaseFile file = getDatabaseFile(catalogueName, ownerName);
                            object = AccessDatabase2.openTable(getConfig().lockType, file, routineName
                                    , 6, getConfig());
                            if (object instanceof RoutineInfo)
                            {
                                return (RoutineInfo)object;
                            }
                            break;
                        }
                        catch (final SQLException ex)
                        {
                            break;
                        }
                    }
                }
            }
        }
        return super.getRoutine(catalogueName, ownerName, getListOfRefs);
    }

    /**
     * Same walk over collectTables' parallel lists as addProcedureNames, but each file contributes
     * parameter rows through addProcedureEntries, with views filtering the procedure names and
     * getListOfRefs passed on to each routine.
     */
    protected void addProcedureRows(final ObjectArrayList tableList, final String catalogueName
                                   , final String ownerName
                                   , final String views, final String getListOfRefs) throws SQLException
    {
        final ObjectArrayList databaseFileList = new ObjectArrayList();
        final ObjectArrayList catalogueList = new ObjectArrayList();
        collectTables(databaseFileList, catalogueList, catalogueName, ownerName);

        for (int i = 0; i < databaseFileList.size(); i++)
        {
            addProcedureEntries(tableList, this, (DatabaseFile)databaseFileList.get(i),
                    (String)catalogueList.get(i), ownerName, views, getListOfRefs);
        }
    }

    /**
     * For each matching stored query that opens as RoutineInfo, the routine adds its own rows to
     * tableList through addEntries, with this connection as handle. An SQLException while opening
     * skips that query; one thrown by addEntries is swallowed by the same handler, after the
     * catalogue has been put back.
     */
    private static final void addProcedureEntries(final ObjectArrayList tableList, final AccessDatabase handle
               , final DatabaseFile databaseFile, final String catalogueName
               , final String ownerName, final String views, final String getListOfRefs)
               throws SQLException
    {
        final TableRef[] procedures = listTables(handle, databaseFile, procedureTypes);
        if (procedures == null)
        {
            return ;
        }

        for (int i = 0; i < procedures.length; i++)
        {
            final String procedureName = procedures[i].getName(handle.getDefaultSchema());

            if (matchesPattern(procedureName, views) == false)
            {
                continue ;
            }
            try
            {
                final DatabaseFile file = handle.getDatabaseFile(catalogueName, ownerName);
                final Object object= AccessDatabase2.openTable(handle.getConfig().lockType
                        , file, procedureName, 6, handle.getConfig());
                if (object instanceof RoutineInfo)
                {
                    final RoutineInfo routine = (RoutineInfo)object;
                    // Records whether setCatalog was called, so the restore only runs after an
                    // actual switch; an equal catalogue needs neither call.
                    boolean fQualified = false;
                    // Read before any switch so the finally can put this exact value back.
                    final String currentName = handle.getCatalog();
                    try
                    {
                        // switch to the procedure's catalog while reading its columns
                        if (CatalogUtils.isSameCatalog(catalogueName, currentName, true) == false)
                        {
                            fQualified = true;
                            handle.setCatalog(catalogueName);
                        }

                        routine.addEntries(handle, tableList, catalogueName, ownerName, procedureName
                                                                                   , getListOfRefs);
                    }
                    finally
                    {
                        if (fQualified)
                        {
                            // Restoring in finally returns the connection to the caller's
                            // catalogue even when addEntries throws.
                            handle.setCatalog(currentName);
                        }
                    }
                }
            }
            catch (final SQLException ex)
            {
            }
        }
    }

    /**
     * Opens the file with access 6 just long enough for findTables to return references of the
     * requested types, named relative to the default schema; the handle is released before the
     * caller uses them. Every caller treats a null result as no objects.
     */
    private static final TableRef[] listTables(final AccessDatabase handle, final DatabaseFile databaseFile
                                         , final String[] views)
                                         throws SQLException
    {
        AccessDatabase2 jetHandle = null;
        final int access = 6;
        try
        {
            jetHandle = (AccessDatabase2)handle.openHandle(databaseFile, access);
            return jetHandle.findTables(views, handle.getDefaultSchema());
        }
        finally
        {
            handle.releaseHandle(jetHandle, access, handle.getConfig().timeout);
        }
    }

    /** The connection's file operations open an Access database (see openHandle). */
    protected FileOperation openFileOperation(final DatabaseFile databaseFile, final int access)
        throws SQLException
    {
        // The handle is returned open; releasing it is left to the caller, unlike the metadata
        // methods here, which release their own.
        return openHandle(databaseFile, access);
    }

    /** The metadata's imported keys: the relationships in which table is the referencing side. */
    protected ObjectArrayList getSuperTables(final String catalogue, final String owner, final String table)
        throws SQLException
    {
        return getColumns(catalogue, owner, table);
    }

    /** The metadata's exported keys: the relationships in which table is the referenced side. */
    protected ObjectArrayList getAttributes(final String catalogue, final String owner, final String table)
        throws SQLException
    {
        return getPrimaryKeys(catalogue, owner, table);
    }

    /**
     * Every handle in the class comes from here, so the connection's lockType decides how
     * AccessDatabase2 opens each one; callers cast the FileOperation to AccessDatabase2 wherever
     * they need its Access-specific methods.
     */
    protected FileOperation openHandle(final DatabaseFile databaseFile, final int access)
        throws SQLException
    {
        return AccessDatabase2.openDatabase(getConfig().lockType, databaseFile, access, getConfig());
    }

    /**
     * openTable may return its object wrapped in a PooledEntry; unwrapping first lets the
     * ConstrainedTable check see the table itself. Only a ConstrainedTable is updatable; any other
     * result, such as a stored query opened as RoutineInfo, raises the stored-procedure error with
     * code 147456.
     */
    protected AbstractTable openTableForUpdate(final DatabaseFile databaseFile
                                    , final QualifiedName qualifiedName
                                    , final int openMode)
                                    throws SQLException
    {
        Object object = AccessDatabase2.openTable(getConfig().lockType, databaseFile, qualifiedName.getName(),
                        openMode, getConfig());

        if (object instanceof PooledEntry)
        {
            final PooledEntry wrapper = (PooledEntry)object;
            object = wrapper.unwrap();
        }
        if (object instanceof ConstrainedTable)
        {
            return (AbstractTable)object;
        }
        else
        {
            throw SQLState.SQLException(qualifiedName.getName() +
                                 " is a stored procedure, not an updatable table",
                                 147456);
        }
    }

    /** AccessDatabase2's name for chooseSource: the table source of a name (its ALTER TABLE opens the table so). */
    protected NamedTarget openObject(int traceId, QualifiedName name, int limit, int fetchSize, boolean forUpdate)
            throws SQLException
    {
        return chooseSource(traceId, name, limit, fetchSize, forUpdate);
    }

    /**
     * Opens a named object with the given openMode. A table becomes a row set from openRowSet;
     * anything else is treated as a stored query and accepted only when it is a function without
     * parameters, which CachedTable2 then serves like a view. A query with parameters, or a
     * routine that isn't a function, raises the stored-procedure error.
     */
    protected NamedTarget chooseSourceImpl(final ConnectionContext context
                               , final DatabaseFile databaseFile
                               , final QualifiedName qualifiedName
                               , final int openMode
                               , final int renameType, final boolean isUpdatable)
                               throws SQLException
    {
        Object object = AccessDatabase2.openTable(getConfig().lockType, databaseFile, qualifiedName.getName(),
                        openMode, getConfig());
        if (object instanceof PooledEntry)
        {
            final PooledEntry wrapper = (PooledEntry)object;
            object = wrapper.unwrap();
        }

        if (object instanceof ConstrainedTable)
        {
            final ConstrainedTable table = (ConstrainedTable)object;
            final ParameterExpr dataSet = openRowSet(context, table, qualifiedName, openMode, renameType,
                                                isUpdatable);
            // Key constraints are loaded into the cursor of the row set just built, so this has to
            // follow openRowSet; dataSet is returned with them in place.
            table.loadKeyConstraints(dataSet.cursor);

            return dataSet;
        }

        // The cast expects openTable to produce either a ConstrainedTable or a RoutineInfo; any
        // other object ends in ClassCastException here.
        final RoutineInfo routine = (RoutineInfo)object;

        if (routine.isFunction() && routine.getParamCount() == 0)
        {
            return CachedTable2.openTable(this, qualifiedName, routine);
        }
        else
        {
            throw SQLState.SQLException(qualifiedName.getName() +
                                 " is a stored procedure, not a view", 147456);
        }
    }

    /**
     * Opens the file toFile picks for the qualified name with access 3, a value only createTable
     * and dropRelation use in this class; createTableEntry's count is returned and the handle is
     * released in finally either way.
     */
    protected int createTable(final boolean ignoreErrors, final QualifiedName qualifiedName
                      , final ObjectArrayList tableList
                      , final ObjectArrayList primaryObjectLists[]) throws SQLException
    {
        AccessDatabase2 jetHandle = null;
        final int access = 3;
        try
        {
            jetHandle = (AccessDatabase2)openHandle(toFile(qualifiedName), access);
            return jetHandle.createTableEntry(ignoreErrors, qualifiedName, tableList, primaryObjectLists
                                      , getConfig());
        }
        finally
        {
            releaseHandle(jetHandle, access, getConfig().timeout);
        }
    }

    /**
     * Every call throws with code 40960, whatever the arguments; no file is opened.
     */
    protected int importTable(final boolean ifExists, final QualifiedName qualifiedName
                                , final InputStream stream) throws SQLException
    {
        throw SQLState.SQLException("Now Dorlafen Access doesn't support creat table from inputstream.", 40960);
    }

    /**
     * Like createTable it opens with access 3; dropTableEntry also receives the lock type and
     * config, and ignoreErrors passes through unchanged.
     */
    protected int dropRelation(final boolean ignoreErrors, final QualifiedName qualifiedName)
                                 throws SQLException
    {
        AccessDatabase2 jetHandle = null;
        final int access = 3;
        try
        {
            jetHandle = (AccessDatabase2)openHandle(toFile(qualifiedName), access);
            return jetHandle.dropTableEntry(ignoreErrors, qualifiedName, getConfig().lockType, getConfig());
        }
        finally
        {
            releaseHandle(jetHandle, access, getConfig().timeout);
        }
    }

    /**
     * Always throws with code 40960 and changes nothing.
     */
    protected int alterTable(final boolean ignoreErrors, final QualifiedName qualifiedName, final AlterSpec alterSpec)
                             throws SQLException
    {
        throw SQLState.SQLException("ALTER TABLE doesn't been supported", 40960);
    }

    /**
     * Maps the versionNumber property to a number, ignoring case: JET3 0, JET5 2, JET2010 3,
     * JET2016 5. No properties object, no property or any other text, JET4 included, gives 1.
     */
    private static int getJetVersion(final Session settings)
    {
        String vendor = settings.properties == null ? null : settings.properties.getProperty("versionNumber");
        int jetVersion = 1;

        if (vendor != null)
        {
            if (vendor.equalsIgnoreCase("JET3"))
            {
                jetVersion = 0;
            }
            else if (vendor.equalsIgnoreCase("JET5"))
            {
                jetVersion = 2;
            }
            else if (vendor.equalsIgnoreCase("JET2010"))
            {
                jetVersion = 3;
            }
            else if (vendor.equalsIgnoreCase("JET2016"))
            {
                jetVersion = 5;
            }
        }
        return jetVersion;
    }

    /**
     * Inverse of getJetVersion for 0, 2, 3 and 5; every other number, 1 included, writes JET4,
     * which getJetVersion reads back as 1. A round trip keeps 0, 1, 2, 3 and 5 and turns anything
     * else into 1. There is no null check here, so settings.properties must exist.
     */
    private static void setJetVersion(final Session settings, final int jetVersion)
    {
        String vendor;

        switch (jetVersion)
        {
            case 0:
            {
                vendor = "JET3";
                break;
            }
            case 2:
            {
                vendor = "JET5";
                break;
            }
            case 3:
            {
                vendor = "JET2010";
                break;
            }
            case 5:
            {
                vendor = "JET2016";
                break;
            }
            default:
            {
                vendor = "JET4";
                break;
            }
        }
        settings.properties.put("versionNumber", vendor);
    }

    /**
     * The suffix follows the configured version: accdb when AccessPage.isVersion2OrLater accepts
     * the number from getJetVersion, mdb otherwise; with no versionNumber set the number is 1.
     */
    protected String getDefaultDatabaseName()
    {
        return AccessPage.isVersion2OrLater(getJetVersion(getConfig())) ? "accdb" : "mdb";
    }

    /**
     * Returns a version name, not a path: 0 gives JET3, and every other number gives JET5 or JET4
     * through isVersion2OrLater, so JET2010 and JET2016 are never returned here.
     */
    protected String getResourcePath(final Session settings) throws SQLException
    {
        String vendor;

        final int jetVersion = getJetVersion(settings);
        if (jetVersion == 0)
        {
            vendor = "JET3";
        }
        else
        {
            vendor = (AccessPage.isVersion2OrLater(jetVersion)) ? "JET5" : "JET4";
        }
        return vendor;
    }

    /**
     * Only the JET2010 and JET2016 settings touch the page context, passing 3 and 5 as the value
     * for option 20; every other version leaves the context as it was.
     */
    protected void initDatabase(final PageContext context, final Session settings) throws SQLException
    {
        final int jetVersion = getJetVersion(settings);
        if (jetVersion == 3)
        {
            context.setOption(20L, 3);
        }
        else if (jetVersion == 5)
        {
            context.setOption(20L, 5);
        }
    }

    /**
     * Dropping a database doesn't delete it here: it runs compactDatabase with fTruncate true,
     * which rebuilds the file and keeps the old one as a backup.
     */
    protected int dropSchema(final boolean ignoreErrors, final QualifiedName qualifiedName)
        throws SQLException
    {
        return compactDatabase(ignoreErrors, qualifiedName, true);
    }

    /**
     * command and newFile go unchanged to moveDataFile together with the data file behind the open
     * handle, which must be an AccessDatabase2 for the cast.
     */
    protected void unsupportedOperation(final int command, final FileOperation handle
                             , final DatabaseFile oldFile
                             , final DatabaseFile newFile) throws SQLException
    {
        moveDataFile(command, ((AccessDatabase2)handle).getDataFile(), newFile);
    }

    /**
     * Runs compactDatabase in pack mode (fTruncate false) on an existing file; with ignoreErrors a
     * missing file just returns 0.
     */
    protected int createSchema(final boolean ignoreErrors, final QualifiedName qualifiedName)
        throws SQLException
    {
        return compactDatabase(ignoreErrors, qualifiedName, false);
    }

    /**
     * Rebuilds a database file into a temporary copy and swaps it in: qualify the name, check the
     * file, copy through systemTables.compact, release the handles (the connection's held one too
     * when it is the source), back up the original and rename the copy. Returns 1 on success and 0
     * only for a missing file with ignoreErrors; the checks and the copy throw with code 249856.
     */
    private int compactDatabase(final boolean ignoreErrors, final QualifiedName qualifiedName
                                , final boolean fTruncate) throws SQLException
    {
        // Fills in the missing name parts before resolution, so resolveDatabaseFile works from a
        // qualified name.
        qualifyWithDefault(qualifiedName);

        final DatabaseFile databaseFile = resolveDatabaseFile(true, qualifiedName, false);

        // The file must be one rootFile.contains accepts, unless it is a MemoryFile; a name
        // resolving anywhere else is refused before anything is opened.
        if ((getConfig().rootFile.contains(databaseFile) == false) && (databaseFile instanceof MemoryFile) == false)
        {
            throw SQLState.SQLException("Failed to " + (fTruncate ? "truncate" : "pack")
                        + " database " + qualifiedName + " since it is an invalid database name."
                        , 249856);
        }
        else if (databaseFile.exists() == false)
        {
            // Only the missing-file case honours ignoreErrors; a file outside the root or a
            // directory throws either way.
            if (ignoreErrors)
            {
                return 0;
            }
            else
            {
                throw SQLState.SQLException("Failed to " + (fTruncate ? "truncate" : "pack") + " database "
                        + databaseFile + " because it doesn't exist."
                        , 249856);
            }
        }
        else if (databaseFile.isFile() == false)
        {
            throw SQLState.SQLException("Failed to " + (fTruncate ? "truncate" : "pack") + " database "
                        + databaseFile + " because it is a directory, not a file."
                        , 249856);
        }

        // copy the database into a temporary file of the same version, then swap it in and keep a backup
        AccessDatabase2 srcHandle = null;
        // Both handles start null so the finally can release whichever of them was actually
        // opened.
        AccessDatabase2 tgtHandle = null;
        DatabaseFile temporaryFile = null;
        boolean held = false;
        boolean done = false;
        // Access value 1 is used for both the source and the copy, and passed again when they are
        // released.
        final int access = 1;
        try
        {
            Session config;

            // If this or any later step in the try throws, the catch replaces the error with the
            // generic failure.
            srcHandle = (AccessDatabase2)openHandle(databaseFile, access);

            temporaryFile = databaseFile.replaceExtension("adb", "tmp");
            config = getConfig();
            // When the source file's version differs from the configured one, a separate Session
            // carrying the source's version is used, so createDatabase makes the copy in the
            // source's format.
            if (getJetVersion(config) != srcHandle.systemTables.version)
            {
                config = new Session(config);
                setJetVersion(config, srcHandle.systemTables.version);
            }
            // The copy has to exist at the temporary name before openHandle can open it on the
            // next line.
            createDatabase(temporaryFile, null, config);
            tgtHandle = (AccessDatabase2)openHandle(temporaryFile, access);
            // compact reads the source's data through its system tables and writes into the
            // copy's; fTruncate is passed through and is the only difference between dropSchema
            // and createSchema.
            srcHandle.systemTables.compact(srcHandle.getDataFile(), tgtHandle.systemTables
                              , tgtHandle.getDataFile(), getConfig(), fTruncate);
            done = true;
        }
        catch (final Exception ex)
        {
            // Any exception, SQLException included, becomes this generic failure; the finally
            // still runs, and because the throw leaves the method, the swap below is never reached
            // and the original stays in place.
            throw SQLState.SQLException("Failed to " + (fTruncate ? "truncate" : "pack")
                        + " database " + qualifiedName + "."
                        , 249856);
        }
        finally
        {
            // The copy's handle is released on every path, success or failure.
            releaseHandle(tgtHandle, access, -1);
            // the database this connection holds open is given back too, so that it closes here
            if (srcHandle != null && srcHandle == database)
            {
                releaseHandle(database, 6, -1);
                database = null;
                // held marks that the connection's handle was given back so it is reopened later:
                // at once if the copy failed, or only after the renames on success, so the
                // reopened handle is on the rebuilt file.
                held = true;
            }
            // When srcHandle was the held handle it is released twice, with 6 as database and with
            // 1 here, matching the open with 6 in the constructor and the open with 1 in the try.
            releaseHandle(srcHandle, access, -1);
            if (held && !done)
            {
                database = openHandle(databaseFile, 6);
            }
        }
        // The swap deletes any old .bak file, renames the original to .bak as a backup, then gives
        // the temporary file the original name. When the backup can't be made, the copy is deleted
        // and the original stays in place.
        final DatabaseFile newFile = databaseFile.withExtension("bak");
        // An older backup is removed first so the original can take the backup name.
        if (newFile.exists())
        {
            newFile.delete();
        }
        // If the original can't be renamed the copy is discarded and, when it was held, the
        // original is reopened before the error, so the connection keeps a handle on the unchanged
        // file.
        if (!databaseFile.renameTo(newFile))
        {
            temporaryFile.delete();
            if (held)
            {
                database = openHandle(databaseFile, 6);
            }
            throw SQLState.SQLException("Failed to " + (fTruncate ? "truncate" : "pack")
                        + " database " + qualifiedName + "."
                        , 249856);
        }
        temporaryFile.renameTo(databaseFile);
        // The held handle, if any, is reopened on the rebuilt file, which now carries the original
        // name.
        if (held)
        {
            database = openHandle(databaseFile, 6);
        }
        // One database was rebuilt, so the count is 1.
        return 1;
    }

    protected int alterIndex(final boolean ignoreErrors, final QualifiedName qualifiedName
                          , final String indexName
                          , final boolean fUnique, final ColumnDef[] columnDefList)
                          throws SQLException
    {
        // Always throws with code 40960; no index is created and no file is opened.
        throw SQLState.SQLException("CREATE INDEX doesn't been supported", 40960);
    }

    protected int dropIndexes(final boolean ignoreErrors, final QualifiedName qualifiedName
                      , final String indexName, final ObjectArrayList list) throws SQLException
    {
        // Always throws with code 40960; no index is dropped.
        throw SQLState.SQLException("DROP INDEX doesn't been supported", 40960);
    }

    protected int insertRows(final QualifiedName qualifiedName, final ObjectArrayList list) throws SQLException
    {
        // Whatever the qualified name and list, this throws the REINDEX error with code 40960 and
        // inserts nothing.
        throw SQLState.SQLException("REINDEX doesn't been supported", 40960);
    }

    protected long countTableRows(final boolean ignoreErrors, final QualifiedName qualifiedName)
                          throws SQLException
    {
        // Never counts: every call throws with code 40960, so no row count is ever returned.
        throw SQLState.SQLException("TRUNCATE TABLE doesn't been supported", 40960);
    }

    protected long countTableRowsInFile(final boolean ignoreErrors, final QualifiedName qualifiedName) throws SQLException
    {
        // Returns 0 for any name without opening a file; ignoreErrors has no effect.
        return 0;
    }
}
