/*
 * Backs an AbstractStorage with a ChannelFile opened over a StorageFileSystem. Seek, read, write,
 * length and region locking are forwarded to that channel, and each IOException is rethrown as an
 * SQLException through toSQLException. The channelFile field is the shared state: closeFile clears
 * it and setAccessMode replaces it, both under fileLock, and the lock methods check it under the
 * same monitor so a closed file is reported as an error rather than hit as null.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

class ChannelStorageFile extends AbstractStorage {

  private static String getAccessMode(int storageFileAccessMode) {
    switch (storageFileAccessMode) {
    case 0:
    case 2:
      return "w";
    case 1:
    case 3:
      return "rw";
    default:
      return "r";
    }
  }

  private StorageFileSystem storage = null;
  /**
   * Null after closeFile; setAccessMode swaps it for a channel opened in the new mode.
   */
  private ChannelFile channelFile = null;

  public ChannelStorageFile(String name, StorageFileSystem storage,
                            int storageFileAccessMode,
                            int storageFilesystemOptions) throws SQLException {
    super(name, storageFileAccessMode, storageFilesystemOptions);

    this.storage = storage;
    try {
      // An open failure makes the constructor throw, so no instance is returned without a channel.
      channelFile = new ChannelFile(storage, storageFileAccessMode);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  protected void closeFile() throws SQLException {
    try {
      synchronized (fileLock) {
        if (channelFile != null) {
          try {
            channelFile.close();
          } finally {
            // Runs even when close throws, so later lock calls see the file as closed and do not
            // reuse a half-closed channel.
            channelFile = null;
          }
        }
      }
    } catch (IOException e) {
      throw toSQLException(e);
    } finally {
      // storage and owner are dropped in every outcome, including a failed close.
      storage = null;
      owner = null;
    }
  }

  public void setAccessMode(int newMode) throws SQLException {
    if (getMode() != newMode) {
      // The close and reopen happen between suspendAccess and resumeAccess; resumeAccess is in
      // finally, so a failed reopen still calls it.
      suspendAccess();
      try {
        synchronized (fileLock) {
          channelFile.close();
          channelFile = null;
          channelFile = new ChannelFile(storage, newMode);
        }
        // Recorded only after the new channel opened; if reopening throws, getMode keeps reporting
        // the old mode.
        setMode(newMode);
      } catch (IOException e) {
        throw toSQLException(e);
      } finally {
        resumeAccess();
      }
    }
  }

  public void seek(long pos) throws SQLException {
    try {
      channelFile.seek(pos);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  public int read(byte[] b, int off, int len) throws SQLException {
    try {
      return channelFile.read(b, off, len);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  public void write(byte[] b, int off, int len) throws SQLException {
    try {
      channelFile.write(b, off, len);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  protected void setLength(long newLength) throws SQLException {
    try {
      channelFile.setLength(newLength);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  protected long length() throws SQLException {
    try {
      return channelFile.length();
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  public Lease lock(Object lockHolder, long pos, long len, boolean shared, int timeout)
      throws SQLException {
    try {
      synchronized (fileLock) {
        // The check runs under fileLock so that a concurrent closeFile is seen.
        if (channelFile == null) {
          throw SQLState.SQLException("Failed to access file " + fileName
              + " for it has been closed.", 393216);
        }
      }

      try {
        // The channel lock is taken outside fileLock. If a close nulls channelFile after the
        // check, the NullPointerException is turned into the same closed-file error below.
        if (channelFile.lock(pos, len, shared, timeout)) {
          return new LockedRegion(lockHolder, this, pos, len, shared);
        } else {
          // The region appears as [pos,end]; for example, pos 100 and len 50 read "[100,150]".
          throw SQLState.SQLException("Failed to lock the data region[" + pos
              + "," + (pos + len) + "] of " + fileName, 721152);
        }
      } catch (NullPointerException e) {
        throw SQLState.SQLException("Failed to access file " + fileName
            + " for it has been closed.", 393216);
      }
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  protected void unlock(long pos, long len) throws SQLException {
    try {
      synchronized (fileLock) {
        if (channelFile == null) {
          throw SQLState.SQLException("Failed to access file " + fileName
              + " for it has been closed.", 393216);
        }
        // Unlike lock, the release runs inside fileLock, so it cannot interleave with closeFile.
        channelFile.unlock(pos, len);
      }
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  public boolean isLocked(long pos, long len, boolean shared) throws SQLException {
    try {
      synchronized (fileLock) {
        if (channelFile == null) {
          throw SQLState.SQLException("Failed to access file " + fileName
              + " for it has been closed.", 393216);
        }
        // Try to lock the data region. If it succeeds, the region
        // is not locked by other exclusive locks. If this test
        // fails, the region is being locked by other exclusive lock.
        if (channelFile.tryLock(pos, len, shared)) {
          // Unlock the locked file region.
          channelFile.unlock(pos, len);
          return false;
        } else {
          return true;
        }
      }
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }
}
