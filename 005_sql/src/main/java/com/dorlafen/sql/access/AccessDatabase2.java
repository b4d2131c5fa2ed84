/*
 * Manages one opened database file for the SQL layer: opening it through a shared cache, loading
 * its catalog, joining its lock file so several processes can share the file, and rewriting
 * table-definition bytes for DDL. Callers get instances from open, which reuses a cached instance
 * per file and type and checks the password. The constructor loads the main file and, unless the
 * open flags equal 4096, also opens the lock file and claims a user slot. Index and column DDL
 * rebuild a table's definition block by block, write it back through QueryState, save and reload
 * the table, then update system tables such as MSysObjects over an internal auxiliary connection.
 * Stored queries are turned back into SQL text from their query-row metadata, and relationship and
 * multi-value column data are read and written over the same kind of auxiliary connection.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.UnicodeUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ListHolder;
import com.dorlafen.global.TimeUtil;
import com.dorlafen.global.TextBuilder;
import com.dorlafen.global.TreeWalker;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ByteSink;
import com.dorlafen.global.StringUtil;
import com.dorlafen.b.BaseDatabase;
import com.dorlafen.b.ObjectCache;
import com.dorlafen.b.DbFile;
import com.dorlafen.b.DatabaseFile;
import com.dorlafen.b.LockHandle;
import com.dorlafen.b.ConnectionInfo;
import com.dorlafen.b.DatabaseFactory;
import com.dorlafen.sql.MetaTable;
import com.dorlafen.sql.ProcedureInfo;
import com.dorlafen.sql.IndexCache;
import com.dorlafen.sql.RelationshipDef;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.DbObject;
import com.dorlafen.sql.ColumnSpec;
import com.dorlafen.sql.common.ObjectName;
import com.dorlafen.a.StringSplitter;
import com.dorlafen.d.IndexColumn;
import com.dorlafen.d.ExpressionNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The state value moves 1 → 2 → 3 in initialize and 4 → 1 in releaseLocks. Most methods read
 * catalog and dbConnection, so they need a completed load.
 */
class AccessDatabase2 extends BaseDatabase
{
	/**
	 * Open flags passed to DatabaseFactory for both files. load skips the lock file entirely when
	 * this equals 4096.
	 */
	private int openFlags;
	/**
	 * Timeout in milliseconds, copied from the connection info and used for every lock taken on
	 * the lock file after opening.
	 */
	private int lockTimeout;

	/**
	 * Shared by all instances. open acquires instances from it by a key built from the workspace
	 * key and the database type.
	 */
	private static transient ObjectCache instanceCache = new ObjectCache(new GrowableList());

	/**
	 * Set in the constructor before initialize, because load opens this file and initLockFile
	 * derives the lock file name from it. releaseLocks sets it to null.
	 */
	protected DbFile workspace = null; // 基准文件或者文件夹

	/**
	 * Opened in load and read by every page, header and catalog operation. getConnection refuses
	 * to return it once it is null.
	 */
	private DatabaseFile dbConnection = null; // 数据库主文件

	/**
	 * Parsed header and system tables of the main file, built in load. The version, buffer,
	 * pageSize and parent ids used throughout this class come from here.
	 */
	protected AccessDatabase catalog;

	// 1: closed, 2: loading, 3: open, 4: closing
	private int state = 1;

	/**
	 * Path of the lock file beside the workspace, kept so releaseLocks can delete it.
	 */
	private DbFile lockDb = null;

	/**
	 * Null when no lock file was opened (open flags 4096 or a failed load); every locking method
	 * then returns without locking.
	 */
	protected DatabaseFile lockFile = null;

	/**
	 * Slot number from 1 to MAX_USERS, claimed in acquireUserLock. It selects this user's byte
	 * within each lock range and this user's 2-byte commit tag.
	 */
	private int userSlot;

	/**
	 * One-byte lock at USER_LOCK_BASE + userSlot, taken in acquireUserLock to mark the slot as
	 * used.
	 */
	private LockHandle userLock;

	/**
	 * Time of the last header check in refreshHeader, compared against refreshIntervalMs.
	 */
	private long lastRefresh = 0;

	/**
	 * Start of the per-user lock bytes: slot i occupies byte USER_LOCK_BASE + i, for i from 1 to
	 * MAX_USERS.
	 */
	private final static int USER_LOCK_BASE = 0x10000000;

	/**
	 * Number of user slots, and the length of the user and commit ranges tested in initLockFile.
	 */
	private final static int MAX_USERS = 255;

	/**
	 * Start of the commit range. initLockFile tests it to decide whether this process is the first
	 * user; a later process keeps one byte of it for its slot.
	 */
	private final static int COMMIT_LOCK = 0x10000100;

	/**
	 * Base of the one-byte locks, one per slot, that serialize reading and writing commit tags in
	 * refreshHeader and setCommitTag.
	 */
	private final static int COMMIT_TAG_LOCK = 0x10000500;

	/**
	 * This base and the row, index and page bases below are each added to toByteOffset of a page
	 * number, so every page gets its own region inside each range.
	 */
	private final static int TABLE_LOCK_BASE = 0x40000000;

	private final static int ROW_LOCK_BASE = 0x50000000;

	private final static int INDEX_LOCK_BASE = 0x60000000;

	/**
	 * lockPage locks a region that starts one byte past the page's offset in this range and is 256
	 * + userSlot bytes long.
	 */
	private final static int PAGE_LOCK_BASE = 0x20000000;

	/**
	 * Starts true, so the first initLockFile call tests whether the commit range is free. After
	 * that it records whether this process was the first user of the lock file.
	 */
	private boolean ownsLock = true;

	/**
	 * Held only by processes that were not first. It covers one byte of the commit range for this
	 * slot.
	 */
	private LockHandle bootLock;

	/**
	 * Minimum milliseconds between header checks in refreshHeader. load can override it from the
	 * refreshInterval property, which is given in seconds.
	 */
	private int refreshIntervalMs = 60000;

	protected String getDatabaseKind() {
		return "database";
	}

	/**
	 * Returns the static cache shared by every instance, not a per-instance one.
	 */
	protected ObjectCache getInstanceCache()
	{
		return instanceCache;
	}

	/**
	 * Empties the shared cache for every database, not just for this one.
	 */
	protected static final void clearInstanceCache()
	{
		instanceCache.clear();
	}

	/**
	 * Returns the cached database for this workspace and type, creating it through the cache if
	 * needed, and then checks the password.
	 */
	protected static final AccessDatabase2 open(int databaseType, DbFile workspace, int flags, ConnectionInfo connInfo)
			throws SQLException
			{
		// Appending the type as a char keeps the same file opened with different types in separate
		// cache entries; for example, type 1 appends the character with code 1.
		String databaseKey = workspace.getKey() + (char)databaseType;

		// Open it through the instance cache.
		Object object = instanceCache.acquire(databaseKey, databaseType, workspace, flags, connInfo);

		// A null from the cache means the wait for the instance went past connInfo.timeout.
		if (object == null)
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + connInfo.timeout + " msecs to open a "
					+ "database of " + workspace.getPath() + ".", 721152);

		// Check the password
		AccessDatabase2 accessDatabase = (AccessDatabase2)object;
		String password = accessDatabase.catalog.getPassword(connInfo.charset);
		// A null catalog password means none is set, and any supplied password passes. Otherwise
		// the password must match exactly.
		if (password != null && !password.equals(connInfo.password))
			throw SQLState.SQLException("The password is error!", 163840);

		return (AccessDatabase2)object;
			}

	/**
	 * <p>
	 * Sole constructor.
	 * </p>
	 */
	protected AccessDatabase2(String userName, DbFile workspace, int access, int flags, ConnectionInfo connInfo)
			throws SQLException
			{
		super(userName, workspace.getPath(), access, connInfo.timeout, connInfo.mode);
		this.openFlags = flags;
		this.lockTimeout = connInfo.timeout;
		this.workspace = workspace;
		// initialize runs last because load reads workspace and openFlags, which are set above.
		this.initialize(access, connInfo);
			}

	public void close() throws SQLException
	{
		// Releases the files and locks first, then drops the catalog reference.
		releaseLocks();
		catalog = null;
	}

	/**
	 * Closes the main file and then the lock file, ignoring close errors. State is 4 (closing)
	 * while this runs and always ends as 1 (closed). workspace and both file fields are null
	 * afterwards, even if a close fails.
	 */
	private synchronized void releaseLocks() throws SQLException
	{
		try {
			state = 4;

			workspace = null;

			// Close the connection to the database file.
			try {
				if (dbConnection != null) dbConnection.close();
			} catch (SQLException e) {
				//IGNORE ERROR
			} finally {
				dbConnection = null;
			}

			// Close the connection to the lock file, deleting it when no other user holds a lock.
			try {
				// The lock file is deleted only when hasFreeUserLock reports no other slot locked.
				// The last user therefore removes it, and earlier users leave it for the rest.
				if (lockFile != null) {
					if (!hasFreeUserLock()) {
						lockFile.close();
						lockDb.delete();
					} else
						lockFile.close();
				}
			} catch (SQLException e) {
				//IGNORE ERROR
			} finally {
				lockFile = null;
			}
		} finally {
			state = 1;
		}

	}

	/**
	 * Initializes the database,loading the file contents.
	 * 
	 * @throws SQLException If there is an error loading the database.
	 */
	protected synchronized void initialize(int access, ConnectionInfo connInfo) throws SQLException
	{
		// Loads at most once. A caller that finds state 1 marks it 2, loads and marks it 3. A
		// caller that finds any other state sleeps in 20 ms steps until state 3, or throws once
		// the total passes connInfo.timeout. With a timeout of 100, the sixth sleep brings the
		// total to 120 and throws. An interrupted sleep does not add to the total.
		ensureOpen();

		// Loading a database needs to be synchronized to avoid concurrently loading the database more than once.
		int totalSleepTime = 0;
		while (state != 3) {
			if (state == 1) {
				state = 2;
				load(access, connInfo);
				state = 3;
				break;
			}

			try {
				Thread.sleep(20);
				totalSleepTime += 20;
			} catch (InterruptedException e) {}

			if (totalSleepTime > connInfo.timeout) throw SQLState.SQLException(
					"Timeout Interrupted Exception: beyond " + connInfo.timeout + " msecs to initialize a " + "database of "
							+ getName() + ".", 721152);
		}
	}

	/**
	 * Asks the main file whether a page number is allocated, after ensureOpen.
	 */
	protected synchronized boolean isPageUsed(int page) throws SQLException
	{
		ensureOpen();
		return dbConnection.isPageAllocated(page);
	}

	/**
	 * Returns the lock offset of a page.
	 * 
	 * @param page
	 * @return
	 */
	private int toByteOffset(int page)
	{
		// Every version takes the default branch: page times 512. Page 3 therefore maps to offset
		// 1536 within a lock range.
		switch (catalog.version) {
		default:
			return page << 9;
		}
	}

	/**
	 * Increments this slot's 2-byte commit tag in the catalog header buffer and writes the same
	 * two bytes to the main file, while holding the slot's COMMIT_TAG_LOCK byte. Slot 2 uses
	 * offset getCommitOffset() + 4. Does nothing without a lock file. Any lock, read or write
	 * failure is rethrown as one generic SQLException.
	 */
	protected void setCommitTag() throws SQLException
	{
		if (lockFile == null) return;

		LockHandle lh = null;
		try {
			switch (catalog.version) {
			default:
				lh = lockFile.lock(null, COMMIT_TAG_LOCK + userSlot, 1, false, lockTimeout);
				// save current commit tag in the database header and on disk.
				int offset = getCommitOffset() + userSlot * 2;
				int nextTag = ByteCodec.readInt(catalog.buffer, offset, 2) + 1;
				// Tags wrap from 65535 to 256 rather than to 0. So 65535 + 1 = 65536 becomes 256,
				// and values below 256 are not used again after the first wrap.
				if (nextTag == 65536)
					nextTag = 256; // reset the initial tag
				ByteCodec.writeInt(nextTag, catalog.buffer, offset, 2);
				// The bytes go to the same offset in the file as in the buffer, so the on-disk
				// header matches the in-memory copy that refreshHeader compares against.
				dbConnection.write(offset, catalog.buffer, offset, 2);
			}
		} catch (SQLException e) {
			throw SQLState.SQLException("Failed to set commit tag", 721152);
		} finally {
			LockHandle.release(lh);
		}
	}

	/**
	 * Locks 256 + userSlot bytes starting one byte past the page's offset in the page range. For
	 * page 2 and slot 3 that is 259 bytes from PAGE_LOCK_BASE + 1025. Returns null without a lock
	 * file; otherwise the handle is returned for the caller to release.
	 */
	protected LockHandle lockPage(TableAccess table, int page, boolean singleLock) throws SQLException
	{
		if (lockFile == null) return null;
		try {
			return lockFile.lock(table, PAGE_LOCK_BASE + (toByteOffset(page)) + 1,
					256 + userSlot, singleLock, lockTimeout);
		} catch (SQLException e) {
			throw SQLState.SQLException("Failed to lock page " + page, 721152);
		}
	}

	/**
	 * Refreshes the header first (forced when refresh is true), then takes three locks keyed on
	 * the table's definition page. They are this slot's byte in the table range, a region of 256 +
	 * userSlot bytes in the index range, and this slot's byte in the row range. Returns null
	 * without a lock file.
	 */
	protected LockHandle[] lockTable(TableAccess table, boolean refresh) throws SQLException
	{
		if (lockFile == null) return null;
		refreshHeader(refresh);
		LockHandle lockHandle[] = new LockHandle[3];

		try {
			int foffset = toByteOffset(table.resolveState().pageNo);
			// lock the table's data page with exclusively singleLock
			lockHandle[0] = lockFile.lock(table, TABLE_LOCK_BASE + (foffset) + userSlot, 1, false, lockTimeout);

			// exclusively lock the index pages
			lockHandle[1] = lockFile.lock(table, INDEX_LOCK_BASE + (foffset) + 1, 256 + userSlot,
					false, lockTimeout);

			// lock the table's row block with exclusively singleLock
			lockHandle[2] = lockFile.lock(table, ROW_LOCK_BASE + (foffset) + userSlot, 1, false, lockTimeout);

			// release the index lock after locking the table data
			LockHandle.release(lockHandle[1]);
			lockHandle[1] = null;
		} catch (SQLException e) {
			// On any failure, the locks already taken are released before the generic error is
			// thrown, so a partial set is never returned.
			unlockPages(lockHandle);
			throw SQLState.SQLException("Failed to lock table " + table.getTableName(), 721152);
		}

		return lockHandle;
	}

	protected void unlockPages(LockHandle locks[])
	{
		// Accepts a null array. Each non-null handle is released, release errors are ignored, and
		// the entry is nulled, so a second call on the same array does nothing.
		if (locks == null) return;
		for (int i = 0; i < locks.length; i++) {
			if (locks[i] == null) continue;
			try {
				LockHandle.release(locks[i]);
			} catch (SQLException e) {}
			locks[i] = null;
		}
	}

	private void initLockFile(ConnectionInfo connInfo) throws SQLException
	{
		// The extension is laccdb for catalog versions 2 and 3 and ldb for all other versions. The
		// lock file is opened with the same open flags as the main file.
		lockDb = workspace.withExtension((catalog.version != 2)
				&& (catalog.version != 3) ? "ldb" : "laccdb");

		lockFile = DatabaseFactory.open(lockDb, 3, openFlags, connInfo, 4096);

		// Find out whether this process is the first one using the file.
		if (ownsLock) {
			// On the first call ownsLock starts true, so this process counts as first only when no
			// byte of the commit range is locked.
			ownsLock = !lockFile.isLocked(COMMIT_LOCK, MAX_USERS, false);
		} else {
			// Reached only when ownsLock was already false. It then becomes true when any byte of
			// the user range is locked.
			ownsLock = lockFile.isLocked(USER_LOCK_BASE + 1, MAX_USERS, false);
		}

		// acquire user lock
		acquireUserLock();

		// A first process locks and at once releases the whole user range, ignoring failure. Any
		// other process instead keeps the byte at COMMIT_LOCK + userSlot - 1 in bootLock.
		if (ownsLock) {
			try {
				LockHandle.release(lockFile.lock(null, USER_LOCK_BASE + 1, MAX_USERS, false, connInfo.timeout));
			} catch (SQLException e) {}
		} else {
			// not the first process, keep a lock on the commit range of this user slot.
			bootLock = lockFile.lock(null, COMMIT_LOCK + userSlot - 1, 1, false, connInfo.timeout);
		}

	}

	/**
	 * Scans slots 1 to MAX_USERS once, in order, and takes the first one whose byte is not locked.
	 * A busy slot costs a 20 ms sleep before the scan moves to the next slot. A lock that fails on
	 * a slot that looked free also moves on. Throws when no slot is obtained.
	 */
	private void acquireUserLock() throws SQLException
	{
		// Look for a free 1 byte region in the user lock range.
		for (int i = 1; i <= MAX_USERS; i++) {
			if (!(lockFile.isLocked(USER_LOCK_BASE + i, 1, false))) {
				try {
					// Lock the free one with a single byte lock.
					userLock = lockFile.lock(null, USER_LOCK_BASE + i, 1, false, lockTimeout);
					// we've got a hit, stop looking
					userSlot = i;

					// Write the name of this connection into the lock File
					byte lockInfo[] = new byte[64];
					// Writes a 64-byte space-filled record for the slot at (slot - 1) * 64 in the
					// lock file; slot 3 writes bytes 128 to 191. The two name strings go at byte 0
					// and at byte 32, half the record length.
					for (int j = 0; j < lockInfo.length; j++)
						lockInfo[j] = (byte)' ';
					byte fn[] = "VendorAccessServer".getBytes();
					ArrayUtils.copyInto(fn, lockInfo, 0);
					fn = "VendorAccessClient".getBytes();
					ArrayUtils.copyInto(fn, lockInfo, lockInfo.length / 2);
					lockFile.writeBlock((userSlot - 1) * 64, lockInfo);
					return;
				} catch (SQLException e) {}
				// else someone else grabbed the 1 byte - lets try again
			} else {
				try {
					// We failed to lock the region - someone else has it.
					// Wait for 20 ms and try again
					Thread.sleep(20);
				} catch (InterruptedException ie) {}
			}
		}

		throw SQLState.SQLException("Failed to get a user lock.", 721152);
	}

	private boolean hasFreeUserLock() throws SQLException
	{
		// Returns true when a byte belonging to another slot is locked. It first checks userSlot
		// bytes from USER_LOCK_BASE, then slots userSlot + 1 to MAX_USERS. For slot 5 that covers
		// bytes 0 to 4 and then 6 to 255 past the base. The second check is skipped for the last
		// slot.
		boolean hasFree = lockFile.isLocked(USER_LOCK_BASE, userSlot, false);

		if (!hasFree && userSlot < MAX_USERS) {
			hasFree = lockFile.isLocked(USER_LOCK_BASE + userSlot + 1, MAX_USERS - userSlot, false);
		}

		return hasFree;
	}

	private int getCommitOffset()
	{
		// Header offset of the commit-tag area: 0x600 for version 0 and 0xe00 for every other
		// version. Each slot's tag lies two bytes further per slot number.
		switch (catalog.version) {
		case 0:
			return 0x600;
		default:
			return 0xe00;
		}
	}

	/**
	 * Checks the header at most once per refreshIntervalMs unless force is true, and returns true
	 * only when the header was reloaded. While holding this slot's commit-tag lock, it reads 512
	 * bytes at the commit offset from the file. It reloads the catalog header when they differ
	 * from the in-memory buffer. Without a lock file it returns false.
	 */
	protected boolean refreshHeader(boolean force) throws SQLException
	{
		if (lockFile == null) return false;

		long now = TimeUtil.now(10);
		if ((now - lastRefresh > refreshIntervalMs) || force) {
			// lastRefresh is updated before the read, so a failed read still delays the next check
			// by a full interval.
			lastRefresh = now;

			LockHandle lh = null;
			try {
				// Lock one byte to synchronize with other processes writing the commit tag.
				lh = lockFile.lock(null, COMMIT_TAG_LOCK + userSlot, 1, false, lockTimeout);

				int off = getCommitOffset();
				byte[] temp = new byte[512];
				dbConnection.read(off, temp);

				if (ArrayUtils.compare(catalog.buffer, off, temp) != 0) {
					catalog.reloadHeader(dbConnection);
					return true;
				}
			} finally {
				LockHandle.release(lh);
			}
		}

		return false;

	}

	/**
	 * Loads the database file contents.
	 * 
	 * @throws SQLException If there is an error loading the database.
	 */
	private void load(int access, ConnectionInfo connInfo) throws SQLException
	{
		// Opens the main file, builds and loads the catalog, and then, unless openFlags is 4096,
		// opens the lock file and reads refreshInterval. On failure both files are closed and
		// nulled, and the error is chained into a new exception that names the database.
		try {
			dbConnection = DatabaseFactory.open(workspace, access, openFlags, connInfo, 4096);
			// The catalog is writable unless the connection is read-only.
			catalog = new AccessDatabase(this, connInfo.charset, !connInfo.isReadOnly());
			catalog.load(dbConnection);

			if (openFlags != 4096) {
				initLockFile(connInfo);

				if (connInfo.properties != null) {
					String rInterval = connInfo.properties.getProperty("refreshInterval");

					if (rInterval != null) {
						// refreshInterval is read in seconds. Zero or a negative value becomes 0,
						// so the header is checked whenever the clock has moved since the last
						// check. Larger values are capped at 3600 and converted to milliseconds:
						// 90 becomes 90000 and 7200 becomes 3600000. A non-integer value throws
						// NumberFormatException from parseInt.
						this.refreshIntervalMs = Integer.parseInt(rInterval);

						if (refreshIntervalMs <= 0) {
							refreshIntervalMs = 0;
						} else {
							// Max value for refresh interval is 1 hour
							if (refreshIntervalMs > 3600) {
								refreshIntervalMs = 3600;
							}
							refreshIntervalMs = refreshIntervalMs * 1000;
						}
					}
				}
			}

		} catch (SQLException e) {
			try {
				if (lockFile != null) lockFile.close();
			} catch (SQLException e2) {}
			lockFile = null;
			try {
				if (dbConnection != null) dbConnection.close();
			} catch (SQLException e2) {}
			dbConnection = null;
			throw SQLState.setNextException(
					"Failed to load database " + getName() + ":" + e.getMessage(), e);
		}
	}

	protected DatabaseFile getConnection() throws SQLException
	{
		// Both the base class handle and the main file must still be open. Methods that call this
		// instead of reading dbConnection directly get a clear error after close.
		if (openHandle == null || dbConnection == null)
			throw SQLState.SQLException("Failed to access database " + getName() + " for it has been closed.",
					393216);
		return dbConnection;
	}

	protected TableDef[] findTables(String pattern[], String id) throws SQLException
	{
		return catalog.findTables(pattern, id, false);
	}

	protected final TableDef getTable(String tableName, String id, boolean onlyTable) throws SQLException
	{
		// Never returns null: an unknown name throws, so a successful return always carries a
		// definition.
		TableDef tableDef = catalog.findTable(tableName, id, onlyTable);
		if (tableDef == null)
			throw SQLState.SQLException("Failed to find table " + tableName + " in database " + getName(),
					212992);

		return tableDef;
	}

	/**
	 * Loads a logical table in the database.
	 * 
	 * @param tableDef The table definition.
	 * @param refresh Whether to reload the table.
	 * @param connInfo The connection information.
	 * @return The <CODE>QueryState</CODE> instance.
	 * @throws SQLException If an exception happened reading the information.
	 */
	protected final QueryState loadTable(TableDef tableDef, boolean refresh, ConnectionInfo connInfo)
			throws SQLException
			{
		// Loads the table through the catalog, or reloads it when refresh is true.
		QueryState jta = catalog.loadTable(tableDef, refresh, dbConnection, connInfo.charset);

		// When complexPending is set, it is cleared first. Then every column that is append-only
		// or of SQL type 1118 gets its complex info loaded, and its position is recorded. Complex
		// columns at positions 1 and 3 make complexColumns [1, 3].
		if (jta.complexPending) {
			jta.complexPending = false;
			IntList count = new IntList();
			for (int i = 0; i < jta.columns.length; i++) {
				ColumnDefinition col = jta.columns[i];
				if (col.appendOnly || col.getSqlType() == 1118) {
					loadComplexInfo(tableDef, col, this, connInfo);
					count.add(i);
				}
			}
			jta.complexColumns = count.toArray();
		}

		return jta;
			}

	/**
	 * Validates index definitions before they are written. Returns -1 as soon as an index name
	 * already exists and ifNotExists is set, which also skips the remaining definitions; returns 0
	 * when all pass. It rejects an existing name, a type-4 index when the table already has a
	 * primary key, and columns the table lacks.
	 */
	protected int checkIndexes(boolean ifNotExists, ObjectName name, QueryState jta, ColumnDef cd[],
			ConnectionInfo connInfo) throws SQLException
			{
		for (int i = 0; i < cd.length; i++) {
			ColumnDef c = cd[i];

			if (jta.indexSet != null && jta.indexSet.contains(c.getName(connInfo.charset), connInfo.charset)) {
				if (ifNotExists) return -1;
				throw SQLState.SQLException("Failed to create index in " + cd[0].getName(connInfo.charset)
						+ " because it exists.", 274193);
			}

			if (c.type == 4 && jta.indexSet != null && jta.indexSet.hasPrimaryKey()) {
				throw SQLState.SQLException("Failed to create the primary key index,because it have exists.",
						274193);
			}

			Object[] columnList = (cd[i].columns instanceof Object[]) ? (Object[])cd[i].columns
					: new Object[] { cd[i].columns };

					// columns may be a single IndexColumn, an array of them, an Object array
					// holding them, or an expression tree. Tree leaves are collected by following
					// left and right children until no node remains.
					IndexColumn[] columnExpression = null;
					if (c.columns instanceof IndexColumn) {
						columnExpression = new IndexColumn[] { (IndexColumn)c.columns };
					} else if (c.columns instanceof IndexColumn[]) {
						columnExpression = (IndexColumn[])c.columns;
					} else if (c.columns instanceof Object[]) {
						Object[] array = (Object[])c.columns;
						columnExpression = new IndexColumn[array.length];
						for (int j = 0; j < array.length; j++) {
							columnExpression[j] = (IndexColumn)array[j];
						}
					} else {
						// Collect the columns of the expression tree.
						ObjectArrayList ci = new ObjectArrayList();
						TreeWalker tw = new TreeWalker();
						tw.push(c.columns);
						while (!tw.isEmpty()) {
							Object item = tw.pop();
							if (item instanceof IndexColumn) {
								ci.add(item);
							} else {
								ExpressionNode en = (ExpressionNode)item;
								if (en.left != null) tw.push(en.left);
								if (en.right != null) tw.push(en.right);
							}
						}
						columnExpression = new IndexColumn[ci.size()];
						for (int j = 0; j < ci.size(); j++) {
							columnExpression[j] = (IndexColumn)ci.get(j);
						}
					}

					String cond = "";
					String allField = "";
					for (int j = 0; j < columnExpression.length; j++) {
						IndexColumn ez = columnExpression[j];
						ColumnDefinition col = jta.findColumn(ez.getName(), connInfo.charset);
						if (col == null)
							throw SQLState.SQLException("Failed to create index in " + cd[0].getName(connInfo.charset)
									+ " on unknown Column " + ez.getName(), 213249);

						// Builds both query fragments. For columns A and B, cond is "or A is null
						// or B is null " and allField is ",A,B". The leading "or" and the leading
						// comma are cut off below by substring(2) and substring(1).
						cond = cond + "or " + ez.getName() + " is null ";
						allField = allField + "," + ez.getName();
					}

					Connection connection = newConnection(connInfo, true);
					Statement stmt = connection.createStatement();
					ResultSet rs = null;
					try {
						// Type 4 fails when any indexed column holds NULL. Types 4 and 2 fail when
						// any combination of indexed values occurs more than once. The queries run
						// over a fresh auxiliary connection, which the finally block closes
						// together with the statement and result set.
						if (c.type == 4) {
							rs = stmt.executeQuery(" select * from " + qualifyName(name.getCatalog(), name.getSchema(), name.getName())
									+ " where " + cond.substring(2));
							if (rs.next()) throw SQLState.SQLException(
									"Failed to create the primary key index,because the NULL data exists in this table on the primary key column .",
									139264);
						}

						if (c.type == 4 || c.type == 2) {
							rs = stmt.executeQuery(" select " + allField.substring(1) + ",count(*)  from "
									+ qualifyName(name.getCatalog(), name.getSchema(), name.getName()) + " group by " + allField.substring(1)
									+ " having count(*)>1 ");
							if (rs.next()) throw SQLState.SQLException(
									"Failed to create the unique or primary key index,because there have the repeat data exists in this table.",
									139264);
						}
					} finally {
						closeQuietly(rs, stmt, connection);
					}
		}
		return 0;
			}

	/**
	 * Adds the indexes in cd by rebuilding the table's whole definition. The current bytes are
	 * split into header, index-count block, column block with names, index definitions, index
	 * info, index names and trailer. Each new index is appended to the matching blocks, and the
	 * result is written back, saved and reloaded. Afterwards the system row's DateUpdate is
	 * touched. Returns cd.length.
	 */
	protected int createIndexes(boolean ifNotExists, ObjectName name, QueryState jta, TableDef tableDefToUpdate,
			boolean updateTableDef, ColumnDef cd[], ConnectionInfo connInfo) throws SQLException
			{
		// The writer names do not match their contents. indexBlockDataWriter holds the index-count
		// block, tableDefBlockWriter the column block and column names, and indexDefBlockWriter
		// the index definitions. columnBlockWriter holds the index info, and usedPagesWriter the
		// index names.
		ByteSink indexBlockDataWriter = null;
		ByteSink indexDefBlockWriter = null;
		ByteSink columnBlockWriter = null;
		ByteSink tableDefBlockWriter = null;
		ByteSink usedPagesWriter = null;

		byte[] bytes = ArrayUtils.subArray(jta.buffer, 0, QueryState.headerLength(jta));
		indexBlockDataWriter = new ByteSink();
		indexDefBlockWriter = new ByteSink();
		columnBlockWriter = new ByteSink();
		tableDefBlockWriter = new ByteSink();
		usedPagesWriter = new ByteSink();
		int length = QueryState.trailerLength(jta);
		// bfin is the trailer, the last trailerLength bytes of the definition data; it is copied
		// back unchanged after the new blocks.
		byte[] bfin = ArrayUtils.subArray(jta.buffer, jta.dataLength - length, length);

		// offset walks the blocks in file order. Each QueryState length helper gives the size of
		// the block that starts at offset. The names helpers take offset because names have
		// variable length.
		int offset = bytes.length;
		int csize = QueryState.indexCountBlockLength(jta);
		indexBlockDataWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.columnBlockLength(jta);
		tableDefBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.columnNamesLength(jta, offset);
		tableDefBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.indexDefBlockLength(jta);
		indexDefBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.indexInfoBlockLength(jta);
		columnBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.indexNamesLength(jta, offset);
		usedPagesWriter.write(jta.buffer, offset, csize);
		offset += csize;

		// Create indexes in memory
		PageCipher key = null;
		for (int i = 0; i < cd.length; i++) {
			ColumnDef c = cd[i];

			// The index definition record is 52 bytes for isJet4 versions, which begin with a
			// 4-byte constant, and 39 bytes otherwise. It holds ten 3-byte column slots (2-byte
			// column number, 1-byte order flag), a 4-byte usage-map reference and a 4-byte first
			// page. isJet4 versions add a 4-byte row count, then a flag byte and five zero bytes:
			// 4+30+4+4+4+1+5 = 52 and 30+4+4+1 = 39.
			byte newIndex[] = new byte[AccessPage.isJet4(catalog.version) ? 52 : 39];

			int csi = 0;
			if (AccessPage.isJet4(catalog.version)) {
				ByteCodec.writeInt(0x783, newIndex, 0, 4);
				csi += 4;
			}

			// Extract columns and expressions.
			Object[] columnList = (cd[i].columns instanceof Object[]) ? (Object[])cd[i].columns
					: new Object[] { cd[i].columns };

					IndexColumn[] columnExpression = null;
					if (c.columns instanceof IndexColumn) {
						columnExpression = new IndexColumn[] { (IndexColumn)c.columns };
					} else if (c.columns instanceof IndexColumn[]) {
						columnExpression = (IndexColumn[])c.columns;
					} else if (c.columns instanceof Object[]) {
						Object[] array = (Object[])c.columns;
						columnExpression = new IndexColumn[array.length];
						for (int j = 0; j < array.length; j++) {
							columnExpression[j] = (IndexColumn)array[j];
						}
					} else {
						// Collect the columns of the expression tree.
						ObjectArrayList ci = new ObjectArrayList();
						TreeWalker tw = new TreeWalker();
						tw.push(c.columns);
						while (!tw.isEmpty()) {
							Object item = tw.pop();
							if (item instanceof IndexColumn) {
								ci.add(item);
							} else {
								ExpressionNode en = (ExpressionNode)item;
								if (en.left != null) tw.push(en.left);
								if (en.right != null) tw.push(en.right);
							}
						}
						columnExpression = new IndexColumn[ci.size()];
						for (int j = 0; j < ci.size(); j++) {
							columnExpression[j] = (IndexColumn)ci.get(j);
						}
					}

					// Limit maximums of combination columns
					if (columnExpression.length > 10) {
						// More than ten columns are cut to the first ten, because the record has
						// exactly ten column slots.
						columnExpression = (IndexColumn[])ArrayUtils.resize((Object)columnExpression, 0, 10, 10);
					}

					for (int j = 0; j < columnExpression.length; j++) {
						IndexColumn ez = columnExpression[j];
						ColumnDefinition col = jta.findColumn(ez.getName(), connInfo.charset);
						if (col == null)
							throw SQLState.SQLException("Failed to create index in " + cd[0].getName(connInfo.charset)
									+ " on Column " + ez.getName(), 213249);
						// A column with an expression is a calculated field and cannot be indexed.
						if (col.expression != null)
							throw SQLState.SQLException("Failed to create index in " + cd[0].getName(connInfo.charset) + " on Column "
									+ ez.getName() + " because it's a calculated field.", 393216);

						ez.setColumn(col);
						ByteCodec.writeInt(col.number, newIndex, csi, 2);
						csi += 2;
						// The order byte is written only when descending is set: 0 for a
						// descending column, 1 otherwise. Without descending the byte stays 0 from
						// the new array. When descending has one entry per column, column j uses
						// entry j; otherwise entry 0 applies to every column.
						if (c.descending != null)
							ByteCodec.writeInt(c.descending[(c.descending.length == columnExpression.length) ? j : 0] ? 0 : 1,
									newIndex, csi, 1);
						csi += 1;
					}
					// Each unused slot gets the value 0xffff written over 3 bytes. With three
					// columns, slots 3 to 9 are filled, and csi ends 30 bytes past the start of
					// the slots.
					for (int j = columnExpression.length; j < 10; j++) {
						ByteCodec.writeInt(0xffff, newIndex, csi, 3);
						csi += 3;
					}

					// Create a worker page for new index entry in usage map.
					byte newPageBuffer[] = AccessPageHeader.build(jta, (byte)4, 0, 0, 0, 0,
							(short)0);

					// A new page is allocated and written with page-type byte 4, and it becomes
					// the index's first page. Its usage map is stored as a row through the
					// allocator, which is created for the first index and reused for the rest.
					int newPage = catalog.allocatePage(getConnection());
					catalog.writePage(newPage, newPageBuffer, getConnection());
					byte firstWorkPage[] = QueryState.createUsageMap((AccessPage)jta, newPage);

					if (key == null) {
						key = QueryState.createAllocator(firstWorkPage.length, key, jta, catalog, getConnection());
					}
					byte[] encryPage = key.store(firstWorkPage, false, catalog, getConnection());

					// Reference to the usage map row: row number and page number.
					int encryOffset = QueryState.rowNumber(encryPage);
					int high = QueryState.pageNumber(encryPage);
					byte highEncryPage[] = new byte[4];
					highEncryPage[0] = (byte)encryOffset;
					ByteCodec.writeInt(high, highEncryPage, 1, 3);
					ArrayUtils.copy(highEncryPage, 0, newIndex, csi, highEncryPage.length);
					csi += 4;

					// first-page
					ByteCodec.writeInt(newPage, newIndex, csi, 4);
					csi += 4;

					// num-rows
					if (AccessPage.isJet4(catalog.version)) {
						ByteCodec.writeInt(0, newIndex, csi, 4);
						csi += 4;
					}

					// flags
					switch (c.type) {
					case 2:
					case 4:
					case 16:
						ByteCodec.writeInt(0x89, newIndex, csi, 1);
						break;
					default:
						ByteCodec.writeInt(0x80, newIndex, csi, 1);
						break;
					}

					if (AccessPage.isJet4(catalog.version)) {
						csi += 1;
						ByteCodec.writeLong(0x0L, newIndex, csi, 5);
					}

					indexDefBlockWriter.write(newIndex);

					int paramFields = 0;

					// The next four switches fill the index-info fields from the type, in the
					// order relationship type, reference kind, referenced page, update flags,
					// index kind. Type 16 gives 1, 2, the page, 0x101, 2. Type 32 gives 2, 1, the
					// page, 0x101, 2. Type 64 gives 2, 2, the page, 0x101, 0. Type 4 gives 0, -1,
					// 0, 0x404, 1. Anything else gives 0, -1, 0, 0x404, 0.
					int relationshipType = 0;
					switch (c.type) {
					case 16:
						relationshipType = 1;
						break;
					case 32:
					case 64:
						relationshipType = 2;
						break;
					default:
						break;
					}

					int referenceKind = -1;
					switch (c.type) {
					case 16:
					case 64:
						referenceKind = 2;
						break;
					case 32:
						referenceKind = 1;
						break;
					default:
						break;
					}

					int referencedPage = 0;
					switch (c.type) {
					case 16:
					case 32:
					case 64:
						referencedPage = c.referencedPage;
						break;
					default:
						break;
					}

					int updateFlags = 0x404;
					switch (c.type) {
					case 16:
					case 32:
					case 64:
						updateFlags = 0x101;
						break;
					default:
						break;
					}

					int indexKind = 0;
					switch (c.type) {
					case 4:
						indexKind = 1;
						break;
					case 16:
					case 32:
						indexKind = 2;
						break;
					default:
						break;
					}

					//		{{{ INDEX-DEF
					int[][] structure = {
							{ 4, ByteCodec.readInt(jta.buffer, 12, 4) }, { 4, (jta.indexCount + i) },
							{ 4, (jta.realIndexCount + i) }, { 1, relationshipType }, { 4, referenceKind },
							{ 4, referencedPage }, { 2, updateFlags }, { 1, indexKind }, { 4, 0 }
					};
					// The info fields are 4, 4, 4, 1, 4, 4, 2, 1 and 4 bytes wide, 28 in all. For
					// isJet3 the first and last widths become 0, which buildRecord skips, leaving
					// 20. The first field copies the 4 bytes at offset 12 of the current
					// definition. The index numbers continue after the existing counts, so with 3
					// indexes the second new one gets 4.
					if (AccessPage.isJet3(catalog.version)) {
						structure[0][0] = 0;
						structure[8][0] = 0;
					}

					columnBlockWriter.write(buildRecord(structure));
					//		}}}

					//		{{{ INDEX-NAME
					Object idx_name = null;
					byte[] objectNameBytes;

					// For isJet3 the index name uses the connection charset and a 1-byte length.
					// Otherwise it uses encodeName and a 2-byte length. Either way the bytes are
					// cut at 0x80 (128), and the length written is the cut length.
					if (AccessPage.isJet3(catalog.version)) {
						objectNameBytes = UnicodeUtil.encode(c.getName(connInfo.charset), connInfo.charset);
						if (objectNameBytes.length > 0x80) objectNameBytes = ArrayUtils.subArray(objectNameBytes,
								0, 0x80);
						usedPagesWriter.writeByte((byte)objectNameBytes.length);
					} else {
						objectNameBytes = AccessPage.encodeName(c.getName(connInfo.charset));
						if (objectNameBytes.length > 0x80) objectNameBytes = ArrayUtils.subArray(objectNameBytes,
								0, 0x80);
						usedPagesWriter.writeShort((short)objectNameBytes.length);
					}
					usedPagesWriter.write(objectNameBytes);
					//		}}}

					indexBlockDataWriter.write(new byte[AccessPage.isJet3(jta.version) ? 0x08 : 0x0c]);
		}

		// Assemble the new table definition
		ByteSink tmp = new ByteSink();
		// Blocks are joined in file order, followed by the trailer and two zero ints. Each new
		// index has already added 8 zero bytes (isJet3) or 12 to the index-count block.
		tmp.write(bytes);
		tmp.writeSink(indexBlockDataWriter);
		tmp.writeSink(tableDefBlockWriter);
		tmp.writeSink(indexDefBlockWriter);
		tmp.writeSink(columnBlockWriter);
		tmp.writeSink(usedPagesWriter);
		tmp.write(bfin);
		tmp.writeInt(0);
		tmp.writeInt(0);

		// The two 4-byte counts at offset 27 (isJet3) or 47 go up by the number of new indexes;
		// from 3 and 3, adding two gives 5 and 5.
		int ml = AccessPage.isJet3(jta.version) ? 27 : 47;
		tmp.putInt(ml, jta.indexCount + cd.length);
		tmp.putInt(ml + 4, jta.realIndexCount + cd.length);

		QueryState.writeDefinition(jta, jta.pageNo, tmp.toByteArray(), catalog, getConnection(), connInfo.charset);
		// A buffer that grew past the page size is replaced by a page-sized one before saveTable
		// and reload.
		if (jta.buffer.length > jta.pageSize) jta.buffer = new byte[jta.pageSize];

		// Flush the data to disk in memory
		catalog.saveTable(jta, dbConnection);
		jta.reload(catalog, tableDefToUpdate, dbConnection, connInfo.charset);

		// Reload the newly added indexes.
		for (int i = 0; i < cd.length; i++) {
			// New indexes are taken from the end of the reloaded index list. With 5 indexes after
			// adding 2, positions 4 and 3 are reloaded.
			int idx = jta.indexSet.indexes.length - i - 1;
			jta.indexSet.reload(idx, jta, dbConnection, connInfo.charset);
		}

		AccessMetaData auxConnection = null;
		try {
			auxConnection = newConnection(connInfo, true);
			Statement auxStmt = auxConnection.createStatement();
			// DateUpdate is changed through a separate internal connection. Failures there are
			// printed to System.err and not thrown, so the index change stands either way.
			auxStmt.executeUpdate("update " + qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
					+ " set DateUpdate=Date() where Id=" + tableDefToUpdate.id);
			auxStmt.close();
			auxConnection.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				if (auxConnection != null) auxConnection.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		return cd.length;
			}

	/**
	 * Removes the named indexes by rebuilding the definition with only the retained ones, and
	 * returns how many were removed. Names are compared ignoring case. Without ifExists every name
	 * must exist; with it, unknown names are skipped.
	 */
	protected int dropIndexes(boolean ifExists, ObjectName name, ObjectArrayList indexList, ConnectionInfo connInfo)
			throws SQLException
			{
		TableDef tableDefToUpdate = getTable(name.getName(), connInfo.charset, false);
		if (tableDefToUpdate == null)
			throw SQLState.SQLException("Failed to drop index in " + name.getName() + " because it doesn't exists.",
					212992);

		QueryState jta = loadTable(tableDefToUpdate, true, connInfo);

		// Indexes that are not dropped, and their new positions.
		int retainedCount = 0;
		// A null indexList leaves every retained flag false, so all indexes are dropped. mappings
		// gives each retained index its new position: dropping b from a, b, c keeps a at 0 and c
		// at 1, retainedCount is 2, and the method returns 1.
		boolean[] retained = new boolean[(jta.indexSet == null) ? 0 : jta.indexSet.indexes.length];
		int[] mappings = new int[(jta.indexSet == null) ? 0 : jta.indexSet.indexes.length];

		if (indexList != null) {
			if (jta.indexSet == null) {
				if (ifExists) return 0;
				throw SQLState.SQLException("Failed to drop index in " + name.getName()
						+ " because it doesn't have index.", 213252);
			}

			if (!ifExists) {
				for (int i = 0; i < indexList.size(); i++) {
					String indexName = (String)indexList.get(i);
					int j = 0;
					for (; j < jta.indexSet.indexes.length; j++) {
						if (jta.indexSet.indexes[j].getName(connInfo.charset).equalsIgnoreCase(indexName)) break;
					}
					if (j == jta.indexSet.indexes.length)
						throw SQLState.SQLException("Failed to drop index " + indexName + " in " + name.getName()
								+ " because it doesn't exists.", 213252);
				}
			}

			for (int i = 0; i < jta.indexSet.indexes.length; i++) {
				String originalName = jta.indexSet.indexes[i].getName(connInfo.charset);
				int j = 0;
				for (; j < indexList.size(); j++) {
					if (originalName.equalsIgnoreCase((String)indexList.get(j))) break;
				}
				if (j == indexList.size()) {
					retained[i] = true;
					mappings[i] = retainedCount;
					retainedCount++;
				}
			}
		}
		// Returns 0 when the table has no indexes (reached only with ifExists or a null list) or
		// when every index is retained.
		if (jta.indexSet == null || retainedCount == jta.indexSet.indexes.length) {
			return 0;
		}

		// Temporary flush to image
		byte[] bytes = ArrayUtils.subArray(jta.buffer, 0, QueryState.headerLength(jta));
		ByteSink indexBlockDataWriter = new ByteSink();
		ByteSink indexDefBlockWriter = new ByteSink();
		ByteSink columnBlockWriter = new ByteSink();
		ByteSink tableDefBlockWriter = new ByteSink();
		ByteSink usedPagesWriter = new ByteSink();
		int length = QueryState.trailerLength(jta);
		byte[] bfin = ArrayUtils.subArray(jta.buffer, jta.dataLength - length, length);

		int offset = bytes.length;
		int csize = QueryState.indexCountBlockLength(jta);
		// Retained entries are copied from the old blocks at position i times the entry size: 8 or
		// 12 bytes in the index-count block, 39 or 52 in the index-definition block. offset still
		// advances by each whole old block.
		int entrySize = AccessPage.isJet3(jta.version) ? 8 : 12;
		for (int i = 0; (jta.indexSet != null) && (i < jta.indexSet.indexes.length); i++) {
			if (retained[i]) {
				indexBlockDataWriter.write(jta.buffer, offset + i * entrySize, entrySize);
			}
		}
		offset += csize;

		csize = QueryState.columnBlockLength(jta);
		tableDefBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.columnNamesLength(jta, offset);
		tableDefBlockWriter.write(jta.buffer, offset, csize);
		offset += csize;

		csize = QueryState.indexDefBlockLength(jta);
		entrySize = AccessPage.isJet3(jta.version) ? 39 : 52;
		for (int i = 0; (jta.indexSet != null) && (i < jta.indexSet.indexes.length); i++) {
			if (retained[i]) {
				indexDefBlockWriter.write(jta.buffer, offset + i * entrySize, entrySize);
			}
		}
		offset += csize;

		csize = QueryState.indexInfoBlockLength(jta);
		for (int i = 0; (jta.indexSet != null) && (i < jta.indexSet.indexes.length); i++) {
			if (retained[i]) {
				ColumnDef col = jta.indexSet.indexes[i];
				// Index info records are regenerated, not copied. Both numbers come from mappings,
				// and the relationship fields are written as 0, -1 and 0 with update flags 0x404.
				// Index kind is 1 only for type 4.
				int[][] structure = {
						{ 4, ByteCodec.readInt(jta.buffer, 12, 4) }, { 4, mappings[i] },
						{ 4, mappings[i] }, { 1, 0 }, { 4, -1 }, { 4, 0x00 }, { 2, 0x404 },
						{ 1, (col.type == 4) ? 1 : 0 }, { 4, 0 }
				};
				if (AccessPage.isJet3(catalog.version)) {
					structure[0][0] = 0;
					structure[8][0] = 0;
				}

				columnBlockWriter.write(buildRecord(structure));
			}
		}
		offset += csize;

		csize = QueryState.indexNamesLength(jta, offset);
		for (int i = 0; (jta.indexSet != null) && (i < jta.indexSet.indexes.length); i++) {
			if (retained[i]) {
				ColumnDef col = jta.indexSet.indexes[i];
				Object idx_name = null;
				byte[] objectNameBytes;

				// Retained names are re-encoded the same way as in createIndexes, but without the
				// 128-byte cut.
				if (AccessPage.isJet3(catalog.version)) {
					objectNameBytes = UnicodeUtil.encode(col.getName(connInfo.charset), connInfo.charset);
					usedPagesWriter.writeByte((byte)objectNameBytes.length);
				} else {
					objectNameBytes = AccessPage.encodeName(col.getName(connInfo.charset));
					usedPagesWriter.writeShort((short)objectNameBytes.length);
				}
				usedPagesWriter.write(objectNameBytes);
			}
		}
		offset += csize;

		ByteSink tmp = new ByteSink();
		tmp.write(bytes);
		tmp.writeSink(indexBlockDataWriter);
		tmp.writeSink(tableDefBlockWriter);
		tmp.writeSink(indexDefBlockWriter);
		tmp.writeSink(columnBlockWriter);
		tmp.writeSink(usedPagesWriter);
		tmp.write(bfin);
		tmp.writeInt(0);
		tmp.writeInt(0);

		// Both counts at offset 27 or 47 become retainedCount.
		int ml = AccessPage.isJet3(jta.version) ? 27 : 47;
		tmp.putInt(ml, retainedCount);
		tmp.putInt(ml + 4, retainedCount);

		QueryState.writeDefinition(jta, jta.pageNo, tmp.toByteArray(), catalog, getConnection(), connInfo.charset);
		if (jta.buffer.length > jta.pageSize) jta.buffer = new byte[jta.pageSize];

		// Flush the data to disk in memory
		catalog.saveTable(jta, dbConnection);
		jta.reload(catalog, tableDefToUpdate, dbConnection, connInfo.charset);

		AccessMetaData auxConnection = null;
		try {
			auxConnection = newConnection(connInfo, true);
			Statement auxStmt = auxConnection.createStatement();
			auxStmt.executeUpdate("update " + qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
					+ " set DateUpdate=Date() where Id=" + tableDefToUpdate.id);
			auxStmt.close();
			auxConnection.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				if (auxConnection != null) auxConnection.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		return retained.length - retainedCount;
			}

	/**
	 * Rebuilds the listed indexes, or all of them when idxList is null, and returns how many.
	 * Names are matched ignoring case. An unknown name throws before anything changes. A table
	 * without indexes returns 0 for a null list and throws otherwise.
	 */
	protected int reindex(TableAccess ja, String tableName, ObjectArrayList idxList, int lockType, int lockQueryDuration,
			ConnectionInfo connInfo) throws SQLException
	{
		IndexSet idxSet = ja.resolveState().indexSet;

		if (idxSet == null) {
			if (idxList == null) return 0;
			throw SQLState.SQLException("Failed to reindex " + tableName + " because it hasn't any index expressions.",
					393216);
		}

		int indexes[];

		if (idxList == null) {
			indexes = new int[idxSet.indexes.length];
			for (int i = 0; i < indexes.length; i++)
				indexes[i] = i;
		} else {
			indexes = new int[idxList.size()];
			for (int i = 0; i < idxList.size(); i++) {
				int index;
				for (index = 0; index < idxSet.indexes.length; index++) {
					if (idxSet.indexes[index].getName(connInfo.charset).equalsIgnoreCase(
							(String)idxList.get(i))) {
						break;
					}
				}

				if (index < idxSet.indexes.length) indexes[i] = index;
				else
					throw SQLState.SQLException("Failed to reindex " + idxList.get(i)
							+ " because it isn't an index name of " + tableName + ".", 393216);
			}
		}

		// Moves the table lock from lockType to level 1 for the rebuild; the finally block moves
		// it back even when a rebuild fails.
		ja.changeLock(lockType, 1);
		try {

		ja.setMode(1);

		byte[] buffer = AccessPageHeader.build(ja.resolveState(), (byte)4, 0, 0, 0, 0,
				(short)0);
		// For each index the steps are: rebuild its entries, copy the header bytes built once
		// above over the start of its buffer, and save that page. Then the pages of the old index
		// are freed and the index is reloaded.
		for (int i = 0; i < indexes.length; i++) {
			Index index = idxSet.indexes[indexes[i]];

			RecordBuffer eb = new RecordBuffer(index.columnNumbers.length);
			idxSet.indexData[indexes[i]].rebuild(eb, index, ja.resolveState(), getConnection());

			System.arraycopy(buffer, 0, idxSet.indexData[indexes[i]].buffer, 0, buffer.length);
			catalog.savePage(idxSet.indexData[indexes[i]], getConnection());

			// Now free the used pages belonged to the old index
			idxSet.indexData[indexes[i]].freePages();

			// Reload the index in memory
			idxSet.reload(indexes[i], ja.resolveState(), getConnection(), connInfo.charset);
		}

		} finally {
			ja.changeLock(1, lockType);
		}

		return indexes.length;
	}

	/**
	 * 依照给定的域空间信息和值（二维数组[][2]，每个域的基本单元是eg.{4,0}）来建立Buffer。长度为0的域被跳过。
	 * 
	 * @param fieldIdxInfo
	 * @return
	 */
	protected static byte[] buildRecord(int[][] fieldIdxInfo)
	{
		// Widths are summed first, so the buffer is exactly the right size. Zero-width fields add
		// nothing and are skipped, which is how callers leave out fields for isJet3. For
		// {{1,5},{0,9},{2,7}} the result is 3 bytes: 5 in one byte, then 7 in two.
		int total = 0;
		for (int i = 0; i < fieldIdxInfo.length; i++)
			total += fieldIdxInfo[i][0];

		byte[] buffer = new byte[total];
		int offset = 0;
		for (int i = 0; i < fieldIdxInfo.length; i++) {
			if (fieldIdxInfo[i][0] == 0) continue;
			ByteCodec.writeInt(fieldIdxInfo[i][1], buffer, offset, fieldIdxInfo[i][0]);
			offset += fieldIdxInfo[i][0];
		}

		return buffer;
	}

	/**
	 * 生成列定义的单条Buffer,每个域的基本单元是eg.{4,0}。
	 * 
	 * @param cd
	 * @return
	 */
	private byte[] buildColumnRecord(int version, int columnDefOffset, ColumnDefinition cd)
	{
		// A column record is 1+2+2+2+2+1+1+2+1+2+2 = 18 bytes (0x12) for isJet3, or
		// 1+4+2+2+2+1+1+2+1+1+4+2+2 = 25 (0x19) otherwise; alterTable copies records using these
		// strides. Precision and scale are stored only for SQL types 2 and 3; other types store 4
		// and 8. The flag byte holds 0x02, plus 0x01 when fixed and 0x04 for autonumber, so a
		// fixed autonumber column gets 0x07.
		int[][] def;

		if (AccessPage.isJet3(version)) {
			def = new int[][] {
					{ 1, cd.typeCode },
					{ 2, cd.number },
					{ 2, cd.variableIndex },
					{ 2, cd.columnIndex },
					{ 2, 0 },
					{ 1,
						(cd.getSqlType() != 2 && cd.getSqlType() != 3) ? 4 : cd.getPrecision() },
						{ 1,
							(cd.getSqlType() != 2 && cd.getSqlType() != 3) ? 8 : cd.getScale() },
							{ 2, 43011 },
							{ 1, 0x02 | (cd.fixed ? 0x01 : 0x00) | (cd.isAutoNumber() ? 0x04 : 0x00) },
							{ 2, cd.fixedOffset },
							{ 2, cd.getLength() }
			};
		} else {
			def = new int[][] {
					{ 1, cd.typeCode },
					{ 4, columnDefOffset },
					{ 2, cd.number },
					{ 2, cd.variableIndex },
					{ 2, cd.columnIndex },
					{ 1,
						(cd.getSqlType() != 2 && cd.getSqlType() != 3) ? 4 : cd.getPrecision() },
						{ 1,
							(cd.getSqlType() != 2 && cd.getSqlType() != 3) ? 8 : cd.getScale() },
							{ 2, 0 },
							{ 1, 0x02 | (cd.fixed ? 0x01 : 0x00) | (cd.isAutoNumber() ? 0x04 : 0x00) },
							{ 1, cd.compressed ? 0x01 : 0x00 },
							{ 4, 0 },
							{ 2, cd.fixedOffset },
							{ 2, cd.getLength() }
			};
		}

		return buildRecord(def);
	}

	/**
	 * Deletes a table's MSysObjects row and refreshes the catalog, returning the deleted row
	 * count. Returns 0 when the table is missing and ifExists is set.
	 */
	protected int dropTable(boolean ifExists, ObjectName name, int lockType, ConnectionInfo connInfo)
			throws SQLException
			{
		AccessMetaData auxConnection = null;
		try {
			auxConnection = newConnection(connInfo, true);
			MetaTable g = catalog.getObjects(dbConnection, connInfo.charset);
			// Tables are found by name with type 1.
			int objid = g.find("name", name.getName(), "type", "1");

			if (objid < 0) {
				if (ifExists) return 0;
				throw SQLState.SQLException("Failed to drop table " + name + " because it doesn't exists.",
						212992);
			}

			// Flag bit 0x80000000 or 0x2 marks a system table, which is refused.
			if ((g.getInt(objid, "flags") & 0x80000002) != 0) {
				throw SQLState.SQLException("Failed to drop table " + name + " because it is a system table.",
						270338);
			}

			// Close the table if it is opened.
			Object originalTable = TableAccess.openTable(lockType, workspace, name.getName(), 1, connInfo);
			if (originalTable instanceof TableAccess) {
				((TableAccess)originalTable).close(1, -1);
				originalTable = null;
			}

			// Prepare and Execute the DDL statement to delete the ID in MSysObjects
			Statement auxStmt = auxConnection.createStatement();
			int rc = auxStmt.executeUpdate("delete from "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects") + " where Id="
					+ g.getInt(objid, "id"));
			auxStmt.close();

			// Update state for Catalog
			if (rc > 0) catalog.refreshCatalog(getConnection());

			return rc;
		} finally {
			try {
				if (auxConnection != null) auxConnection.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
			}

	/**
	 * Builds a new table definition from column specs and registers it. The steps are: lay out the
	 * columns, write the column records and names, store two usage-map rows and the column data,
	 * and store the definition to get a new object id. Then its MSysObjects row and access entries
	 * are inserted, the catalog is refreshed and relationships are added. Returns 1, or 0 when the
	 * table exists and ifNotExists is set.
	 */
	protected int createTable(boolean ifNotExists, ObjectName name, ObjectArrayList columns, ObjectArrayList[] others,
			ConnectionInfo connInfo) throws SQLException
			{
		AccessMetaData auxConnection = null;
		PreparedStatement auxStmt = null;
		ResultSet auxResults = null;
		try {
			auxConnection = newConnection(connInfo, true);

			// Determine whether it exists a table with the same name
			MetaTable g = catalog.getObjects(dbConnection, connInfo.charset);
			// An existing table is one with the same name under the tables parent id.
			int tableId = g.find("name", name.getName(), "ParentId", catalog.tablesParentId + "");

			if (tableId >= 0) {
				if (ifNotExists) return 0;
				throw SQLState.SQLException("Failed to create table " + name + " because it exists.",
						786710);
			}

			ByteSink buffer = new ByteSink(catalog.pageSize);
			// local variable definitions
			int nNumFixedCols = 0;     // total number of fixed length columns
			int nColOffset = 0;        // index of the next variable length column
			int nOffsetFixed = 0;      // offset of the next fixed length column
			ColumnDefinition[] newColumns = null;
			// Translate 'columns' to actual column definitions
			{
				// Numbers follow list order, with column index = number + 1. Fixed columns get
				// consecutive byte offsets, and variable columns get consecutive variable indexes.
				// For INT(4), TEXT, DOUBLE(8), the fixed columns get offsets 0 and 4, TEXT gets
				// variable index 0, and nNumFixedCols is 2.
				newColumns = new ColumnDefinition[columns.size()];
				for (int i = 0; i < columns.size(); i++) {
					Object cs = columns.get(i);

					ColumnDefinition col;
					if (cs instanceof ColumnDefinition) {
						// A given ColumnDefinition is passed to the constructor of a new object,
						// so the renumbering below does not touch the caller's object. A
						// ColumnSpec is converted by prepareColumn.
						col = new ColumnDefinition((ColumnDefinition)cs);
					} else {
						col = new ColumnDefinition();
						AccessColumn.prepareColumn(catalog.version, col, (ColumnSpec)cs, connInfo.charset);
					}

					col.number = i;
					col.columnIndex = i + 1;
					if (col.fixed) {
						col.fixedOffset = nOffsetFixed;
						nOffsetFixed += col.getLength();
					} else {
						col.variableIndex = nColOffset++;
					}

					newColumns[i] = col;
					if (newColumns[i].fixed) {
						nNumFixedCols++;
					}
				}
			}

			byte[] tableDef = QueryState.buildHeader(catalog, newColumns.length, nNumFixedCols, 0);

			ByteSink columnBuffer = new ByteSink();
			for (int ndx = 0; ndx < newColumns.length; ndx++) {
				// 1625 goes into the 4-byte field of the non-isJet3 layout. alterTable passes
				// 0x659, which is the same number.
				columnBuffer.write(buildColumnRecord(catalog.version, 1625, newColumns[ndx]));
			}

			// Write column names.
			for (int cnt = 0; cnt < newColumns.length; cnt++) {
				String columnName = newColumns[cnt].getName();
				byte[] columnNameData = null;

				if (AccessPage.isJet3(catalog.version)) {
					columnNameData = UnicodeUtil.encode(columnName, connInfo.charset);

					// Write the length of the name
					columnBuffer.writeByte((byte)columnNameData.length);
				} else {
					columnNameData = AccessPage.encodeName(columnName);

					// Write the length of the name
					columnBuffer.writeShort((short)columnNameData.length);
				}

				// Write the encoded name to column's buffer
				columnBuffer.write(columnNameData);
			}

			isPageUsed(3);
			// Two zero-filled usage-map rows are stored, 133 bytes each for isJet3 and 69
			// otherwise. The second allocator is created from the first. Their row and page
			// references are patched into the definition below.
			byte pageBuffer[] = new byte[AccessPage.isJet3(catalog.version) ? 133 : 69];
			PageCipher key1 = QueryState.createAllocator(pageBuffer.length, null, null, catalog, getConnection());
			byte[] usedPageData = key1.store(pageBuffer, false, catalog, getConnection());
			PageCipher key2 = QueryState.createAllocator(pageBuffer.length, key1, null, catalog, getConnection());
			byte[] indexPageData = key2.store(pageBuffer, false, catalog, getConnection());

			QueryState.writeColumnData(columnBuffer, key2, catalog, newColumns, getConnection(), connInfo);

			// end of data block
			columnBuffer.writeShort((short)0xffffffff);
			buffer.write(tableDef);
			buffer.writeSink(columnBuffer);
			buffer.writeInt(0);
			buffer.writeInt(0);

			byte[] bs = buffer.toByteArray();

			// Store the references to the used page map and the free page map.
			byte idx[] = new byte[4];
			ByteCodec.writeInt(QueryState.rowNumber(usedPageData), idx, 0, 1);
			ByteCodec.writeInt(QueryState.pageNumber(usedPageData), idx, 1, 3);
			ArrayUtils.copyInto(idx, bs, AccessPage.isJet3(catalog.version) ? 35 : 55);
			ByteCodec.writeInt(QueryState.rowNumber(indexPageData), idx, 0, 1);
			ByteCodec.writeInt(QueryState.pageNumber(indexPageData), idx, 1, 3);
			ArrayUtils.copyInto(idx, bs, AccessPage.isJet3(catalog.version) ? 39 : 59);

			// A null state and page -1 ask writeDefinition to store a new definition. Its return
			// value becomes the object id used in the system-table rows.
			int newID = QueryState.writeDefinition(null, -1, bs, catalog, getConnection(), connInfo.charset);

			// Insert table def to MSysObjects
			auxStmt = auxConnection.prepareStatement("insert into "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
					+ "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name,Owner,LvProp) values ("
					+ newID + "," + catalog.tablesParentId + ",1,date(),date(),0,?,?,?)");
			auxStmt.setString(1, name.getName());
			// Owner is a fixed two-byte value. LvProp is built from the new columns.
			auxStmt.setBytes(2, new byte[] { (byte)0xf9, (byte)0x47 });
			auxStmt.setBytes(3, catalog.buildLvProp(newColumns, connInfo.charset));
			auxStmt.executeUpdate();

			// The new table takes its access entries by copying every SID row of the tables parent
			// object, with ACM 1048575 and FINHERITABLE false.
			auxStmt.executeUpdate("insert into "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs")
					+ "(ObjectId,SID,ACM,FINHERITABLE) SELECT " + newID
					+ ",SID,1048575,FALSE  FROM "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs") + " WHERE  OBJECTID= "
					+ catalog.tablesParentId);

			// Update state for Catalog
			catalog.refreshCatalog(getConnection());

			// Build a RELATIONSHIP query,if specified
			String sql = RelationshipDef.buildSql(name, others);
			// Relationship SQL built from others runs first; createRelationships then handles the
			// definitions in others[3].
			if (sql != null) auxStmt.executeUpdate(sql);
			createRelationships(name, others, auxConnection, connInfo);
		} finally {
			closeQuietly(auxResults, auxStmt, auxConnection);
		}

		return 1;
			}

	private static long lastRandomSeed;

	private static Object randomLock = new Object();

	/**
	 * Computes a unique ID to embed in temporary names.
	 */
	private static long nextTempSeed()
	{
		// Seeded once from the tick count, masked to a non-negative int, then incremented under
		// randomLock, so concurrent callers in any instance get distinct values. At
		// Integer.MAX_VALUE the seed drops by that amount before the increment: 2147483647 becomes
		// 0 and 1 is returned, so 0 is never returned.
		synchronized (randomLock) {
			if (lastRandomSeed == 0) {
				lastRandomSeed = TimeUtil.ticks() & Integer.MAX_VALUE;
			}
			if (lastRandomSeed >= Integer.MAX_VALUE) {
				lastRandomSeed -= Integer.MAX_VALUE;
			}

			// Added an extra 1 here so we don't return 0 ever
			return ++lastRandomSeed;
		}
	}

	/**
	 * Creates each relationship in others[3] for table name. It checks both column lists and their
	 * SQL types, picks a constraint name not yet used, and builds an index pair when the flags are
	 * non-zero. It then inserts one MSysRelationships row per column and an MSysObjects row with
	 * access entries, and refreshes the catalog. Does nothing when others or others[3] is null.
	 */
	private void createRelationships(ObjectName name, ObjectArrayList[] others, AccessMetaData auxConnection,
			ConnectionInfo connInfo) throws SQLException
	{
		if (others == null || others[3] == null) return;

		for (int i = 0; i < others[3].size(); i++) {
			// The table is looked up and reloaded with refresh on every pass, after any indexes
			// the previous pass wrote.
			TableDef ddl = getTable(name.getName(), connInfo.charset, false);
			if (ddl == null)
				throw SQLState.SQLException("Failed to create foreign key constraint because table "
						+ name.getName() + " doesn't exists.", 212992);
			QueryState jt1 = loadTable(ddl, true, connInfo);

			RelationshipDef rd = (RelationshipDef)others[3].get(i);

			TableDef ddl2 = getTable(rd.referencedTable, connInfo.charset, true);
			QueryState jt2 = catalog.loadTable(ddl2, false, dbConnection, connInfo.charset);

			IndexColumn[] ic1 = new IndexColumn[rd.columns.size()];
			IndexColumn[] ic2 = new IndexColumn[ic1.length];

			boolean unique = true;
			for (int j = 0; j < rd.columns.size(); j++) {
				String s1 = (String)rd.columns.get(j);
				ColumnDefinition c1 = jt1.findColumn(s1, connInfo.charset);
				if (c1 == null)
					throw SQLState.SQLException("Failed to create foreign key constraint because column " + s1
							+ " doesn't exists.", 213249);
				ic1[j] = new IndexColumn(s1.toUpperCase());

				String s2 = (String)rd.referencedColumns.get(j);
				ColumnDefinition c2 = jt2.findColumn(s2, connInfo.charset);
				if (c2 == null)
					throw SQLState.SQLException("Failed to create foreign key constraint because column " + s2
							+ " doesn't exists.", 213249);
				ic2[j] = new IndexColumn(s2.toUpperCase());

				if (c1.getSqlType() != c2.getSqlType()) throw SQLState.SQLException(
						"Failed to create foreign key constraint because column " + c1.getName()
						+ " and column " + c2.getName() + " has different type.", 139264);

				// unique is overwritten for every column, so for a multi-column relationship only
				// the last column's unique or primary-key flag decides it.
				unique = c1.isUnique() || c1.isPrimaryKey();
			}

			String cnstrntname = rd.name;
			PreparedStatement auxStmt = auxConnection.prepareStatement("insert into "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysRelationships")
					+ " (ccolumn,grbit,icolumn,szColumn,szObject,szReferencedColumn,szReferencedObject,szRelationship) values(?,?,?,?,?,?,?,?);");
			ResultSet auxResults = null;
			// Looks the name up among relationship objects, ignoring case. While it is taken, a
			// "_temp_" name with a fresh seed is tried instead, so a clash gives a generated name
			// rather than an error.
			while (true) {
				auxResults = auxStmt
						.executeQuery("select 1  from "
								+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects") + " where ParentId="
								+ catalog.relationshipsParentId + " and upper(Name)=upper(\'"
								+ StringUtil.replace(cnstrntname, "'", "''") + "');");

				try {
					// Got it ?
					if (!auxResults.next()) break;
				} finally {
					auxResults.close();
				}

				// Gen a another constraint name
				cnstrntname = "_temp_" + nextTempSeed();
			}

			// Non-zero flags create two indexes. The first is on this table over the local
			// columns, named after the constraint, type 64 when unique and 32 otherwise, and
			// points to the referenced table's page. The second is type 16 on the referenced table
			// over its columns, named ".r" plus this table's index count, and points back to this
			// table's page.
			if (rd.flags != 0) {
				// Build master index
				{
					ColumnDef cdef = new ColumnDef();
					cdef.columns = ic1;
					cdef.setName(cnstrntname);
					cdef.type = (unique ? 64 : 32);
					cdef.referencedPage = jt2.pageNo;
					createIndexes(false, name, jt1, ddl, true, new ColumnDef[] { cdef }, connInfo);
				}

				// Build foreign index
				{
					ObjectName nm2 = new ObjectName(name.getCatalog(), name.getSchema(), rd.referencedTable, null);
					ColumnDef cdef = new ColumnDef();
					cdef.columns = ic2;
					cdef.setName(".r" + jt1.indexCount);
					cdef.type = 16;
					cdef.referencedPage = jt1.pageNo;
					createIndexes(false, nm2, jt2, ddl2, false, new ColumnDef[] { cdef }, connInfo);
				}

				// Those two newly added indexes in memory is released until once loaded again
				jt1.indexesLoaded = false;
				jt2.indexesLoaded = false;
			}

			// Insert the relationship into the relationships system table
			auxStmt.setString(5, name.getName());
			auxStmt.setString(7, rd.referencedTable);
			auxStmt.setString(8, cnstrntname);

			// grbit gets 0x1 when unique. When flags are non-zero it also gets 0x100 for flag bit
			// 2 and 0x1000 for flag bit 1, so unique with flags 3 gives 0x1101.
			// listRelationshipsFrom and listRelationshipsTo decode these bits.
			int flags = 0x00000000;
			if (rd.flags != 0) {
				if (unique) flags |= 0x00000001;
				if ((rd.flags & 2) != 0) flags |= 0x00000100;
				if ((rd.flags & 1) != 0) flags |= 0x00001000;
			} else if (unique) {
				flags |= 0x00000001;
			}

			// One row is written per column pair, with icolumn as its position and ccolumn as the
			// pair count. Parameters 5, 7 and 8 were set once above and stay bound for every row.
			for (int k = 0; k < rd.columns.size(); k++) {
				auxStmt.setInt(1, rd.columns.size());
				auxStmt.setInt(2, flags);
				auxStmt.setInt(3, k);
				auxStmt.setString(4, (String)rd.columns.get(k));
				auxStmt.setString(6, (String)rd.referencedColumns.get(k));
				auxStmt.executeUpdate();
			}

			// Insert the relationship to MSysObjects
			catalog.invalidateRelationships();
			// New relationship ids are negative: -2147483640 when no negative id exists, otherwise
			// one above the largest negative id, so -100 is followed by -99.
			int newID = -2147483640;
			auxResults = auxStmt.executeQuery("select count(1),max(id) from "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects") + " where id<0");
			if (auxResults.next() && auxResults.getInt(1) >= 1) newID = auxResults
					.getInt(2) + 1;
			auxResults.close();
			auxStmt.executeUpdate("insert into "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects")
					+ "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name) values (" + newID + ","
					+ catalog.relationshipsParentId + ",8,date(),date(),0,'"
					+ StringUtil.replace(cnstrntname, "'", "''") + "')");

			// Access entries are copied from the relationships parent object, but only those with
			// ACM 983294, 1048575 or 1048319.
			auxStmt.executeUpdate("insert into "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysAces")
					+ "(ObjectId,SID,ACM,FINHERITABLE) SELECT " + newID
					+ ",SID,1048575,FALSE  FROM "
					+ qualifyName(name.getCatalog(), name.getSchema(), "MSysACEs") + " WHERE  OBJECTID= "
					+ catalog.relationshipsParentId
					+ " and ACM in (983294,1048575,1048319)");

			// Update state for Catalog
			catalog.refreshCatalog(getConnection());

			auxStmt.close();
		}
	}

	/**
	 * Applies the parts of spec in a fixed order: rename columns (key 124), add columns (122),
	 * drop columns (78), modify columns or add relationships (126 and 196), then rename the table
	 * (83). Each step that changes the definition writes, saves and reloads jt, so the next step
	 * starts from the new bytes. Returns 1, dropTable's count when every column is dropped, or the
	 * update count of a table rename.
	 */
	protected int alterTable(ObjectName name, AlterSpec spec, int lockType, ConnectionInfo connInfo)
			throws SQLException
	{
		AccessMetaData auxConnection = null;
		DbObject jo = null;

		try {
			auxConnection = newConnection(connInfo, true);

			jo = auxConnection.openObject(121, name, 1, 0, false);
			// Only an AccessResultSet is accepted; views and linked tables are refused.
			if (!(jo instanceof AccessResultSet))
				throw SQLState.SQLException("You can't alter table for VIEW or LINKED TABLE.",
						393216);

			// Determine whether the table exists
			MetaTable g = catalog.getObjects(dbConnection, connInfo.charset);
			int tableId = g.find("name", name.getName(), "ParentId", catalog.tablesParentId + "");
			if (tableId < 0)
				throw SQLState.SQLException("Failed to alter table " + name + " because it doesn't exist.",
						212992);

			TableDef ddl = getTable(name.getName(), connInfo.charset, false);
			if (ddl == null)
				throw SQLState.SQLException("Failed to drop index in " + name.getName() + " because it doesn't exists.",
						212992);

			QueryState jt = loadTable(ddl, true, connInfo);

			try {
				// 1. Rename columns
				{
					ListHolder cd = (ListHolder)spec.get(124);
					if (cd != null) {
						// csize is where the column names start: header plus index-count block
						// plus column block.
						int csize = QueryState.headerLength(jt) + QueryState.indexCountBlockLength(jt)
								+ QueryState.columnBlockLength(jt);
						int namesLength = QueryState.columnNamesLength(jt, csize);

						for (int i = 0; i < cd.size(); i++) {
							String[] old2NewName = (String[])cd.get(i);
							ColumnDefinition cm = jt.findColumn(old2NewName[0], connInfo.charset);
							if (cm == null)
								throw SQLState.SQLException("Invalid column: " + old2NewName[0],
										213249);

							// Names are changed in memory first. Then every name is re-encoded in
							// definition order through columnNumberAt, unchanged names included.
							// The bytes after the old names are copied as they are.
							cm.rename(old2NewName[1]);
						}

						// Re-write the column names
						ByteSink buffer = new ByteSink();
						buffer.write(jt.buffer, 0, csize);

						// Write column names.
						for (int ndx = 0; ndx < jt.columnCount; ndx++) {
							int obj = QueryState.columnNumberAt(jt, ndx);
							int index = jt.columnIndex(obj);
							ColumnDefinition col = jt.columns[index];
							byte[] columnNameData;

							if (AccessPage.isJet3(catalog.version)) {
								columnNameData = UnicodeUtil.encode(col.getDisplayName(connInfo.charset), connInfo.charset);
								// Write the length of the name
								buffer.writeByte((byte)columnNameData.length);
							} else {
								columnNameData = AccessPage.encodeName(col.getDisplayName(connInfo.charset));
								// Write the length of the name
								buffer.writeShort((short)columnNameData.length);
							}

							// Write the encoded name to column's buffer
							buffer.write(columnNameData);
						}
						buffer.write(jt.buffer, csize + namesLength, jt.dataLength - (csize + namesLength));

						buffer.writeInt(0);
						buffer.writeInt(0);

						QueryState.writeDefinition(jt, jt.pageNo, buffer.toByteArray(), catalog, getConnection(), connInfo.charset);
						if (jt.buffer.length > jt.pageSize) jt.buffer = new byte[jt.pageSize];

						// Flush the data to disk in memory
						catalog.saveTable(jt, dbConnection);
						jt.reload(catalog, ddl, dbConnection, connInfo.charset);
					}
				}

				// 2. Add columns
				{
					ListHolder cd = (ListHolder)spec.get(122);
					if (cd != null) {
						int csize = QueryState.headerLength(jt) + QueryState.indexCountBlockLength(jt)
								+ QueryState.columnBlockLength(jt);
						int namesLength = QueryState.columnNamesLength(jt, csize);

						// Translate 'columns' to actual column definitions
						ColumnDefinition[] newColumns = null;
						{
							newColumns = new ColumnDefinition[cd.size()];
							for (int i = 0; i < newColumns.length; i++) {
								Object cs = cd.get(i);

								ColumnDefinition col;
								if (cs instanceof ColumnDefinition) {
									col = new ColumnDefinition((ColumnDefinition)cs);
								} else {
									col = new ColumnDefinition();
									AccessColumn.prepareColumn(catalog.version, col, (ColumnSpec)cs, connInfo.charset);
								}
								newColumns[i] = col;
								if (jt.findColumn(col.getName(), connInfo.charset) != null)
									throw SQLState.SQLException("Refuse to add an existed column "
											+ col.getDisplayName(connInfo.charset), 213249);
								// Added columns are always variable length, and numbering
								// continues after the current maximums. A table with 5 columns,
								// maximum number 5 and 2 variable columns gives the new column
								// number 5, index 6 and variable index 2.
								col.number = jt.maxColumnNumber + i;
								col.columnIndex = jt.columnCount + i + 1;
								col.fixed = false;
								col.variableIndex = jt.variableColumnCount + i;
							}
						}

						// Re-write the column list in Column definition block
						ByteSink buffer = new ByteSink();
						// New column records go right after the existing ones, followed by the old
						// names and then the new names. The rest of the old data is copied without
						// its last two bytes. The new column data and a 0xffff short come after
						// it.
						buffer.write(jt.buffer, 0, csize);
						for (int i = 0; i < newColumns.length; i++) {
							buffer.write(buildColumnRecord(catalog.version, 0x659, newColumns[i]));
						}
						buffer.write(jt.buffer, csize, namesLength);

						// Write column names.
						for (int cnt = 0; cnt < newColumns.length; cnt++) {
							String columnName = newColumns[cnt].getName();
							byte[] columnNameData;

							if (AccessPage.isJet3(catalog.version)) {
								columnNameData = UnicodeUtil.encode(columnName, connInfo.charset);
								// Write the length of the name
								buffer.writeByte((byte)columnNameData.length);
							} else {
								columnNameData = AccessPage.encodeName(columnName);
								// Write the length of the name
								buffer.writeShort((short)columnNameData.length);
							}

							// Write the encoded name to column's buffer
							buffer.write(columnNameData);
						}
						buffer.write(jt.buffer, csize + namesLength, jt.dataLength - (csize + namesLength) - 2);

						QueryState.writeColumnData(buffer, null, catalog, newColumns, getConnection(), connInfo);
						buffer.writeShort((short)0xffffffff);

						buffer.writeInt(0);
						buffer.writeInt(0);

						// Three shorts at offset 21 (isJet3) or 41 hold the maximum column number,
						// the variable column count and the column count. Each goes up by the
						// number of columns added: 5 columns plus 2 gives 7.
						int ml = AccessPage.isJet3(jt.version) ? 21 : 41;
						buffer.putShort(ml, jt.maxColumnNumber + newColumns.length);
						buffer.putShort(ml + 2, jt.variableColumnCount + newColumns.length);
						buffer.putShort(ml + 4, jt.columnCount + newColumns.length);

						QueryState.writeDefinition(jt, jt.pageNo, buffer.toByteArray(), catalog, getConnection(), connInfo.charset);
						if (jt.buffer.length > jt.pageSize) jt.buffer = new byte[jt.pageSize];

						// Flush the data to disk in memory
						catalog.saveTable(jt, dbConnection);
						jt.reload(catalog, ddl, dbConnection, connInfo.charset);
					}
				}

				// 3. Drop columns
				{
					ListHolder cd = (ListHolder)spec.get(78);
					if (cd != null) {
						int deleted = 0;
						boolean[] isDeleted = new boolean[jt.columnCount];
						ObjectArrayList dropKeys = new ObjectArrayList();
						for (int i = 0; i < cd.size(); i++) {
							String dropKey = (String)cd.get(i);

							// Find out the column index of the column
							int index = jt.indexOfColumn(dropKey, connInfo.charset);
							if (index < 0)
								throw SQLState.SQLException("Refuse to drop an inexistent column " + dropKey,
										213249);
							// A column named twice is counted once. The names of indexes on each
							// dropped column are collected so they can be removed.
							if (!isDeleted[index]) {
								QueryState.collectIndexNames(dropKeys, jt, index, connInfo.charset);
								isDeleted[index] = true;
								deleted++;
							}
						}

						// CASE: To delete all columns 
						if (jt.columnCount == deleted) {
							// When every column is dropped, the cached object is released, the
							// whole table is dropped, and dropTable's count is returned.
							IndexCache.release(jo, -1);
							return dropTable(false, name, lockType, connInfo);
						}

						// CASE: Delete indexes defined on the columns
						if (dropKeys.size() > 0) dropIndexes(true, name, dropKeys, connInfo);

						// csize ends the index-count block, where column records start. csize2
						// grows to cover the column records and names, so csize + csize2 is where
						// the remaining data begins.
						int csize = QueryState.headerLength(jt) + QueryState.indexCountBlockLength(jt);
						int csize2 = QueryState.columnBlockLength(jt);
						int csize3 = csize + csize2;
						csize2 += QueryState.columnNamesLength(jt, csize3);

						// Re-write the column list in Column definition block
						ByteSink buffer = new ByteSink();
						buffer.write(jt.buffer, 0, csize);
						// Records are 0x12 bytes for isJet3 and 0x19 otherwise, matching
						// buildColumnRecord. Record i is kept unless the column it describes is
						// being dropped.
						int tmp = AccessPage.isJet3(jt.version) ? 0x12 : 0x19;
						for (int i = 0; i < jt.columnCount; i++) {
							int colNum = QueryState.columnNumberAt(jt, i);
							if (isDeleted[jt.columnIndex(colNum)]) continue;

							buffer.write(jt.buffer, csize + i * tmp, tmp);
						}

						// Re-write the names of the remaining columns.
						for (int ndx = 0; ndx < jt.columnCount; ndx++) {
							int obj = QueryState.columnNumberAt(jt, ndx);
							int index = jt.columnIndex(obj);
							if (isDeleted[index]) continue;

							ColumnDefinition col = jt.columns[index];
							byte[] columnNameData;

							if (AccessPage.isJet3(catalog.version)) {
								columnNameData = UnicodeUtil.encode(col.getDisplayName(connInfo.charset), connInfo.charset);
								// Write the length of the name
								buffer.writeByte((byte)columnNameData.length);
							} else {
								columnNameData = AccessPage.encodeName(col.getDisplayName(connInfo.charset));
								// Write the length of the name
								buffer.writeShort((short)columnNameData.length);
							}

							// Write the encoded name to column's buffer
							buffer.write(columnNameData);
						}
						// The length of all trailing bytes on the last Columns.
						int tb = QueryState.trailerLength(jt);
						buffer.write(jt.buffer, csize + csize2, jt.dataLength - (csize + csize2) - tb);

						// Copy the sort info of the remaining columns.
						if (tb > 2) {
							int offset = jt.dataLength - tb;

							int offsets = 5 * 2;
							for (int i = 0; i < jt.columnCount; i++) {
								int sortInfo = QueryState.sortColumnAt(jt, i);
								if (sortInfo == 0xffff) break;
								if (isDeleted[jt.columnIndex(sortInfo)]) continue;
								buffer.write(jt.buffer, offset + i * offsets, offsets);
							}
						}
						buffer.writeShort((short)0xffffffff);

						buffer.writeInt(0);
						buffer.writeInt(0);

						// The column-count short at offset 25 (isJet3) or 45 becomes the number of
						// columns left.
						int ml = AccessPage.isJet3(jt.version) ? 25 : 45;
						buffer.putShort(ml, jt.columnCount - deleted);
						QueryState.writeDefinition(jt, jt.pageNo, buffer.toByteArray(), catalog, getConnection(), connInfo.charset);
						if (jt.buffer.length > jt.pageSize) jt.buffer = new byte[jt.pageSize];

						// Flush the data to disk in memory
						catalog.saveTable(jt, dbConnection);
						jt.reload(catalog, ddl, dbConnection, connInfo.charset);
					}
				}

				// 4. Modify columns, add relationships
				{
					ObjectArrayList relationships = (ObjectArrayList)spec.get(196);
					ObjectArrayList[] others = null;
					if (relationships != null) others = RelationshipDef.split(null, relationships);

					ListHolder c = (ListHolder)spec.get(126);
					if (c != null) {
						// Build a working list of columns ordered by position.
						ObjectArrayList columns = new ObjectArrayList(jt.columns.length);
						for (int i = 0; i < jt.columns.length; i++) {
							while (jt.columns[i].position >= columns.size()) {
								columns.add((Object)null);
							}
							columns.set(jt.columns[i].position, jt.columns[i]);
						}

						// Replace the modified columns with their new specifications.
						for (int i = 0; i < c.size(); i++) {
							ColumnSpec cs = (ColumnSpec)c.get(i);
							ColumnDefinition cm = jt.findColumn(cs.getName(), connInfo.charset);
							if (cm == null)
								throw SQLState.SQLException("Refuse to modify an inexistent column " + cs.getName(),
										213249);

							columns.set(cm.position, cs);
						}

						// Keep the existing indexes for the new table.
						if (jt.indexSet != null) {
							// Each existing index is passed to createTable in others[2] as a
							// definition of kind 142, with its column names and the original
							// Index.
							if (others == null) others = new ObjectArrayList[5];
							if (others[2] == null)
								others[2] = new ObjectArrayList();

							for (int i = 0; i < jt.indexSet.indexes.length; i++) {
								Index idx = jt.indexSet.indexes[i];
								ObjectArrayList indexColumns = new ObjectArrayList(idx.columnNumbers.length);
								for (int j = 0; j < idx.columnNumbers.length; j++)
									indexColumns.add((Object)jt.columns[idx.columnNumbers[j]].getDisplayName(connInfo.charset));
								RelationshipDef rd = new RelationshipDef(142,
										idx.getName(connInfo.charset), indexColumns);
								rd.index = idx;
								others[2].add(rd);
							}
						}

						// Now rebuild the columns in a new table,with a newly generated name.
						ObjectName newName = new ObjectName(name.getCatalog(), name.getSchema(), "_temp_" + nextTempSeed(), null);

						// The table is rebuilt under a temporary name, the rows are copied with
						// "select *", the original is dropped, and the copy is renamed. This
						// relies on both tables having the same column order. The relationships are
						// added after the rename, under the table's own name.
						ObjectArrayList relations = (others == null) ? null : others[3];
						// With others[3] set to null, createTable's own createRelationships call
						// returns at once. The list is put back for the call further down.
						if (others != null) others[3] = null;
						createTable(false, newName, columns, others, connInfo);
						if (others != null) others[3] = relations;

						IndexCache.release(jo, -1);

						Statement cs = auxConnection.createStatement();
						cs.executeUpdate("insert into " + qualifyName(newName.getCatalog(), newName.getSchema(), newName.getName())
								+ " select * from " + qualifyName(name.getCatalog(), name.getSchema(), name.getName()));
						dropTable(false, name, lockType, connInfo);
						cs.executeUpdate("rename table "
								+ qualifyName(newName.getCatalog(), newName.getSchema(), newName.getName()) + " to "
								+ qualifyName(null, null, name.getName()));
						cs.close();
					} else if (others != null) {
						// Build a RELATIONSHIP query,if specified
						String sql = RelationshipDef.buildSql(name, others);
						if (sql != null) {
							IndexCache.release(jo, -1);

							// Prepare and Execute the DDL statement to modify (Add) the relationship
							Statement auxStmt = auxConnection.createStatement();
							auxStmt.executeUpdate(sql);
							auxStmt.close();
						}
					}

					// Runs after either branch; with others null or no others[3] list it does
					// nothing.
					createRelationships(name, others, auxConnection, connInfo);
				}
			} catch (SQLException e) {
				// Any failure in steps 1 to 4 reloads jt from disk so its memory matches what was
				// saved, then rethrows with the table name.
				jt.reload(catalog, ddl, dbConnection, connInfo.charset);
				throw SQLState.setNextException("Failed to alter table " + name.getName() + ":" + e.getMessage(), e);
			}

			// 5. Rename table
			{
				ObjectArrayList lo = (ObjectArrayList)spec.get(83);
				if (lo != null) {
					// The new name is the last element of the list.
					String newTableName = (String)lo.get(lo.size() - 1);

					// Determine whether it exists a table with the same name
					int tbid = catalog.getObjects(dbConnection, connInfo.charset).find("name", newTableName, "ParentId",
							catalog.tablesParentId + "");
					// A clash with an existing table under the tables parent throws before any
					// update.
					if (tbid >= 0)
						throw SQLState.SQLException("Failed to rename table " + name
								+ " to an existent table " + newTableName + ".", 245760);
					// Prepare and Execute the DDL statement to update name in MSysObjects
					PreparedStatement auxStmt = auxConnection.prepareStatement("update "
							+ qualifyName(name.getCatalog(), name.getSchema(), "MSysObjects") + " set name=? where "
							+ "id=" + ddl.id);
					auxStmt.setString(1, newTableName);
					int rc = auxStmt.executeUpdate();
					auxStmt.close();

					// Update state for Catalog
					if (rc > 0) catalog.refreshCatalog(getConnection());

					return rc;
				}
			}
		} finally {
			// Runs on every exit, including the early returns: it releases the cached object and
			// closes the auxiliary connection.
			IndexCache.release(jo, -1);
			try {
				if (auxConnection != null) auxConnection.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		return 1;
	}

	/**
	 * Create a new auxiliary connection.
	 * 
	 * @param useCtor true to share the state of the given connection.
	 */
	private final static AccessMetaData newConnection(ConnectionInfo connInfo, boolean useCtor) throws SQLException
	{
		// Builds an internal auxiliary connection from a new ConnectionInfo with the same driver,
		// url, properties and context. It shares sharedState only when useCtor is true. Callers
		// close the returned connection themselves.
		ConnectionInfo connCopy = new ConnectionInfo(connInfo.driver, connInfo.url,
				connInfo.properties, connInfo.context);
		if (useCtor == true) connCopy.sharedState = connInfo.sharedState;
		connCopy.internal = true;
		AccessMetaData auxConnection = new AccessMetaData(connCopy, connCopy.properties, null);

		return auxConnection;
	}

	private static void closeQuietly(ResultSet rs, Statement stmt, Connection conn)
	{
		// Closes the result set, then the statement, then the connection, skipping nulls. The
		// first exception is swallowed and stops the remaining closes.
		try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		} catch (Exception e) {}
	}

	/**
	 * 给标识符加上引号（含双引号），输出格式："database/user"."identifier"
	 * 
	 * @param database
	 * @param user
	 * @param identifier
	 * @return
	 */
	protected final static String qualifyName(String database, String user, String identifier)
	{
		// Only single quotes in the identifier are doubled, and database and user are quoted as
		// one part joined by '/'. qualifyName("db", "u", "it's") gives "db/u"."it''s". A database
		// alone gives "db"."x", and two nulls give just "x".
		identifier = StringUtil.replace(identifier, "'", "''");
		identifier = "\"" + identifier + "\"";
		if (database != null) {
			if (user == null) user = database;
			else user = database + '/' + user;
		}
		if (user != null) identifier = "\"" + user + "\"." + identifier;

		return identifier;
	}

	/**
	 * 给标识符加上括号，输出格式：[eg.{TABLE_NAME}]
	 * 
	 * @param identifier
	 * @return
	 */
	private final static String bracketIfNeeded(String identifier)
	{
		// Brackets a name when it is empty, contains a space without already starting with '[',
		// starts with a digit, or contains '-'. The length test comes first, so charAt(0) is never
		// reached on an empty string. "Order Total" becomes [Order Total] and "2nd" becomes [2nd].
		if ((identifier.length() == 0)
				|| (!identifier.startsWith("[") && identifier.indexOf(' ') >= 0)
				|| Character.isDigit(identifier.charAt(0))
				|| identifier.indexOf('-') >= 0) return "[" + identifier + "]";

		return identifier;
	}

	protected final static ProcedureInfo buildSql(String all, TableDef tableInfo, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		// Chooses the builder from the stored object type: 48 update, 32 delete, 64 insert. Type
		// 0, type 16, or any type with bit 0x80, 0x10000000 or 0x8000000 is read as a select, and
		// anything else throws.
		if (tableInfo.type == 48) return buildUpdate(all, tableInfo, database, connInfo);
		if (tableInfo.type == 32) return buildDelete(all, tableInfo, database, connInfo);
		if (tableInfo.type == 64) return buildInsert(all, tableInfo, database, connInfo);
		if ((tableInfo.type != 0)
				&& (tableInfo.type != 16)
				&& ((tableInfo.type & 0x80) == 0)
				&& ((tableInfo.type & 0x10000000) == 0)
				&& ((tableInfo.type & 0x8000000) == 0))
			throw SQLState.SQLException("Don't know the meaning of " + tableInfo.getName(connInfo.charset),
					40960);

		return buildSelect(all, tableInfo, database, connInfo);
	}

	private final static String convertExpression(String sql, int[] macros)
	{
		// Rewrites a stored query expression in one pass. Outside strings, '!' becomes '.' and '&'
		// becomes '+'. A '"', '#' or ''' opens a string that ends only at the same character, and
		// all three are written as '''. A ''' inside a string opened by another delimiter is
		// doubled. Letters, digits, space, tab and '_' build a word. Listed punctuation ends the
		// word, which passes through convertLiteral before the punctuation is copied. Any other
		// character joins the word and marks it for quoting.
		TextBuilder copy = new TextBuilder();
		boolean inString = false;
		boolean nonSpace = false;
		char strDelimiter = 0;
		TextBuilder literal = new TextBuilder();

		// Tracing [Forms]!Qty & "a'b": '[' is copied, Forms ends at ']', '!' becomes '.', '&'
		// becomes '+', and the string becomes 'a''b'. That gives [Forms].Qty + 'a''b', and the
		// final replace leaves Qty + 'a''b' with macros[0] = 1.
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			switch (ch) {
			case '!':
				// CASE: a field qualifier
				if (inString) break;
				ch = '.';
				break;
			case '"':
			case '#':
			case '\'':
				// CASE: string delimiters are converted to '\''
				if (inString) {
					if (strDelimiter == ch) {
						inString = false;
						ch = '\'';
					} else if (ch == '\'') {
						copy.append('\'');
					}
				} else {
					inString = true;
					strDelimiter = ch;
					ch = '\'';
				}
				break;
			case '&':
				// CASE: sql string concating operator
				if (inString) break;
				ch = '+';
				break;
			}

			if (!inString) {
				if (Character.isLetterOrDigit(ch)) {
					literal.append(ch);
					continue;
				}

				switch (ch) {
				case '\t':
				case ' ':
				case '_':
					literal.append(ch);
					continue;
				case '\r':
				case '\n':
				case '!':
				case '(':
				case ')':
				case '[':
				case ']':
				case '<':
				case '=':
				case '+':
				case '-':
				case '*':
				case '/':
				case '\'':
				case '%':
				case '>':
				case ';':
				case ',':
				case '.':
					break;
				default:
					// Other characters make the literal a quoted identifier.
					literal.append(ch);
					nonSpace = true;
					continue;
				}
			}

			// CASE: meet an identifier, numeric constant, or operator
			if (literal.length() > 0) {
				copy.appendText(convertLiteral(literal.toString(), ch, nonSpace));
				literal.clear();
			}

			copy.append(ch);
			nonSpace = false;
		}
		if (literal.length() > 0) {
			copy.appendText(convertLiteral(literal.toString(), '\0', nonSpace));
			literal.clear();
		}

		return replaceIgnoreCase(copy.toString(), "[Forms].", "", macros);
	}

	/**
	 * Replaces every match regardless of case. A lower-case shadow copy is edited in step so the
	 * indexes stay aligned, and counters[0] goes up once per replacement. Searching resumes after
	 * the inserted text, so text produced by a replacement is not matched again.
	 */
	private final static String replaceIgnoreCase(String original, String from, String to, int[] counters)
	{
		String lfrom = from.toLowerCase();
		String loriginal = original.toLowerCase();
		int i = loriginal.indexOf(lfrom, 0);
		int lfroml = lfrom.length();
		int toL = to.length();
		while (i >= 0) {
			original = original.substring(0, i) + to + original.substring(i + lfroml);
			loriginal = loriginal.substring(0, i) + to + loriginal.substring(i + lfroml);
			i = loriginal.indexOf(lfrom, i + toL);
			counters[0]++;
		}

		return original;
	}

	/**
	 * yes and no, in any case, become true and false. FIX becomes int only when followed by '('. A
	 * word marked for quoting loses its spaces and tabs and is wrapped in double quotes, unless it
	 * ended at '"' or ']': "a$ b" ending at ',' becomes "a$b". Other words pass through unchanged,
	 * trailing spaces included.
	 */
	protected final static String convertLiteral(String literal, char terminator, boolean quoted)
	{
		if (literal.equalsIgnoreCase("yes")) return "true";
		if (literal.equalsIgnoreCase("no")) return "false";
		if (literal.equalsIgnoreCase("fix") && terminator == '(') return "int";

		if (quoted && terminator != '\"' && terminator != ']') {
			// CASE: quote the identifier without spaces and tabs
			literal = StringSplitter.removeAll(StringSplitter.removeAll(literal, ' '), '\t');
			literal = '\"' + literal + '\"';
		}

		return literal;
	}

	/**
	 * Rebuilds a stored select, union or crosstab query as SQL from its rows in the queries system
	 * table. Each row's Attribute gives its role: 1 flags, 2 parameter, 3 modifiers, 4 input
	 * table, 5 source table, 6 output column, 7 join, 8 where, 9 group by, 10 having, 11 order by.
	 * The parameter count returned is the declared parameters plus the [Forms]. references
	 * removed.
	 */
	private final static ProcedureInfo buildSelect(String all, TableDef tableInfo, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		AccessMetaData auxConnection = null;
		Statement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			// The auxiliary connection is switched to this database's catalog when it is not the
			// connection's current file.
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());
			QueryProperties paems = new QueryProperties();
			paems.name = all;

			MetaTable aux = database.catalog.getQueries(database.dbConnection, connInfo.charset);
			int[] dataIdx = aux.findAll("ObjectId", new Integer(tableInfo.id));
			int[] macros = new int[1];
			for (int i = 0; i < dataIdx.length; i++) {
				int index = dataIdx[i];
				int type = aux.getInt(index, "Attribute");
				String identifier1 = aux.getString(index, "Name1");
				String identifier2 = aux.getString(index, "Name2");
				String expression = aux.getString(index, "Expression");
				int category = aux.getInt(index, "Flag");

				switch (type) {
				case 1:
					paems.flags = category;
					break;
				case 2:
					// CASE: PARAMETERS
					paems.parameters.add(identifier1);
					break;
				case 3:
					{
						// In a union, modifier rows only choose UNION ALL (category 1) or UNION.
						// Otherwise the flag bits give DISTINCT (0x02) or DISTINCTROW (0x08), TOP
						// n (0x10) with PERCENT (0x20), and select * (0x01).
						if (paems.isUnion()) {
							if (category == 1) {
								paems.modifiers.append("UNION ALL ");
							} else {
								paems.modifiers.append("UNION ");
							}
						} else {
							if ((category & 0x02) != 0) {
								paems.modifiers.append("DISTINCT ");
							} else if ((category & 0x08) != 0) {
								paems.modifiers.append("DISTINCTROW ");
							}

							if ((category & 0x10) != 0) {
								paems.modifiers.append("TOP " + identifier1 + " ");
								if ((category & 0x20) != 0) {
									paems.modifiers.append("PERCENT ");
								}
							}

							if ((category & 0x01) != 0) {
								// CASE: 'select *'
								paems.selectList.add("*");
							}
						}
						break;
					}
				case 4:
					// The input table stored here prefixes the names of source tables read after
					// it, so it only affects type-5 rows that come later.
					paems.inputTable = identifier1;
					break;
				case 5:
					{
						if (paems.isUnion()) {
							paems.fromList.add(convertExpression(expression, macros));
							break;
						}

						// The output name is the alias when one is present. A row without a table
						// name is a subquery, written as (expression) AS alias. A table name with
						// spaces gets brackets, and an input table is put in front of it in double
						// quotes.
						if (identifier2 == null) {
							paems.outputNames.add(identifier1);
						} else {
							paems.outputNames.add(identifier2);
						}

						// Checking 'identifier1'
						if (identifier1 == null) {
							expression = convertExpression(expression, macros);
							paems.fromList.add("(" + expression + ") AS " + bracketIfNeeded(identifier2));
							break;
						} else if ((identifier1.indexOf(' ') >= 0) && (identifier1.indexOf('[') < 0)) {
							identifier1 = "[" + identifier1 + "]";
						}
						if (paems.inputTable != null) {
							identifier1 = "\"" + paems.inputTable + "\"." + identifier1;
						}

						if (identifier2 == null) {
							paems.fromList.add(identifier1);
						} else {
							paems.fromList.add(identifier1 + " AS " + bracketIfNeeded(identifier2));
						}
						break;
					}
				case 6:
					{
						expression = convertExpression(expression, macros);
						if (!paems.isCrosstab()) {
							if (identifier1 == null) {
								paems.selectList.add(expression);
								break;
							}
							paems.selectList.add(expression + " AS " + bracketIfNeeded(identifier1));
							break;
						}

						// In a crosstab, category 2 is a grouped column with everything up to its
						// first '.' removed, so a.b.c keeps b.c. Category 0 is the pivot value and
						// category 1 the pivot column.
						if (category == 2) {
							// CASE: a grouped column of a crosstab query
							int foff = expression.indexOf('.');
							if (foff > 0) expression = expression.substring(foff + 1);
							if (identifier1 == null) {
								paems.selectList.add(expression);
								break;
							}
							paems.selectList.add(expression + " AS " + bracketIfNeeded(identifier1));
							break;
						}
						if (category == 0) {
							// CASE: the pivot value
							if (identifier1 == null) {
								paems.pivotValue = expression;
								break;
							}
							paems.pivotValue = expression;
							break;
						}
						if (category == 1) {
							// CASE: the pivot column
							paems.pivotColumn = expression;
						}
						break;
					}
				case 9:
					{
						expression = convertExpression(expression, macros);
						// In a crosstab only group rows of category 2 are kept.
						if (paems.isCrosstab() && category != 2) break;
						paems.groupBy.add(expression);
						break;
					}
				case 8:
					paems.where = convertExpression(expression, macros);
					break;
				case 10:
					paems.having = convertExpression(expression, macros);
					break;
				case 11:
					{
						expression = convertExpression(expression, macros);
						// Name1 "D", in any case, marks a descending sort.
						if ("D".equalsIgnoreCase(identifier1)) paems.orderBy.add(expression + " DESC");
						else paems.orderBy.add(expression);
						break;
					}
				case 7:
					{
						expression = convertExpression(expression, macros);
						// Category 1 is INNER, 2 LEFT, and any other RIGHT. Rows with the same
						// left table, join kind and right table are merged, and differing
						// conditions are joined with AND: A=B then C=D gives (A=B) AND (C=D).
						String keyword = (category == 1) ? "INNER" : (category == 2) ? "LEFT"
								: "RIGHT";
						keyword += " JOIN";

						// Merge 'JOIN' in one item
						int n = 0;
						for (; n < paems.joins.size(); n++) {
							String[] old = (String[])paems.joins.get(n);
							if (identifier1.equals(old[0]) && keyword.equals(old[1])
									&& identifier2.equals(old[2])) {
								if (!old[3].equals(expression)) old[3] = "(" + old[3] + ") AND ("
										+ expression + ")";
								break;
							}
						}

						if (n == paems.joins.size()) paems.joins
						.add(new String[] { identifier1, keyword, identifier2, expression });
						break;
					}
				default:
					break;
				}
			}

			StringBuffer expr = new StringBuffer(250);
			if (paems.isUnion()) {
				// A union uses only the first two converted expressions, joined by the modifier
				// text.
				expr.append((String)paems.fromList.get(0));
				expr.append(' ');
				expr.append(paems.modifiers.toString());
				expr.append((String)paems.fromList.get(1));
			} else {
				expr.append("SELECT ");
				expr.append(paems.modifiers.toString());

				for (int i = 0; i < paems.selectList.size(); i++) {
					String exp = (String)paems.selectList.get(i);
					expr.append(exp);
					if (i < paems.selectList.size() - 1) {
						expr.append(',');
					}
				}

				expr.append(" FROM ");
				// Joins are merged into JoinTreeNode trees, which must reduce to exactly one, or
				// the view is rejected. Join pairs collected beside the tree are added as AND
				// conditions. Source tables the join did not consume (those not in removedColumns)
				// follow after commas.
				if (paems.joins.size() > 0) {
					ObjectArrayList list = new ObjectArrayList();
					for (int i = 0; i < paems.joins.size(); i++)
						JoinTreeNode.addJoinClause(list, ((String[])paems.joins
								.get(i)));
					JoinTreeNode.mergeDuplicateNodes(list);

					// The joins must form a single tree.
					JoinTreeNode innerJoin = null;
					ObjectArrayList other = new ObjectArrayList();
					if (list.size() == 1) {
						innerJoin = (JoinTreeNode)list.get(0);
						JoinTreeNode.collectJoins(innerJoin, other);
					}

					if (innerJoin == null) {
						throw SQLState.SQLException(
								"Inner Error for VIEW: corrupted view definition informtion in View "
								+ tableInfo.getName(connInfo.charset), 393216);
					}

					IntList removedColumns = new IntList();
					String jointCause = innerJoin.buildJoinSql(null, null, removedColumns, paems, tableInfo,
							connInfo);

					for (int i = 0; i < other.size(); i++) {
						String[] joinPairs = (String[])other.get(i);
						jointCause = jointCause + " AND " + joinPairs[3];
					}
					if (paems.isCrosstab()) {
						jointCause = "(" + jointCause + ")";
					}

					// Append the tables that are not part of the joins.
					for (int i = 0; i < paems.fromList.size(); i++) {
						if (removedColumns.contains(i)) continue;
						jointCause += "," + (String)paems.fromList.get(i);
					}

					paems.fromList.clear();
					paems.fromList.add(jointCause);
				}

				for (int i = 0; i < paems.fromList.size(); i++) {
					String exp = (String)paems.fromList.get(i);
					expr.append(exp);
					if (i < paems.fromList.size() - 1) {
						expr.append(',');
					}
				}
			}

			// The pivot clause is aliased with the query's own name.
			if (paems.isCrosstab()) {
				expr.append(" PIVOT ( ");
				expr.append(paems.pivotValue);
				expr.append(" FOR ");
				expr.append(paems.pivotColumn);
				expr.append(" ) AS ");
				expr.append(bracketIfNeeded(tableInfo.getName(connInfo.charset)));
			}

			if (paems.where != null) {
				expr.append(" WHERE ");
				expr.append(paems.where);
			}

			if (paems.groupBy.size() > 0) {
				expr.append(" GROUP BY ");

				for (int i = 0; i < paems.groupBy.size(); i++) {
					String exp = (String)paems.groupBy.get(i);
					expr.append(exp);
					if (i < paems.groupBy.size() - 1) {
						expr.append(',');
					}
				}
			}

			if (paems.having != null) {
				expr.append(" HAVING ");
				expr.append(paems.having);
			}

			if (paems.orderBy.size() > 0) {
				expr.append(" ORDER BY ");

				for (int i = 0; i < paems.orderBy.size(); i++) {
					String exp = (String)paems.orderBy.get(i);
					expr.append(exp);
					if (i < paems.orderBy.size() - 1) {
						expr.append(',');
					}
				}
			}

			expr.append(';');
			paems.sql = expr.toString();

			//INFO: + is the operator of SQL 
			paems.sql = StringUtil.replace(paems.sql, " & ", "+");

			// Prepare params
			return new ProcedureInfo(paems.sql, paems.parameters.size() + macros[0], true);
		} finally {
			closeQuietly(null, auxStmt, auxConnection);
		}
			}

	/**
	 * Rebuilds a delete query from row 5 (table) and row 8 (where). The where text is used as
	 * stored, without convertExpression, and no parameters are reported.
	 */
	private final static ProcedureInfo buildDelete(String all, TableDef tableInfo, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		AccessMetaData auxConnection = null;
		Statement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());
			DeleteQuery paems = new DeleteQuery();
			paems.name = all;

			MetaTable aux = database.catalog.getQueries(database.dbConnection, connInfo.charset);
			int[] dataIdx = aux.findAll("ObjectId", new Integer(tableInfo.id));
			for (int i = 0; i < dataIdx.length; i++) {
				int index = dataIdx[i];
				int type = aux.getInt(index, "Attribute");
				String identifier1 = aux.getString(index, "Name1");
				String expression = aux.getString(index, "Expression");

				switch (type) {
				case 5:
					paems.table = identifier1;
					break;
				case 8:
					paems.where = expression;
					break;
				}
			}

			StringBuffer expr = new StringBuffer(250);
			expr.append("DELETE FROM ");
			expr.append(paems.table);

			if (paems.where != null) {
				expr.append(" WHERE ");
				expr.append(paems.where);
			}

			expr.append(';');
			paems.sql = expr.toString();

			//INFO: + is the operator of SQL 
			paems.sql = StringUtil.replace(paems.sql, " & ", "+");

			// Prepare params
			return new ProcedureInfo(paems.sql, 0, false);
		} finally {
			closeQuietly(null, auxStmt, auxConnection);
		}
			}

	/**
	 * Rebuilds an update from row 5 (table), rows 6 (column and value) and row 8 (where). A column
	 * name loses everything up to its first '.', so T.Price becomes Price. Values and the where
	 * text are used as stored.
	 */
	private final static ProcedureInfo buildUpdate(String forName, TableDef tableInfo, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		AccessMetaData auxConnection = null;
		Statement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());
			UpdateQuery paems = new UpdateQuery();
			paems.name = forName;

			MetaTable aux = database.catalog.getQueries(database.dbConnection, connInfo.charset);
			int[] dataIdx = aux.findAll("ObjectId", new Integer(tableInfo.id));
			for (int i = 0; i < dataIdx.length; i++) {
				int index = dataIdx[i];
				int type = aux.getInt(index, "Attribute");
				String identifier1 = aux.getString(index, "Name1");
				String identifier2 = aux.getString(index, "Name2");
				String expression = aux.getString(index, "Expression");

				switch (type) {
				case 5:
					paems.table = identifier1;
					break;
				case 6:
					if (identifier2.indexOf('.') > 0) identifier2 = identifier2
							.substring(identifier2.indexOf('.') + 1);
					paems.columns.add(identifier2);
					paems.values.add(expression);
					break;
				case 8:
					paems.where = expression;
					break;
				}
			}

			StringBuffer expr = new StringBuffer(250);
			expr.append("UPDATE ");
			expr.append(paems.table);
			expr.append(" SET ");

			for (int i = 0; i < paems.columns.size(); i++) {
				String exp1 = (String)paems.columns.get(i);
				String exp2 = (String)paems.values.get(i);

				expr.append(exp1);
				expr.append("=");
				expr.append(exp2);
				if (i < paems.columns.size() - 1) {
					expr.append(',');
				}
			}

			if (paems.where != null) {
				expr.append(" WHERE ");
				expr.append(paems.where);
			}

			expr.append(';');
			paems.sql = expr.toString();

			//INFO: + is the operator of SQL 
			paems.sql = StringUtil.replace(paems.sql, " & ", "+");

			// Prepare params
			return new ProcedureInfo(paems.sql, 0, false);
		} finally {
			closeQuietly(null, auxStmt, auxConnection);
		}
			}

	/**
	 * Rebuilds an insert from row 1 (target table) and rows 6 (column and value), listing columns
	 * and values in row order. Column qualifiers are stripped as in buildUpdate. With no type-6
	 * rows, the text becomes INSERT INTO t () VALUES();.
	 */
	private final static ProcedureInfo buildInsert(String queryName, TableDef tableInfo, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		AccessMetaData auxConnection = null;
		Statement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());
			InsertQuery paems = new InsertQuery();
			paems.name = queryName;

			MetaTable aux = database.catalog.getQueries(database.dbConnection, connInfo.charset);
			int[] dataIdx = aux.findAll("ObjectId", new Integer(tableInfo.id));
			for (int i = 0; i < dataIdx.length; i++) {
				int index = dataIdx[i];
				int type = aux.getInt(index, "Attribute");
				String identifier1 = aux.getString(index, "Name1");
				String identifier2 = aux.getString(index, "Name2");
				String expression = aux.getString(index, "Expression");

				switch (type) {
				case 1:
					paems.table = identifier1;
					break;
				case 6:
					if (identifier2.indexOf('.') > 0) identifier2 = identifier2
							.substring(identifier2.indexOf('.') + 1);
					paems.columns.add(identifier2);
					paems.values.add(expression);
					break;
				}
			}

			StringBuffer expr = new StringBuffer(250);
			expr.append("INSERT INTO ");
			expr.append(paems.table);

			expr.append(" (");
			for (int i = 0; i < paems.columns.size(); i++) {
				String exp1 = (String)paems.columns.get(i);
				expr.append(exp1);
				if (i < paems.columns.size() - 1) {
					expr.append(',');
				}
			}
			expr.append(')');

			expr.append(" VALUES(");
			for (int i = 0; i < paems.columns.size(); i++) {
				String exp2 = (String)paems.values.get(i);
				expr.append(exp2);
				if (i < paems.columns.size() - 1) {
					expr.append(',');
				}
			}
			expr.append(')');

			expr.append(';');
			paems.sql = expr.toString();

			//INFO: + is the operator of SQL 
			paems.sql = StringUtil.replace(paems.sql, " & ", "+");

			// Prepare params
			return new ProcedureInfo(paems.sql, 0, false);
		} finally {
			closeQuietly(null, auxStmt, auxConnection);
		}
			}

	/**
	 * Lists the relationships in which curProc is the referencing object, one 14-element row per
	 * column. Slot 2 is the referenced object, 3 the referenced column, 6 curProc, 7 the column, 8
	 * icolumn, and 11 and 12 the relationship name. From grbit: slot 9 is 4 with bit 0x2, else 0
	 * with 0x100, else 3; slot 10 is 4 with 0x2, else 0 with 0x1000, else 3; slot 13 is 7 with
	 * 0x2, else 6.
	 */
	protected static ObjectArrayList listRelationshipsFrom(String catalog, String user, String curProc,
			AccessDatabase2 database, ConnectionInfo connInfo) throws SQLException
			{
		ObjectArrayList fks = new ObjectArrayList(10);
		Object[] r = new Object[] { catalog, user, null, null, catalog, user, curProc, null,
				null, null, null,
				null, null, null };

		MetaTable g = database.catalog.getRelationships(database.dbConnection, connInfo.charset);

		int[] indexs = g.findAll("szObject", curProc);
		for (int i = 0; i < indexs.length; i++) {
			int index = indexs[i];
			int attr = g.getInt(index, "grbit");

			// Relationship Columns
			r[7] = g.getString(index, "szColumn");
			// Relationship To which column in any others
			r[2] = g.getString(index, "szReferencedObject");
			r[3] = g.getString(index, "szReferencedColumn");
			r[8] = new Short(g.getShort(index, "icolumn"));
			// Relationship Types
			if ((attr & 2) != 0) {
				r[9] = new Short((short)4);
			} else if ((attr & 0x100) != 0) {
				r[9] = new Short((short)0);
			} else {
				r[9] = new Short((short)3);
			}
			if ((attr & 2) != 0) {
				r[10] = new Short((short)4);
			} else if ((attr & 0x1000) != 0) {
				r[10] = new Short((short)0);
			} else {
				r[10] = new Short((short)3);
			}
			// Relationship Constraint Name
			r[11] = r[12] = g.getString(index, "szRelationship");
			if ((attr & 2) != 0) {
				r[13] = new Short((short)7);
			} else {
				r[13] = new Short((short)6);
			}

			fks.add(r);
			// Each next row starts from ArrayUtils.copyOf of the previous one, so the catalog,
			// user and other fixed fields carry over.
			r = ArrayUtils.copyOf(r);
		}

		return fks;
			}

	/**
	 * Uses the same row layout and grbit decoding as listRelationshipsFrom, but selects rows whose
	 * referenced object is curProc. Slot 2 holds curProc and slot 6 the referencing object.
	 */
	protected static ObjectArrayList listRelationshipsTo(String catalog, String user, String curProc, AccessDatabase2 database, ConnectionInfo connInfo)
			throws SQLException
			{
		ObjectArrayList fks = new ObjectArrayList(10);
		Object[] r = new Object[] { catalog, user, curProc, null, catalog, user, null, null,
				null, null, null,
				null, null, null };

		MetaTable g = database.catalog.getRelationships(database.dbConnection, connInfo.charset);

		int[] indexs = g.findAll("szReferencedObject", curProc);
		for (int i = 0; i < indexs.length; i++) {
			int index = indexs[i];
			int attr = g.getInt(index, "grbit");

			// Relationship FROM which table
			r[6] = g.getString(index, "szObject");
			// Relationship Columns
			r[7] = g.getString(index, "szColumn");
			// Relationship TO which column in current table
			r[3] = g.getString(index, "szReferencedColumn");
			r[8] = new Short(g.getShort(index, "icolumn"));
			// Relationship Types
			if ((attr & 2) != 0) {
				r[9] = new Short((short)4);
			} else if ((attr & 0x100) != 0) {
				r[9] = new Short((short)0);
			} else {
				r[9] = new Short((short)3);
			}
			if ((attr & 2) != 0) {
				r[10] = new Short((short)4);
			} else if ((attr & 0x1000) != 0) {
				r[10] = new Short((short)0);
			} else {
				r[10] = new Short((short)3);
			}
			// Relationship Constraint Name
			r[11] = r[12] = g.getString(index, "szRelationship");
			if ((attr & 2) != 0) {
				r[13] = new Short((short)7);
			} else {
				r[13] = new Short((short)6);
			}

			fks.add(r);
			r = ArrayUtils.copyOf(r);
		}

		return fks;
			}

	private final static void loadComplexInfo(TableDef ddl, ColumnDefinition col, AccessDatabase2 database,
			ConnectionInfo connInfo) throws SQLException
			{
		// An append-only column takes the first record of its table whose ComplexTypeObjectID is
		// above 39; other columns match by column name. With no record, or no flat table with that
		// id, col.complexInfo stays unset.
		MetaTable g = database.catalog.getComplexColumns(database.dbConnection, connInfo.charset);

		int dbID = -1;

		if (col.appendOnly) {
			int[] records = g.findAll("ConceptualTableID", ddl.id + "");
			for (int i = 0; i < records.length; i++) {
				if (g.getInt(records[i], "ComplexTypeObjectID") > 39) {
					dbID = records[i];
					break;
				}
			}
		} else {
			dbID = g.find("ConceptualTableID", ddl.id + "", "ColumnName",
					col.getName());
		}

		if (dbID >= 0) {
			TableInfo info = new TableInfo();
			info.connInfo = connInfo;
			info.valueColumn = g.getString(dbID, "ColumnName");
			info.conceptualTableId = g.getInt(dbID, "ConceptualTableID");
			info.flatTableId = g.getInt(dbID, "FlatTableID");
			info.complexTypeId = g.getInt(dbID, "ComplexTypeObjectID");
			info.complexId = g.getInt(dbID, "ComplexID");
			info.sqlType = complexTypeToSqlType(col, info.complexTypeId);

			// Find the flat table holding the values
			int flatid = database.catalog
					.getObjects(database.dbConnection, connInfo.charset).findFirst("Id",
							info.flatTableId + "");
			if (flatid >= 0) {
				info.flatTableName = database.catalog
						.getObjects(database.dbConnection, connInfo.charset).getString(flatid, "Name");

				TableDef ddl2 = database.getTable(info.flatTableName, null, true);
				if (ddl2 == null)
					throw SQLState.SQLException("Appendonly memo information was invalid",
							139264);
				QueryState jta = database.loadTable(ddl2, false, connInfo);

				// Type 93 gives the date column for append-only or VersionHistory_ columns. An
				// autonumber type-4 column with '_' after the first character gives the order
				// column, and a non-autonumber type-4 column starting with '_' gives the foreign
				// key. Type -1 gives the value column for VersionHistory_ columns. Later matches
				// replace earlier ones.
				for (int i = 0; i < jta.columns.length; i++) {
					if ((col.appendOnly || col.getName().startsWith("VersionHistory_"))
							&& (jta.columns[i].getSqlType() == 93)) {
						info.dateColumn = jta.columns[i].getName();
					}

					if (jta.columns[i].getSqlType() == 4) {
						if (jta.columns[i].isAutoNumber()) {
							if (jta.columns[i].getName().indexOf("_") > 0) {
								info.orderColumn = jta.columns[i].getName();
							}
						} else if (jta.columns[i].getName().startsWith("_")) {
							info.foreignKeyColumn = jta.columns[i].getName();
						}
					}

					if (jta.columns[i].getSqlType() == -1
							&& col.getName().startsWith("VersionHistory_")) {
						info.valueColumn = jta.columns[i].getName();
					}
				}

				// Append-only columns need a date column, and every complex column needs the
				// foreign-key and order columns; otherwise loading fails.
				if (col.appendOnly && info.dateColumn == null) {
					throw SQLState.SQLException("Appendonly memo information was invalid",
							139264);
				}

				if (info.foreignKeyColumn == null || info.orderColumn == null) {
					throw SQLState.SQLException("FlatTable information was invalid",
							139264);
				}

				col.complexInfo = info;
			}
		}
			}

	/**
	 * Reads the stored values for one row (keyValue) from the column's flat table, sorted by the
	 * order column. With a date column each element is a {date, value} pair. For SQL type 2000
	 * each element is a {FileName, FileData} pair. Otherwise each element is the plain value.
	 * Returns null when there are no rows.
	 */
	protected final static Object[] loadMultiValue(String tableName, ColumnDefinition col, int keyValue,
			AccessDatabase2 database) throws SQLException
			{
		// Uses the ConnectionInfo that loadComplexInfo saved, so complexInfo must already be set.
		ConnectionInfo connInfo = col.complexInfo.connInfo;
		// The result is not kept; the call only throws when tableName is unknown.
		database.getTable(tableName, connInfo.charset, true);

		AccessMetaData auxConnection = null;
		Statement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());

			auxStmt = auxConnection.createStatement();

			String stmt = null;
			if (col.complexInfo.dateColumn != null) {
				stmt = "select " + "\"" + col.complexInfo.dateColumn + "\"" + "," + "\""
						+ col.complexInfo.valueColumn + "\"" + " from " + "\"" + col.complexInfo.flatTableName + "\""
						+ " where " + "\"" + col.complexInfo.foreignKeyColumn + "\"" + "="
						+ keyValue + " and " + "\"" + col.complexInfo.valueColumn
						+ "\"!=null order by " + "\"" + col.complexInfo.orderColumn + "\"" + ";";
			} else if (col.complexInfo.sqlType == 2000) {
				stmt = "select FileName,FileData" + " from " + "\"" + col.complexInfo.flatTableName
						+ "\"" + " where " + "\"" + col.complexInfo.foreignKeyColumn + "\"" + "="
						+ keyValue + " order by " + "\"" + col.complexInfo.orderColumn + "\"" + ";";
			} else {
				stmt = "select Value" + " from " + "\"" + col.complexInfo.flatTableName
						+ "\"" + " where " + "\"" + col.complexInfo.foreignKeyColumn + "\"" + "="
						+ keyValue + " order by " + "\"" + col.complexInfo.orderColumn + "\"" + ";";
			}

			ResultSet rs = auxStmt.executeQuery(stmt);

			ObjectArrayList list = new ObjectArrayList();
			if (col.complexInfo.dateColumn != null || col.complexInfo.sqlType == 2000) {
				while (rs.next()) {
					list.add((Object)new Object[] { rs.getObject(1), rs.getObject(2) });
				}
			} else {
				while (rs.next()) {
					list.add(rs.getObject(1));
				}
			}
			rs.close();

			return (list.size() == 0) ? null : list.toArray();
		} finally {
			try {
				auxStmt.close();
				auxConnection.close();
			} catch (Exception e) {}
		}
			}

	/**
	 * Inserts values for one row into the column's flat table. An append-only column inserts one
	 * {now, object} row. SQL type 2000 throws before any statement is prepared. Other columns
	 * insert each element of an Object array, or object itself. When saveImmediately is false, all
	 * existing values for keyValue are deleted first, so the new list replaces them.
	 */
	protected final static void saveMultiValue(ColumnDefinition col, int keyValue, Object object,
			AccessDatabase2 database, boolean saveImmediately) throws SQLException
			{
		ConnectionInfo connInfo = col.complexInfo.connInfo;

		AccessMetaData auxConnection = null;
		PreparedStatement auxStmt = null;
		try {
			auxConnection = newConnection(connInfo, false);
			if (!database.workspace.equals(connInfo.currentFile)) auxConnection.setCatalog(database.workspace.getCatalogName());

			String sql = null, sql2 = null;

			if (col.appendOnly) {
				sql = "insert into " + "\"" + col.complexInfo.flatTableName + "\"" + " (\""
						+ col.complexInfo.dateColumn + "\",\"" + col.getName() + "\",\""
						+ col.complexInfo.foreignKeyColumn + "\")" + " values(?,?," + keyValue + ")";
			} else if (col.complexInfo.sqlType == 2000) {
				sql = "insert into " + "\"" + col.complexInfo.flatTableName
						+ "\" (FileName,FileData,FileType,\"" + col.complexInfo.foreignKeyColumn + "\")"
						+ " values(?,?,?," + keyValue + ")";
				throw SQLState.SQLException(
						"Do not support update/insert operation on Attachment column.", 40960);
			} else {
				sql = "insert into "
						+ "\""
						+ col.complexInfo.flatTableName
						+ "\""
						+ " (Value,\""
						+ col.complexInfo.foreignKeyColumn + "\")" + " values(?," + keyValue + ")";
				if (!saveImmediately) {
					sql2 = "delete from " + "\"" + col.complexInfo.flatTableName + "\""
							+ "  where " + "\"" + col.complexInfo.foreignKeyColumn + "\"" + "="
							+ keyValue + ";";
				}
			}

			auxStmt = auxConnection.prepareStatement(sql);

			if (sql2 != null) {
				// The delete runs through the same statement object, before the prepared inserts.
				auxStmt.executeUpdate(sql2);
			}

			if (col.appendOnly) {
				auxStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				auxStmt.setObject(2, object);
				auxStmt.executeUpdate();
			} else if (col.complexInfo.sqlType == 2000) {
				sql = "insert into " + "\"" + col.complexInfo.flatTableName
						+ "\" (FileName,FileData,FileType," + "\"_" + col.complexInfo.valueColumn + "\")"
						+ " values(?,?,?," + keyValue + ")";

				if (object instanceof Object[]) {
					Object[] os = (Object[])object;
					for (int i = 0; i < os.length; i++) {
						if (!(os[i] instanceof File)) throw SQLState.SQLException(
								"Need a java.io.File object for attachement type", 139264);
						File v = (File)os[i];
						auxStmt.setObject(1, v.getName());
						try {
							auxStmt.setObject(2, new FileInputStream(v));
						} catch (IOException ie) {
							throw SQLState.SQLException(
									"Failed to read file object for attachement type", ie, 139264);
						}
						auxStmt.setString(3, (v.getName().lastIndexOf('.') < 0) ? null : v
								.getName().substring(v.getName().lastIndexOf('.') + 1));
						auxStmt.executeUpdate();
					}
				} else {
					if (!(object instanceof File)) throw SQLState.SQLException(
							"Need a java.io.File object for attachement type", 139264);
					File v = (File)object;
					auxStmt.setObject(1, v.getName());
					try {
						auxStmt.setObject(2, new FileInputStream(v));
					} catch (IOException ie) {
						throw SQLState.SQLException(
								"Failed to read file object for attachement type", ie, 139264);
					}
					auxStmt.setString(3, (v.getName().lastIndexOf('.') < 0) ? null : v
							.getName().substring(v.getName().lastIndexOf('.') + 1));
					auxStmt.executeUpdate();
				}
			} else {
				if (object instanceof Object[]) {
					Object[] os = (Object[])object;
					for (int i = 0; i < os.length; i++) {
						auxStmt.setObject(1, os[i]);
						auxStmt.executeUpdate();
					}
				} else {
					auxStmt.setObject(1, object);
					auxStmt.executeUpdate();
				}
			}
		} finally {
			closeQuietly(null, auxStmt, auxConnection);
		}
			}

	private static int complexTypeToSqlType(ColumnDefinition col, int cplxType) throws SQLException
	{
		// For columns that are not append-only, the odd ComplexTypeObjectID values from 23 to 39
		// map to fixed SQL types, for example 27 to 4 and 39 to 2000. Any other value up to 39
		// throws.
		if (!col.appendOnly && cplxType <= 39) {
			switch (cplxType) {
			case 23:
				return 1116;
			case 25:
				return 5;
			case 27:
				return 4;
			case 29:
				return 7;
			case 31:
				return 8;
			case 33:
				return 1117;
			case 35:
				return 2;
			case 37:
				return 12;
			case 39:
				return 2000;
			default:
				throw SQLState.SQLException("Unknown ComplexTypeObjectID " + cplxType, 40960);
			}
		}

		// Append-only columns and ids above 39 always get 2005.
		return 2005;
	}

}
