/*
 * Manages the index files of one DBF table: it finds them by extension, opens each as a DataAccess
 * storage, builds IndexBase key objects from each, and keeps those keys in step with row changes,
 * while static helpers create, rebuild and drop index files by writing fresh NTX, NDX, MDX,
 * CDX-style and single-key headers. openIndexes collects the files and runs the constructor, whose
 * initIndexes fills the parallel arrays indexFiles, indexStorages and keysByIndex (one slot per
 * file) and the flat lists allKeys and uniqueKeys. Row-change methods lock each distinct file
 * through getAccessors, load the row into the shared recordLock cursor, evaluate each key's FOR
 * filter and expression, and pass the value to the key object. close nulls the arrays, so no
 * row-change or refresh call may follow it.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DataAccess;
import com.dorlafen.archive.DataFile;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.archive.IndexAccessor;
import com.dorlafen.archive.StorageFactory;
import com.dorlafen.codec.BigIntCodec;
import com.dorlafen.codec.FieldCodec;
import com.dorlafen.expression.ColumnBinding;
import com.dorlafen.expression.Converter;
import com.dorlafen.expression.Expression;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.BaseStatement;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.DuplicateChecker;
import com.dorlafen.sql.IndexDescriptor;
import com.dorlafen.sql.QueryExecutor;
import com.dorlafen.sql.RowCursor;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.TypeMapper;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

public class DBFIndex extends BaseStatement {
	
	/**
	 * Type codes returned by indexTypeOf: 0 to 4 are also positions in INDEX_EXTENSIONS and in any
	 * array from getIndexExtensions, TYPE_NONE marks a null extension and TYPE_UNKNOWN an
	 * extension that matches no entry.
	 */
	protected static final int TYPE_CDX = 0;
	protected static final int TYPE_MDX = 1;
	protected static final int TYPE_NTX = 2;
	protected static final int TYPE_NDX = 3;
	protected static final int TYPE_IDX = 4;
	protected static final int TYPE_NONE = 5;
	protected static final int TYPE_UNKNOWN = 6;
	
	/**
	 * The order must stay aligned with TYPE_CDX to TYPE_IDX, because createIndex indexes this
	 * array, or its overridden copy, with those constants to build file names.
	 */
	protected static final String INDEX_EXTENSIONS[] = { "CDX", "MDX", "NTX", "NDX", "IDX" };
	
	/**
	 * Base name handed to fileNamed to locate the default index file that attachIndexes and
	 * detachIndex receive.
	 */
	private static final String DEFAULT_INDEX_NAME = "CGP";
	
	/**
	 * One open storage per entry of indexFiles at the same position; opened in initIndexes with a
	 * 2048 buffer, and closed and nulled by close.
	 */
	protected DataAccess indexStorages[] = null;
	protected DbfFileHandle indexFiles[] = null;
	/**
	 * keysByIndex[i] holds the key objects createKeys built from file i; a multi-tag file may
	 * yield several, NDX and NTX files exactly one.
	 */
	protected transient IndexBase[][] keysByIndex = null;
	
	/**
	 * Cursor over a single table row. insertKey, updateKey and checkUniqueKey load a row into it
	 * and evaluate expressions while synchronized on it, and initIndexes binds every key
	 * expression to it, so one row is evaluated at a time per DBFIndex.
	 */
	protected RowCursor recordLock = null;
	
	/**
	 * Every key of every file, in file order then key order; the list updateKeys, deleteKeys and
	 * updateRecord walk, and the order the undo steps follow.
	 */
	private ObjectArrayList allKeys;
	
	/**
	 * Only keys of type 3, which the header writers' error messages treat as primary keys;
	 * insertUniqueKeys checks these for duplicates.
	 */
	private ObjectArrayList uniqueKeys;
	
	/**
	 * The indexFlags given to the constructor; getAccessors and checkUniqueKey pass it to
	 * openLock.
	 */
	private int tableIndexFlags;
	
	/**
	 * IndexPosition entries for keys that have a FOR filter, recorded only when initIndexes
	 * receives a flagList; cleared at the start of each initIndexes run.
	 */
	protected ObjectArrayList indexInfos;

	/**
	 * Attaches the existing files named in paths from position 2 on, matching main's argument
	 * layout where 0 is the dbf path and 1 the table name. Each name is resolved as a child of the
	 * table file; names that are not files print a warning and are skipped, and when none remain
	 * attachIndexes is not called at all. Example: paths {dir, t, a.cdx, gone.idx} attaches only
	 * a.cdx.
	 */
	protected static void addIndexFiles(DbfFileHandle file, String paths[]) throws SQLException
	{
		int flags = 4096;
		DbfFileHandle indexFile;
		ObjectArrayList inputIndexFiles = new ObjectArrayList(10);
		int count = 0;
		for (int i = 2; i < paths.length; i++)
		{
			indexFile = file.childFile(paths[i]);
			if (indexFile.isFile())
			{
				inputIndexFiles.add(indexFile);
				count++;
			}
			else
				System.out.println("A warning: " + indexFile + " doesn't exist.");
		}
		if (count > 0)
		{
			attachIndexes(inputIndexFiles, findDefaultIndexFile(file), flags, null);
		}
	}
	
	/**
	 * Attaches one or more existing index files to a DBF table, for example:
	 * java com.dorlafen.sql.dbf.DBFIndex dbfTablePath tableName indexFile1 [indexFile2 ...]
	 * @param args [0]: dbfTablePath [1]: table name [2...]: index file names
	 */
	public static void main(String[] args)
	{
		String dbfPath, tableName;
		try
		{
			int indexFlags = 4096;
			int indexMode = 500;
			BindContext bindContext = null;
			// Fewer than three arguments only prints the usage text; nothing is opened.
			switch (args.length)
			{
				case 0:
				case 1:
				case 2:
					System.out.println("Use it to supply existent index files");
					System.out.println("Useage: java com.dorlafen.sql.dbf.DBFIndex dbfTablePath tableName indexFileFullName1 [indexFileFullName2 ...]");
					System.out.println("An example: java com.dorlafen.sql.dbf.DBFIndex dbffiles test1 fff1.idx sss.cdx");
					break;
				default:
					bindContext = new BindContext(0, null, null, null);
					dbfPath = args[0];
					tableName = args[1];
					// Resolves tableName with the dbf suffix relative to dbfPath; a missing table
					// file raises an SQLException before any index file is examined.
					DbfFileHandle dfile = new DataFile(new File(dbfPath), bindContext).fileWithSuffix(tableName, "dbf");
					if (!dfile.isFile())
						throw SQLState.SQLException(dfile + " doesn't exist or isn't a file.", 212992);
					// The full args array is passed, since addIndexFiles itself skips the first
					// two entries.
					addIndexFiles(dfile, args);
			}
		} catch (Exception e)
		{
			// Every failure, including a missing table, is printed as text and swallowed, so main
			// returns normally either way.
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Without properties the shared static array itself is returned, so a caller that writes into
	 * the result changes it for all later callers; with properties a copy is made and each
	 * DefaultXXXExtension property that is set replaces its slot. Example: DefaultNTXExtension=XYZ
	 * gives {CDX, MDX, XYZ, NDX, IDX}.
	 */
	protected static String[] getIndexExtensions(Properties properties)
	{
		if (properties == null)
			return INDEX_EXTENSIONS;
		else
		{
			String overridedNames[] = new String[INDEX_EXTENSIONS.length];
			System.arraycopy(INDEX_EXTENSIONS, 0, overridedNames, 0, INDEX_EXTENSIONS.length);
			String v;
			v = properties.getProperty("DefaultCDXExtension");
			if (v != null)
				overridedNames[TYPE_CDX] = v;
			v = properties.getProperty("DefaultMDXExtension");
			if (v != null)
				overridedNames[TYPE_MDX] = v;
			v = properties.getProperty("DefaultNTXExtension");
			if (v != null)
				overridedNames[TYPE_NTX] = v;
			v = properties.getProperty("DefaultNDXExtension");
			if (v != null)
				overridedNames[TYPE_NDX] = v;
			v = properties.getProperty("DefaultIDXExtension");
			if (v != null)
				overridedNames[TYPE_IDX] = v;
			return overridedNames;
		}
	}

	/**
	 * Returns the first file, built by parent.fileNamed from an entry of indexSuffixNames, that
	 * exists as a file; forward scans from the CDX end and otherwise from the IDX end, so when
	 * both a CDX and an IDX file exist the direction decides which is returned.
	 */
	protected static final DbfFileHandle findIndexFile(DbfFileHandle parent, boolean forward, String[] indexSuffixNames, int serialNumber)
			throws SQLException
	{
		DbfFileHandle file = null;
		if (forward)
		{
			for (int i = 0; i < indexSuffixNames.length; i++)
			{
				file = parent.fileNamed(indexSuffixNames[i]);
				if (file.isFile())
					return file;
			}
		}
		else
		{
			for (int i = indexSuffixNames.length - 1; i >= 0; i--)
			{
				file = parent.fileNamed(indexSuffixNames[i]);
				if (file.isFile())
					return file;
			}
		}
		return null; // No index files exist.
	}
	
	/**
	 * Resolves the fixed default name next to the table; whether that file exists is not checked
	 * here.
	 */
	protected static DbfFileHandle findDefaultIndexFile(DbfFileHandle dbfFile) throws SQLException
	{
		return dbfFile.fileNamed(DEFAULT_INDEX_NAME);
	}
	
	/**
	 * @param flags 51 lists the index columns, 52 lists the primary key expressions
	 * @param nullValid when true only unique and primary keys are listed
	 */
	protected ObjectArrayList getIndexInfo(int flags, boolean nullValid) throws SQLException
	{
		// Capacity assumes about four keys per file; the list grows as needed.
		ObjectArrayList list = new ObjectArrayList(keysByIndex.length * 4);
		for (int i = 0; i < keysByIndex.length; i++)
		{
			for (int j = 0; j < keysByIndex[i].length; j++)
			{
				// With nullValid, keys whose type is neither 2 nor 3 are skipped before flags is
				// examined.
				if (nullValid && keysByIndex[i][j].type != 2
						&& keysByIndex[i][j].type != 3)
					continue;
				switch (flags)
				{
					// Type 3 keys are left out of the column listing; they are reported only
					// through flags 52.
					case 51:
						if (keysByIndex[i][j].type != 3)
							list.add(describeKey(keysByIndex[i][j]));
						break;

					case 52:
						if (keysByIndex[i][j].type == 3)
						{
							// Only slots 3 to 5 are filled: expression text, key length as a
							// Short, and index name; the other slots stay null.
							Object info[] = new Object[6];
							info[3] = keysByIndex[i][j].expression.toString();
							info[4] = new Short((short) keysByIndex[i][j].keyLength);
							info[5] = keysByIndex[i][j].getIndexName(null);
							list.add(info);
						}
						break;

					default:
						// Reached only when at least one key passes the nullValid filter, so an
						// unsupported flags value with no qualifying keys returns an empty list
						// instead of throwing.
						throw SQLState.SQLException("Internal Error in getIndexInfo: " + flags, 393216);
				}
			}
		}
		return list;
	}

	// Row laid out as the columns of DatabaseMetaData.getIndexInfo
	private static final Object[] describeKey(IndexBase key) throws SQLException
	{
		Object values[] = new Object[13];

		// Slot 3 is the NON_UNIQUE column, true unless the key type is 2 or 3. Slot 6 holds
		// tableIndexOther, slot 7 the key length, slot 9 D when flags[0] is set and A otherwise,
		// slot 12 the key's forText; slots 0 to 2, 10 and 11 stay null.
		values[3] = (key.type != 2 && key.type != 3) ? Boolean.TRUE : Boolean.FALSE;
		values[4] = key.getFile().toString();
		values[5] = key.getIndexName(null);
		values[6] = new Short((short) 3);
		values[7] = new Short((short) key.keyLength);
		values[8] = key.expression.toString();
		values[9] = key.flags[0] ? "D" : "A";
		values[12] = key.forText;

		return values;
	}
	
	/**
	 * keysByIndex is dropped first; each open storage is closed and its slot nulled, so no storage
	 * is closed twice, and a second close finds indexStorages null and does nothing. indexFiles is
	 * cleared only together with indexStorages. The constructor also calls this after a failed
	 * initIndexes, when later slots are still null.
	 */
	public synchronized void close() throws SQLException
	{
		keysByIndex = null;
		if (indexStorages != null)
		{
			for (int i = 0; i < indexStorages.length; i++)
			{
				if (indexStorages[i] != null)
				{
					indexStorages[i].close();
					indexStorages[i] = null;
				}
			}
			indexStorages = null;
			indexFiles = null;
		}
	}
	
	/**
	 * Fixed key size in bytes for a JDBC type: 1 for BIT, 4 for the small integer types, 8 for
	 * BIGINT, 1112 and the numeric, floating and date-time types, and 0 for character and binary
	 * types, which makes createIndex size the key from the expression with Converter.sizeOf
	 * instead. Any other type throws.
	 */
	private final static int getKeyLength(int dataType, int type) throws SQLException
	{
		switch (dataType)
		{
			case Types.BIT:
				return 1;
				
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				return 4;
				
			case Types.BIGINT:
			case 1112:
				return 8;
				
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				return 0;

			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return 8;
			default:
				throw SQLState.SQLException("Failed to get key length for data type: " + dataType + ".", 139264);
		}
	}
	
	/**
	 * Applies mode to every index storage, then, only when the table holds a table lock,
	 * re-acquires each key's lock with the table's lock flag and lock value. Relies on the arrays
	 * filled by the constructor, so it must not run after close.
	 */
	protected synchronized void refreshIndexes(int mode, DBFTable2 dbfTable) throws SQLException
	{
		for (int i = 0; i < indexFiles.length; i++)
		{
			indexStorages[i].setMode(mode);
		}
		if (dbfTable.tableLock != null)
		{
			for (int i = 0; i < indexFiles.length; i++)
			{
				for (int j = 0; j < keysByIndex[i].length; j++)
				{
					keysByIndex[i][j].acquireLock(mode, dbfTable.getLockFlag(), dbfTable.tableLock.getLockValue());
				}
			}
		}
	}
	
	/**
	 * Matches case-insensitively and scans from the last entry, so if overridden extensions make
	 * two entries equal the higher type code wins; DCX is accepted as a CDX spelling. Example: ntx
	 * gives TYPE_NTX, null gives TYPE_NONE, bak gives TYPE_UNKNOWN.
	 */
	private static final int indexTypeOf(String extension, String names[])
	{
		if (extension == null)
			return TYPE_NONE;
		for (int i = names.length - 1; i >= 0; i--)
			if (names[i].equalsIgnoreCase(extension))
				return i;
		if ("DCX".equalsIgnoreCase(extension))
			return TYPE_CDX;
		else
			return TYPE_UNKNOWN;
	}
	
	/**
	 * Sizes the three per-file arrays to the file list before initIndexes fills them slot by slot,
	 * and creates recordLock first because initIndexes binds key expressions to it.
	 */
	protected DBFIndex(DBFTable2 dtable, ObjectArrayList constantList, FlagList flagList, DbfFileHandle indexDbfiles[], String[] indexSuffixNames, int indexMode, int indexFlags, BindContext context)
			throws SQLException
	{
		this.allKeys = new ObjectArrayList(20);
		this.uniqueKeys = new ObjectArrayList(2);
		this.indexInfos = new ObjectArrayList();
		tableIndexFlags = indexFlags;
		recordLock = new RowCursor(dtable);
		indexFiles = indexDbfiles;
		indexStorages = new DataAccess[indexDbfiles.length];
		keysByIndex = new IndexBase[indexDbfiles.length][];
		try
		{
			initIndexes(dtable, constantList, flagList, indexSuffixNames, indexMode, indexFlags, context);
		} catch (SQLException e)
		{
			// Releases the storages already opened before the exception propagates, since the
			// caller never receives this object to close it.
			close();
			throw e;
		}
	}

	private void initIndexes(DBFTable2 dtable, ObjectArrayList constantList, FlagList flagList, String[] indexTypeNames,
			int indexMode, int indexFlags, BindContext context)
			throws SQLException {
		int type;
		StringBuffer buf = null;
		indexInfos.clear();
		// For each file: derive the type from its extension, open its storage with a 2048 buffer
		// and build its keys; then for each key take the table lock when one exists, bind its
		// expression and FOR filter to recordLock, let DbfBaseRecord keys normalize against
		// indexFlags, and add it to allKeys, and to uniqueKeys when its type is 3.
		for (int i = 0; i < indexFiles.length; i++)
		{
			type = indexTypeOf(indexFiles[i].getExtension(), indexTypeNames);
			indexStorages[i] = StorageFactory.openWithBuffer(indexFiles[i], indexMode, indexFlags, context, 2048);
			keysByIndex[i] = createKeys(type, dtable, indexStorages, i);
			for (int j = 0; j < keysByIndex[i].length; j++)
			{
				if (dtable.tableLock != null)
				{
					keysByIndex[i][j].acquireLock(indexMode, dtable.getLockFlag(), dtable.tableLock.getLockValue());
				}
				QueryExecutor.bindIndexExpressions(recordLock, dtable, indexFiles[i].toString(), this, keysByIndex[i][j], keysByIndex[i][j].expression, keysByIndex[i][j].forExpression);
				if (keysByIndex[i][j] instanceof DbfBaseRecord)
					((DbfBaseRecord) keysByIndex[i][j]).normalizeValue(indexFlags);
				allKeys.add(keysByIndex[i][j]);
				if (keysByIndex[i][j].type == 3)
					uniqueKeys.add(keysByIndex[i][j]);
				// When a flagList is given, each key is registered under its expression text,
				// extended with AND and the FOR text for filtered keys, and mapped to the position
				// it is about to take in constantList; registration happens before add, so with
				// three entries already present the key is registered as 3 and stored at index 3.
				if (flagList != null)
				{
					buf = Converter.appendExpression(new StringBuffer(), keysByIndex[i][j].expression);
					if (keysByIndex[i][j].forExpression != null)
					{
						StringBuffer sb = Converter.appendExpression(new StringBuffer(), keysByIndex[i][j].forExpression);
						// The IndexPosition records that same upcoming constantList position with
						// the expression and FOR texts.
						indexInfos.add(new IndexPosition(constantList.count(), keysByIndex[i][j].expression, buf.toString(), keysByIndex[i][j].forExpression, sb.toString()));
						buf.append(" AND ");
						buf.append(sb);
					}
					flagList.register(buf.toString(), constantList.count());
					constantList.add(keysByIndex[i][j]);
				}
			}
		}
		if (constantList != null)
		{
			// Registers the leading VARCHAR operands of a chained (operator 22) key expression as keys of their own
			int count = constantList.count();
			IndexBase constant;
			// count was taken before the loop, so TableRef entries appended below are not
			// themselves revisited.
			for (int i = 0; i < count; i++)
			{
				constant = (IndexBase) constantList.get(i);
				// Only VARCHAR keys whose expression is an operator-22 Expression and that have no
				// FOR filter are expanded.
				if (constant.sqlType() != Types.VARCHAR)
					continue;
				if (!(constant.expression instanceof Expression))
					continue;
				Expression left = (Expression) constant.expression;
				if (left.operator != 22)
					continue;
				if (constant.forExpression != null)
					continue;
				ObjectArrayList operands = new ObjectArrayList();
				// collectOperands yields the chain's prefixes in order. Example: for ((a 22 b) 22
				// c) it yields a, (a 22 b) and the whole expression; the whole expression is then
				// removed here, since the full key is already registered, leaving a and (a 22 b).
				collectOperands(operands, left);
				if (operands.count() > 0 && operands.get(operands.count() - 1) == left)
					operands.removeAt(operands.count() - 1);
				Object operand;
				// Prefixes are taken in order and the loop stops at the first one that is neither
				// a VARCHAR column nor an Expression whose right operand is a VARCHAR column, so
				// only a leading run of VARCHAR parts becomes extra keys.
				for (int j = 0; j < operands.count(); j++)
				{
					operand = operands.get(j);
					if (operand instanceof ColumnBinding)
					{
						if (((ColumnBinding) operand).getType() != Types.VARCHAR)
							break;
					}
					else if (!(operand instanceof Expression) || !(((Expression) operand).right instanceof ColumnBinding)
							|| ((ColumnBinding) ((Expression) operand).right).getType() != Types.VARCHAR)
						break;
					buf = Converter.appendExpression(new StringBuffer(), operand);
					// Text already registered, as a full key or as an earlier prefix, is not added
					// again.
					if (flagList.indexOf(buf.toString()) >= 0)
						continue;
					flagList.register(buf.toString(), constantList.count());
					// Each prefix key is a TableRef over the original key, sized by
					// Converter.sizeOf on the prefix.
					constantList.add(new TableRef(constant, Converter.sizeOf(operand, 1)));
				}
			}
		}
	}

	/**
	 * Builds the key objects for storage slot index: CDX and IDX files go through
	 * DbfBaseRecord.createRows, MDX through DbfIndexFile.openSubIndexes, and NDX and NTX each
	 * yield one DBFTable or DbfDataFile key; each receives the whole storage array with its slot,
	 * the table's charset and codePageMark. Any other type code returns null.
	 */
	private static IndexBase[] createKeys(int type, DBFTable2 dtable,
			DataAccess indexStorages[], int index) throws SQLException {
		IndexBase[] indexKeys = null;
		if (type == TYPE_CDX || type == TYPE_IDX)
			indexKeys = DbfBaseRecord.createRows(indexStorages, index, dtable.getCharsetName(), dtable.codePageMark);
		else if (type == TYPE_MDX)
			indexKeys = DbfIndexFile.openSubIndexes(indexStorages, index, dtable.getCharsetName(), dtable.codePageMark);
		else if (type == TYPE_NDX)
			indexKeys = new IndexBase[] { new DBFTable(indexStorages, index, dtable.getCharsetName(), dtable.codePageMark) };
		else if (type == TYPE_NTX)
			indexKeys = new IndexBase[] { new DbfDataFile(indexStorages, index, dtable.getCharsetName(), dtable.codePageMark) };
		return indexKeys;
	}

	/**
	 * Recurses down the left side of an operator-22 chain: the leftmost ColumnBinding is added
	 * first, then each enclosing Expression is added only if the previous entry is its own left
	 * operand, so the list stays a contiguous run of prefixes. If exp is not operator 22, or the
	 * leftmost operand is neither an Expression nor a ColumnBinding, nothing is added at any
	 * level.
	 */
	private static void collectOperands(ObjectArrayList operands,
			Expression exp) {
		if (exp.operator == 22)
		{
			if (exp.left instanceof Expression)
				collectOperands(operands, (Expression) exp.left);
			else if (exp.left instanceof ColumnBinding)
				operands.add(exp.left);
			if (operands.count() > 0 && operands.get(operands.count() - 1) == exp.left)
				operands.add(exp);
		}
	}

	/**
	 * Collects the table's index files through IndexFileLocator and returns null when there are
	 * none, so callers must handle a table without indexes; otherwise the constructor opens every
	 * collected file.
	 */
	protected static final DBFIndex openIndexes(DBFTable2 dtable, ObjectArrayList constantList, FlagList flagList, boolean reserved,
			String[] indexSuffixNames, short codePage, int indexMode, int indexFlags, BindContext context)
			throws SQLException
	{
		ObjectArrayList files = new ObjectArrayList();
		IndexFileLocator.collectIndexFiles(files, dtable, indexSuffixNames, codePage, indexFlags, context, false);
		if (files.count() == 0)
			return null;
		DbfFileHandle indexDbfiles[] = new DbfFileHandle[files.count()];
		files.toArray(indexDbfiles);
		return new DBFIndex(dtable, constantList, flagList, indexDbfiles, indexSuffixNames, indexMode, indexFlags, context);
	}

	/**
	 * Writes a single-key file: a 512-byte header and one empty 512-byte page from
	 * IndexNode3.initEmptyPage, both passed to one writeTwoAt call at offset 0. The key length
	 * goes to offset 12, and flag byte 14 gets 1 for memoVersion or type 2, 4 for type 3, and 8
	 * when a FOR filter exists.
	 */
	private static final void writeIndexHeader(DataAccess indexFile, boolean memoVersion, IndexDescriptor indexInfo, int indexMode, String encoding) throws SQLException
	{
		final byte[] header = new byte[512];
		
		ByteCodec.writeInt(512, header, 0, 4);
		ByteCodec.writeInt(-1, header, 4, 4);
		ByteCodec.writeInt(1024, header, 8, 4);
		
		ByteCodec.writeInt(indexInfo.length, header, 12, 2);
		if (memoVersion || indexInfo.type == 2)
			header[14] |= 1;
		else if (indexInfo.type == 3)
			header[14] |= 4;
		if (indexInfo.forExpression != null)
			header[14] |= 8;
		header[15] = 1;
		
		byte[] key = CharsetCodec.encodeString(indexInfo.expressionText, encoding);
		// The expression area starts at 16 for 220 bytes and the FOR text area starts right after
		// it at 236, so 236 plus 220 ends at 456, inside the 512-byte header; longer texts throw
		// before anything is written.
		if (key.length > 220)
			throw SQLState.SQLException("the length of " + indexInfo.expressionText
					+ " expression is over 220 bytes limitation.", 139264);
		ArrayUtils.copyInto(key, header, 16);
		
		if (indexInfo.forExpression != null)
		{
			key = CharsetCodec.encodeString(indexInfo.forText, encoding);
			if (key.length > 220)
				throw SQLState.SQLException("the length of " + indexInfo.forText
						+ " expression is over 220 bytes limitation.", 139264);
			ArrayUtils.copyInto(key, header, 236);
		}
		final byte[] indexPage = new byte[512];
		IndexNode3.initEmptyPage(indexPage, 3, 0, -1, -1);
		indexFile.writeTwoAt(0L, header, indexPage);
	}

	/**
	 * Lays out a multi-tag file in 512-byte blocks: block 0 is the file header, the next block
	 * (two once more than 15 entries overflow one) holds 32-byte tag directory entries, zero
	 * blocks pad the rest, and from block 4 each tag takes two blocks for its header, followed by
	 * the root nodes. writeMdxTag writes each tag's header and root while the directory is built.
	 */
	private static final void writeCompoundHeader(boolean isIDX, DataAccess file, String tableName, boolean memoVersion,
			IndexDescriptor[] indexNames, short codePage, boolean sqlCompatible, String encoding) throws SQLException
	{
		byte[] header = new byte[512];
		header[0] = 2;
		final Date curDate = new Date(Clock.currentTime());
		// Bytes 1 to 3 hold the current year modulo 100 plus 100, the month and the day; bytes 44
		// to 46 repeat them.
		ByteCodec.writeIntBE(BigIntCodec.yearOf(curDate) % 100 + 100, header, 1, 1);
		ByteCodec.writeIntBE(BigIntCodec.monthOf(curDate), header, 2, 1);
		ByteCodec.writeIntBE(BigIntCodec.dayOf(curDate), header, 3, 1);
		ByteArrays.copyPadded(CharsetCodec.encodeString(tableName, encoding), header, 4, 8);
		int nodeSize = 512;
		ByteCodec.writeIntBE(nodeSize, header, 20, 2);
		int totalEntries = indexNames.length;
		int nodeHeaderSize = 32;
		int blocksPerNode = 2;
		// From byte 20: node size 512, node size times two blocks (1024), the isIDX flag at 24,
		// node header size 32, the tag count, and the tag count plus one.
		ByteCodec.writeInt(nodeSize * blocksPerNode, header, 22, 2);
		header[24] = isIDX ? (byte) 1 : (byte) 0;
		header[25] = 48;
		ByteCodec.writeInt(nodeHeaderSize, header, 26, 2);
		ByteCodec.writeInt(totalEntries, header, 28, 2);
		header[30] = (byte) (totalEntries + 1);
		header[31] = (byte) codePage;
		// The value at 32 is 4 plus 4 blocks per tag, the block just past all tag headers and
		// roots: with 3 tags it is 16.
		ByteCodec.writeInt(4 + totalEntries * (2 + blocksPerNode), header, 32, 4);
		
		header[44] = header[1];
		header[45] = header[2];
		header[46] = header[3];
		
		int pos = 0;
		file.writeAt(pos, header);
		
		// The header buffer is reused for the directory; byte 17 of the first directory block is
		// set to 1 before any entry is added.
		ArrayUtils.clear(header);
		header[17] = 1;
		
		// One 32 byte directory entry per tag, each tag header takes two blocks
		int offset2 = 32;
		// Tag headers start at block 4 and roots follow all tag headers: with 3 tags, headers at
		// blocks 4, 6, 8 and roots at 10, 12, 14.
		int tagBlock = 4;
		int rootBlock = tagBlock + indexNames.length * 2;
		for (int j = 0; j < indexNames.length; j++)
		{
			// When 32-byte entries fill the 512-byte buffer it is written at the next block and
			// cleared; the first directory block lands at 512 because pos starts at the header's
			// offset 0.
			if (offset2 >= header.length)
			{
				pos += header.length;
				file.writeAt(pos, header);
				ArrayUtils.clear(header);
				offset2 = 0;
			}

			ByteCodec.writeInt(tagBlock, header, offset2, 4);
			ByteArrays.copyPadded(ValueConverter.encodeValue(indexNames[j].getIndexName(encoding), encoding), header, offset2 + 4, 11);
			int sqlType = TypeMapper.getSqlType(indexNames[j].expression);
			DbfColumn2 dColumn = null;

			// Byte 15 of an entry is 16 only when the key expression is a column bound to a
			// DbfColumn2, which also lets the type switch check for autoincrement.
			if (indexNames[j].expression instanceof ColumnBinding
					&& (((ColumnBinding) indexNames[j].expression).getDbfColumn()) instanceof DbfColumn2)
			{
				dColumn = (DbfColumn2) ((ColumnBinding) indexNames[j].expression).getDbfColumn();
				header[offset2 + 15] = 16;
			}
			header[offset2 + 19] = 2;
			int keyDataType = 'C';
			int keyLength = 10;
			switch (sqlType)
			{
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				if (sqlCompatible)
				{
					keyDataType = 'I';
					if (dColumn != null && dColumn.isAutoIncrement())
						keyDataType = '+';
					keyLength = 4;
					break;
				}
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case 1112:
				keyDataType = 'N';
				keyLength = 12;
				break;
				
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				keyDataType = 'C';
				keyLength = indexNames[j].length;
				break;
				
			case Types.TIME:
			case Types.TIMESTAMP:
				if (sqlCompatible && dColumn != null)
				{
					keyDataType = '@';
					keyLength = 8;
					break;
				}
			case Types.DATE:
				keyDataType = 'D';
				keyLength = 8;
				break;
			default:
				break;
			}
			header[offset2 + 20] = (byte) keyDataType;
			
			offset2 += 32;
			// writeMdxTag receives memoVersion in its isIDX slot, plus the computed key length,
			// which it caps at 100.
			writeMdxTag(file, tagBlock, rootBlock, blocksPerNode, nodeSize, memoVersion, indexNames, j, (byte) keyDataType, keyLength, codePage, encoding);
			tagBlock += 2;
			rootBlock += blocksPerNode;
		}
		
		// The last directory block goes right after pos, then zero blocks are written while endPos
		// is at most 1024: with one directory block at 512 the padding fills 1024 and 1536, so tag
		// headers begin at 2048, which is block 4.
		int endPos = pos + header.length;
		file.writeAt(endPos, header);
		ArrayUtils.clear(header);
		while (endPos <= 1024)
		{
			endPos += 512;
			file.writeAt(endPos, header);
		}
	}

	/**
	 * Writes a header record of recordSize bytes followed by an all-zero record of the same size.
	 * The key length is capped at 100, each key entry is the key rounded up to a multiple of 4
	 * plus 8 bytes, and offset 14 gets how many entries fit in a record after 4 bytes. Example
	 * with recordSize 512: key length 10 gives 12 plus 8 = 20 and 508 / 20 = 25; key length 8
	 * gives 16 and 31.
	 */
	private static final void writeNdxHeader(DataAccess file, int recordSize,
			boolean isIDX, IndexDescriptor indexInfo, byte arrayType, int length, String encoding)
			throws SQLException {
		byte[] indexPage = new byte[recordSize];
		
		ByteCodec.writeInt(1, indexPage, 0, 4);
		ByteCodec.writeInt(2, indexPage, 4, 4);
		ByteCodec.writeInt(1, indexPage, 8, 4);
		
		if (length > 100)
			length = 100;
		ByteCodec.writeInt(length, indexPage, 12, 2);
		// Key record: key rounded up to a multiple of 4 plus 8 bytes
		int keyRecordSize = (length / 4) * 4;
		if (keyRecordSize != length)
			keyRecordSize += 4;
		keyRecordSize += 8;
		ByteCodec.writeInt((recordSize - 4) / keyRecordSize, indexPage, 14, 2);
		indexPage[16] |= arrayType;
		ByteCodec.writeInt(keyRecordSize, indexPage, 18, 4);
		// Byte 23 is 64 for isIDX or type 2; type 3 throws before anything is written here.
		if (isIDX || indexInfo.type == 2)
			indexPage[23] = 64;
		else if (indexInfo.type == 3)
			throw SQLState.SQLException("NDX index files can't support PRIMARY KEY", 270337);
		
		byte[] key = CharsetCodec.encodeString(indexInfo.expressionText, encoding);
		// The expression starts at 24 and may take up to 488 bytes, reaching exactly 512, the
		// record size createIndex uses.
		if (key.length > 488)
			throw SQLState.SQLException("the length of " + indexInfo.expressionText
					+ " expression is over 488 bytes limitation.", 139264);
		ArrayUtils.copyInto(key, indexPage, 24);
		
		file.writeAt(0L, indexPage);
		ArrayUtils.clear(indexPage);
		file.writeAt(recordSize, indexPage);
	}

	/**
	 * Writes one tag of a multi-tag file: a 2 * pageSize header buffer at block firstKeyOffset and
	 * an empty root area at block indexRoot, both in pageSize units. indexRoot is stored at
	 * offsets 0, 248 and 252, and flag byte 8 carries 0x10 always, 0x40 for isIDX or type 2, and 8
	 * when flags[0] is set.
	 */
	private static final void writeMdxTag(DataAccess file, int firstKeyOffset, int indexRoot,
			int lowerPageDepth, int pageSize, boolean isIDX,
			IndexDescriptor indexInfoList[], int indexNo, byte arrayType, int length, short codePage, String encoding)
			throws SQLException {
		IndexDescriptor indexInfo = indexInfoList[indexNo];
		byte[] indexPage = new byte[pageSize * 2];
		byte[] key;
		
		ByteCodec.writeInt(indexRoot, indexPage, 0, 4);
		ByteCodec.writeInt(2, indexPage, 4, 4);
		indexPage[8] |= 0x10;
		if (isIDX || indexInfo.type == 2)
			indexPage[8] |= 0x40;
		else if (indexInfo.type == 3)
			throw SQLState.SQLException("MDX index files can't support PRIMARY KEY", 270337);
		if (indexInfo.flags[0])
			indexPage[8] |= 8;
		indexPage[9] |= arrayType;
		indexPage[11] = (byte) codePage;
		if (length > 100)
			length = 100;
		ByteCodec.writeInt(length, indexPage, 12, 2);
		// Key record: key rounded up to a multiple of 4 plus 4 bytes
		int keyRecordSize = (length / 4) * 4;
		if (keyRecordSize != length)
			keyRecordSize += 4;
		keyRecordSize += 4;
		ByteCodec.writeInt((pageSize * lowerPageDepth - 8 - 4) / keyRecordSize, indexPage, 14, 2);
		ByteCodec.writeInt(keyRecordSize, indexPage, 18, 2);
		indexPage[20] = 4;
		if (isIDX || indexInfo.type == 2)
			indexPage[23] |= 0x40;
		else if (indexInfo.type == 3)
			throw SQLState.SQLException("MDX and NDX index files can't support PRIMARY KEY", 270337);
		
		key = CharsetCodec.encodeString(indexInfo.expressionText, encoding);
		// The expression occupies 24 up to 244; the FOR text starts at 762 and its 262-byte limit
		// ends it exactly at 1024, the end of the buffer, with byte 245 marking that it is
		// present.
		if (key.length > 220)
			throw SQLState.SQLException("the length of " + indexInfo.expressionText
					+ " expression is over 220 bytes limitation.", 139264);
		ArrayUtils.copyInto(key, indexPage, 24);
		
		if (indexInfo.forExpression != null)
		{
			key = CharsetCodec.encodeString(indexInfo.forText, encoding);
			if (key.length > 262)
				throw SQLState.SQLException("the length of " + indexInfo.expressionText
						+ " for " + indexInfo.forText
						+ " expression is over 262 bytes limitation.", 139264);
			indexPage[245] = 1;
			ArrayUtils.copyInto(key, indexPage, 762);
		}
		
		indexPage[246] = 1;
		indexPage[480] = 1;
		ByteCodec.writeInt(indexRoot, indexPage, 248, 4);
		ByteCodec.writeInt(indexRoot, indexPage, 252, 4);

		// Bytes 257 to 259 hold the creation date in the same form as the file header.
		final Date curDate = new Date(Clock.currentTime());
		ByteCodec.writeIntBE(BigIntCodec.yearOf(curDate) % 100 + 100, indexPage, 257, 1);
		ByteCodec.writeIntBE(BigIntCodec.monthOf(curDate), indexPage, 258, 1);
		ByteCodec.writeIntBE(BigIntCodec.dayOf(curDate), indexPage, 259, 1);

		file.writeAt(firstKeyOffset * pageSize, indexPage);
		// The root area is cleared in place when lowerPageDepth is 2, since the buffer already
		// holds 2 * pageSize bytes, and otherwise allocated at pageSize * lowerPageDepth.
		if (lowerPageDepth == 2)
			ArrayUtils.clear(indexPage);
		else
			indexPage = new byte[pageSize * lowerPageDepth];
		file.writeAt(indexRoot * pageSize, indexPage);
	}

	/**
	 * Writes a 1024-byte header and a 1024-byte first page. Offset 12 holds the entry size (key
	 * length plus 8), 14 the key length and 16 nameIndex, which createIndex fills with a NUMERIC
	 * column's scale and rebuildEntries with decimalCount.
	 */
	private static final void writeNtxHeader(DataAccess indexFile, String tableName, boolean memoVersion, IndexDescriptor indexInfo, int nameIndex, String encoding)
			throws SQLException
	{
		final byte[] header = new byte[1024];
		
		header[0] = 6;
		header[2] = 1;
		ByteCodec.writeInt(1024, header, 4, 4);	// Page Size
		
		ByteCodec.writeInt(indexInfo.length + 8, header, 12, 2);
		ByteCodec.writeInt(indexInfo.length, header, 14, 2);
		ByteCodec.writeInt(nameIndex, header, 16, 2);
		
		// halfFull is half of one less than the number of (key length + 10)-byte entries that fit
		// in 1022 bytes, and maxKeys is twice that. Example: key length 10 gives 1022 / 20 = 51,
		// then (51 - 1) >> 1 = 25 and maxKeys 50. Keys of 195 bytes or more give halfFull 1 and
		// throw.
		int halfFull = (1022 / (2 + indexInfo.length + 8) - 1) >> 1;
		if (halfFull < 2)
			throw SQLState.SQLException("Key length " + indexInfo.length + "is too long", 270337);
		int maxKeys = halfFull << 1;
		ByteCodec.writeInt(maxKeys, header, 18, 2);
		ByteCodec.writeInt(halfFull, header, 20, 2);

		// Expression text fills 22 up to 278, where the flag byte sits; FOR text uses 282 up to
		// 538, where the 12-byte padded index name starts.
		byte[] key = CharsetCodec.encodeString(indexInfo.expressionText, encoding);
		if (key.length > 256)
			throw SQLState.SQLException("the length of " + indexInfo.expressionText
					+ " expression is over 256 bytes limitation.", 139264);
		ArrayUtils.copyInto(key, header, 22);
		
		if (memoVersion || indexInfo.type == 2)
			header[278] = 1;
		else if (indexInfo.type == 3)
			throw SQLState.SQLException("NTX index files can't support PRIMARY KEY", 270337);

		if (indexInfo.flags[0])
			header[280] = 1;	// Sort Order
		
		if (indexInfo.forExpression != null)
		{
			key = CharsetCodec.encodeString(indexInfo.forText, encoding);
			if (key.length > 256)
				throw SQLState.SQLException("the length of " + indexInfo.forText
						+ " expression is over 256 bytes limitation.", 139264);
			ArrayUtils.copyInto(key, header, 282);
		}
		
		ByteArrays.copyPadded(ValueConverter.encodeValue(indexInfo.getIndexName(encoding), encoding), header, 538, 12);
		indexFile.writeAt(0L, header);
		// After clearing, only the header's length is used, as offset 1024 for the first page,
		// which BTreeNode.fillEntries prepares for maxKeys entries of key length plus 8.
		ArrayUtils.clear(header);
		final byte[] indexPage = new byte[1024];
		
		BTreeNode.fillEntries(indexPage, maxKeys, 8 + indexInfo.length);
		indexFile.writeAt(header.length, indexPage);
	}

	/**
	 * Builds a multi-tag file: offset 0 holds a directory tag whose keys are 10-byte tag names,
	 * then tag i gets its 1024-byte header page and root at 1536 * (i + 1), so tags sit at 1536,
	 * 3072, 4608 and so on, and the tag name paired with that offset is inserted into the
	 * directory through a DbfBaseRecord over the same storage. flush runs once, after every tag
	 * has been inserted.
	 */
	private static final void writeCdxFile(DataAccess storage, boolean memoVersion, IndexDescriptor[] indexInfoList, String encoding, short codePage)
			throws SQLException
	{
		IndexDescriptor virtualExpression;
		byte[][] indexKeyContainer;
		int cursorHead;
		int n;

		// The tag directory is written as a tag keyed by the tag names
		virtualExpression = new IndexDescriptor();
		virtualExpression.length = 10;
		writeTagEntry(0, storage, memoVersion, virtualExpression, true, 1024, encoding);
		
		DbfBaseRecord container = new DbfBaseRecord(new DataAccess[] { storage }, 0, 0, null, null, 0, encoding, codePage);
		// Both slots of the key pair reference the same zeroKey array, which is refilled for each
		// tag: the name is copied in, truncated to 10 bytes or padded with zeros.
		byte[] zeroKey = new byte[virtualExpression.length];
		indexKeyContainer = new byte[2][];
		indexKeyContainer[0] = zeroKey;
		indexKeyContainer[1] = zeroKey;
		for (int i = 0; i < indexInfoList.length; i++)
		{
            byte[] keyName = ValueConverter.encodeValue(indexInfoList[i].getIndexName(encoding), encoding);
            n = keyName.length <= virtualExpression.length ? keyName.length : virtualExpression.length;
            for (int j = 0; j < n; j++)
            {
            	zeroKey[j] = keyName[j];
            }
            for (int j = n; j < virtualExpression.length; j++)
            {
            	zeroKey[j] = 0;
            }
			cursorHead = 1536 * (i + 1);
			// The free-list offset passed is cursorHead + 1024, just past the tag's 1024-byte
			// header page.
			writeTagEntry(cursorHead, storage, memoVersion, indexInfoList[i], false, cursorHead + 1024, encoding);
			container.holderStore.insertKey(indexKeyContainer, cursorHead);
		}
		container.holderStore.flush();
	}

	/**
	 * Writes a 1024-byte tag header page and a 512-byte root node through one writeTwoAt at
	 * rootPage. nullRecField is 1 only when the key is a column bound to a DbfColumn2 whose
	 * indexInfo.partial is set; it then adds one byte to the stored key length, unless the
	 * descriptor is itself a DbfBaseRecord, and sets flag bit 2.
	 */
	private static final void writeTagEntry(int rootPage, DataAccess file,
			boolean memoVersion, IndexDescriptor indexInfo, boolean writeContainer,
			int freeListPage, String encoding)
			throws SQLException {
		byte[] key;
		byte[] headerPage = new byte[1024];
		final int nullRecField = indexInfo.expression != null && indexInfo.expression instanceof ColumnBinding
				&& ((ColumnBinding) indexInfo.expression).getDbfColumn() instanceof DbfColumn2
				&& ((DbfColumn2) ((ColumnBinding) indexInfo.expression).getDbfColumn()).indexInfo.partial
				? 1 : 0;
		
		ByteCodec.writeInt(freeListPage, headerPage, 0, 4);
		ByteCodec.writeInt(0, headerPage, 4, 4);
		ByteCodec.writeInt(0, headerPage, 8, 4);
		if (nullRecField != 0 && !(indexInfo instanceof DbfBaseRecord))
			ByteCodec.writeInt(indexInfo.length + (nullRecField != 0 ? 1 : 0), headerPage, 12, 2);
		else
			ByteCodec.writeInt(indexInfo.length, headerPage, 12, 2);
		
		// The directory form writes fixed markers and no expression text; the descriptor
		// writeCdxFile passes for it has no expression, so nullRecField is 0 there.
		if (writeContainer)
		{
			headerPage[14] = -32;
			headerPage[15] = 1;
			headerPage[504] = 1;
			headerPage[506] = 1;
			headerPage[510] = 1;
		}
		else
		{
			// Flag byte 14 starts at 32 and gains 0x40 for a nonzero rootPage, 1 for memoVersion
			// or type 2 (else 4 for type 3), 2 for nullRecField and 8 for a FOR filter; any added
			// bit causes the DbfBaseRecord dataType, or 0 for other descriptors, to be written at
			// 494.
			headerPage[14] = 32;
			if (rootPage != 0)
				headerPage[14] |= 0x40;
			if (memoVersion || indexInfo.type == 2)
				headerPage[14] |= 1;
			else if (indexInfo.type == 3)
				headerPage[14] |= 4;
			if (nullRecField != 0)
				headerPage[14] |= 2;
			if (indexInfo.forExpression != null)
				headerPage[14] |= 8;
			headerPage[15] = 2;
			if (indexInfo.type == 4)
				headerPage[15] = 5;
			if (headerPage[14] != 32)
			{
				ByteArrays.copyPadded(FieldCodec.encodeShort(indexInfo instanceof DbfBaseRecord ? ((DbfBaseRecord) indexInfo).dataType : (short) 0), headerPage, 494, 7);
			}
			if (indexInfo.flags[0])
				headerPage[502] |= 1;	// Descending
			key = CharsetCodec.encodeString(indexInfo.expressionText, encoding);
			if (key.length > 511)
				throw SQLState.SQLException("the length of " + indexInfo.expressionText
						+ " expression is over 511 bytes limitation.", 139264);
			// exprLength counts one byte past the expression and is stored at both 510 and 504;
			// the FOR text follows at 512 + exprLength and must fit in 511 - exprLength bytes.
			// Example: a 20-byte expression gives 21, so the FOR text starts at 533 and may take
			// 490 bytes, with its length plus one at 506, or 1 when there is no filter.
			int exprLength = key.length + 1;
			ByteCodec.writeInt(exprLength, headerPage, 510, 2);
			ByteCodec.writeInt(exprLength, headerPage, 504, 2);
			ArrayUtils.copyInto(key, headerPage, 512);
			if (indexInfo.forExpression != null)
			{
				key = CharsetCodec.encodeString(indexInfo.forText, encoding);
				if (key.length > 511 - exprLength)
					throw SQLState.SQLException("the length of " + indexInfo.expressionText
							+ " for " + indexInfo.forText
							+ " expression is over 510 bytes limitation.", 139264);
				ArrayUtils.copyInto(key, headerPage, 512 + exprLength);
				ByteCodec.writeInt(key.length + 1, headerPage, 506, 2);
			}
			else
				ByteCodec.writeInt(1, headerPage, 506, 2);
		}
		
		// Type 4 tags get an IndexNode5 root; other types get an IndexNode3 header whose bit width
		// comes from the key length.
		key = new byte[512];
		if (indexInfo.type == 4)
			IndexNode5.initRootPage(key, 3, null, 0, -1, -1);
		else
			IndexNode3.writeHeader(key, 3, 0, 488, -1, -1, IndexNode3.bitLength(indexInfo.length), 3);
		file.writeTwoAt(rootPage, headerPage, key);
	}

	/**
	 * Opens the table's indexes and picks the files to rebuild: all of them when indexNames is
	 * null, else each name resolved with childFile and compared with equals against every open
	 * file, where an unmatched name throws before anything changes. With no index files it returns
	 * 0 for a null name list and throws otherwise. Returns the number of files selected.
	 */
	protected static final int reindex(DBFTable2 dtable, String tableName, ObjectArrayList indexNames, String[] indexTypeNames,
			short udtCode, int indexMode, int indexFlags, BindContext context) throws SQLException
	{
		DBFIndex index = dtable.openIndex(indexTypeNames, udtCode, context);
		if (index != null && index.indexFiles.length != 0)
		{
			int selectedIndex[];
			DbfFileHandle selectedFiles[];
			if (indexNames == null)
			{
				selectedIndex = new int[index.indexFiles.length];
				selectedFiles = new DbfFileHandle[selectedIndex.length];
				for (int i = 0; i < selectedIndex.length; i++)
				{
					selectedIndex[i] = i;
					selectedFiles[i] = index.indexFiles[i];
				}
			}
			else
			{
				selectedIndex = new int[indexNames.count()];
				selectedFiles = new DbfFileHandle[selectedIndex.length];
				for (int i = 0; i < indexNames.count(); i++)
				{
					int j;
					for (j = 0; j < index.indexFiles.length; j++)
					{
						if (index.indexFiles[j].equals(index.indexFiles[j].childFile((String) indexNames.get(i))))
						{
							selectedIndex[i] = j;
							selectedFiles[i] = index.indexFiles[j];
							break;
						}
					}
					if (j >= index.indexFiles.length)
						throw SQLState.SQLException("Failed to reindex " + indexNames.get(i)
								+ " because it isn't an index file of " + tableName + ".", 393216);
				}
			}
			// The table moves from indexMode to mode 1 and access mode 1 while headers are
			// rewritten and the files reapplied, then changeMode switches it back.
			dtable.changeMode(indexMode, 1);
			dtable.setAccessMode(1);
			index.rebuildEntries(tableName, selectedIndex, indexFlags, dtable.getCharsetName(), dtable.codePageMark, dtable.extendedTypes);
			dtable.applyIndexes(selectedFiles, indexTypeNames, udtCode, indexFlags, context);
			dtable.changeMode(1, indexMode);
			return selectedIndex.length;
		}
		if (indexNames == null)
			return 0;
		throw SQLState.SQLException("Failed to reindex " + tableName + " because it hasn't any index files.", 393216);
	}
	
	/**
	 * Truncates each selected file and rewrites only its empty structure from the key objects that
	 * describe it, choosing the writer by the class of the file's first key; a file with no keys
	 * is left untouched. No key values are reinserted here.
	 */
	protected final void rebuildEntries(String tableName, int selectedIndex[], int indexFlags, String encoding, short udtCode, boolean sqlCompatible)
			throws SQLException
	{
		for (int i = 0; i < selectedIndex.length; i++)
		{
			int selected = selectedIndex[i];
			if (keysByIndex[selected].length <= 0)
				continue;
			if (keysByIndex[selected][0] instanceof DbfDataFile)
			{
				indexStorages[selected].truncateTo(0L);
				// decimalCount fills the NTX slot that createIndex fills with a column scale.
				writeNtxHeader(indexStorages[selected], tableName, false, keysByIndex[selected][0], ((DbfDataFile) keysByIndex[selected][0]).decimalCount, encoding);
			}
			else if (keysByIndex[selected][0] instanceof DbfIndexFile)
			{
				indexStorages[selected].truncateTo(0L);
				// The flag passed as isIDX is true when the file name equals the table name.
				writeCompoundHeader(indexFiles[selected].getName().equalsIgnoreCase(tableName), indexStorages[selected], tableName, false, keysByIndex[selected], udtCode, sqlCompatible, encoding);
			}
			else if (keysByIndex[selected][0] instanceof DBFTable)
			{
				indexStorages[selected].truncateTo(0L);
				// For NDX, numeric and date-time keys use mode 1 with 8-byte keys while other
				// types keep the stored key length; the record size comes from the key's
				// bufferSize.
				int indexMode = 0;
				int keyLength = keysByIndex[selected][0].length;
				switch (keysByIndex[selected][0].sqlType())
				{
					case Types.TINYINT:
					case Types.BIGINT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.INTEGER:
					case Types.SMALLINT:
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
					case 1112:
						indexMode = 1;
						keyLength = 8;
						break;
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
						indexMode = 1;
						keyLength = 8;
						break;
					default:
						break;
				}
				
				writeNdxHeader(indexStorages[selected], ((DBFTable) keysByIndex[selected][0]).bufferSize,
						false, keysByIndex[selected][0], (byte) indexMode, keyLength, encoding);
			}
			else if (keysByIndex[selected][0] instanceof DbfBaseRecord)
			{
				indexStorages[selected].truncateTo(0L);
				// A named first key marks a multi-tag file, rewritten in full; otherwise the
				// single tag is rewritten at its headerPosition with position2 as its free-list
				// offset.
				if (keysByIndex[selected][0].getIndexName(encoding) != null)	// compound index file
					writeCdxFile(indexStorages[selected], false, keysByIndex[selected], encoding, udtCode);
				else
					writeTagEntry(keysByIndex[selected][0].headerPosition, indexStorages[selected], false, keysByIndex[selected][0], false, keysByIndex[selected][0].position2, encoding);
			}
			else if (keysByIndex[selected][0] instanceof IdxIndexFile)
			{
				indexStorages[selected].truncateTo(0L);
				writeIndexHeader(indexStorages[selected], false, keysByIndex[selected][0], indexFlags, encoding);
			}
		}
	}
	
	/**
	 * Merges descriptors with the tags already in an existing compound file. editMode 3 adds: a
	 * name already present throws unless hasImplicitIndex, in which case it is skipped, and a new
	 * name is appended once compared with the last tag; editMode 4 removes matching tags. Returns
	 * the merged list when its size differs from the file's key count, null when nothing changed,
	 * and fields unchanged when createKeys yields null; the storage is closed in the finally
	 * block.
	 */
	private static final IndexDescriptor[] addIndexDefinitions(int editMode, boolean hasImplicitIndex, DBFTable2 dtable
			, int defaultIndex, DbfFileHandle fullName, IndexDescriptor fields[]
			, int indexMode, BindContext context)
			throws SQLException
	{
		DataAccess[] indexFiles = new DataAccess[1];
		indexFiles[0] = StorageFactory.open(fullName, 1, indexMode, context);
		try
		{
			final IndexBase[] indexKeys;
			indexKeys = createKeys(defaultIndex, dtable, indexFiles, 0);
			if (indexKeys == null)
				return fields;
			IndexDescriptor tag;
			ObjectArrayList filteredFields = new ObjectArrayList();
			for (int i = 0; i < indexKeys.length; i++)
			{
				if (indexKeys[i] == null)
					continue;
				tag = new IndexDescriptor();
				tag.setIndexName(indexKeys[i]);
				filteredFields.add(tag);
			}
			// Example for editMode 3 with tags A and B: field C misses A, then misses B as the
			// last tag and is appended, giving A, B, C; a second field C would then match the
			// appended one and throw. With no existing tags the inner loop never runs and nothing
			// is appended.
			for (int i = 0; i < fields.length; i++)
			{
				for (int j = 0; j < filteredFields.count(); j++)
				{
					tag = (IndexDescriptor) filteredFields.get(j);
					if (fields[i].getIndexName(context.encoding).equalsIgnoreCase(tag.getIndexName(context.encoding)))
					{
						if (editMode == 3)
						{
							if (hasImplicitIndex)
								break;
							throw SQLState.SQLException("Failed to add index " + fields[i].getIndexName(context.encoding) + " into " + fullName + " because it exists.", 274193);
						}
						if (editMode == 4)
						{
							filteredFields.removeAt(j);
							break;
						}
					}
					else if (editMode == 3 && j + 1 == filteredFields.count())
					{
						filteredFields.add(fields[i]);
						break;
					}
				}
			}
			// Adding grows the list and removing shrinks it, so equal counts mean there is nothing
			// to write.
			if (filteredFields.count() != indexKeys.length)
			{
				fields = new IndexDescriptor[filteredFields.count()];
				filteredFields.toArray(fields);
				return fields;
			}
			return null;	// nothing to change
		} finally
		{
			indexFiles[0].close();
			indexFiles[0] = null;
		}
	}
	
	/**
	 * Derives the file name and type, creates or extends the file, writes its empty structure and
	 * attaches it to the table. Returns 0 when an existing file needs no change, otherwise 1 plus
	 * whatever attachIndexes reports.
	 */
	protected static final int createIndex(boolean isIDX, DBFTable2 dtable, String tableName, boolean memoVersion
			, int defaultIndex, String tag, String indexTypeNames[]
			, short udtCode, String indexNo, boolean sqlCompatible, IndexDescriptor indexInfo[]
			, int indexFlags, BindContext context)
			throws SQLException
	{
		DbfFileHandle newIndexFile;
		int indexLength = 0;
		
		// Without an explicit file name, a single descriptor supplies its own name and gets an
		// extension when it lacks a dot four characters from the end, while several descriptors
		// share a file named after the table: MDX when that is the default, CDX otherwise.
		// Example: name CUST with default NTX becomes CUST.NTX, using the possibly overridden
		// extension list.
		if (indexNo == null)
		{
			if (indexInfo.length == 1)
			{
				indexNo = indexInfo[0].getIndexName(context.encoding);
				if (indexNo.length() < 5 || indexNo.charAt(indexNo.length() - 4) != '.')
				{
					// TYPE_NONE becomes TYPE_UNKNOWN with no suffix, TYPE_UNKNOWN appends tag as
					// given, and any other value falls back to IDX.
					switch (defaultIndex)
					{
						case TYPE_CDX:
						case TYPE_MDX:
						case TYPE_NTX:
						case TYPE_NDX:
						case TYPE_IDX:
							indexNo += "." + indexTypeNames[defaultIndex];
							break;
							
						case TYPE_NONE:
							defaultIndex = TYPE_UNKNOWN;
							break;
							
						case TYPE_UNKNOWN:
							indexNo += tag;
							break;
							
						default:
							defaultIndex = TYPE_IDX;
							indexNo += "." + indexTypeNames[defaultIndex];
					}
				}
			}
			else if (defaultIndex == TYPE_MDX)
				indexNo = tableName + "." + indexTypeNames[TYPE_MDX];
			else
			{
				indexNo = tableName + "." + indexTypeNames[TYPE_CDX];
				defaultIndex = TYPE_CDX;
			}
		}
		else
		{
			// An explicit name without a three-character extension gets one from the default type;
			// NDX, and an unlisted default after becoming IDX, switch to CDX when there are
			// several descriptors. With an extension, a recognised one overrides the default:
			// ORD.ndx with default CDX yields TYPE_NDX.
			int dotPos = indexNo.lastIndexOf('.');
			if (dotPos != indexNo.length() - 4 || indexNo.length() < 5)
			{
				switch (defaultIndex)
				{
				case TYPE_CDX:
				case TYPE_MDX:
				case TYPE_NTX:
				case TYPE_IDX:
					indexNo += "." + indexTypeNames[defaultIndex];
					break;
					
				case TYPE_NONE:
					defaultIndex = TYPE_UNKNOWN;
					break;
					
				case TYPE_UNKNOWN:
					indexNo += tag;
					break;
					
				default:
					defaultIndex = TYPE_IDX;
					// falls through
				case TYPE_NDX:
					if (indexInfo.length > 1)
						defaultIndex = TYPE_CDX;
					indexNo += "." + indexTypeNames[defaultIndex];
				}
			}
			else
			{
				indexLength = indexTypeOf(indexNo.substring(dotPos + 1), indexTypeNames);
				if (indexLength != defaultIndex && indexLength != TYPE_UNKNOWN && indexLength != TYPE_NONE)
					defaultIndex = indexLength;
			}
		}
		
		newIndexFile = dtable.getFileHandle().childFile(indexNo);
		
		// indexLength is reused from here as the return count, starting at 1 for the new file.
		indexLength = 1;
		if (newIndexFile.exists())
		{
			// An existing single-key file cannot take more keys: with isIDX the call returns 0,
			// otherwise it throws. An existing compound file is merged through addIndexDefinitions
			// in add mode, with isIDX as hasImplicitIndex.
			if (defaultIndex != TYPE_CDX && defaultIndex != TYPE_MDX)
			{
				if (isIDX)
					return 0;
				throw SQLState.SQLException("Failed to create index " + newIndexFile + " because it exists.", 274193);
			}
			else if ((indexInfo = DBFIndex.addIndexDefinitions(3, isIDX, dtable, defaultIndex, newIndexFile, indexInfo, indexFlags, context)) == null)
				return 0;
		}

		// An unresolved type is taken from the final file's extension, with NDX mapped to MDX.
		if (defaultIndex == TYPE_UNKNOWN)
		{
			defaultIndex = indexTypeOf(newIndexFile.getExtension(), indexTypeNames);
			if (defaultIndex == TYPE_NDX)
				defaultIndex = TYPE_MDX;
		}
		
		int indexBytes = 0;
		
		// Descriptors without a length are compiled, bound and sized from their SQL type; for NTX
		// a NUMERIC key takes the column's precision as length and its scale as indexBytes, which
		// writeNtxHeader stores. A type that gives 0 is sized by Converter.sizeOf.
		for (int i = 0; i < indexInfo.length; i++)
		{
			if (indexInfo[i].length == 0)
			{
				indexInfo[i].compileExpression();
				QueryExecutor.bindIndexExpressions(null, dtable, indexNo, null, null, indexInfo[i].expression, indexInfo[i].forExpression);
				int sqlType = TypeMapper.getSqlType(indexInfo[i].expression);
				indexInfo[i].length = getKeyLength(sqlType, defaultIndex);
				if (defaultIndex == TYPE_NTX && sqlType == Types.NUMERIC)
				{
					ColumnInfo col = Column.resolveColumn(indexInfo[i].expression, context.encoding);
					indexInfo[i].length = col.getPrecision();
					indexBytes = col.getScale();
				}
						
				if (indexInfo[i].length == 0)
					indexInfo[i].length = Converter.sizeOf(indexInfo[i].expression, 1);
			}
			// Keys over 100 bytes are accepted only for CDX, up to 240: a 150-byte key works for
			// CDX and throws for every other type.
			if (indexInfo[i].length > 100)
			{
				if (defaultIndex != TYPE_CDX)
				{
					throw SQLState.SQLException("Failed to create index " + newIndexFile
							+ " because the length of "
							+ indexInfo[i].expression + " expression is " + indexInfo[i].length + " and beyond 100 bytes limitation.", 139264);
				}
				else if (indexInfo[i].length > 240)
				{
					throw SQLState.SQLException("Failed to create index " + newIndexFile
							+ " because the length of "
							+ indexInfo[i].expression + " expression is " + indexInfo[i].length + " and beyond 240 bytes limitation.", 139264);
				}
			}
		}
		
		// The file is created, opened and truncated to zero before the writer for its type runs;
		// the finally block closes the storage whether or not writing succeeds.
		StorageFactory.writeInitialBytes(newIndexFile, null, indexFlags, context);
		DataAccess newIndexStorage = StorageFactory.open(newIndexFile, 1, indexFlags, context);

		boolean isCompound = defaultIndex == TYPE_CDX || defaultIndex == TYPE_MDX;
		// A compound file whose name equals the table name sets the table's null flags instead of
		// being attached.
		boolean hasImplicitIndex = isCompound && newIndexFile.getName().equalsIgnoreCase(tableName);
		
		try
		{
		newIndexStorage.truncateTo(0L);
		if (defaultIndex == TYPE_NTX)
			writeNtxHeader(newIndexStorage, tableName, sqlCompatible, indexInfo[0], indexBytes, context.encoding);
		else if (defaultIndex == TYPE_MDX)
			writeCompoundHeader(hasImplicitIndex, newIndexStorage, tableName, sqlCompatible, indexInfo, dtable.codePageMark, dtable.extendedTypes, context.encoding);
		else if (defaultIndex == TYPE_NDX)
		{
			// NDX files use 512-byte records; numeric and date-time keys use mode 1 with 8-byte
			// keys, character and binary keys the descriptor length, other types 10.
			int indexMode = 0;
			int keyLength = 10;
			switch (TypeMapper.getSqlType(indexInfo[0].expression))
			{
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
				case 1112:
					indexMode = 1;
					keyLength = 8;
					break;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					keyLength = indexInfo[0].length;
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					indexMode = 1;
					keyLength = 8;
					break;
				default:
					break;
			}
			writeNdxHeader(newIndexStorage, 512, sqlCompatible, indexInfo[0], (byte) indexMode, keyLength, context.encoding);
		}
		else if (defaultIndex != TYPE_CDX && indexInfo.length <= 1)
		{
			if (defaultIndex != TYPE_CDX && !memoVersion)
				writeIndexHeader(newIndexStorage, sqlCompatible, indexInfo[0], indexFlags, context.encoding);
			else
				writeTagEntry(0, newIndexStorage, sqlCompatible, indexInfo[0], false, 1024, context.encoding);
		}
		else
		{
			writeCdxFile(newIndexStorage, sqlCompatible, indexInfo, dtable.getCharsetName(), dtable.codePageMark);
		}
		} finally
		{
			newIndexStorage.close();
		}
		if (hasImplicitIndex)
		{
			dtable.setNullFlags(true);
		}
		else
		{
			ObjectArrayList indexes = new ObjectArrayList(10);
			indexes.add(newIndexFile);
			indexLength += attachIndexes(indexes
					, findDefaultIndexFile(dtable.getFileHandle()), indexFlags, null);
		}
		DbfFileHandle indexFiles[] = new DbfFileHandle[1];
		indexFiles[0] = newIndexFile;
		try
		{
			// Any failure while applying the new file is rethrown as a create-index error with the
			// original chained after it.
			dtable.applyIndexes(indexFiles, indexTypeNames, udtCode, indexFlags, context);
		} catch (SQLException e)
		{
			SQLException sqlEx2 = SQLState.SQLException(
					"Failed to create index " + newIndexFile + " because " + e.getMessage()
					, 393216);
			sqlEx2.setNextException(e);
			throw sqlEx2;
		}
		return indexLength;
	}

	/**
	 * Chooses the files to remove: with no name and no key list, every index file IndexFileLocator
	 * reports; with no name, NAME.IDX for a single key name or TABLE.CDX for several; a name
	 * without a three-character extension gets .CDX when the key list holds other than one entry
	 * and .IDX otherwise. These extensions are fixed, not taken from indexTypes. Returns the
	 * number of files listed for removal.
	 */
	protected static final int dropIndex(boolean ignoreIfNotExists, DBFTable2 dtable, String tableName,
			String indexNo, ObjectArrayList indexFiles, String indexTypes[], short udtCode, int indexFlags,
			BindContext context) throws SQLException
	{
		ObjectArrayList removedFiles = new ObjectArrayList(5);
		String fileName = indexNo;

		if (fileName == null)
		{
			if (indexFiles == null)
				IndexFileLocator.collectIndexFiles(removedFiles, dtable, indexTypes, udtCode, indexFlags, context, true);
			else if (indexFiles.count() == 1)
				fileName = (String) indexFiles.get(0) + ".IDX";
			else
				fileName = tableName + ".CDX";
		}
		else if (fileName.length() < 5 || fileName.charAt(fileName.length() - 4) != '.')
		{
			if (indexFiles != null && indexFiles.count() != 1)
				fileName = fileName + ".CDX";
			else
				fileName = fileName + ".IDX";
		}
		
		if (fileName != null)
		{
			DbfFileHandle oldFile = dtable.getFileHandle().childFile(fileName);
			
			// A missing named file returns 0 when ignoreIfNotExists is set and throws otherwise.
			if (!oldFile.exists())
			{
				if (ignoreIfNotExists)
					return 0;
				throw SQLState.SQLException("Failed to drop index from " + oldFile + " because it doesn't exist.", 393216);
			}
			
			// With a key list, dropping is refused unless it has exactly one entry and no file
			// name was given; the accepted file is detached from the default index file before
			// deletion.
			if (indexFiles != null && (indexNo != null || indexFiles.count() != 1))
				throw SQLState.SQLException("Now DBF can't remove one index name from a compound index file", 393216);
			removedFiles.add(oldFile);
			detachIndex(findDefaultIndexFile(dtable.getFileHandle()), oldFile, indexFlags, context.encoding);
		}

		for (int i = 0; i < removedFiles.count(); i++)
		{
			((DbfFileHandle) removedFiles.get(i)).delete();
		}

		// When no TABLE.cdx sibling remains, the table's null flags are cleared, matching
		// createIndex, which sets them for a compound file named after the table.
		if (dtable.hasNullFlags() && !dtable.getFileHandle().siblingFile(tableName, "cdx").isFile())
			dtable.setNullFlags(false);
		
		return removedFiles.count();
	}
	
	// Opens one lock per distinct index file
	private IndexAccessor[] getAccessors(ObjectArrayList indexKeys, int indexMode)
			throws SQLException {
		// Slot i gets a lock only when no earlier slot holds a lock on the same DataAccess
		// instance, compared by identity, so later keys of a file leave null slots. Example: keys
		// A1, A2 on one file and B1 on another give locks at 0 and 2 and null at 1. If an open
		// fails, the locks opened so far are closed before rethrowing.
		IndexAccessor[] fileLocks = new IndexAccessor[indexKeys.count()];
		for (int i = 0; i < indexKeys.count(); i++)
		{
			DataAccess indexFile = ((IndexBase) indexKeys.get(i)).getFile();
			int j;
			for (j = 0; j < i && (fileLocks[j] == null
					|| indexFile != ((IndexBase) indexKeys.get(j)).getFile()); j++)
				;
			if (j == i)
			{
				try {
					fileLocks[i] = ((IndexBase) indexKeys.get(i)).openLock(tableIndexFlags, false, indexMode);
				} catch (SQLException e) {
					IndexAccessor.closeAll(fileLocks);
					throw e;
				}
			}
		}
		return fileLocks;
	}

	/**
	 * Runs updateKey for every key in allKeys under one set of file locks.
	 */
	protected void updateKeys(int rowId, byte[] recordBuffer, int location,
			int recordLength, int indexMode, String encoding) throws SQLException {
		updateKeysFor(allKeys, rowId, recordBuffer, location, recordLength, indexMode, encoding);
	}
	
	private synchronized void updateKeysFor(ObjectArrayList indexKeys, int rowId,
			byte[] recordBuffer, int location, int recordLength, int indexMode,
			String encoding) throws SQLException {
		IndexAccessor lockAcquirer[];
		// j lives outside the loop so the catch knows how many keys finished: keys 0 to j - 1 are
		// undone with insertKey, the failing key j is not. The first exception is thrown and later
		// undo failures follow it on its next-exception chain in order.
		int j = 0;

		lockAcquirer = getAccessors(indexKeys, indexMode);

		try
		{
			for (j = 0; j < indexKeys.count(); j++)
			{
				updateKey((IndexBase) indexKeys.get(j), rowId, recordBuffer, location, recordLength, encoding);
			}
		} catch (SQLException e)
		{
			// Undo the keys already processed and chain any further failures
			SQLException exception = e;
			for (int k = 0; k < j; k++)
			{
				try
				{
					insertKey((IndexBase) indexKeys.get(k), rowId, recordBuffer, location, recordLength, encoding);
				} catch (SQLException e2)
				{
					exception.setNextException(e2);
					exception = e2;
				}
			}
			throw e;
		} finally
		{
			IndexAccessor.closeAll(lockAcquirer);
		}
	}
	
	/**
	 * Mirror of updateKeys: insertKey for every key, with updateKey as the undo step.
	 */
	protected void deleteKeys(int rowId, byte[] recordBuffer, int location,
			int recordLength, int indexMode, String encoding) throws SQLException {
		deleteKeysFor(allKeys, rowId, recordBuffer, location, recordLength, indexMode, encoding);
	}

	private synchronized void deleteKeysFor(ObjectArrayList indexKeys, int rowId,
			byte[] recordBuffer, int location, int recordLength, int indexMode,
			String encoding) throws SQLException {
		IndexAccessor lockAcquirer[];
		int j = 0;
		
		lockAcquirer = getAccessors(indexKeys, indexMode);

		try	{
			while (j < indexKeys.count())
			{
				insertKey((IndexBase) indexKeys.get(j), rowId, recordBuffer, location, recordLength, encoding);
				j++;
			}
		} catch (SQLException e)
		{
			// Undo the keys already processed and chain any further failures
			SQLException exception = e;
			for (int k = 0; k < j; k++)
			{
				try
				{
					updateKey((IndexBase) indexKeys.get(k), rowId, recordBuffer, location, recordLength, encoding);
				} catch (SQLException e2)
				{
					exception.setNextException(e2);
					exception = e2;
				}
			}
			throw e;
		} finally
		{
			IndexAccessor.closeAll(lockAcquirer);
		}
	}

	/**
	 * Loads the row into recordLock and, holding its monitor, checks the FOR filter and computes
	 * the key value, so another thread cannot swap the row between the two steps. A false filter
	 * returns false without touching the index; otherwise findKey runs outside the monitor with
	 * the computed value and row number.
	 */
	protected boolean insertKey(IndexBase indexKey, int rowId, byte[] recordBuffer, int location,
			int recordLength, String encoding) throws SQLException {
		Object filter = indexKey.forExpression;
		Object newKey;
		synchronized (recordLock)
		{
			recordLock.setRow(rowId, recordBuffer, location, recordLength);
			if (filter != null && !Converter.isTrue(filter, 1, encoding))
				return false;
			
			newKey = Converter.evaluateValue(indexKey.expression, 1, encoding);
		}
		return indexKey.findKey(newKey, rowId, encoding);
	}
	
	/**
	 * Same evaluation as insertKey, ending in containsKey instead of findKey.
	 */
	private boolean updateKey(IndexBase indexKey, int rowId, byte[] recordBuffer, int location,
			int recordLength, String encoding) throws SQLException {
		Object filter = indexKey.forExpression;
		Object newKey;
		synchronized (recordLock)
		{
			recordLock.setRow(rowId, recordBuffer, location, recordLength);
			if (filter != null && !Converter.isTrue(filter, 1, encoding))
				return false;
			
			newKey = Converter.evaluateValue(indexKey.expression, 1, encoding);
		}
		return indexKey.containsKey(newKey, rowId, encoding);
	}
	
	protected void updateRecord(int recordNo, byte[] recordImage,
			int recordsSize, int recordLength, byte[] deletedDataImage,
			int location, int deletedDataLen, int indexMode, String encoding) throws SQLException {
		updateRecordKeys(allKeys, recordNo, recordImage, recordsSize, recordLength, deletedDataImage, location, deletedDataLen, indexMode, encoding);
	}

	/**
	 * Runs updateRecordKey for each key under one set of file locks; there is no undo step here,
	 * so the first failure stops the loop with earlier keys already changed.
	 */
	protected synchronized void updateRecordKeys(ObjectArrayList indexKeys, int recordNo,
			byte[] recordImage, int recordsSize, int recordLength,
			byte[] deletedDataImage, int location, int deletedDataLen,
			int indexMode, String encoding) throws SQLException {
		IndexAccessor lockAcquirer[];
		
		lockAcquirer = getAccessors(indexKeys, indexMode);
		
		try
		{
			for (int i = 0; i < indexKeys.count(); i++)
			{
				// recordsSize and recordLength arrive in updateRecordKey as location and offset,
				// the start and length within recordImage; location and deletedDataLen become the
				// start and length within deletedDataImage.
				updateRecordKey((IndexBase) indexKeys.get(i), recordNo, recordImage, recordsSize, recordLength, deletedDataImage, location, deletedDataLen, encoding);
			}
		} finally
		{
			IndexAccessor.closeAll(lockAcquirer);
		}
	}

	/**
	 * Passes the first image to updateKey, then the second image to insertKey; a failure of either
	 * is wrapped as a corrupted-index error with the cause chained, and a completed first step is
	 * not reversed.
	 */
	private void updateRecordKey(IndexBase indexKey, int rowId, byte[] recordBuffer, int location, int offset, byte[] deletedData, int newLocation, int newLength, String encoding) throws SQLException {
		try
		{
			updateKey(indexKey, rowId, recordBuffer, location, offset, encoding);
			insertKey(indexKey, rowId, deletedData, newLocation, newLength, encoding);
		} catch (SQLException e)
		{
			SQLException sqlEx2 = SQLState.SQLException("Failed to update Record " + rowId + " because of corrupted index file:" + e.getMessage(), 143360);
			sqlEx2.setNextException(e);
			throw sqlEx2;
		}
	}
	
	/**
	 * Checks each type 3 key in order against newData; the first conflict throws and the later
	 * keys are not checked. Each check takes and releases its own lock.
	 */
	protected void insertUniqueKeys(CursorResultSet duplicateCheck, int rowId, byte[] currentData, int location, int offset, byte[] newData, int newLocation, int length, int indexMode, int userCode, String encoding) throws SQLException {
		for (int i = 0; i < uniqueKeys.count(); i++)
		{
			checkUniqueKey(duplicateCheck, (IndexBase) uniqueKeys.get(i), rowId, currentData, location, offset, newData, newLocation, length, indexMode, userCode, encoding);
		}
	}

	private void checkUniqueKey(CursorResultSet duplicateCheck, IndexBase indexKey, int rowId, byte[] recordBuffer, int location, int offset,
			byte[] deletedData, int newLocation, int length, int indexMode, int userCode, String encoding) throws SQLException {
		// One lock on this key's file covers evaluation and lookup, and the finally block releases
		// it, including on the early returns.
		IndexAccessor lockAcquirer = indexKey.openLock(tableIndexFlags, false, indexMode);
		try
		{
			Object leftExp;
			synchronized (recordLock)
			{
				// The candidate value comes from the new image; a false FOR filter means the row
				// is outside this index, so there is nothing to check. userCode is passed where
				// the row-change methods pass 1.
				recordLock.setRow(rowId, deletedData, newLocation, length);
				if (indexKey.forExpression != null && !Converter.isTrue(indexKey.forExpression, userCode, encoding))
					return;
				
				leftExp = Converter.evaluateValue(indexKey.expression, userCode, encoding);
			}
			// recordBuffer holds the row's current image, or null for a new row; the check is
			// skipped only if the current image passes the filter and gives an equal value.
			if (recordBuffer != null)
			{
				// An unchanged key needs no duplicate check
				synchronized (recordLock)
				{
					recordLock.setRow(rowId, recordBuffer, location, offset);
					if ((indexKey.forExpression == null || Converter.isTrue(indexKey.forExpression, userCode,
							encoding))
							&& ValueConverter.valuesEqual(
									leftExp,
									Converter.evaluateValue(indexKey.expression, userCode, encoding)))
						return;
				}
			}
			// The candidate is encoded into a key pair of the key's length and looked up after
			// refreshIfChanged: IndexNode3.findRecord for DbfBaseRecord keys,
			// IndexNode4.lookupValue for others.
			byte[][] containerKeys = indexKey.buildKeyPair(indexKey.length, leftExp, encoding);
			int conflictRecord;
			if (indexKey instanceof DbfBaseRecord)
				conflictRecord = ((IndexNode3) indexKey.refreshIfChanged()).findRecord(containerKeys);
			else
				conflictRecord = ((IndexNode4) indexKey.refreshIfChanged()).lookupValue(containerKeys);
			// A DuplicateChecker passed as duplicateCheck may replace the record number found.
			if (duplicateCheck instanceof DuplicateChecker)
				conflictRecord = ((DuplicateChecker) duplicateCheck).check(conflictRecord, containerKeys[0], leftExp, recordLock, indexKey, userCode, encoding);
			// 0 means no match, and a match on rowId is the row's own entry: conflict 7 with rowId
			// 7 passes, with rowId 9 it throws naming record 7.
			if (conflictRecord != 0 && conflictRecord != rowId)
				throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record " + conflictRecord, 143360);
		} finally
		{
			IndexAccessor.release(lockAcquirer);
		}
	}

}
