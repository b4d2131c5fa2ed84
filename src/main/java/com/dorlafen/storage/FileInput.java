package com.dorlafen.storage;

import java.io.File;
import java.sql.SQLException;

/**
 * A file or folder of the local disk reached with a connection's settings; the files found from
 * it (siblings, children, temporary files) carry the same settings. The DBF layer tests for this
 * class where a step only makes sense on a local disk (e.g. deleting or rewriting index list files).
 */
public class FileInput extends FileNode {

    private final Session options;

    public FileInput(File file, Session options) {
        super(file);
        this.options = options;
    }

    protected FileNode create(File f) {
        return new FileInput(f, options);
    }

    public Session getOptions() {
        return options;
    }

    /**
     * The file called name in this folder; a name without an extension gets the given one, so
     * ("test1", "dbf") is test1.dbf and ("test1.DBF", "dbf") stays test1.DBF.
     */
    public FileNode getFile(String name, String extension) throws SQLException {
        return getChild(withDefaultExtension(name, extension));
    }
}
