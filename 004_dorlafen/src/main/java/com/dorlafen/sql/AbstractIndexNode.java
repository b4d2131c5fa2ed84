/*
 * Shared node state and key matching for the on-disk index trees. Each node holds a header and a
 * body (bitmap) byte array read from the index file, marks whichever it changes as dirty, and
 * writes them back through flushDirty. Subclasses supply loading, collecting, inserting and bit
 * updates. The static match methods compare a stored key, column by column, against prepared
 * search bounds and return a bit set in which bit 1 means a match. toBitmap and bulkLoad drive a
 * subclass's collectAll and insert over a whole tree.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ScanCallback;

import java.sql.SQLException;

public abstract class AbstractIndexNode extends IndexNode {
	/**
	 * The index file of this node (the base class keeps it as tableSchema); container is the
	 * name the compact-index node uses for the same file.
	 */
	protected IndexBase2 context;

	protected IndexBase2 container;

	public byte[] header;
	public boolean headerDirty = false;

	public byte[] bitmap; // 500 or 496 bytes only
	public boolean bitmapDirty = false;

	/**
	 * Number of entries in use; BitmapIndexNode reads it from header bytes 2 and 3 and writes it
	 * back there.
	 */
	public int count = 0;
	private int pageSize;
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Root node: it has no parent and sits at the index file's own position.
	 */
	protected AbstractIndexNode(IndexBase2 base) throws SQLException {
		super(base, null, base.position);
		context = base;
		container = base;
		setPageSize(base.getPageSize());
	}

	/**
	 * A child shares its parent's file and page size; position is its address in that file.
	 */
	protected AbstractIndexNode(AbstractIndexNode parent, long position) throws SQLException {
		super(parent.tableSchema, parent, position);
		context = parent.context;
		container = parent.context;
		setPageSize(parent.getPageSize());
	}

	protected abstract void load() throws SQLException;

	public int findIndex(byte[] keys) throws SQLException {
		return 0;
	}

	protected static int matchKeys(IndexBase2 base, byte[] keys, int from, KeyedValueEncoder spec, KeyLayout segs, boolean isDescendingOfSubQuery) throws SQLException {
		return matchColumns(base, keys, from, spec.keys, spec.keyCodes, spec.encoded, spec.values, segs, isDescendingOfSubQuery);
	}

	protected static int matchKeysWith(IndexBase2 base, byte[] keys, int from, KeyedValueEncoder spec, KeyLayout segs, byte[][][] indexedKeys, boolean isDescendingOfSubQuery)
			throws SQLException {
		return matchColumns(base, keys, from, spec.keys, spec.keyCodes, isDescendingOfSubQuery ? indexedKeys : spec.encoded, spec.values, segs, isDescendingOfSubQuery);
	}
	
	private static int matchColumns(IndexBase2 base, byte[] keys, int from, int[] columns, int[] operators, byte[][][] indexKeys,
	Object[] values, KeyLayout segs, boolean isDescendingOfSubQuery) throws SQLException {
		// flags starts as a match. Only the result for the column equal to base.getColumnType(0)
		// is ORed in. The first column that fails clears bit 1 and ends the walk, so columns 1
		// then 0 give 0. A result with bit 2 set also ends the walk, leaving flags as they are.
		int flags = 1;
		for (int i = 0; i < columns.length; ++i) {
			int size = segs.sizes[columns[i]];
			int offset = from + segs.offsets[columns[i]];
			int r = matchValue(base, keys, offset, size, indexKeys[i], operators[i], values[i], isDescendingOfSubQuery);
			if (columns[i] == base.getColumnType(0)) flags |= r;
			if ((r & 1) == 0) {
				if ((flags & 1) != 0) --flags;
				break;
			}
			if ((r & 2) != 0) {
				break;
			}
		}
		return flags;
	}
	
	/**
	 * Bit 1 of the result is set when the value meets the condition.
	 */
	protected static final int matchValue(IndexBase2 base, byte[] keys1, int offset, int size, byte[][] indexKeys, int op, Object value, boolean isDescendingOfSubQuery) throws SQLException {
		switch (op) {
            case 1071:
            case 1078:
            case 1081:
            case 1091:
            case 1093:
                break;
            default:
                // The other operators compare only as many bytes as the first bound holds. With a
                // 10-byte key column and a 4-byte bound, only the first 4 bytes take part.
                if (size > indexKeys[0].length) size = indexKeys[0].length;
		}
		// The search starts at the middle bound, over all slots: for 5 bounds, tmid is 2 and the
		// range is 0..4.
		return matchRange(base, keys1, offset, size, indexKeys, op, value, (indexKeys.length - 1) / 2, 0, indexKeys.length - 1, isDescendingOfSubQuery);
	}
	
	/**
	 * Compares the key against indexKeys[tmid]; bid and eid bound the slots still to be searched.
	 */
	private static final int matchRange(IndexBase2 base, byte[] keys1, int offset, int size, byte[][] indexKeys, int op, Object value, int tmid, int bid, int eid, boolean isDescendingOfSubQuery) throws SQLException {
		// Operator 1093 accepts every key.
		if (op == 1093) return 1;
		// Operator 1091 keeps the last key seen in indexKeys[tmid]. The first key is stored and
		// matches, a key equal to the stored one gives 0, and a different key overwrites it and
		// matches, so each run of equal keys matches once.
		if (op == 1091) {
			if (isDescendingOfSubQuery) return 1;
			if (indexKeys[tmid] == null) indexKeys[tmid] = ArrayUtils.subArray(keys1, offset, size);
			else {
				if (base.compareKey(keys1, offset, size, indexKeys[tmid]) == 0) {
					return 0;
				} else ArrayUtils.copy(keys1, offset, indexKeys[tmid], 0, size);

			}
			return 1;
		}
		int r = base.compareKey(keys1, offset, size, indexKeys[tmid]);
		// A LIKE bound is the pattern's fixed prefix, shorter than the key: a key that begins
		// with it compares as Integer.MAX_VALUE ('starts with'), the form the cases below test.
		if (op == 1071 && r != 0 && r != Integer.MAX_VALUE && indexKeys[tmid].length < size
				&& base.compareKey(keys1, offset, indexKeys[tmid].length, indexKeys[tmid]) == 0) r = Integer.MAX_VALUE;
		
		boolean bummer = base.isDescending();
		switch (op) {
		// A key that does not start with the bound gives 2 when it sorts after the bound and 4
		// when before; both are swapped for a descending index.
		case 1071:
			// An exact match over the full key length is accepted without evaluating the pattern.
			if (r == 0 && size == base.keyLength) return 1;
			if (r == 0 || r == Integer.MAX_VALUE) {
				byte[] bytes = ArrayUtils.subArray(keys1, offset, size);
				// Trailing padding is dropped before the pattern is evaluated: zero bytes when the
				// last byte is zero, spaces otherwise.
				if (bytes.length > 0) bytes = ArrayUtils.trimTrailing(bytes, bytes[bytes.length - 1] == 0 ? (byte) 0 : (byte) ' ');
				Object test = null;
				if (base instanceof BTreeIndexFile) {
					BTreeIndexFile cib = (BTreeIndexFile) base;
					switch (cib.collationMode) {
					case 0: case 1: case 2:
						test = OperatorExpr.evaluate(BTreeIndexFile.applyCollation(bytes, cib.collation), (Object[]) value, 96, null);
						break;
					// Other collation modes accept the key without evaluating the pattern.
					default:
						return 1;
					}
				} else test = OperatorExpr.evaluate(bytes, (Object[]) value, 96, null);
				if (test instanceof Boolean && ((Boolean) test).booleanValue()) return 1;
				return 0;
			} else if (r > 0) return bummer ? 4 : 2;
			else return bummer ? 2 : 4;
		case 1078:
			if (r == 0 || r == Integer.MAX_VALUE) return 1;
			// Bounds are tried upward from tmid while the key sorts at or after them. At the last
			// bound, a greater key gives 2 (4 when descending) and a smaller one gives 1.
			if (tmid < eid) {
				if (r >= 0) return matchRange(base, keys1, offset, size, indexKeys, op, value, tmid + 1, bid, eid, isDescendingOfSubQuery);
				else return bummer ? 2 : 4;
			} else if (r > 0) {
				return bummer ? 4 : 2;
			} else return 1;
		// Binary search over the bounds. With 5 bounds, a key after bound 2 narrows the range to
		// 3..4 and retries at 3. If it is then before bound 3, the range becomes empty and the
		// result is 0.
		case 1081: {
			if (r == 0 || r == Integer.MAX_VALUE) return 1;
			if (r > 0) bid = tmid + 1;
			else eid = tmid - 1;
			int mid = (bid + eid) / 2;
			if (bid <= eid && mid != tmid) return matchRange(base, keys1, offset, size, indexKeys, op, value, mid, bid, eid, isDescendingOfSubQuery);
			if (r > 0) {
				if (tmid >= indexKeys.length - 1) return bummer ? 4 : 2;
				return 0;
			}
			if (tmid <= 0) return bummer ? 2 : 4;
			return 0;
		}
		default:
			// Any other operator maps the comparison result through Condition, using read for a
			// descending index and evaluate otherwise.
			return bummer ? Condition.read(r, op) : Condition.evaluate(r, op);
		}
	}

	protected final LongList toBitmap() throws SQLException {
		LongList bitmap = new LongList(20L);
		collectAll(bitmap);
		// The list is reversed when the first column is declared descending but the file itself is
		// not descending.
		if (context.descending[0] && !context.isDescending()) bitmap.reverse();
		return bitmap;
	}

	public abstract void collectAll(LongList bitmap) throws SQLException;

	public abstract void collectMatches(ScanCallback bitmap, byte[][] keys, int op, Object subquery, int i) throws SQLException;

	public abstract void optimize(ScanCallback set, KeyedValueEncoder script, KeyLayout segs) throws SQLException;

	protected abstract boolean setBit(byte[] oldKeys, long node) throws SQLException;

	protected abstract boolean insert(byte[] keys, long node) throws SQLException;

	/**
	 * The child position of the inner entry at offset of data: the pointer (getPageSize() bytes,
	 * big-endian) right after the key, as the file stores it (scaled when its positions are).
	 */
	public int readChildPointer(byte[] data, int offset) {
		// With keyLength 10 and page size 4, the pointer is bytes offset+10 to offset+13.
		return context.scaleUpInt(ByteCodec.readIntBE(data, offset + context.keyLength, getPageSize()));
	}

	/**
	 * Fills the tree from the sorted entries of source (key, then a 4-byte big-endian record
	 * number): entry by entry through insert, for the nodes that have no bottom-up build.
	 */
	protected void bulkLoad(BinaryWriter source) throws SQLException {
		byte[] id = new byte[4];
		for (int i = 0; i < source.size(); i++) {
			byte[] key = new byte[context.keyLength];
			source.copyKey(i, key, 0);
			source.copyRecordId(i, id, 0);
			// The record number is read unsigned, so bytes FF FF FF FF give 4294967295 rather than
			// -1.
			insert(key, ByteCodec.readIntBE(id, 0, 4) & 0xffffffffL);
		}
		// One flush after the loop writes out whatever the last insert left dirty.
		flushDirty();
	}

	public final boolean flushDirty() throws SQLException {
		// seekNext is always called first with whether anything is dirty; its result is returned
		// only when nothing is written.
		boolean yes = context.seekNext(headerDirty || bitmapDirty);
		if (headerDirty && bitmapDirty) {
			context.getCurrentPage().writeNode(nodeId, header, bitmap);
			headerDirty = false;
			bitmapDirty = false;
			return true;
		} else if (headerDirty) {
			context.getCurrentPage().writeBytes(nodeId, header);
			headerDirty = false;
			return true;
		} else if (bitmapDirty) {
			// A body written on its own goes right after the header, at nodeId + header.length.
			context.getCurrentPage().writeBytes(nodeId + header.length, bitmap);
			bitmapDirty = false;
			return true;
		}
		return yes;
	}
}
