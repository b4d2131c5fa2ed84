/*
 * Serves as the base for read-only tables that answer queries through an index list (a RowBuffer)
 * and an attached StatementExecutor. update maps an alias to an index number and reports a key
 * count or index type, building a temporary index first when values are supplied. openCursor
 * resolves a condition's expression to an index and opens either a plain IndexScan or that index's
 * own search. It can narrow the matches into a RowSet of row ids, then applies the condition's row
 * limit. A null index list doubles as the closed state, so setBuffer must be called before
 * openCursor. All four row-changing hooks throw.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractTableBase extends ExecutableStatement implements CursorSource {
    /**
     * Always reports 1, whichever cursor is attached.
     */
    public int attach(AbstractCursor fetcher) {
		return 1;
	}

	/**
	 * The level argument is ignored; the position is whatever getRowCount answers for the given
	 * direction.
	 */
	public long nextPosition(boolean advanceForward, int level) throws SQLException {
		return getRowCount(advanceForward);
	}

	/**
	 * A fixed 4096, not derived from the rows the table holds.
	 */
	public int getCount() {
		
		return 4096;
	}

	public StatementExecutor getCursor() {
		return index;
	}
	public void setCursor(StatementExecutor index){
		this.index=index;
	}

	public RowBuffer getBuffer() {
		return indexes;
	}

	public void setBuffer(RowBuffer indexes) {
		this.indexes=indexes;
	}

	/** Whether the table is released: CursorTable.release drops the index list. */
	protected boolean isClosed() {
		return indexes == null;
	}
	
	/**
	 * Executor handed out by getCursor; it changes only through setCursor.
	 */
	private StatementExecutor index;
	
	/**
	 * Null until setBuffer is called, and null again once released, which isClosed reads as
	 * closed; being transient, it is not carried through Java serialization.
	 */
	private transient RowBuffer indexes = null;

    protected AbstractTableBase(String name, Session session) {
        super(name, session);
    	
    }
    /**
     * Returns 0 when there is no index list, and 2 when the alias resolves to id -1 or -2.
     * Otherwise it returns the key count of a SchemaInfo index or the type of a BaseIndex. The
     * temp index is tried only when the alias is missing and tempValues is non-null, and the
     * lookup is repeated because createTempIndex registers the new index in the same list.
     */
    protected int update(int operation, String alias, Object[] tempValues) throws SQLException {
        // no indexes to look up
        if (indexes == null) {
       
            return 0;
        }
        // get the index
        int indexId = indexes.findIndex(alias);
        // if the index is missing and temp values have been supplied
        if (indexId < 0 && tempValues != null) {
            // explicitly create the temp index
            StatementExecutor.createTempIndex(this, operation, alias, tempValues, 0);
            // get the temp index number
            indexId = indexes.findIndex(alias);
        }
        // Still negative after the temp-index attempt: -1 and -2 give 2, and any other negative id
        // gives 0, so a lookup returning -5 yields 0.
        if (indexId < 0) {
            switch (indexId) {
            case -2:
            case -1:
                return 2;
            }
            return 0;
        }
        Object index = indexes.getIndex(indexId);
        // a temp index (createTempIndex) answers its type, as in DocumentTable.executeUpdate
        return index instanceof SchemaInfo ? ((SchemaInfo) index).getKeyCount() : ((BaseIndex) index).getType();
    }
    /**
     * Unlike update, this method does not check indexes for null, so the index list must be set
     * first. The search value and constraint string are derived from the condition before any rows
     * are read, and both paths end in rows.applyLimit(scope.limit).
     */
    protected AbstractCursorBase openCursor(Condition scope) throws SQLException {
        String keying = null; // no keying required
        // resolve the index
        int indexId = indexes.findIndex(scope.expression);
        // open a position key if required
        Object pos =QueryExpression.toSearchValue(indexes, indexId, scope, getContext(), keying);
        String constraints = Condition.getConstraints(scope, pos);
        Object cursor = null;
        ValueSource rows;
        boolean keySet = (scope.flags & 1) != 0;
        // Ids -1 and -2 fall back to IndexScan without an index object. Any other negative id is
        // reported as an internal error with code 393216.
        if(indexId==-2||indexId==-1)
        {
        	rows = IndexScan.open(null, this, scope, pos, constraints, getContext());
        }
        else
        {
        	if(indexId <0) {
        		throw SQLState.SQLException("Inner error on query with index expression", 393216);
        	}
            rows = ((Searchable) indexes.getIndex(indexId)).open(
                this, scope, pos, constraints, getContext(), keying);
      
            // Bit 0 of scope.flags asks for the matches to be gathered as row ids. An entry is
            // kept only if matches accepts its value, the table is still open at that moment, and
            // AbstractTable.matchesKey passes.
            if (keySet) {
                // collect the ids of the matching rows into a row set
        		com.dorlafen.global.LongList rowIds = new com.dorlafen.global.LongList(1000L);
        		com.dorlafen.global.ByteCursor entry = new com.dorlafen.global.ByteCursor();

        		// The cursor must be reset before the first advance; advance returning false ends
        		// the walk.
        		rows.reset(entry);
        		while(rows.advance(entry)) {
        			if (matches(rows.valueAt(entry))
        				&& !isClosed()) {
        				if(AbstractTable.matchesKey(scope, getContext(), keying))
            			  rowIds.add(rows.rowIdAt(entry));
        			}
            }
            // The collected ids replace the index's row source, keeping its type, so the limit
            // below applies to the narrowed set.
            rows = new RowSet(constraints, rowIds, rows.type);
            }
        }

        // apply the row limit
        return rows.applyLimit(scope.limit);
    }
    /**
     * This and the three hooks below always throw SQLException with code 40960; only the message
     * names the refused operation: delete, update, insert or bulk insert.
     */
    protected boolean checkCondition(Object entry, boolean prefetchAhead) throws SQLException {
    	throw SQLState.SQLException("Can not delete row for read-only table.", 40960);
    }
    protected Object evaluateExpr(Object baseObj, Object orgEntry, Object[] columns, Object[] initial, int[] accessMap,
            boolean identityKeys) throws SQLException {
    	throw SQLState.SQLException("Can not update row for read-only table.", 40960);
    }
    protected Object execute(Column[] columnMap, Object[] cursor, ResultSetHolder holder) throws SQLException {
    	throw SQLState.SQLException("Can not insert row for read-only table.", 40960);
    }
    protected int mapRows(Column[] columnMap, ResultSet resultSet) throws SQLException {
    	throw SQLState.SQLException("Can not insert rows for read-only table.", 40960);
    }
}
