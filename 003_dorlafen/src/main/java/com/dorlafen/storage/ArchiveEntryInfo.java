/*
 * Wraps one archive entry object and classifies it for callers: getEntryType returns 1 for
 * file-like entries, 2 for directories and unrecognised objects, and 4 when no object is held.
 * When the object is garbage-collected while still not closed, finalize passes its linked file to
 * closeQuietly, which may create it on disk depending on its type and flag bits.
 */
package com.dorlafen.storage;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

class ArchiveEntryInfo {

    /**
     * 存档中的条目，可能是ZipEntry、InputStream或SevenZArchiveEntry对象。
     */
    protected Object data;
    /*
     * 条目对应的文件；finalize时如果还没有关闭，就保存这个文件。
     */
    protected FileNode linkedFile;
    protected boolean closed;

    protected ArchiveEntryInfo(Object data) {
        this.data = data;
    }

    /**
     * A ZipEntry is checked directly, while an InputStream, or any entry with a linked file,
     * counts as a file without further checks.
     */
    protected int getEntryType() {
        if (data == null) {
            return 4;
        } else if (data instanceof ZipEntry) {
            if (((ZipEntry) data).isDirectory()) {
                return 2;
            }
            return 1;
        } else {
            if (data instanceof InputStream || linkedFile != null) {
                return 1;
            } else {
                // class org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
                if (data.getClass().getName().indexOf("SevenZArchiveEntry") >= 0) {
                    try {
                        Boolean dir = ((Boolean) Class.forName("org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry").getMethod("isDirectory", null).invoke(data, null));
                        if (Boolean.TRUE.equals(dir)) {
                            return 2;
                        }
                        return 1;
                    } catch (Exception e) {
                        return 2;
                    }
                }
            }
        }
        // Any other non-null object falls through to the directory code 2.
        return 2;
    }

    protected void finalize() {
        if (linkedFile != null) {
            if (!closed) {
                closeQuietly(linkedFile);
            }
            linkedFile = null;
        }
    }

    protected static void closeQuietly(FileNode file) {
        try {
            // createNewFile runs for a FileInput only when bit 0x400 is set, or for a CachedFile
            // only when bit 0x200 is clear; other FileNode types are untouched, and an
            // SQLException is swallowed so finalize cannot throw it.
            if ((((file instanceof FileInput) && ((file.getFlags() & 0x400) != 0)) || ((file instanceof CachedFile) && ((file.getFlags() & 0x200) == 0)))) {
                file.createNewFile();
            }
        } catch (SQLException e) {
        }
    }
}
