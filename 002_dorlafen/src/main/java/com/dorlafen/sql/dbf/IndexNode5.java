/*
 * Implements one node of a page tree for a record index, backed by 512-byte pages. A page whose
 * flags have bit 1 set is a bitmap holding one bit per record number from baseRecord onward, up to
 * 3968 records. Other pages are inner nodes with 8-byte entries, each a maximum record number and
 * a child page offset, and lookups descend into the first entry whose maximum is at least the
 * record. Inserts create bitmap pages on demand and split full inner pages upward through parent,
 * relinking sibling pointers. A root keeps its own offset when it splits, and children are loaded
 * through the index's page cache.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.BitUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

class IndexNode5 extends IndexNodeBase {
	/**
	 * Bit 1 (value 2) marks a bitmap page; bit 0 is set by initEmptyRoot and cleared when the node
	 * splits.
	 */
	private int nodeFlags = 0;
	private int leftSibling = 0;
	private int rightSibling = 0;
	private int baseRecord = 0;
	protected static final int MODE_NONE = 0;
	protected static final int MODE_SHARED = 1;
	protected static final int MODE_EXCLUSIVE = 2;
	/**
	 * 496 bitmap bytes times 8 bits gives 3968, the same number used as the divisor in the range
	 * arithmetic below.
	 */
	private static final int PAGE_RANGE = 496 * 8;
	/**
	 * 62 entries of 8 bytes fill 496 of the 500 inner entry bytes.
	 */
	private static final int MAX_ENTRIES = 62;
	/**
	 * This node's entry offset in its parent; findParentSlot rechecks it because parent entries
	 * shift during splits.
	 */
	private int slotInParent;

	protected IndexNode5(DbfBaseRecord dbIndexFile) throws SQLException {
		super(dbIndexFile);
		loadNode();
	}

	/**
	 * A cached node is reused, and adopts this parent object when its parent is another object for
	 * the same page. A cached node from a different parent page is ignored, and the page is read
	 * again and cached.
	 */
	private static IndexNode5 loadChild(IndexNode5 parent, int childPage, int slotInParent)
			throws SQLException {
		IndexNodeBase node = parent.index.getCachedPage(childPage);
		if (node != null && node.parent != parent) {
			if (node.parent.nodeOffset == parent.nodeOffset) {
				node.parent = parent;
			} else
				node = null;
		}
		if (node == null) {
			node = new IndexNode5(parent, childPage, slotInParent);
			parent.index.cachePage(node);
		}
		return (IndexNode5) node;
	}

	private IndexNode5(IndexNode5 parent, int childPage, int slotInParent)
			throws SQLException {
		super(parent, childPage);
		this.slotInParent = slotInParent;
		loadNode();
	}

	/**
	 * The two flag bytes are read first because they decide the header length. Bitmap pages have a
	 * 16-byte header that includes baseRecord; other pages have 12 bytes, and the rest of the
	 * 512-byte page is entry data.
	 */
	protected void loadNode() throws SQLException {
		byte[] byteArray = new byte[2];
		index.getFile().readBytesAt(nodeOffset, byteArray);
		nodeFlags = ByteCodec.readInt(byteArray, 0, 2);
		// flag 2 marks a bitmap node whose header also holds a base record number
		boolean hasExtendedHeader = (nodeFlags & 2) != 0;
		if (hasExtendedHeader) {
			countBytes = new byte[16];
			entryData = new byte[512 - 16];
		} else {
			countBytes = new byte[12];
			entryData = new byte[512 - 12];
		}
		index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);
		keyCount = ByteCodec.readInt(countBytes, 2, 2);
		leftSibling = ByteCodec.readInt(countBytes, 4, 4);
		rightSibling = ByteCodec.readInt(countBytes, 8, 4);
		if (hasExtendedHeader)
			baseRecord = ByteCodec.readIntBE(countBytes, 12, 4);
	}

	/**
	 * Bitmap pages test positions up to keyCount and report baseRecord + position, so base 3968
	 * and position 5 report 3973; bit 0 of the base-0 page is skipped. Opcodes 30 and 37 compare
	 * the bit with comparisonValues[0][0], and others keep it when bit 0 of compareKey is set.
	 * Inner pages visit every child.
	 */
	protected void scan(LongHandler KeyVisitor, Expression expr, byte[][] comparisonValues, int dataType) throws SQLException {
		if ((nodeFlags & 2) != 0) {
			int segmentStart = (baseRecord == 0) ? 1 : 0;
			switch (expr.opcode) {
			case 30:
			case 37:
				byte targetBit = comparisonValues[0][0];
				for (int position = segmentStart; position < keyCount; position++) {
					if (BitUtil.getBit(entryData[position / 8], position % 8) == targetBit)
						KeyVisitor.accept(baseRecord + position);
				}
				break;
			default:
				byte[] singleByte = new byte[1];
				for (int position = segmentStart; position < keyCount; position++) {
					singleByte[0] = BitUtil.getBit(entryData[position / 8], position % 8);
					int comparisonResult = compareKey(index, singleByte, 0, index.length, comparisonValues,
							0, expr);
					if ((comparisonResult & 0x1) != 0)
						KeyVisitor.accept(baseRecord + position);
				}
				break;
			}
		} else {
			IndexNode5 child;
			int offset = 0;
			for (int z = 0; z < keyCount; z++) {
				child = loadChild(this, ByteCodec.readIntBE(entryData, offset + 4, keySize), offset);
				child.scan(KeyVisitor, expr, comparisonValues, dataType);
				offset += 8;
			}
		}
	}

	/**
	 * Bitmap pages add every record number up to keyCount, whatever each bit holds.
	 */
	protected void collectKeys(IntList IntList) throws SQLException {
		if ((nodeFlags & 2) != 0) {
			int offset = 0;
			int startPos = (baseRecord == 0) ? 1 : 0;
			for (int z = startPos; z < keyCount; z++)
				IntList.add(baseRecord + z);
		} else {
			int offset = 0;
			for (int z = 0; z < keyCount; z++) {
				IndexNode5 indexNodes = loadChild(this, ByteCodec.readIntBE(entryData, offset + 4, keySize), offset);
				indexNodes.collectKeys(IntList);
				offset += 8;
			}
		}
	}

	/**
	 * Sets or clears the record's bit per keyData[0][0] instead of deleting it, and only below
	 * keyCount; inner pages descend as in insertKey. The result is false when no page covers the
	 * record.
	 */
	protected boolean removeKey(byte[][] keyData, int recordId) throws SQLException {
		if ((nodeFlags & 2) != 0) {
			int pos = recordId - baseRecord;
			if (pos >= 0 && pos < keyCount) {
				if (keyData[0][0] == 1) {
					entryData[pos / 8] = BitUtil.setBit(entryData[pos / 8], pos % 8);
				} else {
					entryData[pos / 8] = BitUtil.clearBit(entryData[pos / 8], pos % 8);
				}

				dataDirty = true;
				flush();
				return true;
			}
		} else {
			IndexNode5 child;
			int offset = 0;
			for (int z = 0; z < keyCount; z++) {
				if (ByteCodec.readIntBE(entryData, offset, keySize) >= recordId) {
					int childOffset = ByteCodec.readIntBE(entryData, offset + 4, keySize);
					child = loadChild(this, childOffset, offset);
					return child.removeKey(keyData, recordId);
				}
				offset += 8;
			}
		}
		return false;
	}

	/**
	 * The last argument lands at offset 8, where loadNode reads rightSibling.
	 */
	protected static final void writeHeader(byte[] headerByteArray, int nodeFlags, int keyCount,
			int leftBrotherPage, int parentPage) {
		ByteCodec.writeInt(nodeFlags, headerByteArray, 0, 2);
		ByteCodec.writeInt(keyCount, headerByteArray, 2, 2);
		ByteCodec.writeInt(leftBrotherPage, headerByteArray, 4, 4);
		ByteCodec.writeInt(parentPage, headerByteArray, 8, 4);
	}

	/**
	 * Aligns the record to its 3968-record range; nodeKey 5000 gives base 3968 and position 1032,
	 * so keyCount is 1033 and bit 0 of byte 16 + 129 = 145 is set when keyData is non-null.
	 */
	protected static void initRootPage(byte[] rootPageByteArray, int nodeFlags, byte[] keyData, int nodeKey,
			int leftBrotherPage, int parentPage) throws SQLException {
		int firstKey = nodeKey / 3968 * PAGE_RANGE;
		ByteCodec.writeIntBE(firstKey, rootPageByteArray, 12, 4);
		nodeKey -= firstKey;
		writeHeader(rootPageByteArray, nodeFlags, nodeKey + 1, leftBrotherPage, parentPage);
		if (keyData != null) {
			rootPageByteArray[16 + nodeKey / 8] = BitUtil.setBit(rootPageByteArray[16 + nodeKey / 8],
					nodeKey % 8);
		}
	}

	private int writeNewPage(int nodeFlags, byte[] keyData, int nodeKey, int leftBrotherPage,
			int parentPage) throws SQLException {
		byte[] rootPageByteArray = new byte[512];
		initRootPage(rootPageByteArray, nodeFlags, keyData, nodeKey, leftBrotherPage, parentPage);
		int offset = index.newPageNumber();
		index.getFile().writeBytesAt(offset, rootPageByteArray);
		return offset;
	}

	/**
	 * When no entry reaches recordId, a new bitmap page is written and an entry ending at its
	 * range's last record is added at i, past the last entry; recordId 9000 gives 2 * 3968 + 3967
	 * = 11903.
	 */
	protected boolean insertKey(byte[][] keyData, int recordId) throws SQLException {
		int childOffset = 0;
		if ((nodeFlags & 2) != 0)
			return insertOverflow(keyData, recordId);
		int i = 0;
		for (int z = 0; z < keyCount; z++) {
			if (ByteCodec.readIntBE(entryData, i, keySize) >= recordId) {
				childOffset = ByteCodec.readIntBE(entryData, i + 4, keySize);
				break;
			}
			i += 8;
		}
		if (childOffset == 0) {
			int offset = writeNewPage(2, keyData[1], recordId, -1, -1);
			int firstKey = recordId / 3968 * PAGE_RANGE + PAGE_RANGE - 1;
			splitInsert(i, firstKey, offset);
			return true;
		}
		IndexNode5 n = loadChild(this, childOffset, i);
		return n.insertKey(keyData, recordId);
	}

	/**
	 * Patches a neighbour's left (offset 4) or right (offset 8) pointer on disk and evicts that
	 * page; -1 means there is no neighbour.
	 */
	private boolean updateChildLink(int childOffset, int parentOffset, boolean isLeft) throws SQLException {
		if (childOffset == -1)
			return false;
		index.getFile().writeBytesAt(childOffset + (isLeft ? 4 : 8), ByteCodec.intToBytesLE(parentOffset));
		index.removePage(childOffset);
		return true;
	}

	/**
	 * With room, later entries shift 8 bytes right. When full, splitIndex entries stay here and
	 * the other keyCount + 1 - splitIndex go to a new right page offsetB. A root then becomes a
	 * two-entry node over both halves. A non-root instead updates its parent entry and inserts
	 * offsetB there, which may split the parent too.
	 */
	private void splitInsert(int insertPos, int maxRecord, int newChild) throws SQLException {
		if (62 > keyCount) {
			ArrayShift.move(entryData, insertPos, insertPos + 8, keyCount * 8 - insertPos);
			ByteCodec.writeIntBE(maxRecord, entryData, insertPos, keySize);
			ByteCodec.writeIntBE(newChild, entryData, insertPos + 4, keySize);
			keyCount++;
			ByteCodec.writeInt(keyCount, countBytes, 2, 2);
		} else {
			byte[] keys = new byte[entryData.length];
			// With 62 entries, insertion index 0 gives 1, index 62 gives 61, above 41 gives 41,
			// above 20 gives 31, and otherwise 20.
			int splitIndex = insertPos / 8;
			if (splitIndex == 0) {
				splitIndex++;
			} else if (splitIndex == keyCount) {
				splitIndex--;
			} else if (splitIndex > keyCount * 2 / 3) {
				splitIndex = keyCount * 2 / 3;
			} else if (splitIndex > keyCount / 3) {
				splitIndex = keyCount / 2;
			} else {
				splitIndex = keyCount / 3;
			}
			int remainingCount = keyCount + 1 - splitIndex;
			if (insertPos < splitIndex * 8) {
				int copyOffset = (splitIndex - 1) * 8;
				ArrayUtils.copy(entryData, copyOffset, keys, 0, remainingCount * 8);
				ArrayShift.move(entryData, insertPos, insertPos + 8, copyOffset - insertPos);
				ByteCodec.writeIntBE(maxRecord, entryData, insertPos, keySize);
				ByteCodec.writeIntBE(newChild, entryData, insertPos + 4, keySize);
			} else {
				int copyOffset = splitIndex * 8;
				ArrayUtils.copy(entryData, copyOffset, keys, 0, insertPos - copyOffset);
				ByteCodec.writeIntBE(maxRecord, keys, insertPos - copyOffset, keySize);
				ByteCodec.writeIntBE(newChild, keys, insertPos - copyOffset + 4, keySize);
				ArrayUtils.copy(entryData, insertPos, keys, insertPos - copyOffset + 8,
						keyCount * 8 - insertPos);
			}
			if ((nodeFlags & 0x1) != 0) {
				nodeFlags &= 65534;
				ByteCodec.writeInt(nodeFlags, countBytes, 0, 2);
			}
			int offsetB = index.newPageNumber();
			int keyLength;
			// A root keeps its offset for the new root, so its left half moves to a fresh page;
			// other nodes keep their left half in place.
			if (parent == null) {
				keyLength = index.newPageNumber();
			} else {
				keyLength = nodeOffset;
				index.removePage(nodeOffset);
			}
			// Offset 8 still holds the old right sibling, which the new right page inherits.
			ByteCodec.writeInt(remainingCount, countBytes, 2, 2);
			ByteCodec.writeInt(keyLength, countBytes, 4, 4);
			index.getFile().writeBuffers(offsetB, countBytes, keys);
			updateChildLink(rightSibling, offsetB, true);
			keyCount = splitIndex;
			ByteCodec.writeInt(keyCount, countBytes, 2, 2);
			ByteCodec.writeInt(leftSibling, countBytes, 4, 4);
			rightSibling = offsetB;
			ByteCodec.writeInt(rightSibling, countBytes, 8, 4);
			updateChildLink(leftSibling, keyLength, false);
			if (parent == null) {
				index.getFile().writeBuffers(keyLength, countBytes, entryData);
				int key0 = ByteCodec.readIntBE(entryData, (splitIndex - 1) * 8, keySize);
				int key1 = ByteCodec.readIntBE(keys, (remainingCount - 1) * 8, keySize);
				initEmptyRoot(this, key0, keyLength, key1, offsetB);
			} else {
				int key0 = ByteCodec.readIntBE(entryData, (splitIndex - 1) * 8, keySize);
				int offset = findParentSlot();
				ByteCodec.writeIntBE(key0, parent.entryData, offset, keySize);
				int key1 = ByteCodec.readIntBE(keys, (remainingCount - 1) * 8, keySize);
				IndexNode5 innerleaf = (IndexNode5) parent;
				innerleaf.splitInsert(offset + 8, key1, offsetB);
			}
		}
		countDirty = true;
		dataDirty = true;
		flush();
	}

	/**
	 * A bitmap node is switched to the 12-byte inner layout with keySize 4 before two entries and
	 * -1 siblings are written.
	 */
	private static final void initEmptyRoot(IndexNode5 node, int key0, int offset0, int key1,
			int offset1) {
		if (node.countBytes.length == 16) {
			node.countBytes = new byte[12];
			node.entryData = new byte[512 - 12];
			node.keySize = 4;
		}
		node.nodeFlags = 1;
		ByteCodec.writeInt(node.nodeFlags, node.countBytes, 0, 2);
		node.keyCount = 2;
		ByteCodec.writeInt(node.keyCount, node.countBytes, 2, 2);
		node.leftSibling = -1;
		ByteCodec.writeInt(node.leftSibling, node.countBytes, 4, 4);
		node.rightSibling = -1;
		ByteCodec.writeInt(node.rightSibling, node.countBytes, 8, 4);
		int pos = 0;
		ByteCodec.writeIntBE(key0, node.entryData, pos, 4);
		pos += 4;
		ByteCodec.writeIntBE(offset0, node.entryData, pos, node.keySize);
		pos += node.keySize;
		ByteCodec.writeIntBE(key1, node.entryData, pos, 4);
		pos += 4;
		ByteCodec.writeIntBE(offset1, node.entryData, pos, node.keySize);
	}

	/**
	 * Records within positions 0 to 3967 of baseRecord only toggle their bit and grow keyCount;
	 * base 3968 with key 4000 gives position 32 and keyCount at least 33.
	 */
	private boolean insertOverflow(byte[][] keyData, int key) throws SQLException {
		int pos = key - baseRecord;
		if (pos >= 0 && pos < PAGE_RANGE) {
			if (keyData[0][0] == 1) {
				entryData[pos / 8] = BitUtil.setBit(entryData[pos / 8], pos % 8);
			} else {
				entryData[pos / 8] = BitUtil.clearBit(entryData[pos / 8], pos % 8);
			}
			if (pos >= keyCount) {
				keyCount = pos + 1;
				ByteCodec.writeInt(keyCount, countBytes, 2, 2);
			}
			countDirty = true;
			dataDirty = true;
			flush();
			return true;
		}
		// the record lies outside this bitmap page: split off a new sibling page
		int a, nChildA, b, nChildB;
		// Otherwise a new bitmap page b is made for the key's range, placed left when pos is
		// negative. This page's content goes to a, which is a new page when this is the root. The
		// root then becomes a two-entry inner node, or else the parent gets an entry for b after
		// this node's slot.
		if (parent == null) {
			a = index.newPageNumber();
		} else {
			a = nodeOffset;
			index.removePage(nodeOffset);
		}
		b = index.newPageNumber();
		byte[] byteArrayB = new byte[512];
		if (pos < 0) {
			initRootPage(byteArrayB, 2, keyData[1], key, leftSibling, a);
			leftSibling = b;
			ByteCodec.writeInt(leftSibling, countBytes, 4, 4);
		} else {
			initRootPage(byteArrayB, 2, keyData[1], key, a, rightSibling);
			rightSibling = b;
			ByteCodec.writeInt(rightSibling, countBytes, 8, 4);
		}
		if ((nodeFlags & 0x1) != 0) {
			nodeFlags &= 65534;
			ByteCodec.writeInt(nodeFlags, countBytes, 0, 2);
		}
		index.getFile().writeBuffers(a, countBytes, entryData);
		index.getFile().writeBytesAt(b, byteArrayB);
		if (parent == null) {
			int key0;
			int key1;
			if (pos <= 0) {
				key0 = key / 3968 * PAGE_RANGE + PAGE_RANGE - 1;
				key1 = baseRecord + PAGE_RANGE - 1;
				nChildA = b;
				nChildB = a;
			} else {
				key0 = baseRecord + PAGE_RANGE - 1;
				key1 = key / 3968 * PAGE_RANGE + PAGE_RANGE - 1;
				nChildA = a;
				nChildB = b;
			}
			initEmptyRoot(this, key0, nChildA, key1, nChildB);
			countDirty = true;
			dataDirty = true;
			flush();
		} else {
			int n = findParentSlot();
			if (n >= 0)
				n += 8;
			IndexNode5 innerleaf = (IndexNode5) parent;
			innerleaf.splitInsert(n, key / 3968 * PAGE_RANGE + PAGE_RANGE - 1, b);
		}
		return true;
	}

	/**
	 * Returns the remembered slot if it still points here, otherwise scans the parent's child
	 * offsets and remembers the match; a missing parent or entry raises a reindex error.
	 */
	private final int findParentSlot() throws SQLException {
		if (parent == null) {
			throw SQLState.SQLException(
					"Please reindex index expression " + index.expressionText + ": Failed to find his parent node for a child index node at:" + nodeOffset,
					143360);
		}
		if (nodeOffset == ByteCodec.readIntBE(parent.entryData, slotInParent + 4, keySize)) {
			return slotInParent;
		}
		byte[] byteArray = ByteCodec.intToBytes(nodeOffset);
		slotInParent = 0;
		for (int z = 0; z < parent.keyCount; ++z) {
			if (ArrayUtils.compare(parent.entryData, slotInParent + 4, keySize, byteArray) == 0) {
				return slotInParent;
			}
			slotInParent += 8;
		}
		throw SQLState.SQLException("Please reindex index expression " + index.expressionText + ": Failed to find a child node at:" + nodeOffset + " in his parent node.", 143360);
	}
}
