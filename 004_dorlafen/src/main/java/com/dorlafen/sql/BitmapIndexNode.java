/*
 * Maps row positions to bits in a tree. Each leaf holds one bit per row for a block of 3968
 * consecutive positions, and each inner node lists entries of (highest position covered, child
 * address). collectMatches and collectAll visit every child in order. setBit and insert descend
 * into the first entry whose highest position reaches the target. A position outside every leaf
 * gets a new leaf appended at the end of the file, linked into the prevNode/nextNode chain, with
 * an entry in its parent. A full inner node splits and pushes an entry upward, and a root that
 * splits becomes a two-entry root over its halves. Each change is written back at once through
 * flushDirty.
 */
package com.dorlafen.sql;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BitUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ScanCallback;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class BitmapIndexNode extends AbstractIndexNode {
	/**
	 * Bit 1 marks the root. Bit 2 marks a leaf, which has a 16-byte header and a 496-byte bitmap;
	 * nodes without it have a 12-byte header and a 500-byte entry area.
	 */
	private int flags = 0;
	/**
	 * File addresses of the neighbouring nodes; initRoot sets them to -1 for a root.
	 */
	private long prevNode = 0;
	private long nextNode = 0;
	/**
	 * First row position a leaf covers; writeNode stores it as a multiple of 3968.
	 */
	private int baseOffset = 0;
	protected final static int TYPE_LEAF = 0;
	protected final static int TYPE_ROOT = 0x1;
	protected final static int TYPE_BRANCH = 0x2;
	/**
	 * 496 bitmap bytes times 8 bits.
	 */
	private final static int BITS_PER_NODE = 3968;
	/**
	 * 62 entries of 8 bytes fill 496 bytes of the entry area.
	 */
	private final static int MAX_CHILDREN = 62;

	/**
	 * Byte offset of this node's entry in its parent's entry area. findChildSlot tries it first
	 * and rescans when it is stale.
	 */
	private int childSlot;

	/**
	 * The root is read from the index file's root position.
	 */
	protected BitmapIndexNode(BTreeIndexFile base) throws SQLException {
		super(base);
		load();
	}

	/**
	 * Reuses the node already cached for this parent and address; otherwise it loads the node and
	 * caches it.
	 */
	private static BitmapIndexNode findOrCreateChild(BitmapIndexNode parent, long kids, int slotIndex) throws SQLException {
		AbstractIndexNode indexNode = (AbstractIndexNode) parent.context.lookupNode(parent, kids);
		if (indexNode == null) {
			indexNode = new BitmapIndexNode(parent, kids, slotIndex);
			parent.context.cacheNode(indexNode);
		}
		return (BitmapIndexNode) indexNode;
	}

	private BitmapIndexNode(BitmapIndexNode parent, long position, int slotIndex) throws SQLException {
		super(parent, position);
		childSlot = slotIndex;
		load();
	}

	protected void load() throws SQLException {
		// The flags are read alone first because they decide the header and body sizes.
		byte[] flagBytes = new byte[2];
		context.getCurrentPage().read(nodeId, flagBytes);
		flags = ByteCodec.readInt(flagBytes, 0, 2);
		boolean isLeaf = (flags & 2) != 0;
		if (isLeaf) {
			header = new byte[16];
			bitmap = new byte[496];
		} else {
			header = new byte[12];
			bitmap = new byte[500];
		}
		context.getCurrentPage().readNode(nodeId, header, bitmap);
		// Count, previous and next come from header offsets 2, 4 and 8; a leaf also has its first
		// position at offset 12.
		count = ByteCodec.readInt(header, 2, 2);
		prevNode = ByteCodec.readInt(header, 4, 4);
		nextNode = ByteCodec.readInt(header, 8, 4);
		if (isLeaf) baseOffset = ByteCodec.readIntBE(header, 12, 4);
	}

	public void optimize(ScanCallback set, KeyedValueEncoder script, KeyLayout segs) throws SQLException {
		throw SQLState.SQLException("Inner error on optimize expression ", 393216);
	}

	public void collectMatches(ScanCallback set, byte[][] keys, int op, Object condition, int type) throws SQLException {
		IndexBase2 base = context;
		boolean isLeaf = (flags & 2) != 0;
		if (isLeaf) {
			byte b;
			// In the leaf that starts at position 0, bit 0 is skipped, so collectMatches and
			// collectAll never report row position 0.
			int i = baseOffset == 0 ? 1 : 0;
			switch (op) {
			// Operators 1036 and 1037 report every position whose bit equals keys[0][0]; 1082
			// stops after the first one.
			case 1036:
			case 1037:
				b = keys[0][0];
				for (; i < count; i++)
					if (BitUtils.getBit(bitmap[i / 8], i % 8) == b) {
						set.accept(baseOffset + i);
					}
				break;
			case 1082:
				b = keys[0][0];
				for (; i < count; i++)
					if (BitUtils.getBit(bitmap[i / 8], i % 8) == b) {
						set.accept(baseOffset + i);
						return;
					}
				break;
			default:
				// Any other operator tests each bit as a one-byte key through matchValue.
				byte[] keys1 = new byte[1];
				for (; i < count; i++) {
					keys1[0] = BitUtils.getBit(bitmap[i / 8], i % 8);
					int r = matchValue(base, keys1, 0, base.keyLength, keys, op, condition, false);
					if ((r & 1) != 0) {
						set.accept(baseOffset + i);
					}
				}
			}
		} else {
			int offset = 0;
			for (int i = 0; i < count; i++) {
				// Each 8-byte entry holds the highest position covered, then the child address.
				// The entry's offset is passed down as the child's slot in this node.
				int leftKid = ByteCodec.readIntBE(bitmap, offset + 4, getPageSize());
				BitmapIndexNode node1 = findOrCreateChild(this, leftKid, offset);
				node1.collectMatches(set, keys, op, condition, type);
				offset += 8;
			}
		}
	}

	public void collectAll(LongList bits) throws SQLException {
		boolean isLeaf = (flags & 2) != 0;
		if (isLeaf) {
			// Every counted position is reported, whatever its bit value.
			for (int i = baseOffset == 0 ? 1 : 0, offset = 0; i < count; ++i)
				bits.visit((long) (baseOffset + i));
		} else {
			int offset = 0;
			for (int i = 0; i < count; i++) {
				int leftKid = ByteCodec.readIntBE(bitmap, offset + 4, getPageSize());
				BitmapIndexNode node1 = findOrCreateChild(this, leftKid, offset);
				node1.collectAll(bits);
				offset += 8;
			}
		}
	}

	protected boolean setBit(byte[] keys, long node) throws SQLException {
		boolean isLeaf = (flags & 2) != 0;
		if (isLeaf) {
			// Only a position already within this leaf's count changes. Anything else, or a
			// position no entry covers, returns false.
			int i = (int) (node - baseOffset);
			if (i >= 0 && i < count) {
				if (keys[0] == 1) bitmap[i / 8] = BitUtils.setBit(bitmap[i / 8], i % 8);
				else bitmap[i / 8] = BitUtils.clearBit(bitmap[i / 8], i % 8);
				bitmapDirty = true;
				flushDirty();
				return true;
			}
		} else {
			int offset = 0;
			for (int i = 0; i < count; i++) {
				long l = ByteCodec.readIntBE(bitmap, offset, getPageSize());
				// Entries are in ascending order of highest position, so the first one reaching
				// node covers it.
				if (l >= node) {
					int leftKid = ByteCodec.readIntBE(bitmap, offset + 4, getPageSize());
					boolean yes = findOrCreateChild(this, leftKid, offset).setBit(keys, node);
					return yes;
				}
				offset += 8;
			}
		}
		return false;
	}

	protected final static void writeHeader(byte[] header, int flags, int nodeCnt, long prevNode, long nextNode) {
		ByteCodec.writeInt(flags, header, 0, 2);
		ByteCodec.writeInt(nodeCnt, header, 0 + 2, 2);
		ByteCodec.writeLong(prevNode, header, 0 + 2 + 2, 4);
		ByteCodec.writeLong(nextNode, header, 0 + 2 + 2 + 4, 4);
	}

	protected static void writeNode(byte[] header, int flags, byte[] keys, long node, long prev, long next) throws SQLException {
		// Example: node 8000 gives startNode 7936 and offset 64. The count becomes 65, and the bit
		// goes to byte 16 + 8 = 24, bit 0.
		long startNode = node / BITS_PER_NODE * BITS_PER_NODE;
		ByteCodec.writeLongBE(startNode, header, 12, 4);
		int offset = (int) (node - startNode);
		writeHeader(header, flags, offset + 1, prev, next);
		if (keys != null && keys[0] == 1) header[16 + offset / 8] = BitUtils.setBit(header[16 + offset / 8], offset % 8);
	}

	private long appendNode(int flags, byte[] keys, long node, int prev, int next) throws SQLException {
		// The node is built in a bucket-sized buffer and written at the current end of the file,
		// whose address is returned.
		byte[] node0 = new byte[context.getBucketSize()];
		writeNode(node0, flags, keys, node, prev, next);
		long lastNode = context.getSize();
		context.getCurrentPage().writeBytes(lastNode, node0);
		return lastNode;
	}

	protected boolean insert(byte[] keys, long position) throws SQLException {
		boolean isLeaf = (flags & 2) != 0;
		if (isLeaf) return updateLeaf(keys, position);
		else {
			int slotIndex = 0;
			long kidIndex = 0;
			for (int i = 0; i < count; i++) {
				long keyPos = ByteCodec.readIntBE(bitmap, slotIndex, getPageSize());
				// The scan stops at the first entry covering position; past every entry, slotIndex
				// ends at count * 8.
				if (keyPos < position) slotIndex += 8;
				else {
					kidIndex = ByteCodec.readIntBE(bitmap, slotIndex + 4, getPageSize());
					break;
				}
			}
			// No entry covers the position, so a fresh leaf is appended. Its entry gets the end of
			// the position's 3968-block: position 5000 gives 3968 + 3967 = 7935.
			if (kidIndex == 0) {
				long lastNode = appendNode(2, keys, position, -1, -1);
				insertEntry(slotIndex, position / BITS_PER_NODE * BITS_PER_NODE + BITS_PER_NODE - 1, (int) lastNode);
			} else {
				BitmapIndexNode node1 = findOrCreateChild(this, kidIndex, slotIndex);
				return node1.insert(keys, position);
			}
			return true;
		}
	}

	private boolean linkNode(long link, long node, boolean isPrev) throws SQLException {
		if (link != -1) {
			// The previous-node field is at +4 and the next-node field at +8 of the linked node.
			context.getCurrentPage().writeInt(link + (isPrev ? 4 : 8), (int) node);
			context.removePageAt(link);
			return true;
		}
		return false;
	}

	private void insertEntry(int offset, long maxPos, long kid) throws SQLException {
		IndexBase2 base = context;
		int keySize = 8;
		int maxCount = MAX_CHILDREN;
		// With room left, the entries from offset onward move up 8 bytes to make a slot.
		if (maxCount > count) {
			ArrayShift.move(bitmap, offset, offset + keySize, count * keySize - offset);
			ByteCodec.writeLongBE(maxPos, bitmap, offset, getPageSize());
			ByteCodec.writeLongBE(kid, bitmap, offset + 4, getPageSize());
			ByteCodec.writeInt(++count, header, 2, 2);
		} else {
			byte[] newBitmap = new byte[bitmap.length];
			// The kept count depends on where the new entry falls. For count 62 at the end (offset
			// 496), newCount is 61 and halfCount is 2. The right node then gets entry 61 and the
			// new entry.
			int newCount = offset / 8;
			if (newCount == 0) {
				newCount = (newCount + 1);
			} else if (newCount == count) {
				newCount = (newCount - 1);
			} else if (newCount > (2 * count / 3)) {
				newCount = (2 * count / 3);
			} else if (newCount > count / 3) newCount = (count / 2);
			else newCount = (count / 3);

			// Before the split there are count + 1 entries; newCount stay here and halfCount move
			// to the new right node.
			int halfCount = (count + 1) - newCount;

			if (offset < newCount * keySize) {
				int startPos = (newCount - 1) * keySize;
				ArrayUtils.copy(bitmap, startPos, newBitmap, 0, halfCount * keySize);
				ArrayShift.move(bitmap, offset, offset + keySize, startPos - offset);
				ByteCodec.writeLongBE(maxPos, bitmap, offset, getPageSize());
				ByteCodec.writeLongBE(kid, bitmap, offset + 4, getPageSize());
			} else {
				int startPos = newCount * keySize;
				ArrayUtils.copy(bitmap, startPos, newBitmap, 0, offset - startPos);
				ByteCodec.writeLongBE(maxPos, newBitmap, offset - startPos, getPageSize());
				ByteCodec.writeLongBE(kid, newBitmap, offset - startPos + 4, getPageSize());
				ArrayUtils.copy(bitmap, offset, newBitmap, offset - startPos + keySize, count * keySize - offset);
			}
			// A node that splits is no longer the root.
			boolean isRoot = (flags & 1) != 0;
			if (isRoot) {
				flags = (flags & 0xfffe);
				ByteCodec.writeInt(flags, header, 0, 2);
			}
			long posPtr = base.getSize();
			long parentPtr = (parent == null) ? base.getSize() : nodeId;
			if (parent != null) base.removePageAt(nodeId);
			ByteCodec.writeInt(halfCount, header, 2, 2);
			ByteCodec.writeLong(parentPtr, header, 4, 4);
			base.getCurrentPage().writeNode(posPtr, header, newBitmap);

			// The former next node now points back to the new right node.
			linkNode(nextNode, posPtr, true);

			count = newCount;
			ByteCodec.writeInt(count, header, 2, 2);
			ByteCodec.writeLong(prevNode, header, 4, 4);
			nextNode = posPtr;
			ByteCodec.writeLong(nextNode, header, 8, 4);

			// The previous node's next field is set to this node's address.
			linkNode(prevNode, parentPtr, false);

			if (parent == null) { // only split root
				// The left half is written to parentPtr. This object then becomes a two-entry root
				// over the left and right halves, written at nodeId by the flush below.
				base.getCurrentPage().writeNode(parentPtr, header, bitmap);
				initRoot(this, ByteCodec.readIntBE(bitmap, (newCount - 1) * keySize, getPageSize()), parentPtr, ByteCodec.readIntBE(newBitmap, (halfCount - 1) * keySize, getPageSize()),
						posPtr);
			} else {
				// This node's entry in the parent takes its new highest position. The right node's
				// entry goes right after it, which may split the parent in turn.
				int maxKid = ByteCodec.readIntBE(bitmap, (newCount - 1) * keySize, getPageSize());
				int parentOffset = findChildSlot();
				ByteCodec.writeIntBE(maxKid, ((AbstractIndexNode) parent).bitmap, parentOffset, getPageSize());
				long maxId = ByteCodec.readIntBE(newBitmap, (halfCount - 1) * keySize, getPageSize());
				((BitmapIndexNode) parent).insertEntry(parentOffset + keySize, maxId, posPtr);
			}
		}
		headerDirty = true;
		bitmapDirty = true;
		flushDirty();
	}

	private final int findChildSlot() throws SQLException {
		int nodeKid;
		if (parent == null) throw SQLState.SQLException(
				"Please reindex index expression " + context.expression + ": Failed to find his parent node for a child index node at:" + nodeId, 143360);

		AbstractIndexNode parent1 = (AbstractIndexNode) parent;
		// The cached slot is tried first; otherwise the parent's entries are scanned from offset 0
		// for this node's address.
		if ((nodeKid = (int) nodeId) == ByteCodec.readIntBE(parent1.bitmap, childSlot + 4, getPageSize())) {
			return childSlot;
		} else childSlot = 0;

		for (int i = 0; i < parent1.count; i++) {
			if (ByteCodec.readIntBE(parent1.bitmap, 4 + childSlot, getPageSize()) == nodeKid) return childSlot;
			childSlot += 8;
		}
		throw SQLState.SQLException(
				"Please reindex index expression " + context.expression + ": Failed to find a child node at:" + nodeId + " in his parent node.", 143360);
	}

	private final static void initRoot(BitmapIndexNode parent, long minPos1, long parentPtr1, long maxPos1, long posPtr1) {
		// A leaf root turning into an inner root needs the inner-sized header and entry area.
		if (parent.header.length == 16) {
			parent.header = new byte[12];
			parent.bitmap = new byte[500];
			parent.setPageSize(parent.context.getPageSize());
		}
		parent.flags = TYPE_ROOT;
		ByteCodec.writeInt(parent.flags, parent.header, 0, 2);
		parent.count = 2;
		ByteCodec.writeInt(parent.count, parent.header, 2, 2);
		parent.prevNode = -1L;
		ByteCodec.writeLong(parent.prevNode, parent.header, 4, 4);
		parent.nextNode = -1L;
		ByteCodec.writeLong(parent.nextNode, parent.header, 8, 4);

		int pos = 0;
		// Each entry is a 4-byte highest position followed by the child address in getPageSize()
		// bytes.
		ByteCodec.writeLongBE(minPos1, parent.bitmap, pos, 4);
		pos += 4;
		ByteCodec.writeLongBE(parentPtr1, parent.bitmap, pos, parent.getPageSize());
		pos += parent.getPageSize();

		ByteCodec.writeLongBE(maxPos1, parent.bitmap, pos, 4);
		pos += 4;
		ByteCodec.writeLongBE(posPtr1, parent.bitmap, pos, parent.getPageSize());
	}

	private boolean updateLeaf(byte[] keys, long node) throws SQLException {
		IndexBase2 base = context;
		int offset = (int) (node - baseOffset);
		long posPtr;
		// Example: with baseOffset 3968, node 4000 gives offset 32, which is byte 4, bit 0. A
		// count of 10 then grows to 33.
		if (offset >= 0 && offset < BITS_PER_NODE) {
			if (keys[0] == 1) bitmap[offset / 8] = BitUtils.setBit(bitmap[offset / 8], offset % 8);
			else bitmap[offset / 8] = BitUtils.clearBit(bitmap[offset / 8], offset % 8);
			if (offset >= count) ByteCodec.writeInt(count = offset + 1, header, 2, 2);
			bitmapDirty = true;
			headerDirty = true;
			flushDirty();
			return true;
		} else {
			// This leaf keeps its address unless it is the root; a root leaf is written at the end
			// of the file instead.
			posPtr = (parent == null) ? base.getSize() : (int) nodeId;
			if (parent != null) base.removePageAt(nodeId);
			long lastPtr = base.getSize();
			long minNode = 0, maxNode = 0;
			byte[] bytes = new byte[base.getBucketSize()];
			// A position below this leaf's range gets a new leaf placed before it in the chain;
			// otherwise the new leaf goes after it.
			if (offset < 0) {
				writeNode(bytes, 2, keys, node, prevNode, posPtr);
				linkNode(prevNode, lastPtr, false);
				prevNode = lastPtr;
				ByteCodec.writeLong(prevNode, header, 4, 4);
				minNode = lastPtr;
				maxNode = posPtr;
			} else {
				writeNode(bytes, 2, keys, node, posPtr, nextNode);
				linkNode(nextNode, lastPtr, true);
				nextNode = lastPtr;
				ByteCodec.writeLong(nextNode, header, 8, 4);
				minNode = posPtr;
				maxNode = lastPtr;
			}
			// The leaf that overflowed loses the root bit before both leaves are written.
			boolean isRoot = (flags & 1) != 0;
			if (isRoot) {
				flags = (flags & 0xfffe);
				ByteCodec.writeInt(flags, header, 0, 2);
			}
			base.getCurrentPage().writeNode(posPtr, header, bitmap);
			base.getCurrentPage().writeBytes(lastPtr, bytes);
			if (parent == null) {
				// The new root's entries are ordered by block. Node 10000 gives 7936 + 3967 =
				// 11903 as the new leaf's highest position.
				long newMax = node / BITS_PER_NODE * BITS_PER_NODE + BITS_PER_NODE - 1;
				long oldMax = baseOffset + BITS_PER_NODE - 1;
				if (offset <= 0) initRoot(this, newMax, minNode, oldMax, maxNode);
				else initRoot(this, oldMax, minNode, newMax, maxNode);
				headerDirty = true;
				bitmapDirty = true;
				flushDirty();
			} else {
				// The new leaf's entry goes right after this leaf's entry in the parent, or right
				// before it for a position below this leaf.
				posPtr = findChildSlot();
				if (offset >= 0) posPtr += 8;
				((BitmapIndexNode) parent).insertEntry((int) posPtr, node / BITS_PER_NODE * BITS_PER_NODE + BITS_PER_NODE - 1, lastPtr);
			}
			return true;
		}
	}
}
