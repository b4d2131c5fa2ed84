/*
 * Pairs an opened source, such as a zip entry or stream, with an optional FileSource, reports its
 * kind from them, and deletes that file on finalization when it is a FileTableOpener or LinkEntry.
 */
package com.dorlafen.storage;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

class StreamHandle {
    protected Object source;
    protected FileSource file;

    protected StreamHandle(Object o) {
        source = o;
    }

    protected int getKind() {
        if (source == null)
            return 4;
        if (source instanceof ZipEntry) {
            if (((ZipEntry) source).isDirectory())
                return 2;
            return 1;
        }
        // Any other non-null source gives 1 when it is an InputStream or a file is attached,
        // otherwise 2.
        return (source instanceof InputStream || file != null) ? 1 :
                2;
    }

    protected void finalize() {
        if (file != null) {
            if (file instanceof FileTableOpener || file instanceof LinkEntry) {
                try {
                    file.deleteFile();
                } catch (SQLException ex) {
                }
            }
            file = null;
        }
    }
}
