package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A file the engine works on: a table, memo or index file, or a directory holding them. This
 * class is a file of the local file system; remote and archived files (LobHandle and its
 * subclasses) override the file operations. Besides its path a node carries what the DBF layer
 * records about the file: its type (table or memo version), its memo type and the database
 * container (a .dbc) it belongs to.
 */
public class FileNode extends DatabaseFile {

    private final File file;

    private int type;

    private FileNode container;

    public FileNode(File file) {
        this.file = file;
    }

    public FileNode(String path) {
        this(new File(path));
    }

    /** The underlying local file. */
    public File getFile() {
        return file;
    }

    /** A node of the same kind for another local path (siblings, renamed and temporary files). */
    protected FileNode create(File f) {
        return new FileNode(f);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** A memo file's kind (DbfMemoFile.locate): the node's type under its readers' name. */
    public int getMemoType() {
        return type;
    }

    public void setMemoType(int memoType) {
        this.type = memoType;
    }

    /** The database container (.dbc) the file belongs to, or null for a free file. */
    public FileNode getContainer() {
        return container;
    }

    public void setContainer(FileNode container) {
        this.container = container;
    }

    public boolean exists() throws SQLException {
        return file.exists();
    }

    /**
     * Forgets what is known of the file's state after it was written through another handle (a
     * DDL statement's commit): a remote file (LobHandle) reads it from its server again. A local
     * file keeps nothing of its state, so nothing is left to forget.
     */
    public void invalidate() {
    }

    public boolean isPresent() throws SQLException {
        return exists();
    }

    public boolean isFile() throws SQLException {
        return file.isFile();
    }

    public boolean isDirectory() throws SQLException {
        return file.isDirectory();
    }

    /** Whether the file may be deleted or replaced (a local file that is not read-only). */
    public boolean isRemovable() {
        return !file.exists() || file.canWrite();
    }

    public boolean isReadOnly() {
        return file.exists() && !file.canWrite();
    }

    public long length() throws SQLException {
        return file.length();
    }

    /**
     * The last-modified time of the file on disk (of the archive for an archive entry); 0 for
     * files that are not on the local disk (in-memory and remote ones).
     */
    public long getRevision() throws SQLException {
        return file.lastModified();
    }

    public long getLength() throws SQLException {
        return length();
    }

    /** The file name with its extension. */
    public String getName() {
        return file.getName();
    }

    /** The file name without its extension. */
    public String getBaseName() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The extension without the dot, or "" when there is none. */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public String getPath() {
        return file.getPath();
    }

    public String getFullPath() {
        return file.getAbsolutePath();
    }

    /** The absolute path of the directory the file stands in. */
    public String getDirectory() {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? "" : parent.getPath();
    }

    public FileNode getParent() throws SQLException {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : create(parent);
    }

    public FileNode getParentNode() throws SQLException {
        return getParent();
    }

    /** The file of the same base name with another extension, in the same directory. */
    public FileNode withExtension(String extension) throws SQLException {
        return getSibling(getBaseName() + "." + extension);
    }

    /** The file called name in the same directory. */
    public FileNode getSibling(String name) throws SQLException {
        return create(new File(file.getAbsoluteFile().getParentFile(), name));
    }

    public FileNode sibling(String name) throws SQLException {
        return getSibling(name);
    }

    public FileNode resolveSibling(String name) throws SQLException {
        return resolve(name);
    }

    /**
     * The file called name beside this one (a relative path is taken from this file's directory),
     * with the given extension when name has none: ("T2", "dbt") is T2.dbt, ("..\\db\\a.dbc",
     * "dbc") stays a.dbc in ../db. The DBF table and index files find their siblings this way.
     */
    public FileNode sibling(String name, String extension) throws SQLException {
        return resolve(withDefaultExtension(name, extension));
    }

    public FileNode getSiblingWithSuffix(String name, String suffix) throws SQLException {
        return sibling(name, suffix);
    }

    /** name, with "." + extension appended when its last path element has no extension. */
    protected static String withDefaultExtension(String name, String extension) {
        String last = new File(name).getName();
        if (last.indexOf('.') < 0 && extension != null && extension.length() > 0)
            return name + "." + extension;
        return name;
    }

    /**
     * An absolute name stands for itself. A relative one is taken inside this node when it is a
     * directory, else beside it.
     */
    public FileNode resolve(String name) throws SQLException {
        File f = new File(name);
        if (f.isAbsolute())
            return create(f);
        if (file.isDirectory())
            return create(new File(file, name));
        return getSibling(name);
    }

    /** The directory for temporary files: the file's own directory. */
    public FileNode getTempDirectory() throws SQLException {
        return file.isDirectory() ? this : getParent();
    }

    /** A new empty file named prefix + a unique number + "." + extension in this file's directory. */
    public FileNode createTemp(String prefix, String extension) throws SQLException {
        return createTemp(prefix, extension, getTempDirectory());
    }

    /** A new empty file beside this one, to write its new content into before it replaces it. */
    public FileNode createTemp() throws SQLException {
        return createTemp(getBaseName() + "_tmp", getTempDirectory());
    }

    /** A new empty file named prefix + a unique number in directory, with this file's extension. */
    public FileNode createTemp(String prefix, FileNode directory) throws SQLException {
        return createTemp(prefix, getExtension(), directory);
    }

    private FileNode createTemp(String prefix, String extension, FileNode directory) throws SQLException {
        try {
            String suffix = extension == null || extension.length() == 0 ? null : "." + extension;
            return create(File.createTempFile(prefix, suffix, directory == null ? null : directory.getFile()));
        } catch (IOException e) {
            throw SQLState.SQLException(e, 393216);
        }
    }

    /** Creates the file when it does not exist; true when it was created. */
    public boolean createNewFile() throws SQLException {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            throw SQLState.SQLException(e, 393216);
        }
    }

    /**
     * Forces what was written to the file down to the disk (LobFile, after flushing its store);
     * a file that is not on the local disk has nothing to force.
     */
    public void sync() throws SQLException {
        File f = getFile();
        if (f == null || !f.isFile())
            return;
        try {
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            try {
                raf.getFD().sync();
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            throw SQLState.SQLException(e, 393216);
        }
    }

    public boolean delete() throws SQLException {
        return file.delete();
    }

    public boolean renameTo(FileNode target) throws SQLException {
        return file.renameTo(target.file);
    }

    /** Only another local file can be a target; anything else is refused. */
    public boolean renameTo(DatabaseFile target) throws SQLException {
        return target instanceof FileNode && renameTo((FileNode) target);
    }

    /** The entry of this directory with that name (or relative path); an absolute path is that file. */
    public FileNode getChild(String name) throws SQLException {
        return create(new File(name).isAbsolute() ? new File(name) : new File(file, name));
    }

    public String[] list() throws SQLException {
        return file.list();
    }

    public boolean mkdirs() throws SQLException {
        return file.mkdirs();
    }

    /** The canonical path; when it can't be had (e.g. a bad name) the absolute path. */
    public String getKey() throws SQLException {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** A node made without a connection has no connection settings. */
    public Session getOptions() {
        return null;
    }

    public InputStream openInputStream() throws SQLException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw SQLState.SQLException(e, 393216);
        }
    }

    /** Same path; on case-insensitive file systems the case of the path does not matter. */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof FileNode))
            return false;
        return file.getAbsoluteFile().equals(((FileNode) o).file.getAbsoluteFile());
    }

    public int hashCode() {
        return file.getAbsoluteFile().hashCode();
    }

    public String toString() {
        return file.getPath();
    }
}
