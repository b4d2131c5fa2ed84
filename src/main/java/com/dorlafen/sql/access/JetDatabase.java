package com.dorlafen.sql.access;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.security.StreamCipher;
import com.dorlafen.expr.Constant;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * The file level of an Access database: the header page, the password, page encryption,
 * reading, writing and allocating pages, and the system tables (MSysObjects, the catalog, and the
 * tables it lists: MSysQueries, MSysRelationships, MSysComplexColumns). It is the root page every
 * other page is read through, so databaseId holds the version code and tableId the page size,
 * which pages copy from it.
 * <p>
 * Header page (page 0), as the Jet and ACE formats lay it out: the signature "Standard Jet DB" or
 * "Standard ACE DB" at 4, the version byte at 0x14, then from 0x18 a block of 126 (version 0) or
 * 128 bytes masked with RC4 under the fixed key 0x6B39DAC7. Inside it: sort order at 0x3A
 * (version 0) or 0x6E (its version byte at 0x71), code page at 0x3C, the page key at 0x3E
 * (non-zero when pages are encrypted), the password at 0x42 (20 bytes, or 40 bytes of UTF-16
 * further masked with the creation date at 0x72).
 */
class JetDatabase extends AccessPage {

    /** RC4 key of the masked header block, 0x6B39DAC7 little-endian. */
    private static final byte[] headerKey = { (byte) 0xC7, (byte) 0xDA, 0x39, 0x6B };
    private static final int maskedHeaderOffset = 0x18;
    private static final int versionOffset = 0x14;
    private static final int codePageOffset = 0x3C;
    private static final int pageKeyOffset = 0x3E;
    private static final int passwordOffset = 0x42;
    private static final int creationDateOffset = 0x72;

    /** The open database: its lock file, page and table locks. */
    AccessDatabase2 pageLocks;
    private final String charset;
    private final boolean writable;

    /** Page 0 as stored in the file. The lock code compares and updates its commit counters. */
    byte[] header;
    int version;
    int pageSize;
    int codePage;
    int sortOrder;
    int collatingOrder;
    int lastPageNumber;
    /** Cipher of the pages after the header page, or null when they are stored plain. */
    PageEncryptor encryption;
    /** The password field of the unmasked header, still masked by the creation date. */
    private byte[] passwordBytes;
    /** Usage map pages by number; their decoded bits are kept on them. */
    private final HashMap mapPages = new HashMap();

    /** Page of the definition of MSysObjects, the catalog. */
    private static final int objectsPage = 2;
    /** Id of the catalog's "Tables" container, the parent of tables, views and linked tables. */
    int tablesPageNumber;
    /** Id of the catalog's "Relationships" container. */
    int relationshipsPageNumber;
    /** System tables read so far; dropped whenever the header is read again. */
    private Table objects;
    private Table queries;
    private Table relationships;
    private Table complexColumns;
    /** Table definitions opened so far, by name. */
    private final HashMap tables = new HashMap();

    protected JetDatabase(AccessDatabase2 owner, String charset, boolean writable) {
        this.pageLocks = owner;
        this.charset = charset;
        this.writable = writable;
    }

    /**
     * Reads and checks page 0 and takes the version, page size, sort order, code page, page key
     * and password from it.
     */
    protected synchronized void readHeader(PageContext file) throws SQLException {
        byte[] start = new byte[maskedHeaderOffset];
        if (file.read(0L, start) < start.length || start[0] != 0 || start[1] != 1
                || !(hasSignature(start, jetSignature) || hasSignature(start, aceSignature))) {
            throw SQLState.SQLException(file + " isn't an Access database file.", 139264);
        }
        // One byte: 0 Jet3, 1 Jet4, 2 ACE 2007, 3 ACE 2010 (its next byte is 1), 5 ACE 2016.
        int ver = start[versionOffset] & 0xff;
        int size = isZero(ver) ? smallPageSize : largePageSize;
        byte[] page = new byte[size];
        if (file.read(0L, page) < size) {
            throw SQLState.SQLException("An invalid Access database page 0", 139264);
        }
        byte[] plain = page.clone();
        StreamCipher mask = new StreamCipher();
        mask.setKey(headerKey);
        mask.apply(plain, maskedHeaderOffset, maskedHeaderOffset + (isZero(ver) ? 126 : 128));

        header = page;
        pageData = plain;
        version = ver;
        databaseId = ver;
        pageSize = size;
        tableId = size;
        codePage = ByteCodec.readInt(plain, codePageOffset, 2);
        if (isZero(ver)) {
            sortOrder = ByteCodec.readInt(plain, 0x3A, 2);
            collatingOrder = 0;
        } else {
            sortOrder = ByteCodec.readInt(plain, 0x6E, 2);
            // the version of the sort order: 1 for the general sort of ACE 2010 and later
            collatingOrder = plain[0x71] & 0xff;
        }
        byte[] pageKey = new byte[4];
        System.arraycopy(plain, pageKeyOffset, pageKey, 0, 4);
        encryption = ByteCodec.readInt(pageKey, 0, 4) != 0 ? new PageEncryptor(size, pageKey) : null;
        passwordBytes = new byte[isZero(ver) ? 20 : 40];
        System.arraycopy(plain, passwordOffset, passwordBytes, 0, passwordBytes.length);
        lastPageNumber = (int) (file.length() / size) - 1;
        synchronized (mapPages) {
            mapPages.clear();
        }
        objects = null;
        queries = null;
        relationships = null;
        complexColumns = null;
        synchronized (tables) {
            tables.clear();
        }
        getObjectsTable(file, charset);
    }

    private static boolean hasSignature(byte[] page, byte[] signature) {
        for (int i = 0; i < signature.length; i++) {
            if (page[4 + i] != signature[i])
                return false;
        }
        return true;
    }

    /** Reads the header again, e.g. after the catalog was changed through SQL. */
    protected void reloadHeader(PageContext file) throws SQLException {
        readHeader(file);
    }

    /**
     * Another user has committed (the stored header differs from ours): pages kept from before
     * are stale, so the header is read again and cached pages are dropped.
     */
    protected void beginWrite(PageContext file) throws SQLException {
        readHeader(file);
    }

    /**
     * The database password, or null when none is set. Version 0 stores it as single bytes in the
     * connection's charset, later versions as UTF-16 masked with the integer part of the
     * creation date.
     */
    protected String getPassword(String charset) throws SQLException {
        byte[] pwd = passwordBytes.clone();
        String text;
        if (isZero(version)) {
            try {
                text = charset == null ? new String(pwd) : new String(pwd, charset);
            } catch (UnsupportedEncodingException e) {
                throw SQLState.SQLException("Unsupported charset " + charset, 139264);
            }
        } else {
            int date = (int) Double.longBitsToDouble(ByteCodec.readLong(pageData, creationDateOffset, 8));
            for (int i = 0; i < pwd.length; i++) {
                pwd[i] ^= (byte) (date >> ((i % 4) * 8));
            }
            text = new String(decodeUnicodeChars(pwd, 0, pwd.length));
        }
        int end = text.indexOf('\0');
        if (end >= 0)
            text = text.substring(0, end);
        return text.length() == 0 ? null : text;
    }

    private void checkWritable() throws SQLException {
        if (!writable)
            throw SQLState.SQLException("The Access database is opened read-only.", 139264);
    }

    /**
     * Reads page pageNumber into buf (one page) and decrypts it.
     */
    protected void writePageBytes(int pageNumber, byte[] buf, PageContext file) throws SQLException {
        int len = Math.min(buf.length, pageSize);
        if (pageNumber < 0 || file.read((long) pageNumber * pageSize, buf, 0, len) < len)
            throw SQLState.SQLException("Failed to find Access database page " + pageNumber, 139264);
        if (encryption != null && pageNumber != 0) {
            synchronized (encryption) {
                encryption.decryptInPlace(pageNumber, buf, 0);
            }
        }
    }

    /**
     * Reads the page again from the file into its own buffer, so it shows what other users have
     * written.
     */
    protected void writePage(AccessPage page, PageContext file) throws SQLException {
        writePageBytes(page.pageNumber, page.pageData, file);
    }

    /** Encrypts (when the database is) and writes data as page pageNumber. */
    protected void encryptAndWritePage(int pageNumber, byte[] data, PageContext file) throws SQLException {
        checkWritable();
        if (data.length > pageSize || pageNumber <= 0)
            throw SQLState.SQLException("Failed to write Access database page " + pageNumber, 139264);
        if (encryption != null) {
            synchronized (encryption) {
                file.write((long) pageNumber * pageSize, encryption.decryptToOutput(pageNumber, data, 0), 0,
                        data.length);
            }
        } else {
            file.write((long) pageNumber * pageSize, data, 0, data.length);
        }
    }

    /** Writes a page built from scratch, such as a new usage map page. */
    protected void writePage(int pageNumber, byte[] data, PageContext file) throws SQLException {
        encryptAndWritePage(pageNumber, data, file);
    }

    protected void writePageEncrypted(AccessPage page, PageContext file) throws SQLException {
        byte[] data = page.pageData;
        if (data.length > pageSize) {
            data = new byte[pageSize];
            System.arraycopy(page.pageData, 0, data, 0, pageSize);
        }
        encryptAndWritePage(page.pageNumber, data, file);
    }

    /** Writes a usage map page whose bits were changed. */
    protected void savePage(DataPage page, PageContext file) throws SQLException {
        writePageEncrypted(page, file);
    }

    /** Writes an index page given back to its index's free pages. */
    protected void writeUpdatedPage(IndexPage page, PageContext file) throws SQLException {
        writePageEncrypted(page, file);
    }

    /** The page is being rebuilt under its number: a copy kept of it is dropped. */
    protected void updateCache(AccessPage page) {
        synchronized (mapPages) {
            mapPages.remove(Integer.valueOf(page.pageNumber));
        }
    }

    /** Writes len bytes of the page from offset. */
    protected void writePageRange(AccessPage page, int offset, int len, PageContext file) throws SQLException {
        checkWritable();
        long pos = (long) page.pageNumber * pageSize + offset;
        if (encryption != null) {
            // The cipher is a stream over the whole page, so the range is cut from the encrypted page.
            synchronized (encryption) {
                byte[] out = encryption.decryptToOutput(page.pageNumber, page.pageData, 0);
                file.write(pos, out, offset, len);
            }
        } else {
            file.write(pos, page.pageData, offset, len);
        }
    }

    /** Adds an empty page at the end of the file and gives its number. */
    protected synchronized int allocatePage(PageContext file) throws SQLException {
        checkWritable();
        int pageNumber = (int) (file.length() / pageSize);
        encryptAndWritePage(pageNumber, new byte[pageSize], file);
        lastPageNumber = pageNumber;
        return pageNumber;
    }

    protected static AccessDataPage readDataPage(int pageNumber, AccessPage parent, JetDatabase db, PageContext file)
            throws SQLException {
        byte[] buf = new byte[db.pageSize];
        db.writePageBytes(pageNumber, buf, file);
        AccessDataPage page = new AccessDataPage(parent, pageNumber, buf);
        page.readHeader();
        return page;
    }

    protected static IndexPage readIndexPage(int pageNumber, AccessPage parent, AccessTable table, PageContext file)
            throws SQLException {
        byte[] buf = new byte[table.database.pageSize];
        table.database.writePageBytes(pageNumber, buf, file);
        IndexPage page = new IndexPage(parent, pageNumber, buf);
        page.parseHeader();
        return page;
    }

    /**
     * A usage map page. It is kept once read, since the bits decoded from it are kept on it; the
     * cache is dropped whenever the header is read again.
     */
    protected static DataPage readMapPage(int pageNumber, JetDatabase db, PageContext file) throws SQLException {
        Integer key = Integer.valueOf(pageNumber);
        synchronized (db.mapPages) {
            DataPage page = (DataPage) db.mapPages.get(key);
            if (page == null) {
                byte[] buf = new byte[db.pageSize];
                db.writePageBytes(pageNumber, buf, file);
                page = new DataPage(db, pageNumber, buf);
                page.validatePage();
                db.mapPages.put(key, page);
            }
            return page;
        }
    }

    /**
     * Reads every row of the table defined at page definitionPage, each column decoded as the
     * table's own rows are.
     */
    private Table readSystemTable(int definitionPage, PageContext file, String charset) throws SQLException {
        byte[] buf = new byte[pageSize];
        writePageBytes(definitionPage, buf, file);
        AccessTable def = new AccessTable(this, definitionPage, buf);
        def.open(this, null, file, charset);
        String[] names = new String[def.columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = def.columns[i].getName();
        }
        Table table = new Table(names);
        for (AccessDataPage page = def.getNextPage(0, file); page != null; page = def.getNextPage(page.pageNumber,
                file)) {
            for (int j = 0; j < page.rowCount; j++) {
                byte[] row = page.isRowActive(j) ? page.getRowBytes(j, this, file) : null;
                if (row == null)
                    continue;
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = AccessDataPage.readColumnValue(i, row, 0, row.length, def, file);
                }
                table.addRow(values);
            }
        }
        return table;
    }

    /** MSysObjects, the catalog; reading it also finds the ids of its containers. */
    protected synchronized Table getObjectsTable(PageContext file, String charset) throws SQLException {
        if (objects == null) {
            Table t = readSystemTable(objectsPage, file, charset);
            int r = t.findRow("Name", "Tables", "Type", "3");
            tablesPageNumber = r < 0 ? 0 : t.getInt(r, "Id");
            r = t.findRow("Name", "Relationships", "Type", "3");
            relationshipsPageNumber = r < 0 ? 0 : t.getInt(r, "Id");
            objects = t;
        }
        return objects;
    }

    /**
     * A system table listed in the catalog under name, or null when the database has none (e.g.
     * MSysComplexColumns before ACE 2007). Its Id is the page of its definition.
     */
    private Table readCatalogTable(String name, PageContext file, String charset) throws SQLException {
        Table catalog = getObjectsTable(file, charset);
        int r = catalog.findRow("Name", name, "ParentId", Integer.valueOf(tablesPageNumber));
        return r < 0 ? null : readSystemTable(catalog.getInt(r, "Id") & 0xFFFFFF, file, charset);
    }

    protected synchronized Table getQueries(PageContext file, String charset) throws SQLException {
        if (queries == null)
            queries = readCatalogTable("MSysQueries", file, charset);
        return queries;
    }

    protected synchronized Table getRelationships(PageContext file, String charset) throws SQLException {
        if (relationships == null)
            relationships = readCatalogTable("MSysRelationships", file, charset);
        return relationships;
    }

    protected synchronized Table getComplexColumns(PageContext file, String charset) throws SQLException {
        if (complexColumns == null)
            complexColumns = readCatalogTable("MSysComplexColumns", file, charset);
        return complexColumns;
    }

    /** Relationships were changed: they are read again when next asked for. */
    protected synchronized void clearRelationshipsCache() {
        relationships = null;
    }

    /** The catalog entry of row r of MSysObjects. */
    private TableRef toTableRef(Table catalog, int r) throws SQLException {
        TableRef ref = new TableRef();
        ref.setName(catalog.getString(r, "Name"));
        ref.offset = catalog.getInt(r, "Id");
        ref.tableType = catalog.getInt(r, "Type");
        ref.flags = catalog.getInt(r, "Flags");
        ref.path = catalog.getString(r, "Database");
        ref.hint = catalog.getString(r, "ForeignName");
        return ref;
    }

    /**
     * The objects in the "Tables" container (tables, system tables, views, linked tables) whose
     * type name (TableRef.getTableType) is one of types, or all of them when types is null; with
     * onlyTable, views are left out as in findObject. Access has no schemas, so schema selects
     * nothing.
     */
    protected TableRef[] listObjects(String[] types, String schema, boolean onlyTable) throws SQLException {
        Table catalog = getObjectsTable(pageLocks == null ? null : pageLocks.getDataFile(), charset);
        int[] rows = catalog.findRows("ParentId", Integer.valueOf(tablesPageNumber));
        java.util.ArrayList found = new java.util.ArrayList();
        for (int i = 0; i < rows.length; i++) {
            TableRef ref = toTableRef(catalog, rows[i]);
            boolean wanted = !(onlyTable && ref.tableType == viewObjectType);
            if (wanted && types != null) {
                wanted = false;
                for (int k = 0; !wanted && k < types.length; k++) {
                    wanted = ref.getTableType().equalsIgnoreCase(types[k]);
                }
            }
            if (wanted)
                found.add(ref);
        }
        return (TableRef[]) found.toArray(new TableRef[found.size()]);
    }

    /**
     * The object of the "Tables" container named name (without regard to case), or null. When
     * onlyTable is set, views (stored queries, type 5) are passed over, so only what opens as a
     * table (a table, system table or linked table) is found.
     */
    protected TableRef findObject(String name, String charset, boolean onlyTable) throws SQLException {
        Table catalog = getObjectsTable(pageLocks == null ? null : pageLocks.getDataFile(), charset);
        int[] rows = catalog.findRows("ParentId", Integer.valueOf(tablesPageNumber));
        for (int i = 0; i < rows.length; i++) {
            if (name.equalsIgnoreCase(catalog.getString(rows[i], "Name"))
                    && !(onlyTable && catalog.getInt(rows[i], "Type") == viewObjectType))
                return toTableRef(catalog, rows[i]);
        }
        return null;
    }

    /**
     * The definition of a table, read from its page (the low 24 bits of its Id). A definition read
     * before is given again unless immediate asks for a fresh read.
     */
    protected AccessTable getTableDef(TableRef ref, boolean immediate, PageContext file, String charset)
            throws SQLException {
        String key = ref.getName(charset);
        if (!immediate) {
            synchronized (tables) {
                AccessTable known = (AccessTable) tables.get(key);
                if (known != null)
                    return known;
            }
        }
        int page = ref.offset & 0xFFFFFF;
        byte[] buf = new byte[pageSize];
        writePageBytes(page, buf, file);
        AccessTable def = new AccessTable(this, page, buf);
        def.open(this, ref, file, charset);
        applyColumnProperties(def, ref, file, charset);
        synchronized (tables) {
            tables.put(key, def);
        }
        return def;
    }

    /**
     * Takes the stored properties of the table's columns (the LvProp of its catalog row): the
     * default value (DefaultValue, kept as the column's value and default), Required (no null),
     * whether a text may be
     * empty (AllowZeroLength), Unicode compression, append-only history (AppendOnly) and the
     * expression of a calculated column (Expression).
     */
    private void applyColumnProperties(AccessTable def, TableRef ref, PageContext file, String charset)
            throws SQLException {
        Table catalog = getObjectsTable(file, charset);
        int r = catalog.findFirst("Id", String.valueOf(ref.offset));
        Object lvProp = r < 0 ? null : catalog.get(r, "LvProp");
        if (!(lvProp instanceof byte[]))
            return;
        ColumnProperties props = ColumnProperties.read((byte[]) lvProp, isZero(version), charset);
        for (int i = 0; i < def.columns.length; i++) {
            AccessColumn2 column = def.columns[i];
            String name = column.getColumnName(charset);
            Object value = props.get(name, "DefaultValue");
            if (value instanceof String) {
                column.setObject(value);
                column.setDefaultValue(column.getObject());
            }
            // The definition has every column nullable; Required makes it take no null.
            if (props.isSet(name, "Required"))
                column.setNullable(0);
            value = props.get(name, "AllowZeroLength");
            if (value instanceof Boolean)
                column.searchable = ((Boolean) value).booleanValue();
            value = props.get(name, "UnicodeCompression");
            if (value instanceof Boolean)
                column.noCompression = !((Boolean) value).booleanValue();
            column.unsigned = props.isSet(name, "AppendOnly");
            value = props.get(name, "Expression");
            if (value instanceof String)
                column.setValue(value);
        }
    }

    /**
     * The stored properties (LvProp) of a new table's columns: Required for a column that takes
     * no null, AllowZeroLength and UnicodeCompression for text, AppendOnly, and the text of a
     * default value or calculated expression.
     */
    protected byte[] buildColumnProperties(AccessColumn2[] columns, String charset) throws SQLException {
        ColumnProperties props = new ColumnProperties(isZero(version), charset);
        props.setTableName("");
        for (int i = 0; i < columns.length; i++) {
            AccessColumn2 column = columns[i];
            String name = column.getColumnName(charset);
            if (column.getNullability() == 0)
                props.put(name, "Required", Boolean.TRUE);
            if (column.getType() == Types.VARCHAR || column.getType() == Types.LONGVARCHAR) {
                props.put(name, "AllowZeroLength", Boolean.valueOf(column.searchable));
                props.put(name, "UnicodeCompression", Boolean.valueOf(!column.noCompression));
            }
            if (column.unsigned)
                props.put(name, "AppendOnly", Boolean.TRUE);
            Object value = column.getObject();
            if (value != null)
                props.put(name, "DefaultValue", String.valueOf(value));
            if (column.expression != null)
                props.put(name, "Expression", String.valueOf(column.expression));
        }
        return props.toBytes();
    }

    /** Keeps an opened definition under its name (decoded from rawName when given). */
    protected void registerTable(AccessTable def, byte[] rawName, String charset) throws SQLException {
        if (rawName == null)
            return;
        String name;
        try {
            name = isZero(version) ? (charset == null ? new String(rawName) : new String(rawName, charset))
                    : new String(decodeUnicodeChars(rawName, 0, rawName.length));
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 139264);
        }
        synchronized (tables) {
            tables.put(name, def);
        }
    }

    /**
     * True when a row of complex (MSysComplexColumns) belongs to a table compact copies (its
     * ConceptualTableID is the table's Id): an ACE 2010 file's own system table MSysResources has
     * one, which is no table the copy takes.
     */
    private boolean hasCopiedColumns(Table complex) throws SQLException {
        TableRef[] tables = listObjects(new String[] { "TABLE" }, null, true);
        for (int t = 0; t < tables.length; t++) {
            if (complex.findRows("ConceptualTableID", Integer.valueOf(tables[t].offset)).length > 0)
                return true;
        }
        return false;
    }

    /**
     * Copies this database (read through file) into target, a new empty database of the same
     * version written through targetFile, as PACK DATABASE (truncate false) and TRUNCATE DATABASE
     * (truncate true) rebuild a file: every table is created again in target with its columns and
     * its primary key, unique and other indexes, and, unless truncate, its live rows are written
     * into it (long values too), so the copy holds no deleted rows or free pages. config is the
     * connection's settings. What such a copy cannot carry
     * (stored queries, linked tables, relationships, complex columns) makes it fail before target
     * is used, so the database is never swapped for a copy that lost them. The target's tables are
     * created (their catalog rows written with SQL) through a session on the target's own file.
     */
    protected void compact(PageContext file, JetDatabase target, PageContext targetFile, Session config,
            boolean truncate) throws SQLException {
        String charset = config.charset;
        if (listObjects(new String[] { "VIEW", "LINKED TABLE" }, null, false).length > 0) {
            throw SQLState.SQLException("Stored queries and linked tables can't be copied into a packed database.",
                    249856);
        }
        Table relations = getRelationships(file, charset);
        Table complex = getComplexColumns(file, charset);
        if (relations != null && relations.size() > 0 || complex != null && hasCopiedColumns(complex)) {
            throw SQLState.SQLException("Relationships and complex columns can't be copied into a packed database.",
                    249856);
        }
        // The tables are created through a session on target's file (createTableEntry writes the
        // catalog rows with SQL on the session's database); a work file's suffix is let in as an
        // other extension.
        Session targetConfig = new Session(config);
        targetConfig.path = target.pageLocks.getConnection().getPath();
        if (targetConfig.properties == null) {
            targetConfig.properties = new java.util.Properties();
        }
        String suffix = target.pageLocks.getConnection().getSuffix();
        if (suffix != null) {
            String other = targetConfig.properties.getProperty("otherExtension");
            targetConfig.properties.setProperty("otherExtension", other == null ? suffix : other + "," + suffix);
        }
        targetConfig.defaultFile = target.pageLocks.getConnection();
        TableRef[] tables = listObjects(new String[] { "TABLE" }, null, true);
        for (int t = 0; t < tables.length; t++) {
            AccessTable def = getTableDef(tables[t], true, file, charset);
            String name = tables[t].getName(charset);
            ObjectArrayList columns = new ObjectArrayList(def.columns.length);
            for (int i = 0; i < def.columns.length; i++) {
                columns.add(def.columns[i]);
            }
            target.pageLocks.createTableEntry(false, new QualifiedName(name), columns, null, targetConfig);
            target.reloadHeader(targetFile);
            TableRef copyRef = target.findObject(name, charset, true);
            // the indexes go into the new definition as createIndexes writes them (key type 4
            // primary key, 2 unique, 1 other), over the key columns by name
            Index[] indexes = def.indexes == null ? new Index[0] : def.indexes.indexes;
            if (indexes.length > 0) {
                ColumnDef[] indexDefs = new ColumnDef[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    String[] names = def.getIndexColumnNames(indexes[i], charset);
                    Constant[] keyColumns = new Constant[names.length];
                    for (int k = 0; k < names.length; k++) {
                        keyColumns[k] = new Constant(names[k]);
                    }
                    indexDefs[i] = new ColumnDef();
                    indexDefs[i].setColumns(keyColumns);
                    indexDefs[i].setName(indexes[i].getName(charset));
                    indexDefs[i].setType(indexes[i].getKeyType());
                    indexDefs[i].descending = indexes[i].descending;
                }
                target.pageLocks.createIndexes(false, new QualifiedName(name),
                        target.getTableDef(copyRef, true, targetFile, charset), copyRef, false, indexDefs, targetConfig);
            }
            if (truncate) {
                continue;
            }
            AccessTable copy = target.getTableDef(copyRef, true, targetFile, charset);
            // the copy's columns in the order of this table's, by name
            AccessColumn2[] keys = new AccessColumn2[def.columns.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = (AccessColumn2) copy.findColumn(def.columns[i].getColumnName(charset), charset);
            }
            for (AccessDataPage page = def.getNextPage(0, file); page != null; page = def.getNextPage(
                    page.pageNumber, file)) {
                for (int j = 0; j < page.rowCount; j++) {
                    byte[] row = page.isRowActive(j) ? page.getRowBytes(j, this, file) : null;
                    if (row == null)
                        continue;
                    Object[] values = new Object[keys.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = AccessDataPage.readColumnValue(i, row, 0, row.length, def, file);
                    }
                    copy.writeRecord(copy.buildRecordData(keys, values, null, targetFile, charset), null, targetFile,
                            charset);
                }
            }
            // the next autonumber goes on from where this table's stood
            if (copy.identityColumn != null && copy.autoNumber < def.autoNumber) {
                int offset = isNonZero(version) ? 20 : 16;
                copy.autoNumber = def.autoNumber;
                ByteCodec.writeInt(copy.autoNumber, copy.pageData, offset, 4);
                target.writePageRange(copy, offset, 4, targetFile);
            }
        }
    }
}
