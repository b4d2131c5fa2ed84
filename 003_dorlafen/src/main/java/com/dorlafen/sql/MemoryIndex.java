/*
 * Keeps an in-memory index from encoded column keys to row ids, in one of three stores that the
 * constructor picks once: a sorted ObjectArrayList of entries for the tree type, an ObjectMap of
 * entries for the hash type, and a LongRowMap with one row id per key for every other type. The
 * write paths (insertRow, removeRow, updateRow, clearIndex) do nothing while inProgress is false.
 * Otherwise they turn the row into an index key with toIndexKey and edit the store under the
 * instance lock. The lookups, findRowId and selectRows, call prepare first and answer with row
 * ids. selectRows gathers them by condition operator into a LongList and wraps it in a RowSet.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.PredicateEvaluator;
import com.dorlafen.aggregate.SortableValueCodec;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.LongList;
import com.dorlafen.global.LongRowMap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * An index held in memory.
 */
public class MemoryIndex extends BaseIndex {

    /**
     * The tree index type.
     */
    protected static final int TYPE_TREE = 1;
    /**
     * The hash map index type.
     */
    protected static final int TYPE_HASH = 2;
    /**
     * The long integer index type.
     */
    protected static final int TYPE_LONG = 3;

    /**
     * Fixed at construction. Every switch below casts store according to this value, so store must
     * stay the class the constructor picked for it.
     */
    private final int indexType;
    /**
     * Tree and hash stores hold ComparableKey entries (a LongKey or a PositionList), each carrying
     * the row ids of one key. The LongRowMap maps a key straight to a single row id.
     */
    private Object store;


    /**
     * Encodes a value into the sortable form the stores compare. For a key over several columns,
     * each part is encoded with its own column's data type and the results are written one after
     * another, so the bytes follow column order; a value that is not an array then yields an empty
     * byte array. A null value, with data type 12, flag 0x20 set and a ColumnReference key,
     * becomes Sentinels.NULL_VALUE. Everything else goes through SortableValueCodec with the
     * index's data type.
     */
    public Object toIndexKey(Object obj, String collationName) throws SQLException {
    	Object what = currentValue();
    	if(what instanceof Object[]) {
    		Object[] owner = (Object[])what;
    		ByteArrayBuffer buf = new ByteArrayBuffer();
    		if(obj instanceof Object[]) {
	    		Object[] parts = (Object[])obj;
	    		// Loops over the column parts, so parts must have at least as many elements as
	    		// owner.
	    		for(int i = 0; i < owner.length; i++) {
	    			buf.write(SortableValueCodec.encode(JdbcTypes.getDataType(owner[i]), parts[i], collationName));
	    		}
    		}
    		return buf.toByteArray();
    	}else if(obj == null && getDataType() == 12 && (getFlags() & 0x20) != 0 && what instanceof ColumnReference) {
    		return Sentinels.NULL_VALUE;
    	}	    			
    	return SortableValueCodec.encode(getDataType(), obj, collationName);
    }

    /**
     * TYPE_LONG, and any type other than TYPE_TREE or TYPE_HASH, gets a LongRowMap built with 32.
     */
    protected MemoryIndex(int type, StatementExecutor expressionContext, int column, String objectName, Object collation) throws SQLException {
        super(expressionContext, column, objectName, collation);
        indexType = type;
        switch (indexType) {
            case TYPE_TREE:
                store = new ObjectArrayList();
                break;
            case TYPE_HASH:
                store = new ObjectMap();
                break;
            default:
                store = new LongRowMap(32);
        }
    }

    /* BaseIndex's names for this index's own (FileIndex, its file-based counterpart, implements the same). */
    protected void reset() {
        clearIndex();
    }

    protected void writeAt(Object row, long key, String collationName) throws SQLException {
        insertRow(row, key, collationName);
    }

    protected void readAt(Object row, long key, String collationName) throws SQLException {
        removeRow(row, key, collationName);
    }

    /**
     * Returns findRowId's answer, so a key that is not present gives 0 rather than a fresh id.
     */
    protected long allocate(Object keyValue, Session session, String collationName) throws SQLException {
        return findRowId(keyValue, session, collationName);
    }

    /** The key expression (an Object[] of column references for a key over several columns). */
    protected Object currentValue() {
        return getKey();
    }

    /** The index's flags word (4: a unique key; StatementExecutor passes it on as the evaluation flags). */
    public int getOptions() {
        return getFlags();
    }

    /**
     * Empties the store and marks the index both inactive and uninitialized, so later writes are
     * ignored until inProgress is true again. An index that is already inactive is left as it is.
     */
    protected void clearIndex() {
        if (inProgress) {
            synchronized (this) {
                inProgress = false;
                initialized = false;
                switch (indexType) {
                    case TYPE_TREE:
                        ((ObjectArrayList) store).clear();
                        break;
                    case TYPE_HASH:
                        ((ObjectMap) store).clear();
                        break;
                    default:
                        ((LongRowMap) store).clear();
                }
            }
        }
    }

    /**
     * Adds row id key under the row's index key. Tree and hash entries gather several row ids per
     * key through accept. The LongRowMap keeps only one, so in a non-unique long index a second
     * row with the same key replaces the first row id.
     */
    protected void insertRow(Object row, long key, String collationName) throws SQLException {
    	if (inProgress) {
            synchronized (this) {
                Object obj = toIndexKey(row, collationName);
                switch (indexType) {
                    case TYPE_TREE: {
                        ObjectArrayList tree = (ObjectArrayList) store;
                        int index = tree.findIndex(obj, collationName);
                        if (index >= 0) {
                            ((ComparableKey) tree.elementAt(index)).accept(key);
                        } else {
                        	// findIndex returns the position on a hit and -(insertion point + 1)
                        	// on a miss. For example, -3 inserts at 2, which keeps the list sorted
                        	// for the binary searches in selectRows.
                        	tree.insert(-(index+1), new LongKey(obj, key));
                        }
                        break;
                    }
                    case TYPE_HASH: {
                        Object entry = ((ObjectMap) store).getValue(obj);
                        if (entry != null) {
                            ((ComparableKey) entry).accept(key);
                        } else {
                            ((ObjectMap) store).put(obj, new LongKey(obj, key));
                        }
                        break;
                    }
                    default: {
                        // put returns the row id it replaced, or Long.MIN_VALUE when the key was
                        // new.
                        long existing = (((LongRowMap) store)).put(obj, key);
                        // a unique index rejects a key that is already present
                        if (existing != Long.MIN_VALUE && (getOptions() & 4) != 0) {
                            ((LongRowMap) store).put(obj, existing);
                            // The old row id was put back just above, so a rejected insert leaves
                            // the map as it was before the caller gets the error.
                            throw SQLState.SQLException("Failed to insert duplicate key", 143360);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the row id out of the entry of the row's key; an entry left without row ids goes.
     * Silently ignored while the index is inactive, like insertRow.
     */
    protected void removeRow(Object row, long key, String collationName) throws SQLException {
        if (inProgress) {
            synchronized (this) {
                Object obj = toIndexKey(row, collationName);
                switch (indexType) {
                    case TYPE_TREE: {
                        ObjectArrayList tree = (ObjectArrayList) store;
                        int index = tree.findIndex(obj, collationName);
                        // An entry goes only once its last row id is gone, so other rows that
                        // share the key can still be found.
                        if (index >= 0 && removeRowId((ComparableKey) tree.elementAt(index), key)) {
                            tree.removeIndex(index);
                        }
                        break;
                    }
                    case TYPE_HASH: {
                        Object entry = ((ObjectMap) store).getValue(obj);
                        if (entry != null && removeRowId((ComparableKey) entry, key)) {
                            ((ObjectMap) store).remove(obj);
                        }
                        break;
                    }
                    default: {
                        // one row id per key: the key goes only when it maps to this row
                        if (((LongRowMap) store).get(obj) == key) {
                            ((LongRowMap) store).remove(obj);
                        }
                    }
                }
            }
        }
    }

    /** Drops one occurrence of key from the entry's row ids; true when none is left. */
    private static boolean removeRowId(ComparableKey entry, long key) {
        // A PositionList keeps its row ids in a PredicateOps set and counts as empty at
        // cardinality 0.
        if (entry instanceof PositionList) {
            PredicateOps positions = ((PositionList) entry).positions;
            positions.clear(key);
            return positions.cardinality() == 0;
        }
        // A LongKey keeps a LongList, and only the first equal id is removed, so an id stored
        // twice needs one call per copy.
        LongList ids = ((LongKey) entry).bits;
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) == key) {
                ids.removeAt(i);
                break;
            }
        }
        return ids.size() == 0;
    }

    /**
     * Points an existing key at row id key and never adds keys: a key missing from the store is
     * left out. Tree and hash entries take the id through setLongValue. The long store writes only
     * when the key is present under a different row id.
     */
    protected void updateRow(Object row, long key, String collationName) throws SQLException {
        if (inProgress) {
            synchronized (this) {
                Object obj = toIndexKey(row, collationName);
                switch (indexType) {
                    case TYPE_TREE: {
                        ObjectArrayList tree = (ObjectArrayList) store;
                        int index = tree.findIndex(obj, collationName);
                        if (index >= 0) {
                            ((ComparableKey) tree.elementAt(index)).setLongValue(key);
                        }
                    }
                    break;
                    case TYPE_HASH: {
                        Object entry = ((ObjectMap) store).getValue(obj);
                        if (entry != null) ((ComparableKey) entry).setLongValue(key);
                        break;
                    }
                    default: {
                    	Object indexKey = toIndexKey(row, collationName);
                        long existing = (((LongRowMap) store)).get(indexKey);
                        if (existing != key && existing != Long.MIN_VALUE) {
                        	(((LongRowMap) store)).put(indexKey, key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers the first row id stored for a key: element 0 of a LongKey's list, a PositionList's
     * peek when it is not negative, or the LongRowMap's single id. Every miss, including an entry
     * with no ids left, returns 0. The method is synchronized, so prepare and the read run under
     * the same lock.
     */
    protected synchronized long findRowId(Object keyValue, Session session, String collationName) throws SQLException {
    	prepare(session, collationName);
    	Object obj = toIndexKey(keyValue, collationName);
        switch (indexType) {
            case TYPE_TREE: {
                int index = ((ObjectArrayList) store).findIndex(obj, collationName);
                if (index >= 0) {
                	ComparableKey entry = ((ComparableKey) ((ObjectArrayList) store).elementAt(index));
                    if(entry instanceof LongKey) {
	                    if (((LongKey)entry).bits.size() > 0) {
	                        return ((LongKey)entry).bits.getLong(0);
                    	}
	                }else {
	                	long rowid = ((PositionList)entry).positions.peek();
	                    if (rowid >= 0) {
	                        return rowid;
                    	}	                	
	                }
                }
                return 0;
            }
            case TYPE_HASH: {
            	Object entry = ((ObjectMap) store).getValue(obj);
                if (entry != null) {
                    if(entry instanceof LongKey) {
	                    if (((LongKey)entry).bits.size() > 0) {
	                        return ((LongKey)entry).bits.getLong(0);
                    	}
	                }else {
	                	long rowid = ((PositionList)entry).positions.peek();
	                    if (rowid >= 0) {
	                        return rowid;
                    	}
	                }
                }
                return 0;
            }
            default: {
            	long rowid = (((LongRowMap) store)).find(obj);
                if (rowid != Long.MIN_VALUE) {
                	return rowid;                	
                }
                return 0;
            }
        }
    }

    /** The index keys of an IN list's values, sorted as the tree is (a new array). */
    private Object[] sortedIndexKeys(Object[] values, String collationName) throws SQLException {
        Object[] keys = new Object[values.length];
        for (int i = 0; i < keys.length; i++)
            keys[i] = toIndexKey(values[i], collationName);
        // Sorting lets the 1081 case search each key only from just past the previous match.
        com.dorlafen.global.ArrayUtils.sort(keys, 0, keys.length, null);
        return keys;
    }

    /**
     * Appends the row ids of amount tree entries, starting at beginIndex, in tree order. Every
     * caller keeps beginIndex + amount within the tree size.
     */
    private void collectRowsAsc(LongList rows, int beginIndex, int amount) {
        final int limit = amount + beginIndex;
        for (int i = beginIndex; i < limit; i++) {
        	LongKey.copyTo(rows, (ComparableKey) ((ObjectArrayList) store).elementAt(i));
        }
    }


    /**
     * Visits the same positions as collectRowsAsc, also going forward, but copies each entry's ids
     * with LongKey.copyFrom instead of copyTo.
     */
    private void collectRowsDesc(LongList rows, int beginIndex, int amount) {
        final int limit = amount + beginIndex;
        for (int i = beginIndex; i < limit; i++) {
        	LongKey.copyFrom(rows, (ComparableKey)((ObjectArrayList) store).elementAt(i));
        }
    }

    /** Searchable's name for selectRows (AbstractTableBase.openCursor searches a temp index through it). */
    public ValueSource resolveExpression(CursorSource table, Condition condition, Object indexKey, String newName, Session session, String collationName) throws SQLException {
        return selectRows(table, condition, indexKey, newName, session, collationName);
    }

    /**
     * After prepare, the operator picks the entries. An operator that a store does not handle
     * falls to its default case and leaves the result empty.
     */
    public ValueSource selectRows(CursorSource table, Condition condition, Object indexKey, String newName, Session session, String collationName) throws SQLException {
    	prepare(session, collationName);
    	LongList result = new LongList(5);
        switch (indexType) {
            case TYPE_TREE: {
            	ObjectArrayList tree = ((ObjectArrayList) store);
                switch (condition.operator) {
                    // Takes the entries after the key: on a hit the index moves past the match,
                    // and on a miss it goes to the insertion point. With keys 10, 20, 30, both
                    // value 20 (hit at 1) and value 25 (insertion 2) start at 2 and take 30.
                    case 1031: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        } else {
                            index++;
                        }
                        if (index < tree.size()) {
                        	collectRowsAsc(result, index, tree.size() - index);
                        }
                        break;
                    }
                    // Takes the entries before the key's position. With 10, 20, 30, value 20 gives
                    // index 1 and takes 10; value 25 gives 2 and takes 10 and 20.
                    case 1032: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        }
                        if (index > 0) {
                        	collectRowsAsc(result, 0, index);
                        }
                        break;
                    }
                    // Works like 1031, but a hit keeps its index, so the matching entry is
                    // included: value 20 takes 20 and 30.
                    case 1033: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        }
                        if (index < tree.size()) {
                        	collectRowsAsc(result, index, tree.size() - index);
                        }
                        break;
                    }
                    // Takes the entries up to and including a hit: value 20 moves the index to 2
                    // and takes 10 and 20, and a miss on 25 takes the same two.
                    case 1034: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        } else {
                            index++;
                        }
                        if (index > 0) {
                        	collectRowsAsc(result, 0, index);
                        }
                        break;
                    }
                    case 1035: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index >= 0) {
                            // every entry except the matching one
                            if (index > 0) {
                            	collectRowsAsc(result, 0, index);
                            }
                            if (index + 1 < tree.size()) {
                            	collectRowsAsc(result, index + 1, tree.size() - index - 1);
                            }
                            break;
                        }
                        // No entry equals the key, so every entry is taken.
                        collectRowsAsc(result, 0, tree.size());
                        break;
                    }
                    // Exact match: takes only the single entry equal to the key, if there is one.
                    case 1036:
                    case 1037: {
                        int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                        if (index >= 0) {
                        	collectRowsAsc(result, index, 1);
                        }
                        break;
                    }
                    case 1071: {
                    	Object obj = toIndexKey(indexKey, collationName);
                        int index = tree.findIndex(obj, collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        }
                        // walk the entries matching the key and test each one against the condition's arguments
                        while (index < tree.size()) {
                        	ComparableKey entry = (ComparableKey) tree.elementAt(index);
                        	int cmp = entry.compareTo(obj);
                        	// An entry still belongs to the run when compareTo answers 0 or
                        	// Integer.MAX_VALUE; any other answer ends the walk.
                        	if (cmp != 0 && cmp != Integer.MAX_VALUE) {
                        		break;
                        	}
                        	Boolean matched = PredicateEvaluator.evaluate(entry.value, (Object[]) condition.right, getFlags(), null);
                        	// An evaluator result that is null or false skips the entry without
                        	// ending the walk.
                        	if (matched instanceof Boolean && matched) {
                        		collectRowsAsc(result, index, 1);
                        	}
                        	index++;
                        }
                        break;
                    }
                    // keys[0] and keys[1] bound the range, both ends included. With 10, 20, 30 and
                    // bounds 15 and 30, index is 1 and end is 3, so 20 and 30 are taken.
                    // Nothing is taken when the upper bound sorts before the lower.
                    case 1078: {
                    	// IndexBase2.listOperands takes both bounds from the operand array.
                    	Object[] keys = IndexBase2.listOperands(1078, (Object[]) indexKey);
                    	int index = tree.findIndex(toIndexKey(keys[0], collationName), collationName);
                        if (index < 0) {
                            index = -(index + 1);
                        }
                        if (index < tree.size()) {
                        	// end is exclusive: a hit on the upper bound is moved one position
                        	// past, so that entry is included.
                        	int end = tree.findIndex(toIndexKey(keys[1], collationName), collationName);
                        	if(end < 0) {
                        		end = -(end + 1);
                        	}else {
                        		end += 1;
                        	}
                        	if(end >= index) {
                        		collectRowsAsc(result, index, end-index);
                        	}
                        }
                    	break;
                    }
                    // Looks up each key in ascending key order, after the last match, so the rows
                    // come in key order and a repeated key once. It stops at the first key whose
                    // insertion point is past the last entry, so keys after it are not looked up.
                    case 1081: {
                    	Object[] keys = sortedIndexKeys(IndexBase2.listOperands(1081, (Object[]) indexKey), collationName);
                    	int from = 0;
                        for(int i=0;i<keys.length; i++){
                        	int index = tree.findIndexFrom(from, keys[i], collationName);
                        	if(index >= 0) {
                             	collectRowsAsc(result, index, 1);
                        		from = index + 1;
                        	}else if((-(index+1)) >= tree.size()){
                        		break;
                        	}
                        }
                    	break;
                    }
                    // Exact match like 1036, but copied through collectRowsDesc.
                    case 1082: {
                    	int index = tree.findIndex(toIndexKey(indexKey, collationName), collationName);
                    	if (index >= 0) {
                    		collectRowsDesc(result, index, 1);
                    	}
                    	break;
                    }
                    // Takes every entry through collectRowsDesc.
                    case 1091: {
                    	collectRowsDesc(result, 0, tree.size());
                        break;
                    }
                    case 1093: {
                    	// Takes every entry in tree order.
                    	collectRowsAsc(result, 0, tree.size());
                        break;
                    }
                    default: {
                    	break;
                    }
                }
                break;
            }//end tree index
            // The hash store has no order, so only exact matches, 1035, 1081 and the full listing
            // 1091 give rows. Range operators such as 1031 to 1034, 1071, 1078 and 1093 fall to
            // default and give none.
            case TYPE_HASH: {
            	ObjectMap tree = (ObjectMap) store;
            	switch (condition.operator) {
	                case 1035: {
	                	ComparableKey entry = (ComparableKey) tree.getValue(toIndexKey(indexKey, collationName));
	                	Object[] vs = tree.getValues();
	                	if(entry != null) {
	                		for(int i =0; i < vs.length; i++) {
	                			// The matching entry is left out by identity; when there is no
	                			// match, every entry's ids are taken.
	                			if(vs[i] != entry) {
	                				LongKey.copyTo(result, (ComparableKey) vs[i]);
	                			}
	                		}
	                	}else {
	                		for(int i =0; i < vs.length; i++) {
	                			LongKey.copyTo(result, (ComparableKey) vs[i]);
	                		}
	                	}
	                	break;
	                }
	                case 1036:
	                case 1037:
	                case 1082: {
	                	ComparableKey entry = (ComparableKey) tree.getValue(toIndexKey(indexKey, collationName));
	                    if (entry != null) {
	                    	LongKey.copyTo(result, entry);
	                    }	
	                    break;
	                }
	                case 1081: {
	                	// Unlike the tree case, the values are used as indexKey gives them, with
	                	// no listOperands call and no sorting, so a repeated value adds its row
	                	// ids again.
	                	Object[] vals = (Object[]) indexKey;
	                	for(int i= 0; i < vals.length; i++) {
	                    	ComparableKey entry = (ComparableKey) tree.getValue(toIndexKey(vals[i], collationName));
		                    if (entry != null) {
		                    	LongKey.copyTo(result, entry);	                    	
		                    }
	                	}
	                	break;
	                }
	                case 1091: {
	                	Object[] values = ((ObjectMap) store).getValues();
	                	for(int i =0; i < values.length; i++) {
	                		LongKey.copyFrom(result, (ComparableKey) values[i]);
	                	}
	                	break;
	                }
	                default:{                	
	                	break;
	                }
            	}
                break;
            }//end TYPE_HASH
            default: {
            	LongRowMap tree = (LongRowMap) store;
            	switch (condition.operator) {
	                // Each key holds one row id. Ids equal to the key's id are dropped, and with
	                // no match every id is taken.
	                case 1035: {
	                    long entry = tree.find(toIndexKey(indexKey, collationName));
	                    long[] array = tree.toArray();
	                    if (entry != Long.MIN_VALUE) {
	                    	for(int i =0; i < array.length; i++) {
	                			if(array[i] != entry) {
	                				result.add(array[i]);
	                			}
	                		}
	                    }else {
	                    	for(int i =0; i < array.length; i++) {
	                			result.add(array[i]);
	                		}	                    	
	                    }
	                    break;
	                }
	                case 1036:
	                case 1037:
	                case 1082:
	                // Here 1091 is a single-key lookup like 1036, not a full listing as in the
	                // tree and hash stores.
	                case 1091: {
	                    long entry = tree.find(toIndexKey(indexKey, collationName));
	                    if (entry != Long.MIN_VALUE) {
	                        result.add(entry);
	                    }
	                    break;
	                }
	                case 1081: {
	                	// Each value in indexKey is looked up in turn, in the order given.
	                	Object[] keys = (Object[]) indexKey;
	                	for(int i=0; i<keys.length; i++) {
	                		long entry = tree.find(toIndexKey(keys[i], collationName));
		                    if (entry != Long.MIN_VALUE) {
		                        result.add(entry);
		                    }
	                	}
	                	break;
	                }
	                default:{                	
	                	break;
	                }
            	}
                break;
            }//end TYPE_LONG
        }
        // The LongList is passed to RowSet as it is, and every result of this method has type 84.
        return new  RowSet(newName, result, 84);
    }
}
