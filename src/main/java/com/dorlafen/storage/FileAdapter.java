package com.dorlafen.storage;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The operations SmbFileObject needs from a remote file of an SMB library, so that the jcifs 1.x
 * and jcifs-ng classes (loaded by reflection) are reached through one type. Failures of the
 * library are thrown as they are.
 */
abstract class FileAdapter {

    public abstract String getName();

    public abstract long getSize() throws Exception;

    public long getLength() throws Exception {
        return getSize();
    }

    /** A remote file exists when it is a file or a directory. */
    public boolean exists() throws Exception {
        return isFile() || isDirectory();
    }

    public abstract void createFile() throws Exception;

    public abstract void deleteFile() throws Exception;

    public abstract boolean isFile() throws Exception;

    public abstract boolean isDirectory() throws Exception;

    public abstract String[] listNames() throws Exception;

    public abstract boolean makeDirectories() throws Exception;

    public abstract boolean canWrite() throws Exception;

    public abstract long getLastModified() throws Exception;

    protected abstract OutputStream openOutputStream() throws Exception;

    protected abstract InputStream openInputStream() throws Exception;

    protected abstract boolean renameTo(FileAdapter dest) throws Exception;

    /** Makes the next size query ask the server again. */
    protected abstract void clearSizeExpiration();

    /** True when the failure e of fileObject's last call is worth one retry with a new handle. */
    protected abstract boolean handleAuthError(SmbFileObject fileObject, Exception e);
}
