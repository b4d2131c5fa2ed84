/*
 * Maps DBF index file suffixes to numeric type codes and uses those codes to find, open, create
 * and drop index files next to a table file. Session properties can tie other extensions to the
 * types and choose the default and incremental index types. createIndex combines these settings
 * with the index and column names to settle one file name and one type, then hands off to
 * IndexFileFactory. Files added or dropped are recorded in, or removed from, a catalog file with
 * the table's base name and a CGP suffix, and main registers existing index files named on the
 * command line.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.IndexCatalog;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.IndexFileSet;
import com.dorlafen.sql.CdxIndex;
import com.dorlafen.sql.NameIndexMap;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.io.File;
import java.sql.SQLException;

public class DBFIndex {

	/**
	 * Codes 101 to 105 stand for CDX, IDX, MDX, NTX and NDX in that order, and the methods below
	 * compare against these literal codes, so the two must stay in step.
	 */
	private static final NameIndexMap indexTypes = new NameIndexMap(new String[] { "CDX", "IDX", "MDX", "NTX", "NDX" },
			new int[] { 101, 102, 103, 104, 105 });

	private static final String cgpName = "CGP";

	/**
	 * Treats args[2] onward as index file names beside the table file and skips missing ones with
	 * a printed warning. The rest are written into the catalog in one call with a 4096-byte block
	 * size; when no named file exists, the catalog is not touched.
	 */
	protected static void addIndexes(FileNode dbfile, String args[]) throws SQLException {
		int blockSize = 1024 << 2;
		ObjectArrayList indexFileList = new ObjectArrayList(10);
		int indexTotal = 0;
		for (int i = 2; i < args.length; ++i) {
			FileNode indexFile = dbfile.getSibling(args[i]);
			if (indexFile.exists()) {
				indexFileList.add(indexFile);
				++indexTotal;
			} else {
				System.out.println("A warning: " + indexFile + " doesn't exist.");
			}
		}
		if (indexTotal > 0) {
			IndexCatalog.addIndexFiles(indexFileList, getCgpFile(dbfile), blockSize, null);
		}
	}

	public static void main(String args[]) {
		try {
			int blockSize = 1024 << 2;
			int bufferCount = 500;
			// Fewer than three arguments cannot name a directory, a table and at least one index
			// file, so only usage text is printed.
			switch (args.length) {
			case 0:
			case 1:
			case 2:
				System.out.println("Use it to supply existent index files");
				System.out.println("Useage: java com.dorlafen.sql.dbf.DBFIndex dbfTablePath tableName indexFileFullName1 [indexFileFullName2 ...]");
				System.out.println("An example: java com.dorlafen.sql.dbf.DBFIndex dbffiles test1 fff1.idx sss.cdx");
				return;
			default: {
				Session session = new Session(0, null, null, null);
				// The table name is resolved inside the directory given by args[0] with a dbf
				// suffix.
				FileNode dbfile = new FileInput(new File(args[0]), session).getFile(args[1], "dbf");
				if (!dbfile.exists()) {
					throw SQLState.SQLException(dbfile + " doesn't exist or isn't a file.", 212992);
				}
				addIndexes(dbfile, args);
				break;
			}
			}
		} catch (Exception e) {
			// Every failure, including a missing table file, is printed here instead of being
			// thrown.
			System.out.println(e.toString());
		}
	}

	/**
	 * Apart from the DCX alias, the code comes from the given table, so with the built-in table
	 * CDX gives 101 and IDX gives 102.
	 */
	protected static int getIndexType(NameIndexMap types, String suffix) {
		// DCX files are handled as CDX files
		if ("DCX".equalsIgnoreCase(suffix)) {
			return 101;
		}
		return types.getCode(suffix);
	}

	/**
	 * Starts from the fixed suffix table. When the session has properties, each of the five
	 * Default...Extension properties is passed with its type code, so a configured extension can
	 * be tied to that type. Without properties the shared table itself is returned.
	 */
	protected static NameIndexMap getIndexTypes(Session session) {
		NameIndexMap types = indexTypes;
		if (session.properties != null) {
			types = types.withOverride(session.properties, "DefaultCDXExtension", 101, indexTypes)
					.withOverride(session.properties, "DefaultMDXExtension", 103, indexTypes)
					.withOverride(session.properties, "DefaultNTXExtension", 104, indexTypes)
					.withOverride(session.properties, "DefaultNDXExtension", 105, indexTypes)
					.withOverride(session.properties, "DefaultIDXExtension", 102, indexTypes);
		}
		return types;
	}

	/**
	 * An unset, empty or unrecognized value gives 0, and a recognized suffix gives its type code
	 * regardless of case, for example "ntx" gives 104.
	 */
	protected static short getIncrementalIndexType(Session session) {
		int type = 0;
		String suffix = session.getProperty("Incremental Index");
		if (suffix != null) {
			if (suffix.length() == 0) {
				type = 0;
			} else if (suffix.equalsIgnoreCase("NTX")) {
				type = 104;
			} else if (suffix.equalsIgnoreCase("IDX")) {
				type = 102;
			} else if (suffix.equalsIgnoreCase("CDX")) {
				type = 101;
			} else if (suffix.equalsIgnoreCase("MDX")) {
				type = 103;
			} else if (suffix.equalsIgnoreCase("NDX")) {
				type = 105;
			}
		}
		return (short) type;
	}

	/**
	 * Unlike the incremental setting, an unset property gives IDX (102), an empty one gives 0 and
	 * an unrecognized one gives Integer.MIN_VALUE. createIndex treats 0 and Integer.MIN_VALUE as
	 * special cases, not as file types.
	 */
	protected static int getDefaultIndexType(Session session) {
		int type = 102;
		String suffix = session.getProperty("Default Index Suffix");
		if (suffix != null) {
			if (suffix.length() == 0) {
				type = 0;
			} else if (suffix.equalsIgnoreCase("IDX")) {
				type = 102;
			} else if (suffix.equalsIgnoreCase("CDX")) {
				type = 101;
			} else if (suffix.equalsIgnoreCase("MDX")) {
				type = 103;
			} else if (suffix.equalsIgnoreCase("NDX")) {
				type = 105;
			} else if (suffix.equalsIgnoreCase("NTX")) {
				type = 104;
			} else {
				type = Integer.MIN_VALUE;
			}
		}
		return type;
	}

	/**
	 * Tries the table file with each type's current suffix, CDX or IDX first as cdxFirst chooses,
	 * then NTX, MDX and NDX. Returns the first file that exists, or null when none does.
	 */
	protected static final FileNode findIndexFile(FileNode dbfile, boolean cdxFirst, NameIndexMap types, int mode)
			throws SQLException {
		int order[];
		if (cdxFirst) {
			order = new int[] { 101, 102, 104, 103, 105 };
		} else {
			order = new int[] { 102, 101, 104, 103, 105 };
		}
		Object found = null;
		for (int i = 0; i < order.length; ++i) {
			FileNode indexFile = dbfile.withExtension(types.getName(order[i]));
			if (indexFile.exists()) {
				return indexFile;
			}
		}
		return null;
	}

	protected static FileNode getCgpFile(FileNode dbfile) throws SQLException {
		return dbfile.withExtension("CGP");
	}

	/**
	 * Chooses a reader from the type code. MDX is opened through DbfFileBase.open, NDX and NTX
	 * each yield a one-element array, and a code outside 101 to 105 yields null.
	 */
	protected static DbfFile[] openIndexes(int type, DbfTable table, AbstractLobStream streams[], int index,
			Session session) throws SQLException {
		DbfFile indexes[] = null;
		if (type != 101 && type != 102) {
			if (type == 103) {
				indexes = DbfFileBase.open(streams, index, session, table.getCharset(), table.codePageId);
			} else if (type == 105) {
				indexes = new DbfFile[] { new NdxIndex(streams, index, session, table.getCharset()) };
			} else if (type == 104) {
				// The collation name comes from the collationSequence property, or is null when
				// the session has no properties.
				indexes = new DbfFile[] { new NtxIndex(streams, index, session, table.getCharset(),
						Collation.forName(session.properties == null ? null
								: session.properties.getProperty("collationSequence"))) };
			}
		} else {
			// the first byte of the file tells which kind of index it holds
			byte signature = (byte) streams[index].readUnsignedByte(0L);
			// CDX and IDX share this branch because the suffix alone does not decide the format. A
			// first byte of 82 or -127 opens a single CompactIndex, and any other byte loads the
			// file as a CdxIndex.
			if (signature != 82 && signature != -127) {
				indexes = CdxIndex.load(streams, index, table.cdxOptions, session, table.getCharset());
			} else {
				indexes = new DbfFile[] { new CompactIndex(streams, index, 0, null, 1, session, table.getCharset()) };
			}
		}
		return indexes;
	}

	/**
	 * Returns null instead of an empty set when the table has no index files, so callers must
	 * check for null.
	 */
	protected static final IndexFileSet openIndexFileSet(DbfTable table, NameIndexMap info, boolean exclusive,
			int mode, int blockSize, Session session) throws SQLException {
		ObjectArrayList files = new ObjectArrayList();
		DbfTable.collectIndexFiles(files, table, blockSize, session, false);
		if (files.size() == 0) {
			return null;
		}
		FileNode indexFiles[] = new FileNode[files.size()];
		files.toArray(indexFiles);
		return new IndexFileSet(table, info, indexFiles, mode, blockSize, session);
	}

	/**
	 * Settles the file name and type in the labeled block, then resolves any remaining
	 * Integer.MIN_VALUE from the name's suffix before creation. For example, with no properties
	 * set, no index name and one column NAME, the default type is IDX (102) and the file becomes
	 * NAME.IDX. With two columns and no name it becomes tableName.CDX with type 101.
	 */
	protected static final FileNode createIndex(boolean ifNotExists, DbfTable table, String tableName,
			String indexName, boolean unique, ColumnDef columns[], int mode, int blockSize, Session session)
			throws SQLException {
		// Used only when the default-type property holds an unrecognized suffix; it is appended as
		// written and defaults to IDX.
		String incrementalSuffix = session.getProperty("Incremental Index", "IDX");
		int indexType = getDefaultIndexType(session);
		NameIndexMap types = getIndexTypes(session);
		resolve: {
			if (indexName == null) {
				if (columns.length == 1) {
					indexName = columns[0].getName(session.charset);
					// A name counts as having a suffix only when it has at least five characters
					// and its fourth character from the end is a dot, so only three-letter
					// suffixes are recognized. A column named ID therefore gets the default type's
					// suffix.
					if (indexName.length() < 5 || indexName.charAt(indexName.length() - 4) != '.') {
						switch (indexType) {
						// An unrecognized default suffix is appended literally, and the type is
						// read back from it after the block.
						case Integer.MIN_VALUE:
							indexName = indexName + "." + incrementalSuffix;
							break resolve;
						case 0:
							// An empty default suffix leaves the name as it is and marks the type
							// to be worked out from the name after the block.
							indexType = Integer.MIN_VALUE;
							break resolve;
						case 101:
						case 102:
						case 103:
						case 104:
						case 105:
							break;
						default:
							// Any other code falls back to IDX.
							indexType = 102;
							break;
						}
						indexName = indexName + "." + types.getName(indexType);
					}
				} else if (indexType == 103) {
					// Several columns with an MDX default go into tableName.MDX. With any other
					// default they go into tableName.CDX and the type is forced to CDX.
					indexName = tableName + "." + types.getName(103);
				} else {
					indexName = tableName + "." + types.getName(101);
					indexType = 101;
				}
			} else {
				int dot = indexName.lastIndexOf('.');
				// A name with a three-letter suffix keeps it, and a suffix mapped to a real type
				// code replaces the default type, so creating ORD.NTX gives type 104 whatever the
				// default.
				if (dot == indexName.length() - 4 && indexName.length() >= 5) {
					int suffixType = getIndexType(types, indexName.substring(dot + 1));
					if (suffixType != indexType && suffixType != Integer.MIN_VALUE && suffixType != 0) {
						indexType = suffixType;
					}
				} else {
					// A name without such a suffix gets one from the default type, as a single
					// column name does.
					switch (indexType) {
					case Integer.MIN_VALUE:
						indexName = indexName + "." + incrementalSuffix;
						break resolve;
					case 0:
						indexType = Integer.MIN_VALUE;
						break resolve;
					case 101:
					case 102:
					case 103:
					case 104:
						break;
					// An unknown code becomes IDX and then, like NDX, becomes CDX when there is
					// more than one key column. IDX, CDX, MDX and NTX defaults are kept even for
					// several columns.
					default:
						indexType = 102;
						// falls through
					case 105:
						// several key columns need a compound index file
						if (columns.length > 1) {
							indexType = 101;
						}
						break;
					}
					indexName = indexName + "." + types.getName(indexType);
				}
			}
		}
		// The type is still open only when the default was empty or unrecognized. It is read from
		// the final suffix, and an NDX result is replaced by MDX (103) before creation.
		if (indexType == Integer.MIN_VALUE) {
			int dot = indexName.lastIndexOf('.');
			indexType = getIndexType(types,
					dot > 0 && dot + 1 < indexName.length() ? indexName.substring(dot + 1) : null);
			if (indexType == 105) {
				indexType = 103;
			}
		}
		return IndexFileFactory.create(indexType, ifNotExists, table, tableName, indexName, unique, columns, mode,
				blockSize, session);
	}

	/**
	 * Works out which file to drop, removes it from the catalog, deletes it and returns the number
	 * of files deleted. With neither a name nor columns, every index file of the table is
	 * collected and deleted without catalog updates. One column gives column.IDX, and several give
	 * tableName.CDX.
	 */
	protected static final int dropIndex(boolean ifExists, DbfTable table, String tableName, String indexName,
			ObjectArrayList columnNames, int blockSize, Session session) throws SQLException {
		ObjectArrayList dropped = new ObjectArrayList(5);
		String fileName = indexName;
		if (fileName == null) {
			if (columnNames == null) {
				DbfTable.collectIndexFiles(dropped, table, blockSize, session, true);
			} else if (columnNames.size() == 1) {
				fileName = (String) columnNames.get(0) + ".IDX";
			} else {
				fileName = tableName + ".CDX";
			}
		} else if (fileName.length() < 5 || fileName.charAt(fileName.length() - 4) != '.') {
			// A name without a three-letter suffix gets .CDX when several columns are listed and
			// .IDX otherwise.
			if (columnNames != null && columnNames.size() != 1) {
				fileName = fileName + ".CDX";
			} else {
				fileName = fileName + ".IDX";
			}
		}
		if (fileName != null) {
			FileNode indexFile = table.getFile().getSibling(fileName);
			// A missing file returns 0 under ifExists and otherwise raises an error.
			if (!indexFile.isPresent()) {
				if (ifExists) {
					return 0;
				}
				throw SQLState.SQLException("Failed to drop index from " + indexFile
						+ " because it doesn't exist.", 393216);
			}
			// Column names are accepted only in the one-column form without an index name; any
			// other combination would mean removing a single index from a compound file.
			if (columnNames != null && (indexName != null || columnNames.size() != 1)) {
				throw SQLState.SQLException("Now DBF can't remove one index name from a compound index file", 393216);
			}
			dropped.add(indexFile);
			// The catalog entry is removed before the file is deleted below.
			IndexCatalog.removeIndexFile(getCgpFile(table.getFile()), indexFile, blockSize, session.charset);
		}
		for (int i = 0; i < dropped.size(); ++i) {
			((FileNode) dropped.get(i)).delete();
		}
		// After the deletes, the table's CDX flag is cleared when no tableName.cdx sibling
		// remains, so the flag does not outlive the file.
		if (table.hasCdxFlag() && !table.getFile().getSiblingWithSuffix(tableName, "cdx").exists()) {
			table.setCdxFlag(false);
		}
		return dropped.size();
	}
}
