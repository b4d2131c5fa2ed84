/*
 * Manages the index files attached to one DBF table. It finds and opens them, wraps each in index
 * objects chosen by file extension, registers them, and keeps them in step with row inserts,
 * deletes and updates. The static helpers create new index files by writing format-specific empty
 * headers, merge new tags into existing compound files, rebuild headers for reindexing, and drop
 * files. An instance keeps parallel per-file arrays (handle, opened storage, index objects), plus
 * flat lists of every index and of primary-key indexes. Row changes lock each distinct index file
 * once and compute keys from the row under recordLock; inserts and deletes undo the entries
 * already applied when one index fails.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.FileTableOpener;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.BaseIndexManager;
import com.dorlafen.sql.ColumnMetadata;
import com.dorlafen.sql.IndexDefinition;
import com.dorlafen.sql.IndexMetadata;
import com.dorlafen.sql.IndexRegistry;
import com.dorlafen.sql.RowCacheResultSet;
import com.dorlafen.sql.RowCursor;
import com.dorlafen.sql.TableCursor2;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.format.BcdValue;
import com.dorlafen.format.TypeFlagCodec;
import com.dorlafen.expr.ColumnMetrics;
import com.dorlafen.expr.ColumnRef;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

public class DBFIndex extends BaseIndexManager {

	/**
	 * Types 0 to 4 are positions in DEFAULT_EXTENSIONS and in any extensions array built by
	 * getDefaultExtensions, so exts[type] gives the extension for a type. getIndexType returns
	 * UNKNOWN_TYPE for a null extension and DEFAULT_TYPE for an extension that matches nothing.
	 */
	protected static final int CDX_TYPE = 0;
	protected static final int MDX_TYPE = 1;
	protected static final int NTX_TYPE = 2;
	protected static final int NDX_TYPE = 3;
	protected static final int IDX_TYPE = 4;
	protected static final int UNKNOWN_TYPE = 5;
	protected static final int DEFAULT_TYPE = 6;
	
	/**
	 * The order must stay aligned with the type constants above, because getIndexType returns the
	 * matching array position as the type.
	 */
	protected static final String[] DEFAULT_EXTENSIONS = {
		"CDX", "MDX", "NTX", "NDX", "IDX"
	};
	
	/**
	 * Child name looked up by getDefaultTagIndex; that child is the target passed to attachIndexes
	 * and detachIndex.
	 */
	private static final String DEFAULT_TAG = "CGP";
	
	/**
	 * indexFiles, indexHandles and indexes are parallel: position i holds the handle, its opened
	 * storage and the index objects read from it. All three have indexHandles.length entries.
	 */
	protected PagedStorage[] indexFiles = null;
	protected DataSource[] indexHandles = null;
	/**
	 * indexes[i] can hold several objects when the file at position i is a compound file with many
	 * tags.
	 */
	protected transient AbstractDbfIndex[][] indexes = null;
	/**
	 * Cursor over the table that receives a row's bytes before filter and key expressions are
	 * evaluated. It is also the monitor that keeps each load-then-evaluate sequence together.
	 */
	protected TableCursor2 recordLock = null;
	/**
	 * Every index object of every file, in file order; insert, delete and update walk this list.
	 */
	private ObjectArrayList allIndexes = new ObjectArrayList(20);
	/**
	 * Only index objects whose flags have bit 4 set; updateIndexEntries checks these for key
	 * conflicts.
	 */
	private ObjectArrayList primaryIndexes = new ObjectArrayList(2);
	/**
	 * Set from the constructor's dbfFlags and passed as the dbfFlags argument when locking index
	 * files.
	 */
	private int recordLength;
	
	
	/**
	 * Stays null until a filtered non-unique index is registered; it then maps a registry id to
	 * the filter's text.
	 */
	protected IntHashtable indexProperties;

	/**
	 * Command-line helper: values[0] and values[1] are the directory and table name taken from
	 * main's arguments, so index file names start at position 2. Each name is resolved as a child
	 * of the table file, and missing ones are reported and skipped. Only the files that exist are
	 * attached, with a fixed block size of 4096.
	 */
	protected static void supplyExistingIndexes(DataSource dbfFile, String[] values)
		throws SQLException {
		int blockSize = 4096;
		ObjectArrayList indexFiles = new ObjectArrayList(10);
		int count = 0;
		for (int i = 2; i < values.length; i++) {
			DataSource indexFile = dbfFile.getChild(values[i]);
			if (indexFile.isFile()) {
				indexFiles.add(indexFile);
				count++;
			}
			else
			System.out.println(
				"A warning: " + indexFile + " doesn't exist.");
		}
		// count equals indexFiles.size(), so nothing is attached when every named file is missing.
		if (count > 0) {
			attachIndexes(indexFiles,
				getDefaultTagIndex(dbfFile),
				blockSize, null);
		}
	}

	/**
	 * Entry point for attaching existing index files to a table. With fewer than three arguments
	 * it prints usage and returns. For example, "dbffiles test1 fff1.idx" opens table test1 with
	 * extension dbf in directory dbffiles, then attaches fff1.idx.
	 */
	public static void main(String[] args) {
		try {
			int blockSize = 4096;
			int maxLength = 500;
			switch (args.length) {
				case 0 :
				case 1 :
				case 2 :
				System.out.println(
					"Use it to supply existent index files");
				System.out.println(
					"Useage: java com.dorlafen.sql.dbf.DBFIndex dbfTablePath tableName indexFileFullName1 [indexFileFullName2 ...]");
				System.out.println(
					"An example: java com.dorlafen.sql.dbf.DBFIndex dbffiles test1 fff1.idx sss.cdx");
					return;
				default :
					OpenOptions options =
						new OpenOptions(
							0,
							null,
							null,
							null);
					// Opens the table in directory args[0] under name args[1] with extension
					// "dbf"; options carry no properties or encoding.
					DataSource dbfile =
						new FileTableOpener(new File(args[0]),
							options)
							.openTable(args[1], "dbf");
					if (dbfile.isFile()) {
						DBFIndex.supplyExistingIndexes(dbfile, args);
					} else
						throw SQLState.SQLException(
							dbfile
								+ " doesn't exist or isn't a file.",
							212992);
			}
		}
		catch (Exception err) {
			// Every failure, including the not-a-file error thrown above, is printed rather than
			// rethrown.
			System.out.println(err.toString());
		}

	}
	

	/**
	 * Returns the shared DEFAULT_EXTENSIONS array itself when properties is null, so callers must
	 * not write into the result. Otherwise each Default*Extension property replaces one slot. For
	 * example, DefaultCDXExtension=DCX gives {"DCX","MDX","NTX","NDX","IDX"}.
	 */
	protected static String[] getDefaultExtensions(Properties properties) {
		if (properties == null)
			return DEFAULT_EXTENSIONS;
		// The copy keeps property overrides from changing the static defaults used by other
		// tables.
		String[] extensions = new String[DEFAULT_EXTENSIONS.length];
		System.arraycopy(DEFAULT_EXTENSIONS, 0, extensions, 0, DEFAULT_EXTENSIONS.length);
		String ext = properties.getProperty("DefaultCDXExtension");
		if (ext != null) extensions[CDX_TYPE] = ext;		
		ext = properties.getProperty("DefaultMDXExtension");
		if (ext != null) extensions[MDX_TYPE] = ext;		
		ext = properties.getProperty("DefaultNTXExtension");
		if (ext != null) extensions[NTX_TYPE] = ext;		
		ext = properties.getProperty("DefaultNDXExtension");
		if (ext != null) extensions[NDX_TYPE] = ext;
		ext = properties.getProperty("DefaultIDXExtension");
		if (ext != null) extensions[IDX_TYPE] = ext;		
		return extensions;
	}

	/**
	* Get the index file belonging to tableName table in order of array
	* @return null, if index file isn't found
	*/
	protected static final DataSource findIndexFile(
		DataSource  tableFile,
		boolean fromBegin,
		String[] exts, int type) throws SQLException {
		// Tries each extension as a child of the table file and returns the first that is an
		// existing file. fromBegin chooses the search order: with {"CDX","MDX"} and fromBegin
		// true, CDX is tried first; otherwise MDX is tried first.
		DataSource indexFile = null;
		if (fromBegin) {
			for (int i = 0; i < exts.length; i++) {
				indexFile = tableFile.findChild(exts[i]);
				if (indexFile.isFile())
					return indexFile;
			}
		}
		else {
			for (int i = exts.length - 1; i >= 0; i--) {
				indexFile = tableFile.findChild(exts[i]);
				if (indexFile.isFile())
					return indexFile;
			}
		}
		return null;
	}
	
	/**
	 * Resolves the DEFAULT_TAG child next to the given file; callers use it as the target for
	 * attaching or detaching index files.
	 */
	protected static final DataSource getDefaultTagIndex(DataSource dbfFile)
	throws SQLException {
		return dbfFile.findChild(DEFAULT_TAG);
	}	
	
	//* Flag bits of an index: 2 is unique, 4 is primary key.
	protected ObjectArrayList getIndexInfo(int type, boolean onlyPrimary)
	throws SQLException {
		// Builds metadata rows for every index object of every file. With onlyPrimary, objects
		// whose flags have neither bit 2 nor bit 4 are skipped. Type 51 yields index-info rows for
		// objects without bit 4; type 52 yields primary-key rows for objects with bit 4. Any other
		// type throws. Requires an open instance, since indexes is null after close.
		ObjectArrayList rows =
			new ObjectArrayList(indexes.length * 4);
		for (int i = 0; i < indexes.length; i++) {
			for (int j = 0; j < indexes[i].length; j++) {
			    if (onlyPrimary) {
					   if ((indexes[i][j].flags & 2) == 0
					   && (indexes[i][j].flags & 4) == 0)
					   continue;
			    }
				switch (type) {
					case 51 :
						if ((indexes[i][j].flags & 4) == 0)
							rows.add(getIndexInfoRow(indexes[i][j]));
						break;
					case 52 :
						// Primary-key rows have six slots: column text at 3, data offset as a
						// short at 4, name at 5; slots 0 to 2 stay null for the caller to fill.
						if ((indexes[i][j].flags & 4) != 0) {
							Object[] row = new Object[6];
							row[3] =
								indexes[i][j].column.toString();
							row[4] =
								new Short(
									(short) indexes[i][j].dataOffset);
							row[5] =
								indexes[i][j].getName(null);
							rows.add(row);
						}
						break;
					default :
						throw SQLState.SQLException(
							"Internal Error in getIndexInfo: "
								+ type,
							393216);
				}
			}
		}
		return rows;
	}
	
	private static final Object[] getIndexInfoRow(AbstractDbfIndex index)
	throws SQLException {
		// Thirteen slots; 0 to 2, 10 and 11 are left null. Slot 3 is TRUE for a non-unique index,
		// 7 holds the data offset and 9 is "D" or "A" from the first descending flag.
		Object[] row = new Object[13];
		row[3] =
			(index.isUnique() ? Boolean.FALSE : Boolean.TRUE);
		row[4] =
			index.getCurrentFile().toString();
		row[5] = index.getName(null);
		row[6] =
			new Short((short) 3);
		row[7] =
			new Short((short) index.dataOffset);
		row[8] =
			index.column.toString();
		row[9] =
			index.descending[0] ? "D" : "A";
		row[12] =
			index.filterExpression;
		return row;		
	}

	/**
	* Close all index files.
	*/
	public synchronized void close() throws SQLException {
		// indexes is cleared first, then each opened storage is closed and nulled. The null check
		// matters because the constructor calls close after a partial open. A second call finds
		// indexFiles null and does nothing.
		indexes = null;
		if (indexFiles != null) {
			for (int i = 0; i < indexFiles.length; i++)
				if (indexFiles[i] != null) {
					indexFiles[i].close();
					indexFiles[i] = null;
				}
			indexFiles = null;
			indexHandles = null;
		}
	}

	/**
	 * Fixed key widths per JDBC type: BIT 1, small integers 4, BIGINT, type 1112, numeric and
	 * date/time types 8. Character and binary types return 0, which createIndex treats as unknown
	 * and replaces with ColumnMetrics.lengthOf. Any other type throws. Example: Types.INTEGER
	 * gives 4 and Types.VARCHAR gives 0.
	 */
	private static final int getKeyLength(int type, int indexType)
		throws SQLException {
		switch (type) {
			case Types.BIT :
				return 1;
			case Types.TINYINT :
			case Types.INTEGER :
			case Types.SMALLINT :
				return 4;
			case Types.BIGINT :
			case 1112 :
				return 8;
			case Types.LONGVARBINARY :
			case Types.VARBINARY :
			case Types.BINARY :
			case Types.LONGVARCHAR :
			case Types.CHAR :
			case Types.VARCHAR :
				return 0;
			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				return 8;
			default :
				throw SQLState.SQLException(
					"Failed to get key length for data type: "
					+ type + ".", 139264);
		}
	}

	/**
	 * Switches every opened storage to newFlag. When the table has a header lock, it also re-locks
	 * each index object with the table's lock length and offset, matching what buildIndexes did at
	 * open time. Requires an open instance.
	 */
	protected synchronized void updateIndexes(int newFlag, DBFTable table)
		throws SQLException {
		for (int i = 0; i < indexHandles.length; i++)
			indexFiles[i].setAccessMode(newFlag);
		if (table.headerLock != null) {
			for (int i = 0; i < indexHandles.length; i++)
				for (int j = 0; j < indexes[i].length; j++)
					indexes[i][j].lockRecord(
						newFlag,
						table.getLockLength(),
						table
							.headerLock
							.getLockOffset());
		}
	}	
	
	/**
	 * Matches case-insensitively from the last extension to the first and returns that position,
	 * so a later entry wins if overrides make two entries equal. "DCX" maps to CDX_TYPE only when
	 * no entry matches. Examples: "idx" gives 4, "dcx" gives 0, "xyz" gives DEFAULT_TYPE and null
	 * gives UNKNOWN_TYPE.
	 */
	private static final int getIndexType(String extension, String[] extensions) {
		if (extension == null)
			return UNKNOWN_TYPE;
		for (int i = extensions.length - 1; i >= 0; i--)
			if (extensions[i].equalsIgnoreCase(extension))
				return i;
		if ("DCX".equalsIgnoreCase(extension))
			return CDX_TYPE;
		return DEFAULT_TYPE;
	}

	/**
	 * Sizes the per-file arrays by the handle count and fills them through buildIndexes. If that
	 * fails, close releases whatever storages were already opened, and the original exception is
	 * rethrown.
	 */
	protected DBFIndex(
		DBFTable table,
		IndexRegistry indexRegistry,
		DataSource[] indexHandle,
		String[] extensions,
		int fileFlags,
		int dbfFlags,
		OpenOptions options)
		throws SQLException {
		recordLength = dbfFlags;
		recordLock = new TableCursor2(table);
		indexHandles = indexHandle;
		indexFiles = new PagedStorage[indexHandles.length];
		indexes =
			new AbstractDbfIndex[indexHandles.length][];
		try {
			buildIndexes(table, indexRegistry,
				extensions, fileFlags, dbfFlags, options);
		}
		catch (SQLException err) {
			close();
			throw err;
		}
	}
	private void buildIndexes(
		DBFTable table,
		IndexRegistry indexRegistry,
		String[] extensions,
		int fileFlags,
		int dbfFlags,
		OpenOptions options)
		throws SQLException {
		
		// For each file, in order: detect the type from the extension, open the storage, read its
		// index objects, then lock, register and list each object. Non-unique objects (flag bit 2
		// clear) also go into indexRegistry under their where clause, and their key columns are
		// collected for registration by name after all files are read.
		indexProperties = null;
		ObjectArrayList keyColumns = new ObjectArrayList();
		for (int i = 0; i < indexHandles.length; i++) {
			int indexType =
				getIndexType(
					indexHandles[i].getExtension(),
					extensions);
			// The storage must be opened before createIndexObjects, which reads from
			// indexFiles[i]; a page size of 2048 is requested.
			indexFiles[i] =
				FileManager.openStorage(
					indexHandles[i],
					fileFlags,
					dbfFlags,
					options,
					2048);
			indexes[i] =
				createIndexObjects(
					indexType, table,
					indexFiles, i, options);
			for (int j = 0; j < indexes[i].length; j++) {
				// Index objects are locked only when the table itself uses a header lock, with the
				// same length and offset as the table.
				if (table.headerLock != null)
					indexes[i][j].lockRecord(
						fileFlags,
						table.getLockLength(),
						table
							.headerLock
							.getLockOffset());
				IndexMetadata.registerIndex(
					recordLock,
					table,
					indexHandles[i].toString(),
					this,
					indexes[i][j],
					indexes[i][j].column,
					indexes[i][j].filter);
				// DbfBaseColumn objects are normalized with dbfFlags.
				if (indexes[i][j] instanceof DbfBaseColumn)
				((DbfBaseColumn) indexes[i][j]).normalizeData(
						dbfFlags);
				// allIndexes keeps file order, so insert and delete apply and undo entries in that
				// order.
				allIndexes.add(indexes[i][j]);
				//*all primary indexes here.
				if ((indexes[i][j].flags & 4) != 0) 
					primaryIndexes.add(indexes[i][j]);
				//* Only non-unique indexes are registered.
				if (indexRegistry != null
				&& (indexes[i][j].flags & 2) == 0) {
					// Adds this index's key columns into keyColumns; they are registered by name
					// after the loop.
					indexes[i][j].initKeyColumns(keyColumns);
					if (indexes[i][j].filter != null) {
						// Created lazily, so indexProperties stays null when no registered index
						// has a filter.
						if (indexProperties == null)
							indexProperties = new IntHashtable();
						// Keyed by indexRegistry.getId() read before this index is registered
						// below; the value is the filter expression rendered as text.
						indexProperties.put(
							indexRegistry.getId(),
							ColumnMetrics.appendValue(
								new StringBuffer(),
								indexes[i][j].filter)
								.toString());
					}
					indexRegistry.register(
						indexes[i][j].getWhereClause(),
						indexes[i][j]);
				}
			}
		}
		// Each collected key column is registered under its own name unless that name is already
		// known to the registry, which keeps existing entries in place.
		if (indexRegistry != null && keyColumns.size() > 0) {
			for (int i = 0; i < keyColumns.size(); i++) {
				DbfColumn column = (DbfColumn) keyColumns.get(i);
				if (indexRegistry.indexOfName(
					column.getName())
					< 0) {
					indexRegistry.register(
						column.getName(),
						column);
				}
			}
		}
	}
	/**
	* Create index objects from indexFile. It maybe isn't a table's index file.
	* @param indexType CDX or others
	*/
	private static AbstractDbfIndex[] createIndexObjects(
		int indexType,
		DBFTable parentTable,
		PagedStorage[] indexFiles,
		int position,
		OpenOptions options)
		throws SQLException {
		// Chooses the wrapper class by type: CDX and IDX files can yield several DbfBaseColumn
		// objects, MDX yields DbfIndexFile nodes, NDX one DbfTableBase and NTX one NtxIndex. Every
		// wrapper reads indexFiles[position] with the parent table's file type, encoding and code
		// page mark. For any other type the result stays null.
		AbstractDbfIndex[] indexes = null;
		if (indexType == CDX_TYPE || indexType == IDX_TYPE) {
			indexes =
				DbfBaseColumn.openColumns(
					indexFiles,
					position,
					parentTable.fileType,
					parentTable.getEncoding(),
					parentTable.codePageMark);
		}
		else if (indexType == MDX_TYPE) {
			indexes =
				DbfIndexFile.createNodes(
					indexFiles,
					position,
					parentTable.fileType,
					parentTable.getEncoding(),
					parentTable.codePageMark);
		}
		else if (indexType == NDX_TYPE) {
			DbfTableBase dbtTable =
				new DbfTableBase(
					indexFiles,
					position,
					parentTable.fileType,
					parentTable.getEncoding(),
					parentTable.codePageMark);
			indexes = new AbstractDbfIndex[] { dbtTable };
		}
		else if (indexType == NTX_TYPE) {
			// NTX ordering uses the collation named by the "collationSequence" property; the name
			// is null when the options carry no properties.
			NtxIndex ntxIndex =
				new NtxIndex(
					indexFiles,
					position,
					parentTable.fileType,
					parentTable.getEncoding(),
					parentTable.codePageMark,
					CollationSequence.fromName(options.properties == null
					? null
					: options.properties.getProperty("collationSequence")));
			indexes = new AbstractDbfIndex[] { ntxIndex };
		}
		return indexes;
	}	
	
	protected static final DBFIndex openIndex(
		DBFTable table,
		IndexRegistry indexRegistry,
		boolean opendFlag,
	    String[] exts,
		short fileType,
		int fileFlags,
		int dbfFlags,
		OpenOptions options)
		throws SQLException {
		// Collects the table's index files through IndexFileLocator. With none found it returns
		// null, so the table runs without an index manager; otherwise the found handles become a
		// new DBFIndex.
		ObjectArrayList indexFiles = new ObjectArrayList();
		IndexFileLocator.collectIndexFiles(indexFiles, table, exts, fileType, dbfFlags, options, false);
		if (indexFiles.size() == 0)
			return null;
		DataSource[] indexHandles =
			new DataSource[indexFiles.size()];
		indexFiles.toArray(indexHandles);
		return new DBFIndex(
			table,
			indexRegistry,
			indexHandles, exts,
			fileFlags,
			dbfFlags, options);
	}
	
	private static final void writeTagHeader(
		PagedStorage indexFile,
		boolean isPrimary,
		IndexDefinition column,
		int blockSize,
		String encoding)
		throws SQLException {
		// Writes a 512-byte header and a 512-byte empty node as one pair at offset 0.
		byte[] indexBuffer = new byte[512];
		// Fixed values at offsets 0, 4 and 8, then the 2-byte key length at 12.
		ByteCodec.writeInt(512, indexBuffer, 0, 4);
		ByteCodec.writeInt(-1, indexBuffer, 4, 4);
		ByteCodec.writeInt(
			1024,
			indexBuffer,
			8,
			4);
		ByteCodec.writeInt(column.keyLength, indexBuffer, 12, 2);
		// Byte 14 gets 1 for a primary or unique (flag bit 2) index, otherwise 4 when flag bit 4
		// is set; 8 is added when a filter exists.
		if (isPrimary || (column.flags & 2) != 0)
			indexBuffer[14] |= 1;
		else if ((column.flags & 4) != 0)
			indexBuffer[14] |= 4;
		if (column.filter != null)
		    indexBuffer[14] |= 8;
		indexBuffer[15] = 1;
		byte[] expression =
			StringCodec.encode(column.expression, encoding);
		// The expression starts at 16 and may take 220 bytes, which ends exactly at 236 where the
		// filter text begins.
		if (expression.length > 220)
			throw SQLState.SQLException(
				"the length of "
					+ column.expression
					+ " expression is over 220 bytes limitation.",
				139264);
		ArrayUtils.copyInto(expression, indexBuffer, 16);
		//** copy filter expression onto the area, whose offset is 236
		if (column.filter != null) {
			expression = 
				StringCodec.encode(column.filterExpression, encoding);
			// Filter text at 236 with up to 220 bytes ends at 456, inside the 512-byte header.
			if (expression.length > 220)
				throw SQLState.SQLException(
					"the length of "
						+ column.filterExpression
						+ " expression is over 220 bytes limitation.",
					139264);
			ArrayUtils.copyInto(expression, indexBuffer, 236);
		}
		// The empty node's header fields come from IndexPage.writeHeaderFields with 3, 0, -1 and
		// -1.
		byte[] nodeBuffer = new byte[512];
		IndexPage.writeHeaderFields(
			nodeBuffer,
			3,
			0,
			-1,
			-1);
		indexFile.writePair(
			0L,
			indexBuffer,
			nodeBuffer);
	}

	private static final void writeCompoundHeader(
		boolean isPrimary,
		PagedStorage indexFile,
		String tableName,
		boolean isNdx,
		IndexDefinition[] columns,
		short extendedFlag,
		boolean hasTag,
		String encoding)
		throws SQLException {
			// Writes the compound file header at 0, 32-byte tag descriptors from offset 32 of the
			// next buffer, one header and root page per tag through writeMdxTag, and then zero
			// padding. isNdx is forwarded as writeMdxTag's isPrimary argument.
			byte[] indexBuffer = new byte[512];
			//*Version
			indexBuffer[0] = 2;
			//*Date
			Date date =
				new Date(Clock.now());
			// Each date part takes one byte; the year is stored modulo 100 plus 100, so a year
			// ending in 07 is stored as 107.
			ByteCodec.writeInt(
				BcdValue.year(date) % 100 + 100,
				indexBuffer,
				1,
				1);
			ByteCodec.writeInt(
				BcdValue.month(date),
				indexBuffer,
				2,
				1);
			ByteCodec.writeInt(
				BcdValue.day(date),
				indexBuffer,
				3,
				1);			
			//*tag file name
			ArrayUtils.copyInto(
							StringCodec.encode(tableName, encoding), 
				indexBuffer,
				4,
				8);
			//*The length of key and page.
			int maxKeyLength = 0;
			// Blocks are fixed at 512 bytes; keySize here counts blocks per page, not key bytes.
			int keySize, blockSize = 512;
			for (int i = 0; i < columns.length; i++)
				if (maxKeyLength < columns[i].keyLength)
					maxKeyLength = columns[i].keyLength;
			//* Longer keys need pages of more blocks.
			if (maxKeyLength > 32) {
				if (maxKeyLength > 64) {
					if (maxKeyLength > 100)
						keySize = 8;
					else
						keySize = 4;
				}
				else
					keySize = 2;
			}
			else
				keySize = 1;
			// Blocks per page grow with the longest key: up to 32 bytes gives 1, up to 64 gives 2,
			// up to 100 gives 4, and above that 8. For example, a longest key of 40 writes 2 here
			// and a page length of 1024 at offset 22.
			ByteCodec.writeInt(
				keySize,
				indexBuffer,
				20,
				2);
			ByteCodec.writeInt(
				blockSize * keySize,
				indexBuffer,
				22,
				2);
			// The caller passes true for a file named after its own table.
			indexBuffer[24] = isPrimary ? (byte) 0x01 : (byte) 0x00;
			indexBuffer[25] = 48;
			int numberTag = columns.length;
			ByteCodec.writeInt(
				32,
				indexBuffer,
				26,
				1);
			//*numberTag and free space
			ByteCodec.writeInt(
				numberTag,
				indexBuffer,
				28,
				1);
			// Tag count at 28, count plus one at 30, and the low byte of extendedFlag at 31.
			indexBuffer[30] = (byte) (numberTag + 1);
			indexBuffer[31] = (byte) extendedFlag;
			//*The length of root node.
			int rootNodeLength =
				4 + numberTag * (2 + keySize);
			ByteCodec.writeInt(
				rootNodeLength,										
				indexBuffer,
				32,
				4);
			// The date bytes from 1 to 3 are repeated at 44 to 46.
			indexBuffer[44] = indexBuffer[1];
			indexBuffer[45] = indexBuffer[2];
			indexBuffer[46] = indexBuffer[3];
			int nodeStart = 0;
			// The header goes out first; the same buffer is then cleared and reused for the
			// descriptor block.
			indexFile.writeBytes(nodeStart, indexBuffer);
			ArrayUtils.clear(indexBuffer);
			//*Root Node
			indexBuffer[17] = 1;
			// Tag headers start at block 4 and take 2 blocks each, and root pages start after all
			// tag headers. With 3 tags and 2-block pages, headers sit at blocks 4, 6 and 8 and
			// roots at 10, 12 and 14.
			int descriptionOffset = 32;
			int headerBlock = 4;
			int rootBlock =
				headerBlock + columns.length * 2;
			//*Write tag descriptors
			for (int i = 0; i < columns.length; i++) {
				// When the 32-byte descriptors fill the buffer it is written and a fresh one
				// started at offset 0. The first buffer begins at 32, so it holds 15 descriptors;
				// later buffers hold 16.
				if (descriptionOffset >= indexBuffer.length) {
					nodeStart += indexBuffer.length;
					indexFile.writeBytes(nodeStart, indexBuffer);
					ArrayUtils.clear(indexBuffer);
					descriptionOffset = 0;
				}
				// Each descriptor holds the tag's header block at +0, an 11-byte name at +4, 16 at
				// +15 when the key is a plain DBF column, 2 at +19 and the type code at +20.
				ByteCodec.writeInt(
					headerBlock,
					indexBuffer,
					descriptionOffset,
					4);
				//*tag name
				ArrayUtils.copyInto(
					ValueConverter.toBytes(columns[i].getName(encoding), encoding),
					indexBuffer,
					descriptionOffset+4,
					11);
				//*dBase type
				int column_type = 
						ColumnTypeResolver.getJdbcType(columns[i].column);
				AbstractDbfColumn realColumn = null;
				if (columns[i].column instanceof ColumnRef 
					&& ((ColumnRef) columns[i].column).getColumn() instanceof AbstractDbfColumn) {
					realColumn =
						(AbstractDbfColumn)((ColumnRef) columns[i].column).getColumn();
					indexBuffer[descriptionOffset+15] = 16;
				}
				indexBuffer[descriptionOffset+19] = 2;
				int dbaseDataType = 67;
				int maxLength = 10;
				switch (column_type) { 
					case Types.TINYINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						// Without hasTag, small integer types fall through to the numeric case and
						// get code 78 with length 12. With hasTag they get 73, or 43 for an
						// auto-increment column, with length 4.
						if (hasTag) {
							dbaseDataType = 73;
							if (realColumn != null && realColumn.isAutoIncrement())
								dbaseDataType = 43;
							maxLength = 4;
							break;
					    }
					case Types.BIGINT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
					case 1112:
						dbaseDataType = 78;
						maxLength = 12;
						break;			
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.LONGVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
						dbaseDataType = 67;
						maxLength = columns[i].keyLength;
						break;
					case Types.TIME:
					case Types.TIMESTAMP:
						// Time types get code 64 only with hasTag and a plain DBF column;
						// otherwise they fall through to the date case, code 68 with length 8.
						if (hasTag && realColumn != null) {
							dbaseDataType = 64;
							maxLength = 8;
							break;
						}
					case Types.DATE:
						dbaseDataType = 68;
						maxLength = 8;
						break;
					default:
						break;
				}
				indexBuffer[descriptionOffset+20] = (byte) dbaseDataType;
				descriptionOffset += 32;
				// keySize is passed as blocksPerPage, so each root page is allocated with that
				// many blocks.
				writeMdxTag(
					indexFile,
					headerBlock,
					rootBlock,
					keySize,
					blockSize,
					isNdx,
					columns,
					i,
					(byte) dbaseDataType,
					maxLength,
					extendedFlag,
					encoding);
				// Advance to the next tag's 2-block header and to the root page that follows the
				// previous one.
				headerBlock += 2;
				rootBlock += keySize;
			}
			// The last, possibly partial, descriptor buffer is written after the full ones. Zero
			// blocks are then written while fileLength is at most 1024. With 15 tags or fewer,
			// this writes at 1024 and 1536, filling the gap up to block 4 where the first tag
			// header sits.
			int fileLength =
				nodeStart + indexBuffer.length;
			indexFile.writeBytes(fileLength, indexBuffer);
			ArrayUtils.clear(indexBuffer);
			while (fileLength <= blockSize * 2) {
				fileLength += indexBuffer.length;
				indexFile.writeBytes(fileLength, indexBuffer);
			}
	}

	private static final void writeNdxHeader(
		PagedStorage indexFile,
		int blockSize,
		boolean isPrimary,
		IndexDefinition column,
		byte keyType,
		int maxLength, 
		boolean hasTag,
		String encoding)
		throws SQLException {
		// Builds one header block of blockSize bytes at offset 0, then writes an empty block right
		// after it.
		byte[] indexBuffer = new byte[blockSize];
		// Fixed values 1, 2 and 1 go at offsets 0, 4 and 8.
		ByteCodec.writeInt(
			1,
			indexBuffer,
			0,
			4);
		ByteCodec.writeInt(
			2,
			indexBuffer,
			4,
			4);
		ByteCodec.writeInt(
			1,
			indexBuffer,
			8,
			4);
		// Key length is capped at 100 bytes before it is stored at offset 12.
		if (maxLength > 100)
			maxLength = 100;
		ByteCodec.writeInt(
			maxLength,
			indexBuffer,
			12,
			2);
		//* Keys are aligned on 4 bytes and followed by two pointers.
		int keySize = maxLength / 4 * 4;
		if (keySize != maxLength) keySize += 4;
		keySize += 8;
		// For example, maxLength 10 rounds to 12, plus 8 makes an entry of 20; a 512-byte block
		// then holds (512 - 8) / 20 = 25 entries.
		int maxNodeCount =
			(blockSize - 8)
				/ keySize;
		ByteCodec.writeInt(
			maxNodeCount,
			indexBuffer,
			14,
			2);
		indexBuffer[16] |= keyType;
		ByteCodec.writeInt(
			keySize,
			indexBuffer,
			18,
			4);
		// Only when hasTag is a fixed 2-byte value written at offset 20.
		if (hasTag)
		ByteCodec.writeInt(
				57005,
			indexBuffer,
			20,
			2);
		// A primary or unique index sets byte 23 to 64. An index with only flag bit 4 is rejected,
		// because this layout has no primary-key marker.
		if (isPrimary ||
		(column.flags & 2) != 0)
			indexBuffer[23] = 64;
		else if ((column.flags & 4) != 0) 
			throw SQLState.SQLException("NDX index files can't support PRIMARY KEY",
			270337);
		byte[] expression =
			StringCodec.encode(column.expression, encoding);
		// The expression starts at 24, so 488 bytes end at 512, the end of a 512-byte header.
		if (expression.length > 488)
			throw SQLState.SQLException(
				"the length of "
					+ column.expression
					+ " expression is over 488 bytes limitation.",
				139264);
		ArrayUtils.copyInto(
			expression,
			indexBuffer,
			24);
		indexFile.writeBytes(0L, indexBuffer);
		// The cleared buffer becomes the empty first node block at offset blockSize.
		ArrayUtils.clear(indexBuffer);
		indexFile.writeBytes(blockSize, indexBuffer);
	}
	
	private static final void writeMdxTag(
		PagedStorage indexFile,
		int headerBlock,
		int rootBlock,
		int blocksPerPage,
		int blockSize,
		boolean isPrimary,
		IndexDefinition[] columns,
		int i,
		byte keyType,
		int maxLength,
		short extendedFlag,
		String encoding)
		throws SQLException {
		// Writes the tag's 2-block header at headerBlock * blockSize and an empty root page of
		// blocksPerPage blocks at rootBlock * blockSize. Unlike NDX, entries add 4 bytes to the
		// rounded key, and the page loses 12 bytes to overhead.
		IndexDefinition column = columns[i];
		byte[] indexBuffer = new byte[blockSize * 2];
		ByteCodec.writeInt(rootBlock, indexBuffer, 0, 4);
		ByteCodec.writeInt(
			2,
			indexBuffer,
			4,
			4);
		//*Tag Info
		indexBuffer[8] |= 0x10;
		// Byte 8 collects 0x10, 0x40 for a primary or unique index and 8 for descending order;
		// flag bit 4 alone throws.
		if (isPrimary ||
		(column.flags & 2) != 0)
			indexBuffer[8] |= 0x40;
		else if ((column.flags & 4) != 0) 
			throw SQLState.SQLException("MDX index files can't support PRIMARY KEY",
			270337);
		if (column.descending[0])
			indexBuffer[8] |= 8;
		// Type code in byte 9 and the low byte of extendedFlag in byte 11.
		indexBuffer[9] |= keyType;
		indexBuffer[11] = (byte) extendedFlag;
		if (maxLength > 100)
			maxLength = 100;
		ByteCodec.writeInt(
			maxLength,
			indexBuffer,
			12,
			2);
		int keySize = maxLength / 4 * 4;
		if (keySize != maxLength) keySize += 4;
		keySize += 4;
		// For example, maxLength 12 gives an entry of 16; with 1 block per page, (512 - 12) / 16 =
		// 31 entries.
		int maxNodeCount =
			(blockSize * blocksPerPage - 8 - 4)
				/ keySize;
		ByteCodec.writeInt(
			maxNodeCount,
			indexBuffer,
			14,
			2);
		//*Total Length
		ByteCodec.writeInt(
			keySize,
			indexBuffer,
			18,
			2);
		// A constant 4 goes at byte 20, and the 0x40 primary or unique marker is repeated in byte
		// 23.
		indexBuffer[20] = 4;
		//*Internal Node Info
		if (isPrimary ||
		(column.flags & 2) != 0)
			indexBuffer[23] |= 0x40;		
		else if ((column.flags & 4) != 0) 
			throw SQLState.SQLException("MDX and NDX index files can't support PRIMARY KEY",
			270337);		
		byte[] expression =
			StringCodec.encode(column.expression, encoding);
		// The expression sits at 24 with a 220-byte limit.
		if (expression.length > 220)
			throw SQLState.SQLException(
				"the length of "
					+ column.expression
					+ " expression is over 220 bytes limitation.",
				139264);
		ArrayUtils.copyInto(
			expression,
			indexBuffer,
			24);
		// The filter is placed at 762 with byte 245 marking it; 762 + 262 = 1024 is the end of the
		// 2-block buffer, hence the 262-byte limit.
		if (column.filter != null) {
			expression =
				StringCodec.encode(column.filterExpression, encoding);
			if (expression.length
			> 262)				
				throw SQLState.SQLException(
					"the length of "
						+ column.expression
						+ " for "+column.filterExpression+" expression is over 262 bytes limitation.",
					139264);
			indexBuffer[245] = 1;			
		 	ArrayUtils.copyInto(expression, indexBuffer,
		 			762);
		}
		// Bytes 246 and 480 are set to 1, and the root block number is written at both 248 and
		// 252.
		indexBuffer[246] = 1;
		indexBuffer[480] = 1;
		ByteCodec.writeInt(
			rootBlock,
			indexBuffer,
			248,
			4);
		ByteCodec.writeInt(
			rootBlock,
			indexBuffer,
			252,
			4);
		//*Date
		Date date =
			new Date(Clock.now());
		// Same date encoding as the compound header, here at 257 to 259.
		ByteCodec.writeInt(
			BcdValue.year(date) % 100 + 100,
			indexBuffer,
			257,
			1);
		ByteCodec.writeInt(
			BcdValue.month(date),
			indexBuffer,
			258,
			1);
		ByteCodec.writeInt(
			BcdValue.day(date),
			indexBuffer,
			259,
			1);		
		indexFile.writeBytes(headerBlock * blockSize, indexBuffer);
		// A 2-block root page can reuse the cleared 1024-byte buffer; any other page size needs a
		// fresh zeroed buffer of blocksPerPage blocks.
		if (blocksPerPage == 2) ArrayUtils.clear(indexBuffer);
		else indexBuffer = new byte[blockSize * blocksPerPage];
		indexFile.writeBytes(rootBlock * blockSize, indexBuffer);			
	}

	private static final void writeNtxHeader(
		PagedStorage indexFile,
		String tableName,
		boolean isPrimary,
		IndexDefinition column,
		int fieldCount, 
		String encoding)
		throws SQLException {
		// Writes a 1024-byte header at 0 and an initialized 1024-byte first page at 1024.
		byte[] indexBuffer = new byte[1024];
		indexBuffer[0] = 6;
		indexBuffer[2] = 1;
		ByteCodec.writeInt(
			1024,
			indexBuffer,
			4,
			4);
		// Entry size is the key length plus 8, stored at 12; the key length follows at 14 and
		// fieldCount at 16.
		ByteCodec.writeInt(
			column.keyLength + 8,
			indexBuffer,
			12,
			2);
		ByteCodec.writeInt(
			column.keyLength,
			indexBuffer,
			14,
			2);
		ByteCodec.writeInt(
			fieldCount,
			indexBuffer,
			16,
			2);
		//* Half of the keys fitting in a 1024 bytes page.
		int halfKeySpace = (1022 / (2 + column.keyLength + 8) - 1) >> 1;
		// halfKeySpace is computed as (1022 / (key + 10) - 1) / 2. With a 10-byte key: 1022 / 20 =
		// 51, minus 1 is 50, halved is 25, so 50 keys per page. Keys longer than 194 bytes give a
		// value under 2 and are rejected.
		if (halfKeySpace < 2)
		throw SQLState.SQLException(
			"Key length "
			+ column.keyLength
			+ "is too long",
				270337);
		int maxKeySpace = halfKeySpace << 1;
		ByteCodec.writeInt(
			maxKeySpace,
			indexBuffer,
			18,
			2);		
		ByteCodec.writeInt(
				halfKeySpace,
				indexBuffer,
				20,
			2);
		// The expression at 22 with up to 256 bytes ends exactly at 278, where the unique byte is
		// stored.
		byte[] expression =
			StringCodec.encode(column.expression, encoding);
		if (expression.length > 256)
			throw SQLState.SQLException(
				"the length of "
					+ column.expression
					+ " expression is over 256 bytes limitation.",
				139264);
		ArrayUtils.copyInto(
			expression,
			indexBuffer,
			22);
		if (isPrimary
		|| (column.flags & 2) != 0)
			indexBuffer[278] = 1;
		else if ((column.flags & 4) != 0)
			throw SQLState.SQLException(
				"NTX index files can't support PRIMARY KEY",
				270337);
		if (column.descending[0])
			indexBuffer[280] = 1;
		// The filter at 282 with up to 256 bytes ends at 538, where the 12-byte name is copied.
		if (column.filter != null) {
			expression =
					StringCodec.encode(column.filterExpression, encoding);
			if (expression.length
				> 256)
				throw SQLState.SQLException(
						"the length of "
							+ column.filterExpression
							+ " expression is over 256 bytes limitation.",
						139264);
			ArrayUtils.copyInto(expression, indexBuffer,
					282);
		}
		
		ArrayUtils.copyInto(
			ValueConverter.toBytes(column.getName(encoding), encoding),
			indexBuffer,
			538,
			12);
		indexFile.writeBytes(0L, indexBuffer);
		ArrayUtils.clear(indexBuffer);
		byte[] nodeBuffer = new byte[1024];
		// The first page's header is initialized with the maximum key count and the entry size
		// used above; it is written at 1024, right after the header.
		NtxPage.initHeader(nodeBuffer,
				maxKeySpace,
		     8+column.keyLength);
		indexFile.writeBytes(indexBuffer.length, nodeBuffer);
	}

	private static final void writeIndexFile(
		PagedStorage indexFile,
		boolean isPrimary,
		IndexDefinition[] columns,
		short extendedFlag,
		String encoding,
		short codePageMark)
		throws SQLException {
		// Builds a multi-tag file: a tag directory at offset 0 whose keys are tag names, then one
		// tag per column. Each tag takes a 1024-byte header plus a 512-byte root, so tag i starts
		// at 1536 * (i + 1) and its root 1024 bytes later.
		IndexDefinition nodeKey = new IndexDefinition();
		//* Tag names are kept as keys of 10 bytes in the tag directory.
		nodeKey.keyLength = 10;		
		// The directory's own header and node take the first 1536 bytes, with its root at 1024.
		writeIndexEntry(0, indexFile, isPrimary, nodeKey, true, 1024, encoding);
		// A DbfBaseColumn opened over the new storage provides the directory's key store for
		// adding the tag-name keys.
		DbfBaseColumn index =
			new DbfBaseColumn(new PagedStorage[] { indexFile }, 0, 0, null, null, 0,
				extendedFlag, encoding, codePageMark);
		byte[] emptyKey = new byte[nodeKey.keyLength];
		int i, j, nodeStart, nodeLimit;
		byte[] bytes;
		for (i = 0; i < columns.length; i++) {
			bytes =
				ValueConverter
					.toBytes(columns[i].getName(encoding), encoding);		
			// Names longer than 10 bytes are cut to 10. Shorter ones are padded with zeros, which
			// matters because emptyKey is reused from the previous tag.
			nodeLimit = bytes.length <= nodeKey.keyLength ? bytes.length : nodeKey.keyLength;
			for (j = 0; j < nodeLimit; j++) {
				emptyKey[j] = bytes[j];
			}
			for (j = nodeLimit; j < nodeKey.keyLength; j++) {
				emptyKey[j] = 0;
			}
			//* Every tag takes 1536 bytes after the tag directory.
			nodeStart = 1536 * (i + 1);
			// For example, tag 0 starts at 1536 with its root at 2560, and tag 1 starts at 3072.
			writeIndexEntry(
				nodeStart,
				indexFile,
				isPrimary,
				columns[i], false, nodeStart + 1024,
				encoding);
			// The directory key points at the tag's header offset; the flush after the loop writes
			// the directory pages.
			index.indexStore.addKey(emptyKey, nodeStart);
		}
		index.indexStore.flush();
	}

	private static final void writeIndexEntry(
		int offset,
		PagedStorage indexFile, boolean isPrimary, IndexDefinition column,
		boolean isRoot, int rootOffset, String encoding)
		throws SQLException {
		// Writes a 1024-byte tag header and a 512-byte node as one pair at offset. Directory
		// headers and tag headers set different flag bytes.
		byte[] indexBuffer = new byte[1024];
		//* Binary keys of a DBF column take one more byte.
		boolean isBinary =
			column.column != null
				&& column.column instanceof ColumnRef
				&& ((ColumnRef) column.column).getColumn() instanceof AbstractDbfColumn
				&& ((AbstractDbfColumn) ((ColumnRef) column.column)
					.getColumn()).descriptor.binary;
		// The root node's offset goes at 0, followed by zeros at 4 and 8.
		ByteCodec.writeInt(rootOffset, indexBuffer, 0, 4);
		ByteCodec.writeInt(
			0,
			indexBuffer,
			4,
			4);
		ByteCodec.writeInt(
			0,
			indexBuffer,
			8,
			4);
		//*Length
		int maxLength;
		// A binary DBF key gets one extra byte unless the definition is itself a DbfBaseColumn; a
		// 10-byte binary key is stored as 11.
		if (isBinary && !(column instanceof DbfBaseColumn))
			maxLength = column.keyLength + (isBinary ? 1 : 0);
		else {
			maxLength = column.keyLength;
		}
		ByteCodec.writeInt(
				maxLength,
			indexBuffer,
				12,
			2);
		// The directory header uses -32 and 1 in bytes 14 and 15 and sets bytes 504, 506 and 510
		// to 1.
		if (isRoot) {
			indexBuffer[14] = -32;
			indexBuffer[15] = 1;
			indexBuffer[504] = 1;
			indexBuffer[506] = 1;
			indexBuffer[510] = 1;
		}
		else {
			// Byte 14 starts at 32 and gains 0x40 at any nonzero offset, 1 for primary or unique,
			// 4 for flag bit 4, 2 for binary keys and 8 for a filter.
			indexBuffer[14] = 32;
			if (offset != 0)
				indexBuffer[14] |= 0x40;
			if (isPrimary || (column.flags & 2) != 0)
				indexBuffer[14] |= 1;
			else if ((column.flags & 4) != 0)
				indexBuffer[14] |= 4;
			if (isBinary)
				indexBuffer[14] |= 2;
			if (column.filter != null)
				indexBuffer[14] |= 8;
			// Byte 15 is 2, or 5 when flag bit 8 is set.
			indexBuffer[15] = 2;
			if ((column.flags & 8) != 0)
				indexBuffer[15] = 5;
			// The 7-byte type code at 494 is written only when some bit beyond 32 is set, which
			// always holds for a tag at a nonzero offset.
			if (indexBuffer[14] != 32)
				ArrayUtils.copyInto(
					TypeFlagCodec.encode(
						column instanceof DbfBaseColumn
							? ((DbfBaseColumn) column).dbaseType
							: (short) 0),
					indexBuffer,
					494,
					7);
			if (column.descending[0])
				indexBuffer[502] |= 1;
			byte[] expression =
				StringCodec.encode(column.expression, encoding);
			// The expression starts at 512, so 511 bytes reach the last byte of the 1024-byte
			// header.
			if (expression.length > 511)
				throw SQLState.SQLException(
					"the length of "
						+ column.expression
						+ " expression is over 511 bytes limitation.",
					139264);
			// The stored length counts one byte past the text, and the filter text begins right
			// after it. For example, a 100-byte expression stores 101 at 510 and 504.
			int expressionLength = expression.length + 1;
			ByteCodec.writeInt(
				expressionLength,
				indexBuffer,
				510,
				2);
			//*Filter position
			ByteCodec.writeInt(
				expressionLength,
				indexBuffer,
				504,
				2);
			//*Expression
			ArrayUtils.copyInto(
				expression,
				indexBuffer,
				512);
			//*Filter
			if (column.filter != null) {
				expression =
					StringCodec.encode(column.filterExpression, encoding);
				// The filter must fit after the expression: with a 100-byte expression it may take
				// 410 bytes, starting at 613 and ending at 1022.
				if (expression.length
					> 511 - expressionLength)
					throw SQLState.SQLException(
						"the length of "
							+ column.expression
							+ " for "
							+ column.filterExpression
							+ " expression is over 510 bytes limitation.",
						139264);
				ArrayUtils.copyInto(
					expression,
					indexBuffer,
					512 + expressionLength);
				ByteCodec.writeInt(
					expression.length + 1,
					indexBuffer,
					506,
					2);
			} else {
				ByteCodec.writeInt(
						1,
						indexBuffer,
						506,
						2);			
			}
		}
		byte[] nodeBuffer = new byte[512];
		// Flag bit 8 selects the IndexNode3 node layout; other tags get an IndexPage header sized
		// from the key's bit length.
		if ((column.flags & 8) != 0) 
			IndexNode3.initNodeBytes(nodeBuffer,
					3, null, 0, -1, -1);
		else
			IndexPage.initHeader(nodeBuffer, 3,
			0,
			488,
			-1,
			-1,
			IndexPage.bitLength(column.keyLength),
			3);
		indexFile.writePair(
			offset,
			indexBuffer,
			nodeBuffer);
	}	
	/**
	 * Rebuilds the given index files of a table, or all of them if files is null.
	 * @return number of rebuilt index files.
	 */
	protected static final int reindex(
		final DBFTable table,
		String tableName,
		ObjectArrayList files,
		String[] exts, short fileFlags,
		int position,
		int dbfFlags, OpenOptions options)
		throws SQLException {
		// Opens a fresh index manager for the table. Without any index file, rebuilding all files
		// quietly returns 0, while naming specific files is an error.
		DBFIndex index =
			table.createIndex(
				exts, 
					fileFlags, position, options);
		if (index == null || index.indexHandles.length == 0) {
			if (files == null)
				return 0;
			else
				throw SQLState.SQLException(
					"Failed to reindex "
						+ tableName
						+ " because it hasn't any index files.",
					393216);
		}
		int[] selectedIndexes;
		DataSource[] indexFiles;
		// With files null, every index file is selected in its open order.
		if (files == null) {
			selectedIndexes =
				new int[index.indexHandles.length];
			indexFiles =
				new DataSource[selectedIndexes.length];
			for (int i = 0; i < selectedIndexes.length; i++) {
				selectedIndexes[i] = i;
				indexFiles[i] = index.indexHandles[i];
			}
		}
		else {
			selectedIndexes = new int[files.size()];
			indexFiles =
				new DataSource[selectedIndexes.length];
			// Each requested name is resolved as a child of a handle and compared with that
			// handle; a name that matches no handle throws.
			for (int i = 0; i < files.size(); i++) {
				int pos = 0;
				for (; pos < index.indexHandles.length; pos++) {
					if (index.indexHandles[pos]
							.equals(
								index.indexHandles[pos].getChild((String) files.get(i)))) {
						selectedIndexes[i] = pos;
						indexFiles[i] = index.indexHandles[pos];
						break;
					}
				}
				if (pos >= index.indexHandles.length)
					throw SQLState.SQLException(
						"Failed to reindex "
							+ files.get(i)
							+ " because it isn't an index file of "
							+ tableName
							+ ".",
						393216);
			}
		}
		// position is the table's current access mode. The table is switched to mode 1 while
		// rebuilding and switched back afterward.
		int accessMode = position;
		int indexFlags = 1;
		//* Switch the table to the index access mode while rebuilding.
		table.switchAccessMode(accessMode, indexFlags);
		table.updateIndexes(indexFlags);
		// Headers are rewritten and the files truncated before table.reindex refills the entries;
		// dbfFlags is passed as the block size.
		index.reindexEntries(
			tableName,
			selectedIndexes,
			dbfFlags,
			table.fileType,
			table.getEncoding(),
			table.codePageMark,
			table.extendedHeader);
		table.reindex(indexFiles, exts, fileFlags, indexFlags, dbfFlags, options);
		table.switchAccessMode(indexFlags, accessMode);
		return indexFiles.length;
	}	

	protected final void reindexEntries(String tableName,
			int[] selectedIndexes,
			int blockSize, short fileType, String encoding, short codePageMark, boolean extendedHeader)
			throws SQLException {
			// For each selected file that has index objects, the file is truncated and an empty
			// header is rewritten. The header kind follows the class of the file's first index
			// object, and the existing objects serve as the definitions. Files without index
			// objects are left untouched.
			for (int i = 0; i < selectedIndexes.length; i++) {
				int fileID = selectedIndexes[i];
				if (indexes[fileID].length > 0) {
					if (indexes[fileID][0] instanceof NtxIndex) {
						indexFiles[fileID].truncate(0L);
						writeNtxHeader(
							indexFiles[fileID], tableName,
							false,
							indexes[fileID][0],
							((NtxIndex) indexes[fileID][0]).fieldCount,
							encoding);
					} else if (
						indexes[fileID][0] instanceof DbfIndexFile) {
						indexFiles[fileID].truncate(0L);
						// The compound header is flagged primary when the file's owner name equals
						// the table name, ignoring case.
						writeCompoundHeader(
							indexHandles[fileID].getOwnerName().equalsIgnoreCase(tableName),
							indexFiles[fileID],
							tableName,
							false,
							indexes[fileID],
							codePageMark, extendedHeader, encoding);
					}
					else if (indexes[fileID][0] instanceof DbfTableBase) {
						indexFiles[fileID].truncate(0L);
						// Numeric and date/time keys are written as type 1 with length 8; other
						// keys keep their stored key length.
						int indexType = 0;
						int maxLength = indexes[fileID][0].keyLength;
						switch (indexes[fileID][0].getKeyType()) {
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
								indexType = 1;
								maxLength = 8;
								break;
							case Types.DATE :
							case Types.TIME :
							case Types.TIMESTAMP :
								indexType = 1;
								maxLength = 8;
								break;
							default:
								break;
						}
						writeNdxHeader(
							indexFiles[fileID],
							((DbfTableBase)indexes[fileID][0]).bufferSize,
							false,
							indexes[fileID][0],
							(byte) indexType,
							maxLength,
							((DbfTableBase)indexes[fileID][0]).hasCdx,
							encoding);								
					} else if (
						indexes[fileID][0] instanceof DbfBaseColumn) {
						indexFiles[fileID].truncate(0L);
						// A first index with a name gets a full multi-tag layout. An unnamed one
						// gets a single tag header at its stored header offset with its stored
						// root offset.
						if (indexes[fileID][0].getName(encoding) != null)
						writeIndexFile(
							indexFiles[fileID],
							false,
							indexes[fileID],
							fileType, encoding, codePageMark);
						else {
						writeIndexEntry(
							indexes[fileID][0].headerOffset,
							indexFiles[fileID],
							false,
							indexes[fileID][0],
							false,
							indexes[fileID][0].rootOffset,
							encoding);
						}
					}
					else if (indexes[fileID][0] instanceof DbfTableFile) {
						indexFiles[fileID].truncate(0L);
						writeTagHeader(indexFiles[fileID], false,
								indexes[fileID][0],
								blockSize,
								encoding);
					}
				}
			}		
	}

	/**
	 * Merges columns with the indexes already in indexFile.
	 * @return null if index isn't need be written.
	 */
	private static final IndexDefinition[] mergeIndexes(
		int columnID,
		boolean ignoreColumn,
		DBFTable table,
		int indexType,
		DataSource indexFile,
		IndexDefinition[] columns,
		int dbfFlags, OpenOptions options)
		throws SQLException {
		// Opens the file in mode 1, reads its index objects and turns each into an
		// IndexDefinition. Column 5 adds the given columns, while 20 removes matching names. The
		// storage is closed in the finally block on every path.
		PagedStorage[] indexFiles =
			new PagedStorage[1];
		indexFiles[0] =
			FileManager.openStorage(
			indexFile,
			1,
			dbfFlags,
			options);
		try {
			AbstractDbfIndex[] indexes =
				createIndexObjects(
					indexType,
					table,
					indexFiles,
					0, options);
			// A file whose type yields no index objects leaves the requested columns unchanged.
			if (indexes == null)
				return columns;
			ObjectArrayList newColumns = new ObjectArrayList();
			//* Build IndexDefinition for existing indexes 
			for (int i = 0; i < indexes.length; i++)
				if (indexes[i] != null) {
					IndexDefinition indexColumn =
						new IndexDefinition();
					indexColumn.loadFrom(indexes[i]);
					newColumns.add(indexColumn);
				}
			//* 5 adds a tag, 20 removes it.
			for (int i = 0; i < columns.length; i++) {
				// Names are compared case-insensitively. A new column is appended only once the
				// last existing entry has been checked without a match, so with no existing
				// entries nothing is appended. Example: existing A and B with new C: neither
				// matches, C is appended at j = 1, and {A, B, C} is returned.
				for (int j = 0; j < newColumns.size(); j++) {
					IndexDefinition column = (IndexDefinition) newColumns.get(j);
					if ((columns[i].getName(options.encoding)).equalsIgnoreCase(column.getName(options.encoding))) {
						// Adding a name that already exists throws, unless ignoreColumn is set, in
						// which case the column is skipped.
						if (columnID == 5) {
							if (ignoreColumn)
								break;
							throw SQLState
								.SQLException(
								"Failed to add index "
									+ columns[i].getName(options.encoding)
									+ " into "
									+ indexFile
									+ " because it exists.",
									274193);
						}
						else if (columnID == 20) {
							newColumns.remove(j);
							break;
						}
					}
					else if ((columnID == 5)
						&& (j + 1 == newColumns.size())) {
						newColumns.add(columns[i]);
						break;
					}
				}
			}
			
			// An unchanged count returns null, meaning nothing needs writing; createIndex then
			// returns 0.
			if (newColumns.size() != indexes.length) {
				columns =
					new IndexDefinition[newColumns.size()];
				newColumns.toArray(columns);
				return columns;
			}			
			else
				return null;
		}
		finally {
			indexFiles[0].close();
			indexFiles[0] = null;
		}
	}
	/**
	 * @return number of indexes in index file.
	 */
	
	protected static final int createIndex(
			boolean replace,
			DBFTable table,
			String tableName,
			boolean hasCdx,
			int indexType,
			String defaultExt,
			String[] exts,
			short fileFlags,
			String tagFileName,
			boolean isPrimary,
			IndexDefinition[] columns, 
			int dbfFlags, int blockSize, 
			OpenOptions options)
			throws SQLException {
		// With no file name and one column, the column's name is used. A name that already ends in
		// a three-letter extension (a dot fourth from the end, length at least 5) is kept as is.
		// For example, "a.idx" is kept, while "CUST" with IDX_TYPE becomes "CUST.IDX".
		if (tagFileName == null) {
			if (columns.length == 1) {
				tagFileName = columns[0].getName(options.encoding);
				if (tagFileName.length() >= 5
				&& tagFileName.charAt(tagFileName.length() - 4) == '.')
					;
				else {
					switch (indexType) {					
						case IDX_TYPE:
						case CDX_TYPE:
						case MDX_TYPE:
						case NTX_TYPE:
						case NDX_TYPE:
							break;
						// DEFAULT_TYPE appends defaultExt directly; an unknown type becomes
						// DEFAULT_TYPE and, by the check below, gets no extension.
						case DEFAULT_TYPE:
							tagFileName =
								tagFileName + defaultExt;
							break;
						case UNKNOWN_TYPE:
							indexType = DEFAULT_TYPE;
							break;
						// Any other type becomes IDX_TYPE.
						default:
							indexType = IDX_TYPE;
					}
				    if (indexType != DEFAULT_TYPE)
					tagFileName =
							tagFileName + "." + exts[indexType];			
				}
			}
			else {
				// Several columns share one file named after the table: MDX keeps its type and
				// everything else becomes CDX.
				if (indexType == MDX_TYPE)
					tagFileName = tableName+"." + exts[MDX_TYPE];
				else {
					tagFileName = tableName+"." + exts[indexType = CDX_TYPE];			
				}
			}
		}
		// *** File Extension
		else {
			// A given name ending in a three-letter extension decides the type when that extension
			// is recognized. For example, "orders.ntx" requested as CDX becomes NTX_TYPE.
			int lastDot = tagFileName.lastIndexOf('.');
			if (lastDot == tagFileName.length() - 4
				&& tagFileName.length() >= 5) {
				int requestType =
					getIndexType(tagFileName.substring(lastDot + 1),
					exts);
				if (requestType != indexType 
				&& requestType != DEFAULT_TYPE
				&& requestType != UNKNOWN_TYPE)
					indexType = requestType;
			}
			else if (indexType == DEFAULT_TYPE) {
				tagFileName = tagFileName + defaultExt;	
			} else if (indexType == UNKNOWN_TYPE) {
				indexType = DEFAULT_TYPE;
			} else {
				// An unlisted type falls through to the NDX case as IDX_TYPE. In that case several
				// columns switch the type to CDX, because NDX and IDX hold one key.
				switch (indexType) {
					case IDX_TYPE:
					case CDX_TYPE:
					case MDX_TYPE:
					case NTX_TYPE:
						break;
					default:
						indexType = IDX_TYPE;
					case NDX_TYPE:
						if (columns.length > 1)
							indexType = CDX_TYPE;
						break;
				}
				tagFileName = tagFileName + "." + exts[indexType];
			}
		}
		
		//** Merge existing indexes with a new one in the same index file. 
		DataSource indexFile = 
		   table.getDirectory().getChild(tagFileName);
		// An existing compound file gets the new tags merged in. Any other existing file is
		// skipped with replace, or rejected otherwise.
		if (indexFile.exists()) {
			if (indexType == CDX_TYPE || indexType == MDX_TYPE) {
				columns =
					mergeIndexes(
						5,
						replace,
						table,
						indexType,
						indexFile,
						columns,
						blockSize, options);
				if (columns == null)
				//* Index file and all index keys are existent.
					return 0;
			} else {
				if (replace)
					return 0;
				throw SQLState.SQLException(
					"Failed to create index " + indexFile
					+ " because it exists.",
					274193);
			}
		}
		// A still-default type is taken from the final file's extension, and NDX found this way is
		// written as MDX.
		if (indexType == DEFAULT_TYPE) {
			indexType =
				getIndexType(indexFile.getExtension(), exts);
			if (indexType == NDX_TYPE)
				indexType = MDX_TYPE;
		}
		//*Check the length of key.
		int sequenceID = 0;
		for (int i = 0; i < columns.length; i++) {
			// A key length of 0 means unknown. The expression is resolved and registered, and the
			// length is then taken from its JDBC type.
			if (columns[i].keyLength == 0) {
				columns[i].resolve();
				IndexMetadata.registerIndex(null, 
				        table, tagFileName , 
						null, null, 
						columns[i].column, 
						columns[i].filter);			
				int type =
					ColumnTypeResolver
							.getJdbcType(columns[i].column);
				columns[i].keyLength =
					getKeyLength(type, indexType);
				// NTX numeric keys use the column's precision as length. Its radix is kept in
				// sequenceID and later written as the NTX field count.
				if (indexType == NTX_TYPE && type == Types.NUMERIC) {
				  ColumnDescriptor2 column = ColumnMetadata.toColumn(columns[i].column, options.encoding);
				  columns[i].keyLength = column.getPrecision2();
				  sequenceID = column.getNumPrecRadix();
				}
				// Character and binary types got 0 from getKeyLength, so the expression's own
				// length is used.
				if (columns[i].keyLength == 0) {
					columns[i].keyLength = ColumnMetrics.lengthOf(columns[i].column, 1);
				}
			}
			// Keys over 100 bytes are allowed only in CDX files, and never over 240.
			if (columns[i].keyLength > 100) {
				if (indexType != CDX_TYPE)
					throw SQLState.SQLException(
						"Failed to create index " + indexFile
							+ " because the length of "+columns[i].column+" expression is "
							+ columns[i].keyLength +
						" and beyond 100 bytes limitation.",
					139264);						
				if (columns[i].keyLength > 240)
					throw SQLState.SQLException(
					"Failed to create index " + indexFile
					+ " because the length of "+columns[i].column+" expression is "
					 + columns[i].keyLength +
					" and beyond 240 bytes limitation.",
					139264);	
			}
		}
		FileManager
			.openStorage(
			indexFile,
			null,
			blockSize,
			options);
		PagedStorage indexFile0 =
				FileManager
					.openStorage(
					indexFile,
					1,
					blockSize,
					options);
		// The file is emptied so the header is written onto a blank file.
		indexFile0.truncate(0L);
		// True only for CDX or MDX files whose owner name equals the table name. Such a file sets
		// the table's MDX flag instead of being attached.
		boolean isMdx = (indexType == CDX_TYPE || indexType == MDX_TYPE)
			&& indexFile.getOwnerName().equalsIgnoreCase(tableName);
		// The writer is chosen by type. A single-column non-CDX file gets a tag header, or a
		// single tag entry when hasCdx is set. CDX files and multi-column files get the multi-tag
		// layout.
		if (indexType == NTX_TYPE)
			writeNtxHeader(indexFile0, tableName, isPrimary, columns[0], sequenceID,
					options.encoding);
		else if (indexType == MDX_TYPE) {
			writeCompoundHeader(
				isMdx,
				indexFile0,
				tableName,
				isPrimary,
				columns,
				table.codePageMark,
				table.extendedHeader,
				options.encoding);			
		}
		else if (indexType == NDX_TYPE) {
			// Numeric and date/time keys use type flag 1 and length 8, and character keys keep
			// their key length, with 512-byte blocks.
			int indexTag = ColumnTypeResolver.getJdbcType(columns[0].column);
			int indexFlag = 0;
			int maxLength = 10;
			switch (indexTag) {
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
					indexFlag = 1;
					maxLength = 8;
					break;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					maxLength = columns[0].keyLength;
					break;
				case Types.DATE :
				case Types.TIME :
				case Types.TIMESTAMP :
					indexFlag = 1;
					maxLength = 8;
					break;
				default:
					break;
			}
			writeNdxHeader(
					indexFile0,
					512,
					isPrimary,
					columns[0],
					(byte) indexFlag,
					maxLength,
					false,
					options.encoding);		
		}
		else if (indexType != CDX_TYPE && columns.length <= 1) {
			if (indexType != CDX_TYPE && !hasCdx)
				writeTagHeader(
					indexFile0,
					isPrimary,
					columns[0],
					blockSize,
					options.encoding);
			else
				writeIndexEntry(
					0,
					indexFile0,
					isPrimary,
					columns[0],
					false,
					1024,
					options.encoding);
		}
		else
			writeIndexFile(
				indexFile0,
				isPrimary,
				columns,
				table.fileType,
				table.getEncoding(),
				table.codePageMark);
		indexFile0.close();
		indexFile0 = null;
		
		int successfulQueries = 1;
		// A table-owned compound file only sets the MDX flag; any other file is attached, and the
		// count grows by the attach result.
		if (isMdx) {
			table.setMdxFlag(true);
		}
		else {
			ObjectArrayList newIndexFiles = new ObjectArrayList(10);
			newIndexFiles.add(indexFile);
			successfulQueries +=
				attachIndexes(
					newIndexFiles,
					getDefaultTagIndex(table.getDirectory()),
					blockSize, null);
		}
		DataSource indexFiles[] = new DataSource[1];
		indexFiles[0] = indexFile;
		try {
			// Fills the new file from the table's rows; a failure is rethrown with the file name
			// and chains the original exception.
			table.reindex(indexFiles, exts, fileFlags, dbfFlags, blockSize, options);
			return successfulQueries;
		}
		catch (SQLException err) {
			throw SQLState.setNextException(
				"Failed to create index "
					+ indexFile
					+ " because "
					+ err.getMessage(),
				err);
		}
	}	

	/**
	 * @param exceptExists
	 *            true returns 0 instead of failing when the index file doesn't exist.
	 * @return number of dropped index files.
	 */
	
	protected static final int dropIndex(
		boolean exceptExists,
		DBFTable table,
		String tableName,
		String indexName,
		ObjectArrayList indexNames, String[] exts, short fileType, int dbfFlags, OpenOptions options)
		throws SQLException {
		// Resolves which file to drop. With no index name and no names, all of the table's index
		// files are collected. One name becomes name.IDX, and several become tableName.CDX. A
		// given name without a three-letter extension gets .IDX or .CDX depending on the number of
		// names.
		ObjectArrayList columnFiles =
			new ObjectArrayList(5);
		String columnName = indexName;
		//** Default file extension is depend on index column num.
		if (columnName == null) {
			if (indexNames == null) {
				IndexFileLocator.collectIndexFiles(columnFiles, table, exts, fileType, dbfFlags, options, true);
			}
			else if (indexNames.size() == 1) {
				columnName = ((String) indexNames.get(0))+ ".IDX";
			} else
				columnName = tableName+ ".CDX";
		} 
		else {
			if (columnName.length() < 5 || columnName.charAt(columnName.length() - 4) != '.') {
				if (indexNames == null || indexNames.size() == 1)
					columnName = columnName + ".IDX";
				else
				    columnName= columnName + ".CDX";
			}
		}

		if (columnName != null) {
			DataSource indexFile = 
				table.getDirectory().getChild(columnName);
			// A missing file returns 0 with exceptExists and throws otherwise.
			if (!indexFile.exists()) {
				if (exceptExists) {
					return 0;
				} else {
					throw SQLState
						.SQLException(
							"Failed to drop index from "
							+ indexFile
							+ " because it doesn't exist.",
							393216);
				}
			}
			// Dropping one tag out of a compound file is refused: names together with an index
			// name, or more than one name, throw.
			if (indexNames != null
			&& (indexName != null || indexNames.size() != 1))
				throw SQLState.SQLException(
					"Now DBF can't remove one index name from a compound index file",
					393216);
			columnFiles.add(indexFile);
			// Only the explicitly named file is detached from the default tag index before
			// deletion; collected files are only deleted.
			detachIndex(getDefaultTagIndex(table.getDirectory()), 
					indexFile, 
					dbfFlags, options.encoding);
		}
		for (int i = 0; i < columnFiles.size(); i++)
			((DataSource) columnFiles.get(i)).delete();
		// The table's MDX flag is cleared once its own .cdx file no longer exists.
		if (table.isMdx()
		    && !table.getDirectory().getChildWithExtension(
				tableName, "cdx").isFile()) {
			table.setMdxFlag(false);
		}

		return columnFiles.size();
	}	
	/**
	 * Takes a lease on the index's storage, sized from the index's maximum length and key width.
	 * When the index's closed flag is set, it compares header bytes with the cached copy and
	 * reloads whatever changed. Any SQLException becomes a "locked by another process" error that
	 * does not chain the original.
	 */
	protected Lease lockIndexFile(
		AbstractDbfIndex index,
		int dbfFlags,
		boolean waitFlag, int fileFlags)
		throws SQLException {
		try {
			PagedStorage currentFile = index.getCurrentFile();
			Lease lease =
				currentFile.openRegion(
					null, 
					index.getMaxLength(dbfFlags),
					index.getKeyWidth(dbfFlags),
					waitFlag, fileFlags);
			//* Reload the index when another process has changed its header.
			if (index.closed)
				synchronized (this) {
					// Starts true, so index kinds that are neither page-based nor NTX are always
					// reloaded.
					boolean hasChanged = true;
					if (index.indexStore instanceof IndexPage) {
						AbstractDbfIndex parent = ((DbfBaseColumn) index).parent;
						// A column without a parent compares its own cached header.
						if (parent == null)
							parent = index;
						// The old 4-byte value at offset 8 is read before readBytes overwrites the
						// cached header with the file's current 16 bytes.
						int indexPointer = 
							ByteCodec
								.readInt(parent.rawData, 8, 4);
						currentFile.readBytes(0L, parent.rawData, 0, 16);
						hasChanged =
							indexPointer
							!= ByteCodec.readInt(parent.rawData,
							    8, 4);
					} else if (index instanceof NtxIndex) {
						// For NTX only byte 2 of the header is compared.
						byte fieldCount =
							index.rawData[2];
						currentFile.readBytes(
							0L, index.rawData, 0, 16);
						hasChanged = fieldCount != index.rawData[2];   
					}
					if (hasChanged) {
						// When a compound parent exists, it is reinitialized, and every index
						// object of the file at position currentColumn is refreshed, not just this
						// one.
						if (index instanceof DbfBaseColumn
						    || index instanceof DbfIndexFile) {
							AbstractDbfIndex parent =
								index instanceof DbfBaseColumn
									? ((DbfBaseColumn) index).parent
									: ((DbfIndexFile) index).parentIndex;
							if (parent != null) {
								parent.doInit();
								//* Refresh elements.
								for (int i = 0; i < indexes[index.currentColumn].length; i++)
									indexes[index.currentColumn][i].runPreservingIndex();
								hasChanged = false;
							}
						}
						// Without a parent, only this index is refreshed.
						if (hasChanged)
							index.runPreservingIndex();
					}
				}
			return lease;
		}
		catch (SQLException err) {
			throw SQLState
				.SQLException(
					"Index file "
						+ index.getCurrentFile()
						+ " has been locked by another process",
					721152);
		}
	}
	/**
	 * Takes at most one lease per distinct storage: the first index of each file holds the lease
	 * and later ones leave null. For example, two CDX tags followed by one NTX index give [lease,
	 * null, lease].
	 */
	private Lease[] lockIndexFiles(
		ObjectArrayList values, int position)
		throws SQLException {
		Lease[] indexLocks =
			new Lease[values.size()];
		for (int i = 0; i < values.size(); i++) {
			PagedStorage indexFile =
				((AbstractDbfIndex) values.get(i)).getCurrentFile();
			int j = 0;
			//* Lock each index file only once.
			for (; j < i; j++) {
				if (indexLocks[j] != null
					&& indexFile
						== ((AbstractDbfIndex) values.get(j))
							.getCurrentFile())
					break;
			}
			if (j == i)
				try {
					indexLocks[i] =
						lockIndexFile(
							(AbstractDbfIndex) values.get(i),
							recordLength,
							false,
							position);
				}
				catch (SQLException err) {
					// If one file cannot be locked, the leases already taken are released before
					// rethrowing.
					Lease.closeHandles(indexLocks);
					throw err;
				}
		}
		return indexLocks;
	}	
	/**
	 * Adds the row's keys to every index of the table.
	 */
	protected void insertRecord(
		int row,
		byte[] oldData, int offset, int length,
		int position, int lockFlags, String encoding)
		throws SQLException {
		insertEntries(
			allIndexes,
			row,
			oldData, offset, length,
			position,
			lockFlags, encoding);
	}	
	/**
	 * Locks all files, then adds the row to each index in order. If index i fails, entries 0 to
	 * i-1 are removed again and the original error is rethrown. Leases are released in every case.
	 */
	private synchronized void insertEntries(
		ObjectArrayList indexes,
		int row, byte[] oldData, int offset, int length,
		int position,
		int lockFlags, String encoding)
		throws SQLException {
		Lease[] indexLocks =
			lockIndexFiles(indexes, position);
		int i = 0;
		try {
			for (; i < indexes.size(); i++) {
				addEntry(
					(AbstractDbfIndex) indexes.get(i),
						row, oldData, offset, length,
						lockFlags, encoding);
			}
		}
		catch (SQLException err) {
			//* Roll back the entries already added.
			SQLException newErr = err;
			for (int j = 0; j < i; j++) {
				try {
					removeEntry(
						(AbstractDbfIndex) indexes.get(j),
							row, oldData, offset, length,
							lockFlags, encoding);
				}
				catch (SQLException dummy) {
					// Undo failures are chained one after another behind the original error.
					newErr.setNextException(dummy);
					newErr = dummy;
				}
			}
			throw err;
		}
		finally {
			Lease.closeHandles(indexLocks);
		}
	}
	/**
	 * Removes the row's keys from every index of the table.
	 */
	protected void deleteRecord(int row,
			byte[] oldData, int offset, int length,
	     int position, int lockFlags, String encoding)
			throws SQLException {
		deleteEntries(allIndexes, row, oldData, offset, length, position,
				lockFlags, encoding);
	}
	/**
	 * Mirror of insertEntries: removes from each index in order, and on failure adds back the
	 * entries already removed.
	 */
	private synchronized void deleteEntries(
		ObjectArrayList indexes,
		int row,
		byte[] oldData, int offset, int length, 
		int position, int lockFlags, String encoding)
	throws SQLException {
	Lease[] indexLocks =
			lockIndexFiles(indexes, position);
		int i = 0;
		try {
			for (; i < indexes.size(); i++) {
				removeEntry((AbstractDbfIndex) indexes.get(i),
						row, oldData, offset, length,
						lockFlags, encoding);
			}
		}
		catch (SQLException err) {
			//* Roll back the entries already removed.
			SQLException newErr = err;
			for (int j = 0; j < i; j++) {
				try {
					addEntry(
						(AbstractDbfIndex) indexes.get(j),
							row, oldData, offset, length, lockFlags, encoding);
				}
				catch (SQLException dummy) {
					newErr.setNextException(dummy);
					newErr = dummy;
				}
			}
			throw err;
		}
		finally {
			Lease.closeHandles(indexLocks);
		}
	}	

	/**
	 * The row bytes are loaded into the shared cursor and evaluated while holding its monitor, so
	 * another thread cannot swap the row between load and evaluation. A row rejected by the filter
	 * returns false without touching the index.
	 */
	protected boolean removeEntry(AbstractDbfIndex defaultIndex,
			int row, byte[] oldData, int offset, int length,
			int lockFlags, String encoding)
			throws SQLException {
		Object filter = defaultIndex.filter;
		Object key = null;
		synchronized(recordLock) {
			recordLock
			.lockRecord(row, oldData, offset, length);
			if (filter != null
					&& !ColumnMetrics.evaluateFilter(
							filter,
							1, encoding))
				return false;
			key = ColumnMetrics.computeValue(defaultIndex.column, 1, encoding);
		}
		// The computed key is passed to matchKey after the cursor monitor is released.
		return defaultIndex.matchKey(key, row,	lockFlags, encoding);
	}	
	
	/**
	 * Same load-and-evaluate sequence as removeEntry, but the key goes to matchKeyExact; rows
	 * rejected by the filter return false.
	 */
	private boolean addEntry(AbstractDbfIndex defaultIndex,
			int row, byte[] oldData, int offset, int length,
			int lockFlags, String encoding)
			throws SQLException {
		Object filter = defaultIndex.filter;
		Object key = null;
		synchronized(recordLock) {
		recordLock
			.lockRecord(row, oldData, offset, length);
		if (filter != null
			&& !ColumnMetrics.evaluateFilter(
				filter, 
				1, encoding))
			return false;
		key =
			ColumnMetrics.computeValue(
				defaultIndex.column,
				1, encoding);
		}
		return defaultIndex.matchKeyExact(key, row, lockFlags, encoding);	
	}
	/**
	 * Applies a row update to every index of the table.
	 */
	protected void updateRecord(
		int row,
		byte[] originalData, int offsetOfOriginalData, int lengthOfOriginalData,
		byte[] updatedData, int offsetOfUpdatedData, int lengthOfUpdatedData,
		int position,
		int lockFlags, String encoding)
		throws SQLException {
		updateEntries(
			allIndexes,
			row,
			originalData, offsetOfOriginalData, lengthOfOriginalData,
			updatedData, offsetOfUpdatedData, lengthOfUpdatedData, 
			position,
			lockFlags, encoding);
	}	
	/**
	 * Locks all files, runs updateEntry for each index and releases the leases; unlike insert and
	 * delete, it undoes nothing when one index fails.
	 */
	protected synchronized void updateEntries(
		ObjectArrayList indexes,
		int row, byte[] originalData, int offsetOfOriginalData, int lengthOfOriginalData,
		byte[] updatedData, int offsetOfUpdatedData, int lengthOfUpdatedData, 
		int position, int lockFlags,
		String encoding)
		throws SQLException {
		Lease[] indexLocks =
			lockIndexFiles(indexes, position);
			try {
				for (int i = 0; i < indexes.size(); i++) {
					updateEntry(
						(AbstractDbfIndex) indexes.get(i),
							row, originalData, offsetOfOriginalData, lengthOfOriginalData,
							updatedData, offsetOfUpdatedData, lengthOfUpdatedData,
							lockFlags, encoding);
				}
			}
			finally {
				Lease.closeHandles(indexLocks);
			}
	}

	/**
	 * Any failure from either step is rethrown as a corrupted-index error for this row, with the
	 * cause chained.
	 */
	private void updateEntry(
		AbstractDbfIndex defaultIndex,
		int row, byte[] originalData, int offsetOfOriginalData, int lengthOfOriginalData,
		byte[] updatedData, int offsetOfUpdatedData, int lengthOfUpdatedData,
		int lockFlags, String encoding)
		throws SQLException {
		try {
			addEntry(defaultIndex,
					row, originalData, offsetOfOriginalData, lengthOfOriginalData,
					lockFlags, encoding);
			removeEntry(defaultIndex,
					row, updatedData, offsetOfUpdatedData, lengthOfUpdatedData,
					lockFlags, encoding);
		}
		catch (SQLException err) {
			SQLException newErr=
				SQLState
					.SQLException(
						"Failed to update Record "
							+ row
							+ " because of corrupted index file:"
							+ err.getMessage(),
						143360);
			newErr.setNextException(err);
			throw newErr;
		}
	}
	
	/**
	 * Checks every primary-key index for a conflict with the row's updated key.
	 */
	protected void updateIndexEntries(
		  RowCursor indexView,
		  int row,
		byte[] originalData, int offsetOfOriginalData, int lengthOfOriginalData,
		byte[] updatedData, int offsetOfUpdatedData, int lengthOfUpdatedData,
		int position, int lockFlags, String encoding)
		throws SQLException {
		for (int i = 0; i < primaryIndexes.size(); i++)
			updateIndexEntry(
				indexView,
				(AbstractDbfIndex) primaryIndexes
					.get(i),
				row,
				originalData, offsetOfOriginalData, lengthOfOriginalData, 
				updatedData, offsetOfUpdatedData, lengthOfUpdatedData, 
				position, lockFlags, encoding);
	}
	
	//* Fails if the updated key of a primary index belongs to another record.
	private void updateIndexEntry(
		RowCursor indexView,
		AbstractDbfIndex defaultIndex,
		int row,
		byte[] originalData, int offsetOfOriginalData, int lengthOfOriginalData,
		byte[] updatedData, int offsetOfUpdatedData, int lengthOfUpdatedData, 
		int position,
		int lockFlags, String encoding)
		throws SQLException {
		// Locks the index's file, computes the updated row's key and looks it up. A key owned by
		// another row is rejected. Filtered-out rows and unchanged keys need no check.
		Lease indexLock =
			lockIndexFile(
				defaultIndex,
				recordLength,
				false,
				position);
		try {
			Object value;
			synchronized(recordLock) {
			    recordLock
			       .lockRecord(row, updatedData, offsetOfUpdatedData, lengthOfUpdatedData);
					if (defaultIndex.filter != null
						&& !ColumnMetrics
							.evaluateFilter(
								defaultIndex
									.filter,
								lockFlags, encoding))
						return;
					value =
						ColumnMetrics
							.computeValue(
								defaultIndex.column,
								lockFlags, encoding);
			}
			//* Nothing to check when the key hasn't changed.
			if (originalData != null)
				synchronized(recordLock) {
		        // The original row's key is computed and compared with the new value; equality
		        // while the original passes the filter means nothing changed.
		        recordLock
					.lockRecord(row, originalData, offsetOfOriginalData, lengthOfOriginalData);
				if ((defaultIndex.filter == null
					|| ColumnMetrics
						.evaluateFilter(
							defaultIndex.filter,
							lockFlags, encoding))
					&& ValueConverter
						.valuesEqual(
							value,
							ColumnMetrics
								.computeValue(
									defaultIndex
										.column,
									lockFlags, encoding),
									false))
					return;
				}
			// The key is encoded to the index's key length before the lookup.
			byte[] newKey =
				defaultIndex
					.computeIndexValue(
					defaultIndex
						.keyLength,
						value, lockFlags, encoding);
			int finalRow = 0;
			// The lookup method depends on the kind of index; each returns a record number for the
			// key.
			if (defaultIndex instanceof DbfBaseColumn)
				finalRow =
					((IndexPage) defaultIndex
						.indexStore)
						.findValue(newKey);
			else if (defaultIndex instanceof DbfTableFile) 
				finalRow = 
					((IndexNode2) defaultIndex
							.indexStore)
							.lookup(newKey);
			else
				finalRow =
					((IndexNode) defaultIndex
							.indexStore)
							.findFirstRecord(newKey);
			// A cached result set may replace the found record number, based on the new key and
			// value.
			if (indexView instanceof RowCacheResultSet) {
				finalRow = ((RowCacheResultSet) indexView)
						.fetchRowForUpdate(
							finalRow,
							newKey,
							value,
							recordLock,
							defaultIndex,
							lockFlags, encoding);
			}
			// 0 or the row itself means no conflict. For example, updating row 7 to a key held by
			// row 3 throws, naming record 3.
			if (finalRow == 0 || finalRow == row)
				return;
			throw SQLState.SQLException(
				"Failed to insert a duplicate key for conflict with record "
					+ finalRow,
					143360);
		}
		finally {
			Lease.closeHandles(indexLock);
		}
	}	
}
