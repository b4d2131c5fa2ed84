package com.dorlafen.storage;

import com.jcraft.jsch.SftpATTRS;

/**
 * Represents a file entry from a remote sftp server.
 */
public class RemoteFileEntry extends ExecutionContext {

    public boolean missing;
    public SftpATTRS attributes;

    public RemoteFileEntry(String name) {
        super(2, name);
    }

    /** The entry of an sftp:// url, for a remote file of that connection (RemoteFile's target). */
    public RemoteFileEntry(String name, Session options) {
        super(2, name, options);
    }

    protected int getEntryType() {
        // missing takes precedence over the attributes, and missing attributes give a code of
        // their own.
        if (missing) {
            return 4;
        }
        if (attributes != null) {
            if (attributes.isDir()) {
                return 2;
            }
            return 1;
        }
        return 8;
    }

    protected long getFileSize() {
        // 0 is returned both for an empty file and when the server sent no size.
        if (attributes != null && (attributes.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_SIZE) != 0) {
            return attributes.getSize();
        }
        return 0;
    }

    protected long getModifiedTime() {
        if (attributes != null && (attributes.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
            // SFTP reports seconds; the long multiplier avoids int overflow when converting to
            // milliseconds.
            return attributes.getMTime() * 1000L;
        }
        return 0;
    }

    /** 1 a file, 2 a folder, 4 missing, 8 not asked yet (RemoteFile's name for getEntryType). */
    protected int getKind() {
        return getEntryType();
    }

    /** The size in bytes (RemoteFile's name for getFileSize). */
    protected long getSize() {
        return getFileSize();
    }

    /** The size in bytes (SftpFile's name for getFileSize). */
    public long length() {
        return getFileSize();
    }

}
