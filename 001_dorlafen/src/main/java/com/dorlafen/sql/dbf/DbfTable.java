/*
 * Wraps a DBase table file for row access and provides static maintenance over its sibling files:
 * alter, drop, reading stored field defaults and table properties, and gathering the set of files
 * that belong to a table. Each constructor opens or adopts a DBFTable cursor and runs initialize,
 * which opens the file, prepares indexes and takes a handle; on failure the instance is released
 * before the error propagates. Drop and alter both build a list with the table path, then add its
 * memo file and index files via collectFiles, close the cursor in a finally block, and only then
 * delete or rename the gathered files. The objects-table readers scan rows by OBJECTTYPE and match
 * them against OBJECTNAME, PARENTID or the PROPERTY bytes.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.types.ColumnMetrics;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.BaseIndexManager;
import com.dorlafen.sql.BinaryField;
import com.dorlafen.sql.IndexMetadata;
import com.dorlafen.sql.RowCursor;
import com.dorlafen.sql.Transaction;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileTableOpener;
import com.dorlafen.storage.OpenOptions;

import java.io.File;
import java.sql.SQLException;

/**
 * The DbfTable class handles DBase files.
 */
class DbfTable extends BinaryField {

	static final private String		INDICES_NAME = "INDICES";
	static final private String		IDS_NAME = "ids";
	static final private String		INDEX_FILES_NAME = "INDEXFILES";

	//---------------------------------------------------------------------------
	private DbfTable(DataSource tablePath, int mode, int connectionType, OpenOptions openOptions, int lockLevel, String[] keys, short preferredIndexType, boolean reuseIndices) throws SQLException {
		// Opens the table under its own base name with no transaction; the static helpers use this
		// form to read catalog-style tables such as the objects table and the index folder.
		this(null, tablePath, new QualifiedName(tablePath.getBaseName()), mode, connectionType, openOptions, lockLevel, keys, preferredIndexType, reuseIndices);
	}

    /**
     * Opens the table at the given path under the given alias.
     */
    protected DbfTable(Transaction trans, DataSource tablePath, QualifiedName alias, int mode, int connectionType, OpenOptions openOptions, int lockLevel, String[] keys, short preferredIndexType, boolean reuseIndices) throws SQLException {
        // The superclass receives the opened row source first; the DBFTable cursor is attached to
        // it only afterwards, so getCursor returns the attached store only once that step has run.
        super(DBFTableOpener.open(trans, tablePath.getBaseName(), alias, mode, openOptions), alias.getAlias());

		// The instance starts closed; if opening or index setup throws, the partially built table
		// is released with -1 before the exception is rethrown.
		this.open = false;
		DBFTable dbf;
		try {
			dbf = DBFTable.openTable(connectionType, tablePath, mode, openOptions);
			this.table.attach(dbf);
			initialize(this, dbf, lockLevel, mode, connectionType, openOptions, keys, preferredIndexType, reuseIndices);
		}
		catch(SQLException e1) {
			IndexMetadata.release(this, -1);
			throw e1;
		}
	}
	
	/**
	 * Adopts an already built row source whose store must already be a DBFTable, because
	 * initialize is given getCursor() rather than a newly opened file.
	 */
	protected DbfTable(RowCursor table, String alias, int mode, int connectionType, OpenOptions openOptions, int lockLevel, String[] keys, short preferredIndexType, boolean reuseIndices) throws SQLException {
		super(table, alias);

		this.open = false;
		try {
			initialize(this, this.getCursor(), lockLevel, mode, connectionType, openOptions, keys, preferredIndexType, reuseIndices);
		}
		catch(SQLException e1) {
			IndexMetadata.release(this, -1);
			throw e1;
		}
	}

	//---------------------------------------------------------------------------
	private static final void initialize(DbfTable t, DBFTable dbf, int lockLevel, int mode, int connectionType, OpenOptions openOptions, String[] keys, short preferredIndexType, boolean reuseIndices) throws SQLException {
		// Open, access-mode upgrade and index setup must come first, because the table name,
		// field count and handle below come from the opened file.
		dbf.open(mode, openOptions);
		dbf.upgradeAccessMode(mode);
		dbf.ensureIndex(keys, preferredIndexType, reuseIndices, mode, openOptions);
		
		// A table name already set on the row source wins; the file's own name is copied only when
		// the source has none.
		if (t.table.getTableName() == null && dbf.getTableName() != null)
			t.table.setTableName(dbf.getTableName());
		
		// Sized to the visible field count only; the slots hold null until filled elsewhere.
		t.columns = new DbfColumn2[dbf.getVisibleFieldCount()];
		t.handle = dbf.openHandle(t.table, lockLevel);
	}

	//---------------------------------------------------------------------------
	protected DBFTable getCursor() throws SQLException {
		return (DBFTable)this.table.getStore();
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean isAtEnd() throws SQLException {
		// Reports whether the record under the handle is marked deleted; the scanning loops in
		// this class use it to skip such rows while still calling next.
		return((DBFTable)this.getCursor()).isRecordDeleted(handle, handle.recordNumber);
	}
	
	//---------------------------------------------------------------------------
	/**
	 * Fetch rows from the table.
	 *
	 * @param max		maximum number of rows to fetch
	 * @param updatable	signals if row identifier info should be kept (needed for positioned updates)
	 * @param table		not used
	 *
	 * @throws SQLException	Standard error policy
	 */
	protected ObjectArrayList fetchRow(int max, boolean updatable, String table) throws SQLException {
		// Row selection is delegated to the cursor's index-aware fetch; the table argument is
		// ignored.
		return this.getCursor().selectIndexRecords(max, updatable);
	}

	//---------------------------------------------------------------------------
	// Static methods
	//---------------------------------------------------------------------------
	/**
	 * Alter table
	 *
	 * @throws SQLException	Standard error policy
	 */
	protected static int alterTable(boolean requireExists, DataSource tablePath, String[] keys, short preferredIndexType, IntHashtable options, short sortColumnIdx, boolean ascending, int connectionType, OpenOptions openOptions) throws SQLException {

		// With requireExists set, a missing or non-file path returns 0 quietly; otherwise each
		// case raises an SQLException with code 212992.
		if (!tablePath.exists()) {   // Check parameters and state
			if (requireExists)
				return 0;
			else
				throw SQLState.SQLException("Failed to alter table " + tablePath + " because it doesn't exist.", 212992);
		}
		else if (!tablePath.isFile()) {
			if (requireExists)
				return 0;
			else
				throw SQLState.SQLException("Failed to alter table " + tablePath + " because it is a directory, not a file.", 212992);
		}

		DBFTable dbf = null;
		AbstractValueList list = null;
		// Mode 1 is used both to open and to close the cursor, so the two calls stay paired.
		int mode = 1;
		int result;
		try {
			dbf = DBFTable.openTable(connectionType, tablePath, mode, openOptions);
			dbf.open(mode, openOptions);
			result = dbf.alter(options, sortColumnIdx, ascending, mode, connectionType, openOptions);

			// Option key 11, when present, holds an ObjectArrayList whose last element is the new
			// table name; only then are the table's files collected for renaming, and not when
			// alter returned a negative result.
			if (options.get(11) != null && result >= 0) {			
				list = new ObjectArrayList(5);			
				list.add(tablePath);
				
				collectFiles(list, dbf, keys, preferredIndexType, connectionType, openOptions);
			}
		}
		finally {
			if (dbf != null) {
				// The cursor is closed before any file is renamed or deleted, so no file the table
				// uses is still held open by it during those steps.
				dbf.close(mode, -1);
				dbf = null;
			}
		}
	
		// A negative alter result causes the whole table and its collected files to be dropped,
		// and dropTable's file count is returned.
		if (result < 0)	{
			return dropTable(false, tablePath, keys, preferredIndexType, connectionType, openOptions);
		}
		else if (list != null) {			
			ObjectArrayList newColumnNames = (ObjectArrayList)options.get(11); 
			final String	newTableName = (String)newColumnNames.get(newColumnNames.size() - 1);
			final String tableName = tablePath.getBaseName();

			result = 0;
			for (int i = 0; i < list.size(); i++) {
				DataSource t = (DataSource)list.get(i);
	
				// Only files whose base name equals the old table name, ignoring case, are
				// renamed; e.g. ORDERS.dbf and ORDERS.fpt become NEWNAME.dbf and NEWNAME.fpt,
				// while an index listed under another name keeps it. The result counts those
				// renames.
				if ( t.getBaseName().equalsIgnoreCase(tableName) ) {
					String name = newTableName; 
					if ( t.getExtension() != null)
						name = name + "." + t.getExtension();				
					t.renameTo(t.resolveSibling(name));
					result++;
				}
			}
		}

		return result;
	}


	//---------------------------------------------------------------------------
	/**
	 * Drop selected table
	 *
	 * @param tablePath	the table to drop
	 *
	 * @return the number of files deleted
	 *
	 * @throws SQLException	Standard error policy
	 */
	protected final static int dropTable(boolean requireExists, DataSource tablePath, String[] keys, short preferredIndexType, int connectionType, OpenOptions openOptions) throws SQLException {

		// Unlike alterTable, a path that exists but is not a file always raises an error here,
		// whatever requireExists says.
		if (!tablePath.exists()) {   // Check parameters and state
			if (requireExists)
				return 0;
			else
				throw SQLState.SQLException("Failed to drop table " + tablePath + " because it doesn't exist.", 212992);
		}
		else if (!tablePath.isFile())
			throw SQLState.SQLException("Failed to drop table " + tablePath + " because it is a directory, not a file.", 212992);

		DBFTable dbf = null;
		AbstractValueList list = new ObjectArrayList(5);
	
		int mode = 1;
		try {
			dbf = DBFTable.openTable(connectionType, tablePath, mode, openOptions);
			dbf.open(mode, openOptions);

			list.add(tablePath);
				
			collectFiles(list, dbf, keys, preferredIndexType, connectionType, openOptions);
		}
		finally {
			if (dbf != null) {
				dbf.close(mode, -1);
				dbf = null;
			}
		}
	
		// delete all the files the table uses
		for (int i = 0; i < list.size(); i++)
			((DataSource)list.get(i)).delete();

		// The count is the number of collected paths, including the table itself; delete results
		// are not checked.
		return list.size();
	}

	//---------------------------------------------------------------------------
	protected static final void loadFieldDefaults(DbfValue[] base, DataSource tablePath, DataSource dbfPath, int connectionType, OpenOptions openOptions) throws SQLException {
		int	target;
		// Reads the objects table in two passes: first finds the ID of the Table row describing
		// dbfPath, then walks Field rows with that parent and stores each field's OBJECTNAME bytes
		// as default data for base entries in row order.
		if (!tablePath.isFile())
			return ;
			
		// Returns without change when the objects table or one of its ID, type, name or property
		// columns is absent.
		DbfTable objects = new DbfTable(tablePath, 6, connectionType, openOptions, 1, null, (short)5, false);
		try {
			final DbfColumn2	objectID = (DbfColumn2)objects.findColumn("OBJECTID");
			final DbfColumn2	parentID = (DbfColumn2)objects.findColumn("PARENTID");
			final DbfColumn2	objectType = (DbfColumn2)objects.findColumn("OBJECTTYPE");
			final DbfColumn2	objectName = (DbfColumn2)objects.findColumn("OBJECTNAME");
			final DbfColumn2	property = (DbfColumn2)objects.findColumn("PROPERTY");
	
			if (objectID == null || parentID == null || objectType == null || objectName == null || property == null)
				return ;
				
			for (target = -1,objects.beforeFirst();objects.next(1);) {
				// The stored path is taken from the PROPERTY bytes starting at offset 15 and cut
				// at a zero byte; backslashes are turned into slashes on systems whose separator
				// is '/'.
				if (!objects.isAtEnd() && "Table".equals(ValueConverter.asString(objects.readColumn(objectType, 96, openOptions.charset), openOptions.charset))) {
					byte[]	p = ValueConverter.asBytes(objects.readColumn(property, 96, openOptions.charset), openOptions.charset);

					if (p != null && p.length > 15) {
						String name = ValueConverter.asString(ArrayUtils.copyUntil(p, 15, p.length - 15, (byte)0x00), openOptions.charset);
						if (File.separatorChar == '/')
							name = StringCodec.replace(name, "\\", "/");
							
						// A row matches when the stored name equals the file name ignoring case,
						// or ends with it and resolves to the same directory as dbfPath, so a
						// relative or longer path still finds the table.
						if (dbfPath.getFileName().equalsIgnoreCase(name) ||
							((name.toLowerCase().endsWith(dbfPath.getFileName().toLowerCase())) && (dbfPath.getDirectory().equals( tablePath.resolveFile(name, dbfPath.getExtension()).getDirectory())))) {
							target = ValueConverter.asInt(objects.readColumn(objectID, 96, openOptions.charset), openOptions.charset);
							break;
						}
					}
				}
			}
			
			// target stays -1 when no Table row matched, and IDs of 0 or below are also treated as
			// no match, leaving base unchanged.
			if (target > 0) {
				int	index;
	
				for (index = 0,objects.beforeFirst();objects.next(1);) {
					if (!objects.isAtEnd() && "Field".equals(ValueConverter.asString(objects.readColumn(objectType, 96, openOptions.charset), openOptions.charset))) {
						if (target == ValueConverter.asInt(objects.readColumn(parentID, 96, openOptions.charset), openOptions.charset)) {
							byte[]	v;
	
							v = ValueConverter.asBytes(objects.readColumn(objectName, 96, openOptions.charset), openOptions.charset);
							// A default equal to the field's current data is stored as null, so
							// only differing values are kept.
							if (ArrayUtils.equals(v, base[index].data))
								base[index].defaultData = null;
							else
								base[index].defaultData = v;
							// Stops once every base slot has a value, so extra Field rows for the
							// same parent are ignored.
							if (++index >= base.length)
								break;
						}
					}
				}
			}
		}
		finally {
			// Releases the objects table on every path, including the early return when a column
			// is missing.
			IndexMetadata.release(objects, -1);
		}
	}

	//---------------------------------------------------------------------------
	protected static final String readTableProperty(DataSource tablePath, String name, int connectionType, OpenOptions openOptions) throws SQLException {
		// Returns the path stored in the PROPERTY bytes of the first Table row whose OBJECTNAME
		// equals name ignoring case, or null when no such row, column or sufficiently long
		// property exists.
		if (tablePath.isFile()) {
			DbfTable objects = new DbfTable(tablePath, 6, connectionType, openOptions, 1, null, (short)5, false);
			try {		
				final DbfColumn2	objectType = (DbfColumn2)objects.findColumn("OBJECTTYPE");
				final DbfColumn2	objectName = (DbfColumn2)objects.findColumn("OBJECTNAME");
				final DbfColumn2	property = (DbfColumn2)objects.findColumn("PROPERTY");
		
				if (objectType == null || objectName == null || property == null)
					return null;
					
				for (objects.beforeFirst();objects.next(1);) {
					if (!objects.isAtEnd() && "Table".equals(ValueConverter.asString(objects.readColumn(objectType, 96, openOptions.charset), openOptions.charset))) {
						String	objName = ValueConverter.asString(objects.readColumn(objectName, 96, openOptions.charset), openOptions.charset);
	
						if (name.equalsIgnoreCase(objName)) {
							byte[]	p = ValueConverter.asBytes(objects.readColumn(property, 96, openOptions.charset), openOptions.charset);
		
							// Requires more than 16 bytes here, one more than loadFieldDefaults
							// requires before reading from offset 15.
							if (p != null && p.length > 16)
								return ValueConverter.asString(ArrayUtils.copyUntil(p, 15, p.length - 15, (byte)0x00), openOptions.charset);
						}
					}
				}
			}
			finally {
				IndexMetadata.release(objects, -1);
			}
		}
		return null;
	}
	
	//---------------------------------------------------------------------------
	private static void collectFiles(AbstractValueList list, DBFTable t, String[] keys, short preferredIndexType, int connectionType, OpenOptions openOptions) throws SQLException {
		
		if (t.hasMemo()) {
			DataSource memo = DbfMemo.openMemoTable(t, t.getMemoType());
			// An empty memo file is not listed, so it is neither deleted nor renamed with the
			// table.
			if (memo.length() != 0)
				list.add(memo);
		}

		collectIndexFiles(list, t, keys, preferredIndexType, connectionType, openOptions, true);
	}

	//---------------------------------------------------------------------------
	/**
	 * Find the INDICES table, or the ids table when INDICES is not present.
	 */
	static final private DataSource findIndexFolder(DataSource tablePath) throws SQLException {
		DataSource path = tablePath.withExtension(INDICES_NAME);
		
		// The ids path is returned even if it is not a file, so callers must check isFile
		// themselves.
		return (path.isFile() ? path : tablePath.withExtension(IDS_NAME));
	}

	//---------------------------------------------------------------------------
	protected static final void collectIndexFiles(AbstractValueList list, DBFTable t, String[] keys, short preferredIndexType, int connectionType, OpenOptions openOptions, boolean all) throws SQLException {
		// Table type 2 uses only a .dcx sibling; every other type goes through the index folder,
		// the default tag index, numbered index files and the associated DBF index.
		if (t.getTableType() == 2) {
			DataSource dcx = t.getPath().withExtension("dcx");
			
			if (dcx.isFile() && !list.contains(dcx))
				list.add(dcx);
		}
		else {
			DataSource	idx;
			
			idx = DBFIndex.getDefaultTagIndex(t.getPath());
	
			DataSource path = findIndexFolder(t.getPath());
			if (path.isFile()) {
				// The index folder is itself a DBF table; each non-deleted row's INDEXFILES value
				// names a file resolved next to the folder, added only if it exists and is not yet
				// listed.
				DbfTable ii = new DbfTable(path, 6, connectionType, openOptions, 1, keys, preferredIndexType, false);		
				try {
				DbfColumn2	files = (DbfColumn2)ii.findColumn(INDEX_FILES_NAME);
				
				if (files != null && ColumnMetrics.isValidSize(files.size())) {
					for (ii.beforeFirst(); ii.next(1);) {
						if (ii.isAtEnd())
							continue;
						String fileName = ValueConverter.asString(ii.readColumn(files, 96, openOptions.charset), openOptions.charset);

						if (fileName != null && fileName.length() != 0) {
							DataSource np = path.resolveSibling(fileName);
		
							if (np.isFile() && !list.contains(np))
								list.add(np);
						}
					}
				}
				}
				finally {
					IndexMetadata.release(ii, -1);
				}
								
				// A temporary index folder is consumed here: the files gathered so far are moved
				// for the default tag index, and then the folder file is deleted.
				if (path instanceof FileTableOpener && path.isFile() && path.isTemporary()) {
					BaseIndexManager.moveFiles(list, idx, connectionType, t.getTableName());
		
					path.delete();
				}
			}
			
			int	count = 0;
			if (idx.isFile()) {
				count = BaseIndexManager.addIndexFiles(list, idx, connectionType, openOptions.charset);
				// The default tag index itself is listed only when all is true, as when dropping
				// or renaming.
				if (all) {
					list.add(idx);
				}
			}
				
			// look for numbered index files: name1, name01, name001 and so on
			if (preferredIndexType != 5) {
				int cnt = list.size();
				// E.g. for ORDERS, tries ORDERS1 to ORDERS9; the first missing file stops the scan
				// only if none was found, otherwise all nine are checked.
				for (int i = 1; i < 10; i++) {
					DataSource np = t.getPath().resolveFile(t.getBaseName() + i, keys[preferredIndexType]);
					if (np.isFile()) {
						if (!list.contains(np))
							list.add(np);
					}
					else if (cnt == list.size()) {
						break;
					}
				}
			
				// If no single-digit file exists, tries ORDERS01 to ORDERS09 and, when any of
				// those exist, also ORDERS11 to ORDERS19.
				if (cnt == list.size())	{
					for (int i = 1; i < 10; i++) {
						DataSource np = t.getPath().resolveFile(t.getBaseName() + "0" + i, keys[preferredIndexType]);
						if (np.isFile()) {
							if (!list.contains(np))
								list.add(np);
						}
						else if (cnt == list.size()) {
							break;
						}
					}

					if (cnt != list.size()) {
						for (int i = 11; i < 20; i++) {
							DataSource np = t.getPath().resolveFile(t.getBaseName() + i, keys[preferredIndexType]);
							if (np.isFile()) {
								if (!list.contains(np))
									list.add(np);
							}
							else if (cnt == list.size()) {
								break;
							}
						}
					}
				}
				
				// Last fallback: ORDERS001 to ORDERS009 and, if any were found, ORDERS011 to
				// ORDERS019.
				if (cnt == list.size())	{
					for (int i = 1; i < 10; i++) {
						DataSource np = t.getPath().resolveFile(t.getBaseName() + "00" + i, keys[preferredIndexType]);
						if (np.isFile()) {
							if (!list.contains(np))
								list.add(np);
						}
						else if (cnt == list.size()) {
							break;
						}
					}

					if (cnt != list.size()) {
						for (int i = 11; i < 20; i++) {
							DataSource np = t.getPath().resolveFile(t.getBaseName() + "0" + i, keys[preferredIndexType]);
							if (np.isFile()) {
								if (!list.contains(np))
									list.add(np);
							}
							else if (cnt == list.size()) {
								break;
							}
						}
					}					
				}
			}
		
			// Runs when neither a default tag index nor tag entries were found, or when the table
			// header flags an associated index.
			if ((count == 0 && !idx.isFile()) || t.hasIndexFlag()) {
				// now find the associated DBF index for this file type
				DataSource	np = DBFIndex.findIndexFile(idx, t.hasIndexFlag(), keys, connectionType);
	
				if (np != null) {
					int	i;
					
					String name = np.getFileName();				
					// remove file name from list of files
					for (i = 0; i < list.size(); i++) {
						DataSource np2 = (DataSource)list.get(i);
						if (name.equalsIgnoreCase(np2.getFileName()) && np.getDirectory().equals(np2.getDirectory())) {
							list.remove(i);

							// special case, temporary index folder
							if (idx instanceof FileTableOpener && idx.isFile() && idx.isTemporary()) {
								idx.delete();
								if (list.size() > 0)
									BaseIndexManager.moveFiles(list, idx, connectionType, t.getTableName());
							}
							break;
						}
					}
					list.add(np);
				}
			}
		}
	}
	//---------------------------------------------------------------------------
	protected Object getValue(String name) throws SQLException {
		// Named value lookup is delegated to the attached DBFTable cursor.
		return ((DBFTable)this.getCursor()).getValue( name );
	}
	
}
