/*
 * Serves reads and writes through a memory-mapped window of at most pageSize bytes and uses a
 * RandomAccessFile in three cases: reads longer than a page, reads at offset 0 while the window
 * starts later, and writes that do not fit the window. position is a logical cursor held here:
 * seek only sets it, and read and write advance it. mapStart, mapSize and mappedBuffer describe
 * the current window; readMapped remaps it on demand through mapRegion, writeMapped can grow
 * mapSize, and setLength discards it when truncation removes its start. Region locks go to a
 * LockManager keyed by position, not to file-channel locks.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

class MappedStorageFile extends AbstractStorage {

  /**
   * All four writable modes open with "rws", which makes each write sync content and metadata to
   * the device.
   */
  private static String getAccessMode(int storageFileAccessMode) {
    switch (storageFileAccessMode) {
    case 0:
    case 1:
    case 2:
    case 3:
      return "rws";
    default:
      return "r";
    }
  }

  /**
   * Must agree with getAccessMode, since a READ_WRITE mapping of a file opened "r" fails.
   */
  private static FileChannel.MapMode getMapMode(int storageFileAccessMode) {
    switch (storageFileAccessMode) {
    case 0:
    case 1:
    case 2:
    case 3:
      return FileChannel.MapMode.READ_WRITE;
    default:
      return FileChannel.MapMode.READ_ONLY;
    }
  }

  private File file = null;
  private RandomAccessFile randomAccessFile = null;
  private MappedByteBuffer mappedBuffer = null;
  private long mapStart = 0;
  private int mapSize = 0;
  /**
   * The file's own pointer is moved to this value only just before each fallback access.
   */
  private long position = 0L;
  /**
   * This is both the window size and the threshold above which reads skip the mapping.
   */
  private int pageSize;
  private LockManager lockManager = null;

  public MappedStorageFile(File file, int storageFileAccessMode,
                           int pageSize, int mode) throws SQLException {
    super(file.getName(), storageFileAccessMode, mode);

    this.file = file;
    this.pageSize = pageSize;
    try {
      this.randomAccessFile = new RandomAccessFile(file,
               getAccessMode(storageFileAccessMode));
      lockManager = new LockManager();
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  protected void closeFile() throws SQLException {
    try {
      synchronized (fileLock) {
        if (randomAccessFile != null) {
          try {
            randomAccessFile.close();
          } finally {
            randomAccessFile = null;
          }
        }
      }
    } catch (IOException e) {
      throw toSQLException(e);
    } finally {
      file = null;
      owner = null;
      lockManager = null;
      mappedBuffer = null;
    }
  }

  public void setAccessMode(int newMode) throws SQLException {
    if (getMode() != newMode) {
      suspendAccess();
      try {
        synchronized (fileLock) {
          randomAccessFile.close();
          randomAccessFile = null;
          randomAccessFile = new RandomAccessFile(file,
                  getAccessMode(newMode));
        }
        setMode(newMode);
      } catch (IOException e) {
        throw toSQLException(e);
      } finally {
        resumeAccess();
      }
    }
  }

  public void seek(long pos) throws SQLException {
    // No I/O happens until the next read or write, so a seek past the end is not reported here.
    position = pos;
  }

  public int read(byte[] b, int off, int len) throws SQLException {
    int result = readMapped(position, b, off, len);
    // A -1 end-of-file result leaves the cursor where it was.
    if (result > 0) {
      position += result;
    }
    return result;
  }

  public void write(byte[] b, int off, int len) throws SQLException {
    writeMapped(position, b, off, len);
    // The cursor advances by the full len because writeMapped either writes every byte or throws.
    position += len;
  }

  protected void setLength(long newLength) throws SQLException {
    // A window that starts at or beyond the new end is dropped so the next read remaps. A window
    // that starts before the new end is kept.
    if (mapStart >= newLength) {
      mapStart = 0L;
      mapSize = 0;
      mappedBuffer = null;
    }

    try {
      RandomAccessStorage.setFileLength(randomAccessFile, newLength);
    } catch (IOException ioe) {
      throw toSQLException(ioe);
    }
  }

  protected long length() throws SQLException {
    try {
      return randomAccessFile.length();
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  private int readMapped(long position, byte[] b, int offset, int length)
          throws SQLException {
    // Clamped to int range so a distant position yields a large or negative start instead of an
    // overflowed one; for example, position 10 with mapStart 4096 gives -4086.
    int start = (int)Math.max(Integer.MIN_VALUE,
        Math.min(Integer.MAX_VALUE, position - mapStart));
    // && binds tighter than ||, so either of the two conditions sends the read straight to the
    // file.
    if (position == 0 && start < 0 || length > pageSize) {
      try {
        randomAccessFile.seek(position);
        return randomAccessFile.read(b, offset, length);
      } catch (IOException e) {
        throw toSQLException(e);
      }
    }

    boolean useMap = true;
    // Outside the window, the page holding position is mapped; with pageSize 4096, position 10000
    // gives st 8192 and start 1808.
    if (start < 0 || start >= mapSize) {
      long st;
      st = (position/pageSize) * pageSize;
      mapRegion(st);

      mapStart = st;
      start = (int)(position - mapStart);
      // A negative mapSize means the page lies past the end of file, and start at or past a short
      // final mapping also means end of file; both cases return -1.
      if (mapSize < 0 || start >= mapSize) {
        return -1;
      } else {
        // A partial page is the file's tail, so the read will not continue into a following
        // window.
        if (mapSize < pageSize) {
          useMap = false;
        }
      }
    }

    int remains;
    remains = mapSize - start;
    if (remains >= length) {
      remains = length;
    }

    mappedBuffer.position(start);
    mappedBuffer.get(b, offset, remains);

    // A read that crosses the window end recurses from mapStart + mapSize, which maps the next
    // page. For example, a full window with start 4000 and length 200 copies 96 bytes and then
    // asks for 104 more.
    if (remains < length && useMap) {
      int x = readMapped(mapStart + mapSize,
                    b, offset + remains, length - remains);
      // A -1 from the tail is not added, so the bytes already copied are still returned.
      if (x > 0) {
        remains += x;
      }
    }
    return remains;
  }

  private void writeMapped(long position, byte[] b, int off, int len)
          throws SQLException {
    int index = (int)(position - mapStart);
    // The buffer is used only when the write begins inside or at the end of the window and fits
    // its capacity; with capacity 4096 and index 4000, len 96 fits and len 97 goes to the file.
    if (mappedBuffer != null && index >= 0 && index <= mapSize
        && mappedBuffer.capacity() >= index + len) {
      mappedBuffer.position(index);
      mappedBuffer.put(b, off, len);
      // Keeps mapSize at the furthest byte written inside the buffer so later reads include it.
      if (index + len > mapSize) {
        mapSize = index + len;
      }
    } else {
      try {
        // The file pointer is positioned first because mapped access and the logical cursor never
        // move it.
        randomAccessFile.seek(position);
        randomAccessFile.write(b, off, len);
      } catch (IOException e) {
        throw toSQLException(e);
      }
    }
  }

  private void mapRegion(long position) throws SQLException {
    try {
      FileChannel fc = randomAccessFile.getChannel();
      // Uses the current mode, so the mapping follows a prior setAccessMode.
      FileChannel.MapMode mm = getMapMode(getMode());
      mapStart = position;
      // Bytes from position to end of file. When this is negative the method returns without
      // mapping, and readMapped sees mapSize < 0.
      mapSize = (int)(fc.size() - position);
      if (mapSize < 0) {
        return;
      }
      if (mapSize > pageSize) {
        mapSize = pageSize;
      }
      mappedBuffer = fc.map(mm, mapStart, mapSize);
    } catch (IOException e) {
      throw toSQLException(e);
    }
  }

  public Lease lock(Object lockHolder, long pos, long len, boolean shared, int timeout)
      throws SQLException {
    synchronized (fileLock) {
      if (randomAccessFile == null) {
        throw SQLState.SQLException("Failed to access file " + fileName
            + " for it has been closed.", 393216);
      }
    }

    try {
      // Only pos reaches the lock manager; len and shared are carried into the LockedRegion and
      // the message only.
      if (lockManager.lock(pos, timeout)) {
        return new LockedRegion(lockHolder, this, pos, len, shared);
      } else {
        throw SQLState.SQLException("Failed to lock the data region[" + pos
            + "," + (pos + len) + "] of " + fileName, 721152);
      }
    } catch (NullPointerException e) {
      throw SQLState.SQLException("Failed to access file " + fileName
          + " for it has been closed.", 393216);
    }
  }

  protected void unlock(long pos, long len) throws SQLException {
    synchronized (fileLock) {
      if (randomAccessFile == null) {
        throw SQLState.SQLException("Failed to access file " + fileName
            + " for it has been closed.", 393216);
      }
      lockManager.unlock(pos);
    }
  }

  public boolean isLocked(long pos, long len, boolean shared) throws SQLException {
    synchronized (fileLock) {
      if (randomAccessFile == null) {
        throw SQLState.SQLException("Failed to access file " + fileName
            + " for it has been closed.", 393216);
      }
      // The answer is LockManager.remove(pos); len and shared are not consulted.
      return lockManager.remove(pos);
    }
  }
}
