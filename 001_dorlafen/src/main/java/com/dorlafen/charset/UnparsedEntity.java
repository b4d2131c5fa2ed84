package com.dorlafen.charset;

import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.xml.QueryException;

import java.sql.SQLException;

/**
 * Represents an unparsed external entity. This is used as the entry for unparsed external entities.
 */
class UnparsedEntity extends ResourceBase {
    /**
     * The system ID of the resource (null if this is a general entity).
     */
    protected String systemId = null;

    public String getSystemId() {
        return systemId;
    }

    /**
     * The public ID (null if this is a general entity or there is no public ID).
     */
    protected String publicId;

    public String getPublicId() {
        return publicId;
    }


    /**
     * The notation for unparsed entities.
     */
    String notation;

    /**
     * Create a new external entity given location information.
     *
     * @param publicId  the public id.
     * @param systemId  the system id.
     * @param notation  the notation name.
     * @param container the container of the entity.
     * @param options   the open options.
     */
    UnparsedEntity(String publicId, String systemId, String notation, DataSource container, OpenOptions options) {
        super(container, options);
        this.systemId = systemId;
        this.publicId = publicId;
        this.notation = notation;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws QueryException {
        // Close succeeds even if open was never called.
        opened = false;
        reader = null;
    }

    public void open() throws QueryException {
        // The name MUST match the declared name of a notation.
        if (notation != null) {
            // This is checked before the opened state, so any entity with a notation fails to
            // open.
            throw new QueryException(2, "3",
                    "Unknown NDATA type '" + notation + "'");
        }
        if (opened) {
            throw new QueryException(2, "2", null);
        }
        try {
            PagedStorage in = FileManager.open(container, 6, 4096, options);
            // No encoding is given, so the reader picks the charset itself.
            reader = new ClobCharReader(true, in, null);
        }
        catch (SQLException e) {
            throw new QueryException(2, "8", e.getMessage());
        }
        opened = true;

    }


}
