/*
 * Models DataSource paths in an in-memory namespace, or keyed under "_tmpdir_" when inMemory is
 * false, each backed by an ArchiveStream created on first open. A static registry holds the
 * in-memory paths that exist (entries) and a cache from path to instance, so open hands out one
 * shared instance per in-memory path, while memoryRoot stands for the null path. resolve routes
 * names by getPathType: types 2 to 6 go to RemoteFile, names with an archive separator or under an
 * archive go through ArchiveFile, and the rest go to open. getType reports 1 for open or
 * channel-backed paths, 2 for in-memory paths that are null or listed in entries, and 4 otherwise.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

public class StorageFilePath extends DataSource {
  /**
   * Shared by every instance: entries lists in-memory paths that exist as files or directories,
   * and cache maps each in-memory path to its instance.
   */
  private static StorageUtil registry = new StorageUtil();
  private static StorageFilePath memoryRoot;
  private ArchiveStream channel;
  private boolean inMemory;
  private String path;
  private ArchiveFile resolver;
  
  static {
      StorageFilePath root;
      try {
          Properties params = new Properties();
          params.put("tmpdir", "_memory_");
          root = new StorageFilePath(true, null, null,
                  new OpenOptions(0, null, params, null));
      } catch (SQLException ex) {
          // On failure memoryRoot stays null, and open with a null pathname then returns null.
          root = null;
      }
      memoryRoot = root;
  }
  
  @Override
public int hashCode() {
      // Lowercases like the case-insensitive equals so that equal paths hash alike; Locale.ROOT
      // keeps the result independent of the default locale.
      return path == null ? 0 : path.toLowerCase(Locale.ROOT).hashCode();
  }
  
  @Override
public boolean equals(Object obj) {
      if (this == obj) {
          return true;
      } else if (obj instanceof StorageFilePath) {
          return StorageUtil.equalsIgnoreCase(path,((StorageFilePath) obj).path);
      } else {
          return false;
      }
  }

  @Override
public boolean isSameFile(DataSource target) {
      if (this == target) {
          return true;
      } else if (target instanceof StorageFilePath) {
          // True when target's key starts with this key, ignoring case, so "_memory_/a" matches
          // "_memory_/a/b".
          return StorageUtil.startsWithIgnoreCase(((StorageFilePath) target).getKey(),this.getKey());
      } else {
          return false;
      }
  }
  
  @Override
public String getKey() {
      // In-memory "db/x" gives "_memory_/db/x" and the null path gives "_memory_"; other paths
      // become "_tmpdir_/" plus the path.
      return inMemory ? (path == null ? "_memory_" : "_memory_" + '/'
              + path) : "_tmpdir_" + '/' + path;
  }
  
  private static String appendExtension(String pathname, String extension) {
      // Appends only when the suffix is missing, ignoring case, or when the name is just the
      // dotted extension: "a" with "db" gives "a.db", "A.DB" is kept, and ".db" becomes ".db.db".
      if (pathname != null && extension != null && extension.length() != 0
              && (!pathname.toLowerCase().endsWith(
                      "." + extension) || pathname.length() <= extension
                      .length() + 1)) {
          pathname = pathname + '.' + extension;
      }
      return pathname;
  }
  
  private StorageFilePath(boolean inMemory, String pathname, String extension,
          OpenOptions openOption) {
      this.inMemory = inMemory;
      path = appendExtension(pathname, extension);
      
      // initialize gets the last segment of the raw pathname without the appended extension, so
      // "dir/file" gives "file".
      String name = pathname;
      if (name != null) {
          int separator = name.lastIndexOf('/');
          if (separator >= 0) {
              name = name.substring(separator + 1);
          }
      }
      initialize(this, name, extension, openOption);
  }

  @Override
protected InputStream getInputStream() throws SQLException {
      // Input and output streams both wrap the single channel that openChannel keeps.
      ArchiveStream stream = openChannel();
      return new RecordInputStream(stream);
  }

  @Override
protected OutputStream getOutputStream() throws SQLException {
      ArchiveStream stream = openChannel();
      return new EntryOutputStream(stream);
  }

  @Override
public long length2() {
      try {
          // Reports 0 before any channel exists or when reading its length fails.
          return channel == null ? 0 : channel.length();
      } catch (SQLException e) {
          return 0;
      }
  }

  @Override
public long lastModified() {
      return 0;
  }

  @Override
public boolean canWrite() {
      return true;
  }

  @Override
protected int getType() throws SQLException {
      if (isOpened()) {
          return 1;
      } else if (channel != null) {
          return 1;
      } else if (inMemory && (path == null || registry.entries.contains(path))) {
          return 2;
      }
      return 4;
  }

  @Override
public String[] list() throws SQLException {
      // Only directories list children; files and nonexistent paths give null, which delete
      // depends on.
      if ((getType() & 2) != 0) {
          return StorageUtil.listChildren(registry.entries, path);
      }
      return null;
  }

  @Override
public DataSource resolve(String pathname, String extension)
          throws SQLException {
      int type = getPathType(pathname);
      
      switch (type) {
      case -1:
          break;
      case 1:
          // Strip the in-memory prefix from the path.
          if (pathname.length() >= "_memory_".length()
                  && pathname.toLowerCase().startsWith("_memory_")) {
              if (pathname.length() == "_memory_".length()) {
                  pathname = null;
                  break;
              }
              pathname = pathname.substring("_memory_".length() + 1);
          }
          break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
          return RemoteFile.createRemote(type, pathname, extension, getOpenOptions());
      default:
          // Other types are relative to this path; with path "db", pathname "t1" opens "db/t1".
          if (path != null) {
              pathname = path + '/' + pathname;
          }
          return makeFile(pathname, extension);
      }
      
      // When the separator is past index 0, the part before it is opened. If that part is an
      // archive file, the rest is resolved inside it after its resolver is created, and an empty
      // rest returns the archive itself; otherwise the whole name is opened below.
      int separator = archiveSeparatorIndex(pathname);
      if (separator > 0) {
        String left = pathname.substring(0, separator);
        StorageFilePath archivePath = open(inMemory, left, null, getOpenOptions());
        if (archivePath.isArchiveFile()) {
          if (pathname.length() > separator + 1) {
            if (archivePath.resolver == null) {
              archivePath.resolver = ArchiveFile.create(archivePath);
            }
            return ArchiveFile.resolve(archivePath, pathname.substring(separator + 1), extension);
          } else {
            return archivePath;
          }
        }
      } else if (isArchive()) {
            if (resolver == null)
                resolver = ArchiveFile.create(this);
            return ArchiveFile.resolve(this, pathname, extension);
      }
      return open(inMemory, pathname, extension, getOpenOptions());
  }

  @Override
public DataSource getParent() throws SQLException {
      if (path != null) {
          // A '/' at index 0 does not count; a path with no inner '/' gets memoryRoot as its
          // parent.
          int separator = path.lastIndexOf('/');
          if (separator > 0) {
              return makeFile(path.substring(0, separator), null);
          }
      }
      return open(inMemory, null, null, getOpenOptions());
  }

  @Override
public DataSource getSibling(String name, String extension) throws SQLException {
      if (path != null) {
          int separator = path.lastIndexOf('/');
          if (separator > 0) {
              return makeFile(
                      path.substring(0, separator) + '/' + name, extension);
          }
      }
      return makeFile(name, extension);
  }

  private DataSource makeFile(String pathname, String extension)
          throws SQLException {
      // Same test as appendExtension, but pathname must be non-null here.
      if (extension != null && extension.length() != 0
              && (!pathname.toLowerCase().endsWith(
                      "." + extension) || pathname.length() <= extension
                      .length() + 1)) {
          pathname = pathname + '.' + extension;
      }
      return open(inMemory, pathname, extension, getOpenOptions());
  }

  @Override
public DataSource createTempFile(String prefix, String extension)
          throws SQLException {
      // The name joins prefix, current milliseconds and extension inside this path's directory,
      // for example "db/lk<millis>.tmp" for "db/main"; path must be non-null.
      String lockFile = prefix + System.currentTimeMillis() + "." + extension;
      int separator = path.lastIndexOf('/');
      if (separator > 0) {
          lockFile = path.substring(0, separator) + '/' + lockFile;
      }
      return open(inMemory, lockFile, extension, getOpenOptions());
  }

  @Override
public ArchiveStream openChannel() {
      if (channel == null) {
          // Created once; an in-memory path is added to entries so getType and list see it.
          channel = ArchiveStream.create(getOpenOptions(),
                  getOpenOptions().streamMode);
          if (inMemory) {
              registry.entries.add(path);
          }
      }
      return channel;
  }

  @Override
protected boolean delete() throws SQLException {
      // When list returns an array, nothing is removed and false is returned.
      if (list() == null) {
          if (inMemory) {
              registry.entries.remove(path);
              registry.cache.remove(path);
          }
          if (channel != null) {
              channel.close();
              channel = null;
          }
          return true;
      } else {
          return false;
      }
  }

  @Override
public boolean mkdirs() throws SQLException {
      // Only a path of type 4 is created. In memory it and each ancestor are added up to an
      // ancestor already present or a top-level segment; "a/b/c" with "a" present adds "a/b/c" and
      // "a/b".
      if ((getType() & 4) == 0) {
          return false;
      } else if (inMemory) {
          String parent = path;
          do {
              registry.entries.add(parent);
              int separator = parent.lastIndexOf('/');
              if (separator > 0) {
                  parent = parent.substring(0, separator);
              } else {
                  break;
              }
          } while (!registry.entries.contains(parent));
      }
      return true;
  }

  @Override
public boolean renameTo(DataSource target) throws SQLException {
      if (target instanceof StorageFilePath) {
          // The target must be of type 4; a target of any other type raises the error below.
          if ((target.getType() & 4) != 0) {
              StorageFilePath pathname = (StorageFilePath) target;
              if (inMemory) {
                  // The cache entry moves to the target path and replaces the target's cached
                  // instance; entries loses the old path and gains no new one here.
                  registry.entries.remove(path);
                  registry.cache.remove(path);
                  registry.cache.put(pathname.path, this);
              }
              // path is updated before super.renameTo runs.
              path = pathname.path;
              return super.renameTo(target);
          }
          throw SQLState.SQLException("Failed to rename file " + this
                  + " to an existent " + target + ".", 393216);
      } else {
          throw SQLState.SQLException("Failed to rename file " + this + " to "
                  + target + ".", 393216);
      }
  }

  public static StorageFilePath open(boolean inMemory, String pathname,
          String extension, OpenOptions openOption) {
      // A null pathname returns the shared memoryRoot whatever inMemory and the options are.
      if (pathname == null) {
          return memoryRoot;
      }
      
      StorageFilePath file = null;
      if (inMemory) {
          // The extended name is the cache key, matching the path the constructor stores;
          // non-memory paths get a new instance on every call.
          pathname = appendExtension(pathname, extension);
          file = (StorageFilePath) registry.cache.get(pathname);
      }
      if (file == null) {
          file = new StorageFilePath(inMemory, pathname, extension, openOption);
          if (inMemory) {
              registry.cache.put(file.path, file);
          }
      }
      return file;
  }
}
