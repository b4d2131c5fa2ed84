package com.dorlafen.storage;

import com.jcraft.jsch.SftpATTRS;

/**
 * Represents a file entry from a remote sftp server.
 */
class RemoteFileEntry extends ConnectionUrl {

    protected boolean isSpecial;
    protected SftpATTRS attributes;

    protected RemoteFileEntry(String name) {
        super(2, name);
    }

    protected int getEntryType() {
        // isSpecial takes precedence over the attributes, and missing attributes give a code of
        // their own.
        if (isSpecial) {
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

}
