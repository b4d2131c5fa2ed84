/*
 * Holds one 2048-byte B-tree index page and runs lookups, scans, inserts, deletes and a bulk build
 * over the tree of pages. Leaf pages (flag bit 2) hold per key a packed entry at the front of
 * data, with the record value and the lengths of the shared prefix and the dropped fill suffix,
 * while the remaining key bytes stack from the back, so keys decode only in order. Inner pages
 * hold fixed entries of key, 4-byte value and child page id. Children load through the IndexFile
 * cache with a parent link that splits and deletes follow upward; flush writes pending changes.
 */
package com.dorlafen.sql;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.archive.SortBuffer;
import com.dorlafen.query.Expression;
import com.dorlafen.query.RecordSource;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.KeyVisitor;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Indexes are implemented with B-trees. BTreeNode implements one node of such a
 * tree together with the B-tree logic.
 */
public class BTreeNode {

	protected IndexFile tree;
	/**
	 * Null for the node built from the IndexFile root page; loadChild sets it for each child so
	 * that splits and deletes can reach the parent's entry.
	 */
	protected BTreeNode parent = null;
	/**
	 * 12 bytes for inner pages and 24 for leaves, chosen by readHeader from flag bit 2; with data
	 * both layouts add up to 2048 bytes.
	 */
	protected byte[] header;
	/**
	 * Set when the header must be written; flush writes the header alone when only this flag is
	 * set.
	 */
	protected boolean dataDirty = false;

	/**
	 * Leaves: entry array from offset 0, compressed key bodies stacked from the end downward,
	 * freeSpace bytes between them. Inner nodes: entries of keyLength + POINTER_SIZE + entrySize
	 * bytes from offset 0.
	 */
	protected byte[] data;
	/**
	 * Set when data must be written; flush writes data alone at pageId + header.length when only
	 * this flag is set.
	 */
	protected boolean keysDirty = false;
	/**
	 * Used as the byte position of the page in the table file: flush writes data at pageId +
	 * header.length and linkPage patches pageId + 4 or pageId + 8.
	 */
	protected int pageId = 0;
	/**
	 * Number of entries, kept in header bytes 2-3.
	 */
	protected int count = 0;
	/**
	 * Inner nodes: width of the child page id field, 4. Leaves: bytes per packed entry, read from
	 * header byte 23 and grown by expandEntries.
	 */
	protected short entrySize = 4;
	/**
	 * The private constructor throws once a child would lie deeper than this, so a cycle of child
	 * pointers in a damaged file ends in an error instead of endless recursion.
	 */
	protected static final int MAX_DEPTH = 200;
	private int depth = 0;
	/**
	 * Passed as keyIdx to search, which reads keys[mid * 2 + keyIdx]: leaves test against the even
	 * slot of each pair and inner nodes against the odd slot.
	 */
	protected static final int SEARCH_EQUAL = 0;
	protected static final int SEARCH_LOWER = 1;
	protected static final int SEARCH_UPPER = 2;

	/**
	 * Width of the value field between the key and the child page id in an inner entry; bulkLoad
	 * also writes values and page ids with this width.
	 */
	private static final int POINTER_SIZE = 4;
	/**
	 * Byte offset of this node's entry in parent.data, set by loadChild; findOffsetInParent tries
	 * it first before scanning.
	 */
	private int childOffset;

	/**
	 * Bit 2 selects the leaf layout; bit 1 marks the root, set by initRootNode and by bulkLoad on
	 * the page written to the root position, and cleared when a page splits.
	 */
	private int flags = 0;
	/**
	 * Sibling page ids at header bytes 4 and 8; -1 means no sibling, and linkPage skips it.
	 */
	private int prevPageId = 0;
	private int nextPageId = 0;
	/**
	 * Leaf only: free bytes between the end of the entry array and the lowest key body, header
	 * bytes 12-13.
	 */
	private int freeSpace = 0;
	/**
	 * Leaf only: the low keyBits bits set, stripping offset bits that share the last byte read
	 * with the value. Example: keyBits 16 gives 0xFFFF.
	 */
	private int valueMask = 0;
	/**
	 * Masks for the start-offset and end-offset fields; a field that crosses a byte boundary gets
	 * a two-byte mask.
	 */
	private byte startMask[] = null;
	private byte endMask[] = null;
	/**
	 * Byte and bit where the start-offset field begins, right after keyBits bits of value.
	 */
	private int startByte;
	private int startBit;
	/**
	 * Byte and bit where the end-offset field begins, after keyBits + valueBits bits.
	 */
	private int endByte;
	private int endBit;
	/**
	 * Leaf only: width in bits of the record value at the front of each entry, header byte 20.
	 */
	private short keyBits = 0;
	/**
	 * Width in bits of the start-offset field (header byte 21); padBits (header byte 22) is the
	 * width of the end-offset field.
	 */
	private short valueBits = 0;
	private short padBits = 0;

	/**
	 * Decoding state of buildWorkBuffer: workBuffer holds the key decoded last, cachedIndex how
	 * many entries have been decoded, workLength where the last decoded body starts and workPos
	 * that entry's offset.
	 */
	private transient byte[] workBuffer = null;
	/**
	 * 88888 marks the cache empty: any smaller index makes buildWorkBuffer restart from entry 0.
	 */
	private transient int cachedIndex = 88888;
	private transient int workLength;
	private transient int workPos;

	/**
	 * Starts at the middle of the pair range [0, keys.length / 2 - 1]; 6 slots give pairs 0..2 and
	 * a start mid of 1. Result bits as scan reads them: 1 accepts the key, 2 tells the caller to
	 * stop, 4 says the key lies below the range; scan skips a child only on 4 and visits a leaf
	 * value only on 1.
	 */
	protected static final int search(final IndexFile tree, byte[] key, int keyOff, int keyLen, byte[][] keys, int keyIdx,
			Expression filter) throws SQLException {
		return searchNode(tree, key, keyOff, keyLen, keys, keyIdx, filter, (keys.length / 2 - 1) / 2, 0, keys.length / 2 - 1);
	}

	/**
	 * Compares the key with the bound of pair mid and picks the answer by filter.op; lo and hi
	 * bound the pairs still open for the op 40 binary search.
	 */
	private static final int searchNode(final IndexFile tree, byte[] key, int keyOff, int keyLen, byte[][] keys, int keyIdx,
			Expression filter, int mid, int lo, int hi) throws SQLException {

		// Op 98 accepts every key without comparing.
		if (filter.op == 98) {
			return 1;
		} else if (filter.op == 95) {

			// For op 95 the even slot remembers the last key seen: a key equal to it returns 0,
			// any other key is stored there and returns 1, so repeats of one key in a row are
			// dropped; odd slots, used by inner nodes, pass every key.
			if (keyIdx % 2 == 1) {
				return 1;
			} else if (keys[mid * 2 + keyIdx] == null) {
				keys[mid * 2 + keyIdx] = ArrayUtils.subArray(key, keyOff, keyLen);
			} else if (ArrayUtils.compare(key, keyOff, keyLen, keys[mid * 2 + keyIdx]) == 0) {
				return 0;
			} else {
				ArrayUtils.copy(key, keyOff, keys[mid * 2 + keyIdx], 0, keyLen);
			}
			return 1;
		}

		// An Integer.MAX_VALUE result is taken as a match by ops 40 and 41 and sends op 38 to the
		// filter expression.
		int cmp = ArrayUtils.compare(key, keyOff, keyLen, keys[mid * 2 + keyIdx]);

		int ret;
		switch (filter.op) {
		case 38: {

			// Op 38 matches outright only on an equal full-length key; a decided greater key
			// returns 2 and a smaller one 4.
			if (cmp == 0 && keyLen == tree.keyLength) {
				return 1;
			} else if (cmp != 0 && cmp != Integer.MAX_VALUE) {
				return cmp > 0 ? 2 : 4;
			}
			// A shorter key or an undecidable comparison is checked by evaluating the filter.
			Boolean ret2 = Expression.evaluate(ArrayUtils
					.trimTrailing(ArrayUtils.subArray(key, keyOff, tree.keyLength), ((byte) 0)),
					(Object[]) filter.params, 32, null);

			return ret2 instanceof Boolean && ret2.booleanValue() ? 1 : 0;
		}
		// Op 40 binary-searches the pairs: equal or undecided returns 1, otherwise the half
		// holding the key is searched next.
		case 40:

			if (cmp == 0 || cmp == Integer.MAX_VALUE) {
				return 1;
			} else {
				if (cmp > 0) {
					lo = mid + 1;
				} else {
					hi = mid - 1;
				}
				int next = (lo + hi) / 2;
				// When the range cannot shrink further, a key above the last pair returns 2, one
				// below the first returns 4, and one between two pairs returns 0. Example with 3
				// pairs: a key above pair 2 ends at mid 2 = keys.length / 2 - 1 and returns 2.
				if (lo <= hi && next != mid) {
					return searchNode(tree, key, keyOff, keyLen, keys, keyIdx, filter, next, lo, hi);
				} else if (cmp > 0) {
					return mid >= keys.length / 2 - 1 ? 2 : 0;
				} else {
					return mid <= 0 ? 4 : 0;
				}
			}
		// Op 41 walks upward from mid: a match returns 1, a key below the current pair returns 4,
		// and at hi a greater key returns 2 and a smaller one 1.
		case 41:

			if (cmp == 0 || cmp == Integer.MAX_VALUE) {
				return 1;
			} else if (mid < hi) {
				return cmp >= 0 ? searchNode(tree, key, keyOff, keyLen, keys, keyIdx, filter, mid + 1, lo, hi)
						: 4;
			} else {
				return cmp > 0 ? 2 : 1;
			}
		default:

			// Other ops map the comparison to result bits through FilterCondition.seekAscending.
			ret = FilterCondition.seekAscending(cmp, filter.op);
			return ret;
		}
	}

	/**
	 * Collects the record values of the whole subtree in key order through fillRecords; the list
	 * is trimmed when the tree's first dirty flag is set.
	 */
	protected final IntList getRecords() throws SQLException {

		IntList records = new IntList();
		fillRecords(records);
		if (tree.dirtyFlags[0]) {
			records.trim();
		}
		return records;
	}

	/**
	 * Flushes the tree header, then this page: the whole block when both dirty flags are set,
	 * otherwise just the dirty part. Returns true when this page wrote anything, else whatever
	 * flushHeader returned.
	 */
	public boolean flush() throws SQLException {

		boolean result = tree.flushHeader();

		if (dataDirty && keysDirty) {
			tree.getTableFile().writeBlock(pageId, header, data);

			dataDirty = false;
			keysDirty = false;

		} else if (dataDirty) {
			tree.getTableFile().writeBytes(pageId, header);

			dataDirty = false;

		} else if (keysDirty) {
			// The data part starts header.length bytes into the page, so it can be written without
			// the header.
			tree.getTableFile().writeBytes(pageId + header.length, data);

			keysDirty = false;
		} else {
			return result;
		}
		result = true;
		return result;
	}

	/**
	 * Finds the byte offset in parent.data of the entry that points at this page. The remembered
	 * childOffset is checked first; otherwise each parent entry's child id is compared with this
	 * pageId. A missing parent or a missing entry throws with a request to reindex.
	 */
	private final int findOffsetInParent() throws SQLException {

		if (parent == null) {
			throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
					.append(tree.indexExpression).append(": ").append("Failed to find his parent node for a child index node at:")
					.append(pageId).toString(), 143360);
		}
		if (childOffset < parent.count && pageId == ByteCodec.readIntBE(parent.data,
				childOffset + tree.keyLength + POINTER_SIZE, parent.entrySize)) {
			return childOffset;
		}

		byte[] pageBytes = ByteCodec.intToBytes(pageId);
		childOffset = 0;
		for (int i = 0; i < parent.count; ++i) {

			if (ArrayUtils.compare(parent.data, childOffset + tree.keyLength + POINTER_SIZE, parent.entrySize,
					pageBytes) == 0) {
				return childOffset;
			}
			childOffset += tree.keyLength + POINTER_SIZE + parent.entrySize;
		}

		throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
				.append(tree.indexExpression).append(": ").append("Failed to find a child node at:").append(pageId)
				.append(" in his parent node.").toString(), 143360);
	}

	/**
	 * Opens the root of the tree from tree.rootPage; parent stays null and depth stays 0.
	 */
	public BTreeNode(IndexFile tree) throws SQLException {
		this.tree = tree;
		pageId = tree.rootPage;

		readHeader();
	}

	/**
	 * Reuses the cached node for pageId when it belongs to this parent. A cached node whose parent
	 * is another object for the same page is re-pointed at this parent; one under a different
	 * parent page is dropped, and the page is read again and cached.
	 */
	private static BTreeNode loadChild(BTreeNode parent, int pageId, int childOffset) throws SQLException {

		BTreeNode childNode = parent.tree.loadNode(pageId);
		if (childNode != null && childNode.parent != parent) {
			if (childNode.parent.pageId == parent.pageId) {
				childNode.parent = parent;
			} else {
				childNode = null;
			}
		}
		if (childNode == null) {
			childNode = new BTreeNode(parent, pageId, childOffset);
			parent.tree.cacheNode(childNode);
		}
		return childNode;
	}

	/**
	 * Reads a child page; depth grows by one per level.
	 */
	private BTreeNode(BTreeNode parent, int pageId, int childOffset) throws SQLException {

		this.parent = parent;
		this.tree = parent.tree;
		this.pageId = pageId;
		this.depth = parent.depth + 1;
		if (depth > MAX_DEPTH) {
			throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
					.append(tree.indexExpression).append(": ")
					.append("Found some recursive information at:").append(parent.pageId).toString(),
					143360);
		}

		this.childOffset = childOffset;

		readHeader();
	}

	/**
	 * The first two bytes give the flags, whose bit 2 picks a 24-byte header with 2024 data bytes
	 * or a 12-byte header with 2036; then the whole block is read. Leaves also load the field
	 * widths and build the masks.
	 */
	private void readHeader() throws SQLException {
		byte pageSize[] = new byte[2];
		tree.getTableFile().readBytes(pageId, pageSize);
		flags = ByteCodec.readInt(pageSize, 0, 2);

		boolean extend = (flags & 2) != 0;

		if (extend) {
			header = new byte[24];
			data = new byte[2024];
		} else {
			header = new byte[12];
			data = new byte[2036];
		}
		tree.getTableFile().readBlock(pageId, header, data);

		count = ByteCodec.readInt(header, 2, 2);
		prevPageId = ByteCodec.readInt(header, 4, 4);
		nextPageId = ByteCodec.readInt(header, 8, 4);

		if (extend) {
			freeSpace = ByteCodec.readInt(header, 12, 2);
			valueMask = ByteCodec.readInt(header, 14, 4);

			// Example with the header initHeader writes for keyLength 10 and entry size 3: mask
			// bits 15, keyBits 16, valueBits and padBits 4, giving startByte 2, startBit 0,
			// startMask {0x0F}, endByte 2, endBit 4, endMask {0xF0}.
			int startMaskBits = ByteCodec.toUnsigned(header[18]);
			int endMaskBits = ByteCodec.toUnsigned(header[19]);
			keyBits = ByteCodec.toUnsigned(header[20]);
			valueBits = ByteCodec.toUnsigned(header[21]);
			padBits = ByteCodec.toUnsigned(header[22]);
			entrySize = ByteCodec.toUnsigned(header[23]);

			startByte = keyBits / 8;
			startBit = keyBits % 8;

			// A field that starts at startBit and runs past bit 7 needs a second mask byte,
			// holding the mask shifted down by 8 - startBit.
			if (startBit + valueBits > 8) {
				startMask = new byte[2];
			} else {
				startMask = new byte[1];
			}
			startMask[0] = (byte) (startMaskBits << startBit);
			if (startMask.length == 2) {
				startMask[1] = (byte) (startMaskBits >>> 8 - startBit);
			}

			endByte = (keyBits + valueBits) / 8;
			endBit = (keyBits + valueBits) % 8;

			if (endBit + padBits > 8) {
				endMask = new byte[2];
			} else {
				endMask = new byte[1];
			}
			endMask[0] = (byte) (endMaskBits << endBit);
			if (endMask.length == 2) {
				endMask[1] = (byte) (endMaskBits >>> 8 - endBit);
			}
		}

	}

	/**
	 * Takes fills.length bytes from data at offset, masks each one, joins them with the
	 * higher-indexed byte as more significant, then shifts right by bitCount, the field's start
	 * bit. Example: endMask {0xF0} on byte 0x35 gives 0x30, then 3.
	 */
	private static final int readBits(byte fills[], byte[] data, int offset, int bitCount) {

		int ret = 0;
		for (int i = fills.length - 1; i >= 0; i--) {

			ret = ret << 8 | fills[i] & data[offset + i] & 0xff;
		}

		ret >>>= bitCount;
		return ret;
	}

	/**
	 * Leaves read each value from the first sz bytes, the bytes covering keyBits capped at 4, and
	 * mask it; zero or negative values are skipped. Inner nodes recurse into each child in entry
	 * order.
	 */
	protected final void fillRecords(IntList records) throws SQLException {

		int pos = 0;

		if ((flags & 2) != 0) {
			// Example: keyBits 16 gives sz 2; keyBits 12 also gives 2, whose second byte also
			// holds offset bits that valueMask removes.
			int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
			if (sz > 4) {
				sz = 4;
			}
			for (int i = 0; i < count; ++i) {
				int val = ByteCodec.readInt(data, pos, sz) & valueMask;

				if (val > 0) {
					records.add(val);
				}
				pos += entrySize;
			}
		} else {
			for (int i = 0; i < count; ++i) {

				BTreeNode childNode = loadChild(this,
						ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

				childNode.fillRecords(records);
				pos += tree.keyLength + POINTER_SIZE + entrySize;
			}
		}

	}

	/**
	 * Returns every key of the subtree in order, each turned into a value by ByteArrays.toValue.
	 */
	protected ColumnList getEntries() throws SQLException {
		ObjectArrayList entrys = new ObjectArrayList();
		fillEntries(entrys);
		return entrys;
	}

	private final void fillEntries(ColumnList entries) throws SQLException {
		int pos = 0;

		if ((flags & 2) != 0) {
			byte[] buffer = new byte[tree.keyLength];
			// buffer keeps the previous key, so its first curStartOffset bytes are already right;
			// each body is taken from just below the previous one and the rest is padded with
			// nullFillByte. Example with keyLength 6 and fill 0: after "ABCD00", an entry with
			// start 2, end 2 and body "XY" decodes to "ABXY00".
			pos = -entrySize;
			int dataPos = data.length;
			int startOffset;
			int endOffset;
			int bodyLen = (startOffset = endOffset = 0);

			int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
			if (sz > 4) {
				sz = 4;
			}
			for (int i = 0; i < count; ++i) {
				pos += entrySize;

				int curStartOffset = readBits(startMask, data, pos + startByte, startBit);

				int curEndOffset = readBits(endMask, data, pos + endByte, endBit);

				bodyLen = tree.keyLength - curStartOffset - curEndOffset;
				// A negative body length means the stored offsets exceed the key length, and the
				// page is reported as corrupted.
				if (bodyLen < 0) {
					throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(tree.indexExpression).append(": ").append("Found some corrupted information at:").append(pageId).toString(), 143360);
				}
				dataPos -= bodyLen;
				for (int l = 0; l < bodyLen; ++l) {
					buffer[curStartOffset + l] = data[dataPos + l];
				}
				for (int b = curStartOffset + bodyLen; b < buffer.length; ++b) {
					buffer[b] = tree.nullFillByte;
				}
				entries.add(ByteArrays.toValue(buffer));
			}
		} else {
			for (int i = 0; i < count; ++i) {

				BTreeNode childNode = loadChild(this,
						ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

				childNode.fillEntries(entries);
				pos += tree.keyLength + POINTER_SIZE + entrySize;
			}
		}
	}

	/**
	 * Leaves decode each key and test it against the even slots: bit 2 ends this leaf, bit 1
	 * visits a positive value. Inner nodes test each separator against the odd slots: bit 4 skips
	 * the child, otherwise the child is scanned and bit 2 stops after it.
	 */
	public void scan(KeyVisitor visitor, Expression filter, byte[][] keys) throws SQLException {

		int pos = 0;

		if ((flags & 2) != 0) {
			byte[] buffer = new byte[tree.keyLength];
			pos = -entrySize;
			int dataPos = data.length;
			int startOffset;
			int endOffset;
			int bodyLen = (startOffset = endOffset = 0);

			int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
			if (sz > 4) {
				sz = 4;
			}
			for (int i = 0; i < count; ++i) {
				pos += entrySize;

				int curStartOffset = readBits(startMask, data, pos + startByte, startBit);

				int curEndOffset = readBits(endMask, data, pos + endByte, endBit);

				bodyLen = tree.keyLength - curStartOffset - curEndOffset;
				dataPos -= bodyLen;
				for (int l = 0; l < bodyLen; ++l) {
					buffer[curStartOffset + l] = data[dataPos + l];
				}
				for (int b = curStartOffset + bodyLen; b < buffer.length; ++b) {
					buffer[b] = tree.nullFillByte;
				}

				int found = search(tree, buffer, 0, tree.keyLength, keys, SEARCH_EQUAL, filter);

				if ((found & 2) != 0) {
					return;
				}
				if ((found & 1) != 0) {
					int val = ByteCodec.readInt(data, pos, sz) & valueMask;

					if (val > 0) {
						visitor.visit(val);
					}
				}
			}
		} else {
			int seekStart = 0;
			int seekEnd = count;
			int entryLength = tree.keyLength + POINTER_SIZE + entrySize;

			// For op 37 a binary search over the fixed-size entries skips the children whose
			// separators lie below keys[1].
			if (filter.op == 37) {
				seekStart = ArrayUtils.binarySearch(data, 0, count, entryLength, keys[1]);

				if (seekStart < 0) {
					seekStart = -1 - seekStart;
				}
				// Unless keyMode is 1, a full-length keys[1] can only lie under that one child, so
				// only that child is scanned.
				if (tree.keyMode != 1 && seekStart < count && tree.keyLength == keys[1].length) {
					seekEnd = seekStart + 1;
				}
				pos = seekStart * entryLength;
			}

			for (int i = seekStart; i < seekEnd; ++i) {

				int found = search(tree, data, pos, tree.keyLength, keys, SEARCH_LOWER, filter);

				if ((found & 4) == 0) {

					BTreeNode childNode = loadChild(this,
							ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

					childNode.scan(visitor, filter, keys);

					if ((found & 2) != 0) {
						break;
					}
				}
				pos += entryLength;
			}
		}

	}

	/**
	 * Returns the record value stored with keys[0] in the subtree, or 0 when absent. Leaves decode
	 * keys in order and stop at the first greater one; inner nodes start at the binary-search
	 * position of keys[1], skip smaller separators, descend, and stop after the first greater
	 * separator whose child gave no value.
	 */
	public int findValue(byte[][] keys) throws SQLException {

		int pos = 0;

		if ((flags & 2) != 0) {
			byte[] buffer = new byte[tree.keyLength];
			pos = -entrySize;
			int dataPos = data.length;
			int startOffset;
			int endOffset;
			int bodyLen = (startOffset = endOffset = 0);

			int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
			if (sz > 4) {
				sz = 4;
			}
			for (int i = 0; i < count; ++i) {
				pos += entrySize;

				int curStartOffset = readBits(startMask, data, pos + startByte, startBit);

				int curEndOffset = readBits(endMask, data, pos + endByte, endBit);
				bodyLen = tree.keyLength - curStartOffset - curEndOffset;
				dataPos -= bodyLen;

				for (int l = 0; l < bodyLen; ++l) {

					buffer[curStartOffset + l] = data[dataPos + l];
				}
				for (int b = curStartOffset + bodyLen; b < buffer.length; ++b) {

					buffer[b] = tree.nullFillByte;
				}

				int cmp = ArrayUtils.compare(buffer, 0, tree.keyLength, keys[0]);

				if (cmp > 0) {
					break;
				}
				if (cmp == 0) {
					return ByteCodec.readInt(data, pos, sz) & valueMask;
				}
			}
		} else {
			int entryLength = tree.keyLength + POINTER_SIZE + entrySize;
			int seekEnd = count;

			// Unless keyMode is 1 only the child found here is tried; otherwise later children
			// with an equal separator are tried too.
			int seekStart = ArrayUtils.binarySearch(data, 0, count, entryLength, keys[1]);

			if (seekStart < 0) {
				seekStart = -1 - seekStart;
			}
			if (tree.keyMode != 1 && seekStart < count) {
				seekEnd = seekStart + 1;
			}
			pos = seekStart * entryLength;
			for (int i = seekStart; i < seekEnd; ++i) {

				int cmp = ArrayUtils.compare(data, pos, tree.keyLength, keys[1]);

				if (cmp < 0) {
					pos += entryLength;
					continue;
				}

				BTreeNode childNode = loadChild(this,
						ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

				int value = childNode.findValue(keys);
				if (value > 0) {
					return value;
				}
				if (cmp > 0) {
					break;
				}
				pos += entryLength;
			}
		}

		return 0;
	}

	/**
	 * Example: "ABCD" and "ABXD" with len 4 give 2.
	 */
	private static final int commonPrefixLength(byte[] key1, byte[] key2, int len) {

		int i = 0;
		while (i < len && key1[i] == key2[i]) {
			++i;
		}
		return i;
	}

	/**
	 * Counts trailing bytes equal to fill; a key made only of fill bytes gives data.length.
	 */
	private static final int countTrailingBytes(byte[] data, byte fill) {

		int i = data.length - 1;
		while (i >= 0 && data[i] == fill) {
			--i;
		}
		return data.length - 1 - i;
	}

	/**
	 * Bits needed for val, 0 for zero or negative. Examples: 10 gives 4, 70000 gives 17.
	 */
	protected static final int bitLength(int val) {

		int len = 0;
		while (val > 0) {
			++len;
			val /= 2;
		}
		return len;
	}

	/**
	 * The lowest bits bits set; 4 gives 15.
	 */
	private static final int maskOfBits(int bits) {

		int mask = 0;
		for (int i = 0; i < bits; ++i) {
			mask <<= 1;
			++mask;
		}
		return mask;
	}

	/**
	 * Writes the 12-byte header both layouts share: flags and count as 2-byte fields, prev and
	 * next page as 4-byte fields.
	 */
	protected static final void writePageHeader(byte[] header, int flags, int count, int prevPageId, int nextPageId) {
		ByteCodec.writeInt(flags, header, 0, 2);
		ByteCodec.writeInt(count, header, 2, 2);
		ByteCodec.writeInt(prevPageId, header, 4, 4);
		ByteCodec.writeInt(nextPageId, header, 8, 4);
	}

	/**
	 * Builds a leaf header: keyBytes is the bit width of each offset field and offset the entry
	 * size in bytes, so the value gets offset * 8 - 2 * keyBytes bits. Example: keyBytes 4 and
	 * offset 3 give 16 value bits, value mask 0xFFFF and both offset masks 15.
	 */
	protected static final void initHeader(byte[] header, int flags, int count, int freeSpace, int prevPageId,
			int nextPageId, int keyBytes, int offset) {

		writePageHeader(header, flags, count, prevPageId, nextPageId);

		ByteCodec.writeInt(freeSpace, header, 12, 2);

		header[20] = (byte) (offset * 8 - keyBytes * 2);
		header[21] = (byte) keyBytes;

		header[22] = header[21];
		header[23] = (byte) offset;

		ByteCodec.writeInt(-1 >>> (header[20] >= 32 ? 0 : 32 - header[20]), header, 14, 4);

		header[18] = (byte) maskOfBits(keyBytes);

		header[19] = header[18];
	}

	/**
	 * Writes the value low byte first, zeroes the entry up to entrySize, then ORs in the start and
	 * end offsets. The value must fit its value bits, or its high bytes would share bits with the
	 * offsets; insertAt widens the entries and bulkLoad picks a wider layout before calling.
	 */
	private static void writeBitFields(byte[] data, int pos, int pageId, int startOffset, int endOffset, int entrySize,
			byte startMask[], int startByte, int startBit, byte endMask[], int endByte, int endBit) {

		int i = 0;
		while (pageId > 0) {
			data[pos + i] = (byte) (pageId & 255);
			pageId >>>= 8;
			++i;
		}
		while (i < entrySize) {
			data[pos + i] = 0;
			++i;
		}

		data[pos + startByte] |= (startOffset << startBit & 255);
		if (startMask.length == 2) {
			data[pos + startByte + 1] |= startOffset >>> 8 - startBit;
		}

		data[pos + endByte] |= (endOffset << endBit & 255);
		if (endMask.length == 2) {
			data[pos + endByte + 1] |= endOffset >>> 8 - endBit;
		}

	}

	/**
	 * The start byte keeps only its value bits, every later byte of the entry is cleared, and the
	 * new offsets are ORed in.
	 */
	private void writeEntryBits(byte[] target, int pos, int startOffset, int endOffset) {
		target[pos + startByte] &= (255 ^ startMask[0]);
		for (int i = startByte + 1; i < entrySize; ++i) {
			target[pos + i] = 0;
		}
		target[pos + startByte] |= (startOffset << startBit & 255);
		if (startMask.length == 2) {

			target[pos + startByte + 1] |= startOffset >>> 8 - startBit;
		}

		target[pos + endByte] |= (endOffset << endBit & 255);
		if (endMask.length == 2) {

			target[pos + endByte + 1] |= endOffset >>> 8 - endBit;
		}
	}

	/**
	 * Widens every leaf entry by dValue value bytes, working from the last entry down so the
	 * larger copies never overwrite entries not yet moved. The new bytes are zero high value
	 * bytes, the offset fields move up, and freeSpace, keyBits, valueMask, entrySize and the masks
	 * are updated; count * dValue free bytes are needed. Example: entrySize 3, keyBits 16, dValue
	 * 1 give entrySize 4, keyBits 24, mask 0xFFFFFF.
	 */
	private void expandEntries(int dValue) {

		int pos1 = (entrySize + dValue) * count - 1;
		int pos2;
		if (startBit == 0) {
			pos2 = (count - 1) * entrySize;
			while (pos2 >= 0) {
				int i = entrySize - 1;
				while (i >= startByte) {
					data[pos1--] = data[pos2 + i];
					--i;
				}
				int l = 0;
				while (l < dValue) {
					data[pos1--] = 0;
					++l;
				}
				int l2 = startByte - 1;
				while (l2 >= 0) {
					data[pos1--] = data[pos2 + l2];
					--l2;
				}
				pos2 -= entrySize;
			}
		} else {

			// When the value ends inside a byte, that byte is split: its low startBit value bits
			// stay in place, its offset bits move dValue bytes up, and dValue - 1 zero bytes go
			// between.
			byte saveMask = (byte) ((1 << startBit) - 1);
			byte restMask = (byte) (~saveMask);
			pos2 = (count - 1) * entrySize;
			while (pos2 >= 0) {
				int i = entrySize - 1;
				while (i > startByte) {
					data[pos1--] = data[pos2 + i];
					--i;
				}
				data[pos1--] = (byte) (data[pos2 + startByte] & restMask);

				int l = 0;
				while (l < dValue - 1) {
					data[pos1--] = 0;
					++l;
				}
				data[pos1--] = (byte) (data[pos2 + startByte] & saveMask);

				int l2 = startByte - 1;
				while (l2 >= 0) {
					data[pos1--] = data[pos2 + l2];
					--l2;
				}
				pos2 -= entrySize;
			}
		}

		// The offset fields keep their widths and only change position, so the masks are rebuilt
		// from header bytes 18 and 19.
		freeSpace -= count * dValue;
		ByteCodec.writeInt(freeSpace, header, 12, 2);
		keyBits = (short) (keyBits + dValue * 8);
		header[20] = (byte) keyBits;
		valueMask = -1 >>> (keyBits >= 32 ? 0 : 32 - keyBits);
		ByteCodec.writeInt(valueMask, header, 14, 4);
		entrySize += dValue;
		header[23] = (byte) entrySize;

		int startMaskBits = ByteCodec.toUnsigned(header[18]);
		int endMaskBits = ByteCodec.toUnsigned(header[19]);

		startByte = keyBits / 8;
		startBit = keyBits % 8;
		if (startBit + valueBits > 8) {
			startMask = new byte[2];
		} else {
			startMask = new byte[1];
		}

		startMask[0] = (byte) (startMaskBits << startBit);
		if (startMask.length == 2) {
			startMask[1] = (byte) (startMaskBits >>> 8 - startBit);
		}
		endByte = (keyBits + valueBits) / 8;
		endBit = (keyBits + valueBits) % 8;
		if (endBit + padBits > 8) {
			endMask = new byte[2];
		} else {
			endMask = new byte[1];
		}

		endMask[0] = (byte) (endMaskBits << endBit);
		if (endMask.length == 2) {
			endMask[1] = (byte) (endMaskBits >>> 8 - endBit);
		}
	}

	/**
	 * Marks the decoded-key cache empty so the next buildWorkBuffer call restarts from entry 0.
	 */
	private void invalidateCache() {
		cachedIndex = 88888;
	}

	/**
	 * Returns where the body of entry index - 1 starts; the bodies of the entries before it fill
	 * the space from there to the end of data.
	 */
	private int getWorkLength(int index) {
		if (cachedIndex != index) {
			buildWorkBuffer(index);
		}
		return workLength;
	}

	/**
	 * Decodes until the first index entries are done and returns a copy of entry index - 1. Moving
	 * forward continues from the cached position; moving back restarts from entry 0, since with
	 * prefix compression no entry decodes alone. Example: after index 5, index 6 decodes one more
	 * entry, while index 3 decodes three from the start.
	 */
	private byte[] buildWorkBuffer(int index) {

		if (cachedIndex != index) {
			int count2;
			if (index < cachedIndex) {
				count2 = index;
				workPos = -entrySize;
				workLength = data.length;
				if (workBuffer == null) {
					workBuffer = new byte[tree.keyLength];
				}
			} else {
				count2 = index - cachedIndex;
				workPos = (cachedIndex - 1) * entrySize;
			}

			int i = 0;
			while (i < count2) {
				workPos += entrySize;

				int curStartOffset = readBits(startMask, data, workPos + startByte, startBit);
				int curEndOffset = readBits(endMask, data, workPos + endByte, endBit);

				int bodyLen = tree.keyLength - curStartOffset - curEndOffset;
				workLength -= bodyLen;
				int j = 0;
				while (j < bodyLen) {
					workBuffer[curStartOffset + j] = (byte) data[workLength + j];
					++j;
				}
				for (int k = curStartOffset + bodyLen; k < workBuffer.length; ++k) {
					workBuffer[k] = tree.nullFillByte;
				}
				++i;
			}
			cachedIndex = index;
		}
		// The copy lets callers keep a key while later calls overwrite workBuffer.
		byte copy[] = new byte[workBuffer.length];
		int k = 0;
		while (k < workBuffer.length) {
			copy[k] = workBuffer[k];
			++k;
		}

		return copy;
	}

	/**
	 * Returns the record value of entry index - 1, read with the same sz and valueMask as the
	 * other leaf readers.
	 */
	private int getCachedValue(int index) {
		if (cachedIndex != index) {
			buildWorkBuffer(index);
		}
		int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
		if (sz > 4) {
			sz = 4;
		}
		return ByteCodec.readInt(data, workPos, sz) & valueMask;
	}

	/**
	 * Walks the entries while FilterCondition.seekAscending with mode 34 (keyMode not 1) or 32
	 * places them before the new key, keeping in startFills the last key passed, for prefix
	 * compression. Unless keyMode is 1 an equal key throws. The position and the decoded state of
	 * the following entry go to insertAt.
	 */
	private boolean insertUnique(byte[][] keys, int value) throws SQLException {

		// A key longer than keyLength cannot be stored in this layout and is refused.
		if (keys[0].length > tree.keyLength) {
			throw SQLState.SQLException(new StringBuffer().append("An unknown error when insert: keyLength is ")
					.append(tree.keyLength).append(" but the value length is ").append(keys[0].length).toString(),
					139264);
		}
		int mode = tree.keyMode != 1 ? 34 : 32;

		byte startFills[] = new byte[tree.keyLength];
		int prevOffset = 0;
		byte[] curBuf = new byte[tree.keyLength];
		int pos = -entrySize;
		int dataPos = data.length;
		int bodyLen = 0;
		int curStartOffset = 0;
		int curEndOffset = 0;

		int i = 0;

		// Find the proper place to insert.
		while (i < count) {
			pos += entrySize;

			curStartOffset = readBits(startMask, data, pos + startByte, startBit);

			curEndOffset = readBits(endMask, data, pos + endByte, endBit);

			bodyLen = tree.keyLength - curStartOffset - curEndOffset;
			if (bodyLen < 0) {
				throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
						.append(tree.indexExpression).append(": ").append("Found some corrupted information at:")
						.append(pageId).toString(), 143360);
			}

			dataPos -= bodyLen;
			int l = 0;
			while (l < bodyLen) {
				curBuf[curStartOffset + l] = (byte) data[dataPos + l];
				++l;
			}
			int j = curStartOffset + bodyLen;
			while (j < curBuf.length) {
				curBuf[j] = tree.nullFillByte;
				++j;
			}
			int comp = ByteArrays.compareKeys(curBuf, keys[0]);

			if ((FilterCondition.seekAscending(comp, mode) & 1) == 0) {
				// Rebuild the full previous key for prefix compression.
				int k = 0;
				while (k < bodyLen) {
					startFills[curStartOffset + k] = (byte) curBuf[curStartOffset + k];
					++k;
				}
				int k2 = 0;
				while (k2 < curEndOffset - prevOffset) {
					startFills[curStartOffset + bodyLen + k2] = tree.nullFillByte;
					++k2;
				}
				prevOffset = curEndOffset;
				++i;
				continue;
			}

			// Integer.MAX_VALUE and Integer.MIN_VALUE results count as equal here.
			if (tree.keyMode != 1
					&& (comp == 0 || comp == Integer.MAX_VALUE || comp == Integer.MIN_VALUE)) {
				throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ")
						.append(value).toString(), 143360);
			}
			break;
		}

		// Past the last entry, pos moves to the free slot and an empty following entry is passed
		// on.
		if (i == count) {

			pos += entrySize;
			bodyLen = 0;
			curStartOffset = 0;
			curEndOffset = 0;
		}

		insertAt(i, keys, value, startFills, curBuf, dataPos, pos, bodyLen, curStartOffset, curEndOffset);

		dataDirty = true;
		keysDirty = true;
		return true;
	}

	/**
	 * The new key stores only the bytes after its prefix shared with the previous key (startFills)
	 * and before its trailing fill bytes, and the following entry is shortened to match. When the
	 * bytes needed exceed freeSpace, the leaf splits in two, the parent or a new root gets the
	 * separators, and the insert runs again on this node.
	 */
	private void insertAt(int index, byte[][] keys, int value, byte startFills[], byte[] curBuf, int dataOffset,
			int pos, int bodyLen, int curStartOffset, int curEndOffset) throws SQLException {

		// Prefix compression and suffix compression.
		int fillBytes = countTrailingBytes(keys[0], tree.nullFillByte);
		int commonBytes;
		if (index == 0) {
			commonBytes = 0;
		} else {
			commonBytes = commonPrefixLength(startFills, keys[0], keys[0].length - fillBytes);
		}
		// Example with keyLength 8 and fill 0: previous key "ABCD0000" and new key "ABEF0000" give
		// commonBytes 2, fillBytes 4 and bodyLen1 2, storing "EF".
		int bodyLen1 = keys[0].length - commonBytes - fillBytes;
		if (bodyLen1 < 0) {
			throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
					.append(tree.indexExpression).append(": ")
					.append("Found some corrupted information at:").append(pageId).toString(),
					143360);
		}

		// fits is the byte cost: one entry plus the body, and for each byte the value field must
		// grow, one more byte per entry, the new one included. Example: keyBits 16 and value 70000
		// (17 bits) give keyBytes 1, and fits grows by count + 1.
		int fits = entrySize + bodyLen1;
		int bits = bitLength(value);
		int keyBytes = 0;

		while (bits > keyBits) {
			bits -= 8;
			++keyBytes;
			fits += count + 1;
		}

		int commonInserted = 0;
		if (index < count) {

			// commonInserted is how many more leading bytes the following entry shares with the
			// new key than with its old predecessor; they leave its body. Example: following
			// "ABEG" with start 2 and new key "ABEF" give commonInserted 1, body "G".
			int commonOld = commonPrefixLength(keys[0], curBuf, curBuf.length - curEndOffset);
			commonInserted = commonOld - curStartOffset;

			if (commonInserted != 0) {

				curStartOffset += commonInserted;
				bodyLen -= commonInserted;
				fits -= commonInserted;
			}
		}

		// Insert and move data if there are empty space in this b-node.
		if (freeSpace >= fits) {

			if (keyBytes > 0) {
				expandEntries(keyBytes);
				// expandEntries already took count * keyBytes from freeSpace and moved earlier
				// entries, so pos and fits are adjusted to the wider layout.
				pos += index * keyBytes;
				fits -= count * keyBytes;
			}
			if (index < count) {

				if (commonInserted != 0) {
					writeEntryBits(data, pos, curStartOffset, curEndOffset);
				}
				// Moves entries index..count-1 up one slot so the new entry fits at pos.
				ArrayShift.move(data, pos, pos + entrySize, count * entrySize - pos);

				// Bodies from the lowest one up to the following entry's body move down by
				// bodyLen1 - commonInserted; the following body is rewritten at the bottom of the
				// gap and the new body above it, right under the previous entry's body.
				int bodyStart = freeSpace + count * entrySize;
				ArrayShift.move(data, bodyStart, bodyStart + commonInserted - bodyLen1, dataOffset - bodyStart);

				ArrayUtils.copy(curBuf, curStartOffset, data, dataOffset + commonInserted - bodyLen1, bodyLen);
			}

			writeBitFields(data, pos, value, commonBytes, fillBytes, entrySize, startMask, startByte, startBit, endMask,
					endByte, endBit);

			ArrayUtils.copy(keys[0], commonBytes, data, dataOffset + commonInserted - bodyLen1 + bodyLen,
					bodyLen1);

			++count;
			ByteCodec.writeInt(count, header, 2, 2);

			freeSpace -= fits;
			ByteCodec.writeInt(freeSpace, header, 12, 2);
		} else {
			// An insert at the front splits after entry 1 and one at the end before the last
			// entry; otherwise the split depends on which third of the page the insert falls in.
			// Example with count 30: index 25 gives 20, index 12 gives 15, index 5 gives 10.
			int maxIndex;
			int repart = index;
			if (repart == 0) {
				maxIndex = repart + 1;
			} else if (repart == count) {
				maxIndex = repart - 1;
			} else if (repart > count * 2 / 3) {
				maxIndex = count * 2 / 3;
			} else if (repart > count / 3) {
				maxIndex = count / 2;
			} else {
				maxIndex = count / 3;
			}
			int lowerCount = maxIndex;
			int upperCount = count - maxIndex;
			// lower means the new key belongs among the first lowerCount entries.
			boolean lower = index < maxIndex;

			byte tmpData[] = new byte[data.length];

			// Reads the last key, value and body start of the lower half (entry lowerCount - 1),
			// the first key and body start of the upper half (entry lowerCount), and the page's
			// last key and value, before the cache is cleared.
			byte scanBody[] = buildWorkBuffer(lowerCount);

			int scanValue = getCachedValue(lowerCount);

			int scanOffset = getWorkLength(lowerCount);

			byte scanBody1[] = buildWorkBuffer(lowerCount + 1);

			int scanOffset1 = getWorkLength(lowerCount + 1);
			int fillBytes1 = countTrailingBytes(scanBody1, tree.nullFillByte);

			byte lowerBodyStart[] = buildWorkBuffer(count);

			int lowerOffset = getWorkLength(count);

			int lowerValue = getCachedValue(count);

			invalidateCache();

			// In tmpData the upper half's first key is stored in full without a prefix, while the
			// later entries keep their offsets and bodies, since those still refer to keys inside
			// the half.
			int bodyLen1_extended = scanBody1.length - fillBytes1;
			ArrayUtils.copy(scanBody1, 0, tmpData, tmpData.length - bodyLen1_extended, bodyLen1_extended);
			ArrayUtils.copy(data, lowerCount * entrySize, tmpData, 0, upperCount * entrySize);
			writeEntryBits(tmpData, 0, 0, fillBytes1);
			ArrayUtils.copy(data, lowerOffset, tmpData,
					tmpData.length - bodyLen1_extended - (scanOffset1 - lowerOffset), scanOffset1 - lowerOffset);

			// upperAvailable is what remains after the copied entries and bodies; the lower half
			// keeps data as is, its free space running from its entries to the body of entry
			// lowerCount - 1.
			int upperAvailable = tmpData.length - upperCount * entrySize - bodyLen1_extended
					- (scanOffset1 - lowerOffset);
			int lowerAvailable = scanOffset - lowerCount * entrySize;

			// A root split moves both halves to new pages so the root page can become the new
			// inner root; otherwise this page keeps its id and gets one new sibling.
			int pageId2 = tree.allocateRootBlock();
			int pageId1;
			if (parent == null) {
				pageId1 = tree.allocateRootBlock();
			} else {
				pageId1 = pageId;
				tree.removeCachedNode(pageId);
			}

			// Neither half is the root any more.
			boolean b0isRoot = (flags & 1) != 0;
			if (b0isRoot) {

				flags &= 65534;
				ByteCodec.writeInt(flags, header, 0, 2);
			}

			// The half without the new key is written to pageId2 and this node keeps the other
			// half in memory; the sibling chain is patched so the new page sits next to this one.
			if (lower) {

				linkPage(nextPageId, pageId2, true);

				ByteCodec.writeInt(upperCount, header, 2, 2);
				ByteCodec.writeInt(pageId1, header, 4, 4);
				ByteCodec.writeInt(upperAvailable, header, 12, 2);

				tree.getTableFile().writeBlock(pageId2, header, tmpData);

				count = lowerCount;
				ByteCodec.writeInt(count, header, 2, 2);
				ByteCodec.writeInt(prevPageId, header, 4, 4);
				nextPageId = pageId2;
				ByteCodec.writeInt(nextPageId, header, 8, 4);

				freeSpace = lowerAvailable;
				ByteCodec.writeInt(freeSpace, header, 12, 2);
			} else {

				linkPage(prevPageId, pageId2, false);

				ByteCodec.writeInt(lowerCount, header, 2, 2);
				ByteCodec.writeInt(pageId1, header, 8, 4);
				ByteCodec.writeInt(lowerAvailable, header, 12, 2);
				tree.getTableFile().writeBlock(pageId2, header, data);

				count = upperCount;
				ByteCodec.writeInt(count, header, 2, 2);
				prevPageId = pageId2;
				ByteCodec.writeInt(prevPageId, header, 4, 4);
				ByteCodec.writeInt(nextPageId, header, 8, 4);

				freeSpace = upperAvailable;
				ByteCodec.writeInt(freeSpace, header, 12, 2);
				data = tmpData;
			}

			// For a root split the new key goes into the kept half, which is written to pageId1,
			// and this node becomes an inner root with one entry per half, using the new key as
			// separator when it sits at the split point or past the end.
			if (parent == null) {

				insertUnique(keys, value);
				tree.getTableFile().writeBlock(pageId1, header, data);

				// After the swap pageId1 holds the lower half and pageId2 the upper one, so the
				// root entries stay in key order.
				if (!lower) {
					int tmp = pageId2;
					pageId2 = pageId1;
					pageId1 = tmp;
				}
				if (index == lowerCount) {
					scanBody = keys[1];

					scanValue = value;
				} else if (index == lowerCount + upperCount) {
					lowerBodyStart = keys[1];

					lowerValue = value;
				}
				initRootNode(this, scanBody, 0, scanValue, pageId1, lowerBodyStart, 0, lowerValue, pageId2);

			} else {

				// With a parent, this page's parent entry and a new entry for pageId2 get the
				// halves' last keys, which may split the parent; only then is the insert retried
				// on this node, which may split again.
				int nOffset = findOffsetInParent();
				if (lower) {
					if (index == lowerCount) {
						scanBody = keys[1];

						scanValue = value;
					}
					// In the lower case this page keeps the lower half, so its entry takes the
					// lower half's last key, and the new page follows with the old last key of the
					// page.
					ArrayUtils.copyInto(scanBody, parent.data, nOffset, tree.keyLength);
					ByteCodec.writeIntBE(scanValue, parent.data, nOffset + tree.keyLength, POINTER_SIZE);
					parent.insertEntry(nOffset + tree.keyLength + POINTER_SIZE + parent.entrySize, lowerBodyStart,
							lowerValue, pageId2);
				} else {
					// Otherwise pageId2 holds the lower half, and its entry goes in front of this
					// page's entry.
					parent.insertEntry(nOffset, scanBody, scanValue, pageId2);
				}

				parent.flush();

				insertUnique(keys, value);
			}
		}
	}

	/**
	 * Inserts an inner entry of key, value and child page nodeId at byte pos. When the page is
	 * full, the entries plus the new one are split between this page and a new one as insertAt
	 * does, and the parent gets the last entry of each half, or a new root is built.
	 */
	private void insertEntry(int pos, byte[] key, int value, int nodeId) throws SQLException {

		int entryLength = tree.keyLength + POINTER_SIZE + entrySize;

		// Example with keyLength 8: an entry is 16 bytes, so 2036 / 16 = 127 entries fit.
		if (data.length / entryLength > count) {

			ArrayShift.move(data, pos, pos + entryLength, count * entryLength - pos);
			ArrayUtils.copyInto(key, data, pos, tree.keyLength);
			ByteCodec.writeIntBE(value, data, pos + tree.keyLength, POINTER_SIZE);
			ByteCodec.writeIntBE(nodeId, data, pos + tree.keyLength + POINTER_SIZE, entrySize);
			++count;
			ByteCodec.writeInt(count, header, 2, 2);
		} else {

			byte tmpData[] = new byte[data.length];
			int index = pos / entryLength;
			int maxIndex = 0;
			if (index == 0) {
				maxIndex = index + 1;
			} else if (index == count + 1) {
				maxIndex = index - 1;
			} else if (index > count * 2 / 3) {
				maxIndex = count * 2 / 3;
			} else if (index > count / 3) {
				maxIndex = count / 2;
			} else {
				maxIndex = count / 3;
			}
			int lowerCount = maxIndex;
			// Both counts include the new entry: lowerCount entries stay here and upperCount go to
			// tmpData.
			int upperCount = count + 1 - maxIndex;

			// With the new entry in the lower half, the last lower entry is pushed into the upper
			// half, so the upper copy starts one entry earlier.
			if (pos < maxIndex * entryLength) {

				int upperStart = (maxIndex - 1) * entryLength;

				ArrayUtils.copy(data, upperStart, tmpData, 0, upperCount * entryLength);

				ArrayShift.move(data, pos, pos + entryLength, upperStart - pos);

				ArrayUtils.copyInto(key, data, pos, tree.keyLength);
				ByteCodec.writeIntBE(value, data, pos + tree.keyLength, POINTER_SIZE);
				ByteCodec.writeIntBE(nodeId, data, pos + tree.keyLength + POINTER_SIZE, entrySize);
			} else {

				// With the new entry in the upper half, it is placed in tmpData between the
				// entries copied from before and after pos.
				int upperStart = maxIndex * entryLength;

				ArrayUtils.copy(data, upperStart, tmpData, 0, pos - upperStart);

				ArrayUtils.copyInto(key, tmpData, pos - upperStart, tree.keyLength);
				ByteCodec.writeIntBE(value, tmpData, pos - upperStart + tree.keyLength, POINTER_SIZE);
				ByteCodec.writeIntBE(nodeId, tmpData, pos - upperStart + tree.keyLength + POINTER_SIZE, entrySize);

				ArrayUtils.copy(data, pos, tmpData, pos - upperStart + entryLength, count * entryLength - pos);
			}

			boolean b0isRoot = (flags & 1) != 0;
			if (b0isRoot) {

				flags &= 65534;
				ByteCodec.writeInt(flags, header, 0, 2);
			}

			int pageId2 = tree.allocateRootBlock();
			int pageId1;
			if (parent == null) {
				pageId1 = tree.allocateRootBlock();
			} else {
				pageId1 = pageId;
				tree.removeCachedNode(pageId);
			}
			// The header first serves the new page: upperCount entries, prev pointing at pageId1,
			// the old next kept.
			ByteCodec.writeInt(upperCount, header, 2, 2);
			ByteCodec.writeInt(pageId1, header, 4, 4);
			tree.getTableFile().writeBlock(pageId2, header, tmpData);

			linkPage(nextPageId, pageId2, true);

			count = lowerCount;
			ByteCodec.writeInt(count, header, 2, 2);
			ByteCodec.writeInt(prevPageId, header, 4, 4);
			nextPageId = pageId2;
			ByteCodec.writeInt(nextPageId, header, 8, 4);

			// The old previous sibling now links forward to pageId1, which differs from pageId
			// after a root split.
			linkPage(prevPageId, pageId1, false);

			// Root split: this half is written to pageId1 and the node becomes a root with the
			// last entry of each half, each carrying its value field along.
			if (parent == null) {
				tree.getTableFile().writeBlock(pageId1, header, data);

				pos = (lowerCount - 1) * entryLength;
				int id_top1 = ByteCodec.readIntBE(data, pos + tree.keyLength, POINTER_SIZE);

				pos = (upperCount - 1) * entryLength;
				int id_top2 = ByteCodec.readIntBE(tmpData, pos + tree.keyLength, POINTER_SIZE);

				initRootNode(this, data, (lowerCount - 1) * entryLength, id_top1, pageId1, tmpData,
						(upperCount - 1) * entryLength, id_top2, pageId2);
			} else {

				// This page's parent entry takes the lower half's last key and value, and an entry
				// for pageId2 with the upper half's last key goes right after it, which may split
				// the parent in turn.
				pos = (lowerCount - 1) * entryLength;
				int id_top1 = ByteCodec.readIntBE(data, pos + tree.keyLength, POINTER_SIZE);

				int nOffset = findOffsetInParent();

				ArrayUtils.copy(data, pos, parent.data, nOffset, tree.keyLength);
				ByteCodec.writeIntBE(id_top1, parent.data, nOffset + tree.keyLength, POINTER_SIZE);

				pos = (upperCount - 1) * entryLength;
				int id_top2 = ByteCodec.readIntBE(tmpData, pos + tree.keyLength, POINTER_SIZE);

				parent.insertEntry(nOffset + tree.keyLength + POINTER_SIZE + parent.entrySize,
						ArrayUtils.subArray(tmpData, pos, tree.keyLength), id_top2, pageId2);

				parent.flush();
			}
		}

		dataDirty = true;
		keysDirty = true;
	}

	/**
	 * Writes linkId into the prev field (byte 4) or next field (byte 8) of page nodeId directly in
	 * the file, and drops that page from the node cache so it is read again; for -1 it writes
	 * nothing and returns false.
	 */
	private boolean linkPage(int nodeId, int linkId, boolean prev) throws SQLException {

		if (nodeId == -1) {
			return false;
		}
		tree.getTableFile().writeInt(nodeId + (prev ? 4 : 8), linkId);

		tree.removeCachedNode(nodeId);
		return true;
	}

	/**
	 * Makes root an inner root with two entries of key, value and page id for the two halves of a
	 * split; a leaf root first gets inner-sized arrays with its leaf fields cleared. Flags become
	 * 1, prev and next -1.
	 */
	private static final void initRootNode(BTreeNode root, byte[] key1, int keyOff1, int value1, int page1,
			byte[] key2, int keyOff2, int value2, int page2) {
		if (root.header.length == 24) {
			// The root turns from a leaf into an inner node.
			root.header = new byte[12];
			root.data = new byte[2036];
			root.freeSpace = 0;
			root.valueMask = 0;
			root.keyBits = 0;
			root.valueBits = 0;
			root.padBits = 0;
			root.startByte = 0;
			root.startBit = 0;
			root.endByte = 0;
			root.endBit = 0;
			root.startMask = null;
			root.endMask = null;
			root.entrySize = 4;
		}
		root.flags = 1;
		ByteCodec.writeInt(root.flags, root.header, 0, 2);
		root.count = 2;
		ByteCodec.writeInt(root.count, root.header, 2, 2);
		root.prevPageId = -1;
		ByteCodec.writeInt(root.prevPageId, root.header, 4, 4);
		root.nextPageId = -1;
		ByteCodec.writeInt(root.nextPageId, root.header, 8, 4);

		int pos = 0;
		ArrayUtils.copy(key1, keyOff1, root.data, pos, root.tree.keyLength);
		pos += root.tree.keyLength;
		ByteCodec.writeIntBE(value1, root.data, pos, POINTER_SIZE);
		pos += POINTER_SIZE;
		ByteCodec.writeIntBE(page1, root.data, pos, root.entrySize);
		pos += root.entrySize;
		ArrayUtils.copy(key2, keyOff2, root.data, pos, root.tree.keyLength);
		pos += root.tree.keyLength;
		ByteCodec.writeIntBE(value2, root.data, pos, POINTER_SIZE);
		ByteCodec.writeIntBE(page2, root.data, pos + POINTER_SIZE, root.entrySize);
	}

	/**
	 * Creates an empty leaf page and loads it as a child: leaf flag, no entries, 2024 free bytes,
	 * no siblings, entry size 3 with bitLength(keyLength)-bit offset fields; keyLength 10 leaves
	 * 16 value bits.
	 */
	private BTreeNode newChildNode(int childOffset) throws SQLException {

		byte nodeBlock[] = new byte[2048];
		initHeader(nodeBlock, 2, 0, 2024, -1, -1, bitLength(tree.keyLength), 3);

		int pageIdChild = tree.allocateRootBlock();

		tree.getTableFile().writeBytes(pageIdChild, nodeBlock);

		return loadChild(this, pageIdChild, childOffset);
	}

	/**
	 * Builds the index from results in one pass: leaves first, then the inner levels, then the
	 * tree header.
	 */
	public void bulkLoad(RecordSource results) throws SQLException {

		bulkLoadLeaves(tree.nullFillByte, this, results, tree.keyLength);
		tree.flushHeader();
	}

	/**
	 * Packs the rows of results into leaves one page at a time. Each finished page puts an entry
	 * of its last key, value and page id into a SortBuffer, and each level is read from there to
	 * write the next, until a single page remains, which goes to the root page.
	 */
	private static final void bulkLoadLeaves(byte nullFill, BTreeNode root, RecordSource results, int keyLength)
			throws SQLException {

		// One buffer entry holds key, 4-byte value and 4-byte page id, matching an inner entry.
		byte[] buffer = new byte[keyLength + 8];
		SortBuffer sortBuf = new SortBuffer(buffer.length, results.getRowType(), 500);
		int flags = 2;

		int keyBits = bitLength(keyLength);
		int entrySize = 2;
		// Picks the smallest entry size that leaves at least 6 value bits after the two offset
		// fields. Example with keyLength 10: offset fields of 4 bits each, 2 * 8 - 8 = 8, so 2
		// bytes.
		while (entrySize * 8 - keyBits * 2 < 6) {
			++entrySize;
		}

		// One prepared leaf layout per possible value width.
		byte nodes[][] = new byte[7 - entrySize][];
		byte nodeStartMask[][] = new byte[nodes.length][];
		byte nodeEndMask[][] = new byte[nodes.length][];
		int nodeEntrySize[] = new int[nodes.length];
		int nodeKeyBits[] = new int[nodes.length];
		int nodeStartByte[] = new int[nodes.length];
		int nodeStartBit[] = new int[nodes.length];
		int nodeEndByte[] = new int[nodes.length];
		int nodeEndBit[] = new int[nodes.length];
		int i = 0;
		// Layouts run from that size up to 6 bytes; for keyLength 10 their value widths are 8, 16,
		// 24, 32 and 40 bits.
		while (i < nodes.length) {
			nodes[i] = new byte[2048];
			initHeader(nodes[i], flags, 0, 2024, -1, -1, keyBits, entrySize + i);

			byte[] header = nodes[i];
			ByteCodec.readInt(header, 14, 4);
			int startMaskBits = ByteCodec.toUnsigned(header[18]);
			int endMaskBits = ByteCodec.toUnsigned(header[19]);
			int levelKeyBits = ByteCodec.toUnsigned(header[20]);
			int valueBits = ByteCodec.toUnsigned(header[21]);
			int padBits = ByteCodec.toUnsigned(header[22]);
			int levelEntrySize = ByteCodec.toUnsigned(header[23]);
			int startByte = levelKeyBits / 8;
			int startBit = levelKeyBits % 8;

			byte startMask[];
			if (startBit + valueBits > 8) {
				startMask = new byte[2];
			} else {
				startMask = new byte[1];
			}
			startMask[0] = (byte) (startMaskBits << startBit);
			if (startMask.length == 2) {
				startMask[1] = (byte) (startMaskBits >>> 8 - startBit);
			}

			int endByte = (levelKeyBits + valueBits) / 8;
			int endBit = (levelKeyBits + valueBits) % 8;

			byte endMask[];
			if (endBit + padBits > 8) {
				endMask = new byte[2];
			} else {
				endMask = new byte[1];
			}
			endMask[0] = (byte) (endMaskBits << endBit);
			if (endMask.length == 2) {
				endMask[1] = (byte) (endMaskBits >>> 8 - endBit);
			}
			nodeStartMask[i] = startMask;
			nodeEndMask[i] = endMask;
			nodeEntrySize[i] = levelEntrySize;
			nodeKeyBits[i] = levelKeyBits;
			nodeStartByte[i] = startByte;
			nodeStartBit[i] = startBit;
			nodeEndByte[i] = endByte;
			nodeEndBit[i] = endBit;
			++i;
		}

		int prevPageId = -1;
		int nextPageId = -1;

		byte fills[] = new byte[keyLength];
		byte keyBuffer[] = new byte[keyLength];
		int prevGids = 0;

		int count = 0;
		// fprLevel is the free space of the current leaf and level the layout in use; each new
		// leaf starts again at level 0.
		int fprLevel = 2024;
		int level = 0;
		for (int row = 0; row < results.size(); row++) {

			// The key goes to keyBuffer; the value is read from the first 4 bytes of buffer.
			results.readRow(row, keyBuffer);
			results.readKey(row, buffer);

			int value = ByteCodec.readIntBE(buffer, 0, POINTER_SIZE);

			int bits = bitLength(value);

			// A value too wide for the layout moves to the first wide enough one. A leaf with
			// entries is rebuilt from its first row: with count 5 at row r, row becomes r - 6 and
			// the loop's increment resumes at r - 5.
			if (bits > nodeKeyBits[level]) {
				// The value needs a wider layout: restart the current leaf with it.
				do {
					++level;
				} while (nodeKeyBits[level] < bits);
				fprLevel = 2024;
				if (count > 0) {
					ArrayUtils.clear(nodes[level], 24, 2024);

					row -= count;
					row--;
					count = 0;
					continue;
				}
			}

			// Same compression as insertAt: trailing fill bytes and the prefix shared with the
			// previous key are left out; a leaf's first key is stored without a prefix.
			int fillBytes = countTrailingBytes(keyBuffer, nullFill);

			int commonBytes = count == 0 ? 0 : commonPrefixLength(fills, keyBuffer, keyBuffer.length - fillBytes);
			int bodyLen1 = keyBuffer.length - commonBytes - fillBytes;

			// The body goes at the top of the free gap, right under the previous body.
			if (fprLevel >= nodeEntrySize[level] + bodyLen1) {

				writeBitFields(nodes[level], 24 + count * nodeEntrySize[level], value, commonBytes, fillBytes,
						nodeEntrySize[level], nodeStartMask[level], nodeStartByte[level], nodeStartBit[level],
						nodeEndMask[level], nodeEndByte[level], nodeEndBit[level]);

				ArrayUtils.copy(keyBuffer, commonBytes, nodes[level],
						24 + count * nodeEntrySize[level] + fprLevel - bodyLen1, bodyLen1);

				fprLevel -= nodeEntrySize[level] + bodyLen1;
				++count;

				// Swapping the arrays keeps this key in fills as the prefix source for the next
				// row without copying.
				byte tmp[] = fills;
				fills = keyBuffer;
				keyBuffer = tmp;
				prevGids = value;
			} else {
				// A full leaf goes to the page the previous leaf reserved as nextPageId, or to a
				// new page for the first leaf, and reserves the next page now so its forward link
				// is known when its header is written.
				int pageIdSuccessor;

				if (nextPageId == -1) {
					pageIdSuccessor = root.tree.allocateRootBlock();
				} else {
					pageIdSuccessor = nextPageId;
					root.tree.removeCachedNode(pageIdSuccessor);
				}
				nextPageId = root.tree.allocateRootBlock();

				initHeader(nodes[level], flags, count, fprLevel, prevPageId, nextPageId, keyBits,
						nodeEntrySize[level]);

				root.tree.getTableFile().writeBytes(pageIdSuccessor, nodes[level]);

				prevPageId = pageIdSuccessor;

				ArrayUtils.clear(nodes[level], 24, 2024);

				// Write the last key of the finished leaf to the sort buffer.
				System.arraycopy(fills, 0, buffer, 0, keyLength);
				ByteCodec.writeIntBE(prevGids, buffer, keyLength, POINTER_SIZE);
				ByteCodec.writeIntBE(pageIdSuccessor, buffer, keyLength + POINTER_SIZE, POINTER_SIZE);
				sortBuf.add(buffer);

				count = 0;
				fprLevel = 2024;
				level = 0;
				// Stepping row back retries the row that did not fit, on a fresh leaf at level 0.
				row--;
			}
		}

		int pageIdSuccessor;
		// A single leaf goes to the root page with the root flag; otherwise the last leaf goes to
		// its reserved page with no next link and adds its own entry for the level above.
		if (nextPageId == -1) {
			pageIdSuccessor = root.pageId;

			flags |= 1;
		} else {

			pageIdSuccessor = nextPageId;
			nextPageId = -1;

			System.arraycopy(fills, 0, buffer, 0, keyLength);
			ByteCodec.writeIntBE(prevGids, buffer, keyLength, POINTER_SIZE);
			ByteCodec.writeIntBE(pageIdSuccessor, buffer, keyLength + POINTER_SIZE, POINTER_SIZE);
			sortBuf.add(buffer);
		}

		initHeader(nodes[level], flags, count, fprLevel, prevPageId, nextPageId, keyBits, nodeEntrySize[level]);

		root.tree.getTableFile().writeBytes(pageIdSuccessor, nodes[level]);

		// Inner levels are built only when more than one leaf was written.
		if (sortBuf.count() > 0) {
			int innerFlags = 0;
			byte nodeBuf[] = new byte[2048];

			writePageHeader(nodeBuf, innerFlags, 0, -1, -1);
			// Example with keyLength 8: 16-byte entries, 2036 / 16 = 127 per inner page.
			int maxItemsPerNode = 2036 / buffer.length;
			int end;

			// Build the inner levels from the separator entries collected in the sort buffer.
			for (int start = 0; (end = sortBuf.count()) > start; start = end) {

				// Each pass reads the entries [start, end) of one level and appends the next level
				// behind end, so the loop ends after the pass that writes the root page and
				// appends nothing.
				int prevPage = -1;
				int nextPage = -1;
				int items = 0;
				ArrayUtils.clear(nodeBuf, 12, 2036);

				for (int n = start; n < end; n++) {
					sortBuf.get(n, buffer);

					if (maxItemsPerNode > items) {
						ArrayUtils.copy(buffer, 0, nodeBuf, 12 + items * buffer.length, buffer.length);
						items++;
					} else {
						// A full page is written like the leaves; its last entry, re-read at n - 1
						// with its page id replaced, goes up a level, and n-- retries the current
						// entry on a new page.
						int pageIdThis;
						if (nextPage == -1) {
							pageIdThis = root.tree.allocateRootBlock();
						} else {
							pageIdThis = nextPage;
							root.tree.removeCachedNode(pageIdThis);
						}
						nextPage = root.tree.allocateRootBlock();

						writePageHeader(nodeBuf, innerFlags, items, prevPage, nextPage);
						root.tree.getTableFile().writeBytes(pageIdThis, nodeBuf);

						prevPage = pageIdThis;
						ArrayUtils.clear(nodeBuf, 12, 2036);

						sortBuf.get(n - 1, buffer);
						ByteCodec.writeIntBE(pageIdThis, buffer, keyLength + POINTER_SIZE, POINTER_SIZE);
						sortBuf.add(buffer);

						items = 0;
						n--;
					}
				}

				int pageIdLast;
				// The pass's last page is the root when it was the pass's only page; otherwise it
				// goes to its reserved page and sends up the last entry read, still in buffer.
				if (nextPage == -1) {
					pageIdLast = root.pageId;

					innerFlags |= 1;
				} else {

					pageIdLast = nextPage;
					nextPage = -1;
					ByteCodec.writeIntBE(pageIdLast, buffer, keyLength + POINTER_SIZE, POINTER_SIZE);
					sortBuf.add(buffer);
				}
				writePageHeader(nodeBuf, innerFlags, items, prevPage, nextPage);
				root.tree.getTableFile().writeBytes(pageIdLast, nodeBuf);
			}
		}
		sortBuf.close();

	}

	/**
	 * Leaves use insertUnique. Inner nodes find the child by a binary search of keys[1], the first
	 * match unless keyMode is 1, then the last. A key above every separator raises the last
	 * separators down the right edge so they keep covering it. The child is flushed after the
	 * insert.
	 */
	public boolean insert(byte[][] keys, int value) throws SQLException {

		if ((flags & 2) != 0) {
			return insertUnique(keys, value);
		}
		int length = tree.keyLength + POINTER_SIZE + entrySize;
		int index;
		int order;
		if (tree.keyMode != 1) {
			index = ArrayUtils.binarySearch(data, 0, count, length, keys[1]);
			order = 0;
		} else {
			index = ArrayUtils.binarySearchLast(data, 0, count, length, keys[1]);
			order = 1;
		}
		if (index < 0) {
			index = -1 - index;
			order = 1;
		}
		int pos = index * length;

		// Unless keyMode is 1, the separator before the position is compared too; at the end of
		// the node its result says whether the last entry equals the key.
		int last_cmp = -1;
		if (index > 0 && tree.keyMode != 1) {
			last_cmp = ArrayUtils.compare(data, pos - length, tree.keyLength, keys[1]);
			if (index == count) {
				order = last_cmp;
			}

		}

		BTreeNode childBlock;
		// An empty inner node gets a new leaf child that takes the key, plus an entry for it.
		if (count == 0) {

			childBlock = newChildNode(0);
			childBlock.insert(keys, value);

			childBlock.flush();

			insertEntry(pos, keys[1], value, childBlock.pageId);
			return true;
		}
		// At the end with an equal last separator, that entry's value is updated and its child
		// takes the insert.
		if (index == count && order == 0) {
			--index;
			pos -= length;

			ByteCodec.writeIntBE(value, data, pos + tree.keyLength, POINTER_SIZE);
			keysDirty = true;
			flush();
		}
		if (index >= count) {
			// The key is beyond the last one: raise the last key along the rightmost path.
			childBlock = this;
			while (true) {
				// Each level's last entry gets keys[1] and value and is flushed, and its child
				// becomes the next level, until a leaf or an empty node is reached.
				int last_entry = childBlock.count - 1;
				int pos2 = last_entry * (tree.keyLength + POINTER_SIZE + childBlock.entrySize);
				ArrayUtils.copyInto(keys[1], childBlock.data, pos2, childBlock.tree.keyLength);
				ByteCodec.writeIntBE(value, childBlock.data, pos2 + tree.keyLength, POINTER_SIZE);
				childBlock.keysDirty = true;
				childBlock.flush();
				childBlock = loadChild(childBlock, ByteCodec.readIntBE(childBlock.data,
						pos2 + tree.keyLength + POINTER_SIZE, childBlock.entrySize), pos2);

				if (childBlock.count <= 0 || (childBlock.flags & 2) != 0) {
					break;
				}
			}
		} else {
			childBlock = loadChild(this, ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

			// Unless keyMode is 1, when the previous separator equals keys[1] and the first
			// keyLength bytes of the chosen child's data exceed it, the previous child is used
			// instead.
			if (order > 0 && last_cmp == 0
					&& ArrayUtils.compare(childBlock.data, 0, tree.keyLength, keys[1]) > 0) {
				pos -= length;
				childBlock = loadChild(this, ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize),
						pos);
			}
		}

		boolean v = childBlock.insert(keys, value);
		childBlock.flush();
		return v;
	}

	/**
	 * Removes the leaf entry with key keys[0] and record value, returning false when absent. The
	 * following entry is re-encoded against the key before the removed one, and the freed slot and
	 * body bytes return to freeSpace. A non-root leaf left empty is unlinked and its parent entry
	 * removed.
	 */
	private boolean deleteKey(byte[][] keys, int value) throws SQLException {
		int mode = tree.keyMode != 1 ? 34 : 32;

		byte startFills[] = new byte[tree.keyLength];
		int prevOffset = 0;
		byte curBuf[] = new byte[tree.keyLength];
		int pos = -entrySize;
		int dataPos = data.length;
		int bodyLen = 0;
		int curStartOffset = 0;

		int sz = keyBits / 8 + (keyBits % 8 == 0 ? 0 : 1);
		if (sz > 4) {
			sz = 4;
		}
		int i = 0;

		while (i < count) {
			pos += entrySize;
			curStartOffset = readBits(startMask, data, pos + startByte, startBit);

			int curEndOffset = readBits(endMask, data, pos + endByte, endBit);
			bodyLen = tree.keyLength - curStartOffset - curEndOffset;
			dataPos -= bodyLen;
			int j = 0;
			while (j < bodyLen) {
				curBuf[curStartOffset + j] = (byte) data[dataPos + j];
				++j;
			}
			int k = curStartOffset + bodyLen;
			while (k < curBuf.length) {
				curBuf[k] = tree.nullFillByte;
				++k;
			}
			int comp = ByteArrays.compareKeys(curBuf, keys[0]);
			// Keys are sorted, so a greater key ends the search.
			if (comp > 0) {
				return false;
			}
			if (comp == 0 && (ByteCodec.readInt(data, pos, sz) & valueMask) == value) {
				break;
			}
			int k2 = 0;
			while (k2 < bodyLen) {
				startFills[curStartOffset + k2] = (byte) curBuf[curStartOffset + k2];
				++k2;
			}
			int k3 = 0;
			while (k3 < curEndOffset - prevOffset) {
				startFills[curStartOffset + bodyLen + k3] = tree.nullFillByte;
				++k3;
			}
			prevOffset = curEndOffset;
			++i;
		}
		if (i == count) {
			return false;
		}
		int bodyLen0 = bodyLen;

		if (i < count - 1) {
			// Re-encode the following entry against the key before the removed one.
			int bodyLen02 = bodyLen0;
			int dataPos0 = dataPos;
			// The entries after the removed one move down a slot, so the following entry now sits
			// at pos.
			ArrayShift.move(data, pos + entrySize, pos, (count - i - 1) * entrySize);

			curStartOffset = readBits(startMask, data, pos + startByte, startBit);

			int curEndOffset = readBits(endMask, data, pos + endByte, endBit);
			bodyLen = tree.keyLength - curStartOffset - curEndOffset;
			int dataPos2 = dataPos - bodyLen;
			int l = 0;
			while (l < bodyLen) {
				curBuf[curStartOffset + l] = (byte) data[dataPos2 + l];
				++l;
			}
			int l2 = curStartOffset + bodyLen;
			while (l2 < curBuf.length) {
				curBuf[l2] = tree.nullFillByte;
				++l2;
			}
			// Its prefix is measured again against startFills, the key before the removed one, and
			// is 0 when the removed entry was first. Example with keys "ABC", "ACA", "ACD" and
			// "ACA" removed: "ACD" goes from start 2, body "D", to start 1, body "CD".
			int commonBytes = i == 0 ? 0 : commonPrefixLength(startFills, curBuf, curBuf.length - curEndOffset);
			// bodyLen0 ends as the bytes freed: removed body plus old following body minus new
			// following body; in the example 2 + 1 - 2 = 1.
			bodyLen0 = bodyLen02 + bodyLen;
			int bodyLen2 = tree.keyLength - commonBytes - curEndOffset;
			bodyLen0 -= bodyLen2;

			// All bodies below move up by that amount, and the following body is written at the
			// top of the merged gap, right under the previous entry's body.
			ArrayShift.move(data, count * entrySize, count * entrySize + bodyLen0, dataPos2 - count * entrySize);

			ArrayUtils.copy(curBuf, commonBytes, data, dataPos0 + bodyLen02 - bodyLen2, bodyLen2);

			writeEntryBits(data, pos, commonBytes, curEndOffset);
		}
		int fits = bodyLen0 + entrySize;
		--count;
		ByteCodec.writeInt(count, header, 2, 2);

		freeSpace += fits;
		ByteCodec.writeInt(freeSpace, header, 12, 2);

		// An emptied non-root leaf is unlinked in both directions, passed to tree.setRootBlock and
		// tree.removeNode, and its parent entry removed, which can empty the parent too.
		if (parent != null && count == 0) {

			linkPage(prevPageId, nextPageId, false);
			linkPage(nextPageId, prevPageId, true);

			int nOffset = findOffsetInParent();
			tree.setRootBlock(pageId);
			tree.removeNode(this);
			parent.removeEntry(nOffset);
			parent.flush();
		}
		dataDirty = true;
		keysDirty = true;
		return true;
	}

	/**
	 * Moves the later entries down over the one at pos; an emptied non-root node is unlinked and
	 * removed from its parent in the same way as an emptied leaf.
	 */
	private void removeEntry(int pos) throws SQLException {

		int sz = tree.keyLength + POINTER_SIZE + entrySize;
		ArrayShift.move(data, pos + sz, pos, (count - 1) * sz - pos);
		--count;
		ByteCodec.writeInt(count, header, 2, 2);

		if (parent != null && count == 0) {

			linkPage(prevPageId, nextPageId, false);
			linkPage(nextPageId, prevPageId, true);

			int nOffset = findOffsetInParent();
			tree.setRootBlock(pageId);
			tree.removeNode(this);
			parent.removeEntry(nOffset);
			parent.flush();
		}
		dataDirty = true;
		keysDirty = true;
	}

	/**
	 * Returns true when an entry with these keys and this record value was removed.
	 */
	protected boolean delete(byte[][] keys, int value) throws SQLException {
		return deleteEntry(keys, ByteCodec.intToBytes(value), value);
	}

	/**
	 * Leaves delete directly. Inner nodes start at the binary-search position of keys[1] and try
	 * each child whose separator is not below it, just one unless keyMode is 1. A child that
	 * deletes is flushed and ends the search; a greater separator whose child did not delete ends
	 * it too.
	 */
	private boolean deleteEntry(byte[][] keys, byte[] bValue, int value) throws SQLException {

		if ((flags & 2) != 0) {
			return deleteKey(keys, value);
		}
		int pos = 0;
		int comp = -1;
		int index = 0;
		int length = tree.keyLength + POINTER_SIZE + entrySize;
		int maxIndex = ArrayUtils.binarySearch(data, 0, count, length, keys[1]);
		int maxIndex0 = count;
		if (maxIndex < 0) {
			maxIndex = -1 - maxIndex;
		}
		if (tree.keyMode != 1 && maxIndex < count) {
			maxIndex0 = maxIndex + 1;
		}
		pos = maxIndex * length;
		index = maxIndex;

		while (index < maxIndex0) {
			comp = ArrayUtils.compare(data, pos, keys[1]);
			if (comp >= 0) {
				BTreeNode childBlock = loadChild(this,
						ByteCodec.readIntBE(data, pos + tree.keyLength + POINTER_SIZE, entrySize), pos);

				if (childBlock.deleteEntry(keys, bValue, value)) {
					childBlock.flush();
					return true;
				}
				if (comp > 0) {
					return false;
				}
			}
			++index;
			pos += length;
		}
		return false;
	}
}
