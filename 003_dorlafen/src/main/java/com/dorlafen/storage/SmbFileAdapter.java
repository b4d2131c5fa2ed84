/*
 * Wraps a jcifs SmbFile behind the FileAdapter operations, forwarding each call to the SMB file.
 * makeDirectories and renameTo report true whenever the jcifs call returns without throwing.
 * handleAuthError inspects a failed operation, records which retries have been spent in the
 * caller's authFlags, and clears its smbFile so that the caller can retry.
 */
package com.dorlafen.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

class SmbFileAdapter extends FileAdapter {
    SmbFile file;

    /**
     * Any argument that is not an SmbFile fails the cast with a ClassCastException.
     */
    public SmbFileAdapter(Object p) {
        file = (SmbFile) p;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() throws Exception {
        return file.length();
    }

    public void createFile() throws Exception {
        file.createNewFile();
    }

    public void deleteFile() throws Exception {
        file.delete();
    }

    public boolean isFile() throws Exception {
        return file.isFile();
    }

    public boolean isDirectory() throws Exception {
        return file.isDirectory();
    }

    public String[] listNames() throws Exception {
        return file.list();
    }

    public boolean makeDirectories() throws Exception {
        file.mkdirs();
        return true;
    }

    public boolean canWrite() throws Exception {
        return file.canWrite();
    }

    public long getLastModified() throws Exception {
        return file.lastModified();
    }

    protected OutputStream openOutputStream() throws Exception {
        return file.getOutputStream();
    }

    protected InputStream openInputStream() throws Exception {
        return file.getInputStream();
    }

    /**
     * dest must also be an SmbFileAdapter, because its SmbFile is the rename target.
     */
    protected boolean renameTo(FileAdapter dest) throws Exception {
        file.renameTo(((SmbFileAdapter) dest).file);
        return true;
    }

    // Resets the cached size expiry of the SmbFile via reflection.
    protected void clearSizeExpiration() {
        try {
            // Any failure in the reflective access, such as a missing field, is swallowed.
            Field f = file.getClass().getDeclaredField("sizeExpiration");
            f.setAccessible(true);
            f.setLong(file, 0L);
        } catch (Exception exception) {
        }
    }

    // Flags 1 and 2 mark retries after a logon failure, flag 4 a retry after access was denied.
    protected boolean handleAuthError(SmbFileObject fileObject, Exception e) {
        // This branch is taken when both logon retries are spent or the error is not an
        // SmbAuthException. An access-denied SmbException on a file still held then gets a single
        // retry.
        if ((fileObject.authFlags & 0x1) != 0 && (fileObject.authFlags & 0x2) != 0 || !(e instanceof SmbAuthException)) {
            if ((fileObject.authFlags & 0x4) == 0 && fileObject.smbFile != null && e instanceof SmbException &&
                    e.getMessage().indexOf("Access is denied") >= 0) {
                fileObject.authFlags |= 0x4;
                fileObject.smbFile = null;
                return true;
            }
        } else if (e.getMessage().indexOf("Logon failure") >= 0) {
            if ((fileObject.authFlags & 0x1) == 0) {
                fileObject.authFlags |= 0x1;
            } else if ((fileObject.authFlags & 0x2) == 0) {
                fileObject.authFlags |= 0x2;
            }
            fileObject.smbFile = null;
            return true;
        }
        return false;
    }
}
