/*
 * Answers JDBC metadata queries and runs database-level maintenance for database files recognized
 * by a configurable list of file-name extensions, working through the AccessDatabase2, TableAccess
 * and ProcedureInfo layers. Most catalog queries follow one path. They normalize the names, walk
 * the location openDatabaseFile returns with collectTableNames to pair each matching database file
 * with a schema label, and open each file through openHandle. They then list its entries with
 * findTables, filter names with matchesPattern, and build Object[] rows that projectColumns or
 * mapColumns then shape. Each openHandle call is paired in a finally block with closeHandle, which
 * hands the static lockMode and the connection's lockTimeout to setLock. The extensions array,
 * settled in the constructor, steers file discovery, path resolution and the name completion for
 * create, pack, truncate and drop.
 */
package com.dorlafen.sql.access;

import com.dorlafen.a.StringSplitter;
import com.dorlafen.b.ConnectionInfo;
import com.dorlafen.b.DatabaseFactory;
import com.dorlafen.b.DatabaseFile;
import com.dorlafen.b.DbFile;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.PropertyHelper;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.UnicodeUtil;
import com.dorlafen.sql.BaseMetaData;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.DbObject;
import com.dorlafen.sql.ProcedureInfo;
import com.dorlafen.sql.ResultSetBase;
import com.dorlafen.sql.StatementBase;
import com.dorlafen.sql.StatementCache;
import com.dorlafen.sql.TableImpl;
import com.dorlafen.sql.TableRef;
import com.dorlafen.sql.ViewFactory;
import com.dorlafen.sql.common.ObjectName;
import com.dorlafen.sql.common.ParameterSetter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * Metadata and database management for Microsoft Access database files.
 */
public final class AccessMetaData extends BaseMetaData {
    /**
     * Default extension list, all lower case, and the starting value of the per-instance
     * extensions array. Whatever sits at index 0 of that array is the suffix compactDatabase and
     * dropDatabase fall back to when no candidate file is found.
     */
    private static final String ACCESS_EXTENSIONS[] = {
            "mdb", "mde", "accdb", "accde", "accdr"
    };
    /**
     * Extensions this connection uses for file discovery in collectTableNames, for path completion
     * in resolveTablePath and resolveDatabase, and for name completion in createDatabase,
     * compactDatabase and dropDatabase. The shown code only ever replaces the whole array, and
     * does so in the constructor before setupConnection runs.
     */
    private String extensions[] = ACCESS_EXTENSIONS;

    /**
     * Returns the live array rather than a copy, so a caller that writes into it changes the
     * extensions every later lookup on this connection uses.
     */
    protected String[] getExtensions() {
        return extensions;
    }

    /**
     * Constructor.
     *
     * @param info data source connection information.
     * @param properties jdbc properties.
     * @param helper property helper to access jdbc properties.
     * @exception SQLException if fail to create meta data.
     */
    public AccessMetaData(ConnectionInfo info, Properties properties, ParameterSetter helper)
            throws SQLException {
        // The base class is set up first. The lines below then assign info.flags outright, so any
        // bits it held before this point are lost.
        super(info, properties, helper);
        // trim flags are on by default; ODBCTrimBehavior=false switches them off
        info.flags = 7;
        // With no properties object every option below is skipped: flags stay 7, the default
        // extensions are kept and info.lockType keeps whatever value it already had.
        if (properties != null) {
            String value = properties.getProperty("ODBCTrimBehavior");
            if (value != null && value.equalsIgnoreCase("false")) {
                // Each XOR toggles one bit, and it clears that bit only because flags was just set
                // to 7: 7 ^ 1 = 6, 6 ^ 2 = 4, 4 ^ 4 = 0. Moving these lines away from that
                // assignment would set bits instead of clearing them. Only the word false, in any
                // letter case, takes this branch; any other value leaves 7.
                info.flags ^= 1;
                info.flags ^= 2;
                info.flags ^= 4;
            }
            // The case-insensitivity option is looked up through getAliasedProperty under the two
            // names given. Only the value true, in any case, ORs in bit 8, which is separate from
            // the three trim bits. The result is 15 with default trimming, or 8 after
            // ODBCTrimBehavior=false.
            value = PropertyHelper.getAliasedProperty(properties, "caseInsensitive", "ODBCCaseInsensitiveBehavior");
            if (value != null && value.equalsIgnoreCase("true")) {
                info.flags |= 8;
            }
            // OtherExtension holds a comma-separated list that is split and combined with the
            // current extensions into a fresh array. The entries are stored exactly as written.
            // collectTableNames compares them with lower-cased file names, so only lower-case
            // entries can match a file there.
            value = PropertyHelper.getAliasedProperty(properties, "otherExtension", "OtherExtension");
            if (value != null) {
                ObjectArrayList list = StringSplitter.split(value, ',');
                list.addAll(extensions, 0);
                extensions = new String[list.size()];
                list.copyInto(extensions);
            }
            // Only the value ACCESS, in any case, changes info.lockType, setting it to 1. The view
            // and procedure checks pass that field as the first argument of TableAccess.openTable,
            // and collectColumns hands it on to collectTableNames.
            if ("ACCESS".equalsIgnoreCase(properties.getProperty("lockType")))
                info.lockType = 1;
        }
        // Runs after option parsing, so the final extensions array, including any OtherExtension
        // entries, is the one passed to connection setup.
        setupConnection(info, extensions);
        statementCache = new StatementCache(this);
        // When the connection names a non-empty path that is an existing single file, the file is
        // opened once and handed straight to closeHandle. An SQLException from opening propagates
        // out of the constructor. A directory path, or a null or empty databasePath, skips this
        // probe; the null test comes first, so databaseFile is not consulted then.
        if (info.databasePath != null && info.databasePath.length() > 0 && info.databaseFile.isFile()) {
            AccessDatabase2 db = null;
            try {
                db = openHandle(this, info.databaseFile);
            } finally {
                closeHandle(this, db);
            }
        }
    }

    /**
     * Yields, for example, Version 2.1 For Evaluation Purpose when getMajorVersion() is 2 and
     * getMinorVersion() is 1.
     */
    protected String getVersionString() {
        return new StringBuffer().append("Version ").append(getMajorVersion()).append(".").
                append(getMinorVersion()).append(" For Evaluation Purpose").toString();
    }

    /**
     * Outside engine mode 4096, READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE are all lowered
     * to READ_UNCOMMITTED before reaching the base class, so a request for SERIALIZABLE stores
     * READ_UNCOMMITTED. READ_UNCOMMITTED, TRANSACTION_NONE and any other value pass through
     * unchanged, and in mode 4096 every level does.
     */
    protected void setTransactionIsolation(int level) throws SQLException {
        if (getEngineMode() != 4096 && (level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE || level == Connection.TRANSACTION_READ_COMMITTED))
            level = Connection.TRANSACTION_READ_UNCOMMITTED;
        super.setTransactionIsolation(level);
    }

    /**
     * Scans one database file. It lists the file's entries of the four TABLE_TYPES and keeps the
     * names that match the table pattern. For each kept name it asks the base class collectRows to
     * append rows to list, passing the columns code through unchanged: 31 from collectColumns, 32
     * from getProcedureColumns. SQLExceptions from the view check and from collectRows are
     * swallowed per entry, so one unreadable table does not end the scan. Errors from opening or
     * listing the file itself propagate.
     */
    private final static void collectTables(int columns, ObjectArrayList list, AccessMetaData meta,
                                                   DbFile file, String catalog, String schema, String table, String columnPattern)
            throws SQLException {
        AccessDatabase2 db = null;
        try {
            db = openHandle(meta, file);
            TableDef[] tables = db.findTables(TABLE_TYPES, meta.getIdentifierQuote());
            for (int i = 0; i < tables.length; i++) {
                // matchesPattern compares the pattern with the name in the form getName returns
                // for the connection's identifier quote, so patterns must be written against that
                // form.
                String name = tables[i].getName(meta.getIdentifierQuote());
                if (!matchesPattern(name, table))
                    continue;
                // A VIEW entry is reopened by name through TableAccess.openTable. If it comes back
                // as a ProcedureInfo that is not a view, or whose kind is not 0, the entry counts
                // as a stored procedure and is dropped. If openTable throws, the empty catch keeps
                // the entry like an ordinary table.
                if ("VIEW".equalsIgnoreCase(tables[i].getType())) {
                    try {
                        // The lookup path is rebuilt from catalog and schema by resolveTablePath.
                        // That call throws when both are null and the connection is a directory;
                        // the exception is caught below, and the view is kept.
                        DbFile dir = resolveTablePath(meta, catalog, schema);
                        Object obj = TableAccess.openTable(meta.getConnectionInfo().lockType, dir, name, 6, meta.getConnectionInfo());
                        if (obj instanceof ProcedureInfo) {
                            ProcedureInfo view = (ProcedureInfo)obj;
                            if (!view.isView() || view.getKind() != 0)
                                continue;
                        }
                    } catch (SQLException e) {
                    }
                }
                try {
                    collectRows(columns, list, meta, file, catalog, schema, name, columnPattern);
                } catch (SQLException e) {
                }
            }
        } finally {
            // Runs even when listing or a row collection throws, so the handle obtained above
            // always reaches closeHandle. A null db, left when openHandle itself failed, is
            // ignored by setHandleLock.
            closeHandle(meta, db);
        }
    }

    /**
     * Gathers the rows behind getColumns. A null or empty table or schema pattern becomes %. The
     * location is walked by collectTableNames, and collectTables scans each file found with code
     * 31 and the schema label paired with that file. A final base-class collectRows call with a
     * null schema appends its rows after those from the files.
     */
    private final static ObjectArrayList collectColumns(AccessMetaData meta, String catalog,
                                                   String schema, String table, String column, int version,
                                                   ConnectionInfo info) throws SQLException {
        if (table == null || table.length() == 0)
            table = "%";
        DbFile dir = meta.openDatabaseFile(catalog, null);
        ObjectArrayList result = new ObjectArrayList(40);
        if (schema == null || schema.length() == 0)
            schema = "%";
        ObjectArrayList files = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        // files and schemas are filled in step, so entry i of one belongs with entry i of the
        // other; the loop below relies on that pairing.
        collectTableNames(meta, files, schemas, null, dir, schema, info.lockType, info.identifierQuote);
        for (int i = 0; i < files.size(); i++)
            collectTables(31, result, meta, (DbFile)files.get(i), catalog,
                    (String)schemas.get(i), table, column);
        meta.collectRows(31, result, catalog, null, table, column);
        return result;
    }

    /**
     * Appends one row for each entry of the requested types whose name, built with the
     * identifierQuote passed in, matches the table pattern. A null result from fetchTableEntries
     * adds nothing.
     */
    private final static void collectTablesOfTypes(ObjectArrayList list, AccessMetaData meta,
                                                          DbFile dir, String catalog, String schema, String table, String[] types, String identifierQuote)
            throws SQLException {
        TableDef[] tables = fetchTableEntries(meta, dir, types);
        if (tables == null)
            return;
        for (int i = 0; i < tables.length; i++) {
            String name = tables[i].getName(identifierQuote);
            if (!matchesPattern(name, table))
                continue;
            // Rows follow the ten-column JDBC getTables layout. They hold the catalog, the schema
            // label from collectTableNames, the name, the TableDef type string, and REMARKS.
            // REMARKS is the name unless a view definition replaces it below. TYPE_CAT through
            // REF_GENERATION stay null.
            Object[] row = new Object[10];
            row[0] = catalog;
            row[1] = schema;
            row[2] = name;
            row[3] = tables[i].getType();
            row[4] = name;
            // Same view test as in collectTables, except that an accepted plain view also puts its
            // definition into REMARKS. When openTable throws, or returns something other than a
            // ProcedureInfo, the row is still added with the name as REMARKS.
            if ("VIEW".equalsIgnoreCase(tables[i].getType())) {
                try {
                    DbFile viewDir = resolveTablePath(meta, catalog, schema);
                    Object obj = TableAccess.openTable(meta.getConnectionInfo().lockType, viewDir, name, 6, meta.getConnectionInfo());
                    if (obj instanceof ProcedureInfo) {
                        ProcedureInfo view = (ProcedureInfo)obj;
                        if (!view.isView() || view.getKind() != 0)
                            continue;
                        row[4] = view.definition;
                    }
                } catch (SQLException e) {
                }
            }
            row[5] = null;
            row[6] = null;
            row[7] = null;
            row[8] = null;
            row[9] = null;
            list.add(row);
        }
    }

    /**
     * Walks a directory tree and records, in two parallel lists, each database file whose label
     * matches pattern, together with that label. A dir that is itself a file is recorded once with
     * a null label and no pattern test. Inside a directory, subdirectories are descended with an
     * upper-cased label joined to the parent label by '/'. Plain files are tested against each
     * extension in order. The first extension that ends the lower-cased name and lets the label
     * match the adjusted pattern records the file and stops the loop, so no file is recorded
     * twice.
     */
    private final static void collectTableNames(AccessMetaData meta, ObjectArrayList files,
                                                     ObjectArrayList schemas, String schema, DbFile dir, String pattern, int version,
                                                     String identifierQuote) throws SQLException {
        if (dir.isFile()) {
            files.add(dir);
            schemas.add((Object)null);
            return;
        }
        // When dir is neither a file nor a directory, its own name is the single child tried,
        // resolved beneath dir by resolveChild.
        String[] directories = dir.isDirectory() ? listFileNames(dir) : new String[] {
                dir.getName()
        };
        // listFileNames may return null, and then nothing is recorded at this level.
        if (directories == null)
            return;
        for (int i = 0; i < directories.length; i++) {
            DbFile subdir = dir.resolveChild(directories[i]);
            if (subdir.isDirectory()) {
                // Directory labels are upper-cased and nested, so a folder data holding a folder
                // east gives the label DATA at the first level and DATA/EAST below it.
                String subschema = subdir.getName().toUpperCase();
                if (schema != null)
                    subschema = new StringBuffer().append(schema).append('/').append(subschema).toString();
                if (!matchesPattern(subschema, pattern))
                    ;
                collectTableNames(meta, files, schemas, subschema, subdir, pattern, version, identifierQuote);
                continue;
            }
            if (!subdir.isFile())
                continue;
            for (int j = 0; j < meta.extensions.length; j++) {
                String extension = meta.extensions[j];
                // The pattern is adjusted for each extension. An empty one becomes %.ext, one not
                // already ending in ext gets .ext appended, and one that ends in it is used as is.
                // With the usual top-level pattern % and extension mdb, pattern2 is %.mdb, which
                // is then compared with the label of a file such as sales.mdb.
                String pattern2 = pattern;
                if (pattern2 == null || pattern2.length() == 0)
                    pattern2 = new StringBuffer().append("%.").append(extension).toString();
                else if (!pattern2.toLowerCase().endsWith(extension))
                    pattern2 = new StringBuffer().append(pattern2).append(".").append(extension).toString();
                if (!subdir.getName().toLowerCase().endsWith(extension))
                    continue;
                // A file's label is its full name, extension included, prefixed by the enclosing
                // directory label, for example DATA/sales.mdb. This label becomes the schema of
                // every row built from the file, and the schema pattern that callers pass is
                // matched against it.
                String name = subdir.getName();
                if (schema != null)
                    name = new StringBuffer().append(schema).append('/').append(name).toString();
                if (!matchesPattern(name, pattern2))
                    continue;
                files.add(subdir);
                schemas.add(name);
                break;
            }

        }

    }

    /**
     * Collects the rows behind getTables. Files are scanned only when types is null or names TABLE
     * or VIEW, so a request for SYSTEM TABLE alone returns an empty list. A catalog location that
     * does not exist contributes no file rows.
     */
    private final static ObjectArrayList findTables(AccessMetaData meta, String catalog, String schema,
                                               String table, String[] types, String identifierQuote) throws SQLException {
        if (table == null || table.length() == 0)
            table = "%";
        ObjectArrayList list = new ObjectArrayList(40);
        if (types == null || ArrayUtils.indexOf(types, "TABLE") >= 0 || ArrayUtils.indexOf(types, "VIEW") >= 0) {
            DbFile dir = meta.openDatabaseFile(catalog, null);
            if (dir.exists()) {
                if (schema == null || schema.length() == 0)
                    schema = "%";
                ObjectArrayList files = new ObjectArrayList(10);
                ObjectArrayList schemas = new ObjectArrayList(10);
                collectTableNames(meta, files, schemas, null, dir, schema, meta.getEngineMode(), identifierQuote);
                for (int i = 0; i < files.size(); i++) {
                    String subschema = (String)schemas.get(i);
                    collectTablesOfTypes(list, meta, (DbFile)files.get(i), catalog, subschema, table, types, identifierQuote);
                }

            }
        }
        // Base-class view rows (code 71) are appended only when types is null or includes VIEW.
        // This test sits outside the exists() check, so these rows are added even when the catalog
        // location is missing.
        if (types == null || ArrayUtils.indexOf(types, "VIEW") >= 0)
            meta.collectRows(71, list, catalog, null, table, null, identifierQuote);
        return list;
    }

    /**
     * @see BaseMetaData#getTables
     */
    protected ObjectArrayList getTables(String catalog, String schema, String table, String[] types,
                                   String identifierQuote) throws SQLException {
        // Each getter here prepares its arguments the same way: normalizeName on every name
        // argument before any pattern matching. The scan follows, and then projectColumns or
        // mapColumns with an index array chosen for that result layout.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        int columns[] = {
                3, 1, 2
        };
        return projectColumns(findTables(this, catalog, schema, table, types, identifierQuote), columns, getIdentifierQuote());
    }

    /**
     * @see BaseMetaData#getColumns
     */
    protected ObjectArrayList getColumns(String catalog, String schema, String table, String column)
            throws SQLException {
        // Column rows come from collectColumns, which passes code 31 to the base-class collectRows
        // for each matching table. getEngineMode() and the connection info are handed along.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        int columns[] = {
                1, 2, 16
        };
        return projectColumns(collectColumns(this, catalog, schema, table, column, getEngineMode(),
                getConnectionInfo()), columns, getIdentifierQuote());
    }

    /**
     * @see BaseMetaData#getProcedureColumns
     */
    protected ObjectArrayList getProcedureColumns(String catalog, String schema, String procedure,
                                             String column) throws SQLException {
        // Procedure columns come from one resolved database file rather than a directory walk.
        // resolveTablePath builds the path from catalog and schema, so a directory connection with
        // both null throws here. collectTables then runs with code 32. The base class adds its own
        // rows only when the schema pattern accepts an empty string. mapColumns applies {2, 6} in
        // place, and the same list is returned.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        procedure = normalizeName(procedure);
        DbFile dir = resolveTablePath(this, catalog, schema);
        ObjectArrayList result = new ObjectArrayList(40);
        collectTables(32, result, this, dir, catalog, schema, procedure, column);
        if (matchesPattern("", schema))
            collectRows(32, result, catalog, schema, procedure, column);
        int columns[] = {
                2, 6
        };
        result.mapColumns(columns, getIdentifierQuote());
        return result;
    }

    /**
     * @see BaseMetaData#getTypeInfo
     */
    protected ObjectArrayList getTypeInfo() throws SQLException {
        // Returns a fixed list of twenty type rows in the order they are added; nothing is read
        // from the database. Each row follows the eighteen-column JDBC getTypeInfo layout:
        // TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS,
        // NULLABLE, CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE,
        // AUTO_INCREMENT, LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE, SQL_DATA_TYPE,
        // SQL_DATETIME_SUB and NUM_PREC_RADIX. A new type needs another 18-element array filled in
        // the same order.
        ObjectArrayList list = new ObjectArrayList(14);
        Object bitRow[] = new Object[18];
        list.add(bitRow);
        bitRow[0] = "BIT";
        bitRow[1] = new Short((short)Types.BIT);
        bitRow[2] = UnicodeUtil.toInteger(1);
        bitRow[3] = null;
        bitRow[4] = null;
        bitRow[5] = null;
        // NULLABLE is 1, DatabaseMetaData.typeNullable, in every row of this list.
        bitRow[6] = UnicodeUtil.toInteger(1);
        bitRow[7] = Boolean.FALSE;
        // BIT and BOOLEAN both report precision 1, no literal quoting and typePredBasic. They
        // differ only in name, DATA_TYPE and local name.
        bitRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        bitRow[9] = null;
        bitRow[10] = Boolean.FALSE;
        bitRow[11] = null;
        bitRow[12] = "Bit";
        bitRow[13] = new Short((short)0);
        bitRow[14] = new Short((short)0);
        bitRow[15] = null;
        bitRow[16] = null;
        bitRow[17] = null;
        Object booleanRow[] = new Object[18];
        list.add(booleanRow);
        booleanRow[0] = "BOOLEAN";
        booleanRow[1] = new Short((short)Types.BOOLEAN);
        booleanRow[2] = UnicodeUtil.toInteger(1);
        booleanRow[3] = null;
        booleanRow[4] = null;
        booleanRow[5] = null;
        booleanRow[6] = UnicodeUtil.toInteger(1);
        booleanRow[7] = Boolean.FALSE;
        booleanRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        booleanRow[9] = null;
        booleanRow[10] = Boolean.FALSE;
        booleanRow[11] = null;
        booleanRow[12] = "Boolean";
        booleanRow[13] = new Short((short)0);
        booleanRow[14] = new Short((short)0);
        booleanRow[15] = null;
        booleanRow[16] = null;
        booleanRow[17] = null;
        Object blobRow[] = new Object[18];
        list.add(blobRow);
        blobRow[0] = "BLOB";
        blobRow[1] = new Short((short)Types.BLOB);
        // Integer.MAX_VALUE, 2147483647, is the precision given to each unbounded type: BLOB,
        // JAVA_OBJECT, CLOB, LONGVARCHAR and LONGVARBINARY.
        blobRow[2] = UnicodeUtil.toInteger(2147483647);
        blobRow[3] = null;
        blobRow[4] = null;
        blobRow[5] = null;
        blobRow[6] = UnicodeUtil.toInteger(1);
        blobRow[7] = Boolean.TRUE;
        // BLOB, JAVA_OBJECT and LONGVARBINARY are typePredNone, which in JDBC terms means they
        // cannot be used in a WHERE clause. CLOB and LONGVARCHAR below are typeSearchable.
        blobRow[8] = new Short((short)DatabaseMetaData.typePredNone);
        blobRow[9] = null;
        blobRow[10] = Boolean.FALSE;
        blobRow[11] = null;
        blobRow[12] = "Blob";
        blobRow[13] = null;
        blobRow[14] = null;
        blobRow[15] = null;
        blobRow[16] = null;
        blobRow[17] = null;
        Object javaObjectRow[] = new Object[18];
        list.add(javaObjectRow);
        javaObjectRow[0] = "JAVA_OBJECT";
        javaObjectRow[1] = new Short((short)Types.JAVA_OBJECT);
        javaObjectRow[2] = UnicodeUtil.toInteger(2147483647);
        javaObjectRow[3] = null;
        javaObjectRow[4] = null;
        javaObjectRow[5] = null;
        javaObjectRow[6] = UnicodeUtil.toInteger(1);
        javaObjectRow[7] = Boolean.TRUE;
        javaObjectRow[8] = new Short((short)DatabaseMetaData.typePredNone);
        javaObjectRow[9] = null;
        javaObjectRow[10] = Boolean.FALSE;
        javaObjectRow[11] = null;
        javaObjectRow[12] = "JAVA_OBJECT";
        javaObjectRow[13] = null;
        javaObjectRow[14] = null;
        javaObjectRow[15] = null;
        javaObjectRow[16] = null;
        javaObjectRow[17] = null;
        Object[] clobRow = new Object[18];
        list.add(clobRow);
        clobRow[0] = "CLOB";
        clobRow[1] = new Short((short)Types.CLOB);
        clobRow[2] = UnicodeUtil.toInteger(2147483647);
        // Character and short binary types use single quotes as literal prefix and suffix, while
        // DATE and TIMESTAMP further down use braces, { and }.
        clobRow[3] = "'";
        clobRow[4] = "'";
        clobRow[5] = null;
        clobRow[6] = UnicodeUtil.toInteger(1);
        clobRow[7] = Boolean.TRUE;
        clobRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        clobRow[9] = null;
        clobRow[10] = Boolean.FALSE;
        clobRow[11] = null;
        clobRow[12] = "Clob";
        clobRow[13] = null;
        clobRow[14] = null;
        clobRow[15] = null;
        clobRow[16] = null;
        clobRow[17] = null;
        Object[] longVarcharRow = new Object[18];
        list.add(longVarcharRow);
        longVarcharRow[0] = "LONGVARCHAR";
        longVarcharRow[1] = new Short((short)Types.LONGVARCHAR);
        longVarcharRow[2] = UnicodeUtil.toInteger(2147483647);
        longVarcharRow[3] = "'";
        longVarcharRow[4] = "'";
        longVarcharRow[5] = null;
        longVarcharRow[6] = UnicodeUtil.toInteger(1);
        longVarcharRow[7] = Boolean.TRUE;
        longVarcharRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        longVarcharRow[9] = null;
        longVarcharRow[10] = Boolean.FALSE;
        longVarcharRow[11] = null;
        longVarcharRow[12] = "LONGVARCHAR";
        longVarcharRow[13] = null;
        longVarcharRow[14] = null;
        longVarcharRow[15] = null;
        longVarcharRow[16] = null;
        longVarcharRow[17] = null;
        Object[] charRow = new Object[18];
        list.add(charRow);
        charRow[0] = "CHAR";
        charRow[1] = new Short((short)Types.CHAR);
        charRow[2] = UnicodeUtil.toInteger(254);
        charRow[3] = "'";
        charRow[4] = "'";
        // The CREATE_PARAMS text tells a client that the type takes a length when declared. CHAR
        // and VARCHAR share a maximum of 254 and the same description.
        charRow[5] = "max length";
        charRow[6] = UnicodeUtil.toInteger(1);
        charRow[7] = Boolean.TRUE;
        charRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        charRow[9] = null;
        charRow[10] = Boolean.FALSE;
        charRow[11] = null;
        charRow[12] = "Character column with width n";
        charRow[13] = null;
        charRow[14] = null;
        charRow[15] = null;
        charRow[16] = null;
        charRow[17] = null;
        Object[] varcharRow = new Object[18];
        list.add(varcharRow);
        varcharRow[0] = "VARCHAR";
        varcharRow[1] = new Short((short)Types.VARCHAR);
        varcharRow[2] = UnicodeUtil.toInteger(254);
        varcharRow[3] = "'";
        varcharRow[4] = "'";
        varcharRow[5] = "max length";
        varcharRow[6] = UnicodeUtil.toInteger(1);
        varcharRow[7] = Boolean.TRUE;
        varcharRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        varcharRow[9] = null;
        varcharRow[10] = Boolean.FALSE;
        varcharRow[11] = null;
        varcharRow[12] = "Character column with width n";
        varcharRow[13] = null;
        varcharRow[14] = null;
        varcharRow[15] = null;
        varcharRow[16] = null;
        varcharRow[17] = null;
        Object[] floatRow = new Object[18];
        list.add(floatRow);
        floatRow[0] = "FLOAT";
        // FLOAT is reported with DATA_TYPE Types.DOUBLE and precision 15. No row in this list
        // carries Types.FLOAT, so a client searching by that code finds nothing.
        floatRow[1] = new Short((short)Types.DOUBLE);
        floatRow[2] = UnicodeUtil.toInteger(15);
        floatRow[3] = null;
        floatRow[4] = null;
        floatRow[5] = null;
        floatRow[6] = UnicodeUtil.toInteger(1);
        floatRow[7] = Boolean.FALSE;
        floatRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        floatRow[9] = Boolean.FALSE;
        floatRow[10] = Boolean.FALSE;
        floatRow[11] = Boolean.FALSE;
        floatRow[12] = "Double";
        floatRow[13] = null;
        floatRow[14] = null;
        floatRow[15] = null;
        floatRow[16] = null;
        floatRow[17] = null;
        Object[] numericRow = new Object[18];
        list.add(numericRow);
        numericRow[0] = "NUMERIC";
        numericRow[1] = new Short((short)Types.NUMERIC);
        numericRow[2] = UnicodeUtil.toInteger(18);
        numericRow[3] = null;
        numericRow[4] = null;
        // NUMERIC and DECIMAL take precision and scale, with precision up to 18 and a scale range
        // of 0 to 18 in MINIMUM_SCALE and MAXIMUM_SCALE.
        numericRow[5] = "precision,scale";
        numericRow[6] = UnicodeUtil.toInteger(1);
        numericRow[7] = Boolean.FALSE;
        numericRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        numericRow[9] = Boolean.FALSE;
        numericRow[10] = Boolean.FALSE;
        numericRow[11] = Boolean.FALSE;
        numericRow[12] = "Numeric column of width n with d decimal places";
        numericRow[13] = new Short((short)0);
        numericRow[14] = new Short((short)18);
        numericRow[15] = null;
        numericRow[16] = null;
        numericRow[17] = null;
        Object decimalRow[] = new Object[18];
        list.add(decimalRow);
        decimalRow[0] = "DECIMAL";
        decimalRow[1] = new Short((short)Types.DECIMAL);
        decimalRow[2] = UnicodeUtil.toInteger(18);
        decimalRow[3] = null;
        decimalRow[4] = null;
        decimalRow[5] = "precision,scale";
        decimalRow[6] = UnicodeUtil.toInteger(1);
        decimalRow[7] = Boolean.FALSE;
        decimalRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        decimalRow[9] = Boolean.FALSE;
        decimalRow[10] = Boolean.FALSE;
        decimalRow[11] = Boolean.FALSE;
        decimalRow[12] = "Floating numeric column of  width n with d decimal places";
        decimalRow[13] = new Short((short)0);
        decimalRow[14] = new Short((short)18);
        decimalRow[15] = null;
        decimalRow[16] = null;
        decimalRow[17] = null;
        Object currencyRow[] = new Object[18];
        list.add(currencyRow);
        currencyRow[0] = "OTHER (Currency)";
        // DATA_TYPE here is the literal 1112, which is not one of the named java.sql.Types
        // constants.
        currencyRow[1] = new Short((short)1112);
        currencyRow[2] = UnicodeUtil.toInteger(15);
        currencyRow[3] = null;
        currencyRow[4] = null;
        currencyRow[5] = null;
        currencyRow[6] = UnicodeUtil.toInteger(1);
        currencyRow[7] = Boolean.FALSE;
        currencyRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        currencyRow[9] = Boolean.FALSE;
        // FIXED_PREC_SCALE is TRUE, with scale fixed at 4, only for this row and the OLE row at
        // the end. Every other numeric row reports FALSE.
        currencyRow[10] = Boolean.TRUE;
        currencyRow[11] = Boolean.FALSE;
        currencyRow[12] = "Currency";
        currencyRow[13] = new Short((short)4);
        currencyRow[14] = new Short((short)4);
        currencyRow[15] = null;
        currencyRow[16] = null;
        currencyRow[17] = null;
        Object integerRow[] = new Object[18];
        list.add(integerRow);
        integerRow[0] = "INTEGER";
        integerRow[1] = new Short((short)Types.INTEGER);
        // INTEGER and SMALLINT both report precision 10 and a scale range of 0 to 0.
        integerRow[2] = UnicodeUtil.toInteger(10);
        integerRow[3] = null;
        integerRow[4] = null;
        integerRow[5] = null;
        integerRow[6] = UnicodeUtil.toInteger(1);
        integerRow[7] = Boolean.FALSE;
        integerRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        integerRow[9] = Boolean.FALSE;
        integerRow[10] = Boolean.FALSE;
        integerRow[11] = Boolean.FALSE;
        integerRow[12] = "Integer";
        integerRow[13] = new Short((short)0);
        integerRow[14] = new Short((short)0);
        integerRow[15] = null;
        integerRow[16] = null;
        integerRow[17] = null;
        Object smallintRow[] = new Object[18];
        list.add(smallintRow);
        smallintRow[0] = "SMALLINT";
        smallintRow[1] = new Short((short)Types.SMALLINT);
        smallintRow[2] = UnicodeUtil.toInteger(10);
        smallintRow[3] = null;
        smallintRow[4] = null;
        smallintRow[5] = null;
        smallintRow[6] = UnicodeUtil.toInteger(1);
        smallintRow[7] = Boolean.FALSE;
        smallintRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        smallintRow[9] = Boolean.FALSE;
        smallintRow[10] = Boolean.FALSE;
        smallintRow[11] = Boolean.FALSE;
        smallintRow[12] = "SMALLINT";
        smallintRow[13] = new Short((short)0);
        smallintRow[14] = new Short((short)0);
        smallintRow[15] = null;
        smallintRow[16] = null;
        smallintRow[17] = null;
        Object dateRow[] = new Object[18];
        list.add(dateRow);
        dateRow[0] = "DATE";
        dateRow[1] = new Short((short)Types.DATE);
        dateRow[2] = UnicodeUtil.toInteger(10);
        dateRow[3] = "{";
        dateRow[4] = "}";
        dateRow[5] = null;
        dateRow[6] = UnicodeUtil.toInteger(1);
        dateRow[7] = Boolean.FALSE;
        dateRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        dateRow[9] = null;
        dateRow[10] = Boolean.FALSE;
        dateRow[11] = null;
        dateRow[12] = "Date";
        dateRow[13] = null;
        dateRow[14] = null;
        dateRow[15] = null;
        dateRow[16] = null;
        dateRow[17] = null;
        Object timestampRow[] = new Object[18];
        list.add(timestampRow);
        timestampRow[0] = "TIMESTAMP";
        timestampRow[1] = new Short((short)Types.TIMESTAMP);
        // TIMESTAMP reports precision 19 against DATE's 10. Only TIMESTAMP fills MINIMUM_SCALE and
        // MAXIMUM_SCALE, both 0; DATE leaves them null.
        timestampRow[2] = UnicodeUtil.toInteger(19);
        timestampRow[3] = "{";
        timestampRow[4] = "}";
        timestampRow[5] = null;
        timestampRow[6] = UnicodeUtil.toInteger(1);
        timestampRow[7] = Boolean.FALSE;
        timestampRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        timestampRow[9] = null;
        timestampRow[10] = Boolean.FALSE;
        timestampRow[11] = null;
        timestampRow[12] = "Timestamp";
        timestampRow[13] = new Short((short)0);
        timestampRow[14] = new Short((short)0);
        timestampRow[15] = null;
        timestampRow[16] = null;
        timestampRow[17] = null;
        Object longVarbinaryRow[] = new Object[18];
        list.add(longVarbinaryRow);
        longVarbinaryRow[0] = "LONGVARBINARY";
        longVarbinaryRow[1] = new Short((short)Types.LONGVARBINARY);
        longVarbinaryRow[2] = UnicodeUtil.toInteger(2147483647);
        longVarbinaryRow[3] = null;
        longVarbinaryRow[4] = null;
        longVarbinaryRow[5] = null;
        longVarbinaryRow[6] = UnicodeUtil.toInteger(1);
        longVarbinaryRow[7] = Boolean.TRUE;
        longVarbinaryRow[8] = new Short((short)DatabaseMetaData.typePredNone);
        longVarbinaryRow[9] = null;
        longVarbinaryRow[10] = Boolean.FALSE;
        longVarbinaryRow[11] = null;
        longVarbinaryRow[12] = "Binary Large Object";
        longVarbinaryRow[13] = null;
        longVarbinaryRow[14] = null;
        longVarbinaryRow[15] = null;
        longVarbinaryRow[16] = null;
        longVarbinaryRow[17] = null;
        Object varbinaryRow[] = new Object[18];
        list.add(varbinaryRow);
        varbinaryRow[0] = "VARBINARY";
        varbinaryRow[1] = new Short((short)Types.VARBINARY);
        // VARBINARY and BINARY carry the CREATE_PARAMS text prefer length and a precision of 254.
        // Unlike the large binary types, they are quoted with single quotes and marked searchable.
        varbinaryRow[2] = UnicodeUtil.toInteger(254);
        varbinaryRow[3] = "'";
        varbinaryRow[4] = "'";
        varbinaryRow[5] = "prefer length";
        varbinaryRow[6] = UnicodeUtil.toInteger(1);
        varbinaryRow[7] = Boolean.TRUE;
        varbinaryRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        varbinaryRow[9] = null;
        varbinaryRow[10] = Boolean.FALSE;
        varbinaryRow[11] = null;
        varbinaryRow[12] = "Binary column of width n";
        varbinaryRow[13] = null;
        varbinaryRow[14] = null;
        varbinaryRow[15] = null;
        varbinaryRow[16] = null;
        varbinaryRow[17] = null;
        Object binaryRow[] = new Object[18];
        list.add(binaryRow);
        binaryRow[0] = "BINARY";
        binaryRow[1] = new Short((short)Types.BINARY);
        binaryRow[2] = UnicodeUtil.toInteger(254);
        binaryRow[3] = "'";
        binaryRow[4] = "'";
        binaryRow[5] = "prefer length";
        binaryRow[6] = UnicodeUtil.toInteger(1);
        binaryRow[7] = Boolean.TRUE;
        binaryRow[8] = new Short((short)DatabaseMetaData.typeSearchable);
        binaryRow[9] = null;
        binaryRow[10] = Boolean.FALSE;
        binaryRow[11] = null;
        binaryRow[12] = "Binary column of width n";
        binaryRow[13] = null;
        binaryRow[14] = null;
        binaryRow[15] = null;
        binaryRow[16] = null;
        binaryRow[17] = null;
        Object oleRow[] = new Object[18];
        list.add(oleRow);
        oleRow[0] = "OTHER (OLE,n)";
        // The OLE row copies the currency row's numeric settings, with precision 15 and scale 4 to
        // 4. It uses the literal DATA_TYPE 1114, likewise outside the named java.sql.Types
        // constants.
        oleRow[1] = new Short((short)1114);
        oleRow[2] = UnicodeUtil.toInteger(15);
        oleRow[3] = null;
        oleRow[4] = null;
        oleRow[5] = null;
        oleRow[6] = UnicodeUtil.toInteger(1);
        oleRow[7] = Boolean.FALSE;
        oleRow[8] = new Short((short)DatabaseMetaData.typePredBasic);
        oleRow[9] = Boolean.FALSE;
        oleRow[10] = Boolean.TRUE;
        oleRow[11] = Boolean.FALSE;
        oleRow[12] = "OLE";
        oleRow[13] = new Short((short)4);
        oleRow[14] = new Short((short)4);
        oleRow[15] = null;
        oleRow[16] = null;
        oleRow[17] = null;
        return list;
    }

    /**
     * Entry types requested by collectTables: all four, so the column scan covers system and
     * linked tables as well as ordinary tables and views. getTableTypes uses only the array's
     * length.
     */
    private final static String TABLE_TYPES[] = {
            "TABLE", "SYSTEM TABLE", "VIEW", "LINKED TABLE"
    };

    /**
     * @see BaseMetaData#getTableTypes
     */
    protected ObjectArrayList getTableTypes() throws SQLException {
        // Each single-column row holds a name from AccessPage.objectTypeName, for the codes 1, 3,
        // 6 and 5 in that order. The initial capacity comes from TABLE_TYPES.length.
        ObjectArrayList list = new ObjectArrayList(TABLE_TYPES.length);
        list.add(new Object[] {
                AccessPage.objectTypeName(1)
        });
        list.add(new Object[] {
                AccessPage.objectTypeName(3)
        });
        list.add(new Object[] {
                AccessPage.objectTypeName(6)
        });
        list.add(new Object[] {
                AccessPage.objectTypeName(5)
        });
        return list;
    }

    /**
     * @see BaseMetaData#getIndexInfo
     */
    protected ObjectArrayList getIndexInfo(String catalog, String schema, String table, boolean unique,
                                      boolean approximate) throws SQLException {
        // Opens one resolved file for the whole call and asks the base-class collectRows for index
        // rows, with code 51 and the unique flag. The first three columns of each row are then
        // overwritten with the caller's normalized catalog, schema and table, so the rows echo the
        // arguments as given, even a null schema. mapColumns with {3, 6, 5, 7} edits the list in
        // place. closeHandle runs in finally whether or not collection throws.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        AccessDatabase2 db = null;
        try {
            DbFile dir = resolveTablePath(this, catalog, schema);
            db = openHandle(this, dir);
            ObjectArrayList list = collectRows(51, unique, this, dir, catalog, schema, table);
            for (int i = 0; i < list.size(); i++) {
                Object row[] = (Object[])list.get(i);
                row[0] = catalog;
                row[1] = schema;
                row[2] = table;
            }

            int columns[] = {
                    3, 6, 5, 7
            };
            list.mapColumns(columns, getIdentifierQuote());
            return list;
        } finally {
            closeHandle(this, db);
        }
    }

    /**
     * @see BaseMetaData#getSuperTables
     */
    protected ObjectArrayList getSuperTables(String catalog, String schema, String table)
            throws SQLException {
        // Always an empty list; getSuperTypes, getCrossReference and getColumnPrivileges behave
        // the same way.
        return new ObjectArrayList(0);
    }

    /**
     * @see BaseMetaData#getBestRowIdentifier
     */
    protected ObjectArrayList getBestRowIdentifier(String catalog, String schema, String table, int scope,
                                              boolean nullable) throws SQLException {
        // The version columns decide the result. With none, a single row from getRowIdFallback is
        // used when one exists. With one or two, each is kept; with more than two, only a column
        // named _rowid_ survives. Three version columns including _rowid_ give one row with
        // bestRowTemporary and bestRowPseudo. Two ordinary columns give two rows with
        // bestRowTransaction and bestRowNotPseudo.
        ObjectArrayList list = getVersionColumns(catalog, schema, table);
        ObjectArrayList result = new ObjectArrayList();
        if (list.size() == 0) {
            Object row[] = getRowIdFallback(catalog, schema, table);
            if (row != null)
                result.add(row);
        } else {
            for (int i = 0; i < list.size(); i++) {
                Object column[] = (Object[])list.get(i);
                if (list.size() > 2 && !"_rowid_".equals(column[3]))
                    continue;
                // Rows follow the eight-column JDBC getBestRowIdentifier layout, and slots 2 to 6
                // are filled from getColumns below. Index 3 of each version-column row is taken as
                // the column name.
                Object row[] = new Object[8];
                row[1] = column[3];
                if ("_rowid_".equals(row[1])) {
                    row[0] = new Short((short)DatabaseMetaData.bestRowTemporary);
                    row[7] = new Short((short)DatabaseMetaData.bestRowPseudo);
                } else {
                    row[0] = new Short((short)DatabaseMetaData.bestRowTransaction);
                    row[7] = new Short((short)DatabaseMetaData.bestRowNotPseudo);
                }
                // The name is looked up through getColumns, and the row is added only when exactly
                // one column row comes back; none or several drop it. Indexes 4 to 8 of that row
                // sit at the JDBC getColumns positions DATA_TYPE, TYPE_NAME, COLUMN_SIZE,
                // BUFFER_LENGTH and DECIMAL_DIGITS.
                ObjectArrayList list2 = getColumns(catalog, schema, table, (String)row[1]);
                if (list2.size() == 1) {
                    Object columnInfo[] = (Object[])list2.get(0);
                    row[2] = columnInfo[4];
                    row[3] = columnInfo[5];
                    row[4] = columnInfo[6];
                    row[5] = columnInfo[7];
                    row[6] = columnInfo[8];
                    result.add(row);
                }
            }

        }
        return result;
    }

    /**
     * @see BaseMetaData#getVersionColumns
     */
    protected ObjectArrayList getVersionColumns(String catalog, String schema, String table)
            throws SQLException {
        // Same open, collect and overwrite steps as getIndexInfo, here with code 52, the flag true
        // and the index array {3} for mapColumns. getBestRowIdentifier builds on this list and
        // reads the column name at index 3.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        AccessDatabase2 db = null;
        try {
            DbFile dir = resolveTablePath(this, catalog, schema);
            db = openHandle(this, dir);
            ObjectArrayList list = collectRows(52, true, this, dir, catalog, schema, table);
            for (int i = 0; i < list.size(); i++) {
                Object row[] = (Object[])list.get(i);
                row[0] = catalog;
                row[1] = schema;
                row[2] = table;
            }

            int columns[] = {
                    3
            };
            list.mapColumns(columns, getIdentifierQuote());
            return list;
        } finally {
            closeHandle(this, db);
        }
    }

    /**
     * @see BaseMetaData#getSuperTypes
     */
    protected ObjectArrayList getSuperTypes(String catalog, String schema, String table)
            throws SQLException {
        return new ObjectArrayList(0);
    }

    /**
     * @see BaseMetaData#getPrimaryKeys
     */
    protected ObjectArrayList getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException {
        // Rows come from AccessDatabase2.listRelationshipsFrom on the single resolved file, and
        // {0, 1, 2, 8} is handed to mapColumns. The handle is passed to closeHandle in finally,
        // including when the relationship lookup throws.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        AccessDatabase2 db = null;
        try {
            DbFile dir = resolveTablePath(this, catalog, schema);
            db = openHandle(this, dir);
            ObjectArrayList list = AccessDatabase2.listRelationshipsFrom(catalog, schema, table, db, getConnectionInfo());
            int columns[] = {
                    0, 1, 2, 8
            };
            list.mapColumns(columns, getIdentifierQuote());
            return list;
        } finally {
            closeHandle(this, db);
        }
    }

    /**
     * @see BaseMetaData#getImportedKeys
     */
    protected ObjectArrayList getImportedKeys(String catalog, String schema, String table)
            throws SQLException {
        // Mirrors getPrimaryKeys, but reads AccessDatabase2.listRelationshipsTo and hands {4, 5,
        // 6, 8} to mapColumns.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        AccessDatabase2 db = null;
        try {
            DbFile dir = resolveTablePath(this, catalog, schema);
            db = openHandle(this, dir);
            ObjectArrayList list = AccessDatabase2.listRelationshipsTo(catalog, schema, table, db, getConnectionInfo());
            int columns[] = {
                    4, 5, 6, 8
            };
            list.mapColumns(columns, getIdentifierQuote());
            return list;
        } finally {
            closeHandle(this, db);
        }
    }

    /**
     * @see BaseMetaData#getCrossReference
     */
    protected ObjectArrayList getCrossReference(String primaryCatalog, String primarySchema,
                                           String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException {
        return new ObjectArrayList(0);
    }

    /**
     * @see BaseMetaData#getColumnPrivileges
     */
    protected ObjectArrayList getColumnPrivileges(String catalog, String schema, String table,
                                             int[] types) throws SQLException {
        return new ObjectArrayList(0);
    }

    /**
     * @see BaseMetaData#getTablePrivileges
     */
    protected ObjectArrayList getTablePrivileges(String catalog, String schema, String table)
            throws SQLException {
        // Rows are built by findProcedures, the same scan that lists procedure entries, with the
        // table pattern defaulting to %. projectColumns then receives {1, 2}.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        if (table == null || table.length() == 0)
            table = "%";
        int columns[] = {
                1, 2
        };
        return projectColumns(findProcedures(this, catalog, schema, table, getIdentifierQuote()), columns, getIdentifierQuote());
    }

    /**
     * Entry type list for the procedure lookups in collectProcedures, getProcedure and
     * collectProcedureRows.
     */
    protected final static String PROCEDURE_TYPES[] = {
            "PROCEDURE"
    };

    /**
     * Returns an empty list at once when the catalog location does not exist. Otherwise it walks
     * the location with collectTableNames, as findTables does, and lets collectProcedures scan
     * each file with its schema label.
     */
    private final static ObjectArrayList findProcedures(AccessMetaData meta, String catalog,
                                               String schema, String table, String identifierQuote) throws SQLException {
        DbFile dir = meta.openDatabaseFile(catalog, null);
        if (!dir.exists())
            return new ObjectArrayList(0);
        ObjectArrayList list = new ObjectArrayList(40);
        if (schema == null || schema.length() == 0)
            schema = "%";
        ObjectArrayList files = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        collectTableNames(meta, files, schemas, null, dir, schema, meta.getEngineMode(), identifierQuote);
        for (int i = 0; i < files.size(); i++) {
            String subschema = (String)schemas.get(i);
            collectProcedures(list, meta, (DbFile)files.get(i), catalog, subschema, table, identifierQuote);
        }

        return list;
    }

    /**
     * Builds one eight-column row for each procedure entry whose name matches the pattern and that
     * opens as a ProcedureInfo. Index 3 holds getKind(), index 4 holds 0, and index 5 holds 1 for
     * a view, else 0. Indexes 6 and 7 sit at the JDBC getProcedures REMARKS and PROCEDURE_TYPE
     * positions: the definition, then procedureReturnsResult for a view or procedureNoResult
     * otherwise. Entries that throw or open as something else are skipped silently.
     */
    private final static void collectProcedures(ObjectArrayList list, AccessMetaData meta, DbFile dir,
                                                String catalog, String schema, String table, String identifierQuote)
            throws SQLException {
        TableDef[] tables = fetchTableEntries(meta, dir, PROCEDURE_TYPES);
        if (tables == null)
            return;
        for (int i = 0; i < tables.length; i++) {
            String procedure = tables[i].getName(identifierQuote);
            if (!matchesPattern(procedure, table))
                continue;
            try {
                DbFile procedureDir = resolveTablePath(meta, catalog, schema);
                Object obj = TableAccess.openTable(meta.getConnectionInfo().lockType, procedureDir, procedure, 6, meta.getConnectionInfo());
                if (!(obj instanceof ProcedureInfo))
                    continue;
                ProcedureInfo proc = (ProcedureInfo)obj;
                int returnColumn = proc.getKind();
                Object[] row = new Object[8];
                row[0] = catalog;
                row[1] = schema;
                row[2] = procedure;
                row[3] = new Short((short)returnColumn);
                row[4] = new Short((short)0);
                row[5] = new Short((short)(proc.isView() ? 1 : 0));
                row[6] = proc.definition;
                row[7] = new Short((short)(proc.isView() ? DatabaseMetaData.procedureReturnsResult : DatabaseMetaData.procedureNoResult));
                list.add(row);
            } catch (SQLException e) {
            }
        }

    }

    /**
     * @see BaseMetaData#getProcedure
     */
    protected ProcedureInfo getProcedure(String catalog, String schema, String table)
            throws SQLException {
        // Looks for an entry named exactly like table, ignoring case and without pattern matching.
        // The first such entry decides: a ProcedureInfo is returned, while any other object, or an
        // SQLException from opening, breaks out to the base-class lookup. A missing catalog
        // location or a null entry list also falls through to super.getProcedure.
        DbFile dir = openDatabaseFile(catalog, null);
        if (dir.exists()) {
            TableDef tables[] = fetchTableEntries(this, dir, PROCEDURE_TYPES);
            if (tables != null) {
                for (int i = 0; i < tables.length; i++) {
                    String procedure = tables[i].getName(getIdentifierQuote());
                    if (!procedure.equalsIgnoreCase(table))
                        continue;
                    try {
                        DbFile procedureDir = resolveTablePath(this, catalog, schema);
                        Object obj = TableAccess.openTable(getConnectionInfo().lockType, procedureDir, procedure, 6, getConnectionInfo());
                        if (!(obj instanceof ProcedureInfo))
                            break;
                        return (ProcedureInfo)obj;
                    } catch (SQLException e) {
                        break;
                    }
                }

            }
        }
        return super.getProcedure(catalog, schema, table);
    }

    /**
     * @see BaseMetaData#getColumnsFiltered
     */
    protected ObjectArrayList getColumnsFiltered(String catalog, String schema, String table,
                                            String column) throws SQLException {
        // Unlike getColumns, the column name is normalized as well, and the rows come from
        // procedure entries through collectColumnRows rather than from tables.
        catalog = normalizeName(catalog);
        schema = normalizeName(schema);
        table = normalizeName(table);
        column = normalizeName(column);
        int columns[] = {
                1, 2
        };
        return projectColumns(collectColumnRows(this, catalog, schema, table, column, getEngineMode(),
                getConnectionInfo()), columns, getIdentifierQuote());
    }

    /**
     * Same walk as collectColumns, but collectProcedureRows scans each file, and no base-class
     * rows are appended afterward.
     */
    private final static ObjectArrayList collectColumnRows(AccessMetaData meta, String catalog, String schema,
                                                      String table, String column, int version, ConnectionInfo info) throws SQLException {
        if (table == null || table.length() == 0)
            table = "%";
        DbFile dir = meta.openDatabaseFile(catalog, null);
        ObjectArrayList result = new ObjectArrayList(40);
        if (schema == null || schema.length() == 0)
            schema = "%";
        ObjectArrayList files = new ObjectArrayList(10);
        ObjectArrayList schemas = new ObjectArrayList(10);
        collectTableNames(meta, files, schemas, null, dir, schema, info.lockType, info.identifierQuote);
        for (int i = 0; i < files.size(); i++)
            collectProcedureRows(result, meta, (DbFile)files.get(i), catalog, (String)schemas.get(i), table, column);

        return result;
    }

    /**
     * For each procedure entry that matches the pattern and opens as a ProcedureInfo, that object
     * appends its own column rows through collectProcedureColumns. Entries whose opening throws an
     * SQLException are skipped.
     */
    private final static void collectProcedureRows(ObjectArrayList list, AccessMetaData meta, DbFile dir, String catalog,
                                                   String schema, String table, String columnPattern) throws SQLException {
        TableDef[] tables = fetchTableEntries(meta, dir, PROCEDURE_TYPES);
        if (tables == null)
            return;
        for (int i = 0; i < tables.length; i++) {
            String procedure = tables[i].getName(meta.getIdentifierQuote());
            if (!matchesPattern(procedure, table))
                continue;
            try {
                DbFile procedureDir = resolveTablePath(meta, catalog, schema);
                Object obj = TableAccess.openTable(meta.getConnectionInfo().lockType, procedureDir, procedure, 6, meta.getConnectionInfo());
                if (!(obj instanceof ProcedureInfo))
                    continue;
                ((ProcedureInfo)obj).collectProcedureColumns(meta, list, catalog, schema, procedure, columnPattern);
            } catch (SQLException e) {
            }
        }

    }

    /**
     * Opens the file, lists entries of the given types with the connection's identifier quote, and
     * passes the handle to closeHandle in finally before the array is returned. Callers treat a
     * null result as no entries.
     */
    private static TableDef[] fetchTableEntries(AccessMetaData info, DbFile dir,
                                             String types[]) throws SQLException {
        AccessDatabase2 db = null;
        try {
            db = openHandle(info, dir);
            return db.findTables(types, info.getIdentifierQuote());
        } finally {
            closeHandle(info, db);
        }
    }

    /**
     * The metadata paths and the table-level create calls open with the shared static lockMode.
     * compactDatabase and dropDatabase call openHandleWithMode with 1 instead.
     */
    private static AccessDatabase2 openHandle(AccessMetaData meta, DbFile dir) throws SQLException {
        return openHandleWithMode(meta, dir, lockMode);
    }

    /**
     * AccessDatabase2.open receives the engine mode, not info.lockType, together with the
     * requested lock mode and the connection info.
     */
    private static AccessDatabase2 openHandleWithMode(AccessMetaData meta, DbFile dir, int lockMode) throws SQLException {
        AccessDatabase2 db = null;
        AccessDatabase2 access = AccessDatabase2.open(meta.getEngineMode(), dir, lockMode, meta.getConnectionInfo());
        return access;
    }

    /**
     * Ends each openHandle use by calling setLock on the handle, through setHandleLock, with the
     * static lockMode and the connection's lockTimeout. A null handle is ignored, so each finally
     * block can call this even when openHandle threw and db is still null.
     */
    private static void closeHandle(AccessMetaData meta, AccessDatabase2 access) throws SQLException {
        setHandleLock(access, AccessMetaData.lockMode, meta.getConnectionInfo().lockTimeout);
    }

    private final static void setHandleLock(AccessDatabase2 access, int lockMode, int timeout) throws SQLException {
        if (access != null)
            access.setLock(lockMode, timeout);
    }

    /**
     * When a schema is present and the object name equals one of the extensions, schema and name
     * are joined with a dot and the catalog is dropped; schema sales with name mdb becomes name
     * sales.mdb. buildDatabaseFile then locates the file, and it must pass isValidDatabase, or an
     * SQLException reports that the database doesn't exist.
     */
    protected DbFile resolveDatabase(ObjectName objectName) throws SQLException {
        if (objectName.getSchemaName() != null && ArrayUtils.indexOf(extensions, objectName.getName()) >= 0) {
            objectName.setName(new StringBuffer().append(objectName.getSchemaName()).append(".").
                    append(objectName.getName()).toString());
            objectName.setCatalogName(null);
        }
        DbFile file = buildDatabaseFile(objectName);
        if (!file.isValidDatabase())
            throw SQLState.SQLException((new StringBuffer()).append("Database ").append(file).append(" doesn't exist.").
                    toString(), 212992);
        return file;
    }

    /**
     * Builds a slash-separated path from catalog and schema, catalog first, and drops the trailing
     * slash. (data, sales) gives data/sales, (null, sales) gives sales, and (null, null) gives an
     * empty path.
     */
    protected static DbFile resolveTablePath(AccessMetaData info, String catalog,
                                             String schema) throws SQLException {
        StringBuffer buffer = new StringBuffer(64);
        if (catalog != null) {
            buffer.append(catalog);
            buffer.append('/');
        }
        if (schema != null) {
            buffer.append(schema);
            buffer.append('/');
        }
        if (buffer.length() > 0)
            buffer.setLength(buffer.length() - 1);
        String path = buffer.toString();
        DbFile dir = info.getConnectionInfo().databaseFile;
        // With an empty path, a directory connection has no file to pick and throws. Any other
        // connection returns its databaseFile unchanged.
        if (path.length() == 0) {
            if (dir.isDirectory())
                throw SQLState.SQLException((new StringBuffer()).append("Please use \"databasename\".\"tablename\" to assign the operating table").
                        toString(), 249856);
        } else if (dir.isFile()) {
            // On a single-file connection, a non-empty path must equal the file's full path or its
            // bare name, ignoring case, and the connection file itself is returned. Any other path
            // throws.
            if (!path.equalsIgnoreCase(dir.getPath()) && !path.equalsIgnoreCase(dir.getName()))
                throw SQLState
                        .SQLException((new StringBuffer()).append("Please assign the operating table name directly").
                                toString(), 249856);
        } else {
            // On a directory connection, a path with a dot after its first character is first
            // resolved as given. If that names a file, it is used as is and the extension loop is
            // skipped.
            DbFile subdir = dir;
            boolean extensionKnown = true;
            if (path.indexOf('.') > 0) {
                dir = subdir.resolveWithExtension(path, null);
                if (dir.isFile())
                    extensionKnown = false;
            }
            if (extensionKnown) {
                // try each known database extension in turn
                for (int i = 0; i < info.extensions.length; i++) {
                    // The loop stops at the first extension that names an existing file. When none
                    // does, dir is left at the candidate for the last extension and is returned as
                    // such. With the defaults, sales tries sales.mdb, sales.mde, sales.accdb,
                    // sales.accde and sales.accdr in that order.
                    dir = subdir.resolveWithExtension(path, info.extensions[i]);
                    if (dir.isFile())
                        break;
                }

            }
        }
        return dir;
    }

    /**
     * openTable decides what the name refers to. A TableAccess becomes an AccessResultSet;
     * anything else is cast to ProcedureInfo, so another type fails with ClassCastException. Only
     * a plain view, with isView() true and kind 0, reaches ViewFactory; any other ProcedureInfo is
     * rejected as a stored procedure. Here openTable receives getEngineMode() as its first
     * argument, where the metadata scans pass info.lockType.
     */
    protected ResultSetBase createResultSet(StatementBase stmt, DbFile dir,
                                              ObjectName objectName, int resultSetType, int concurrency, boolean scrollable)
            throws SQLException {
        Object obj = TableAccess.openTable(getEngineMode(), dir, objectName.getName(), resultSetType, getConnectionInfo());
        if (obj instanceof TableAccess)
            return new AccessResultSet(stmt, (TableAccess)obj, objectName, resultSetType, getEngineMode(),
                    getConnectionInfo(), concurrency, scrollable);
        ProcedureInfo procedure = (ProcedureInfo)obj;
        if (!procedure.isView() || procedure.getKind() != 0)
            throw SQLState.SQLException((new StringBuffer()).
                    append(objectName.getName()).append(" is a stored procedure, not a view").toString(), 147456);
        return ViewFactory.create(this, objectName, procedure);
    }

    /**
     * The TableRef must be a TableImpl; the cast throws ClassCastException for any other
     * implementation.
     */
    protected DbObject createTableCursor(TableRef table, String identifierQuote, int concurrency,
                                              int maxRows, boolean allowModification) throws SQLException {
        return new AccessResultSet((TableImpl)table, identifierQuote, concurrency, getEngineMode(), getConnectionInfo(),
                maxRows, allowModification);
    }

    /**
     * Turns an object name into a database file. The name's catalog and schema are each appended
     * with a trailing '/'. When the connection has a catalog and DbFile.indexOfSeparator finds no
     * separator in that text, the connection catalog and '/' are put in front. The final separator
     * is then removed, and the text goes to resolveTablePath as its catalog argument, so catalog
     * data with schema sales becomes data/sales. A buffer of at most one character gives a null
     * path instead.
     */
    private DbFile buildDatabaseFile(ObjectName objectName) throws SQLException {
        StringBuffer buffer = new StringBuffer(64);
        if (objectName.getCatalogName() != null) {
            buffer.append(objectName.getCatalogName());
            buffer.append('/');
        }
        if (objectName.getSchemaName() != null) {
            buffer.append(objectName.getSchemaName());
            buffer.append('/');
        }
        if (getCatalog() != null && DbFile.indexOfSeparator(buffer.toString()) == -1) {
            buffer.insert(0, '/');
            buffer.insert(0, getCatalog());
        }
        String schema = null;
        if (buffer.length() > 1) {
            buffer.setLength(buffer.length() - 1);
            schema = buffer.toString();
        }
        return resolveTablePath(this, schema, null);
    }

    /**
     * Opens the file the object name resolves to and lets AccessDatabase2.createTable build the
     * table from the column definitions and row lists. It returns that call's count, and the
     * handle goes to closeHandle in finally.
     */
    protected int createTableWithData(boolean overwrite, ObjectName objectName,
                                      ObjectArrayList columns, ObjectArrayList rowList[]) throws SQLException {
        AccessDatabase2 db = null;
        try {
            db = openHandle(this, buildDatabaseFile(objectName));
            return db.createTable(overwrite, objectName, columns, rowList, getConnectionInfo());
        } finally {
            closeHandle(this, db);
        }
    }

    protected int createTableFromStream(boolean overwrite, ObjectName objectName, InputStream in)
            throws SQLException {
        // Always throws, whatever the arguments.
        throw SQLState.SQLException("Now Sample Driver doesn't support creat table from inputstream.", 40960);
    }

    /**
     * Opens the resolved file, returns the count from AccessDatabase2.dropTable called with the
     * overwrite flag, engine mode and connection info, and passes the handle to closeHandle in
     * finally.
     */
    protected int createTable(boolean overwrite, ObjectName objectName) throws SQLException {
        AccessDatabase2 db = null;
        try {
            db = openHandle(this, buildDatabaseFile(objectName));
            return db.dropTable(overwrite, objectName, getEngineMode(), getConnectionInfo());
        } finally {
            closeHandle(this, db);
        }
    }

    protected int alterTable(ObjectName objectName, AlterSpec spec) throws SQLException {
        // ALTER TABLE is refused for every object name and spec.
        throw SQLState.SQLException("ALTER TABLE doesn't been supported", 40960);
    }

    /**
     * Maps the versionNumber property, compared without regard to case, onto the salt value: JET3
     * gives 0, JET5 gives 2 and JET2010 gives 3. Any other value, or no property, returns the
     * dbSalt passed in, which createDatabase sets to 1.
     */
    private static int readVersionNumber(PropertyHelper helper, int dbSalt) {
        String engineType = helper.properties.getProperty("versionNumber");
        if (engineType != null)
            if (engineType.equalsIgnoreCase("JET3"))
                dbSalt = 0;
            else if (engineType.equalsIgnoreCase("JET5"))
                dbSalt = 2;
            else if (engineType.equalsIgnoreCase("JET2010"))
                dbSalt = 3;
        return dbSalt;
    }

    /**
     * Path-like names are left to the base class. Otherwise the salt from readVersionNumber
     * chooses the extension added to a name that lacks a known one: accdb when
     * AccessPage.isVersionTwoOrLater accepts the salt, mdb otherwise. The file goes under the
     * connection's databaseFile and must pass its isValid check. An existing non-empty file
     * returns 0 untouched when overwrite is set and throws otherwise. A missing or zero-length
     * file is written from the template, and 1 is returned.
     */
    protected int createDatabase(boolean overwrite, String databaseName, InputStream templateInputStream)
            throws SQLException {
        if (DbFile.isPath(databaseName))
            return super.createDatabase(overwrite, databaseName, templateInputStream);
        int dbSalt = 1;
        dbSalt = readVersionNumber(propertyHelper, dbSalt);
        databaseName = normalizeName(databaseName);
        if (!DbFile.hasKnownExtension(getExtensions(), databaseName))
            databaseName = new StringBuffer().append(databaseName).append(".").
                    append(AccessPage.isVersionTwoOrLater(dbSalt) ? "accdb" : "mdb").
                    toString();
        if (databaseName == null || databaseName.length() <= 0) {
            throw SQLState.SQLException((new StringBuffer()).append("Failed to create database ").append(databaseName).
                    append(" since it is an invalid database name.").toString(), 249856);
        } else {
            DbFile dir = getConnectionInfo().databaseFile.resolveChild(databaseName);
            if (getConnectionInfo().databaseFile.isValid(dir)) {
                if (dir.exists() && dir.length() > 0L) {
                    if (overwrite)
                        return 0;
                    else
                        throw SQLState.SQLException((new StringBuffer()).append("Failed to create database ").
                                append(databaseName).append(" since it exists.").
                                toString(), 249856);
                }
                initDatabaseFile(dbSalt, dir, templateInputStream);
                return 1;
            } else {
                throw SQLState.SQLException((new StringBuffer()).append("Failed to create database ").append(databaseName).
                        append(" since it is an invalid database name.").toString(), 249856);
            }
        }
    }

    /**
     * Creates the parent directory if needed, then writes a template into a fresh database file.
     * With no stream given, the bundled resource is chosen by salt: JET3 for 0, JET5 when
     * AccessPage.isVersionTwoOrLater accepts it, JET4 otherwise. The file is initialized, opened
     * with mode 1 and filled from offset 0. Any exception, including the directory-creation
     * failure, is replaced by a generic Failed to create database SQLException after the stream is
     * closed.
     */
    private void initDatabaseFile(int dbSalt, DbFile dir, InputStream in) throws SQLException {
        try {
            DbFile tempDir = dir.getParent();
            if (!tempDir.exists() && !tempDir.mkdirs())
                throw SQLState.SQLException((new StringBuffer()).append("Failed to create directory ").
                        append(tempDir).toString(), 393216);
            if (in == null) {
                // empty database template bundled as a resource
                String resourceName = "JET4";
                if (dbSalt == 0)
                    resourceName = "JET3";
                else if (AccessPage.isVersionTwoOrLater(dbSalt))
                    resourceName = "JET5";
                in = getClass().getResourceAsStream(resourceName);
            }
            DatabaseFactory.initialize(dir, null, getEngineMode(), getConnectionInfo());
            DatabaseFile db = DatabaseFactory.open(dir, 1, getEngineMode(), getConnectionInfo());
            // db.close runs in finally, so the file is closed even when writing fails. Only salt 3
            // gets the extra single-byte write after the copy. The stream is closed below on
            // success and in the catch block on failure.
            try {
                db.writeStream(0L, in);
                if (dbSalt == 3)
                    db.writeByteAt(20L, 3);
            } finally {
                db.close();
                db = null;
            }
            in.close();
        } catch (Exception e) {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e2) {
            }
            throw SQLState.SQLException((new StringBuffer()).append("Failed to create database ").append(dir.getName()).
                    append(".").toString(), 249856);
        }
    }

    /**
     * Truncate and pack share compactDatabase and differ only in the flag: true for truncate,
     * false for pack. The flag also picks the verb in error messages and is passed on to
     * catalog.compact.
     */
    protected int truncateDatabase(boolean overwrite, String databaseName) throws SQLException {
        return compactDatabase(overwrite, databaseName, true);
    }

    protected int packDatabase(boolean overwrite, String databaseName) throws SQLException {
        return compactDatabase(overwrite, databaseName, false);
    }

    /**
     * Completes a bare name by probing extensions from index 1 upward for a valid, existing file
     * under the connection directory; the first hit is taken, and index 0 is used when none is
     * found. With the defaults and only sales.accdb present, sales becomes sales.accdb; with no
     * match it becomes sales.mdb. A missing file returns 0 when overwrite is set, a directory
     * throws, and any compaction failure throws before a file is renamed.
     */
    private int compactDatabase(boolean overwrite, String databaseName, boolean flag) throws SQLException {
        databaseName = normalizeName(databaseName);
        if (!DbFile.hasKnownExtension(getExtensions(), databaseName)) {
            int i = 0;
            for (int j = 1; j < getExtensions().length; j++) {
                DbFile file = getConnectionInfo().databaseFile.resolveChild((new StringBuffer()).append(databaseName).
                        append(".").append(getExtensions()[j]).toString());
                // A candidate counts only when the connection's databaseFile accepts it through
                // isValid and it exists.
                if (getConnectionInfo().databaseFile.isValid(file) && file.exists()) {
                    i = j;
                    break;
                }
            }

            databaseName = new StringBuffer().append(databaseName).append(".").append(getExtensions()[i]).toString();
        }
        if (databaseName == null || databaseName.length() <= 0) {
            throw SQLState
                    .SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").
                            append(databaseName).append(" since it is an invalid database name.").toString(), 249856);
        } else {
            DbFile dir = getConnectionInfo().databaseFile.resolveChild(databaseName);
            if (getConnectionInfo().databaseFile.isValid(dir)) {
                if (!dir.exists()) {
                    if (overwrite)
                        return 0;
                    else
                        throw SQLState
                                .SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").
                                        append(dir).append(" because it doesn't exist.").toString(), 249856);
                }
                if (!dir.isFile())
                    throw SQLState
                            .SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").
                                    append(dir).append(" because it is a directory, not a file.").toString(), 249856);
                AccessDatabase2 db = null;
                Object obj = null;
                AccessDatabase2 access = null;
                DbFile tempFile;
                // copy the contents into a temporary database, then swap it in and keep the original as .bak
                try {
                    // Source and copy are both opened with lock mode 1. The copy's name comes from
                    // replaceExtension, and it is initialized with the source's own salt and no
                    // stream, so it starts from the bundled template chosen for that salt.
                    // catalog.compact then receives both catalogs, both connections, the
                    // connection info and the flag.
                    db = openHandleWithMode(this, dir, 1);
                    tempFile = dir.replaceExtension("adb", "tmp");
                    initDatabaseFile(db.catalog.dbSalt, tempFile, null);
                    access = openHandleWithMode(this, tempFile, 1);
                    db.catalog.compact(db.getConnection(), access.catalog, access.getConnection(), getConnectionInfo(), flag);
                } catch (Exception e) {
                    throw SQLState.SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").
                            append(databaseName).append(".").toString(), 249856);
                } finally {
                    // Both handles get setLock(1, -1), in reverse order of opening, and either may
                    // still be null when an open failed. The rename steps below run only after
                    // compaction succeeded, because any exception above is rethrown.
                    setHandleLock(access, 1, -1);
                    setHandleLock(db, 1, -1);
                }
                DbFile backup = dir.withExtension("bak");
                if (backup.exists())
                    backup.delete();
                // The original is renamed to the .bak name before the compacted copy takes its
                // name, so the target name is free when the second rename runs. Any older .bak was
                // deleted just above, so only the latest original is kept. When the original can't
                // be renamed, the copy is deleted and the original stays in place.
                if (!dir.renameTo(backup)) {
                    tempFile.delete();
                    throw SQLState.SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").
                            append(databaseName).append(".").toString(), 249856);
                }
                tempFile.renameTo(dir);
                return 1;
            } else {
                throw SQLState
                        .SQLException((new StringBuffer()).append("Failed to ").append(flag ? "truncate" : "pack").append(" database ").append(databaseName).
                                append(" since it is an invalid database name.").toString(), 249856);
            }
        }
    }

    /**
     * Path-like names go to the base class. Otherwise the name is completed with the same
     * extension probe as compactDatabase and must resolve to a valid, existing regular file.
     * Opening it with lock mode 1 is only a check: if it cannot be opened, the drop fails with an
     * SQLException and nothing is deleted. If it opens, the handle gets setLock(1, -1) and the
     * file is deleted. The result is 1 after deletion, or 0 for a missing file with overwrite set.
     */
    protected int dropDatabase(boolean overwrite, String databaseName) throws SQLException {
        if (DbFile.isPath(databaseName))
            return super.dropDatabase(overwrite, databaseName);
        databaseName = normalizeName(databaseName);
        if (!DbFile.hasKnownExtension(getExtensions(), databaseName)) {
            int i = 0;
            for (int j = 1; j < getExtensions().length; j++) {
                DbFile file = getConnectionInfo().databaseFile.resolveChild((new StringBuffer()).append(databaseName).
                        append(".").append(getExtensions()[j]).toString());
                if (getConnectionInfo().databaseFile.isValid(file) && file.exists()) {
                    i = j;
                    break;
                }
            }

            databaseName = new StringBuffer().append(databaseName).append(".").append(getExtensions()[i]).toString();
        }
        if (databaseName == null || databaseName.length() <= 0) {
            throw SQLState.SQLException((new StringBuffer()).append("Failed to drop database ").append(databaseName).
                    append(" since it is an invalid database name.").toString(), 249856);
        } else {
            DbFile dir = getConnectionInfo().databaseFile.resolveChild(databaseName);
            if (getConnectionInfo().databaseFile.isValid(dir)) {
                if (!dir.exists()) {
                    if (overwrite)
                        return 0;
                    else
                        throw SQLState
                                .SQLException((new StringBuffer()).append("Failed to drop database ").append(dir).append(" because it doesn't exist.").
                                        toString(), 249856);
                }
                if (!dir.isFile())
                    throw SQLState
                            .SQLException((new StringBuffer()).append("Failed to drop database ").append(dir).append(" because it is a directory, not a file.").
                                    toString(), 249856);
                AccessDatabase2 db = null;
                try {
                    db = openHandleWithMode(this, dir, 1);
                } catch (Exception e) {
                    throw SQLState.SQLException((new StringBuffer()).append("Failed to drop database ").append(databaseName).
                            append(".").toString(), 249856);
                } finally {
                    setHandleLock(db, 1, -1);
                }
                dir.delete();
                return 1;
            } else {
                throw SQLState.SQLException((new StringBuffer()).append("Failed to drop database ").append(databaseName).
                        append(" since it is an invalid database name.").toString(), 249856);
            }
        }
    }

    /**
     * CREATE INDEX here, and DROP INDEX, REINDEX, TRUNCATE TABLE and PACK TABLE below, all throw
     * an SQLException for any input. Whole-database pack and truncate go through compactDatabase
     * instead.
     */
    protected int createIndex(boolean overwrite, ObjectName objectName,
                              String indexName, boolean unique, ColumnDef columns[]) throws SQLException {
        throw SQLState.SQLException("CREATE INDEX doesn't been supported", 40960);
    }

    protected int dropIndex(boolean overwrite, ObjectName objectName,
                            String indexName, ObjectArrayList columns) throws SQLException {
        throw SQLState.SQLException("DROP INDEX doesn't been supported", 40960);
    }

    protected int reindexTable(ObjectName objectName, ObjectArrayList columns) throws SQLException {
        throw SQLState.SQLException("REINDEX doesn't been supported", 40960);
    }

    protected int truncateTable(boolean overwrite, ObjectName objectName) throws SQLException {
        throw SQLState.SQLException("TRUNCATE TABLE doesn't been supported", 40960);
    }

    protected int packTable(boolean overwrite, ObjectName objectName) throws SQLException {
        throw SQLState.SQLException("PACK TABLE doesn't been supported", 40960);
    }

    protected static final int SYSTEM_TABLE_FLAG = 1;
    protected static final int LINKED_TABLE_FLAG = 2;
    /**
     * Static, so every instance shares one value. openHandle opens with it and closeHandle passes
     * it to setLock, which keeps the two sides of each metadata call in step.
     */
    private static int lockMode = 6;

}
