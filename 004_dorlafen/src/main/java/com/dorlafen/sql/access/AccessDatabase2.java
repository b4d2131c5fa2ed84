/*
 * Opens a database file and its lock file, and changes its catalog. initialize opens the data
 * file, reads the header into systemTables and, in shared status 1, opens the lock file and claims
 * a user slot. Byte-range locks in the lock file, offset by that slot, guard commit counters,
 * pages and tables. Catalog changes rebuild a table's definition block from sections, write it
 * back and reopen the table, while catalog rows change through SQL on a separate internal session
 * from createSession. Static helpers turn stored query rows into SQL text and read or write
 * complex-column values through their flat tables. Databases sit in a static pool shared by every
 * instance, and each database keeps its opened tables in its own pool.
 */
package com.dorlafen.sql.access;

import com.dorlafen.transfer.BufferedFile;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.FileOperation;
import com.dorlafen.transfer.LockManager;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.LobResource;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList2;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.StringUtils;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.Column2;
import com.dorlafen.sql.ConstraintDef;
import com.dorlafen.sql.ParameterExpr;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.RoutineInfo;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.OperatorExpr;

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
 * An opened Access database file together with its lock file and its catalog operations.
 */
class AccessDatabase2 extends FileOperation {
  /**
   * Copied from the session timeout at construction. It is the wait limit for every region lock
   * taken later: the commit tag, page and table locks, the user slot, the header refresh and the
   * whole-file lock.
   */
  private int lockTimeout;

  /**
   * Static, so every instance and thread reaches the same pool. Entries are built by
   * DatabaseOpener and keyed in openDatabase by the file key followed by the sub value as one
   * char. clearSharedCache empties it for all databases at once.
   */
  private static transient ObjectPool sharedCache = new ObjectPool(new DatabaseOpener());
  /**
   * Per-database pool of opened tables, built by TableOpener with this database. openTableInstance
   * keys it with ConstrainedTable.cacheKey, and releaseResources empties it before the files are
   * closed.
   */
  private transient ObjectPool localCache = new ObjectPool(new TableOpener(this));
  /**
   * Page access to the database file. It is replaced by a 4096-byte BufferedFile wrapper when the
   * whole file is locked, and it is null after releaseResources, which makes getDataFile throw.
   */
  private PageContext dataFile = null;
  /**
   * Holds the cached header bytes, the format version, sort and collating order and the catalog
   * tables. Almost every offset below depends on its version.
   */
  protected JetDatabase systemTables;

  /**
   * Lock file path, open lock file and page lock helper. initLockFile sets them only in status 1,
   * so in the exclusive statuses they stay null and every lock method returns without locking.
   */
  private DatabaseFile lockFileLocation = null;
  protected PageContext lockFile = null;
  private LockManager lockManager = null;
  /**
   * Slot claimed in acquireUserLock, from 1 to 255. It offsets every per-user region and header
   * counter: slot 3 locks LOCK_BASE_A+3 as its user lock, uses LOCK_BASE_C+3 for the commit tag
   * and keeps its counter at headerSize()+6.
   */
  private int userLockSlot;
  private LobResource userLock;
  /**
   * Result of Clock.timestamp(10) at the last unforced header check. refreshLock compares the
   * elapsed value against refreshInterval.
   */
  private long lastActivityTime = 0;

  private static final int LOCK_BASE_A = 0x10000000;
  private static final int LOCK_MASK = 0xFF;

  /**
   * LOCK_BASE_B lies just past the 255 user-slot bytes: 0x10000000+0xFF+1 is 0x10000100.
   */
  private static final int LOCK_BASE_B = LOCK_BASE_A + LOCK_MASK + 1;
  /**
   * 0x10000500. writeCommitTag and refreshLock lock one byte here per slot.
   */
  private static final int LOCK_BASE_C = LOCK_BASE_A + 0x500;
  private static final int LOCK_BASE_D = 0x40000000;
  private static final int LOCK_BASE_E = 0x50000000;
  private static final int LOCK_BASE_F = 0x60000000;
  private static final int LOCK_BASE_G = 0x20000000;

  /**
   * Starts false. initLockFile overwrites it from the lock state it finds, and it decides there
   * whether headerLock is taken.
   */
  private boolean isNewFile = false;
  private LobResource headerLock;
  /**
   * Region over the data file, taken only in the exclusive statuses 2 and 8192. Its length is
   * twice the file length at open time.
   */
  private LobResource sysLock;
  /**
   * Milliseconds between unforced header checks. The default of 60000 is replaced by the session's
   * refreshInterval in shared status 1.
   */
  private int refreshInterval = 60000;

  protected static final int STATE_OPEN = 1;
  protected static final int STATE_LOADED = 2;

  /**
   * The superclass gets the session timeout too. initialize runs last and closes whatever it
   * opened before rethrowing, so a failed open leaves no file handle behind.
   */
  protected AccessDatabase2(String name, DatabaseFile file, int kind, int options, Session c) throws SQLException {
    super(name, file, kind, options, c, c.timeout);
    lockTimeout = c.timeout;
    initialize(kind, c);
  }

  protected String getKind() {
    return "database";
  }

  /** A table opened in this database holds it (one more use of the pooled entry). */
  protected void setLockMode(int type) throws SQLException {
    acquire(type);
  }

  /** A table of this database is closed: gives its use back, closing after delay when idle. */
  protected void setLockMode(int type, int delay) throws SQLException {
    release(type, delay);
  }

  /** The open status: 2 and 8192 mean the whole file is locked for this process. */
  protected int getState() {
    return getStatus();
  }

  /**
   * Returns the static pool, so pool operations reached through any instance act on every cached
   * database.
   */
  protected ObjectPool getPool() {
    return sharedCache;
  }

  protected static final void clearSharedCache() {
    sharedCache.releaseAll();
  }

  protected ObjectPool getLocalCache() {
    return localCache;
  }

  protected final void clearLocalCache() {
    localCache.releaseAll();
  }

  /**
   * Takes one use of the database with protocol 6 just long enough to open the table. The finally
   * block gives that use back with the session timeout as its delay, whether or not the table
   * opened. An opened table keeps the database through its own setLockMode hold.
   */
  protected static final Object openTable(int sub, DatabaseFile df, String tableName, int protocol, Session c) throws SQLException{
    AccessDatabase2 db = openDatabase(sub, df, 6, c);
    try {
      return db.openTableInstance(sub, df, tableName, protocol, c);
    }
    finally {
      db.release(6, c.timeout);
    }
  }

  /**
   * The same file, sub and table name give the same key, so a second open of the same table reuses
   * the pooled object instead of reading the definition again.
   */
  protected final Object openTableInstance(int sub, DatabaseFile df, String tableName, int protocol, Session c) throws SQLException{
    String id=ConstrainedTable.cacheKey(df,sub,tableName);
    Object o=localCache.getOrCreate(id,sub,tableName,protocol,c);
    // acquire reports a timeout by returning DbConstants.SENTINEL_OBJECT rather than throwing. The error
    // message reports the c.timeout limit in milliseconds.
    if(o==DbConstants.SENTINEL_OBJECT){
      throw SQLState.SQLException(
              "Timeout Interrupted Exception: beyond "+
                      c.timeout+" msecs to open a table "+ tableName+" of "+
                      df.getPath()+".", 721152);
    }
    return o;
  }

  /**
   * For example, a file key "K" and sub 65 give the key "KA". Each sub value therefore keeps its
   * own cached database for the same file.
   */
  protected static final AccessDatabase2 openDatabase(int sub, DatabaseFile df, int protocol, final Session c) throws SQLException{
    String id=new StringBuffer().append(df.getKey()).append((char)sub).toString();
    Object o=sharedCache.getOrCreate(id,sub,df,protocol,c);
    if(o==DbConstants.SENTINEL_OBJECT){
      throw SQLState.SQLException(
              "Timeout Interrupted Exception: beyond "+
                      c.timeout+" msecs to open a database of "+
                      df.getPath()+".", 721152);
    }
    AccessDatabase2 adb = (AccessDatabase2)o;
    // The password is compared on every open, including when the database comes from the shared
    // cache. A null stored password accepts any password; a refused open gives its use back.
    String pwd = adb.systemTables.getPassword(c.charset);
    if(pwd != null && !pwd.equals(c.password)) {
      adb.release(protocol, c.timeout);
      throw SQLState.SQLException("The password is error!", 163840);
    }
    return adb;
  }

  /**
   * Drops systemTables after the files are closed. Any later use of the header or the catalog
   * through this instance fails.
   */
  public void close() throws SQLException{
    releaseResources();
    systemTables = null;
  }

  /**
   * Synchronized with lockRows. state is 4 while the files close and is set back to 1 in the
   * finally block even if closing fails. Close errors on each file are swallowed, so both files
   * are always tried and both fields always end up null.
   */
  private synchronized void releaseResources() throws SQLException{
    try{
      state=4;
      connection=null;
      clearLocalCache();
      if (dataFile!=null) {
        try {
          dataFile.close();
        }
        catch (SQLException e) {
        }
        finally {
          dataFile=null;
        }
      }
      if (lockFile != null) {
        try {
          // the lock file is removed when no other user slot is held
          if (!hasFreeUserLock()) {
            lockFile.close();
            lockFileLocation.delete();
          }
          else {
            lockFile.close();
          }
        }
        catch (SQLException e) {
        }
        finally {
          lockFile = null;
          lockManager = null;
        }
      }
    }
    finally{
      state=1;
    }
  }

  /**
   * createTableEntry calls this with 3 before it inserts the reserved rows. checkOpen runs first,
   * so a closed database fails before dataFile is touched.
   */
  public synchronized void lockRows(int mode) throws SQLException{
    checkOpen();
    dataFile.setAccessMode(mode);
  }

  /**
   * Shifting left by 9 multiplies by 512, so page 3 gives 1536. The switch has only a default
   * branch, so every version gets the same result.
   */
  private int pageOffset(int pNumber) {
    switch(systemTables.version) {
    default:
      return (pNumber << 9);
    }
  }

  /**
   * Increments this slot's 2-byte counter in the header and writes just those 2 bytes to the data
   * file. The region LOCK_BASE_C+slot is held meanwhile and released in the finally block. For
   * example, version 0 with slot 2 gives offset 0x600+4, and a counter of 0xFFFF becomes 65536,
   * which wraps to 0x100 rather than 0. Without a lock file nothing happens.
   */
  protected void writeCommitTag() throws SQLException {
    if(lockFile != null) {
      LobResource b = null;
      try {
        switch (systemTables.version) {
          default:
            b = lockFile.lockRegion(null,
                            LOCK_BASE_C + userLockSlot,
                            1L, false, lockTimeout);
            int off = headerSize() + userLockSlot * 2;
            int trans = ByteCodec.readInt(systemTables.header, off, 2) + 1;
            if(trans == 65536) {
              trans = 0x100;
            }
            ByteCodec.writeInt(trans, systemTables.header, off, 2);
            dataFile.write(off, systemTables.header, off, 2);
            break;
        }
      } catch (SQLException e) {
        // Any lock or write failure is replaced by one fixed message with code 721152, and the
        // cause is not chained.
        throw SQLState.SQLException("Failed to set commit tag", 721152);
      } finally {
        LobResource.releaseQuietly(b);
      }
    }
  }

  /**
   * The region starts one byte past LOCK_BASE_G plus pageOffset(transTag) and is 256+slot long.
   * For transTag 2 it starts at 0x20000000+1024+1. Without a lock file the result is null, so
   * callers must accept null as "no lock needed".
   */
  protected LobResource lockPage(ConstrainedTable table, int transTag, boolean shared) throws SQLException {
    if(lockFile != null) {
      try {
        return (lockManager.lockPage(lockFile, table, LOCK_BASE_G + pageOffset(transTag) + 1, 256 + userLockSlot, shared, lockTimeout));
      } catch (SQLException e) {
        throw SQLState.SQLException(
            "Failed to lock page " + transTag, 721152);
      }
    }
    else {
      return null;
    }
  }

  protected LobResource[] acquireLocks(ConstrainedTable table, boolean shared) throws SQLException {
    return lockTable(table, shared);
  }

  /**
   * refreshLock(shared) runs first, so a shared request always rereads the header and an exclusive
   * one does so only after the interval. Three regions follow, at LOCK_BASE_D, LOCK_BASE_F and
   * LOCK_BASE_E. For table page 10 and slot 1 the offset is 5120 and the three start at D+5121,
   * F+5121 (length 257) and E+5121.
   */
  protected LobResource[] lockTable(ConstrainedTable table, boolean shared) throws SQLException {
    if (lockFile != null) {
      refreshLock(shared);
      LobResource[] pls = new LobResource[3];
      try {
        int ofs = pageOffset(table.loadTable().pageNumber);
        pls[0] = lockFile.lockRegion(table, LOCK_BASE_D + ofs + userLockSlot, 1L, false, lockTimeout);
        pls[1] = lockFile.lockRegion(table, LOCK_BASE_F + ofs + 1, LOCK_MASK + 1 + userLockSlot, false,
                             lockTimeout);
        pls[2] = lockFile.lockRegion(table, LOCK_BASE_E + ofs + userLockSlot, 1L, false, lockTimeout);
        // The middle, wide region is held only while the other two are taken and is released at
        // once. The returned array therefore carries entries 0 and 2 and a null in the middle.
        LobResource.releaseQuietly(pls[1]);
        pls[1] = null;
        return pls;
      }
      catch (SQLException e) {
        // Regions already taken before a failure are released, so a failed table lock holds
        // nothing, and the cause is replaced by the table-name message.
        releaseLocks(pls);
        throw SQLState.SQLException(
            "Failed to lock table " + table.getName()
            , 721152);
      }
    }
    else {
      return null;
    }
  }

  /**
   * null entries are skipped and each released entry is set to null, so calling this twice on the
   * same array does nothing the second time.
   */
  protected void releaseLocks(LobResource[] pls) {
    if (pls != null) {
      for (int i = 0; i < pls.length; i++) {
        if (pls[i] != null) {
          try {
              LobResource.releaseQuietly(pls[i]);
          }
          catch (SQLException e) {
            //Since we just made a best effort release the lock, this problem can be ignored.
          }
          pls[i] = null;
        }
      }
    }
  }

  /**
   * The lock file extension follows the format version: versions 2, 3 and 5 give "laccdb", and
   * every other version gives "ldb". The lock file is opened with protocol 3 and the current
   * status.
   */
  private void initLockFile(Session c) throws SQLException {
    String typeName = systemTables.version != 2 &&
       systemTables.version != 3 &&
       systemTables.version != 5 ?
       "ldb" : "laccdb";
    lockFileLocation = connection.withExtension(typeName);

    this.lockFile = FileFactory.open(lockFileLocation, 3, getStatus(), c, 4096);
    lockManager = new LockManager();
    // isNewFile is rewritten here from the lock state. If it was already true it stays true only
    // while the 255-byte run at LOCK_BASE_B is unlocked. Otherwise it becomes true when anyone
    // holds a byte of the 255-byte run after LOCK_BASE_A.
    if(isNewFile) {
      isNewFile = !lockFile.isRegionLocked(LOCK_BASE_B, LOCK_MASK, false);
    }
    else {
      isNewFile = lockFile.isRegionLocked(LOCK_BASE_A + 1, LOCK_MASK, false);
    }
    // Claims a slot before taking headerLock, because the header lock's offset LOCK_BASE_B+slot-1
    // depends on the slot.
    acquireUserLock();
    if(!isNewFile) {
      headerLock = lockFile.lockRegion(null, LOCK_BASE_B + userLockSlot - 1, 1L, false, c.timeout);
    }
  }

  /**
   * Scans slots 1 to 255 in order and takes the first unlocked one. If a lock attempt fails, for
   * example because another process took the slot in between, the scan moves on. Each slot seen as
   * taken costs a 20 ms sleep, so a full scan can wait about 5 seconds before throwing.
   */
  private void acquireUserLock() throws SQLException {
    for (int i = 1; i <= LOCK_MASK; i++) {
      if (!lockFile.isRegionLocked(LOCK_BASE_A + i, 1L, false)) {
        try {
          userLock = lockFile.
              lockRegion(null, LOCK_BASE_A + i, 1L, false,
                lockTimeout);
          userLockSlot = i;
          // Each slot owns a 64-byte record in the lock file at (slot-1)*64, so slot 1 writes
          // bytes 0..63 and slot 2 writes 64..127. The record is filled with spaces, then the two
          // name strings are placed at 0 and 32.
          byte[] empty = new byte[64];
          for (int j = 0; j < empty.length; j++) {
            empty[j] = 32; //space
          }
          ArrayUtils.copyInto("SampleAccessServer".getBytes(), empty, 0);
          ArrayUtils.copyInto("SampleAccessClient".getBytes(), empty, 32);
          lockFile.writeAt( (userLockSlot - 1) * 64,
                             empty);
          return;
        }
        catch (SQLException e) {
        }
      }
      else {
        try {
          Thread.sleep(20L);
        }
        catch (InterruptedException e) {
        }
      }
    }
    throw SQLState.SQLException(
        "Failed to get a user lock."
        , 721152);
  }

  /** Tells whether any user slot other than ours is locked. */
  private boolean hasFreeUserLock() throws SQLException {
    // The first region covers LOCK_BASE_A through the byte below our slot, and the second covers
    // the slots above ours. For slot 5 they are A..A+4 and A+6 through A+255, length 250. Slot 255
    // has no slots above it, so the second check is skipped.
    boolean hasLock = lockFile.isRegionLocked(LOCK_BASE_A, userLockSlot, false);
    if (!hasLock && userLockSlot < LOCK_MASK)
      hasLock = lockFile.isRegionLocked(LOCK_BASE_A + userLockSlot +
                               1, LOCK_MASK - userLockSlot, false);
    return hasLock;
  }

  /**
   * Start of the 512-byte header area that refreshLock compares and that holds the per-slot commit
   * counters: 0x600 for version 0 and 0xE00 for every other version.
   */
  private int headerSize() {
    switch (systemTables.version) {
      case 0:
        return 0x600;
      default:
        return 0xE00;
    }
  }

  /**
   * Forces a header refresh so the counters are current. It then decodes the 512 cached bytes with
   * HeaderCodec, clears this slot's 2 counter bytes in the copy and decodes again. The first
   * element of the result is the text without our counter and the second is the full text.
   */
  public String[] readHeaderStrings() throws SQLException {
    refreshLock(true);
    int of = headerSize();
    byte[] bs = new byte[512];
    // Read the headers into the buffer.
    ArrayUtils.copy(systemTables.header, of, bs, 0, 512);
    String string = ArrayUtils.toText(com.dorlafen.security.HeaderCodec.decode(bs));
    ArrayUtils.clear(bs, userLockSlot * 2, 2);
    String string2 = ArrayUtils.toText(com.dorlafen.security.HeaderCodec.decode(bs));
    return new String[] {string2, string};
  }

  /**
   * Returns true only when the header on disk differed and was loaded again. An unforced call
   * within refreshInterval of the last check does nothing, and it also does nothing without a lock
   * file. During the comparison the region LOCK_BASE_C+slot is held, the same region
   * writeCommitTag takes around its counter write.
   */
  protected boolean refreshLock(boolean force) throws SQLException {
    if(lockFile != null) {
      long now = Clock.timestamp(10);
        if(now - lastActivityTime > refreshInterval || force) {
          lastActivityTime = now;
          LobResource c = null;
          try {
            c = lockFile.lockRegion(null, LOCK_BASE_C + userLockSlot, 1L, false, lockTimeout);
            int of = headerSize();
            byte[] bs = new byte[512];
            dataFile.read(of, bs);
            if(ArrayUtils.compare(systemTables.header, of, bs) != 0) {
              // the stored header differs from the cached one
              systemTables.beginWrite(dataFile);
              return true;
            }
          }
          finally {
            LobResource.releaseQuietly(c);
          }
        }
    }
    return false;
  }

  protected void initialize(int protocol, Session c) throws SQLException {
   try {
    // The exclusive statuses 8192 and 2 override the caller's protocol with 1. They are tested
    // again after the open to lock the whole file and buffer it.
    if(getStatus() == 8192 || getStatus() == 2) {
      protocol = 1; //force
    }
    dataFile = FileFactory.open(
        connection, protocol, getStatus(), c, 4096);
    if(getStatus() == 8192 || getStatus() == 2) {
      sysLock = dataFile.lockRegion(null, 0L, connection.length() << 1, false, lockTimeout);
      dataFile = new BufferedFile(dataFile, 4096);
    }
    // The definitions are writable unless the session flag readOnly is set. readHeader fills the
    // header bytes and the version that later steps depend on, such as the lock file extension in
    // initLockFile.
    systemTables = new JetDatabase(this, c.charset, !c.getFlag("readOnly", false));
    systemTables.readHeader(dataFile);
    if(getStatus() == 1) {
      initLockFile(c);
      refreshInterval = c.refreshInterval;
    }
   }
   catch (SQLException e) {
     // Any load failure closes the files opened so far and is rethrown with the database name, and
     // the original exception is chained.
     try {
       if (dataFile != null) dataFile.close();
     } catch (SQLException e2) {}
     dataFile = null;
     try {
       if (lockFile != null) lockFile.close();
     } catch (SQLException e2) {}
     lockFile = null;
     throw SQLState.setNextException("Failed to load database " + getName() + ": " + e.getMessage(), e);
   }
  }

  /**
   * Both connection and dataFile must be set. releaseResources nulls both, so every catalog method
   * that reaches the file through here fails with code 393216 after close.
   */
  protected PageContext getDataFile() throws SQLException {
    if (connection != null
        && dataFile != null) {
      return (dataFile);
    }
    else {
      throw SQLState.SQLException(
          "Failed to access database " + getName() + " for it has been closed."
          , 393216);
    }
  }

  protected TableRef[] findTables(String[] mask, String pattern) throws SQLException {
    return(systemTables.listObjects(mask, pattern, false));
  }

  /**
   * Never returns null: a missing table always ends in an exception with code 212992.
   */
  protected final TableRef findTable(String name, String alias, boolean strict) throws SQLException {
    TableRef tableRef = systemTables.findObject(name, alias, strict);
    if (tableRef == null) {
      throw SQLState.SQLException(
          "Failed to find table " + name + " in database " + getName()
          , 212992);
    }
    return(tableRef);
  }

  /**
   * hasTimestamp is cleared before the resolving loop, so the complex columns of a cached
   * definition are resolved only once. Each column flagged unsigned or of type 1118 is resolved
   * through resolveComplexColumn and collected, in column order, into lookupColumns. For example,
   * five columns with two such columns give an array of two.
   */
  protected final AccessTable openTableDefinition(TableRef tableRef, boolean immediate, Session c) throws SQLException {
    AccessTable table = systemTables.getTableDef(tableRef, immediate, this.dataFile, c.charset);
    if(table.hasTimestamp) {
      table.hasTimestamp = false;
      ObjectArrayList lookups = new ObjectArrayList();
      for(int i = 0; i < table.columns.length; i++) {
        AccessColumn2 column = table.columns[i];
        if(column.unsigned || column.getType() == 1118) {
          resolveComplexColumn(tableRef, column, this, c);
          lookups.add(column);
        }
      }
      table.lookupColumns = new AccessColumn2[lookups.size()];
      lookups.copyInto(table.lookupColumns);
    }
    return(table);
  }

  /**
   * Checks each index definition against the table and its data before anything is written. An
   * existing name makes it return -1 when reserve is set, and throw otherwise. It returns 0 when
   * every definition passes.
   */
  protected int validateIndexes(boolean reserve,
                                 QualifiedName table,
                                 AccessTable oldTable,
                                 ColumnDef[] indexes,
                                 Session c) throws SQLException {
    Object[] columns;
    for (int i = 0; i < indexes.length; i++) {
      ColumnDef indexDef = indexes[i];
      if (oldTable.indexes != null &&
          oldTable.indexes.hasIndex(indexDef.getName(c.charset), c.charset)) {
        if (reserve) {
          return -1;
        }
        else {
          throw SQLState.SQLException(
              "Failed to create index in " +
              indexes[0].getName(
                  c.charset) + " because it exists."
              , 274193);
        }
      }

      // Only one primary key (type 4) is allowed: a table that already has one refuses another.
      if(indexDef.getType() == 4 &&
              (oldTable.indexes !=null && oldTable.indexes.hasPrimaryKey())){
        throw SQLState.SQLException(
          "Failed to create the primary key index,because it have exists."
          , 274193);
      }

      // columns is set from the definition's column reference here and may be reassigned below.
      // Only the Constant references gathered into assignments are checked afterwards.
      if (indexes[i].getColumns() instanceof Object[]) {
        columns = (Object[]) indexes[i].getColumns();
      }
      else {
        columns = new Object[]{indexes[i].getColumns()};
      }
      Constant[] assignments = null;
      if (indexDef.getColumns() instanceof Constant) {
        assignments = new Constant[] {(Constant) indexDef.getColumns()};
      }
      else if(indexDef.getColumns() instanceof Constant[]) {
        assignments = (Constant[])indexDef.getColumns();
      }
      else if(indexDef.getColumns() instanceof Object[]) {
        columns = (Object[])indexDef.getColumns();
        assignments = new Constant[columns.length];
        for(int a = 0; a < columns.length; a++) {
          assignments[a] = (Constant)columns[a];
        }
      }
      else {
        ObjectArrayList leaves = new ObjectArrayList();
        ObjectStack expressions = new ObjectStack();
        expressions.push(indexDef.getColumns());
        // Nested operator-1051 nodes are walked to collect the Constant leaves. Any other
        // expression is rejected.
        while (!expressions.isEmpty()) {
          Object node = expressions.pop();
          if (node instanceof Constant) {
            leaves.add(node);
          }
          else if (node instanceof OperatorExpr &&
                   (((OperatorExpr) node).operator == 1051)){
            OperatorExpr operatorNode = (OperatorExpr) node;
            if (operatorNode.left != null) {
              expressions.push(operatorNode.left);
            }
            if (operatorNode.right != null) {
              expressions.push(operatorNode.right);
            }
          }
          else {
            throw SQLState.SQLException(
              "Failed to create index in " +
              indexes[0].getName(
                  c.charset) + " on unsupported expression " + node,
                270337);
          }
        }
        assignments = new Constant[leaves.size()];
        for(int a = 0; a < leaves.size(); a++) {
          assignments[a] = (Constant)leaves.get(a);
        }
      }

      String nullTest="";
      String columnList="";
      // Builds both SQL fragments from the column names. For columns A and B, nullTest becomes "or
      // A is null or B is null " and substring(2) drops the leading "or". columnList becomes
      // ",A,B", and substring(1) gives "A,B".
      for (int b = 0; b < assignments.length; b++) {
        Constant field = assignments[b];
        Column2 column = oldTable.findColumn(field.getText(), c.charset);
        if(column == null) {
          throw SQLState.SQLException(
              "Failed to create index in " +
              indexes[0].getName(
                  c.charset) + " on unknown Column " + field.getName()
                  , 213249);
        }else{
          nullTest = nullTest + "or " + field.getName() + " is null ";
          columnList= columnList+","+field.getName();
        }
      }

      // Every definition opens its own internal session and closes it in the finally block, so a
      // failed check does not leave a statement or connection open.
      Connection conn=createSession( c, true);
      Statement stmt=conn.createStatement();
      ResultSet pkset=null;
      try{
        // A primary key (type 4) must not cover a row where any key column is null. The first such
        // row found fails the whole call with code 139264.
        if (indexDef.getType() == 4) {

          String strsql = " select * from " +
                  QualifiedName.qualify(table, table.getName())
                  + " where " + nullTest.substring(2);
          pkset=stmt.executeQuery(strsql);
          if (pkset.next()) {
            throw SQLState.SQLException(
                "Failed to create the primary key index,because the NULL data exists in this table on the primary key column ."
                , 139264);
          }

        }
        // Types 4 and 2 both refuse data in which any value combination of the key columns occurs
        // more than once. The GROUP BY with HAVING count(*)>1 finds the first such group.
        if(indexDef.getType() == 4||
        indexDef.getType() == 2){
           String strsql = " select " +
                              columnList.substring(1)+",count(*) "+
                              " from "+
                              QualifiedName.qualify(table,table.getName()) +
                              " group by "+columnList.substring(1)+
                              " having count(*)>1 ";
          pkset=stmt.executeQuery(strsql);
          if (pkset.next()) {
            throw SQLState.SQLException(
                "Failed to create the unique or primary key index,because there have the repeat data exists in this table."
                , 139264);
          }

        }
      }finally{
        closeAll( pkset, stmt,conn);
      }
    }
    return 0;
  }

  /**
   * Rebuilds the table's definition block with new index entries added to each index section. It
   * writes the block back, reopens the table and rebuilds the new indexes from the rows. It
   * returns the number of definitions given, and mode and nextLong are not read.
   */
  protected int createIndexes(boolean mode,
                               QualifiedName table,
                               AccessTable oldTable,
                               TableRef tableObject,
                               boolean nextLong,
                               ColumnDef[] indexes,
                               Session c) throws SQLException {
    // The old block is cut in order into a header, the per-index counts, the column definitions
    // and names, the real index definitions, the logical index definitions, the index names and
    // the trailing lookup section. pos advances by each size, so each helper must report exactly
    // the bytes its section uses.
    byte[] firstPart=ArrayUtils.subArray(oldTable.pageData,0,
                                    AccessTable.getDataOffset(oldTable));
    ByteArrayBuilder indexCounts = new ByteArrayBuilder(); // real index counts
    ByteArrayBuilder columnSection = new ByteArrayBuilder(); // column definitions and column names
    ByteArrayBuilder realIndexDefs = new ByteArrayBuilder(); // real index definitions
    ByteArrayBuilder logicalIndexDefs = new ByteArrayBuilder(); // logical index definitions
    ByteArrayBuilder indexNames = new ByteArrayBuilder(); // index names
    int oldSizeLast2Bytes=AccessTable.getLookupSectionSize(oldTable);
    byte[] lastSection=ArrayUtils.subArray(oldTable.pageData,oldTable.pageCount-oldSizeLast2Bytes,oldSizeLast2Bytes);

    int bSize=firstPart.length;
    int countsSize=AccessTable.getIndexDefinitionsSize(oldTable);
    indexCounts.write(oldTable.pageData,bSize,countsSize);
    int pos=bSize+countsSize;
    int columnDefsSize=AccessTable.getColumnDefinitionsSize(oldTable);
    columnSection.write(oldTable.pageData,pos,columnDefsSize);
    pos=pos+columnDefsSize;
    int namesSize=AccessTable.getVarLengthsSize(oldTable,pos);
    columnSection.write(oldTable.pageData,pos,namesSize);
    pos=pos+namesSize;
    int realSize=AccessTable.getIndexSectionSize(oldTable);
    realIndexDefs.write(oldTable.pageData,pos,realSize);
    pos=pos+realSize;
    int logicalSize=AccessTable.getIndexEntriesSize(oldTable);
    logicalIndexDefs.write(oldTable.pageData,pos,logicalSize);
    pos=pos+logicalSize;
    int indexNamesSize=AccessTable.getIndexNamesSize(oldTable,pos);
    indexNames.write(oldTable.pageData,pos,indexNamesSize);

    AccessDataPage page=null;
    for(int i=0;i<indexes.length;i++){
      ColumnDef indexDef=indexes[i];
      // A real definition is 39 bytes for version zero and 52 bytes otherwise. Version zero has
      // ten 3-byte column slots, a 4-byte pointer, a 4-byte page number and a flag byte: 30+4+4+1.
      // The other versions add a leading 4-byte value, 4 zero bytes before the flag and 5 zero
      // bytes after it: 4+30+4+4+4+1+5.
      byte[] realDef=new byte[AccessPage.isNonZero(systemTables.version) ? 52 : 39];
      int off=0;
      if(AccessPage.isNonZero(systemTables.version)) {
        ByteCodec.writeInt(1923,realDef,0,4);
        off=off+4;
      }
      // The column reference may be a single Constant, an array of Constants or other objects, or
      // an operator tree. A tree is walked with a stack and every node that is not a Constant is
      // cast to OperatorExpr.
      Constant[] asi;
      if (indexDef.getColumns() instanceof Constant) {
        asi = new Constant[] {(Constant) indexDef.getColumns()};
      }
      else if(indexDef.getColumns() instanceof Constant[]) {
        asi = (Constant[]) indexDef.getColumns();
      }
      else if(indexDef.getColumns() instanceof Object[]) {
        Object[] objs = (Object[]) indexDef.getColumns();
        asi = new Constant[objs.length];
        for(int a = 0; a < objs.length; a++) {
          asi[a] = (Constant) objs[a];
        }
      }
      else {
        ObjectArrayList cl = new ObjectArrayList();
        ObjectStack expressions = new ObjectStack();
        expressions.push(indexDef.getColumns());
        while (!expressions.isEmpty()) {
          Object ne = expressions.pop();
          if (ne instanceof Constant) {
            cl.add(ne);
            continue;
          }
          OperatorExpr er = (OperatorExpr) ne;
          if (er.left != null) {
            expressions.push(er.left);
          }
          if (er.right != null) {
            expressions.push(er.right);
          }
        }
        asi = new Constant[cl.size()];
        for(int a = 0; a < cl.size(); a++) {
          asi[a] = (Constant) cl.get(a);
        }
      }
      // a real index holds at most ten columns
      if(asi.length > 10) {
        asi = (Constant[]) ArrayUtils.resize((Object) asi, 0, 10, 10);
      }
      for(int j = 0; j < asi.length; j++) {
        Constant field = asi[j];
        Column2 column = oldTable.findColumn(field.getText(), c.charset);
        if(column == null) {
          throw SQLState.SQLException(
              "Failed to create index in " +
              indexes[0].getName(c.charset) + " on Column " + field.getText()
              , 213249);
        }
        if(column instanceof AccessColumn2 && ((AccessColumn2) column).expression != null) {
          throw SQLState.SQLException(
              "Failed to create index in " +
              indexes[0].getName(c.charset) + " on Column " + field.getText() +
              " because it's a calculated field."
              , 393216);
        }
        field.setValue(column);
        // Each used slot is the column's 2-byte index followed by one order byte. With descending
        // values, true writes 0 and false writes 1. If the descending array length differs from
        // the column count, element 0 applies to every column. Without descending values the byte
        // stays 0.
        ByteCodec.writeInt(column.getIndex(), realDef, off, 2);
        off=off+2;
        if(indexDef.descending != null) {
          ByteCodec.writeInt(indexDef.descending[indexDef.descending.length == asi.length ? j : 0] ? 0 : 1,
                           realDef, off, 1);
        }
        off++;
      }
      // Unused slots are filled with 65535 written over 3 bytes, so two columns leave eight filled
      // slots.
      for(int j = asi.length; j < 10; j++) {
        ByteCodec.writeInt(65535, realDef, off, 3);
        off=off+3;
      }
      // Each new index gets a freshly allocated page that starts as an empty index page, type byte
      // 4, written encrypted. A usage row pointing at that page is then inserted into a data page
      // with room. That page is searched for only on the first pass and reused for every later
      // index.
      byte[] header = IndexPage.buildPageHeader(oldTable, (byte) 4, 0, 0, 0, 0, (short) 0);
      int pageNumber = systemTables.allocatePage(getDataFile());
      systemTables.encryptAndWritePage(pageNumber, header, getDataFile());
      byte[] usage = AccessTable.buildEmptyPage((AccessPage) oldTable, pageNumber);
      if(page == null) {
        page = AccessTable.findPageWithSpace(usage.length, page, oldTable, systemTables, getDataFile());
      }
      long row = page.insertRow(usage, false, systemTables, getDataFile());
      int rowIndex = AccessTable.getRowIndex(row);
      int pageIndex = AccessTable.getPageIndex(row);
      // The row pointer stores the row index in byte 0 and the page index in bytes 1 to 3, the
      // same layout createTableEntry uses for its reserved rows.
      byte[] pointer = new byte[4];
      pointer[0] = (byte) rowIndex;
      ByteCodec.writeInt(pageIndex, pointer, 1, 3);
      ArrayUtils.copy(pointer, 0, realDef, off, 4);
      off=off+4;
      ByteCodec.writeInt(pageNumber, realDef, off, 4);
      off=off+4;
      if(AccessPage.isNonZero(systemTables.version)) {
        ByteCodec.writeInt(0, realDef, off, 4);
        off=off+4;
      }
      // The flag byte is 137 for types 2, 4 and 16 and 128 for every other type.
      switch(indexDef.getType()) {
        case 2:
        case 4:
        case 16:
          ByteCodec.writeInt(137, realDef, off, 1);
          break;
        default:
          ByteCodec.writeInt(128, realDef, off, 1);
          break;
      }
      if(AccessPage.isNonZero(systemTables.version)) {
        off++;
        ByteCodec.writeLong(0L, realDef, off, 5);
      }
      realIndexDefs.write(realDef);
      // These values depend only on the index type. Type 16 gives relation 1, reference flags 2,
      // the referenced table id, index flags 257 and primary flag 2. Type 4 gives 0, -1, 0, 1028
      // and 1. Types 32 and 64 take the referenced table id from referencedTableId.
      int relationType = 0;
      switch(indexDef.getType()) {
        case 16:
          relationType = 1;
          break;
        case 32:
        case 64:
          relationType = 2;
          break;
        default:
          break;
      }
      int referenceFlags = -1;
      switch(indexDef.getType()) {
        case 16:
        case 64:
          referenceFlags = 2;
          break;
        case 32:
          referenceFlags = 1;
          break;
        default:
          break;
      }
      int referencedTable = 0;
      switch(indexDef.getType()) {
        case 16:
        case 32:
        case 64:
          referencedTable = indexDef.referencedTableId;
          break;
        default:
          break;
      }
      int indexFlags = 1028;
      switch(indexDef.getType()) {
        case 16:
        case 32:
        case 64:
          indexFlags = 257;
          break;
        default:
          break;
      }
      int primaryFlag = 0;
      switch(indexDef.getType()) {
        case 4:
          primaryFlag = 1;
          break;
        case 16:
        case 32:
          primaryFlag = 2;
          break;
        default:
          break;
      }
      // Each pair is {byte size, value}. The new logical numbers continue after the existing
      // counts, indexCount+i and indexDefinitionCount+i. Version zero sets the first and last
      // sizes to 0, so packFields leaves them out: 28 bytes become 20.
      int[][] fields = {{4, ByteCodec.readInt(oldTable.pageData, 12, 4)}, {4, oldTable.indexCount + i},
          {4, oldTable.indexDefinitionCount + i}, {1, relationType}, {4, referenceFlags}, {4, referencedTable},
          {2, indexFlags}, {1, primaryFlag}, {4, 0}};
      if(AccessPage.isZero(systemTables.version)) {
        fields[0][0] = 0;
        fields[8][0] = 0;
      }
      logicalIndexDefs.write(packFields(fields));
      byte[] nameBytes;
      // Version zero stores a one-byte length and the name in the session charset. Other versions
      // store a two-byte length and the Unicode bytes from toUnicodeBytes. In both cases the name
      // bytes are cut to at most 128.
      if(AccessPage.isZero(systemTables.version)) {
        nameBytes = CatalogUtils.encode(indexDef.getName(c.charset), c.charset);
        if(nameBytes.length > 128) {
          nameBytes = ArrayUtils.subArray(nameBytes, 0, 128);
        }
        indexNames.writeByte((byte) nameBytes.length);
      }
      else {
        nameBytes = AccessPage.toUnicodeBytes(indexDef.getName(c.charset));
        if(nameBytes.length > 128) {
          nameBytes = ArrayUtils.subArray(nameBytes, 0, 128);
        }
        indexNames.writeShort((short) nameBytes.length);
      }
      indexNames.write(nameBytes);
      // Every new index adds a zero-filled entry to the counts section: 8 bytes when databaseId is
      // zero and 12 otherwise, matching countLen in dropIndexes.
      indexCounts.write(new byte[AccessPage.isZero(oldTable.databaseId) ? 8 : 12]);
    }
    ByteArrayBuilder all = new ByteArrayBuilder();
    all.write(firstPart);
    all.append(indexCounts);
    all.append(columnSection);
    all.append(realIndexDefs);
    all.append(logicalIndexDefs);
    all.append(indexNames);
    all.write(lastSection);
    // Two zero bytes close the block. Both counts at offset 27, or 47 when databaseId is non-zero,
    // grow by the number of new definitions: 2 existing indexes plus 1 new one gives 3 in each
    // field.
    all.put(0);
    all.put(0);
    int countPos = AccessPage.isZero(oldTable.databaseId) ? 27 : 47;
    all.setInt(countPos, oldTable.indexCount + indexes.length);
    all.setInt(countPos + 4, oldTable.indexDefinitionCount + indexes.length);
    AccessTable.writeLongValue(oldTable, oldTable.pageNumber, all.toByteArray(),
                               systemTables, getDataFile(), c.charset);
    // The in-memory buffer is cut back to exactly oldTable.tableId before writePage, whatever
    // length writeLongValue left it at.
    if(oldTable.pageData.length > oldTable.tableId) {
      oldTable.pageData = new byte[oldTable.tableId];
    }
    systemTables.writePage(oldTable, dataFile);
    oldTable.open(systemTables, tableObject, dataFile, c.charset);
    // After reopening, the new indexes are the last entries in the list, so i=0 rebuilds the last
    // index, i=1 the one before it, and so on.
    for(int i = 0; i < indexes.length; i++) {
      int idx = oldTable.indexes.indexes.length - i - 1;
      oldTable.indexes.rebuildIndex(idx, oldTable, dataFile, c.charset);
    }
    // The DateUpdate change in MSysObjects is best effort. Its failure is only printed, and the
    // index already written to the file stays.
    AccessDatabase connection = null;
    try{
      connection = createSession(c,true);
      Statement statement = connection.createStatement();
      statement.executeUpdate("update "+
            QualifiedName.qualify(table, "MSysObjects") + " set DateUpdate=Date() where Id="+
                        tableObject.offset);
      statement.close();
      connection.close();
    }
    catch(Exception sq){
      sq.printStackTrace(System.err);
    }finally{
      try{
        if(connection!=null)
          connection.close();
      }catch(Exception dc){
        dc.printStackTrace(System.err);
      }
    }

    return indexes.length;
  }

  /**
   * Removes the named indexes (matched ignoring case) by rewriting every index section with only
   * the kept entries, then reopens the table. The result is the number removed. With
   * allowTableNotExist false, an unknown name fails before anything is written.
   */
  protected int dropIndexes(boolean allowTableNotExist, QualifiedName table, ObjectArrayList indexes, Session c) throws
      SQLException {
    TableRef tableRef = findTable(table.getName(), c.charset, false);
    if (tableRef == null) {
      throw SQLState.SQLException(
          "Failed to drop index in " + table.getName() +
          " because it doesn't exists."
          , 212992);
    }
    AccessTable oldTable = this.openTableDefinition(tableRef, true, c);
    int indexesToLeave = 0;
    int indexCount = oldTable.indexes == null ? 0 : oldTable.indexes.indexes.length;
    boolean[] keep = new boolean[indexCount];
    int[] newPlace = new int[indexCount];
    // A null list leaves keep all false and indexesToLeave at 0, so every index of the table is
    // dropped. For indexes [A,B,C] and the list ["b"], keep is [true,false,true], newPlace maps A
    // to 0 and C to 1, and the call returns 1.
    if (indexes != null) {
      if (oldTable.indexes == null) {
        if (!allowTableNotExist) {
          throw SQLState.SQLException(
              "Failed to drop index in " + table.getName() +
              " because it doesn't have index."
              , 213252);
        }
      }
      else {
        if (!allowTableNotExist) {
          for (int i = 0; i < indexes.size(); i++) {
            String indexName = (String) indexes.get(i);
            int j = 0;
            for (; j < oldTable.indexes.indexes.length; j++) {
              if (oldTable.indexes.indexes[j].getName(c.charset).
                  equalsIgnoreCase(indexName)) {
                break;
              }
            }
            if (j == oldTable.indexes.indexes.length) {
              throw SQLState.SQLException(
                  "Failed to drop index " + indexName + " in " +
                  table.getName() +
                  " because it doesn't exists."
                  , 213252);
            }
          }
        }
        for (int i = 0; i < oldTable.indexes.indexes.length; i++) {
          String indexName = oldTable.indexes.indexes[i].getName(c.charset);
          int j = 0;
          for (; j < indexes.size(); j++) {
            if (indexName.equalsIgnoreCase( (String) indexes.get(j))) {
              break;
            }
          }
          if (j == indexes.size()) {
            keep[i] = true;
            newPlace[i] = indexesToLeave++;
          }
        }
      }
    }
    // Nothing is written when the table has no indexes or every index was kept.
    if (oldTable.indexes == null ||
        indexesToLeave == oldTable.indexes.indexes.length) {
      return( 0);
    }
    byte[] firstPart=ArrayUtils.subArray(oldTable.pageData,0,
                                    AccessTable.getDataOffset(oldTable));
    ByteArrayBuilder indexCounts = new ByteArrayBuilder();
    ByteArrayBuilder columnSection = new ByteArrayBuilder();
    ByteArrayBuilder realIndexDefs = new ByteArrayBuilder();
    ByteArrayBuilder logicalIndexDefs = new ByteArrayBuilder();
    ByteArrayBuilder indexNames = new ByteArrayBuilder();

    int oldSizeLast2Bytes=AccessTable.getLookupSectionSize(oldTable);
    byte[] lastSection=ArrayUtils.subArray(oldTable.pageData,oldTable.pageCount-oldSizeLast2Bytes,oldSizeLast2Bytes);

    int bSize=firstPart.length;
    int countsSize=AccessTable.getIndexDefinitionsSize(oldTable);
    // Kept count entries are copied at bSize+i*countLen, and kept real definitions at
    // pos+i*realLen. This assumes entries of 8 or 12 and 39 or 52 bytes, the sizes createIndexes
    // writes.
    int countLen=AccessPage.isZero(oldTable.databaseId) ? 8 : 12;
    for (int i = 0; oldTable.indexes != null && i < oldTable.indexes.indexes.length; i++) {
      if (keep[i]) {
        indexCounts.write(oldTable.pageData, bSize + i * countLen, countLen);
      }
    }
    int pos=bSize+countsSize;
    int columnDefsSize=AccessTable.getColumnDefinitionsSize(oldTable);
    columnSection.write(oldTable.pageData,pos,columnDefsSize);
    pos=pos+columnDefsSize;
    int namesSize=AccessTable.getVarLengthsSize(oldTable,pos);
    columnSection.write(oldTable.pageData,pos,namesSize);
    pos=pos+namesSize;
    int realSize=AccessTable.getIndexSectionSize(oldTable);
    int realLen=AccessPage.isZero(oldTable.databaseId) ? 39 : 52;
    for (int i = 0; oldTable.indexes != null && i < oldTable.indexes.indexes.length; i++) {
      if (keep[i]) {
        realIndexDefs.write(oldTable.pageData, pos + i * realLen, realLen);
      }
    }
    int logicalPos=pos+realSize;
    int logicalSize=AccessTable.getIndexEntriesSize(oldTable);
    for (int i = 0; oldTable.indexes != null && i < oldTable.indexes.indexes.length; i++) {
      if (keep[i]) {
        ColumnDef indexDef = oldTable.indexes.indexes[i];
        // Logical entries are rebuilt rather than copied: both numbers become newPlace[i], the
        // relation fields take the defaults 0, -1, 0 and 1028, and the primary flag is 1 only for
        // type 4.
        int[][] fields = {{4, ByteCodec.readInt(oldTable.pageData, 12, 4)}, {4, newPlace[i]}, {4, newPlace[i]}, {1, 0},
            {4, -1}, {4, 0}, {2, 1028}, {1, indexDef.getType() == 4 ? 1 : 0}, {4, 0}};
        if (AccessPage.isZero(systemTables.version)) {
          fields[0][0] = 0;
          fields[8][0] = 0;
        }
        logicalIndexDefs.write(packFields(fields));
      }
    }
    int namesPos=logicalPos+logicalSize;
    AccessTable.getIndexNamesSize(oldTable,namesPos);
    for (int i = 0; oldTable.indexes != null && i < oldTable.indexes.indexes.length; i++) {
      if (keep[i]) {
        ColumnDef indexDef = oldTable.indexes.indexes[i];
        byte[] nameBytes;
        if (AccessPage.isZero(systemTables.version)) {
          nameBytes = CatalogUtils.encode(indexDef.getName(c.charset), c.charset);
          indexNames.writeByte((byte) nameBytes.length);
        }
        else {
          nameBytes = AccessPage.toUnicodeBytes(indexDef.getName(c.charset));
          indexNames.writeShort((short) nameBytes.length);
        }
        indexNames.write(nameBytes);
      }
    }
    ByteArrayBuilder all = new ByteArrayBuilder();
    all.write(firstPart);
    all.append(indexCounts);
    all.append(columnSection);
    all.append(realIndexDefs);
    all.append(logicalIndexDefs);
    all.append(indexNames);
    all.write(lastSection);
    all.put(0);
    all.put(0);
    int countPos = AccessPage.isZero(oldTable.databaseId) ? 27 : 47;
    // Both counts become the number of kept indexes.
    all.setInt(countPos, indexesToLeave);
    all.setInt(countPos + 4, indexesToLeave);
    AccessTable.writeLongValue(oldTable, oldTable.pageNumber, all.toByteArray(),
                               systemTables, getDataFile(), c.charset);
    if (oldTable.pageData.length > oldTable.tableId) {
      oldTable.pageData = new byte[oldTable.tableId];
    }
    systemTables.writePage(oldTable, dataFile);
    oldTable.open(systemTables, tableRef, dataFile, c.charset);
    AccessDatabase connection = null;
    try{
      connection = createSession(c,true);
      Statement statement = connection.createStatement();
      statement.executeUpdate("update "+
            QualifiedName.qualify(table, "MSysObjects") + " set DateUpdate=Date() where Id="+
                        tableRef.offset);
      statement.close();
      connection.close();
    }
    catch(Exception sq){
      sq.printStackTrace(System.err);
    }finally{
      try{
        if(connection!=null)
          connection.close();
      }catch(Exception dc){
        dc.printStackTrace(System.err);
      }
    }
    return keep.length - indexesToLeave;
  }


  /**
   * Clears and rebuilds the selected indexes (all of them when indexNames is null) from the table
   * rows, and returns how many were rebuilt. A table without indexes returns 0 when no names were
   * given and throws when names were given.
   */
  protected int reindexRows(ConstrainedTable table, String tableName,
                             ObjectArrayList indexNames, int mode, int options,
                             Session c) throws SQLException {
    IndexManager indexes = table.loadTable().indexes;
    if (indexes == null) {
      if (indexNames == null) {
        return 0;
      }
      else {
        throw SQLState.SQLException(
            "Failed to reindex " + tableName +
            " because it hasn't any index expressions."
            , 393216);
      }
    }
    int[] selected = null;
    if (indexNames == null) {
      selected = new int[indexes.indexes.length];
      for (int i = 0; i < selected.length; i++) {
        selected[i] = i;
      }
    }
    else {
      // Names are matched ignoring case. The first unknown name throws before any index is
      // touched, so a bad list changes nothing.
      selected = new int[indexNames.size()];
      for (int i = 0; i < indexNames.size(); i++) {
        int entity = 0;
        for (; entity < indexes.indexes.length; entity++) {
          if (indexes.indexes[entity].
              getName(c.charset).
              equalsIgnoreCase( (String) indexNames.get(i))) {
            break;
          }
        }
        if (entity >= indexes.indexes.length) {
          throw SQLState.SQLException(
              "Failed to reindex " + indexNames.get(i) +
              " because it isn't an index name of " + tableName + "."
              , 393216);
        }
        selected[i] = entity;
      }
    }
    int orig = mode;
    int rollb = 1;
    // The table is switched to mode 1 and waited on before any root page is cleared. It is
    // switched back to the caller's mode after the loop, also when the loop fails.
    table.changeMode(orig, rollb);
    try {
    table.setMode(rollb);
    byte[] emptyHeader = IndexPage.
        buildPageHeader(
            table.loadTable(),
            (byte) 4, 0, 0, 0, 0, (short) 0);
    // For each index, writeEntries runs with an empty cursor sized to the index's columns. The
    // start of the root page is then overwritten with the empty index header and written
    // encrypted. parseHeader makes the in-memory page match those bytes before rebuildIndex fills
    // it again.
    for (int i = 0; i < selected.length; i++) {
      Index index = indexes.indexes[selected[i]];
      RowCursor careNullItem = new RowCursor(index.columnIndexes.length);
      index.rootPage.writeEntries(careNullItem, index, table.loadTable(),
                                        getDataFile());
      System.arraycopy(emptyHeader, 0, index.rootPage.pageData, 0,
                       emptyHeader.length);
      systemTables.writePageEncrypted(index.rootPage,
                                                 getDataFile());
      index.rootPage.parseHeader();
      indexes.rebuildIndex(selected[i], table.loadTable(),
          getDataFile(), c.charset);
    }
    } finally {
      table.changeMode(rollb, orig);
    }
    return selected.length;
  }

  /**
   * s without the character c (e.g. the '\0' a text value may carry); with trailingOnly, only the
   * run of c at its end is cut.
   */
  protected static String stripChar(String s, char c, boolean trailingOnly) {
    // Returns s itself when s is null or does not contain c. For example, "a b " with ' ' gives "a
    // b" when trailingOnly is set and "ab" otherwise.
    if (s == null || s.indexOf(c) < 0)
      return s;
    if (trailingOnly) {
      int end = s.length();
      while (end > 0 && s.charAt(end - 1) == c)
        end--;
      return s.substring(0, end);
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != c)
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /**
   * Packs {size, value} pairs into consecutive fields; a size of 0 skips the pair.
   */
  protected static byte[] packFields(int[][] fields) {
    // Every size counts toward the array length, and a size of 0 adds nothing. For example,
    // {{2,5},{0,9},{1,7}} gives 3 bytes: 5 written over 2 bytes, then 7 in 1 byte. Byte order is
    // whatever ByteCodec.writeInt writes.
    int len = 0;
    for(int i = 0; i < fields.length; i++) {
      len = len + fields[i][0];
    }
    byte[] bytes = new byte[len];
    int off = 0;
    for(int i = 0; i < fields.length; i++) {
      if(fields[i][0] != 0) {
        ByteCodec.writeInt(fields[i][1], bytes, off, fields[i][0]);
        off = off + fields[i][0];
      }
    }
    return(bytes);
  }

  /**
   * A definition is 18 bytes for version-zero files (1+2+2+2+2+1+1+2+1+2+2) and 25 bytes otherwise
   * (1+4+2+2+2+1+1+2+1+1+4+2+2). The drop branch of alterTableEntry copies kept definitions in
   * these steps. Precision and scale are written only for types 2 and 3; other types get the
   * database's sort order there (text keys are built in it), and its version in byte 14.
   * The flag byte is 2, plus 1 when caseSensitive, plus 4 for auto-increment, so a case-sensitive
   * auto-increment column gets 7.
   */
  private byte[] buildColumnDefinition(int version, int bs, AccessColumn2 column) {
    int[][] fields;
    if(AccessPage.isZero(version)) {
      fields = new int[][] {
          {1, column.scale},
          {2, column.getColumnNumber()},
          {2, column.columnOrdinal},
          {2, column.octetLength},
          {2, 0},
          {1, column.getType() != 2 && column.getType() != 3 ? systemTables.sortOrder & 0xff : column.getPrecision()},
          {1, column.getType() != 2 && column.getType() != 3 ? systemTables.sortOrder >> 8 : column.getScale()},
          {2, 43011},
          {1, (column.caseSensitive ? 3 : 2) + (column.isAutoIncrement() ? 4 : 0)},
          {2, column.maxLength},
          {2, column.getLength()}
      };
    }
    else {
      fields = new int[][] {
          {1, column.scale},
          {4, bs},
          {2, column.getColumnNumber()},
          {2, column.columnOrdinal},
          {2, column.octetLength},
          {1, column.getType() != 2 && column.getType() != 3 ? systemTables.sortOrder & 0xff : column.getPrecision()},
          {1, column.getType() != 2 && column.getType() != 3 ? systemTables.sortOrder >> 8 : column.getScale()},
          {2, column.getType() != 2 && column.getType() != 3 ? systemTables.collatingOrder << 8 : 0},
          {1, (column.caseSensitive ? 3 : 2) + (column.isAutoIncrement() ? 4 : 0)},
          {1, column.autoIncrement ? 1 : 0},
          {4, 0},
          {2, column.maxLength},
          {2, column.getLength()}
      };
    }
    return(packFields(fields));
  }

  /**
   * Deletes a table's MSysObjects row through SQL and reloads the header. It returns the rows
   * deleted, or 0 when the table is missing and allowNotExist is set. The lookup requires type
   * "1", and flags with any bit of 0x80000002 set refuse the drop.
   */
  protected int dropTableEntry(boolean allowNotExist, QualifiedName table, int protocol, Session c) throws
      SQLException {
    AccessDatabase ao = null;
    try {
      ao = createSession(c,true);
      int objectRef = systemTables.getObjectsTable(dataFile,c.charset).findRow(
          "name",table.getName(), "type","1");
      if (objectRef < 0) {
        if (allowNotExist) {
          return(0);
        }
        else {
          throw SQLState.SQLException(
              "Failed to drop table " + table +
              " because it doesn't exists."
              , 212992);
        }
      }
      int flags = systemTables.getObjectsTable(dataFile, c.charset).getInt(objectRef,
                                                         "flags");
      if ((flags & 0x80000002) != 0) {
        throw SQLState.SQLException(
            "Failed to drop table " + table +
            " because it is a system table."
            , 270338);
      }
      // The table is opened through the table pool and handed back at once with delay -1. If it
      // cannot be opened within the session timeout, openTableInstance throws and the catalog row
      // is never deleted.
      int reserve=1;
      Object obj = openTableInstance(protocol, connection,
                                              table.getName(),
                                              reserve,c);
      if(obj instanceof ConstrainedTable) {
        ( (ConstrainedTable) obj).release(reserve, -1);
      }
      Statement stmt = ao.createStatement();
      int deleted = stmt.executeUpdate("delete from " + QualifiedName.qualify(
                                             table, "MSysObjects") + " where Id=" +
                                         systemTables.getObjectsTable(dataFile, c.charset)
                                             .getInt(objectRef, "id"));
      stmt.close();
      if(deleted > 0) {
        this.systemTables.reloadHeader(getDataFile());
      }
      return(deleted);
    }
    finally {
      try {
        if (ao != null)
          ao.close();
      }
      catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Builds a new table definition from column specs, inserts two reserved rows, writes the
   * definition and registers it in MSysObjects and MSysACEs through SQL. It then applies
   * constraints and foreign keys. It returns 0 when the name already exists and allowExists is
   * set, and 1 when the table is created.
   */
  protected int createTableEntry(boolean allowExists, QualifiedName table,
                                  ObjectArrayList createSpecs,
                                  ObjectArrayList[] indexSpecs, Session c) throws
      SQLException {
    AccessDatabase ao = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      ao = createSession(c, true);
      if(systemTables.getObjectsTable(dataFile, c.charset).findRow("name",
          table.getName(), "ParentId",
          systemTables.tablesPageNumber + "") >= 0) {
        if (allowExists) {
          return(0);
        }
        else {
          throw SQLState.SQLException(
              "Failed to create table " + table +
              " because it exists."
              , 786710);
        }
      }

      ByteArrayBuilder definitionBuilder = new ByteArrayBuilder(systemTables.pageSize);
      int offsetSize = 0, column_Count = 0, unic_column_count = 0;
      AccessColumn2[] columns = new AccessColumn2[createSpecs.size()];
      for(int i = 0; i < createSpecs.size(); i++) {
        Object obj = createSpecs.get(i);
        AccessColumn2 cc;
        if(obj instanceof AccessColumn2) {
          cc = (AccessColumn2) ( (AccessColumn2) obj).clone();
        }
        else {
          cc = new AccessColumn2();
          AccessColumn.applyColumnType(systemTables.version, cc,
              (Column) obj, c.charset);
        }
        // Columns are numbered by position: id i and octetLength i+1. caseSensitive columns get
        // maxLength as the running sum of the lengths before them, and the others get consecutive
        // ordinals. For specs [caseSensitive length 10, plain, caseSensitive length 20], maxLength
        // is 0 and 10, the plain column gets ordinal 0 and offsetSize ends at 2.
        cc.setId(i);
        cc.octetLength = i + 1;
        if(cc.caseSensitive) {
          cc.maxLength = unic_column_count;
          unic_column_count = unic_column_count + cc.getLength();
        }
        else {
          cc.columnOrdinal = column_Count++;
        }
        columns[i] = cc;
        if(columns[i].caseSensitive) {
          offsetSize = offsetSize + 1;
        }
      }
      byte[] columnDefs = AccessTable.buildPageHeader(systemTables,
          columns.length, offsetSize, 0);
      ByteArrayBuilder cb = new ByteArrayBuilder();
      for(int i = 0; i < columns.length; i++) {
        cb.write(buildColumnDefinition(systemTables.version, 1625, columns[i]));
      }

      for(int i = 0; i < columns.length; i++) {
        String string = columns[i].getName();
        byte[] nameBytes;
        if(AccessPage.isZero(systemTables.version)) {
          nameBytes = CatalogUtils.encode(string,c.charset);
          cb.writeByte( (byte) nameBytes.length);
        }
        else {
          nameBytes = AccessPage.toUnicodeBytes(string);
          cb.writeShort( (short)nameBytes.length);
        }
        cb.write(nameBytes);
      }
      lockRows(3);

      // Two equal zero-filled rows of 133 bytes (version zero) or 69 bytes are inserted. The
      // second page search starts from the first row's page. Their pointers go into the definition
      // below.
      byte[] intPage = new byte[
          (AccessPage.isZero(systemTables.version) ? 133 : 69)];
      AccessDataPage pg = AccessTable.findPageWithSpace(intPage.length, null, null,
                                                   this.systemTables, this.getDataFile());
      long row = pg.insertRow(intPage, false, this.systemTables, this.getDataFile());
      AccessDataPage relPage = AccessTable.findPageWithSpace(intPage.length, pg, null,
                                                        this.systemTables, this.getDataFile());
      long relRow = relPage.insertRow(intPage, false, this.systemTables, this.getDataFile());
      // The lookup entries follow the column names. A short of -1 ends them, and two zero bytes
      // close the block.
      AccessTable.writeLookupEntries(cb, relPage, this.systemTables, columns, this.getDataFile(), c);
      cb.writeShort( -1);
      definitionBuilder.write(columnDefs);
      definitionBuilder.append(cb);
      definitionBuilder.put(0);
      definitionBuilder.put(0);
      byte[] definition = definitionBuilder.toByteArray();
      // row pointers of the two reserved rows in the table definition
      byte[] pointer = new byte[4];
      ByteCodec.writeInt(AccessTable.getRowIndex(row), pointer, 0, 1);
      ByteCodec.writeInt(AccessTable.getPageIndex(row), pointer, 1, 3);
      // The first row's pointer goes at offset 35, or 55 for non-zero versions, and the second's 4
      // bytes later. Each pointer is a row index byte followed by a 3-byte page index.
      ArrayUtils.copyInto(pointer, definition, AccessPage.isZero(systemTables.version) ? 35 : 55);
      ByteCodec.writeInt(AccessTable.getRowIndex(relRow), pointer, 0, 1);
      ByteCodec.writeInt(AccessTable.getPageIndex(relRow), pointer, 1, 3);
      ArrayUtils.copyInto(pointer, definition, AccessPage.isZero(systemTables.version) ? 39 : 59);

      // With a null table and -1, writeLongValue stores a new definition. The number it returns
      // becomes the Id of the MSysObjects row inserted next.
      int objectId = AccessTable.writeLongValue(null,
                                             -1,
                                             definition,
                                             this.systemTables,
                                             this.getDataFile(), c.charset);
      stmt = ao.prepareStatement("insert into " +
                         QualifiedName.qualify(table, "MSysObjects") +
                           "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name,Owner,LvProp) values (" +
                           objectId + "," + systemTables.tablesPageNumber +
                           ",1,date(),date(),0,?,?,?)");
      stmt.setString(1, table.getName());
      stmt.setBytes(2, new byte[] {-7, 71});
      stmt.setBytes(3, this.systemTables.buildColumnProperties(columns, c.charset));
      stmt.executeUpdate();
      // The new table receives one MSysACEs row for each SID that has a row on the tables
      // container, with ACM 1048575 and FINHERITABLE false.
      stmt.executeUpdate("insert into " +
                         QualifiedName.qualify(table,
                         "MSysACEs") + "(ObjectId,SID,ACM,FINHERITABLE) SELECT " +
      objectId + ",SID,1048575,FALSE  FROM " +
                QualifiedName.qualify(table, "MSysACEs") +
      " WHERE  OBJECTID= " + systemTables.tablesPageNumber);
      this.systemTables.reloadHeader(getDataFile());
      // Constraint SQL runs only after the header is reloaded, so the statement sees the new
      // table.
      String sql = ConstraintDef.buildCreateSql(table, indexSpecs);
      try {
        if (sql != null) {
          stmt.executeUpdate(sql);
        }
        createForeignKeys(table, indexSpecs, ao, c);
      }
      catch (SQLException e) {
        // A refused constraint leaves no half-made table behind: its catalog row and its rights.
        dropTableEntry(true, table, c.lockType, c);
        stmt.close();
        stmt = ao.prepareStatement("delete from " + QualifiedName.qualify(table, "MSysACEs") + " where ObjectId = ?");
        stmt.setInt(1, objectId);
        stmt.executeUpdate();
        throw e;
      }
      return(1);
    }
    finally {
      closeAll(rs, stmt, ao);
    }
  }

  /**
   * Process-wide counter behind generated "_temp_" names, guarded by sequenceLock.
   */
  private static long sequence = 0;
  private static Object sequenceLock = new Object();

  /**
   * The first call seeds the counter from the clock, masked to 31 bits. Values at or above
   * 0x7FFFFFFF wrap by subtraction before the increment. A seed of exactly 0x7FFFFFFF therefore
   * returns 1 on the first call.
   */
  private static long nextSequence() {
    synchronized(sequenceLock) {
      if (sequence == 0)
        sequence =
            Clock.timestamp() &
            0x7FFFFFFFL;
      if (sequence >= 0x7FFFFFFFL)
        sequence -= 0x7FFFFFFFL;
      sequence += 1;
      return sequence;
    }
  }

  /**
   * Creates each foreign key in indexSpecs[3]. For each key it checks the column pairs, picks an
   * unused relationship name and adds the index pair when collation is non-zero. It then writes
   * one MSysRelationships row per column and registers the relationship in MSysObjects and
   * MSysAces.
   */
  private void createForeignKeys(QualifiedName table,
                                 ObjectArrayList[] indexSpecs, AccessDatabase ao, Session c) throws
      SQLException {
    if (indexSpecs != null && indexSpecs[3] != null) {
      for (int keyIndex = 0; keyIndex < indexSpecs[3].size(); keyIndex++) {
        TableRef tableRef = findTable(table.getName(), c.charset, false);
        if (tableRef == null) {
          throw SQLState.SQLException(
              "Failed to create foreign key constraint because table " +
              table.getName() + " doesn't exists."
              , 212992);
        }
        // The local definition is opened again for every key, so a key added by an earlier pass is
        // already part of the block that createIndexes extends.
        AccessTable localTable = openTableDefinition(tableRef, true, c);
        ConstraintDef foreignKey = (ConstraintDef) indexSpecs[3].get(keyIndex);
        TableRef fTableRef = findTable(foreignKey.alias, c.charset, true);
        AccessTable refTable = systemTables.getTableDef(fTableRef, false, this.dataFile,
            c.charset);
        Constant[] localColumnNames = new Constant[foreignKey.columns.size()];
        Constant[] refColumnNames = new Constant[localColumnNames.length];
        int unique = 1;
        // foreignKey.columns and foreignKey.options are paired by position: local column i
        // references column i of foreignKey.alias. Each pair must have the same type.
        for (int i = 0; i < foreignKey.columns.size(); i++) {
          String column = (String) foreignKey.columns.get(i);
          Column2 localColumn = localTable.findColumn(column, c.charset);
          if (localColumn == null) {
            throw SQLState.SQLException(
                "Failed to create foreign key constraint because column " +
                column + " doesn't exists."
                , 213249);
          }
          localColumnNames[i] = new Constant(column.toUpperCase());
          String refColumnName = (String) foreignKey.options.get(i);
          Column2 refColumn = refTable.findColumn(refColumnName, c.charset);
          if (refColumn == null) {
            throw SQLState.SQLException(
                "Failed to create foreign key constraint because column " +
                refColumnName + " doesn't exists."
                , 213249);
          }
          refColumnNames[i] = new Constant(refColumnName.toUpperCase());
          if (localColumn.getType() != refColumn.getType()) {
            throw SQLState.SQLException(
                "Failed to create foreign key constraint because column " +
                localColumn.getName() + " and column " + refColumn.getName() +
                " has different type."
                , 139264);
          }
          // Each pass overwrites unique, so after the loop it holds the result for the last column
          // pair only.
          unique = (!((AccessColumn2) localColumn).uniqueKey && !((AccessColumn2) localColumn).primaryKey ? 0 : 1);
        }
        String relName = foreignKey.name;
        PreparedStatement ps = ao.prepareStatement(
            "insert into " +
            QualifiedName.qualify(table, "MSysRelationships") +
                             " (ccolumn,grbit,icolumn,szColumn,szObject,szReferencedColumn,szReferencedObject,szRelationship) "+
             "values(?,?,?,?,?,?,?,?);");
        // picks a relationship name that is not used yet
        while (true) {
          ResultSet rs = ps.executeQuery(
              "select 1  from " + QualifiedName.qualify(table, "MSysObjects") +
              " where ParentId=" + systemTables.relationshipsPageNumber +
              " and upper(Name)=upper('" + relName.replace("'", "''") + "');");
          try {
            if (!rs.next()) {
              break;
            }
            relName = "_temp_" + nextSequence();
          }
          finally {
             rs.close();
          }
        }
        // A non-zero collation adds two indexes. The local table gets one named after the
        // relationship, type 64 when unique and 32 otherwise. The referenced table gets one named
        // ".r" plus the local index count, type 16. Each index records the other table's page
        // number.
        if(foreignKey.collation != 0) {
          ColumnDef localIndex = new ColumnDef();
          localIndex.setColumns(localColumnNames);
          localIndex.setName( (Object) relName);
          localIndex.setType(unique != 0 ? 64 : 32);
          localIndex.referencedTableId = refTable.pageNumber;
          createIndexes(false,
                        table,
                        localTable,
                        tableRef,
                        true,
                        new ColumnDef[] {localIndex}, c);
          QualifiedName refTableName = new QualifiedName(
              table.getCatalog(), table.getSchema(), foreignKey.alias, null);
          ColumnDef refIndex = new ColumnDef();
          refIndex.setColumns(refColumnNames);
          refIndex.setName( (Object) (".r" + localTable.indexCount));
          refIndex.setType(16);
          refIndex.referencedTableId = localTable.pageNumber;
          createIndexes(false,
              refTableName, refTable,
              fTableRef, false,
              new ColumnDef[] {
              refIndex}, c);
          localTable.dirty = false;
          refTable.dirty = false;
        }

        ps.setString(5, table.getName());
        ps.setString(7, foreignKey.alias);
        ps.setString(8, relName);
        // For a non-zero collation, grbit takes 1 when unique, 0x100 when collation has bit 2 and
        // 0x1000 when it has bit 1. Collation 3 with unique set therefore gives 0x1101. A zero
        // collation sets only the unique bit.
        int grbit = 0;
        if (foreignKey.collation != 0) {
          if (unique != 0)
            grbit |= 1;

          if ( (foreignKey.collation & 2) !=
              0)
            grbit |= 0x100;

          if ( (foreignKey.collation & 1) !=
              0)
            grbit |= 0x1000;
        }
        else if (unique != 0)
          grbit |= 1;
        for (int i = 0; i < foreignKey.columns.size(); i++) {
          ps.setInt(1, foreignKey.columns.size());
          ps.setInt(2, grbit);
          ps.setInt(3, i);
          ps.setString(4, (String) foreignKey.columns.get(i));
          ps.setString(6, (String) foreignKey.options.get(i));
          ps.executeUpdate();
        }
        systemTables.clearRelationshipsCache();
        // New relationship ids count up from the largest negative id. Existing ids -5 and -3 give
        // -2, and -2147483640 is used when no negative id exists.
        int relationshipId = -2147483640;
        ResultSet trs = ps.executeQuery(
              "select count(1),max(id) from " + QualifiedName.qualify(
             table, "MSysObjects") + " where id<0");
        if (trs.next() && trs.getInt(1) >= 1) {
          relationshipId = trs.getInt(2) + 1;
        }
        trs.close();
        ps.executeUpdate("insert into " +
                         QualifiedName.qualify(table, "MSysObjects") +
                         "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name) values (" +
                         relationshipId + "," +
                         systemTables.relationshipsPageNumber + ",8,date(),date(),0,'" +
                         relName.replace("'", "''") + "')");
        ps.executeUpdate("insert into " +
                           QualifiedName.qualify(table,
            "MSysAces") + "(ObjectId,SID,ACM,FINHERITABLE) SELECT " +
        relationshipId + ",SID,1048575,FALSE  FROM " +
                  QualifiedName.qualify(table, "MSysACEs") +
        " WHERE  OBJECTID= " +
        systemTables.relationshipsPageNumber +
           " and ACM in (983294,1048575,1048319)");
        this.systemTables.reloadHeader(getDataFile());
        ps.close();
      }
    }
  }

  /**
   * Alters a table in a fixed order: column renames (spec key 100), added columns (99), dropped
   * columns (73), constraints (165) and modifications (102), foreign keys, then the table rename
   * (15). A failure in the first five reopens the definition from disk and rethrows with the table
   * name. Objects that openObject does not return as a ParameterExpr are refused.
   */
  protected int alterTableEntry(boolean allowNotExist, QualifiedName table, AlterSpec spec,
                                 int protocol, Session c) throws
      SQLException {
    AccessDatabase ao = null;
    NamedTarget rs = null;
    try {
      ao = createSession(c, true);
      rs = ao.openObject(71, table, 1, 0, false);
      if (rs instanceof ParameterExpr) {
        if (systemTables.getObjectsTable(this.dataFile,c.charset).findRow("name",
           table.getName(),
           "ParentId", systemTables.tablesPageNumber + "")
              < 0) {
          if (allowNotExist) {
            return(0);
          }
          else {
            throw SQLState.SQLException(
                "Failed to alter table " + table +
                " because it doesn't exist."
                , 212992);
          }
        }
        TableRef tableRef = findTable(table.getName(), c.charset, false);
        if (tableRef == null) {
          if (allowNotExist) {
            return(0);
          }
          else {
            throw SQLState.SQLException(
                "Failed to drop index in " + table.getName() +
                " because it doesn't exists."
                , 212992);
          }
        }

        AccessTable atTable = openTableDefinition(tableRef, true, c);
        try{
          // Each pair renames rename[0] to rename[1]. The old name must exist and the new one must
          // not, checked against names already changed in memory. Only the names section is
          // rewritten, in stored column order, and the rest of the block is copied unchanged.
          ObjectList2 columnRenames = (ObjectList2) spec.get(100);
          if ( columnRenames != null ) {
            int flexFieldPos = AccessTable.getDataOffset(atTable) +
                               AccessTable.getIndexDefinitionsSize(atTable) +
                               AccessTable.getColumnDefinitionsSize(atTable);
            int offsetsSize = AccessTable.getVarLengthsSize(atTable, flexFieldPos);
            for (int i = 0; i < columnRenames.size(); i++) {
              String[] rename = (String[]) columnRenames.get(i);
              Column2 renameColumn =
                  atTable.
                  findColumn(rename[0], c.charset);
              if (renameColumn == null) {
                throw SQLState.SQLException("Invalid column: "+rename[0], 213249);
              }
              if (atTable.findColumn(rename[1], c.charset) != null) {
                throw SQLState.SQLException("Duplicated column name: "+rename[1], 213249);
              }
              renameColumn.setName(rename[1]);
            }
            ByteArrayBuilder definitionBuilder = new ByteArrayBuilder();
            definitionBuilder.write(atTable.pageData, 0, flexFieldPos);
            for (int i = 0; i < atTable.columnCount; i++) {
              int idx = atTable.findColumnByPage(AccessTable.getColumnOrder(atTable, i));
              AccessColumn2 column = atTable.columns[idx];
              byte[] nameBytes;
              if (AccessPage.isZero(systemTables.version)) {
                nameBytes = CatalogUtils.encode(column.getLabel(c.charset), c.charset);
                definitionBuilder.writeByte( (byte) nameBytes.length);
              }
              else {
                nameBytes = AccessPage.toUnicodeBytes(column.getLabel(c.charset));
                definitionBuilder.writeShort( (short)nameBytes.length);
              }
              definitionBuilder.write(nameBytes);
            }
            definitionBuilder.write(atTable.pageData, flexFieldPos+offsetsSize, atTable.pageCount-(flexFieldPos+offsetsSize));
            definitionBuilder.put(0);
            definitionBuilder.put(0);
            AccessTable.writeLongValue(atTable, atTable.pageNumber,
                                       definitionBuilder.toByteArray(),
                                       systemTables, getDataFile(), c.charset);
            if(atTable.pageData.length > atTable.tableId) {
              atTable.pageData = new byte[atTable.tableId];
            }
            this.systemTables.writePage(atTable, this.dataFile);
            atTable.open(this.systemTables, tableRef,
                         this.dataFile, c.charset);
          }

          // New columns continue every count: ids after nullBitCount, octetLength after
          // columnCount and ordinals after numVarColumns, with caseSensitive forced off. Their
          // definitions go after the old ones, their names after the old names, and their lookup
          // entries before a new -1 terminator.
          ObjectList2 additions = (ObjectList2) spec.get(99);
          if (additions != null) {
            int flexFieldPos = AccessTable.getDataOffset(atTable) +
                               AccessTable.getIndexDefinitionsSize(atTable) +
                               AccessTable.getColumnDefinitionsSize(atTable);
            int offsetsSize = AccessTable.getVarLengthsSize(atTable, flexFieldPos);
            AccessColumn2[] columns=new AccessColumn2[additions.size()];
            for (int i = 0; i < additions.size(); i++) {
              Object obj=additions.get(i);
              if(obj instanceof AccessColumn2) {
                columns[i] = (AccessColumn2) ((AccessColumn2) obj).clone();
              }
              else {
                columns[i] = new AccessColumn2();
                AccessColumn.applyColumnType(systemTables.version, columns[i],
                    (Column) obj, c.charset);
              }
              if (atTable.findColumn(columns[i].getName(), c.charset) != null) {
                throw SQLState.SQLException("Refuse to add an existed column "+columns[i].getLabel(c.charset), 213249);
              }
              columns[i].setId(atTable.nullBitCount + i);
              columns[i].octetLength = atTable.columnCount + i + 1;
              columns[i].caseSensitive=false;
              columns[i].columnOrdinal=  atTable.numVarColumns + i;
            }

            ByteArrayBuilder definitionBuilder = new ByteArrayBuilder();
            definitionBuilder.write(atTable.pageData, 0, flexFieldPos);

            for(int i = 0; i < columns.length; i++) {
              definitionBuilder.write(buildColumnDefinition(systemTables.version, 1625,columns[i]));
            }
            definitionBuilder.write(atTable.pageData, flexFieldPos, offsetsSize);

            for(int i = 0; i < columns.length; i++) {
              String string = columns[i].getName();
              byte[] nameBytes;
              if(AccessPage.isZero(systemTables.version)) {
                nameBytes = CatalogUtils.encode(string, c.charset);
                definitionBuilder.writeByte( (byte) nameBytes.length);
              }
              else {
                nameBytes = AccessPage.toUnicodeBytes(string);
                definitionBuilder.writeShort( (short)nameBytes.length);
              }
              definitionBuilder.write(nameBytes);
            }
            // The last two bytes of the old block are left out, and the new block ends with its
            // own -1 and two zero bytes.
            definitionBuilder.write(atTable.pageData, flexFieldPos+offsetsSize, atTable.pageCount-(flexFieldPos+offsetsSize)-2);

            AccessTable.writeLookupEntries(definitionBuilder, null, systemTables,
                                           columns, getDataFile(), c);
            definitionBuilder.writeShort( -1); //terminator
            definitionBuilder.put(0);
            definitionBuilder.put(0);
            // Three shorts at 21, or 41 when databaseId is non-zero, each grow by the number of
            // added columns: five columns plus two give 7 in each.
            int countPos=AccessPage.isZero(atTable.databaseId) ? 21 : 41;
            definitionBuilder.setShort(countPos,atTable.nullBitCount + columns.length);
            definitionBuilder.setShort(countPos+2,atTable.numVarColumns + columns.length);
            definitionBuilder.setShort(countPos+4,atTable.columnCount + columns.length);
            AccessTable.writeLongValue(atTable, atTable.pageNumber,
                                       definitionBuilder.toByteArray(),
                                       systemTables, getDataFile(), c.charset);
            if (atTable.pageData.length > atTable.tableId) {
              atTable.pageData = new byte[atTable.tableId];
            }
            this.systemTables.writePage(atTable, this.dataFile);
            atTable.open(this.systemTables, tableRef,
                         this.dataFile, c.charset);
          }

          ObjectList2 drops = (ObjectList2) spec.get(73);
          if (drops != null) {
            int droppedCount = 0;
            boolean[] dropped = new boolean[atTable.columnCount];
            ObjectArrayList indexesToDrop = new ObjectArrayList();
            for (int i = 0; i < drops.size(); i++) {
              String columnName = (String) drops.get(i);
              Column2 dropColumn = atTable.
                  findColumn(columnName, c.charset);
              if (dropColumn == null) {
                throw SQLState.SQLException("Refuse to drop an inexistent column "+columnName, 213249);
              }
              // Naming a column twice counts it once. markIndexedColumn collects the indexes that
              // use the column, and those are dropped first through dropIndexes.
              if (!dropped[dropColumn.getIndex()]) {
                AccessTable.
                    markIndexedColumn(indexesToDrop, atTable,
                                      dropColumn.getIndex(),
                                      c.charset);
                dropped[dropColumn.getIndex()] = true;
                droppedCount++;
              }
            }
            // Dropping every column drops the whole table and returns dropTableEntry's result.
            if (atTable.columnCount == droppedCount) {
              QueryCompiler.closeItem(rs, -1);
              return(dropTableEntry(false, table, protocol,c));
            }
            if (indexesToDrop.size() > 0) {
              this.dropIndexes(true,
                               table, indexesToDrop,
                               c);
            }

            int oldSizeFirstPart = AccessTable.getDataOffset(atTable) +
                                   AccessTable.getIndexDefinitionsSize(atTable);
            int idefs = oldSizeFirstPart +
                        AccessTable.getColumnDefinitionsSize(atTable);
            int offsetsSizeOld=AccessTable.getVarLengthsSize(atTable,idefs);

            ByteArrayBuilder definitionBuilder = new ByteArrayBuilder();
            definitionBuilder.write(atTable.pageData, 0, oldSizeFirstPart);
            // the column definitions and then the column names of the remaining columns
            int trLen = AccessPage.isZero(atTable.databaseId) ? 18 : 25;
            for(int i = 0; i < atTable.columnCount; i++) {
              if(!dropped[atTable.findColumnByPage(AccessTable.getColumnOrder(atTable, i))]) {
                definitionBuilder.write(atTable.pageData, oldSizeFirstPart + i * trLen, trLen);
              }
            }
            for (int i = 0; i < atTable.columnCount; i++) {
              int idx = atTable.findColumnByPage(AccessTable.getColumnOrder(atTable, i));
              if(dropped[idx])
                continue;
              byte[] nameBytes;
              AccessColumn2 column = atTable.columns[idx];
              if (AccessPage.isZero(systemTables.version)) {
                nameBytes = CatalogUtils.encode(column.getLabel(c.charset), c.charset);
                definitionBuilder.writeByte( (byte) nameBytes.length);
              }
              else {
                nameBytes = AccessPage.toUnicodeBytes(column.getLabel(c.charset));
                definitionBuilder.writeShort( (short)nameBytes.length);
              }
              definitionBuilder.write(nameBytes);
            }

            int lookupSize = AccessTable.getLookupSectionSize(atTable);
            definitionBuilder.write(atTable.pageData, idefs + offsetsSizeOld, atTable.pageCount-(idefs+offsetsSizeOld) - lookupSize);
            // A lookup section longer than its 2-byte terminator holds 10-byte entries. Entries
            // for dropped columns are skipped, and the copy stops at the first entry that reads
            // 65535.
            if(lookupSize > 2) {
              int lookupPos = atTable.pageCount - lookupSize;
              int lookupEntryLen = 10;
              for(int i = 0; i < atTable.columnCount; i++) {
                int nc = AccessTable.readLookupEntry(atTable, i);
                if(nc==65535)break;
                if(!dropped[atTable.findColumnByPage(nc)]) {
                  definitionBuilder.write(atTable.pageData, lookupPos + i * lookupEntryLen, lookupEntryLen);
                }
              }
            }
            definitionBuilder.writeShort( -1); //terminator
            definitionBuilder.put(0);
            definitionBuilder.put(0);
            // Only the column count, at 25 or 45, is lowered by the number of dropped columns.
            definitionBuilder.setShort(AccessPage.isZero(atTable.databaseId) ? 25 : 45,atTable.columnCount - droppedCount);
            AccessTable.writeLongValue(atTable, atTable.pageNumber,
                                       definitionBuilder.toByteArray(),
                                       systemTables, getDataFile(), c.charset);
            if (atTable.pageData.length > atTable.tableId) {
              atTable.pageData = new byte[atTable.tableId];
            }
            this.systemTables.writePage(atTable, this.dataFile);
            atTable.open(this.systemTables, tableRef,
                         this.dataFile, c.charset);
          }

          ObjectArrayList defs = (ObjectArrayList) spec.get(165);
          ObjectArrayList[] constraintDefs = null;
          if ( defs != null ) {
            constraintDefs = ConstraintDef.splitDefinitions(null,
                defs);
          }

          ObjectList2 modifications = (ObjectList2) spec.get(102);
          if ( modifications != null ) {
            // Slots are filled by each column's length value, with nulls as padding up to that
            // index. Named modifications then replace the entry at the matching column's position
            // in columnList.
            ObjectArrayList newColumns = new ObjectArrayList(atTable.columns.length);
            for (int i = 0; i < atTable.columns.length; i++) {
              while (atTable.columns[i].length >= newColumns.size()) {
                newColumns.add(null);
              }
              newColumns.set(atTable.columns[i].length, atTable.columns[i]);
            }
            for (int i = 0; i < modifications.size(); i++) {
              Column modified = (Column) modifications.get(i);
              Column2 oldColumn = atTable.findColumn(modified.getName(),
                  c.charset);
              if (oldColumn == null) {
                throw SQLState.SQLException(
                    "Refuse to modify an inexistent column " + modified.getName()
                    , 213249);
              }
              newColumns.set(atTable.columnList().indexOf(oldColumn), modified);
            }
            if (atTable.indexes != null) {
              if (constraintDefs == null) {
                constraintDefs = new ObjectArrayList[5];
              }
              if (constraintDefs[2] == null) {
                constraintDefs[2] = new ObjectArrayList();
              }
              // Every existing index is carried into constraintDefs[2] as a ConstraintDef, with
              // its column labels and the index itself as payload, so the rebuilt table gets it
              // again.
              for (int i = 0; i < atTable.indexes.indexes.length; i++) {
                Index index = atTable.indexes.indexes[i];
                ObjectArrayList names = new ObjectArrayList(index.columnIndexes.
                    length);
                for (int j = 0; j < index.columnIndexes.length; j++) {
                  names.add(atTable.columns[index.columnIndexes[j]].getLabel(c.charset));
                }
                ConstraintDef constraint = new ConstraintDef(1972082910, index.getName(c.charset),
                    names);
                constraint.payload = index;
                constraintDefs[2].add(constraint);
              }
            }
            // the table is rebuilt under a temporary name, filled and renamed back
            QualifiedName tempName = new QualifiedName(table.getCatalog(), table.getSchema(),
                "_temp_" + nextSequence(), null);
            // its foreign keys are made after the rename, under the table's own name
            ObjectArrayList foreignKeys = constraintDefs == null ? null : constraintDefs[3];
            // The foreign keys are held back while the temporary table is created and put back
            // afterwards, so createForeignKeys below attaches them to the table's own name.
            if (constraintDefs != null) constraintDefs[3] = null;
            createTableEntry(false, tempName, newColumns, constraintDefs, c);
            if (constraintDefs != null) constraintDefs[3] = foreignKeys;
            QueryCompiler.closeItem(rs, -1);
            Statement statement = ao.createStatement();
            // Rows are copied with SELECT *, so the rebuilt table's columns must match the old
            // order and count.
            statement.executeUpdate("insert into " +
                QualifiedName.qualify(tempName, tempName.getName()) +
                " select * from " + QualifiedName.qualify(table, table.getName()));
            //drop table first
            dropTableEntry(false, table, protocol, c);
            //rename table temp, to table
            statement.executeUpdate("rename table " +
                QualifiedName.qualify(tempName, tempName.getName()) + " to " +
                QualifiedName.qualify( (QualifiedName) null, table.getName()));
            statement.close();
          }
          else if(constraintDefs != null) {
            String sql = ConstraintDef.buildCreateSql(table, constraintDefs);
            if (sql != null) {
              QueryCompiler.closeItem(rs, -1);
              Statement statement = ao.createStatement();
              statement.executeUpdate(sql);
              statement.close();
            }
          }
          createForeignKeys(table, constraintDefs, ao, c);
        }catch (SQLException sex) {
          atTable.open(this.systemTables, tableRef,
                       this.dataFile, c.charset);
          throw SQLState.setNextException(
            "Failed to alter table " + table.getName() +
            ":" + sex.getMessage()
            , sex);
        }
        ObjectArrayList renames = (ObjectArrayList) spec.get(15);
        if(renames != null) {
        // Only the last name in the list is used, and it must not already name a table under the
        // tables parent. The result is the number of MSysObjects rows updated.
        String newName = ( (String) renames.get(renames.size() - 1));
        if (this.systemTables.
            getObjectsTable(this.dataFile,c.charset).
            findRow("name", newName,
                                  "ParentId", this.systemTables.tablesPageNumber + "")
            >= 0) {
          throw SQLState.SQLException(
              "Failed to rename table " + table +
              " to an existent table " + newName + "."
              , 245760);
        }
        PreparedStatement stmt = ao.prepareStatement("update " +
            QualifiedName.qualify(table, "MSysObjects") +
            " set name=? where " +
            "id=" + tableRef.offset);
        stmt.setString(1, newName);
        int rv = stmt.executeUpdate();
        stmt.close();
        if (rv > 0) {
          this.systemTables.reloadHeader(this.getDataFile());
        }
        return rv;
      }
        return(1);
      }else
        throw SQLState.SQLException(
            "You can't alter table for VIEW or LINKED TABLE."
            , 393216);
    }
    finally {
      QueryCompiler.closeItem(rs, -1);
      try {
        if (ao != null)
          ao.close();
      }
      catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * The internal session copies driver type, path, properties and URL. It copies cacheSize only
   * when update is set and is marked internal. Each catalog SQL statement therefore runs on its
   * own connection, which callers close.
   */
  private static final AccessDatabase createSession(Session c, boolean update)
      throws SQLException {
    Session localConn = new Session(c.driverType, c.path, c.properties, c.url);
    if(update) {
      localConn.cacheSize = c.cacheSize;
    }
    localConn.internal = true;
    return new AccessDatabase(localConn,  null);
  }

  /**
   * Closes in the order result set, statement, connection, skipping nulls. Any exception is
   * swallowed.
   */
  private static void closeAll(ResultSet rs, Statement stmt, Connection ao) {
    try {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      if (ao != null)
        ao.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Brackets names that are empty, contain a space without starting with "[", start with a digit
   * or contain '-'. "My Col" gives "[My Col]", "2x" gives "[2x]", "a-b" gives "[a-b]", and "Name"
   * is returned unchanged.
   */
  private static final String bracketName(String strSource) {
    if(strSource.length() == 0 ||
       (!strSource.startsWith("[") && strSource.indexOf(' ') >= 0) ||
       Character.isDigit(strSource.charAt(0)) ||
       strSource.indexOf('-') >= 0) {
      return("[" + strSource + "]");
    }
    else {
      return(strSource);
    }
  }

  /**
   * Builds the SQL text of a stored query from its MSysQueries rows.
   */
  protected static final RoutineInfo buildQuerySql(String
       sql, TableRef tableDef, AccessDatabase2 adb, Session c
      ) throws SQLException {
    // flags 48, 32 and 64 select update, delete and insert text. 0, 16 or any of the bits 0x80,
    // 0x10000000 and 0x8000000 select a SELECT. Any other value throws with code 40960.
    if(tableDef.flags == 48) {
      return(createUpdateQuery(sql, tableDef, adb, c));
    }
    else if(tableDef.flags == 32) {
      return(createDeleteQuery(sql, tableDef, adb, c));
    }
    else if(tableDef.flags == 64) {
      return(createInsertQuery(sql, tableDef, adb, c));
    } else if(tableDef.flags == 0 || tableDef.flags == 16 || ((tableDef.flags & 0x80) != 0) || ((tableDef.flags & 0x10000000) != 0) || ((tableDef.flags & 0x8000000) != 0)) {
      return(createSelectQuery(sql, tableDef, adb, c));
    } else {
      throw SQLState.SQLException(
          "Don't know the meaning of " + tableDef.getName(c.charset)
          , 40960);
    }
  }

  /**
   * Rewrites a stored expression: '!' outside quotes becomes '.', and '&' outside quotes becomes
   * '+'. Identifier characters are gathered and passed through convertLiteral at each delimiter.
   * Every "[Forms]." is then removed and counted in qc[0].
   */
  private static final String translateFormula(String formula, int[] qc) {
    CharArrayBuffer vb = new CharArrayBuffer();
    int inQuote = 0;
    boolean literalLast = false;
    char quoteChar = 0;
    CharArrayBuffer lt = new CharArrayBuffer();
    for(int i = 0; i < formula.length(); i++) {
      char c = formula.charAt(i);
      switch(c) {
      case '!':
        if(inQuote == 0)c = '.';
        break;
      case '"':
      case '#':
      case '\'':
        // Inside a quote, only the opening character closes it, and other quote characters are
        // kept as they are (an apostrophe doubled). Both the opening and closing characters become
        // single quotes, so "ab" and #ab# both give 'ab', and "a'b" gives 'a''b'.
        if(inQuote != 0) {
          if(quoteChar == c) {
            inQuote = 0;
            c = '\'';
          }
          else if(c == '\'') {
            vb.append('\'');
          }
        }
        else {
          inQuote = 1;
          quoteChar = c;
          c = '\'';
        }
        break;
      case '&':
        if(inQuote != 0)break;
        c = '+';
        break;
      default:
        break;
      }
      // Letters, digits, tab, space and '_' join the pending token. A character outside the listed
      // delimiters also joins it and marks it for quoting. A delimiter flushes the token before
      // the delimiter itself is written. Inside quotes every character is written directly.
      if(inQuote == 0) {
        if(Character.isLetterOrDigit(c)) {
          lt.append(c);
          continue;
        }
        switch(c) {
        case '\t':
        case ' ':
        case '_':
          lt.append(c);
          continue;
        case '\n':
        case '\r':
        case '!':
        case '%':
        case '\'':
        case '(':
        case ')':
        case '*':
        case '+':
        case ',':
        case '-':
        case '.':
        case '/':
        case ';':
        case '<':
        case '=':
        case '>':
        case '[':
        case ']':
          break;
        default:
          lt.append(c);
          literalLast = true;
          continue;
        }
      }
      if(lt.length() > 0) {
        vb.appendString(convertLiteral(lt.toString(), c, literalLast));
        lt.clear();
      }
      vb.append(c);
      literalLast = false;
    }
    if(lt.length() > 0) {
      vb.appendString(convertLiteral(lt.toString(), '\0', literalLast));
      lt.clear();
    }
    String str = vb.toString();
    // For example, [Forms]![F1]![Txt] & "x" becomes [Forms].[F1].[Txt] + 'x' above, and this call
    // leaves [F1].[Txt] + 'x' with qc[0] raised by 1.
    str = replaceCaseInsensitive(str,"[Forms].", "", qc);
    return(str);
  }

  /**
   * Finds the word ignoring case, splices the substitution into both the string and its lowercase
   * copy, and resumes the search right after the substitution. Each replacement adds 1 to qt[0].
   */
  private static final String replaceCaseInsensitive(String source, String
       word, String substitution, int[] qt) {
    String wordLC = word.toLowerCase();
    String sourceLC = source.toLowerCase();
    int pos = sourceLC.indexOf(wordLC, 0);
    int wordLen = wordLC.length();
    int shadeLen = substitution.length();
    while(pos >= 0) {
      source = source.substring(0, pos) + substitution + source.substring(pos +
          wordLen);
      sourceLC = sourceLC.substring(0, pos) + substitution +
          sourceLC.substring(pos + wordLen);
      pos = sourceLC.indexOf(wordLC, pos + shadeLen);
      qt[0]++;
    }
    return(source);
  }

  /**
   *兼容访问SQL的表达式。例如特定的解析 yes 等。
   */
  protected static final String convertLiteral(String token, char nextChar,
      boolean marked) {
	// "yes" and "no" become true and false, and "fix" becomes int only when '(' follows, all
	// ignoring case.
	if("yes".equalsIgnoreCase(token))return "true";
	else if("no".equalsIgnoreCase(token))return "false";
	else if("fix".equalsIgnoreCase(token) && nextChar == '(')return "int";
	// A marked token not followed by '"' or ']' loses all spaces and tabs and is wrapped in double
	// quotes, so "a @b" followed by ')' becomes "a@b" in quotes.
	if(marked && (nextChar != '"' && nextChar != ']')) {
	  token = stripChar(stripChar(token, ' ', false),
										 '\t', false);
	  token = '"' + token + '"';
	}
	return token;
  }

  /**
   * Rebuilds SELECT text from the MSysQueries rows whose ObjectId equals the query's offset. Each
   * Attribute value fills one part of TableInfo, and the parts are then joined in clause order.
   * The RoutineInfo count is the number of Attribute 2 rows plus the "[Forms]." references
   * removed: two such rows and one reference give 3.
   */
  private static final RoutineInfo createSelectQuery(String
      tag, TableRef tableDef, AccessDatabase2 adb, Session c) throws
      SQLException {
    AccessDatabase ao = null;
    Statement stmt = null;
    try {
      ao = createSession(c, false);
      if (!adb.connection.equals(c.defaultFile)) {
        ao.setCatalog(adb.connection.getCatalog());
      }
      TableInfo context = new TableInfo();

      context.tableName = tag;
      Table queries = adb.systemTables.getQueries(adb.dataFile,c.charset);
      int[] r = queries.findRows("ObjectId", new Integer(tableDef.offset));
      int[] qc = new int[1];
      for(int i = 0; i < r.length; i++) {
        int row = r[i];
        int attribute = queries.getInt(row, "Attribute");
        Object name1 = queries.getString(row, "Name1");
        Object name2 = queries.getString(row, "Name2");
        Object expression = queries.getString(row, "Expression");
        int sf = queries.getInt(row, "Flag");
        switch(attribute) {
        case 1:
          context.flags = sf;
          break;
        case 2:
          context.columns.add(name1);
          break;
        case 3:
          // In the isIdentity form, Attribute 3 only adds "UNION ALL " for Flag 1 and "UNION "
          // otherwise. The text is then the first source, that keyword and the second source.
          if(context.isIdentity()) {
            if(sf == 1) {
              context.buffer.append("UNION ALL ");
            } else {
              context.buffer.append("UNION ");
            }
            break;
          }
          // Flag bit 2 adds DISTINCT, or else bit 8 adds DISTINCTROW. Bit 0x10 adds TOP with
          // Name1, and 0x20 adds PERCENT after it. Bit 1 adds "*" to the output list.
          if((sf & 2) != 0) {
            context.buffer.append("DISTINCT ");
          }
          else
          if((sf & 8) != 0) {
            context.buffer.append("DISTINCTROW ");
          }
          if((sf & 0x10) != 0) {
            context.buffer.append("TOP " + name1 + " ");
            if((sf & 0x20) != 0) {
              context.buffer.append("PERCENT ");
            }
          }
          if((sf & 1) != 0) {
            context.keyNames.add("*");
          }
          break;
        case 4:
          context.remarks = (String) name1;
          break;
        case 5: {
        	if(context.isIdentity()) {
	          context.indexNames.add(translateFormula( (String)
				   expression, qc));
	        	break;
	        }
		  // Attribute 5 adds a FROM source. Without Name1, the translated expression becomes a
		  // bracketed subquery aliased to Name2. Otherwise Name1 is bracketed when it has a space
		  // and no '['. When a remarks value is set, the name is prefixed by it in double quotes
		  // with a dot.
		  String alias="";
          if(name2 == null) {
            context.fieldNames.add(alias=(String) name1);
          }
		  else {
            context.fieldNames.add(alias=(String) name2);
          }
          if(name1 == null) {
            String qtNew = translateFormula( (String)
                  expression, qc);
				   context.indexNames.add("(" + qtNew + ") AS " + bracketName(alias));
		  }
		  else {
            String inname = (String) name1;
            if(inname.indexOf(' ') >= 0 && inname.indexOf('[') < 0) {
              inname = "[" + inname + "]";
            }
            if(context.remarks != null) {
              inname = '"' + context.remarks + "\"." + inname;
            }
		    if(name2 == null) {
              context.indexNames.add(inname);
            }
            else {
              context.indexNames.add(inname + " AS " +
                  bracketName( (String) name2));
            }
          }
          break;
        }
        case 6: {
          String indexNames = translateFormula( (String)
              expression, qc);
          // When isNullable is false, every Attribute 6 row is an output column. Otherwise Flag 2
          // adds a column without the part up to its first '.', Flag 0 sets the value placed first
          // in the PIVOT clause, and Flag 1 the value placed after FOR.
          if(! (context.isNullable())) {
            if(name1 == null) {
              context.keyNames.add(indexNames);
            }
            else {
              context.keyNames.add(indexNames + " AS " + bracketName( (String)
                  name1));
            }
          }
          else
          if(sf == 2) {
            int ofs = indexNames.indexOf('.');
            if(ofs > 0)indexNames = indexNames.substring(ofs + 1);
			if(name1 == null) {
              context.keyNames.add(indexNames);
            }
            else {
              context.keyNames.add(indexNames + " AS " + bracketName( (String)
                  name1));
            }
			}
          else
          if(sf == 0) {
            if(name1 == null) {
              context.alias = indexNames;
            }
            else {
              context.alias = indexNames;
            }
          }
          else
          if(sf == 1) {
            context.owner = indexNames;
          }
        }
        break;
        case 7: {
          String indexNames = translateFormula( (String)
              expression, qc);
          // Flag 1 gives INNER, 2 gives LEFT and anything else RIGHT. Rows with the same two
          // sources and join type merge their conditions: "A.x=B.x" then "A.y=B.y" give "(A.x=B.x)
          // AND (A.y=B.y)".
          String joinMode = (sf == 1 ? "INNER" : (sf == 2 ? "LEFT" : "RIGHT")) +
              " JOIN";
          int ofs = 0;
          for(ofs = 0; ofs < context.typeNames.size(); ofs++) {
            String[] names = (String[]) context.typeNames.get(ofs);
            if(((String)name1).equals(names[0]) && joinMode.equals(names[1]) &&
                ((String)name2).equals(names[2])) {
              if(!names[3].equals(indexNames)) {
                names[3] = "(" + names[3] + ") AND (" + indexNames + ")";
              }
              break;
            }
          }
          if(ofs == context.typeNames.size()) {
            context.typeNames.add(new String[] {
                                    (String) name1, joinMode,
                                    (String) name2, indexNames});
          }
        }
        break;
        case 8:
          context.schema = translateFormula( (String) expression, qc);
          break;
        case 9: {
          String indexNames = translateFormula( (String)
              expression, qc);
          if(!context.isNullable() || sf == 2) {
            context.nameList.add(indexNames);
          }
        }
        break;
        case 10:
          context.qualifier = translateFormula( (String)
              expression, qc);
          break;
        case 11: {
          String indexNames = translateFormula( (String)
              expression, qc);
          if("D".equalsIgnoreCase((String) name1)) {
            context.ordinals.add(indexNames + " DESC");
          }
          else {
            context.ordinals.add(indexNames);
          }
        }
        break;
        default:
          break;
        }
      }
      StringBuffer buf = new StringBuffer(250);
      if(context.isIdentity()) {
        buf.append( (String) context.indexNames.get(0));
        buf.append(' ');
        buf.append(context.buffer.toString());
        buf.append( (String) context.indexNames.get(1));
      }
      else {
        buf.append("SELECT ");
        buf.append(context.buffer.toString());
        for(int i = 0; i < context.keyNames.size(); i++) {
          buf.append( (String) context.keyNames.get(i));
          if(i < context.keyNames.size() - 1) {
            buf.append(',');
          }
        }
        buf.append(" FROM ");
        // The joins must merge into exactly one JoinNode tree, or the view is refused. Conditions
        // collected by collectJoins are added with AND. Sources that buildJoinClause did not mark
        // in the bitmap follow after commas.
        if(context.typeNames.size() > 0) {
          ObjectArrayList nodes = new ObjectArrayList();
          for(int i = 0; i < context.typeNames.size(); i++) {
            JoinNode.addJoin(nodes, (String[]) context.typeNames.get(i));
          }
          JoinNode.mergeAll(nodes);
          JoinNode m = null;
          ObjectArrayList extraJoins = new ObjectArrayList();
          if(nodes.size() == 1) {
            m = (JoinNode) nodes.get(0);
            JoinNode.collectJoins(m, extraJoins);
          }
          if(m == null) {
            throw SQLState.SQLException(
                "Inner Error for VIEW: corrupted view definition informtion in View " +
                tableDef.getName(c.charset)
                , 393216);
          }
          Bitmap bitmap = new Bitmap();
          String nodeString = m.buildJoinClause(null, null, bitmap, context, tableDef, c);
          for(int i = 0; i < extraJoins.size(); i++) {
            String[] names = (String[]) extraJoins.get(i);
            nodeString = nodeString + " AND " + names[3];
          }
          if(context.isNullable()) {
            nodeString = "(" + nodeString + ")";
          }
          // sources not covered by the joins are appended as plain tables
          for(int i = 0; i < context.indexNames.size(); i++) {
            if(!bitmap.isSet(i)) {
              nodeString = nodeString + "," + context.indexNames.get(i);
            }
          }
          context.indexNames.clear();
          context.indexNames.add(nodeString);
        }
        for(int i = 0; i < context.indexNames.size(); i++) {
          buf.append( (String) context.indexNames.get(i));
          if(i < context.indexNames.size() - 1) {
            buf.append(',');
          }
        }
      }
      if(context.isNullable()) {
        buf.append(" PIVOT ( ");
        buf.append(context.alias);
        buf.append(" FOR ");
        buf.append(context.owner);
        buf.append(" ) AS ");
        buf.append(bracketName(tableDef.getName(c.charset)));
      }
      if(context.schema != null) {
        buf.append(" WHERE ");
        buf.append(context.schema);
      }
      if(context.nameList.size() > 0) {
        buf.append(" GROUP BY ");
        for(int i = 0; i < context.nameList.size(); i++) {
          buf.append( (String) context.nameList.get(i));
          if(i < context.nameList.size() - 1) {
            buf.append(',');
          }
        }
      }
      if(context.qualifier != null) {
        buf.append(" HAVING ");
        buf.append(context.qualifier);
      }
      if(context.ordinals.size() > 0) {
        buf.append(" ORDER BY ");
        for(int i = 0; i < context.ordinals.size(); i++) {
          buf.append( (String) context.ordinals.get(i));
          if(i < context.ordinals.size() - 1) {
            buf.append(',');
          }
        }
      }
      buf.append(';');
      context.label = buf.toString();
      // Every " & " left in the text becomes "+", including inside string literals.
      context.label = StringUtils.replaceAll(context.label, " & ", "+");
      return new RoutineInfo(context.label, context.columns.size() + qc[0], true);
    }
    finally {
      closeAll(null, stmt, ao);
    }
  }

  /**
   * Attribute 5 gives the table and 8 the condition, and a later row overwrites an earlier one.
   * Table T with x=1 gives "DELETE FROM T WHERE x=1;" with no parameter count.
   */
  private static final RoutineInfo createDeleteQuery(String
       sql, TableRef tableDef, AccessDatabase2 adb, Session c
      ) throws SQLException {
    AccessDatabase ao = null;
    Statement stmt = null;
    try {
      ao = createSession(c, false);
      if(!adb.connection.equals(c.defaultFile)) {
        ao.setCatalog(adb.connection.getCatalog());
      }
      LazyName context = new LazyName();
      context.name = sql;
      Table queries = adb.systemTables.getQueries(adb.dataFile,c.charset);
      int[] r = queries.findRows("ObjectId", new Integer(tableDef.offset));
      for(int i = 0; i < r.length; i++) {
        int row = r[i];
        int attribute = queries.getInt(row, "Attribute");
        Object name1 = queries.getString(row, "Name1");
        Object expression = queries.getString(row, "Expression");
        switch(attribute) {
        case 5:
          context.tableName = (String) name1;
          break;
        case 8:
          context.condition = (String) expression;
          break;
        default:
		  break;
        }
      }
      StringBuffer buf = new StringBuffer(250);
      buf.append("DELETE FROM ");
      buf.append(context.tableName);
      if(context.condition != null) {
        buf.append(" WHERE ");
        buf.append(context.condition);
      }
      buf.append(';');
      context.sql = buf.toString();
	  context.sql = StringUtils.replaceAll(context.sql, " & ", "+");
      return new RoutineInfo(context.sql, 0, false);
    }
    finally {
      closeAll(null, stmt, ao);
    }

  }


  /**
   * Attribute 5 gives the target and 8 the condition. Each Attribute 6 row gives one assignment,
   * with Name2 cut after its first '.'. Name2 "T.a" with expression 1 on target T gives "UPDATE T
   * SET a=1;".
   */
  private static final RoutineInfo createUpdateQuery(String sql, TableRef tableDef, AccessDatabase2 adb,
      Session c) throws
      SQLException {
    AccessDatabase ao = null;
    Statement stmt = null;
    try {
      ao = createSession(c, false);
      if (!adb.connection.equals(c.defaultFile)) {
        ao.setCatalog(adb.connection.getCatalog());
      }
      SchemaEntry context = new SchemaEntry();
      context.cachedName = sql;
      Table queries = adb.systemTables.getQueries(adb.dataFile,c.charset);
      int[] r = queries.findRows("ObjectId", new Integer(tableDef.offset));
      for (int i = 0; i < r.length; i++) {
        int row = r[i];
        int attribute = queries.getInt(row, "Attribute");
        Object name1 = queries.getString(row, "Name1");
        Object name2 = queries.getString(row, "Name2");
        Object expression = queries.getString(row, "Expression");
        switch (attribute) {
          case 5:
            context.alias = (String) name1;
            break;
          case 6:
            String columnName=(String) name2;
            if (columnName.indexOf('.') > 0) {
              columnName = columnName.substring(columnName.indexOf('.') + 1);
            }
            context.entries.add(columnName);
            context.freeEntries.add( (String) expression);
            break;
          case 8:
            context.owner = (String) expression;
            break;
          default:
			break;
        }
      }
      StringBuffer buf = new StringBuffer(250);

      buf.append("UPDATE ");
      buf.append(context.alias);
      buf.append(" SET ");
      for (int i = 0; i < context.entries.size(); i++) {
        buf.append( (String) context.entries.get(i));
        buf.append("=");
        buf.append( (String) context.freeEntries.get(i));
        if (i < context.entries.size() - 1) {
          buf.append(',');
        }
      }
      if (context.owner != null) {
        buf.append(" WHERE ");
        buf.append(context.owner);
      }
      buf.append(';');
      context.key = buf.toString();
	  context.key = StringUtils.replaceAll(context.key, " & ", "+");
      return new RoutineInfo(context.key, 0, false);
    }
    finally {
      closeAll(null, stmt, ao);
    }

  }

  /**
   * Attribute 1 gives the target table, and each Attribute 6 row adds a column, cut after its
   * first '.', with its value expression in the same position. Columns a and b with values 1 and 2
   * give "INSERT INTO T (a,b) VALUES(1,2);".
   */
  private static final RoutineInfo createInsertQuery(String sql, TableRef tableDef, AccessDatabase2 adb,  Session c) throws SQLException{
	AccessDatabase ao=null;
    Statement stmt = null;
	try{
	  ao=createSession(c,false);
      if(!adb.connection.equals(c.defaultFile)){
		  ao.setCatalog(adb.connection.getCatalog());
      }
	  IndexInfo context=new IndexInfo();
      context.name = sql;
	  Table queries=adb.systemTables.getQueries(adb.dataFile,c.charset);
	  int[] r=queries.findRows("ObjectId",new Integer(tableDef.offset));
          for(int i=0;i<r.length;i++){
		int row=r[i];
		int attribute=queries.getInt(row,"Attribute");
		Object name1=queries.getString(row,"Name1");
		Object name2=queries.getString(row,"Name2");
		Object expression=queries.getString(row,"Expression");
		switch(attribute){
		  case 1:context.tableName=(String)name1;break;
		  case 6:
                    String columnName=(String)name2;
                    if(columnName.indexOf('.')>0)
                      columnName=columnName.substring(columnName.indexOf('.')+1);
                    context.columns.add(columnName);
                    context.values.add((String)expression);
                    break;
                default:
                    break;
		}
	  }
	  StringBuffer buf=new StringBuffer(250);
          buf.append("INSERT INTO ");
          buf.append(context.tableName);
	  buf.append(" (");
	  for(int i=0;i<context.columns.size();i++){
		buf.append((String)context.columns.get(i));
		if(i<context.columns.size()-1){
		  buf.append(',');
		}
	  }
	  buf.append(") VALUES(");
	  for(int i=0;i<context.columns.size();i++){
		buf.append((String)context.values.get(i));
		if(i<context.columns.size()-1){
		  buf.append(',');
		}
	  }
	  buf.append(")");
	  buf.append(';');
      context.sql = buf.toString();
	  context.sql = StringUtils.replaceAll(context.sql, " & ", "+");
	  return new RoutineInfo(context.sql, 0, false);
	}finally{
	  closeAll(null, stmt, ao);
	}

  }


  /**
   * Lists every MSysRelationships row whose szObject is info as a 14-value row. Slots 0, 1, 4 and
   * 5 hold qualifierName and owner, slot 6 holds info, slots 2 and 3 the referenced table and
   * column, slot 7 the local column, slot 8 icolumn and slots 11 and 12 the relationship name.
   */
  protected static ObjectArrayList collectForwardRelations(String qualifierName,
                                                           String owner,
                                                           String info, AccessDatabase2 db, Session c) throws SQLException {
    ObjectArrayList result = new ObjectArrayList(10);
    Object[] row = new Object[] {
                           qualifierName, owner, null, null, qualifierName, owner, info, null, null, null, null, null, null, null};
    Table rels = db.systemTables.getRelationships(db.dataFile,c.charset);
    int[] r = rels.findRows("szObject", info);
    for(int i = 0; i < r.length; i++) {
      int relRow = r[i];
      int grbit = rels.getInt(relRow, "grbit");
      row[7] = rels.getString(relRow, "szColumn");
      row[2] = rels.getString(relRow, "szReferencedObject");
      row[3] = rels.getString(relRow, "szReferencedColumn");
      row[8] = new Short(rels.getShort(relRow, "icolumn"));
      // Slots 9 and 10 are 4 when grbit has bit 2. Otherwise slot 9 is 0 for bit 0x100 and slot 10
      // is 0 for bit 0x1000, and each is 3 without its bit. Slot 13 is 7 with bit 2 and 6 without.
      // grbit 0x1101 gives 0, 0 and 6.
      if((grbit & 2) != 0) {
        row[9] = new Short( (short) 4);
      }
      else if((grbit & 0x100) != 0) {
        row[9] = new Short( (short) 0);
      }
      else {
        row[9] = new Short( (short) 3);
      }
      if((grbit & 2) != 0) {
        row[10] = new Short( (short) 4);
      }
      else if((grbit & 0x1000) != 0) {
        row[10] = new Short( (short) 0);
      }
      else {
        row[10] = new Short( (short) 3);
      }
      row[11] = row[12] = rels.getString(relRow, "szRelationship");
      if((grbit & 2) !=0) {
        row[13] = new Short( (short) 7);
      }
      else {
        row[13] = new Short( (short) 6);
      }
      result.add(row);
      // The row is copied after each add, so every list element is its own array and the next
      // row's values do not overwrite it.
      row = ArrayUtils.copyOf(row);
    }
    return(result);
  }

  /**
   * The same row layout as collectForwardRelations, but matched on szReferencedObject. info stays
   * in slot 2, and the referencing table from szObject goes into slot 6.
   */
  protected static ObjectArrayList collectBackwardRelations(String qualifierName,
      String owner,
	  String info, AccessDatabase2 db, Session c) throws SQLException {
    ObjectArrayList result = new ObjectArrayList(10);
    Object[] row = new Object[] {
                           qualifierName, owner, info, null, qualifierName, owner, null, null, null, null, null, null, null, null};
    Table rels = db.systemTables.getRelationships(db.dataFile,c.charset);
    int[] r = rels.findRows("szReferencedObject", info);
    for(int i = 0; i < r.length; i++) {
      int relRow = r[i];
      int grbit = rels.getInt(relRow, "grbit");
      row[6] = rels.getString(relRow, "szObject");
      row[7] = rels.getString(relRow, "szColumn");
      row[3] = rels.getString(relRow, "szReferencedColumn");
      row[8] = new Short(rels.getShort(relRow, "icolumn"));
      if((grbit & 2) != 0) {
        row[9] = new Short( (short) 4);
      }
      else if((grbit & 0x100) != 0) {
        row[9] = new Short( (short) 0);
      }
      else {
        row[9] = new Short( (short) 3);
      }
      if((grbit & 2) != 0) {
        row[10] = new Short( (short) 4);
      }
      else if((grbit & 0x1000) != 0) {
        row[10] = new Short( (short) 0);
      }
      else {
        row[10] = new Short( (short) 3);
      }
      row[11] = row[12] = rels.getString(relRow, "szRelationship");
      if((grbit & 2) !=0) {
        row[13] = new Short( (short) 7);
      }
      else {
        row[13] = new Short( (short) 6);
      }
      result.add(row);
      row = ArrayUtils.copyOf(row);
    }
    return(result);
  }

  /**
   * Finds the ComplexColumns row for the column: for unsigned columns, the first row of this table
   * with ComplexTypeObjectID above 39; otherwise the row whose ColumnName matches. It fills
   * ConnectionParams from that row and the flat table's columns. With no matching row or no
   * flat-table object, c.type is left as it was.
   */
  private static final void resolveComplexColumn(TableRef tableDef,
                                                 AccessColumn2 c, AccessDatabase2 adb, Session co) throws SQLException {
    Table comps = adb.systemTables.getComplexColumns(adb.dataFile,co.charset);
    int row = -1;
    if(c.unsigned) {
      int[] r = comps.findRows("ConceptualTableID", tableDef.offset +"");
      for(int i = 0; i < r.length; i++) {
        if(comps.getInt(r[i], "ComplexTypeObjectID") > 39) {
          row = r[i];
          break;
        }
      }
    }
    else {
      row = comps.findRow("ConceptualTableID", tableDef.offset +"", "ColumnName",
                                          c.getName());
    }
    if(row >= 0) {
      ConnectionParams params = new ConnectionParams();
      params.info = co;
      params.columnName = comps.getString(row, "ColumnName");
      params.conceptualTableId = comps.getInt(row, "ConceptualTableID");
      params.flatTableId = comps.getInt(row, "FlatTableID");
      params.complexTypeId = comps.getInt(row, "ComplexTypeObjectID");
      params.complexId = comps.getInt(row, "ComplexID");
      params.valueType = mapComplexType(c, params.complexTypeId);
      int r = adb.systemTables.getObjectsTable(adb.dataFile, co.charset).findFirst("Id",
          params.flatTableId +"");
      if(r >= 0) {
        params.flatTableName = adb.systemTables.getObjectsTable(adb.dataFile,co.charset).getString(r, "Name");
        TableRef flatTableRef = adb.findTable(params.flatTableName, null, true);
        if(flatTableRef == null) {
          throw SQLState.SQLException(
              "Appendonly memo information was invalid"
              , 139264);
        }
        AccessTable flatTable = adb.openTableDefinition(flatTableRef,false, co);
        // In the flat table, a type 93 column becomes the date column when the column is unsigned
        // or its name starts with VersionHistory_. A type 4 auto-increment column with '_' after
        // the first character becomes the id column. A type 4 column starting with "_" becomes the
        // foreign key. A type -1 column of a VersionHistory_ column replaces columnName.
        for(int i = 0; i < flatTable.columns.length; i++) {
          if( (c.unsigned || c.getName().startsWith("VersionHistory_")) &&
             flatTable.columns[i].getType() == 93) {
            params.dateColumn = flatTable.columns[i].getName();
          }
          if(flatTable.columns[i].getType() == 4) {
            if(flatTable.columns[i].isAutoIncrement()) {
              if(flatTable.columns[i].getName().indexOf("_") > 0) {
                params.idColumn = flatTable.columns[i].getName();
              }
            }
            else {
              if(flatTable.columns[i].getName().startsWith("_")) {
                params.foreignKeyColumn = flatTable.columns[i].getName();
              }
            }
          }
          if(flatTable.columns[i].getType() == -1 && c.getName().startsWith("VersionHistory_")) {
            params.columnName = flatTable.columns[i].getName();
          }
        }
        if(c.unsigned && params.dateColumn == null) {
          throw SQLState.SQLException(
              "Appendonly memo information was invalid"
              , 139264);
        }
        // Every complex column needs both the foreign key and the id column, and unsigned columns
        // also need a date column. Otherwise the column is refused with code 139264.
        if(params.foreignKeyColumn == null || params.idColumn == null) {
          throw SQLState.SQLException(
              "FlatTable information was invalid"
              , 139264);
        }
        c.type = params;
      }
    }
  }

  /**
   * Reads the stored values of one complex column for the row key oldTable, ordered by the id
   * column, and returns null when there are none. Date-column and type 2000 reads return {first,
   * second} pairs, and other reads return single values. findTable throws first when value names
   * no table.
   */
  protected static final Object[] fitColumn(String
       value, AccessColumn2 c, int oldTable, AccessDatabase2 adb) throws
      SQLException {
    Session co = c.type.info;
    adb.findTable(value, co.charset, true);
    AccessDatabase ao = null;
    Statement stmt = null;
    try {
      ao = createSession(co, false);
      if (!adb.connection.equals(co.defaultFile)) {
        ao.setCatalog(adb
                               .connection
                               .getCatalog());
      }
      stmt = ao.createStatement();
      String sql;
      if (c.type.dateColumn != null) {
        sql = "select \"" + c.type.dateColumn + "\",\"" + c.type.columnName +
            "\" from \"" + c.type.flatTableName + "\" where \"" +
            c.type.foreignKeyColumn + "\"=" + oldTable + " and \"" + c.type.columnName + "\"!=null" +
            " order by \"" + c.type.idColumn + "\";";
      }
      else {
        if (c.type.valueType == 2000) {
          sql = "select FileName,FileData from \"" + c.type.flatTableName +
              "\" where \"" +
              c.type.foreignKeyColumn + "\"=" + oldTable + " order by \"" + c.type.idColumn +
              "\";";
        }
        else {
          // For flat table F, foreign key _c, id column c_id and key 7, this gives: select Value
          // from "F" where "_c"=7 order by "c_id";.
          sql = "select Value from \"" + c.type.flatTableName + "\" where \"" +
              c.type.foreignKeyColumn + "\"=" + oldTable + " order by \"" + c.type.idColumn +
              "\";";
        }
      }
      ResultSet rs = stmt.executeQuery(sql);
      ObjectArrayList result = new ObjectArrayList();
      if (c.type.dateColumn == null &&
          c.type.valueType != 2000) {
        while (rs.next()) {
          result.add(rs.getObject(1));
        }
      }
      else {
        while (rs.next()) {
          result.add(new Object[] {rs.getObject(1), rs.getObject(2)});
        }
      }
      rs.close();
      return (result.size() == 0 ? null : result.toArray()
          );
    }
    finally {
      try {
        stmt.close();
        ao.close();
      }
      catch (Exception e) {
        ;
      }
    }
  }

  /**
   * Inserts values of a complex column for row key id through an internal session. Unsigned
   * columns insert the current time, the value and the key. Type 2000 columns are refused with an
   * exception before anything is written. Other columns insert one row per element of an Object[]
   * value, or one row for any other value.
   */
  protected static final void writeComplexValue(AccessColumn2 c, int id, Object value, AccessDatabase2 adb, boolean writing) throws SQLException {
    Session co = c.type.info;
    AccessDatabase ao = null;
    PreparedStatement stmt = null;
    try {
      ao = createSession(co, false);
      if (!adb.connection.equals(co.defaultFile)) {
        ao.setCatalog(adb
                               .connection
                               .getCatalog());
      }
      String sql, deleteSql = null;
      if (c.unsigned) {
        sql = "insert into \"" + c.type.flatTableName + "\" (\"" + c.type.dateColumn +
            "\",\"" + c.getName() + "\",\"" + c.type.foreignKeyColumn + "\")" +
            " values(?,?," + id + ")";
      }
      else {
        if (c.type.valueType == 2000) {
          sql = "insert into \"" + c.type.flatTableName +
              "\" (FileName,FileData,FileType,\"" + c.type.foreignKeyColumn + "\")" +
              " values(?,?,?," + id + ")";
          throw SQLState.SQLException(
              "Do not support update/insert operation on Attachment column."
              , 40960);
        }
        else {
          sql = "insert into \"" + c.type.flatTableName +
              "\" (Value,\"" + c.type.foreignKeyColumn + "\")" +
              " values(?," + id + ")";
          // When writing is false, the key's existing rows are deleted first, so the inserted
          // values replace them rather than adding to them.
          if (writing == false) {
            deleteSql = "delete from \"" + c.type.flatTableName + "\"  where \"" +
                c.type.foreignKeyColumn + "\"=" + id + ";";
          }
        }
      }
      stmt = ao.prepareStatement(sql);
      if (deleteSql != null) {
        stmt.executeUpdate(deleteSql);
      }
      if (c.unsigned) {
        stmt.setTimestamp(1,
                          new Timestamp(System.currentTimeMillis()));
        stmt.setObject(2, value);
        stmt.executeUpdate();
      }
      else {
        if (c.type.valueType == 2000) {
          sql = "insert into \"" + c.type.flatTableName +
              "\" (FileName,FileData,FileType,\"_" + c.type.columnName + "\")" +
              " values(?,?,?," + id + ")";
          if (value instanceof Object[]) {
            Object[] objs=(Object[]) value;
            for (int i = 0; i < objs.length; i++) {
              if (objs[i] instanceof File) {
                File file = (File) objs[i];
                stmt.setObject(1, file.getName());
                try {
                  stmt.setObject(2,new FileInputStream(file));
                }catch (IOException ex) {
                  throw SQLState.SQLException("Failed to read file object for attachement type",ex,139264);
                }
                stmt.setString(3, file.getName().lastIndexOf('.') < 0 ? null :
                    file.getName().substring(file.getName().lastIndexOf('.') +
                                             1));
                stmt.executeUpdate();
              }
              else {
                throw SQLState.SQLException( "Need a java.io.File object for attachement type"
                    , 139264);
              }
            }
          }
          else {
            if (value instanceof File) {
              File file = (File) value;
              stmt.setObject(1, file.getName());
              try {
                stmt.setObject(2, new FileInputStream(file));
              }catch (IOException ex) {
                throw SQLState.SQLException( "Failed to read file object for attachement type"
                    ,ex, 139264);
              }
              stmt.setString(3, file.getName().lastIndexOf('.') < 0 ? null :
                             file.getName().substring(file.getName().lastIndexOf('.') +
                  1));
              stmt.executeUpdate();
            }
            else {
              throw SQLState.SQLException("Need a java.io.File object for attachement type"
                  , 139264);
            }
          }
        }
        else {
          if (value instanceof Object[]) {
            Object[] objs=(Object[]) value;
            for (int i = 0; i < objs.length; i++) {
              stmt.setObject(1, objs[i]);
              stmt.executeUpdate();
            }
          }
          else {
            stmt.setObject(1, value);
            stmt.executeUpdate();
          }
        }
      }
    }
    finally {
      closeAll(null, stmt, ao);
    }
  }

  /**
   * Maps a ComplexTypeObjectID to the SQL type of the stored values.
   */
  private static int mapComplexType(AccessColumn2 cu, int oid) throws SQLException {
    // Non-unsigned columns map ids up to 39 through this table, so 27 gives 4 and 39 gives 2000.
    // Any other id up to 39 throws with code 40960. Unsigned columns and ids above 39 give 2005.
    if (!cu.unsigned && oid <= 39) {
      switch (oid) {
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
          throw SQLState.SQLException(
              "Unknown ComplexTypeObjectID " + oid
              , 40960);
      }
    }
    return 2005;
  }
}
