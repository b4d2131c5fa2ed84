/*
 * Opens a JDBC connection over dBase-style table files and serves both metadata and data
 * operations from them. The constructor turns connection properties into fields and shared
 * bind-context flags, then opens storage. It can wrap that storage with a separately opened memo
 * file handle and fill the memory variables from a binary file. Metadata methods find a schema
 * directory or a .dbc container, match table files against patterns, build row arrays and sort
 * them with the connection collator. Data methods map a ColumnSpec to a file through getTableFor
 * and hand the work to DbfTable or DBFTable2. When the base is a .dbc container, its tables are
 * listed by running SQL on this same connection while it is locked.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.codec.BigIntCodec;
import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DataAccess;
import com.dorlafen.archive.DataFile;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.archive.FileHandle;
import com.dorlafen.archive.MemoFileWrapper;
import com.dorlafen.archive.StorageFactory;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.KeyArrayList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.PropertyUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ResultRow;
import com.dorlafen.sql.BaseDriver;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.FilteredJoin;
import com.dorlafen.sql.IndexDescriptor;
import com.dorlafen.sql.NamedValue;
import com.dorlafen.sql.ConstraintDef;
import com.dorlafen.sql.QueryNode;
import com.dorlafen.sql.BaseTable2;
import com.dorlafen.sql.TransactionLog;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.ConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

public final class DbfConnection extends BaseDriver {
	
	/**
	 * Index type codes. The property parsing below represents CDX with 0, and INDEX_TYPE_IDX is
	 * also used as an index into DBFIndex.INDEX_EXTENSIONS to pick the initial default suffix.
	 */
	protected static final byte INDEX_TYPE_MDX = 1;
	protected static final byte INDEX_TYPE_NTX = 2;
	protected static final byte INDEX_TYPE_NDX = 3;
	protected static final byte INDEX_TYPE_IDX = 4;
        
    /**
     * Used for an empty index-suffix setting and as the fallback for an unrecognised "Incremental
     * Index" value.
     */
    protected static final byte INDEX_TYPE_NONE = 5;
	
	/**
	 * Assigned when "Default Index Suffix" names none of the known suffixes.
	 */
	protected static final byte INDEX_TYPE_UNKNOWN = 6;
	protected static final byte INDEX_TYPE_OTHER = 7;

	protected static final String DBF_SUFFIX = "dbf";

	/**
	 * Only the "dbc" container extension is passed to initStorage.
	 */
	private static final String[] SUPPORTED_SUFFIXES = {"dbc"};
	
	/**
	 * Extension appended to table names when resolving and listing them. It becomes null when the
	 * DefaultExtension property is empty or the literal "null".
	 */
	private String defaultExtension = DBF_SUFFIX;

	/**
	 * Passed to table-file resolution. listTableNames sets it to true while it queries a container
	 * and then puts the old value back.
	 */
	private boolean otherExtensions = false;

	/**
	 * Version written into new tables by insertRows. The default 48 equals the hex property value
	 * "30".
	 */
	private short versionNumber = 48;

	/**
	 * Block size passed to DBFTable2.writeRows.
	 */
	private short blockSize = 64;
        
	private boolean db2kVersion = false;
        
	/**
	 * Indexes are opened for a cursor only when this flag and the caller's joined or heading flag
	 * are both true.
	 */
	private boolean loadIndices = true;

	private boolean compactedIndex = true;

	private short defaultIndexType = INDEX_TYPE_IDX;

	private String defaultIndexSuffix = DBFIndex.INDEX_EXTENSIONS[INDEX_TYPE_IDX];

	/**
	 * Passed to every DbfTable cursor and to dropTable. It is set from the "Incremental Index"
	 * property.
	 */
	private short incrementalIndexType = INDEX_TYPE_NONE;

	/**
	 * Index file extensions from DBFIndex.getIndexExtensions. They are computed even when props is
	 * null.
	 */
	private String[] indexFiles;
	
	/**
	 * Opened only when the storage type is 5 and a file path is present. It wraps the storage and
	 * every resolved table file, and is closed by close() or by a failed constructor.
	 */
	private FileHandle memoFile = null;

	/**
	 * May return null when the DefaultExtension property was set to empty or "null".
	 */
	private String getDefaultExtension() {
	    return defaultExtension;		
	}
	
	protected String[] getSupportedExtensions() {
		return SUPPORTED_SUFFIXES;
	}
		
    /**
     * Parses the properties before initStorage so that memoFile exists when the storage is
     * wrapped. memoryVariables is created before loadMemoFile, which adds to it.
     */
    public DbfConnection(BindContext bindCtx,
    		Properties props, ConnectionInfo info)
		throws SQLException
	{
		super(bindCtx, props, info);
		
		bindCtx.shared = true;
		
		indexFiles = DBFIndex.getIndexExtensions(props);

		if (props != null) {

			// Each option bit is set only by an exact, case-insensitive "true". Any other value
			// leaves bindCtx.options unchanged: ODBCTrimBehavior sets 2, caseInsensitive 8,
			// emptyDecimalAsZero 0x10.
			String s = props.getProperty("ODBCTrimBehavior");
			if (s != null && s.equalsIgnoreCase("true"))
				bindCtx.options |= 2;

			s = props.getProperty("caseInsensitive");
			if (s != null && s.equalsIgnoreCase("true"))
				bindCtx.options |= 8;

			s = props.getProperty("emptyDecimalAsZero");
			if (s != null && s.equalsIgnoreCase("true"))
				bindCtx.options |= 0x10;

			s = props.getProperty("emptyStringAsNull");
			// Bit 0x20 is tested before the XOR, because XOR on a clear bit would set it instead
			// of clearing it.
			if (s != null && s.equalsIgnoreCase("false"))
				if ((bindCtx.options & 0x20) != 0)
					bindCtx.options ^= 0x20;

			s = props.getProperty("lockType");
			// Called even when the property is absent, so dbfVersionId also decides the lock type
			// for null.
			bindCtx.lockType = DBFTable2.dbfVersionId(s);

			this.setDeletesAreVisible(PropertyUtil.getBooleanOrAlias(props, "deletesAreVisible", "DeletesAreVisible", false));

			String fileExt = props.getProperty("DefaultExtension");
			if (fileExt != null) {
				// An empty value or the literal "null" disables the default extension rather than
				// keeping "dbf".
				if (fileExt.length() == 0 || fileExt.equals("null"))
					fileExt = null;

				this.defaultExtension = fileExt;
			}

			this.otherExtensions = PropertyUtil.getBoolean(props, "OtherExtensions", false);
			// "versionNumber" takes precedence over "Version Number". The value is parsed as hex,
			// so "30" gives 48, and "DB2K" gives 4 and sets db2kVersion. Anything that is not hex
			// throws NumberFormatException out of the constructor.
			s = props.getProperty("versionNumber");
			if (s == null)
				s = props.getProperty("Version Number");
			if (s != null) {
				if (s.length() == 4 && "DB2K".equalsIgnoreCase(s)) {
					this.versionNumber = 4;
					this.db2kVersion = true;
				} else
					this.versionNumber = Short.parseShort(s, 16);
			}

			s = props.getProperty("blockSize");
			if (s == null)
				s = props.getProperty("BLOCKSIZE");
			if (s != null) {
				// Parsed in base 10. The largest scaled value, 32*512=16384, still fits in a
				// short, and the default 64 is kept as is.
				this.blockSize = Short.parseShort(s, 10);
				// Values up to 32 are scaled by 512, so 2 becomes 1024. Values above 32 are used
				// as given.
				if (blockSize <= 32)
					blockSize *= 512;
			}

			// "ignore" sets missingMemoMode to 1 and "repair" sets it to 2. Any other value leaves
			// it unchanged.
			s = PropertyUtil.getPropertyOrAlias(props, "missingMemoFile", "MissingMemoFile");
			if (s != null) {
				if (s.equalsIgnoreCase("ignore"))
					this.getBindContext().missingMemoMode = 1;
				else if (s.equalsIgnoreCase("repair"))
					this.getBindContext().missingMemoMode = 2;
			}
	
			this.loadIndices = BindContext.getBooleanProperty(props, "loadIndices", true);
	
			s = props.getProperty("COMPACTEDINDEX");
			if (s != null && s.equalsIgnoreCase("false"))
				this.compactedIndex = false;
	
			// The suffix string is stored exactly as given. Only the type code comes from the
			// case-insensitive match, and an unrecognised suffix gives INDEX_TYPE_UNKNOWN.
			s = props.getProperty("Default Index Suffix");
			if (s != null) {
				defaultIndexSuffix = s;
				if (s.length() == 0)
					defaultIndexType = INDEX_TYPE_NONE;
				else if (s.equalsIgnoreCase("IDX"))
					defaultIndexType = INDEX_TYPE_IDX;
				else if (s.equalsIgnoreCase("CDX"))
					defaultIndexType = 0;
				else if (s.equalsIgnoreCase("MDX"))
					defaultIndexType = INDEX_TYPE_MDX;
				else if (s.equalsIgnoreCase("NDX"))
					defaultIndexType = INDEX_TYPE_NDX;
				else if (s.equalsIgnoreCase("NTX"))
					defaultIndexType = INDEX_TYPE_NTX;
				else
					defaultIndexType = INDEX_TYPE_UNKNOWN;
			}
	
			// Unlike the default suffix, an unrecognised incremental index value falls back to
			// INDEX_TYPE_NONE.
			s = props.getProperty("Incremental Index");
			if (s != null) {
				if (s.length() == 0)
					incrementalIndexType = INDEX_TYPE_NONE;
				else if (s.equalsIgnoreCase("NTX"))
					incrementalIndexType = INDEX_TYPE_NTX;
				else if (s.equalsIgnoreCase("IDX"))
					incrementalIndexType = INDEX_TYPE_IDX;
				else if (s.equalsIgnoreCase("CDX"))
					incrementalIndexType = 0;
				else if (s.equalsIgnoreCase("MDX"))
					incrementalIndexType = INDEX_TYPE_MDX;
				else if (s.equalsIgnoreCase("NDX"))
					incrementalIndexType = INDEX_TYPE_NDX;
				else
					incrementalIndexType = INDEX_TYPE_NONE;
			}

			// The memo file is opened only inside the props != null branch. An IOException becomes
			// an SQLException before any storage is opened.
			if (bindCtx.storageType == 5 && bindCtx.filePath != null) {
				try {
					this.memoFile = new FileHandle(bindCtx.filePath, bindCtx.fileMode);
				} catch (IOException e) {
					throw SQLState.SQLException(null, e, 32768);
				}
			}
		}
		
		// If initStorage or the memory-file loading throws, opened stays false and the finally
		// block closes memoFile, so no handle is leaked.
		boolean opened = false;
		try {
		initStorage(bindCtx, SUPPORTED_SUFFIXES);

		// Only DataFile storage can be wrapped. Other storage types run without the memo handle at
		// this level.
		if (memoFile != null && bindCtx.storage instanceof DataFile)
			bindCtx.storage = new MemoFileWrapper((DataFile) bindCtx.storage, memoFile);
		
		this.memoryVariables = new FilteredJoin(this);

		if (props != null) {
			String ourceFile = props.getProperty("memoryFile");
			if (ourceFile != null && ourceFile.length() > 0) {
				// The memory file is first resolved inside the storage and then as a standalone
				// path. If it exists in neither place, construction fails.
				DbfFileHandle f = this.getBindContext().storage.resolve(ourceFile);
				if (! f.exists())
					f = StorageFactory.fromPath(ourceFile, bindCtx);
                if (!f.exists())
            		throw SQLState.SQLException("memory file "+ f + " doesn't exist.", 217353);
				loadMemoFile(this, f);
			}
		}
		opened = true;
		} finally {
			if (! opened && memoFile != null) {
				try {
					memoFile.close();
				} catch (IOException e) {
					;
				}
				memoFile = null;
			}
		}
	}

	/**
	 * Checks isClosed before locking, then closes the base connection before the memo handle.
	 * Setting memoFile to null makes a repeated call skip the memo close, and a close failure on
	 * the memo is ignored.
	 */
	public void close()
		throws SQLException
	{
		if (! this.isClosed()) {
			synchronized (this) {
				super.close();
				
				if (memoFile != null) {
					try {
						memoFile.close();
					} catch (IOException e) {
						;
					}
					memoFile = null;
				}
			}
		}
	}
	
	protected String getVersionString() {
		return "Version " + getMajorVersionNumber() + "." +
			getMinorVersionNumber() + " For Evaluation Purpose";
	}

	/**
	 * Adds column-metadata rows for each table file under base whose name matches tableName. Each
	 * file's base name is used as the table name and scheme as the schema.
	 */
	private static void addSystemRecords(
			DbfConnection conn, ObjectArrayList records,
			DbfFileHandle base, String catalog, String scheme, String tableName,
			String columnName, int lockType, BindContext bCtx)
		throws SQLException
	{
		ObjectArrayList fv = listTableFiles(conn, base, tableName);
		for (int i = 0; i < fv.size(); i++) {
			DbfFileHandle f = (DbfFileHandle) fv.get(i);
			BaseDriver.addTableMetadata(31,
					records, conn, f, catalog, scheme, f.getBaseName(), columnName);
		}
	}

    /**
     * Unless the lock type is 4096, READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE are all
     * lowered to READ_UNCOMMITTED; for example, SERIALIZABLE is stored as READ_UNCOMMITTED. Other
     * levels pass through unchanged.
     */
    protected void setIsolationLevel(int level)
    	throws SQLException
    {
    	if (getLockType() != 4096 &&
        		(level == Connection.TRANSACTION_READ_COMMITTED ||
            	level == Connection.TRANSACTION_REPEATABLE_READ ||
            	level == Connection.TRANSACTION_SERIALIZABLE))
    		level = Connection.TRANSACTION_READ_UNCOMMITTED;
    	
    	super.setIsolationLevel(level);
    }

	/**
	 * Collects columns from two sources. The top level is used when the schema pattern matches the
	 * empty string: its rows have a null schema, and logical tables are added too. Subdirectories
	 * and containers found by collectTableNames follow, with their relative path as the schema.
	 */
	private static final ObjectArrayList listColumns(
			DbfConnection conn, String catalog, String schemaPattern,
			String tableName, String columnName, int lockType, BindContext bCtx)
		throws SQLException
	{
		DbfFileHandle base = conn.getSchemaDirectory(catalog, null);

		ObjectArrayList result = new ObjectArrayList(40);

		// show "SYSTEM TABLES"
		if (isPatternMatch("", schemaPattern)) {
			addSystemRecords(conn, result, base, catalog, null, tableName, columnName, lockType, bCtx);

			// show "LOGICALTABLES"
			conn.addLogicalTableMetadata(31, result, catalog, null, tableName, columnName);
		}

		// show "TABLES"
		if (schemaPattern != null && schemaPattern.length() > 0) {
			// fv and path are parallel lists: entry i of path is the schema name for the file at
			// entry i of fv.
			ObjectArrayList fv = new ObjectArrayList(10);
			ObjectArrayList path = new ObjectArrayList(10);
			collectTableNames(conn, fv, path, null, base, schemaPattern, bCtx.lockType, bCtx.charset);

			for (int i = 0; i < fv.size(); i++) {
				DbfFileHandle f = (DbfFileHandle) fv.get(i);
				String pt = (String) path.get(i);
				addSystemRecords(conn, result, f, catalog, pt, tableName, columnName, lockType, bCtx);
			}
		}

		return result;
	}

	/**
	 * Adds one 10-element table row per matching file. Both TABLE_NAME and the remarks slot hold
	 * the file's base name.
	 */
	private static void addColumnRows(DbfConnection conn,
			ObjectArrayList records, DbfFileHandle base,
			String ourceFile, String dbcProperty, String tableName,
			String tableType, String remarks)
		throws SQLException
	{
		ObjectArrayList fv = listTableFiles(conn, base, tableName);
		for (int i = 0; i < fv.size(); i++) {
			DbfFileHandle f = (DbfFileHandle) fv.get(i);
			String fileName = f.getBaseName();
			records.add(new Object[] {
				ourceFile,			//  1 TABLE_CAT
				dbcProperty,		//  2 TABLE_SCHEM
				fileName,			//  3 TABLE_NAME
				tableType,			//  4 "TABLE","VIEW"
				fileName,			//  5 remarks
				null,				//  6 type catalog
				null,				//  7 type schema
				null,				//  8 type name
				null,				//  9 self-referencing column
				null,				// 10 identifier generation
			});
		}
	}

	/**
	 * Returns an empty list when listTableNames gives null. With no pattern, "%.ext" matches every
	 * table file. Otherwise the extension is appended unless already present, compared
	 * case-insensitively, so "orders" becomes "orders.dbf" and "ORDERS.DBF" is left alone.
	 */
	private static ObjectArrayList listTableFiles(
			DbfConnection conn, DbfFileHandle base, String tableNamePattern)
		throws SQLException
	{
		ObjectArrayList result = new ObjectArrayList();

		String[] tables = listTableNames(conn, base);
		if (tables != null) {
			// A container file is not a directory, so its tables are resolved next to it in the
			// parent directory.
			if (! base.isDirectory()) {
				base = base.getParent();
			}
			if (null == tableNamePattern || tableNamePattern.length() == 0) {
				tableNamePattern = "%." + conn.getDefaultExtension();
			} else {
				if (! tableNamePattern.toLowerCase().endsWith("." + conn.getDefaultExtension())) {
					tableNamePattern += "." + conn.getDefaultExtension();
				}
			}
			for (int i = 0; i < tables.length; i++) {
				DbfFileHandle f = base.resolve(tables[i]);
				if (! f.exists())
					continue;

				if (! isPatternMatch(f.getName(), tableNamePattern))
					continue;
				result.add(f);
			}
		}

		return result;
	}
	
	/**
	 * Resolves an exact table name, not a pattern, to a file in the schema directory, or beside
	 * the container when the schema is a container file.
	 */
	private static DbfFileHandle resolveTable(
			DbfConnection conn, String catalog,
			String schema, String tableName)
		throws SQLException
	{
		DbfFileHandle base = conn.getSchemaDirectory(catalog, schema);
		if (! base.isDirectory())
			base = base.getParent();

		return base.child(tableName, conn.getDefaultExtension());
	}

	/**
	 * Walks base depth-first. Each directory is recorded when its lowercased relative path, such
	 * as "a/b", matches the pattern, and is searched further whether or not it matched. Plain
	 * files are recorded only when isDatabaseFile accepts them and their base name with the prefix
	 * matches.
	 */
	private static final void collectTableNames(
		DbfConnection conn,
		ObjectArrayList targets, ObjectArrayList paths,
		String prefixName, DbfFileHandle base, String tableNamePattern,
		int lockType, String htmlTable)
			throws SQLException
	{
		String[] subNames = listFileNames(base);
		if (subNames == null)
			return;
		for (int i = 0; i < subNames.length; i++) {
		    DbfFileHandle f = base.resolve(subNames[i]);
			if (f.isDirectory()) {
				String n = f.getName().toLowerCase();
				String pt = n;
				if (prefixName != null)
					pt = prefixName + '/' + pt;
				if (isPatternMatch(pt, tableNamePattern)) {
				    targets.add(f);
				    paths.add(pt);
				}
				collectTableNames(conn, targets, paths, pt, f, tableNamePattern, lockType, htmlTable);
			} else if (f.exists()) {
				if (isDatabaseFile(conn, f, lockType)) {
					String pt = f.getBaseName();
					if (prefixName != null)
						pt = prefixName + '/' + pt;
					if (isPatternMatch(pt, tableNamePattern)) {
						targets.add(f);
					    paths.add(pt);
					}
				}
			}
		}
	}

	/**
	 * A null types array means both TABLE and VIEW. Table rows come first, then logical tables are
	 * added as views.
	 */
	private static final ObjectArrayList listTables(
			DbfConnection conn, String catalog,
			String schemaPattern, String tableNamePattern, 
			String[] types, String remarks)
		throws SQLException
	{
		ObjectArrayList result = new ObjectArrayList(40);
		DbfFileHandle base;

		// show "SYSTEM TABLES"
		if (types == null || ArrayUtils.indexOf(types, "TABLE") >= 0) {
			base = conn.getSchemaDirectory(catalog, null);
			if (isPatternMatch("", schemaPattern)) {
				addColumnRows(conn, result, base, catalog, null, tableNamePattern, "TABLE", remarks);
			}
			// show TABLES
			if (schemaPattern != null && schemaPattern.length() > 0) {
				ObjectArrayList fv = new ObjectArrayList(10);
				ObjectArrayList path = new ObjectArrayList(10);
				collectTableNames(conn, fv, path, null, base, schemaPattern, conn.getLockType(), remarks);
	
				for (int i = 0; i < fv.size(); i++) {
					DbfFileHandle f = (DbfFileHandle) fv.get(i);
					String pt = (String) path.get(i);
					addColumnRows(conn, result, f, catalog, pt, tableNamePattern, "TABLE", remarks);
				}
			}
		}
		
		// show "LOGICALTABLES"
		if (types == null || ArrayUtils.indexOf(types, "VIEW") >= 0) {
			conn.addLogicalTables(71, result, catalog, null, tableNamePattern, null, remarks);
		}
		
		return result;
	}

	/**
	 * Names pass through normalizeName before matching, and the rows are sorted on zero-based
	 * positions with the connection's collator.
	 */
	protected ObjectArrayList getTables(String catalog,
			String schemaPattern, String tableNamePattern, String[] types, String remarks)
		throws SQLException
	{
		final String f0 = normalizeName(catalog);
		final String f1 = normalizeName(schemaPattern);
		final String f2 = normalizeName(tableNamePattern);

		final int[] pos = {3, 1, 2};		// TABLE_TYPE, TABLE_SCHEM, TABLE_NAME

		return sortRows(this.listTables(this,
				f0, f1, f2,
				types, remarks),
				pos,
				getCollator()
			);
	}

	protected ObjectArrayList getColumns(String catalog,
			String schemaPattern, String tableNamePattern, String columnName)
		throws SQLException
	{
		final String f0 = normalizeName(catalog);
		final String f1 = normalizeName(schemaPattern);
		final String f2 = normalizeName(tableNamePattern);

		final int[] pos = {1, 2, 16};	// TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION

		return sortRows(this.listColumns(this,
				f0, f1, f2,
				columnName, getLockType(), this.getBindContext()),
				pos,
				getCollator()
			);
	}

	/**
	 * Takes one exact table instead of a pattern. Logical-table privileges are added only when the
	 * schema matches the empty string, and rows are sorted on positions 3 and 6.
	 */
	protected ObjectArrayList getColumnPrivileges(
			String catalog, String schema,
			String tableName, String columnNamePattern)
			throws SQLException
	{
		String cat = normalizeName(catalog);
		String sch = normalizeName(schema);
		String table = normalizeName(tableName);
		ObjectArrayList result = new ObjectArrayList(40);
		DbfFileHandle f = resolveTable(this, cat, sch, table);
		if (f.exists()) {
			BaseDriver.addTableMetadata(32,
					result, this, f, cat, sch, f.getBaseName(), columnNamePattern);
		}
		// show "LOGICALTABLES"
		if (isPatternMatch("", sch)) {
			addLogicalTableMetadata(32, result, cat, sch, table, columnNamePattern);
		}
		result.sort(new int[] { 3, 6 }, getCollator());
		return result;
	}
	
	/**
	 * Returns the fixed type list in insertion order, not sorted by type code. Each 18-slot row
	 * follows the JDBC getTypeInfo layout, from TYPE_NAME, DATA_TYPE and PRECISION through
	 * NUM_PREC_RADIX. Slot 12, the local type name, gives the dBase field letter.
	 */
	protected ObjectArrayList getTypeInfo()
			throws SQLException
	{
		ObjectArrayList result = new ObjectArrayList(14);
		
		Object[] e;

		// Slot 6 = 1 is typeNullable. Slot 8 uses the JDBC searchability constants: 0 for none, 2
		// for basic predicates and 3 for fully searchable. Columns marked with 3 accept LIKE.
		result.add(e = new Object[18]);
		e[0]	= "BIT";
		e[1]	= new Short((short) Types.BIT);
		e[2]	= ValueConverter.valueOf(1);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Logical ('L')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 0);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;

		result.add(e = new Object[18]);
		e[0]	= "BOOLEAN";
		e[1]	= new Short((short) Types.BOOLEAN);
		e[2]	= ValueConverter.valueOf(1);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Logical ('L')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 0);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		// BLOB and JAVA_OBJECT both map to the General field, have no literal quoting and cannot
		// be searched.
		result.add(e = new Object[18]);
		e[0]	= "BLOB";
		e[1]	= new Short((short) Types.BLOB);
		e[2]	= ValueConverter.valueOf(Integer.MAX_VALUE);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 0);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "General ('G')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "JAVA_OBJECT";
		e[1]	= new Short((short) Types.JAVA_OBJECT);
		e[2]	= ValueConverter.valueOf(Integer.MAX_VALUE);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 0);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "General ('G')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		// Character-like rows (CLOB, CHAR, VARCHAR, the binary types) use single quotes as literal
		// prefix and suffix. CHAR and VARCHAR allow up to 254 characters.
		result.add(e = new Object[18]);
		e[0]	= "CLOB";
		e[1]	= new Short((short) Types.CLOB);
		e[2]	= ValueConverter.valueOf(Integer.MAX_VALUE);
		e[3]	= "'";
		e[4]	= "'";
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 3);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Memo ('M')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "CHAR";
		e[1]	= new Short((short) Types.CHAR);
		e[2]	= ValueConverter.valueOf(254);
		e[3]	= "'";
		e[4]	= "'";
		e[5]	= "max length";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 3);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Character column with width n ('C')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "VARCHAR";
		e[1]	= new Short((short) Types.VARCHAR);
		e[2]	= ValueConverter.valueOf(254);
		e[3]	= "'";
		e[4]	= "'";
		e[5]	= "max length";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 3);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Character column with width n ('C')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;

		// FLOAT reports Types.DOUBLE with a precision of 15 digits.
		result.add(e = new Object[18]);
		e[0]	= "FLOAT";
		e[1]	= new Short((short) Types.DOUBLE);
		e[2]	= ValueConverter.valueOf(15);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= Boolean.FALSE;
		e[10]	= Boolean.FALSE;
		e[11]	= Boolean.FALSE;
		e[12]	= "Double ('B')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "NUMERIC";
		e[1]	= new Short((short) Types.NUMERIC);
		e[2]	= ValueConverter.valueOf(18);
		e[3]	= null;
		e[4]	= null;
		e[5]	= "precision,scale";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= Boolean.FALSE;
		e[10]	= Boolean.FALSE;
		e[11]	= Boolean.FALSE;
		e[12]	= "Numeric column of width n with d decimal places ('N')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 18);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "DECIMAL";
		e[1]	= new Short((short) Types.DECIMAL);
		e[2]	= ValueConverter.valueOf(18);
		e[3]	= null;
		e[4]	= null;
		e[5]	= "precision,scale";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= Boolean.FALSE;
		e[10]	= Boolean.FALSE;
		e[11]	= Boolean.FALSE;
		e[12]	= "Floating numeric column of  width n with d decimal places ('F')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 18);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		// The currency row uses a driver-specific type code rather than a java.sql.Types constant.
		// It marks fixed precision and scale (slot 10) with both minimum and maximum scale 4.
		result.add(e = new Object[18]);
		e[0]	= "OTHER (Currency)";
		e[1]	= new Short((short) 1112);
		e[2]	= ValueConverter.valueOf(15);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= Boolean.FALSE;
		e[10]	= Boolean.TRUE;
		e[11]	= Boolean.FALSE;
		e[12]	= "Currency ('Y')";
		e[13]	= new Short((short) 4);
		e[14]	= new Short((short) 4);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "INTEGER";
		e[1]	= new Short((short) Types.INTEGER);
		e[2]	= ValueConverter.valueOf(10);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= Boolean.FALSE;
		e[10]	= Boolean.FALSE;
		e[11]	= Boolean.FALSE;
		e[12]	= "Integer ('I')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 0);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		// Date and timestamp literals are enclosed in braces.
		result.add(e = new Object[18]);
		e[0]	= "DATE";
		e[1]	= new Short((short) Types.DATE);
		e[2]	= ValueConverter.valueOf(10);
		e[3]	= "{";
		e[4]	= "}";
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Date ('D')";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;

		result.add(e = new Object[18]);
		e[0]	= "TIMESTAMP";
		e[1]	= new Short((short) Types.TIMESTAMP);
		e[2]	= ValueConverter.valueOf(19);
		e[3]	= "{";
		e[4]	= "}";
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.FALSE;
		e[8]	= new Short((short) 2);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "DateTime ('T')";
		e[13]	= new Short((short) 0);
		e[14]	= new Short((short) 0);
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;

		result.add(e = new Object[18]);
		e[0]	= "LONGVARBINARY";
		e[1]	= new Short((short) Types.LONGVARBINARY);
		e[2]	= ValueConverter.valueOf(Integer.MAX_VALUE);
		e[3]	= null;
		e[4]	= null;
		e[5]	= null;
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 0);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Binary Large Object";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "VARBINARY";
		e[1]	= new Short((short) Types.VARBINARY);
		e[2]	= ValueConverter.valueOf(254);
		e[3]	= "'";
		e[4]	= "'";
		e[5]	= "prefer length";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 3);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Binary column of width n";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		result.add(e = new Object[18]);
		e[0]	= "BINARY";
		e[1]	= new Short((short) Types.BINARY);
		e[2]	= ValueConverter.valueOf(254);
		e[3]	= "'";
		e[4]	= "'";
		e[5]	= "prefer length";
		e[6]	= ValueConverter.valueOf(1);
		e[7]	= Boolean.TRUE;
		e[8]	= new Short((short) 3);
		e[9]	= null;
		e[10]	= Boolean.FALSE;
		e[11]	= null;
		e[12]	= "Binary column of width n";
		e[13]	= null;
		e[14]	= null;
		e[15]	= null;
		e[16]	= null;
		e[17]	= null;
		
		return result;
	}

	/**
	 * The first three columns of every row are overwritten with the normalized requested names.
	 * The sort keys 3, 6, 5, 7 follow the getIndexInfo order NON_UNIQUE, TYPE, INDEX_NAME,
	 * ORDINAL_POSITION.
	 */
	protected ObjectArrayList getIndexInfo(String catalog,
			String schemaPattern, String tableName, boolean approximate, boolean unique)
		throws SQLException
	{
		final String f0 = normalizeName(catalog);
		final String f1 = normalizeName(schemaPattern);
		final String f2 = normalizeName(tableName);
		
		ObjectArrayList ol = readTableMetadata(51, approximate,
			this,
			resolveTable(this, f0, f1, f2),
			f0, f1, f2);
		for (int i = 0; i < ol.size(); i++) {
			Object[] e = (Object[]) ol.get(i);
			e[0] = f0;
			e[1] = f1;
			e[2] = f2;
		}

		ol.sort(new int[] { 3, 6, 5, 7 }, getCollator());
		
		return ol;
	}

	/**
	 * Procedures, super types, UDTs, exported keys, cross references and version columns are all
	 * reported as empty lists.
	 */
	protected ObjectArrayList getProcedures(String catalog,
			String schemaPattern, String procedureNamePattern)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	/**
	 * With no primary key, the result is the row-id column if getRowIdColumn gives one. Otherwise
	 * a key column is reported when the table has at most two key rows, or when the column is
	 * "_rowid_". For example, three key columns with none named "_rowid_" give an empty result.
	 */
	protected ObjectArrayList getBestRowIdentifier(String catalog,
			String schemaPattern, String tableName, int scope, boolean nullable)
		throws SQLException
	{
		ObjectArrayList testResult = this.getPrimaryKeys(catalog, schemaPattern, tableName);

		ObjectArrayList tempResult = new ObjectArrayList();
		Object[] e;

		if (testResult.size() == 0) {
			e = this.getRowIdColumn(catalog, schemaPattern, tableName);
			if (e != null)
				tempResult.add(e);
		} else {
			for (int i = 0; i < testResult.size(); i++) {
				Object[] e0 = (Object[]) testResult.get(i);
				// e0[3]: primary key COLUMN_NAME
				if (testResult.size() <= 2 ||
					"_rowid_".equals(e0[3]))
				{
					e = new Object[8];
					e[1] = e0[3];
					if ("_rowid_".equals(e[1])) {
						// "_rowid_" is reported as a temporary-scope pseudo column. Real key
						// columns get transaction scope and the not-pseudo flag.
						e[0] = new Short((short)
								DatabaseMetaData.bestRowTemporary );
						e[7] = new Short((short)
								DatabaseMetaData.bestRowPseudo);
					} else {
						e[0] = new Short((short)
								DatabaseMetaData.bestRowTransaction );
						e[7] = new Short((short)
								DatabaseMetaData.bestRowNotPseudo);
					}
					ObjectArrayList columns = this.getColumns(
							catalog, schemaPattern, tableName, (String) e[1]);
					// The type slots are copied from positions 4 to 8 of the single getColumns
					// row: DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS. If
					// the lookup does not give exactly one row, the key column is left out.
					if (columns.size() == 1) {
						Object[] e1 = (Object[]) columns.get(0);
						e[2] = e1[4];
						e[3] = e1[5];
						e[4] = e1[6];
						e[5] = e1[7];
						e[6] = e1[8];
						tempResult.add(e);
					}
				}
			}
		}

		return tempResult;
	}

	protected ObjectArrayList getSuperTypes(String catalog,
			String schemaPattern, String typeNamePattern)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	/**
	 * Always reads in approximate mode, rewrites the catalog, schema and table slots, and sorts by
	 * COLUMN_NAME at position 3.
	 */
	protected ObjectArrayList getPrimaryKeys(String catalog,
			String schemaPattern, String tableName)
		throws SQLException
	{
		final String f0 = normalizeName(catalog);
		final String f1 = normalizeName(schemaPattern);
		final String f2 = normalizeName(tableName);
		
		ObjectArrayList ol = readTableMetadata(52, true,
			this,
			resolveTable(this, f0, f1, f2), f0, f1, f2);
		for (int i = 0; i < ol.size(); i++) {
			Object[] e = (Object[]) ol.get(i);
			e[0] = f0;
			e[1] = f1;
			e[2] = f2;
		}

		ol.sort(new int[] { 3 }, getCollator());
		
		return ol;
	}

	protected ObjectArrayList getUDTs(String catalog,
			String schemaPattern, String typeNamePattern,
			int[] types)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getExportedKeys(String catalog,
			String schemaPattern, String tableName)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getCrossReference(
			String parentCatalog, String parentSchemaPattern, String parentTable,
			String foreignCatalog, String foreignSchemaPattern, String foreignTable)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getVersionColumns(
			String catalog, String schemaPattern, String tableName)
			throws SQLException
	{
		return new ObjectArrayList(0);
	}

	/**
	 * A directory is listed directly. Any other handle is treated as a container and its table
	 * entries are read with SQL. Any exception gives null, which listTableFiles treats as having
	 * no tables.
	 */
	private static String[] listTableNames(
			DbfConnection conn, DbfFileHandle f)
		throws SQLException
	{
    	if (f == null)
    		return null;
    	
		if (f.isDirectory()) {
			return listFileNames(f);
		}

    	Statement stmt = null;
    	ResultSet rs = null;
		try {
			String s = f.getPath();
			// A path without a double quote is wrapped in double quotes; one that contains a
			// double quote is wrapped in brackets.
			if (s.indexOf('\"') < 0) {
				s = '\"' + s + '\"';
			} else {
				s = '[' + s + ']';
			}
			stmt = conn.createStatement();
			// The catalog and otherExtensions are connection-wide state. They are changed only
			// while holding the connection lock and are restored in finally, even when the query
			// throws.
			synchronized (conn) {
				boolean otherExtensions = conn.otherExtensions;
				String catalog = conn.getCatalog();
				try {
					if (catalog != null)
						conn.setCatalog(null);
					if (! otherExtensions)
						conn.otherExtensions = true;
					rs = stmt.executeQuery("SELECT OBJECTNAME,PROPERTY FROM " + s + " where ObjectType='Table' and deleted()=false");
				} finally {
					if (catalog != null)
						conn.setCatalog(catalog);
					if (! otherExtensions)
						conn.otherExtensions = false;
				}
			}
			ObjectArrayList result = new ObjectArrayList();
			// A table name is taken from OBJECTNAME. If no such file exists beside the container,
			// the trimmed PROPERTY value is tried, and an entry with neither file is skipped.
			while (rs.next()) {
				DbfFileHandle table = f.sibling(rs.getString(1), conn.getDefaultExtension());
				if (! table.exists()) {
					table = f.sibling(rs.getString(2).trim(), conn.getDefaultExtension());
					if (! table.exists())
						continue;
				}
				result.add(table.getName());
			}
			String[] r = new String[result.size()];
			result.toArray(r);
			return r;
		} catch (Exception e) {
			return null;
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * A name like orders.dbf can arrive as qualifier "orders" and name "dbf". When the name equals
	 * the default extension, the two are joined back into one table name.
	 */
	protected DbfFileHandle findTable(ColumnSpec cs)
		throws SQLException
	{
		if (cs.getQualifier() != null &&
			cs.getName().equalsIgnoreCase(getDefaultExtension())) {
			cs.setName(cs.getQualifier() + "." + cs.getName());
			cs.setQualifier(null);
		}
		
		DbfFileHandle f = this.getTableFor(cs);
	    // An unreadable table that belongs to a container may be stored under another name. That
	    // name is read from the container and used if readable; otherwise the call fails.
	    if (! f.isReadable()) {
	    	if (f.getDatabase() != null) {
	    		String tn = DbfTable.readTableProperty(f.getDatabase(), f.getBaseName(), this.getLockType(), this.getBindContext());
	    		if (tn != null) {
	    			DbfFileHandle renamed = f.withName(tn);
	    			if (renamed.isReadable())
	    				return renamed;
	    		}
	    	}
			throw SQLState.SQLException("Table " + f + " doesn't exist.", 212992);
	    }

	    return f;
	}

	/**
	 * Indexes load only when the cursor is joined and loadIndices is set.
	 */
	protected QueryNode createRowCursor(
			TransactionLog tLog, DbfFileHandle f,
			ColumnSpec statement, int resultSetType, int resultSetConcurrency, boolean joined)
		throws SQLException
	{
			return new DbfTable(tLog, f, statement, resultSetType,
				this.getLockType(), this.getBindContext(), resultSetConcurrency,
				indexFiles,
				incrementalIndexType,
				joined && loadIndices);
	}

	protected ResultRow createCursor(
			BaseTable2 rs, String tableId, int resultSetType,
			int resultSetConcurrency, boolean heading)
		throws SQLException
	{
			return new DbfTable((CursorResultSet) rs, tableId,
				resultSetType, this.getLockType(), this.getBindContext(), resultSetConcurrency,
				indexFiles,
				incrementalIndexType,
				heading && loadIndices);
	}

	private DbfFileHandle getTableFor(ColumnSpec cs)
		throws SQLException
	{
		return listTableFiles2(this,
				this.getBindContext().storage, cs, this.getDefaultExtension(),
				this.otherExtensions, this.getLockType());
	}

	/**
	 * When the resolved file is missing and its parent is not a directory, the parent is taken as
	 * a container. A missing parent is retried with the "dbc" extension. For example, for
	 * shop/orders.dbf where shop is missing but shop.dbc exists, the table becomes orders.dbf
	 * beside shop.dbc, linked to that database.
	 */
	private static final DbfFileHandle listTableFiles2(DbfConnection conn,
			DbfFileHandle file, ColumnSpec spec, String defaultExt, boolean
			otherExt, int d) throws SQLException
	{
		DbfFileHandle result = BaseDriver.resolveTableFile(conn, file, spec, defaultExt, otherExt);
		if (! result.exists()) {
		    DbfFileHandle p = result.getParent();
		    if (p != null && !p.isDirectory()) {
			if (! p.exists() && !"dbc".equalsIgnoreCase(p.getExtension())) {
			    p = p.sibling(p.getBaseName(), "dbc");
			}
			if (p.exists() &&
				"dbc".equalsIgnoreCase(p.getExtension())) 
			{
			    result = p.sibling(result.getBaseName(), defaultExt);
			    result.setDatabase(p);
			}
		    }
		}

		// Every resolved DataFile gets the shared memo handle, just as the storage did in the
		// constructor.
		if (conn.memoFile != null && result instanceof DataFile)
			result = new MemoFileWrapper((DataFile) result, conn.memoFile);
		
		return result;
	}
	
	/**
	 * With otherExtensions on, a qualifier that is not a directory is taken as part of a file
	 * name. For example, a.txt read as qualifier "a" and name "txt" is joined back to "a.txt"
	 * before the stream is loaded.
	 */
	protected int loadFromStream(boolean add,
			ColumnSpec cs, InputStream inp)
			throws SQLException
	{
		if (otherExtensions &&
			 cs.getQualifier() != null &&
			 ! getBindContext().storage.resolve(cs.getQualifier()).isDirectory())
		{
			cs.setName(cs.getQualifier() + "." + cs.getName());
			cs.setQualifier(null);
		}
		
		return DBFTable2.readFromStream(add, this.getTableFor(cs), inp, this.getLockType(), this.getBindContext());
	}
	
	/**
	 * Writes the rows with the configured version, block size, code page from the charset and DB2K
	 * flag. Only if rows were written is SQL built from parentKeys and run. Its update count is
	 * added to the result, and the statement is closed even on failure.
	 */
	protected int insertRows(boolean appending,
			ColumnSpec cs, ObjectArrayList records, ObjectArrayList[] parentKeys)
			throws SQLException
	{
		if (otherExtensions &&
			 cs.getQualifier() != null &&
			 ! getBindContext().storage.resolve(cs.getQualifier()).isDirectory())
		{
			cs.setName(cs.getQualifier() + "." + cs.getName());
			cs.setQualifier(null);
		}
		
		int result = DBFTable2.writeRows(appending, getTableFor(cs),
				records, versionNumber, blockSize, DBFTable2.codePageId(this.connectionInfo.charset),
				db2kVersion, this.getLockType(), this.getBindContext());

		if (result > 0) {
			String constraint = ConstraintDef.createIndexSql(cs, parentKeys);
			if (constraint != null) {
				Statement stmt = this.createStatement();
				try {
					result += stmt.executeUpdate(constraint);
				} finally {
					stmt.close();
				}
			}
		}
			
		return result;
	}
	
	/**
	 * Passes the index extensions and incremental index type so that dropTable can find the
	 * table's index files.
	 */
	protected int deleteRows(boolean accept,
			ColumnSpec cs)
		throws SQLException
	{
		return DbfTable.dropTable(accept, this.getTableFor(cs), indexFiles, incrementalIndexType, getLockType(), getBindContext());
	}

	/**
	 * Truncate, pack, alter, create index, drop index and reindex are not implemented here; each
	 * throws an SQLException with code 40960.
	 */
	protected int truncateTable(boolean accept,
			ColumnSpec cs)
		throws SQLException
	{
		throw SQLState.SQLException(
			"TRUNCATE TABLE doesn't been supported",
			40960);
	}

	protected int packTable(boolean accept,
			ColumnSpec cs)
		throws SQLException
	{
		throw SQLState.SQLException(
			"PACK TABLE doesn't been supported",
			40960);
	}
	
	protected int alterTable(ColumnSpec cs, AlterSpec ts)
		throws SQLException
	{
		throw SQLState.SQLException(
			"ALTER TABLE doesn't been supported",
			40960);
	}

	protected int createIndex(boolean unique,
			ColumnSpec cs, String indexName,
			boolean escape, IndexDescriptor[] order)
		throws SQLException
	{
		throw SQLState.SQLException(
			"CREATE INDEX doesn't been supported",
			40960);
	}

	protected int dropIndex(boolean accept,
			ColumnSpec cs, String indexName, ObjectArrayList indexFiles)
				throws SQLException
	{
		throw SQLState.SQLException(
			"DROP INDEX doesn't been supported",
			40960);
	}
	
	protected int reindex(ColumnSpec cs,
			ObjectArrayList indices)
		throws SQLException
	{
		throw SQLState.SQLException(
			"REINDEX doesn't been supported",
			40960);
	}

	/**
	 * Directories never count. A missing file counts when a file with its name and a "dbc"
	 * extension exists; an existing file counts only when its extension is "dbc".
	 */
	private static final boolean isDatabaseFile(DbfConnection conn,
			DbfFileHandle f, int version)
		throws SQLException
	{
		if (! f.isDirectory()) {
			if (!f.exists()) {
		        f = f.sibling(f.getName(), "dbc");

		        if (f.isFile())
		            return true;
			} else	if ("dbc".equalsIgnoreCase(f.getExtension()))
				return true;
		}

		return false;
	}

	/**
	 * Reads a sequence of records, each a 32-byte descriptor followed by l data bytes whose size
	 * depends on the type letter. The loop ends only when a descriptor read returns exactly one
	 * byte of value 26; any other short read throws. Scalars become named memory variables, while
	 * array headers collect the following values. The handle is closed in finally on every path.
	 */
	private static final void loadMemoFile(DbfConnection conn,
			final DbfFileHandle f)
		throws SQLException
	{
		DataAccess ra = null;

		try {
			BindContext ngBC = conn.getBindContext();

			ra = StorageFactory.open(f,
				6,
				4096,
				ngBC);

			// The data buffer starts at 64 bytes and is replaced by a larger one only when a field
			// needs more; it never shrinks.
			byte[] fieldDesc = new byte[32];
			byte[] buffer = new byte[64];
			KeyArrayList collectedArrays = new KeyArrayList();

			int pos = 0;
			while(true) {
				int j = ra.readAt(pos, fieldDesc);
				if (j < fieldDesc.length) {
					if (j == 1 && fieldDesc[0] == 26) {
						return;
					} else
						throw SQLState.SQLException(
							"An invalid memory file",
							139264);
				}
				pos += fieldDesc.length;

				// 32-byte descriptor: bytes 0-10 hold the field name, byte 11 the field type
				int l;
		
				int columnType;
				// The type letter is masked with 0x7f, so its high bit is ignored. Sizes are fixed
				// except for C and H: C reads its length from bytes 16-17 and H from bytes 12-13.
				switch (fieldDesc[11] & 0x7f) {
				case 'L':
					columnType = Types.BOOLEAN;
					l = 1;
					break;
				case 'C':
					columnType = Types.VARCHAR;
					l = ByteCodec.readInt(fieldDesc, 16, 2);
					break;
				case 'H':
					columnType = 1114;
					l = ByteCodec.readInt(fieldDesc, 12, 2);
					break;
				case 'S':
					columnType = 1114;
					l = 4001;
					break;
				case 'D':
					columnType = Types.DATE;
					l = 8;
					break;
				case 'N':
					columnType = Types.DOUBLE;
					l = 8;
					break;
				case 'A':
					columnType = Types.ARRAY;
					l = 4;
					break;
				default:
					throw SQLState.SQLException(
						"An unknown data type in memory file",
						40960);
				}

				if (buffer.length < l)
					buffer = new byte[l];
				if (ra.readRangeAt(pos, buffer, 0, l) < l)
					throw SQLState.SQLException(
						"An invalid memory file",
						139264);

		    	// The name is the part of the first 11 descriptor bytes before the first zero
		    	// byte, decoded with the connection charset.
		    	String fieldName = CharsetCodec.decode(ArrayUtils.copyUntil(fieldDesc, 0, 11, (byte) 0), ngBC.charset);
		    	
				pos += l;

				Object v = null;
				switch (columnType) {
				case Types.DOUBLE:
					v = ValueConverter.toDouble(ByteCodec.readLong(buffer, 0, Long.SIZE/8));
					break;
				case Types.VARCHAR:
					v = CharsetCodec.decode(ArrayUtils.copyUntil(buffer, 0, l, (byte) 0), ngBC.charset);
					break;
				case Types.BOOLEAN:
					v = (buffer[0] == 0x00) ?
						Boolean.FALSE : Boolean.TRUE;
					break;
				// The date is stored as a double. Values of 1e100 or more leave v null; smaller
				// values are truncated to long and converted by BigIntCodec.toDate.
				case Types.DATE:
					double n = Double.longBitsToDouble(
						ByteCodec.readLong(buffer, 0, Long.SIZE/8));
					if (n < 1e100)
						v = BigIntCodec.toDate((long) n);
					break;
				case 1114:
					v = ArrayUtils.subArray(buffer, 0, l);
					break;
				case Types.ARRAY:
					// s is the element count. Each element takes at least a 32-byte descriptor and
					// one data byte, so with pos=100 and s=3 the byte at 100+3*33-1=198 must be
					// readable. A negative count or a last byte beyond the int range is rejected.
					int s = ByteCodec.readInt(buffer, 0, 4);
					// every element takes at least a descriptor and one byte of data
					long lastByte = pos + (long) s * (fieldDesc.length + 1) - 1;
					if (s < 0 || lastByte > Integer.MAX_VALUE ||
						(s > 0 && ra.readAt((int) lastByte, new byte[1]) < 1))
						throw SQLState.SQLException(
							"An invalid memory file",
							139264);
					// An array header with elements is kept on collectedArrays instead of becoming
					// a variable itself. The following values fill it.
					v = new Object[s];
					// A zero-length array pushes nothing and is stored at once as an empty
					// variable.
					if (s > 0)
						collectedArrays.push(new Object[] {
							new Integer(s),
							v
						});
					break;
				}

				// values following an array header fill that array before anything else is stored
				if (collectedArrays.size() > 0 &&
					columnType != Types.ARRAY)
				{
					// The entry at index 0 keeps its remaining count. A 3-element array counts 3,
					// 2, 1, filling slots 0, 1, 2, and the entry is popped after the last one.
					// Array headers skip this branch and are not stored in an enclosing array.
					Object[] entry = (Object[]) collectedArrays.get(0);
					int s = ((Integer) entry[0]).intValue();
					Object[] array = (Object[]) entry[1];
					array[array.length - s] = v;
					if ((--s) == 0)
						collectedArrays.pop();
					else
						entry[0] = new Integer(s);
				} else {
					// Values outside any pending array become memory variables with their decoded
					// name, type code and value.
					conn.memoryVariables.add(new NamedValue(fieldName, columnType, v));
				}
			}
		} finally {
			if (ra != null)
				ra.close();
		}
	}
}
