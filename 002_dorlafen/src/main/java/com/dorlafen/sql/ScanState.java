package com.dorlafen.sql;

import com.dorlafen.global.ColumnList;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.KeyArrayList;
import com.dorlafen.global.ObjectArrayList;

class ScanState extends QueryResources {
    /** Table metadata */
    protected ResultMeta table;
    /** Record buffer */
    protected FlagList rowBuffer;
    /** Values of the fields in a record */
    protected Object[] values;
    /** Null flags of the fields in a record */
    protected transient boolean[] nulls;
    /** Table column index */
    protected ObjectArrayList columnIndex;
    /** Internal cache of Objects */
    protected transient Object[] valueCache = null;
    /** Column lookup */
    protected ColumnList lookup;

    /**
     * Constructor
     *
     * @param context resources whose database is used
     */
    protected ScanState(QueryResources context) {
        // Binds to the database that owns the given resources.
        this(context.owner);
    }

    /**
     * Constructor
     *
     * @param database database to bind to
     */
    protected ScanState(Database database) {
        super(database);
     
        columnIndex = new ObjectArrayList(5);
        lookup = new KeyArrayList();
    }

    /*
     * Release the context from all relevant metadata and buffers
     *
     * @param note
     */
    protected void release(int note) {
        // The parent releases first. Then every buffer and lookup is dropped, so this state cannot
        // be used again without new ones.
        super.release(note);
     
        rowBuffer = null;
        values = null;
        nulls = null;
        columnIndex = null;
        valueCache = null;
        lookup = null;
     }
}
