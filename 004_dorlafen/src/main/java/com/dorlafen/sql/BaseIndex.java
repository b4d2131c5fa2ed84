package com.dorlafen.sql;

import com.dorlafen.storage.Session;
import com.dorlafen.expr.TypeChecker;

import java.sql.SQLException;

public abstract class BaseIndex implements IndexOperations, Searchable {
	protected StatementExecutor store;
	protected StatementInfo descriptor;
	private int type = 96;
	private int cachedHash = -80298029;
	protected boolean inProgress = false;
	protected boolean initialized = false;

	public BaseIndex(StatementExecutor store, int indexType, String sql, Object conds) throws SQLException {
		this.store = store;
		descriptor = new StatementInfo();
		descriptor.setIndexName("TEMP_INDEX");
		descriptor.setFlags(indexType);
		descriptor.expression = sql;
		descriptor.setUserData(conds);
	}
	
	public int getFlags() {
		// Bit 256 is added while initialization has started and 128 otherwise, so the stored index
		// flags themselves never carry either bit.
		return descriptor.getFlags() | (inProgress ? 256 : 128);
	}

	public int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
	}

	protected final Object getKey() {
		return descriptor.getUserData();
	}

	protected final Object getValue() {
		return descriptor.getExtra();
	}

	/**
	 * Attaches this index to its store on first use and commits it once.
	 */
	protected void initOnce(Session conn, String indexName) throws SQLException {
		// The lock is skipped only when both flags are set. The second check inside the lock keeps
		// attach and commit from running twice for one index.
		if (initialized && inProgress) return;
		synchronized(this) {
			if(!initialized) {
				// inProgress is set before attach. If attach or commit throws, initialized stays
				// false and a later call repeats only the commit.
				if(!inProgress) {
					inProgress = true;
					store.attach(this, conn, indexName);
				}
				store.commit();
				initialized = true;
			}
		}
	}

    protected abstract void reset();

    /*
     * The names the index's users give these members (StatementExecutor, MemoryTable, MemoryIndex):
     * the key expression and the filter, adding (writeAt) and removing (readAt) an entry, filling
     * on first use (initOnce) and letting go of the storage (reset).
     */
    public Object getExpression() {
        return getKey();
    }

    public Object getFilter() {
        return getValue();
    }

    public Object getCondition() {
        return getValue();
    }

    /** AbstractCursor's name (the filter handed to QueryCompiler.attach as the WHERE expression). */
    public Object getColumn() {
        return getValue();
    }

    public void addEntry(Object key, long row, String charset) throws SQLException {
        writeAt(key, row, charset);
    }

    public void put(Object key, long row, String charset) throws SQLException {
        writeAt(key, row, charset);
    }

    public void removeEntry(Object key, long row, String charset) throws SQLException {
        readAt(key, row, charset);
    }

    protected void prepare(Session conn, String indexName) throws SQLException {
        initOnce(conn, indexName);
    }

    public void detach() {
        reset();
    }
	
    /*
     * StatementExecutor's names: enabled (a disabled index takes no row events), the evaluation
     * flags its key and filter are computed with (options, set from the session when the index is
     * filled), the SQL type of its key (getDataType), the expressions a ref-cursor index was made
     * for, and its id (the type code createTempIndex hands back, as executeUpdate gives it for a
     * known index).
     */
    public boolean enabled = true;

    private int options;

    public com.dorlafen.global.ObjectArrayList expressions = new com.dorlafen.global.ObjectArrayList();

    public void setOptions(int options) {
        this.options = options;
    }

    public int getOptions() {
        return options;
    }

    public int getDataType() {
        return getHashCode();
    }

    public int getId() {
        return getType();
    }

    /** Searchable's name for the evaluation flags a search value is computed with. */
    public int getValueType() {
        return getOptions();
    }

	protected int getHashCode() {
        // This constant marks a hash not yet computed. A key whose hash equals it is hashed again
        // on every call.
        if (cachedHash == -80298029) cachedHash = TypeChecker.boundTypeOf(getKey());
        return cachedHash;
    }

	protected abstract long allocate(Object key, Session conn, String indexName) throws SQLException;

	protected abstract void writeAt(Object at, long addr, String key) throws SQLException;

	protected abstract void readAt(Object at, long addr, String key) throws SQLException;
}
