/*
 * Opens dBASE-style table files as cursor handles and provides the static drop, alter and
 * property-lookup routines built on them. Each constructor opens or adopts a DBFTable2 cursor and
 * then runs initialize, which configures it and opens the record handle. dropTable and alterTable
 * open a table briefly and use collectFiles and collectIndexFiles to gather its memo file, listed
 * and default index files and numbered companions. They close the table before deleting or
 * renaming those files. loadFieldProperties and readTableProperty open a container file through
 * the private constructor and scan its OBJECTTYPE rows with rewind, seek and readValue.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.archive.DataConfiguration;
import com.dorlafen.archive.DataFile;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.types.Converter;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.BaseStatement;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.LobHandle;
import com.dorlafen.sql.QueryExecutor;
import com.dorlafen.sql.TransactionLog;
import com.dorlafen.sql.common.ColumnSpec;

import java.io.File;
import java.sql.SQLException;

class DbfTable extends LobHandle {
	private static final String INDICES_NAME = "INDICES";	// name of the index list table, tried first
	private static final String IDS_NAME = "ids";	// fallback name of the index list table
	
	/**
	 * Column in the indices table whose rows each hold one index file name, resolved beside the
	 * indices table.
	 */
	private static final String INDEX_FILES_COLUMN = "INDEXFILES";

// ************* Object constructors *****************

	/**
	 * Opens the given file with no transaction log.
	 */
	private DbfTable(DbfFileHandle file, int index_mode, int mode, DataConfiguration config, int limit, String[] dependencies, short assessment_level, boolean default_fields) throws SQLException {
		// Used by the static helpers to open container, property and indices tables: there is no
		// transaction log, and the column spec is built from the file name alone.
		this(null, file, new ColumnSpec(file.getName()), index_mode, mode, config, limit, dependencies, assessment_level, default_fields);
	}

	protected DbfTable(TransactionLog session, DbfFileHandle file, ColumnSpec columns, int index_mode, int mode, DataConfiguration config, int limit, String[] dependencies, short assessment_level, boolean default_fields) throws SQLException {
		super(DbfCursorFactory.createHandle(session, file.getName(), columns, index_mode, config), columns.getMode());
		// Set before the try so that closeItem in the catch sees an open object and can release
		// the partly built cursor before the exception is rethrown.
		closed = false;
		try {
			DBFTable2 table = DBFTable2.openTable(mode, file, index_mode, config);
			// The cursor must be attached to the statement before initialize, because getCursor
			// and openHandle both reach the table through the statement.
			statement.attach(table);
			initialize(this, table, limit, index_mode, mode, config, dependencies, assessment_level, default_fields);
		} catch (SQLException e) {
			QueryExecutor.closeItem(this, -1);
			throw e;
		}
	}

	protected DbfTable(CursorResultSet parent_table, String table_name, int index_mode, int mode, DataConfiguration config, int limit, String[] file_extensions, short default_assessment_level, boolean default_fields) throws SQLException {
		super(parent_table, table_name);
		closed = false;
		try {
			// This variant reuses the cursor already held by the parent result set, so nothing new
			// is opened or attached here.
			initialize(this, getCursor(), limit, index_mode, mode, config, file_extensions, default_assessment_level, default_fields);
		} catch (SQLException e) {
			QueryExecutor.closeItem(this, -1);
			throw e;
		}
	}

	private static final void initialize(DbfTable result, DBFTable2 table, int limit, int index_mode, int mode, DataConfiguration config, String[] file_extensions, short default_assessment_level, boolean default_fields) throws SQLException {
		// The order matters: context and access mode are applied before the settings, and the
		// record handle is opened last with the row limit, once the visible field count is fixed.
		table.setContext(config);
		table.upgradeAccessMode(index_mode);
		table.applySettings(file_extensions, default_assessment_level, default_fields, config);
		// A statement with no owner releases the table's session handle here, so only owned
		// statements keep that session reference.
		if(result.statement.getOwner() == null && table.getSessionHandle() != null)
			result.statement.release(table.getSessionHandle());
		result.cachedColumns = new DbfColumn2[table.getVisibleFieldCount()];
		result.handle = table.openHandle(result.statement, limit);
	}

	protected DBFTable2 getCursor() throws SQLException {
		return (DBFTable2)statement.getSession();
	}

	public boolean isAtEnd() throws SQLException {
		// End of data is tested at the handle's current position, so the answer changes as seek
		// moves the handle.
		return getCursor().isRecordAtEnd(handle, handle.position);
	}

	protected void updateRecord(int update_type, ObjectArrayList new_column_values, ObjectArrayList existing_column_values, int column_count, boolean before) throws SQLException {
		getCursor().updateRecord(update_type, new_column_values, existing_column_values, column_count, before);
	}

	protected ObjectArrayList fetchRecord(int index_mode, boolean allow_remove, String where_clause) throws SQLException {
		return getCursor().readRecord(index_mode, allow_remove);
	}

// ******************* Drop/Alter Table *********************************************
	protected static int alterTable(DbfFileHandle handle, String[] file_extensions, short default_assessment_level, AlterSpec alter_spec, short null_values, int file_type, DataConfiguration config) throws SQLException {
		if(!handle.exists()) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to alter table ").append(handle).append(" because it doesn't exist.").toString(), 212992);
		}
		if(!handle.isFile()) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to alter table ").append(handle).append(" because it is a directory, not a file.").toString(), 212992);
		}

		DBFTable2 table = null;
		int count = 0;
		ColumnList files = null;
		try {
			// The table is opened with index mode 1 only long enough to alter it and, for a
			// rename, to list its files; the finally block closes it before any file on disk is
			// renamed or dropped.
			table = DBFTable2.openTable(file_type, handle, 1, config);
			table.setContext(config);
			count = table.alterTable(alter_spec, null_values, file_type, config);
			// Files are gathered only when the alter spec carries entry 83 and the alter reported
			// a non-negative count; a negative count skips collection and falls through to the
			// drop below.
			if(alter_spec.getEntry(83) != null && count >= 0) {
				files = new ObjectArrayList(5);
				files.add(handle);
				collectFiles(files, table, file_extensions, default_assessment_level, file_type, config);
			}
		} finally {
			if(table != null) {
				table.close(1, -1);
				table = null;
			}
		}
		if(count < 0) {
// Alter failed: drop the table and its associated files
			return dropTable(false, handle, file_extensions, default_assessment_level, file_type, config);
		} else if(files != null) {
// Table rename so update the associated file names
			ObjectArrayList rename_entry = (ObjectArrayList)alter_spec.getEntry(83);
			// The last element of the entry list is taken as the new base name.
			String new_name = (String)rename_entry.get(rename_entry.size() - 1);
			String table_name = handle.getName();
			// From here the result is the number of renamed files, not the count from the alter.
			count = 0;
			for(int i = 0; i < files.size(); i++) {
				DbfFileHandle index2 = (DbfFileHandle)files.get(i);
				// Only files whose name equals the table name, ignoring case, are renamed; the tag
				// is kept as the extension. For example, table "orders" renamed to "sales" turns a
				// file tagged "fpt" into "sales.fpt".
				if(index2.getName().equalsIgnoreCase(table_name)) {
					String file_name = new_name;
					if(index2.getTag() != null)
						file_name = new StringBuffer().append(file_name).append(".").append(index2.getTag()).toString();
					DbfFileHandle target = index2.getChild(file_name);
					index2.rename(target);
					count++;
				}
			}
		}
		return count;
	}

	protected static final int dropTable(boolean if_exists, DbfFileHandle file_handle, String[] file_extensions, short default_assessment_level, int file_type, DataConfiguration config) throws SQLException {
// Check the table file exists and is a file
		if(!file_handle.exists()) {
			// A missing file with if_exists set returns 0, but a directory always throws, whatever
			// the flag.
			if(if_exists)
				return 0;
			throw SQLState.SQLException(new StringBuffer().append("Failed to drop table ").append(file_handle).append(" because it doesn't exist.").toString(), 212992);
		}
		if(!file_handle.isFile()) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to drop table ").append(file_handle).append(" because it is a directory, not a file.").toString(), 212992);
		}

// Open the table and collect a list of all associated files.
		DBFTable2 table = null;
		ColumnList file_list = new ObjectArrayList(5);
		try {
			table = DBFTable2.openTable(file_type, file_handle, 1, config);
			table.setContext(config);
			// The table file goes first in the list, so the returned count includes it: a table
			// with no memo or index files returns 1.
			file_list.add(file_handle);
			collectFiles(file_list, table, file_extensions, default_assessment_level, file_type, config);
		} finally {
			if(table != null) {
				table.close(1, -1);
				table = null;
			}
		}
// Finally try to delete all the files
		for(int i = 0; i < file_list.size(); )
			((DbfFileHandle)file_list.get(i++)).delete();
		return file_list.size();
	}

	protected static final void loadFieldProperties(DbfColumn columns[], DbfFileHandle dbc_file, DbfFileHandle index, int file_type, DataConfiguration config) throws SQLException {
		if(dbc_file.isFile()) {
			DbfTable property_table = new DbfTable(dbc_file, 6, file_type, config, 1, null, (short)5, false);
			try {
				DbfColumn2 object_id_column = (DbfColumn2)property_table.getColumnByName("OBJECTID");
				DbfColumn2 parent_id_column = (DbfColumn2)property_table.getColumnByName("PARENTID");
				DbfColumn2 object_type_column = (DbfColumn2)property_table.getColumnByName("OBJECTTYPE");
				DbfColumn2 object_name_column = (DbfColumn2)property_table.getColumnByName("OBJECTNAME");
				DbfColumn2 property_column = (DbfColumn2)property_table.getColumnByName("PROPERTY");
				// PROPERTY is read in both passes, but the check below covers only the four id,
				// type and name columns.
				if(object_id_column != null && parent_id_column != null && object_type_column != null && object_name_column != null) {
					int table_id = -1;
					property_table.rewind();
					// First pass: find the Table row whose property value names this index, and
					// take its OBJECTID. Rows with a property value of 15 bytes or fewer are
					// skipped, and only the bytes after the first 15 are compared.
					while(property_table.seek(1)) {
						if(property_table.isAtEnd() || !"Table".equals(ValueConverter.asString(property_table.readValue(object_type_column, 32, config.encoding), config.encoding)))
							continue;
						byte table_property_value[] = ValueConverter.asBytes(property_table.readValue(property_column, 32, config.encoding), config.encoding);
						if(table_property_value == null || table_property_value.length <= 15)
							continue;
						String table_name = ValueConverter.asString(ByteArrays.subArray(table_property_value, 15, table_property_value.length - 15, (byte)0), config.encoding);
						// Stored names use backslash separators; on systems whose separator is '/'
						// they are converted before the path is resolved and compared.
						if(File.separatorChar == '/')
							table_name = CharsetCodec.replace(table_name, "\\", "/");
						if(index.getBaseName().equalsIgnoreCase(table_name) || table_name.toLowerCase().endsWith(index.getBaseName().toLowerCase()) && index.getPath().equals(dbc_file.resolve(table_name, index.getTag()).getPath())) {
							table_id = ValueConverter.asInt(property_table.readValue(object_id_column, 32, config.encoding), config.encoding);
							break;
						}
					}
					// Second pass: Field rows whose PARENTID equals the table id are applied to
					// columns in row order, so the third matching row updates columns[2].
					if(table_id > 0) {
						int column_number = 0;
						property_table.rewind();
						while(property_table.seek(1)) {
							if(property_table.isAtEnd() || !"Field".equals(ValueConverter.asString(property_table.readValue(object_type_column, 32, config.encoding), config.encoding)) || table_id != ValueConverter.asInt(property_table.readValue(parent_id_column, 32, config.encoding), config.encoding))
								continue;
							byte attr[] = ValueConverter.asBytes(property_table.readValue(object_name_column, 32, config.encoding), config.encoding);
							// auxBytes holds the container's name for a field only when it differs
							// from the column's own text bytes; otherwise it is cleared to null.
							if(ArrayUtils.equals(attr, columns[column_number].textBytes))
								columns[column_number].auxBytes = null;
							else
								columns[column_number].auxBytes = attr;
							// The scan stops once every column has been assigned, so extra Field
							// rows are ignored.
							if(++column_number >= columns.length)
								break;
						}
					}
				}
			} finally {
				QueryExecutor.closeItem(property_table, -1);
			}
		}
	}

	/**
	 * Returns null when the container file is missing or no Table row matches the name.
	 */
	protected static final String readTableProperty(DbfFileHandle file_name, String name, int file_type, DataConfiguration config) throws SQLException {
		if(file_name.isFile()) {
			DbfTable property_table = new DbfTable(file_name, 6, file_type, config, 1, null, (short)5, false);
			try {
				DbfColumn2 object_type_column = (DbfColumn2)property_table.getColumnByName("OBJECTTYPE");
				DbfColumn2 object_name_column = (DbfColumn2)property_table.getColumnByName("OBJECTNAME");
				DbfColumn2 property_column = (DbfColumn2)property_table.getColumnByName("PROPERTY");
				if(object_type_column != null && object_name_column != null && property_column != null) {
					property_table.rewind();
					while(property_table.seek(1)) {
						if(property_table.isAtEnd() || !"Table".equals(ValueConverter.asString(property_table.readValue(object_type_column, 32, config.encoding), config.encoding)))
							continue;
						String table_name = ValueConverter.asString(property_table.readValue(object_name_column, 32, config.encoding), config.encoding);
						if(name.equalsIgnoreCase(table_name)) {
							byte table_property_value[] = ValueConverter.asBytes(property_table.readValue(property_column, 32, config.encoding), config.encoding);
							// This check requires more than 16 bytes, one more than
							// loadFieldProperties does, before the bytes after the first 15 are
							// returned.
							if(table_property_value == null || table_property_value.length <= 16)
								continue;
							table_name = ValueConverter.asString(ByteArrays.subArray(table_property_value, 15, table_property_value.length - 15, (byte)0), config.encoding);
							return table_name;
						}
					}
				}
			} finally {
				QueryExecutor.closeItem(property_table, -1);
			}
		}
		return null;
	}

	private static void collectFiles(ColumnList file_list, DBFTable2 table, String[] file_extensions, short default_assessment_level, int file_type, DataConfiguration config) throws SQLException {
		if(table.hasMemoFile()) {
			DbfFileHandle memo_file = MemoFile.openMemoFile(table, table.getMemoVersion());
			// An empty memo file is left out of the list, so drop does not delete it and rename
			// does not move it.
			if(memo_file.getSize() != 0)	// add to the list if the memo file has data
				file_list.add(memo_file);
		}
		// The default index file is always included on this path.
		collectIndexFiles(file_list, table, file_extensions, default_assessment_level, file_type, config, true);
	}

	private static boolean isPlainFileName(String name) {
		// Accepts only a bare name with no separators, not "." or "..", and unchanged by
		// File.getName; "cust.ndx" passes, while "sub/cust.ndx" and ".." do not.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
	}

	private static final DbfFileHandle getIndicesTable(DbfFileHandle table_file) throws SQLException {
		// INDICES is preferred; the ids child is returned even when it is not a file, so callers
		// must test isFile themselves.
		DbfFileHandle file = table_file.child(INDICES_NAME);
		if(file.isFile())
			return file;
		file = table_file.child(IDS_NAME);
		return file;
	}

	protected static final void collectIndexFiles(ColumnList file_list, DBFTable2 table, String[] file_extensions, short default_assessment_level, int file_type, DataConfiguration config, boolean include_default_file) throws SQLException {
// Find and collect all the index files
		if(table.getDbcMode() == 2) {	// and collect the dcx file
			DbfFileHandle file = table.getHandle().child("dcx");
			if(file.isFile() && !file_list.contains(file))
				file_list.add(file);
			return;
		}
		DbfFileHandle index_file = DBFIndex.findDefaultIndexFile(table.getHandle());
		DbfFileHandle indices_file = getIndicesTable(table.getHandle());
		if(indices_file.isFile()) {
// Collect the index files listed in the indices table
			DbfTable indices_table = new DbfTable(indices_file, 6, file_type, config, 1, file_extensions, default_assessment_level, false);
			try {
			DbfColumn2 file_list_column = (DbfColumn2)indices_table.getColumnByName(INDEX_FILES_COLUMN);
			if(file_list_column != null && Converter.hasValue(file_list_column.getSpec())) {
				indices_table.rewind();
				while(indices_table.seek(1)) {
					if(!indices_table.isAtEnd()) {
						String name = ValueConverter.asString(indices_table.readValue(file_list_column, 32, config.encoding), config.encoding);
						// Only non-empty plain names are accepted, so a listed entry cannot point
						// outside the indices table's directory, and a file already in the list is
						// not added twice.
						if(name != null && name.length() != 0 && isPlainFileName(name)) {
							DbfFileHandle listed_file = indices_file.getChild(name);
							if(listed_file.isFile() && !file_list.contains(listed_file))
								file_list.add(listed_file);
						}
					}
				}
			}
			} finally {
				QueryExecutor.closeItem(indices_table, -1);
			}
			// A writable DataFile indices table has its dependents gathered and is then deleted
			// during collection itself, even when the caller is only renaming the table.
			if(indices_file instanceof DataFile && indices_file.isFile() && indices_file.canWrite()) {
				BaseStatement.collectDependents(file_list, index_file, file_type, table.getSessionHandle());
				indices_file.delete();
			}
		}
		// The dependent count decides below whether the separate index-file search is needed.
		int index_file_count = BaseStatement.countDependents(file_list, index_file, file_type, table.getSessionHandle());
		if(include_default_file && index_file.isFile())
			file_list.add(index_file);
// Collect the numbered companion files (name1 .. name9)
		if(default_assessment_level != 5) {
			for(int i = 1; i < 10; i++) {
				// Numbered companions are probed in order and the search stops at the first gap;
				// with cust1 and cust2 present and cust3 missing, only two are added. Level 5
				// skips this search.
				DbfFileHandle numbered_file = table.getHandle().resolve(new StringBuffer().append(table.getTableName()).append(i).toString(), file_extensions[default_assessment_level]);
				if(!numbered_file.isFile())
					break;
				if(!file_list.contains(numbered_file))
					file_list.add(numbered_file);
			}
		}
		// When dependents were found and the table has no null flags, the list is complete and no
		// further index search is made.
		if(index_file_count != 0 && !table.hasNullFlags())
			return;
		DbfFileHandle found_file = DBFIndex.findIndexFile(index_file, table.hasNullFlags(), file_extensions, file_type);
		if(found_file == null)
			return;
		String found_file_name = found_file.getBaseName();
		for(int k = 0; k < file_list.size(); k++) {
			DbfFileHandle handle = (DbfFileHandle)file_list.get(k);
			// A matching entry already in the list is removed, so the found file is appended once
			// at the end rather than appearing twice.
			if(found_file_name.equalsIgnoreCase(handle.getBaseName()) && found_file.getPath().equals(handle.getPath())) {
				file_list.remove(k);
				// A writable DataFile default index is deleted here, and its dependents are
				// gathered again if the list is still non-empty.
				if(index_file instanceof DataFile && index_file.isFile() && index_file.canWrite()) {
					index_file.delete();
					if(file_list.size() > 0)
						BaseStatement.collectDependents(file_list, index_file, file_type, table.getSessionHandle());
				}
				break;
			}
		}
		file_list.add(found_file);
	}

	@Override
	protected Object getColumnValue(String key) throws SQLException {
		// Column values are looked up by name on the underlying cursor instead of through the
		// cached column array.
		return getCursor().getColumnByNameValue(key);
	}
}
