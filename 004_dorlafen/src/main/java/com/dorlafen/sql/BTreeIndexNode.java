/*
 * Implements the nodes of an on-disk B-tree index. A node reads its page into a header and a
 * bitmap: leaf nodes keep prefix-compressed keys, while inner nodes keep fixed-size entries of
 * key, record id and child pointer. Lookups, range scans, inserts and removals start at a node and
 * recurse into children obtained through loadOrCreateChild, which reuses nodes cached by the
 * container. An inner entry carries the largest key of its child, so searches descend into the
 * first entries whose key is not below the sought key, and splits and the bulk loader write those
 * largest keys upward. Leaf inserts split a full node and push new entries into the parent, which
 * may split in turn, while removals that empty a node drop its parent entry. Mutations change
 * header and bitmap in memory, set headerDirty and bitmapDirty, and depend on flushDirty to write
 * them out.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ObjectList2;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ScanCallback;
import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * <p>
 * A node of a B-tree index.
 * </p>
 * <p>
 * Leaf nodes (flag bit 2) have a 24 byte header. Their keys are stored in a
 * compressed form: every slot at the start of the bitmap holds the record id
 * and two bit fields, the count of bytes shared with the previous key and the
 * count of trailing pad bytes. The remaining key bytes are stored from the end
 * of the bitmap backwards.
 * </p>
 * <p>
 * Inner nodes have a 12 byte header and store fixed-size entries made of the
 * key, the record id and the pointer to the child node.
 * </p>
 */
public class BTreeIndexNode extends AbstractIndexNode
{
	final protected static int TYPE_KEY_INT = 0;
	final protected static int TYPE_KEY_LONG = 1;
	final protected static int TYPE_KEY_BYTES = 2;

	// The offset of the entry of this node in the bitmap of its parent node.
	private int childOffset;

	// The first 2 bytes of the node, stores the binary flags of the node.
	private int flags = 0;

	// Page numbers of the previous and of the next node on the same level.
	private long prevPage = 0L;
	/**
	 * A value of -1 marks a missing neighbour: initRoot and the bulk loader write it, and
	 * updateLinkedPage does nothing for it.
	 */
	private long nextPage = 0L;

	// Free bytes left in the bitmap of a leaf node (2 bytes in the header).
	private int freeSpace = 0;

	// Mask applied to the record id read from the start of each slot.
	private int valueMask = 0;

	/**
	 * Masks of one or two bytes that select the bits of the prefix (left) and pad (right) length
	 * fields, starting at leftByteOffset or rightByteOffset inside a slot. Two bytes are used when
	 * the field's bit shift plus its width passes 8.
	 */
	private byte[] leftBitMask = null;
	private byte[] rightBitMask = null;

	/**
	 * Slot byte where each length field begins and the bit position of the field inside that byte,
	 * derived from keyBitOffset and leftBitWidth by load and again by shiftEntries.
	 */
	private int leftByteOffset;
	private int leftBitShift;
	private int rightByteOffset;
	private int rightBitShift;

	// Bit offset of the two length fields within a slot, and the widths of the
	// prefix length field (left) and the trailing pad length field (right).
	private short keyBitOffset = 0;
	private short leftBitWidth = 0;
	private short rightBitWidth = 0;

	// The following are used to optimize values fetching of a leaf node.
	private transient byte[] cachedBytes = null;
	/**
	 * cachedIndex counts how many slots rebuildCache has decoded, so cachedBytes holds the key of
	 * slot cachedIndex - 1, cachedOffset that slot's byte offset and cachedLength the start of its
	 * stored bytes in the bitmap tail. Any index below the starting value makes rebuildCache
	 * decode from slot 0 again.
	 */
	private transient int cachedIndex = 88888;
	private transient int cachedLength;
	private transient int cachedOffset;

	/**
	 * Width in bytes of the record id inside an inner entry. An entry is laid out as key, then a
	 * record id of this width, then a child pointer of getPageSize() bytes; readChildPointer,
	 * initRoot and insertChildEntry all depend on this layout.
	 */
	protected int getEntryHeaderSize()
	{
		return container.getPageSize();
	}

	/**
	 * Returns the byte offset of this node's entry in the parent's bitmap. It first checks the
	 * remembered childOffset and otherwise scans every parent entry, comparing the stored child
	 * pointer with this node's scaled-down id. For example, with a key length of 8 and both widths
	 * equal to 4, entries are 16 bytes apart and the pointer begins 12 bytes into each entry.
	 */
	private final int findPositionInParent() throws SQLException
	{
		if (this.parent == null)
		{
			throw SQLState.SQLException("Please reindex index expression " + container.expression +
					": Failed to find his parent node for a child index node at:" + nodeId, 143360);
		}

		AbstractIndexNode parent = (AbstractIndexNode)this.parent;
		// Child pointers are stored scaled down, so the id is scaled down the same way before
		// comparing.
		int tmpId = container.scaleDownToInt(nodeId);

		// The cached offset is verified first to avoid reading the whole
		// parent bitmap.
		if (childOffset < parent.count && tmpId == ByteCodec.readIntBE(parent.bitmap,
				childOffset + container.keyLength + ((BTreeIndexNode)parent).getEntryHeaderSize(), parent.getPageSize()))
		{
			return childOffset;
		}

		// On a miss the scan restarts at offset 0 and leaves childOffset on the matching entry, so
		// the next call succeeds on the quick check.
		childOffset = 0;
		for (int i = 0; i < parent.count; i++, childOffset += container.keyLength + ((BTreeIndexNode)parent).getEntryHeaderSize() + parent.getPageSize())
		{
			int readTmpId = ByteCodec.readIntBE(parent.bitmap,
					childOffset + container.keyLength + ((BTreeIndexNode)parent).getEntryHeaderSize(), parent.getPageSize());
			if (readTmpId == tmpId) { return childOffset; }
		}

		throw SQLState.SQLException("Please reindex index expression " + container.expression +
				": Failed to find a child node at:" + nodeId + " in his parent node.", 143360);
	}

	/**
	 * Reads the page during construction, so header, bitmap and the leaf bit-field layout are
	 * ready as soon as the node exists.
	 */
	protected BTreeIndexNode(BTreeIndexFile container) throws SQLException
	{
		super(container);

		load();
	}

	/**
	 * Try to load a node instance from the cache, create a new node if the node does not
	 * exist.
	 */
	private static BTreeIndexNode loadOrCreateChild(BTreeIndexNode parent, long nodeId, int childOffset) throws SQLException
	{
		// A node taken from the cache keeps the childOffset it was built with;
		// findPositionInParent rescans the parent when that offset has become stale.
		BTreeIndexNode node = (BTreeIndexNode)(parent.container.lookupNode(parent, nodeId));
		if (node == null)
		{
			node = new BTreeIndexNode(parent, nodeId, childOffset);
			parent.container.cacheNode(node);
		}

		return node;
	}

	private BTreeIndexNode(BTreeIndexNode parent, long nodeId, int childOffset) throws SQLException
	{
		super(parent, nodeId);

		// Set before load() so that the position hint is in place once the node is readable.
		this.childOffset = childOffset;

		load();
	}

	/**
	 * Reads the header and the bitmap of this node from the node store.
	 */
	protected void load() throws SQLException
	{
		// Rejects a node id beyond the length of the current page store before anything is read,
		// reporting the index as corrupted.
		if (nodeId > this.container.getCurrentPage().length())
		{
			throw SQLState.SQLException("Please reindex index expression " + this.container.expression +
					": Found some corrupted information at:" + nodeId, 143360);
		}

		BTreeIndexFile container = (BTreeIndexFile)this.container;

		// Only the two flag bytes are read first, because the leaf bit decides how large the
		// header and bitmap buffers must be.
		byte[] flagBytes = new byte[2];
		container.getCurrentPage().read(nodeId, flagBytes);
		flags = ByteCodec.readInt(flagBytes, 0, 2);

		// Leaves use a 24-byte header with an extendedNodeSize bitmap; inner nodes use a 12-byte
		// header with a nodeSize bitmap.
		boolean flagTwo = (flags & 2) != 0;
		if (flagTwo)
		{
			header = new byte[24];
			this.bitmap = new byte[container.extendedNodeSize];
		}

		else
		{
			header = new byte[12];
			this.bitmap = new byte[container.nodeSize];
		}

		// The count is at bytes 2-3, and the previous and next page numbers occupy 4 bytes each at
		// offsets 4 and 8.
		container.getCurrentPage().readNode(nodeId, header, this.bitmap);
		count = ByteCodec.readInt(header, 2, 2);

		prevPage = ByteCodec.readInt(header, 4, 4);
		nextPage = ByteCodec.readInt(header, 8, 4);

		if (flagTwo)
		{
			// Leaf-only header fields: free bytes at 12, the record id mask at 14, all-ones field
			// masks at 18 and 19, keyBitOffset at 20, the two field widths at 21 and 22, and the
			// slot size at 23, which becomes getPageSize() for a leaf.
			freeSpace = ByteCodec.readInt(header, 12, 2);
			valueMask = ByteCodec.readInt(header, 14, 4);
			short leftBits = ByteCodec.toUnsigned(header[18]);
			short rightBits = ByteCodec.toUnsigned(header[19]);

			keyBitOffset = ByteCodec.toUnsigned(header[20]);
			leftBitWidth = ByteCodec.toUnsigned(header[21]);
			rightBitWidth = ByteCodec.toUnsigned(header[22]);
			setPageSize(ByteCodec.toUnsigned(header[23]));

			// Example: keyBitOffset 13 and leftBitWidth 4 give leftByteOffset 1 and shift 5. Since
			// 5 + 4 > 8, the mask has two bytes: 0x0F << 5 gives 0xE0 and 0x0F >>> 3 gives 0x01.
			leftByteOffset = keyBitOffset / 8;
			leftBitShift = keyBitOffset % 8;
			if (leftBitShift + leftBitWidth > 8)
			{
				leftBitMask = new byte[2];
			}
			else
			{
				leftBitMask = new byte[1];
			}

			leftBitMask[0] = (byte)(leftBits << leftBitShift);
			if (leftBitMask.length == 2)
			{
				leftBitMask[1] = (byte)(leftBits >>> 8 - leftBitShift);
			}

			// The right field starts directly after the left one. Continuing the example, bit 17
			// gives rightByteOffset 2 and shift 1, and 1 + 4 <= 8 gives a single mask byte of
			// 0x1E.
			rightByteOffset = (keyBitOffset + leftBitWidth) / 8;
			rightBitShift = (keyBitOffset + leftBitWidth) % 8;
			if (rightBitShift + rightBitWidth > 8)
			{
				rightBitMask = new byte[2];
			}
			else
			{
				rightBitMask = new byte[1];
			}

			rightBitMask[0] = (byte)(rightBits << rightBitShift);
			if (rightBitMask.length == 2)
			{
				rightBitMask[1] = (byte)(rightBits >>> 8 - rightBitShift);
			}
		}
	}

	/**
	 * Combines the masked bytes with the byte at offset + 1 as the higher one, then shifts the
	 * field down to bit 0. Example: masks {0xE0, 0x01} over data bytes 0xA0 and 0x01 give 0x1A0,
	 * and 0x1A0 >>> 5 is 13.
	 */
	private final static int readBitsField(byte[] mask, byte[] data, int offset, int shift)
	{
		int value = 0;
		for (int i = mask.length - 1; i >= 0; i--)
		{
			value = (value << 8) | (mask[i] & data[offset + i] & 0xFF);
		}

		return value >>> shift;
	}

	/**
	 * Reports every non-zero record id below this node in slot order: leaves read them from the
	 * slot starts, and inner nodes recurse into each child in entry order.
	 */
	@Override
	public final void collectAll(LongList visitor) throws SQLException
	{
		int entryHeaderSize = getEntryHeaderSize();

		int offset = 0;
		if ((flags & 2) != 0)
		{
			// The record id occupies the bits below keyBitOffset, so at most ceil(keyBitOffset /
			// 8) bytes, capped at 4, are read and valueMask removes the length-field bits that
			// share the top byte. With keyBitOffset 13, two bytes are read and masked with 0x1FFF.
			int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
			if (width > 4)
			{
				width = 4;
			}

			for (int i = 0; i < count; i++)
			{
				int value = ByteCodec.readInt(bitmap, offset, width) & valueMask;

				// A masked value of 0 is not reported.
				if (value > 0)
				{
					visitor.visit((long)value);
				}
				offset += getPageSize();
			}
		}
		else
		{
			// Inner entries have a fixed size, so each child pointer is found at a multiple of the
			// key length plus both field widths.
			for (int i = 0; i < count; offset += container.keyLength + entryHeaderSize + getPageSize(), i++)
			{
				BTreeIndexNode node = loadOrCreateChild(this, readChildPointer(bitmap, offset), offset);
				node.collectAll(visitor);
			}
		}
	}

	/**
	 * The pointer follows the key and the record id, is read big-endian in getPageSize() bytes,
	 * and is scaled up to a node id.
	 */
	@Override
	public int readChildPointer(byte[] data, int offset)
	{
		return container.scaleUpInt(ByteCodec.readIntBE(data, offset + container.keyLength + getEntryHeaderSize(),
				getPageSize()));
	}

	/**
	 * Inverse of readChildPointer: scales the node id down and writes it big-endian at the same
	 * place in the entry.
	 */
	public void writeChildPointer(long value, byte[] data, int offset)
	{
		ByteCodec.writeIntBE(scaleDownToInt(value), data, offset + container.keyLength + getEntryHeaderSize(), getPageSize());
	}

	public int scaleDownToInt(long value)
	{
		return container.scaleDownToInt(value);
	}

	/**
	 * Return all records in this node.
	 */
	public ObjectList2 getRecords() throws SQLException
	{
		// Collects the full keys stored under this node, in the order fillRecords decodes them.
		ObjectList2 records = new ObjectList2();
		fillRecords(records);
		return records;
	}

	/**
	 * Leaves decode their keys in slot order. The stored bytes of slot 0 sit at the very end of
	 * the bitmap and those of each later slot sit directly below the previous one. Example with
	 * key length 6: "abc" plus 3 pads has prefix 0 and pads 3 and stores 3 bytes at the end; "abd"
	 * has prefix 2 and pads 3 and stores only "d", just below.
	 */
	private final void fillRecords(ObjectList2 records) throws SQLException
	{
		int valueOffset;

		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if ((flags & 2) != 0)
		{
			// The buffer is reused from slot to slot, so the prefix bytes shared with the previous
			// key are already in place when the next slot is decoded.
			byte[] key = new byte[container.keyLength];
			int offset = -getPageSize();
			int length = bitmap.length;
			int keyLength = 0;
			int leftBytes = 0;
			int rightBytes = 0;

			int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
			if (width > 4)
			{
				width = 4;
			}

			for (int i = 0; i < count; i++)
			{
				offset += getPageSize();
				leftBytes = readBitsField(leftBitMask, bitmap, offset + leftByteOffset, leftBitShift);
				rightBytes = readBitsField(rightBitMask, bitmap, offset + rightByteOffset, rightBitShift);

				// Stored length equals the key length minus the shared prefix minus the trailing
				// pads; a negative result means the fields exceed the key and the page is treated
				// as corrupted.
				keyLength = container.keyLength - leftBytes - rightBytes;
				if (keyLength < 0)
				{
					throw SQLState.SQLException("Please reindex index expression " + container.expression +
							": Found some corrupted information at:" + nodeId, 143360);
				}

				// length moves down through the tail of the bitmap by the number of bytes stored
				// for this slot.
				length -= keyLength;
				valueOffset = length;

				for (int j = 0; j < keyLength; j++)
					key[leftBytes + j] = bitmap[valueOffset + j];
				// Trailing pad positions are filled with the container's pad byte, because pads
				// are never stored.
				for (int j = leftBytes + keyLength; j < key.length; j++)
					key[j] = container.getPadByte();
				records.addRecord(ArrayUtils.copyOf(key));
			}
		}
		else
		{
			// Inner nodes hold no keys of their own here; each child is decoded in entry order.
			int entryHeaderSize = getEntryHeaderSize();

			int offset = 0;
			for (int i = 0; i < count; i++, offset += container.keyLength + entryHeaderSize + getPageSize())
			{
				BTreeIndexNode node = loadOrCreateChild(this, readChildPointer(bitmap, offset), offset);
				node.fillRecords(records);
			}
		}
	}

	/**
	 * Scans this node and its child nodes for the entries matching the given
	 * keys and reports the matching record ids to the callback.
	 */
	@Override
	public void collectMatches(ScanCallback callback, byte[][] rawKeys, int searchType, Object tid, int length)
			throws SQLException
	{
		// Keys are encoded for comparison against inner entries, which hold encoded keys. The flag
		// is true only when the search length covers the whole key, and the raw keys are kept for
		// matching leaf slots.
		byte[][] keys = new byte[rawKeys.length][];
		for (int i = 0; i < rawKeys.length; i++)
		{
			keys[i] = ((BTreeIndexFile)container).encodeKey(rawKeys[i], length == container.keyLength);
		}

		scanRangeInternal(callback, rawKeys, keys, searchType, tid, length);
	}

	/**
	 * This is the internal scanRange search method.
	 */
	private void scanRangeInternal(ScanCallback callback, byte[][] rawKeys, byte[][] keys, int searchType, Object tid,
			int length) throws SQLException
	{
		byte[] key;
		int end;
		int offset = 0;

		int cond = 0;

		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if ((flags & 2) != 0)
		{

			key = new byte[container.keyLength];
			offset = -getPageSize();
			int length_ = bitmap.length;
			int keyLength = 0;
			int leftBytes = 0;
			int rightBytes = 0;
			int pos = 0;
			// Starts at -1 so that the first slot is never taken for a repeat of the previous key.
			int lastRightBytes = -1;

			int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
			if (width > 4)
			{
				width = 4;
			}

			for (int i = 0; i < count; i++)
			{
				offset += getPageSize();

				leftBytes = readBitsField(leftBitMask, bitmap, offset + leftByteOffset, leftBitShift);
				rightBytes = readBitsField(rightBitMask, bitmap, offset + rightByteOffset, rightBitShift);

				keyLength = container.keyLength - leftBytes - rightBytes;
				// A slot that stores no bytes and has the same pad count as the previous decoded
				// slot repeats that key, so the previous match result in cond is reused without
				// calling matchValue again.
				if (keyLength == 0 && lastRightBytes == rightBytes)
				{
					if ((cond & 1) != 0)
					{
						pos = ByteCodec.readInt(bitmap, offset, width) & valueMask;
						if (pos > 0)
						{
							callback.onValue(pos);
						}
					}
				}
				else
				{
					// Otherwise the stored bytes are copied behind the shared prefix, which the
					// key buffer still holds from the previous slot, and the rest is filled with
					// pad bytes.
					length_ -= keyLength;
					System.arraycopy(bitmap, length_, key, leftBytes, keyLength);
					for (int j = leftBytes + keyLength; j < key.length; j++)
						key[j] = container.getPadByte();

					// Leaf slots are matched against the raw keys with the last argument false. In
					// the result, bit 2 ends this node's scan, and bit 1 reports the slot's record
					// id.
					cond = matchValue(container, key, 0, length, rawKeys, searchType, tid, false);
					if ((cond & 2) != 0)
					{
						return;
					}

					if ((cond & 1) != 0)
					{
						pos = ByteCodec.readInt(bitmap, offset, width) & valueMask;
						if (pos > 0)
						{
							callback.onValue(pos);
						}
					}

					lastRightBytes = rightBytes;
				}
			}
		}
		else
		{
			// Inner entries are keyOffset bytes apart. Without a narrower start, every entry from
			// 0 to count is tested.
			int entryHeaderSize = getEntryHeaderSize();

			int keyOffset = container.keyLength + entryHeaderSize + getPageSize();
			int start = 0;
			end = count;
			// For search type 1036, the scan begins at the binary-search position of the first
			// encoded key. A negative result r becomes the insertion point -1 - r, so -3 becomes
			// 2.
			if (searchType == 1036)
			{
				start = ArrayUtils.binarySearch(bitmap, 0, count, keyOffset, keys[0]);
				if (start < 0)
				{
					start = -1 - start;
				}
				// In a unique index, a search key of full length can match only one child, so the
				// range shrinks to that single entry.
				if (container.isUnique() && start < count && container.keyLength == keys[0].length)
				{
					end = start + 1;
				}

				offset = start * keyOffset;
			}

			for (int i = start; i < end; offset += keyOffset, i++)
			{
				cond = matchValue(container, bitmap, offset, length, keys, searchType, tid, true);

				// If the node is not leaf, read the child node in the index
				// file and run the matching within that node.
				if ((cond & 4) == 0)
				{
					BTreeIndexNode node = loadOrCreateChild(this, readChildPointer(bitmap, offset), offset);
					node.scanRangeInternal(callback, rawKeys, keys, searchType, tid, length);
					if ((cond & 2) != 0)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Scans this node and its child nodes for the entries matching the given
	 * cursor and reports the matching record ids to the callback.
	 */
	@Override
	public void optimize(ScanCallback callback, KeyedValueEncoder cursor, final KeyLayout position)
			throws SQLException
	{
		// Encodes each cursor value for comparison with inner entries. The flag is true when the
		// key part addressed by cursor.keys[i] ends exactly at the end of the key, using starts
		// plus lengths from the layout.
		byte[][][] searchKeys = new byte[cursor.encoded.length][][];
		for (int i = 0; i < cursor.encoded.length; i++)
		{
			searchKeys[i] = new byte[cursor.encoded[i].length][];
			for (int j = 0; j < cursor.encoded[i].length; j++)
			{
				boolean rightMost = position.starts[cursor.keys[i]] + position.lengths[cursor.keys[i]] == container.keyLength;
				searchKeys[i][j] = ((BTreeIndexFile)container).encodeKey(cursor.encoded[i][j], rightMost);
			}
		}

		scanWithCursorInternal(callback, cursor, position, searchKeys);
	}

	/**
	 * This is the internal scanWithCursor searching method.
	 */
	private void scanWithCursorInternal(ScanCallback callback, KeyedValueEncoder cursor, final KeyLayout position,
			byte[][][] searchKeys) throws SQLException
	{
		// Same walk as scanRangeInternal, but matchKeysWith is used against the cursor, and inner
		// nodes test every entry with no binary-search start.
		byte[] key;
		int offset;

		int cond = 0;

		IndexBase2 container = this.container;

		if ((flags & 2) != 0)
		{

			key = new byte[container.keyLength];
			offset = -getPageSize();
			int length_ = bitmap.length;
			int keyLength = 0;
			int leftBytes = 0;
			int rightBytes = 0;
			int pos = 0;
			int lastRightBytes = -1;

			int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
			if (width > 4)
			{
				width = 4;
			}

			for (int i = 0; i < count; i++)
			{
				offset += getPageSize();

				leftBytes = readBitsField(leftBitMask, bitmap, offset + leftByteOffset, leftBitShift);
				rightBytes = readBitsField(rightBitMask, bitmap, offset + rightByteOffset, rightBitShift);

				keyLength = container.keyLength - leftBytes - rightBytes;
				if (keyLength == 0 && lastRightBytes == rightBytes)
				{
					if ((cond & 1) != 0)
					{
						pos = ByteCodec.readInt(bitmap, offset, width) & valueMask;
						if (pos > 0)
						{
							callback.onValue(pos);
						}
					}
				}
				else
				{
					length_ -= keyLength;
					System.arraycopy(bitmap, length_, key, leftBytes, keyLength);
					for (int j = leftBytes + keyLength; j < key.length; j++)
						key[j] = container.getPadByte();

					// Leaf keys are compared in decoded form with the last argument false; inner
					// entries below pass the raw bitmap and true.
					cond = matchKeysWith(container, key, 0, cursor, position, searchKeys, false);
					if ((cond & 2) != 0)
					{
						return;
					}

					if ((cond & 1) != 0)
					{
						pos = ByteCodec.readInt(bitmap, offset, width) & valueMask;
						if (pos > 0)
						{
							callback.onValue(pos);
						}
					}

					lastRightBytes = rightBytes;
				}
			}
		}
		else
		{
			int entryHeaderSize = getEntryHeaderSize();

			int keyOffset = container.keyLength + entryHeaderSize + getPageSize();
			offset = 0;

			for (int i = 0; i < count; offset += keyOffset, i++)
			{
				cond = matchKeysWith(container, bitmap, offset, cursor, position, searchKeys, true);
				// If the node is not leaf, read the child node in the index
				// file and run the matching within that node.
				if ((cond & 4) == 0)
				{
					loadOrCreateChild(this, readChildPointer(bitmap, offset), offset).scanWithCursorInternal(callback,
							cursor, position, searchKeys);
					if ((cond & 2) != 0)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Search the value of the key.
	 */
	@Override
	public int findIndex(byte[] rawKey) throws SQLException
	{
		// The raw key is compared in leaves and the encoded key in inner nodes, so both are passed
		// down.
		return searchKeyInternal(rawKey, ((BTreeIndexFile)container).encodeKey(rawKey, true));
	}

	/**
	 * Returns the record id stored for the key, or 0 if the key is not found.
	 */
	private int searchKeyInternal(byte[] rawKey, byte[] key) throws SQLException
	{
		// Returns the masked record id of the first equal leaf slot found, or 0. Leaves are
		// scanned linearly because compressed keys can only be decoded in sequence: a positive
		// comparison ends the search with 0, and 0 returns the record id.
		int pos = 0;
		int offset = 0;

		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if ((flags & 2) != 0)
		{

			byte[] gKey = new byte[container.keyLength];
			offset = -getPageSize();
			int length_ = bitmap.length;
			int keyLength = 0;
			int leftBytes = 0;
			int rightBytes = 0;

			int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
			if (width > 4)
			{
				width = 4;
			}

			for (int i = 0; i < count; i++)
			{
				offset += getPageSize();
				leftBytes = readBitsField(leftBitMask, bitmap, offset + leftByteOffset, leftBitShift);
				rightBytes = readBitsField(rightBitMask, bitmap, offset + rightByteOffset, rightBitShift);

				keyLength = container.keyLength - leftBytes - rightBytes;
				length_ -= keyLength;
				for (int j = 0; j < keyLength; j++)
					gKey[leftBytes + j] = bitmap[length_ + j];
				for (int j = leftBytes + keyLength; j < gKey.length; j++)
					gKey[j] = container.getPadByte();

				int cond = container.compareKey(gKey, 0, container.keyLength, rawKey);
				// Less than the end one?
				if (cond > 0)
				{
					return 0;
				}
				if (cond == 0) { return ByteCodec.readInt(bitmap, offset, width) & valueMask; }
			}
			return 0;
		}

		int entryHeaderSize = getEntryHeaderSize();

		// Inner search: binary-search the encoded key. Because each entry holds its child's
		// largest key, the first entry not below the key leads to the child that can contain it.
		int keyOffset = container.keyLength + entryHeaderSize + getPageSize();
		int end = count;
		int start = ArrayUtils.binarySearch(bitmap, 0, count, keyOffset, key);
		if (start < 0)
		{
			start = -1 - start;
		}
		// In a unique index only that one entry needs to be tried.
		if (container.isUnique() && start < count)
		{
			end = start + 1;
		}

		offset = start * keyOffset;

		// A child whose largest key equals the search key may be followed by children holding the
		// same key, so the loop continues while the comparison is 0 and stops after the first
		// greater entry.
		for (int i = start; i < end; offset += keyOffset, i++)
		{
			int cond = container.compareKey(bitmap, offset, container.keyLength, key);
			// Greater than the beginning one?
			if (cond >= 0)
			{
				BTreeIndexNode node = loadOrCreateChild(this, readChildPointer(bitmap, offset), offset);
				pos = node.searchKeyInternal(rawKey, key);
				if (pos > 0)
				{
					return pos;
				}
				if (cond > 0)
				{
					break;
				}
			}
		}

		return 0;
	}

	// --------------------------------------------------------------------------------
	// Bit operation helpers
	// --------------------------------------------------------------------------------

	/**
	 * Returns how many bytes at the end of the array are equal to the given byte.
	 */
	private final static int countTrailingEqual(byte[] value, byte equalMark)
	{
		return countTrailingEqualFrom(value, value.length, equalMark);
	}

	/**
	 * Counts backwards from index end - 1. With end 0 the result is 0.
	 */
	private final static int countTrailingEqualFrom(byte[] value, int end, byte equalMark)
	{
		int from = end - 1;
		for (; from >= 0 && value[from] == equalMark; from--)
			;
		return end - 1 - from;
	}

	/**
	 * Compares only the first byteLength bytes, so byteLength must not exceed the length of either
	 * array.
	 */
	private final static int commonPrefixLength(byte[] a, byte[] b, int byteLength)
	{
		int common = 0;
		for (; common < byteLength && a[common] == b[common]; common++)
			;
		return common;
	}

	/**
	 * Writes a full leaf slot at offset. The record id goes low byte first, the rest of the slot
	 * up to byteLength is zeroed, and then both length fields are ORed in. The record id has to
	 * fit below the length fields, since their bits are combined by OR. Example: id 300 is written
	 * as 0x2C, 0x01.
	 */
	private static void writeKeyBits(byte[] bitmap, int offset, long recordId, int leftBytes, int rightBytes, int byteLength,
			byte[] leftMask, int leftByteOffset, int leftBitShift, byte[] rightMask, int rightByteOffset,
			int rightBitShift)
	{
		int pos = 0;
		while (recordId > 0)
		{
			bitmap[offset + pos] = (byte)(recordId & 0xFF);
			recordId >>>= 8;
			pos++;
		}

		// Zeroing the rest of the slot clears bits left from an earlier occupant before the OR
		// below.
		while (pos < byteLength)
		{
			bitmap[offset + pos] = 0;
			pos++;
		}

		bitmap[offset + leftByteOffset] |= (byte)(leftBytes << leftBitShift & 0xFF);
		if (leftMask.length == 2)
		{
			bitmap[offset + leftByteOffset + 1] |= (byte)(leftBytes >>> 8 - leftBitShift);
		}

		bitmap[offset + rightByteOffset] |= (byte)(rightBytes << rightBitShift & 0xFF);
		if (rightMask.length == 2)
		{
			bitmap[offset + rightByteOffset + 1] |= (byte)(rightBytes >>> 8 - rightBitShift);
		}
	}

	/**
	 * Rewrites only the two length fields of an existing slot. The left field's bits are cleared
	 * in its first byte, which keeps the record id bits below leftBitShift, and every later byte
	 * of the slot is zeroed. That covers the right field, which follows the left one, and no
	 * record id bits live there.
	 */
	private void writeBitFields(byte[] bitmap, int offset, int leftBytes, int rightBytes)
	{
		bitmap[offset + leftByteOffset] &= 0xFF ^ leftBitMask[0];
		for (int i = leftByteOffset + 1; i < getPageSize(); i++)
		{
			bitmap[offset + i] = 0;
		}

		// Count of bytes shared with the previous key
		bitmap[offset + leftByteOffset] |= (byte)(leftBytes << leftBitShift & 0xFF);
		if (leftBitMask.length == 2)
		{
			bitmap[offset + leftByteOffset + 1] |= (byte)(leftBytes >>> 8 - leftBitShift);
		}

		// Count of trailing pad bytes
		bitmap[offset + rightByteOffset] |= (byte)(rightBytes << rightBitShift & 0xFF);
		if (rightBitMask.length == 2)
		{
			bitmap[offset + rightByteOffset + 1] |= (byte)(rightBytes >>> 8 - rightBitShift);
		}
	}

	/**
	 * Widens every slot by length bytes, inserting zero bytes at keyBitOffset so that the record
	 * id gains length * 8 bits while the length fields move up with it. Slots are rebuilt from the
	 * last one backwards into the larger layout, so no unread byte is overwritten. The caller must
	 * already have checked that the free space covers count * length bytes.
	 */
	private void shiftEntries(int length)
	{
		int writeOffset = (getPageSize() + length) * count - 1;
		// With a byte-aligned field, each new slot becomes the record id bytes, then the zero
		// bytes, then the field bytes.
		if (leftBitShift == 0)
		{
			for (int off = (count - 1) * getPageSize(); off >= 0; off -= getPageSize())
			{
				for (int j = getPageSize() - 1; j >= leftByteOffset; j--)
				{
					bitmap[writeOffset--] = bitmap[off + j];
				}

				for (int b = 0; b < length; b++)
				{
					bitmap[writeOffset--] = 0;
				}

				for (int j = leftByteOffset - 1; j >= 0; j--)
				{
					bitmap[writeOffset--] = bitmap[off + j];
				}
			}
		}
		else
		{
			// Otherwise the byte at leftByteOffset is split: its low bits (record id) stay in
			// front of the zeros, and its high bits (field) move behind them with the same shift.
			// Example: 3-byte slots with keyBitOffset 13 and length 1 become 4-byte slots with
			// keyBitOffset 21.
			byte lower = (byte)((1 << leftBitShift) - 1);
			byte higher = (byte)~lower;
			for (int off = (count - 1) * getPageSize(); off >= 0; off -= getPageSize())
			{
				for (int j = getPageSize() - 1; j > leftByteOffset; j--)
				{
					bitmap[writeOffset--] = bitmap[off + j];
				}

				bitmap[writeOffset--] = (byte)(bitmap[off + leftByteOffset] & higher);
				for (int b = 0; b < length - 1; b++)
				{
					bitmap[writeOffset--] = 0;
				}
				bitmap[writeOffset--] = (byte)(bitmap[off + leftByteOffset] & lower);

				for (int j = leftByteOffset - 1; j >= 0; j--)
				{
					bitmap[writeOffset--] = bitmap[off + j];
				}
			}
		}

		// The header is brought into line with the new layout: free space, keyBitOffset, valueMask
		// (the lowest keyBitOffset bits), slot size, and the recomputed field positions and masks,
		// as load computes them.
		freeSpace -= count * length;
		ByteCodec.writeInt(freeSpace, header, 12, 2);

		keyBitOffset += length * 8;
		header[20] = (byte)keyBitOffset;

		valueMask = 0xFFFFFFFF >>> (keyBitOffset >= 32 ? 0 : 32 - keyBitOffset);
		ByteCodec.writeInt(valueMask, header, 14, 4);

		setPageSize(getPageSize() + length);
		header[23] = (byte)getPageSize();

		int leftBits = ByteCodec.readIntBE(header, 18, 1);
		int rightBits = ByteCodec.readIntBE(header, 19, 1);

		leftByteOffset = keyBitOffset / 8;
		leftBitShift = keyBitOffset % 8;
		if (leftBitShift + leftBitWidth > 8)
		{
			leftBitMask = new byte[2];
		}
		else
		{
			leftBitMask = new byte[1];
		}

		leftBitMask[0] = (byte)(leftBits << leftBitShift);
		if (leftBitMask.length == 2)
		{
			leftBitMask[1] = (byte)(leftBits >>> 8 - leftBitShift);
		}

		rightByteOffset = (keyBitOffset + leftBitWidth) / 8;
		rightBitShift = (keyBitOffset + leftBitWidth) % 8;
		if (rightBitShift + rightBitWidth > 8)
		{
			rightBitMask = new byte[2];
		}
		else
		{
			rightBitMask = new byte[1];
		}

		rightBitMask[0] = (byte)(rightBits << rightBitShift);
		if (rightBitMask.length == 2)
		{
			rightBitMask[1] = (byte)(rightBits >>> 8 - rightBitShift);
		}
	}

	/**
	 * Must run whenever the slots or bitmap change, because the cache positions refer to the old
	 * layout.
	 */
	private void invalidateCache()
	{
		cachedIndex = 88888;
	}

	/**
	 * Returns the tail position where the stored bytes of slot keyIndex - 1 begin, which is the
	 * lowest tail byte used by the first keyIndex slots.
	 */
	private int getCachedLength(int keyIndex)
	{
		if (cachedIndex != keyIndex)
		{
			rebuildCache(keyIndex);
		}

		return cachedLength;
	}

	/**
	 * Decodes forward from the cached position when keyIndex is not below it, and from slot 0
	 * otherwise, then returns a copy of the key of slot keyIndex - 1. The copy stays valid after
	 * the cache moves on. Example: rebuildCache(3) after rebuildCache(1) decodes only slots 1 and
	 * 2.
	 */
	private byte[] rebuildCache(int keyIndex)
	{
		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if (cachedIndex != keyIndex)
		{
			int prevIndex;
			if (keyIndex < cachedIndex)
			{
				prevIndex = keyIndex;
				cachedOffset = -getPageSize();
				cachedLength = bitmap.length;
				if (cachedBytes == null)
				{
					cachedBytes = new byte[container.keyLength];
				}
			}
			else
			{
				prevIndex = keyIndex - cachedIndex;
				cachedOffset = (cachedIndex - 1) * getPageSize();
			}

			for (int i = 0; i < prevIndex; i++)
			{
				cachedOffset += getPageSize();

				int leftBytes = readBitsField(leftBitMask, bitmap, cachedOffset + leftByteOffset, leftBitShift);
				int rightBytes = readBitsField(rightBitMask, bitmap, cachedOffset + rightByteOffset,
						rightBitShift);

				int keyLength = container.keyLength - leftBytes - rightBytes;
				cachedLength -= keyLength;
				for (int j = 0; j < keyLength; j++)
					cachedBytes[leftBytes + j] = bitmap[cachedLength + j];
				for (int j = leftBytes + keyLength; j < cachedBytes.length; j++)
					cachedBytes[j] = container.getPadByte();
			}

			cachedIndex = keyIndex;
		}

		// A new array is returned because cachedBytes is overwritten by the next rebuild.
		byte[] copy = new byte[cachedBytes.length];
		for (int i = 0; i < cachedBytes.length; i++)
		{
			copy[i] = cachedBytes[i];
		}
		return copy;
	}

	/**
	 * Returns the masked record id of slot keyIndex - 1, using the same width rule as collectAll.
	 */
	private int getCachedValue(int keyIndex)
	{
		if (cachedIndex != keyIndex)
		{
			rebuildCache(keyIndex);
		}

		int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
		if (width > 4)
		{
			width = 4;
		}

		return ByteCodec.readInt(bitmap, cachedOffset, width) & valueMask;
	}

	// --------------------------------------------------------------------------------
	// Insertions
	// --------------------------------------------------------------------------------
	private boolean insertIntoLeaf(byte[] rawKey, byte[] key, long recordId) throws SQLException
	{
		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if (rawKey.length > container.keyLength)
			throw SQLState.SQLException(
					"An unknown error when insert: keyLength is " + container.keyLength + " but the value length is " +
							rawKey.length, 139264);

		int cond;
		if (container.isUnique())
		{
			cond = 1033;
		}
		else
		{
			cond = 1033;
		}
		int end = -1;
		byte[] newKey = new byte[container.keyLength];
		int lastRightBytes = 0;
		byte[] gKey = new byte[container.keyLength];
		int pos = -getPageSize();
		int length = bitmap.length;
		int keyLength = 0;
		int leftBytes = 0;
		int rightBytes = 0;

		int i = 0;
		for (; i < count; i++)
		{
			pos += getPageSize();
			leftBytes = readBitsField(leftBitMask, bitmap, pos + leftByteOffset, leftBitShift);
			rightBytes = readBitsField(rightBitMask, bitmap, pos + rightByteOffset, rightBitShift);
			keyLength = container.keyLength - leftBytes - rightBytes;
			if (keyLength < 0)
			{
				throw SQLState.SQLException("Please reindex index expression " + container.expression +
						": Found some corrupted information at:" + nodeId, 143360);
			}

			length -= keyLength;
			for (int j = 0; j < keyLength; j++)
			{
				gKey[leftBytes + j] = bitmap[length + j];
			}
			for (int j = leftBytes + keyLength; j < gKey.length; j++)
				gKey[j] = container.getPadByte();

			// For a unique index, comparison results 0, Integer.MAX_VALUE and Integer.MIN_VALUE
			// all count as an existing key: the method returns false in storage mode 2 for
			// non-nullable indexes and throws otherwise.
			int test = container.compareKey(gKey, 0, rawKey);
			if ((Condition.evaluate(test, cond) & 1) != 0)
			{
				if ((test == 0 || test == Integer.MAX_VALUE || test == Integer.MIN_VALUE) && container.isUnique())
				{
					if (container.getStorageMode() == 2 && !container.isNullable())
					{
						return false;
					}
					throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordId, 143360);
				}
				// For a non-unique, non-nullable index with an equal key, the scan only stops
				// before a slot whose record id is larger, which keeps equal keys ordered by
				// record id.
				if (container.isNullable() || test != 0 || container.isUnique())
				{
					break;
				}
				int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
				if (recordId < (ByteCodec.readInt(bitmap, pos, width) & valueMask)) { break; }
			}

			// newKey follows the key of the last slot passed, which becomes the predecessor of the
			// new entry and gives its shared prefix.
			for (int j = 0; j < keyLength; j++)
			{
				newKey[leftBytes + j] = gKey[leftBytes + j];
			}
			for (int j = 0; j < rightBytes - lastRightBytes; j++)
			{
				newKey[leftBytes + keyLength + j] = container.getPadByte();
			}
			lastRightBytes = rightBytes;
		}

		// If all keys are smaller than the key.
		if (i == count)
		{
			// Insertion after the last slot: pos moves one slot past the end, and the successor
			// fields are zeroed because there is no successor.
			pos += getPageSize();
			keyLength = 0;
			leftBytes = 0;
			rightBytes = 0;
		}

		// The node now differs from its page, so both parts are marked dirty for flushDirty.
		splitAndInsert(i, rawKey, key, recordId, newKey, gKey, length, pos, keyLength, leftBytes, rightBytes);

		headerDirty = true;
		bitmapDirty = true;

		return true;
	}

	/**
	 * end is the slot index for the new entry and pos that slot's byte offset. offset is where the
	 * successor's stored bytes begin (or where the last slot's bytes begin when end == count), and
	 * the last three ints describe the successor slot.
	 */
	private void splitAndInsert(int end, byte[] rawKey, byte[] key, long recordId, byte[] newKey, byte[] gKey,
			int offset, int pos, int keyLength, int leftBytes, int rightBytes) throws SQLException
	{
		BTreeIndexFile container = (BTreeIndexFile)this.container;

		// The count of trailing pad bytes of the key to insert.
		int newMsgBytes = countTrailingEqual(rawKey, container.getPadByte());
		// The length of the common prefix between the previous key and the key
		// to insert.
		int lastMatchLength = end == 0 ? 0 : commonPrefixLength(newKey, rawKey, rawKey.length - newMsgBytes);

		// The number of key bytes which have to be stored for the new entry.
		int matchLength = rawKey.length - lastMatchLength - newMsgBytes;
		// The prefix shared with the predecessor plus the key's trailing pads cannot exceed the
		// key; otherwise the page is reported as corrupted.
		if (matchLength < 0)
		{
			throw SQLState.SQLException("Please reindex index expression " + container.expression +
					": Found some corrupted information at:" + nodeId, 143360);
		}
		int entryLength = getPageSize() + matchLength;

		// Count of bytes each slot grows by when the record id does not fit.
		int offsetShiftCount = 0;
		// If the record id needs more bits than the slots hold, every slot grows by one byte per
		// extra 8 bits. That costs count + 1 bytes each time: one per existing slot and one for
		// the new slot. Example: keyBitOffset 13 and id 20000 (15 bits) give one extra byte.
		int remaining = bitLength(recordId);
		while (remaining > keyBitOffset)
		{
			remaining -= 8;
			offsetShiftCount++;
			entryLength += count + 1;
		}

		// When a successor exists, it may share more bytes with the new key than with the old
		// predecessor. Example: predecessor "abaa", successor "abzz" (prefix 2), new key "abzc"
		// gives 3 - 2 = 1, so the successor then stores only "z".
		int firstMatchLength = 0;
		if (end < count)
		{
			// Additional bytes which the following key now shares with the
			// key to insert.
			firstMatchLength = commonPrefixLength(rawKey, gKey, gKey.length - rightBytes) - leftBytes;

			if (firstMatchLength != 0)
			{
				leftBytes += firstMatchLength;
				keyLength -= firstMatchLength;

				entryLength -= firstMatchLength;
			}
		}

		// Everything fits: entries are widened, then the slot and the tail bytes are opened in
		// place.
		if (freeSpace >= entryLength)
		{
			if (offsetShiftCount > 0)
			{
				shiftEntries(offsetShiftCount);
				// Widening moved every slot, so the insert offset grows by end * offsetShiftCount,
				// and shiftEntries has already charged count * offsetShiftCount bytes to
				// freeSpace.
				pos += end * offsetShiftCount;
				entryLength -= count * offsetShiftCount;
			}

			if (end < count)
			{
				if (firstMatchLength != 0)
				{
					writeBitFields(bitmap, pos, leftBytes, rightBytes);
				}

				// Slots from pos onward move one slot later, leaving pos free for the new entry.
				ArrayShift.move(bitmap, pos, pos + getPageSize(), count * getPageSize() - pos);
				int newOffset = freeSpace + count * getPageSize();
				// The tail bytes of the later slots (from the lowest used tail byte up to offset)
				// move by firstMatchLength - matchLength, the net change in stored bytes. The
				// shortened successor bytes are then written just below where the new key's bytes
				// go.
				ArrayShift.move(bitmap, newOffset, newOffset + firstMatchLength - matchLength, offset - newOffset);
				ArrayUtils.copy(gKey, leftBytes, bitmap, offset + firstMatchLength - matchLength, keyLength);
			}

			writeKeyBits(bitmap, pos, recordId, lastMatchLength, newMsgBytes, getPageSize(), leftBitMask,
					leftByteOffset, leftBitShift, rightBitMask, rightByteOffset, rightBitShift);
			// The new key's stored bytes end where the predecessor's bytes begin, which is offset
			// plus the successor's old stored length.
			ArrayUtils.copy(rawKey, lastMatchLength, bitmap, offset + firstMatchLength - matchLength + keyLength,
					matchLength);

			count++;
			ByteCodec.writeInt(count, header, 2, 2);

			freeSpace -= entryLength;
			ByteCodec.writeInt(freeSpace, header, 12, 2);
		}
		else
		{
			// The index of the entry where the node is split.
			int splitOffset = end;
			// No room: choose the split slot from the insert position, keeping at least one slot
			// on each side. Example with count 30: end 25 becomes 20, end 15 becomes 15, and end 5
			// becomes 10.
			if (splitOffset == 0)
			{
				splitOffset++;
			}
			else if (splitOffset == count)
			{
				splitOffset--;
			}
			else if (splitOffset > count * 2 / 3)
			{
				splitOffset = count * 2 / 3;
			}
			else if (splitOffset > count / 3)
			{
				splitOffset = count / 2;
			}
			else
			{
				splitOffset = count / 3;
			}

			// The number of entries of the second node after the split.
			int newByteCount = count - splitOffset;

			// new entry is inserted in firstNode,
			boolean firstNode = end < splitOffset;

			// Page image for the part written to the newly allocated page id.
			byte[] newBytes = new byte[bitmap.length];

			// minKey and minValue are the last key and record id of the first part, minValueLength
			// its lowest used tail byte. nextKey is the first key of the second part, and maxKey
			// and maxValue are the node's last entry.
			byte[] minKey = container.encodeKey(rebuildCache(splitOffset), true);
			long minValue = getCachedValue(splitOffset);
			int minValueLength = getCachedLength(splitOffset);
			byte[] nextKey = rebuildCache(splitOffset + 1);
			int nextLength = getCachedLength(splitOffset + 1);
			int nextTrailingPads = countTrailingEqual(nextKey, container.getPadByte());

			byte[] maxKey = container.encodeKey(rebuildCache(count), true);
			int maxValueLength = getCachedLength(count);
			long maxValue = getCachedValue(count);

			// The bitmap is rewritten from here on, so the cached positions would be invalid.
			invalidateCache();

			// The first key of the second node is stored without a shared prefix.
			int nextStored = nextKey.length - nextTrailingPads;
			// The first key of the second part has no predecessor there, so it is stored in full
			// at the end of the new bitmap and its fields become prefix 0 with its own pad count.
			ArrayUtils.copy(nextKey, 0, newBytes, newBytes.length - nextStored, nextStored);
			ArrayUtils.copy(bitmap, splitOffset * getPageSize(), newBytes, 0, newByteCount * getPageSize());
			writeBitFields(newBytes, 0, 0, nextTrailingPads);
			// The stored bytes of the remaining second-part slots lie between maxValueLength and
			// nextLength and are copied directly below that first key; their prefix fields still
			// refer to the same predecessors.
			ArrayUtils.copy(bitmap, maxValueLength, newBytes, newBytes.length - nextStored - (nextLength - maxValueLength),
					nextLength - maxValueLength);

			// Free bytes of the second part's page image and of the first part once the node is
			// cut at splitOffset.
			int prevFreeSpace = newBytes.length - newByteCount * getPageSize() - nextStored - (nextLength - maxValueLength);
			int leftFreeSpace = minValueLength - splitOffset * getPageSize();

			long newNodeId = container.getSize();
			long nNodeId;

			if (parent == null)
				nNodeId = container.getSize();
			else
			{
				nNodeId = (int)nodeId;
				container.removePageAt(nodeId);
			}

			// This node's page no longer holds the root, so the root flag (bit 1) is cleared; a
			// root split rebuilds the flags in initRoot.
			boolean rootFlag = (flags & 1) != 0;
			if (rootFlag)
			{
				flags &= 0xfffe;
				ByteCodec.writeInt(flags, header, 0, 2);
			}

			// The part that receives the new key stays in this object. With firstNode, the new
			// page takes the second part and is linked after this node; otherwise it takes the
			// first part and is linked before it.
			if (firstNode)
			{
				// updateLinkedPage with true writes the new page id into the prev field of the old
				// next neighbour.
				updateLinkedPage(nextPage, newNodeId, true);
				ByteCodec.writeInt(newByteCount, header, 2, 2);
				ByteCodec.writeLong(nNodeId, header, 4, 4);
				ByteCodec.writeInt(prevFreeSpace, header, 12, 2);
				container.getCurrentPage().writeNode(newNodeId, header, newBytes);

				count = splitOffset;
				ByteCodec.writeInt(count, header, 2, 2);
				ByteCodec.writeLong(prevPage, header, 4, 4);
				nextPage = newNodeId;
				ByteCodec.writeLong(nextPage, header, 8, 4);
				freeSpace = leftFreeSpace;
				ByteCodec.writeInt(freeSpace, header, 12, 2);
			}
			else
			{
				// The previous neighbour's next field is pointed at the new page, which now holds
				// the first part.
				updateLinkedPage(prevPage, newNodeId, false);
				ByteCodec.writeInt(splitOffset, header, 2, 2);
				ByteCodec.writeLong(nNodeId, header, 8, 4);
				ByteCodec.writeInt(leftFreeSpace, header, 12, 2);
				container.getCurrentPage().writeNode(newNodeId, header, bitmap);

				count = newByteCount;
				ByteCodec.writeInt(count, header, 2, 2);
				prevPage = newNodeId;
				ByteCodec.writeLong(prevPage, header, 4, 4);
				ByteCodec.writeLong(nextPage, header, 8, 4);
				freeSpace = prevFreeSpace;
				ByteCodec.writeInt(freeSpace, header, 12, 2);

				bitmap = newBytes;
			}

			if (parent == null)
			{
				// Retries the insert on this node's part, which now has room or splits again.
				insertIntoLeaf(rawKey, key, recordId);

				container.getCurrentPage().writeNode(nNodeId, header, bitmap);

				if (!firstNode)
				{
					long tNodeId = newNodeId;
					newNodeId = nNodeId;
					nNodeId = tNodeId;
				}

				if (firstNode && end == splitOffset)
				{
					minKey = key;
					minValue = recordId;
				}
				else if (end == splitOffset + newByteCount)
				{
					// end equal to the old count means the new key follows every slot, so it
					// becomes the largest key of the second part.
					maxKey = key;
					maxValue = recordId;
				}

				// The root turns into an inner node with two entries, each carrying the largest
				// key of its child.
				initRoot(this, minKey, 0, minValue, nNodeId, maxKey, 0, maxValue, newNodeId);
			}
			else
			{
				// The parent entry for this node is located before changing it, because inserting
				// into the parent can move entries.
				int position = findPositionInParent();

				if (firstNode)
				{
					if (end == splitOffset)
					{
						minKey = key;
						minValue = recordId;
					}

					// With firstNode, this node's parent entry takes the first part's largest key,
					// and an entry for the new page with the overall largest key is inserted right
					// after it.
					ArrayUtils.copyInto(minKey, ((AbstractIndexNode)parent).bitmap, position, container.keyLength);
					ByteCodec.writeIntBE(minValue, ((AbstractIndexNode)parent).bitmap,
							position + container.keyLength, ((BTreeIndexNode)parent).getEntryHeaderSize());

					((BTreeIndexNode)parent).insertChildEntry(position + container.keyLength +
							((BTreeIndexNode)parent).getEntryHeaderSize() + ((AbstractIndexNode)parent).getPageSize(),
							maxKey, maxValue, newNodeId);
				}
				else
				{
					((BTreeIndexNode)parent).insertChildEntry(position, minKey, minValue, newNodeId);
				}

				((AbstractIndexNode)parent).flushDirty();
				// The parent is flushed before the retry, because the retry may split this node
				// again and change the parent once more.
				insertIntoLeaf(rawKey, key, recordId);
			}
		}
	}

	/**
	 * Inserts an entry pointing to a child node at the given position, and
	 * splits this node when it is full.
	 */
	private void insertChildEntry(int position, byte[] key, long value, long childId)
			throws SQLException
	{
		// Inserts an entry of fixed length at a byte position, where position must be a multiple
		// of the entry length.
		IndexBase2 container = this.container;

		int entryHeaderSize = getEntryHeaderSize();
		int entryLength = container.keyLength + entryHeaderSize + getPageSize();

		// Room is left while the bitmap holds more whole entries than count.
		if (bitmap.length / entryLength > count)
		{
			ArrayShift.move(bitmap, position, position + entryLength, (count) * entryLength - position);
			ArrayUtils.copyInto(key, bitmap, position, container.keyLength);

			ByteCodec.writeIntBE(value, bitmap, position + container.keyLength, entryHeaderSize);
			writeChildPointer(childId, bitmap, position);

			count++;

			ByteCodec.writeInt(count, header, 2, 2);
		}
		else
		{
			// Full: the entries plus the new one are split at the index returned by
			// nextBucketSize. This node keeps the first index entries and a new page receives the
			// remaining newByteCount.
			byte[] newBytes = new byte[bitmap.length];

			// The index of the entry where the new node starts:
			int index = nextBucketSize(position / entryLength, count);

			// this is the number of entries of the new node
			int newByteCount = count + 1 - index;

			// New entry in the first part: entries from index - 1 onward go to the new page first,
			// because the insert pushes entry index - 1 out of this node.
			if (position < index * entryLength)
			{
				int lastChildIndex = (index - 1) * entryLength;
				ArrayUtils.copy(bitmap, lastChildIndex, newBytes, 0, newByteCount * entryLength);

				ArrayShift.move(bitmap, position, position + entryLength, lastChildIndex - position);
				ArrayUtils.copyInto(key, bitmap, position, container.keyLength);

				ByteCodec.writeIntBE(value, bitmap, position + container.keyLength, entryHeaderSize);
				writeChildPointer(childId, bitmap, position);
			}
			else
			{
				// New entry in the second part: the new page gets the entries from index up to
				// position, then the new entry, then the rest.
				int writePos = index * entryLength;
				ArrayUtils.copy(bitmap, writePos, newBytes, 0, position - writePos);

				ArrayUtils.copyInto(key, newBytes, position - writePos, container.keyLength);

				ByteCodec.writeIntBE(value, newBytes, position - writePos + container.keyLength, entryHeaderSize);
				writeChildPointer(childId, newBytes, position - writePos);

				ArrayUtils.copy(bitmap, position, newBytes, position - writePos + entryLength, count * entryLength - position);
			}

			boolean rootFlag = (flags & 1) != 0;
			if (rootFlag)
			{
				flags &= 0xfffe;
				ByteCodec.writeInt(flags, header, 0, 2);
			}

			long newNodeId = container.getSize();
			long nNodeId;

			if (parent == null)
				nNodeId = container.getSize();
			else
			{
				nNodeId = (int)nodeId;
				container.removePageAt(nodeId);
			}

			// The page image for the new right sibling reuses this node's header with the new
			// count and this node's id as prev, while keeping the old next link.
			ByteCodec.writeInt(newByteCount, header, 2, 2);
			ByteCodec.writeLong(nNodeId, header, 4, 4);
			container.getCurrentPage().writeNode(newNodeId, header, newBytes);
			updateLinkedPage(nextPage, newNodeId, true);

			count = index;
			ByteCodec.writeInt(count, header, 2, 2);
			ByteCodec.writeLong(prevPage, header, 4, 4);
			nextPage = newNodeId;
			ByteCodec.writeLong(nextPage, header, 8, 4);
			// The previous neighbour is pointed at nNodeId, which differs from nodeId when the
			// root moves to another page.
			updateLinkedPage(prevPage, nNodeId, false);

			if (parent == null)
			{
				// For a root split, this node's first part goes to its own new page, and the root
				// becomes an inner node over the last entries of both parts.
				container.getCurrentPage().writeNode(nNodeId, header, bitmap);

				int leftChildIndex = (index - 1) * entryLength;
				int leftValue = ByteCodec.readIntBE(bitmap, leftChildIndex + container.keyLength, getEntryHeaderSize());

				int rightChildIndex = (newByteCount - 1) * entryLength;
				int rightValue = ByteCodec.readIntBE(newBytes, rightChildIndex + container.keyLength, getEntryHeaderSize());

				initRoot(this, bitmap, leftChildIndex, leftValue, nNodeId, newBytes, rightChildIndex, rightValue,
						newNodeId);
			}
			else
			{
				// Non-root: the parent entry for this node is updated to its new last key and
				// value, and an entry for the new page is inserted after it, which may split the
				// parent recursively.
				int leftChildIndex = (index - 1) * entryLength;
				int leftValue = ByteCodec.readIntBE(bitmap, leftChildIndex + container.keyLength, getEntryHeaderSize());

				position = findPositionInParent();

				// Update key and value of my last child node.
				ArrayUtils.copy(bitmap, leftChildIndex, ((AbstractIndexNode)parent).bitmap, position, container.keyLength);

				ByteCodec.writeIntBE(leftValue, ((AbstractIndexNode)parent).bitmap, position + container.keyLength,
						((BTreeIndexNode)parent).getEntryHeaderSize());

				// Add a child node to my parent.
				int rightChildIndex = (newByteCount - 1) * entryLength;
				int rightValue = ByteCodec.readIntBE(newBytes, rightChildIndex + container.keyLength, getEntryHeaderSize());

				((BTreeIndexNode)parent).insertChildEntry(position + container.keyLength +
						((BTreeIndexNode)parent).getEntryHeaderSize() + ((AbstractIndexNode)parent).getPageSize(),
						ArrayUtils.subArray(newBytes, rightChildIndex, container.keyLength), rightValue, newNodeId);
			}
		}

		// Both nodes were changed here, so this node is flushed before returning to the caller.
		headerDirty = true;
		bitmapDirty = true;

		flushDirty();
	}

	/**
	 * Update the previous and next linked field for the given node.
	 */
	private boolean updateLinkedPage(long nodeId, long pageNum, boolean isNext) throws SQLException
	{
		// The +4 offset is the neighbour's prev field and +8 its next field. isNext true therefore
		// means nodeId is the following neighbour and its back link is set.
		if (nodeId == -1L) { return false; }

		container.getCurrentPage().writeInt(nodeId + (isNext ? 4 : 8), (int)pageNum);

		container.removePageAt(nodeId);
		return true;
	}

	/**
	 * For a given number return how many bits are needed to store it.
	 */
	protected final static int bitLength(long value)
	{
		// Examples: 0 gives 0, 5 gives 3, 256 gives 9; values of zero or below give 0.
		int count = 0;
		for (; value > 0L; value /= 2L)
		{
			count++;
		}
		return count;
	}

	private final static int lowBitsMask(int length)
	{
		// Returns length low one-bits, so 3 gives 7 and 0 gives 0.
		int ret = 0;
		for (int i = 0; i < length; i++)
		{
			ret <<= 1;
			ret++;
		}
		return ret;
	}

	final protected static void writeHeader(byte[] header, int flags, int count, int freeSpace, long prev, long next,
			int leftWidth, int rightWidth)
	{
		// The header sits at the start of the given buffer, which may be a whole page image as in
		// createChildNode and bulkLoadInternal.
		writeNodeHeader(header, flags, count, prev, next);

		ByteCodec.writeInt(freeSpace, header, 12, 2);

		// Bit offset of the length fields within a slot
		header[20] = (byte)(rightWidth * 8 - leftWidth * 2);
		// Width of the prefix length field
		header[21] = (byte)leftWidth;
		// Width of the trailing pad length field
		header[22] = header[21];
		// Size of a slot
		header[23] = (byte)rightWidth;

		// Both length fields get the same width, and the last parameter is the slot size. For
		// example, width 4 and a 3-byte slot give keyBitOffset 24 - 8 = 16, a value mask of 0xFFFF
		// and field masks of 0x0F.
		ByteCodec.writeInt(0xFFFFFFFF >>> (header[20] >= 32 ? 0 : 32 - header[20]), header, 14, 4);
		header[18] = (byte)lowBitsMask(leftWidth);
		header[19] = header[18];
	}

	/**
	 * Turns the node into a root node with the two given child nodes.
	 */
	private final static void initRoot(BTreeIndexNode node, byte[] minKey, int minKeyOffset, long minValue, long minChildId,
			byte[] maxKey, int maxKeyOffset, long maxValue, long maxChildId)
	{
		// Rebuilds the node as an inner root with two entries, each holding a key, a record id of
		// getEntryHeaderSize() bytes and a child pointer.
		BTreeIndexFile container = ((BTreeIndexFile)node.container);
		// A leaf's 24-byte header and bit-field layout are replaced by inner buffers, and the node
		// page size becomes 4, which is the child pointer width.
		if (node.header.length == 24)
		{
			node.header = new byte[12];
			node.bitmap = new byte[container.nodeSize];
			node.freeSpace = 0;
			node.valueMask = 0;
			node.keyBitOffset = 0;
			node.leftBitWidth = 0;
			node.rightBitWidth = 0;
			node.leftByteOffset = 0;
			node.leftBitShift = 0;
			node.rightByteOffset = 0;
			node.rightBitShift = 0;
			node.leftBitMask = null;
			node.rightBitMask = null;
			node.setPageSize(4);
		}

		// new root
		node.flags = 1;
		ByteCodec.writeInt(node.flags, node.header, 0, 2);

		node.count = 2;
		ByteCodec.writeInt(node.count, node.header, 2, 2);
		// no neighbours
		node.prevPage = -1L;
		ByteCodec.writeLong(node.prevPage, node.header, 4, 4);
		node.nextPage = -1L;
		ByteCodec.writeLong(node.nextPage, node.header, 8, 4);

		int offset = 0;

		// Left child
		node.writeChildPointer(minChildId, node.bitmap, offset);
		// Pointer and key occupy separate parts of the entry, so writing the pointer first is
		// harmless.
		ArrayUtils.copy(minKey, minKeyOffset, node.bitmap, offset, container.keyLength);

		offset += container.keyLength;
		ByteCodec.writeLongBE(minValue, node.bitmap, offset, node.getEntryHeaderSize());

		offset += node.getEntryHeaderSize() + node.getPageSize();

		// Right child
		node.writeChildPointer(maxChildId, node.bitmap, offset);
		ArrayUtils.copy(maxKey, maxKeyOffset, node.bitmap, offset, container.keyLength);

		offset += container.keyLength;
		ByteCodec.writeLongBE(maxValue, node.bitmap, offset, node.getEntryHeaderSize());
	}

	final protected static void writeNodeHeader(byte[] header, int flags, int count, long prev, long next)
	{
		ByteCodec.writeInt(flags, header, 0, 2);
		ByteCodec.writeInt(count, header, 2, 2);
		ByteCodec.writeLong(prev, header, 4, 4);
		ByteCodec.writeLong(next, header, 8, 4);
	}

	private BTreeIndexNode createChildNode(int position) throws SQLException
	{
		// Builds an empty leaf page with 3-byte slots and field widths large enough for the key
		// length, appends it at the container's current size, and loads it through the cache.
		BTreeIndexFile container = (BTreeIndexFile)this.container;
		byte[] bitmap = new byte[container.getBucketSize()];
		int bits = bitLength(container.keyLength);
		writeHeader(bitmap, 2, 0, container.extendedNodeSize, -1L, -1L, bits, 3);

		long childId = container.getSize();
		container.getCurrentPage().writeBytes(childId, bitmap);

		return loadOrCreateChild(this, childId, position);
	}

	/**
	 * Bulk load method: builds the leaf level from the sorted records of the
	 * source, then the inner levels up to this node.
	 */
	@Override
	protected void bulkLoad(BinaryWriter recordSource) throws SQLException
	{
		// The whole subtree is built by the static helper, which writes the top level into this
		// node's page.
		bulkLoadInternal(this, recordSource, container.keyLength);

		container.setFlagTwo(false);
	}

	private final static void bulkLoadInternal(BTreeIndexNode node, BinaryWriter recordSource, int keyLength) throws SQLException
	{
		BTreeIndexFile container = (BTreeIndexFile)node.container;

		// ----------------------------------------------------------------------
		//
		// Part 1: Create the leaf nodes
		//
		// ----------------------------------------------------------------------

		int entryHeaderSize = node.getEntryHeaderSize();
		// Parent entries in the spill buffer hold the key, the record id and the child pointer;
		// the same buffer also receives the record id read from the source.
		byte[] entry = new byte[keyLength + entryHeaderSize + entryHeaderSize];
		SpillBuffer sBuf = new SpillBuffer(entry.length, recordSource.getCount(), 500);
		try
		{

		int leftNodeFlags = 2;

		// The bits needed for the length fields of a key:
		int messageBits = bitLength(keyLength);

		// The smallest slot size which leaves room for a record id.
		int firstSlotSize;
		// Smallest slot size of at least 2 bytes that leaves 6 or more bits for the record id
		// under two length fields. With key length 100 (7 bits), 2 bytes give 16 - 14 = 2 bits, so
		// 3 bytes are chosen, which leave 10.
		for (firstSlotSize = 2; firstSlotSize * 8 - messageBits * 2 < 6; firstSlotSize++)
			;

		// One leaf buffer for every possible slot size.
		byte[][] leftNodes = new byte[7 - firstSlotSize][];
		// One leaf buffer and one set of field positions for each slot size from firstSlotSize up
		// to 6, so a node can move to wider slots when a record id needs more bits.
		byte[][] leftMessageBits = new byte[leftNodes.length][];
		byte[][] leftLengthBits = new byte[leftNodes.length][];

		int[] leftPageSizes = new int[leftNodes.length];
		int[] keyBitOffsets = new int[leftNodes.length];
		int[] messageOffsets = new int[leftNodes.length];
		int[] messageShifts = new int[leftNodes.length];
		int[] lengthOffsets = new int[leftNodes.length];
		int[] lengthShifts = new int[leftNodes.length];
		for (int j = 0; j < leftNodes.length; j++)
		{
			leftNodes[j] = new byte[container.getBucketSize()];
			writeHeader(leftNodes[j], leftNodeFlags, 0, container.extendedNodeSize, -1L, -1L, messageBits, firstSlotSize + j);

			byte[] nodeHeader = leftNodes[j];
			ByteCodec.readInt(nodeHeader, 14, 4);
			short messageBitMask = ByteCodec.toUnsigned(nodeHeader[18]);
			short lengthBitMask = ByteCodec.toUnsigned(nodeHeader[19]);

			short keyBitOffset = ByteCodec.toUnsigned(nodeHeader[20]);
			short messageBitWidth = ByteCodec.toUnsigned(nodeHeader[21]);
			short lengthBitWidth = ByteCodec.toUnsigned(nodeHeader[22]);
			short pageSize = ByteCodec.toUnsigned(nodeHeader[23]);

			int messageOffset = keyBitOffset / 8;
			int messageShift = keyBitOffset % 8;
			byte[] messageBitMasks;

			if (messageShift + messageBitWidth > 8)
			{
				messageBitMasks = new byte[2];
			}
			else
			{
				messageBitMasks = new byte[1];
			}
			messageBitMasks[0] = (byte)(messageBitMask << messageShift);
			if (messageBitMasks.length == 2)
			{
				messageBitMasks[1] = (byte)(messageBitMask >>> 8 - messageShift);
			}

			int lengthOffset = (keyBitOffset + messageBitWidth) / 8;
			int lengthShift = (keyBitOffset + messageBitWidth) % 8;
			byte[] lengthBitMasks;

			if (lengthShift + lengthBitWidth > 8)
			{
				lengthBitMasks = new byte[2];
			}
			else
			{
				lengthBitMasks = new byte[1];
			}
			lengthBitMasks[0] = (byte)(lengthBitMask << lengthShift);
			if (lengthBitMasks.length == 2)
			{
				lengthBitMasks[1] = (byte)(lengthBitMask >>> 8 - lengthShift);
			}

			leftMessageBits[j] = messageBitMasks;
			leftLengthBits[j] = lengthBitMasks;
			leftPageSizes[j] = pageSize;
			keyBitOffsets[j] = keyBitOffset;
			messageOffsets[j] = messageOffset;
			messageShifts[j] = messageShift;
			lengthOffsets[j] = lengthOffset;
			lengthShifts[j] = lengthShift;
		}

		long prevNodeId = -1L;
		long nextNodeId = -1L;

		byte[] key;
		byte[] lastKey;

		// Two key buffers are swapped after each stored record, so lastKey holds the previous key
		// without copying.
		if (container.isNullable())
		{
			key = new byte[512];
			lastKey = new byte[key.length];
		}
		else
		{
			lastKey = new byte[keyLength];
			key = new byte[keyLength];
		}

		// lastRecordId and the key buffer hold the last stored entry of the current leaf, which
		// becomes that leaf's parent entry.
		long lastRecordId = 0L;
		int slotCount = 0;
		int freeBytes = container.extendedNodeSize;
		int level = 0;

		for (int i = 0; i < recordSource.getCount(); i++)
		{
			// The key size read may be larger or smaller than the index key length; both cases are
			// handled when the pads are counted.
			int keySize = recordSource.readKey(i, key, 0);

			recordSource.copyRecordId(i, entry, 0);

			long recordId = ByteCodec.readLongBE(entry, 0, entryHeaderSize);
			int recordBits = bitLength(recordId);
			// If the record id needs more bits than the current slot size holds, the level rises
			// until it fits. If records are already in the leaf, the buffer is cleared and i is
			// rewound to the leaf's first record, which re-adds them with the wider slots.
			if (recordBits > keyBitOffsets[level])
			{
				// Use wider slots and restart the current node.
				do
				{
					level++;
				}
				while (keyBitOffsets[level] < recordBits);

				freeBytes = container.extendedNodeSize;
				if (slotCount > 0)
				{
					ArrayUtils.clear(leftNodes[level], 24, container.extendedNodeSize);
					i -= slotCount;
					i--;
					slotCount = 0;
					continue;
				}
			}

			int trailingPads;
			// Pads are the missing bytes beyond keySize plus the trailing pad bytes within it.
			// Example: key length 8 with keySize 5 ending in one pad byte gives 3 + 1 = 4.
			if (keySize > keyLength)
			{
				keySize = keyLength;
				trailingPads = countTrailingEqualFrom(key, keySize, container.getPadByte());
			}
			else
				trailingPads = keyLength - keySize + countTrailingEqualFrom(key, keySize, container.getPadByte());

			// The first key of every leaf is stored in full, so each page decodes on its own.
			int prefixLength = slotCount == 0 ? 0 : commonPrefixLength(lastKey, key, keySize - trailingPads);

			int storedLength = keyLength - prefixLength - trailingPads;
			// The slot goes after the existing slots at 24 + slotCount * slot size, and the stored
			// bytes go at the top of the free gap, so the tail grows downward.
			if (freeBytes >= leftPageSizes[level] + storedLength)
			{
				writeKeyBits(leftNodes[level], 24 + slotCount * leftPageSizes[level], recordId, prefixLength, trailingPads,
						leftPageSizes[level], leftMessageBits[level], messageOffsets[level], messageShifts[level],
						leftLengthBits[level], lengthOffsets[level], lengthShifts[level]);

				ArrayUtils.copy(key, prefixLength, leftNodes[level],
						24 + slotCount * leftPageSizes[level] + freeBytes - storedLength, storedLength);

				freeBytes -= leftPageSizes[level] + storedLength;

				slotCount++;

				byte[] e = lastKey;
				lastKey = key;
				key = e;

				lastRecordId = recordId;
			}
			else
			{
				long currentId;
				// Leaf full: the id reserved as the previous leaf's next link is used if present;
				// the page is written with its links, the buffer cleared, and the leaf's largest
				// key, record id and id added as a parent entry.
				if (nextNodeId == -1L)
					currentId = container.getSize();
				else
				{
					currentId = nextNodeId;
					container.removePageAt(currentId);
				}

				nextNodeId = container.getSize();
				writeHeader(leftNodes[level], leftNodeFlags, slotCount, freeBytes, prevNodeId, nextNodeId,
						messageBits, leftPageSizes[level]);
				container.getCurrentPage().writeBytes(currentId, leftNodes[level]);
				prevNodeId = currentId;
				ArrayUtils.clear(leftNodes[level], 24, container.extendedNodeSize);

				// Add an entry for the written node to the next level.
				if (container.isNullable())
				{
					System.arraycopy(container.encodeKey(lastKey, true), 0, entry, 0, keyLength);
				}
				else
				{
					System.arraycopy(container.encodeKey(lastKey, true), 0, entry, 0, keyLength);
				}
				ByteCodec.writeLongBE(lastRecordId, entry, keyLength, entryHeaderSize);
				ByteCodec.writeIntBE(container.scaleDownToInt(currentId), entry, keyLength + entryHeaderSize, entryHeaderSize);

				sBuf.add(entry);

				// Resetting level to 0 starts the next leaf with the narrowest slots, and i--
				// retries the record that did not fit.
				slotCount = 0;
				freeBytes = container.extendedNodeSize;
				level = 0;
				i--;
			}
		}

		// Last one.
		long lastNodeId;
		// If no leaf was written, the only leaf goes into this node's own page with the root flag
		// added. Otherwise the last leaf uses the reserved id, has no next link, and adds its
		// parent entry.
		if (nextNodeId == -1L)
		{
			lastNodeId = (int)node.nodeId;
			leftNodeFlags |= 1;
		}
		else
		{
			lastNodeId = nextNodeId;
			nextNodeId = -1L;
			if (container.isNullable())
			{
				System.arraycopy(container.encodeKey(lastKey, true), 0, entry, 0, keyLength);
			}
			else
			{
				System.arraycopy(container.encodeKey(lastKey, true), 0, entry, 0, keyLength);
			}
			ByteCodec.writeLongBE(lastRecordId, entry, keyLength, entryHeaderSize);
			ByteCodec.writeIntBE(container.scaleDownToInt(lastNodeId), entry, keyLength + entryHeaderSize, entryHeaderSize);

			sBuf.add(entry);
		}

		writeHeader(leftNodes[level], leftNodeFlags, slotCount, freeBytes, prevNodeId, nextNodeId, messageBits,
				leftPageSizes[level]);
		container.getCurrentPage().writeBytes(lastNodeId, leftNodes[level]);

		// -------------------------------------------------------------------------
		//
		// Part 2: Build the inner levels from the collected entries
		//
		// ---------------------------------------------------------------------------

		if (sBuf.size() > 0)
		{
			// Builds inner levels: each pass packs the entries added by the previous pass into
			// pages of nodeNums entries and appends one entry per written page. Passes end when a
			// level fits into one page, which goes into this node's own page.
			int innerFlags = 0;

			byte[] buf = new byte[container.getBucketSize()];
			writeNodeHeader(buf, innerFlags, 0, -1L, -1L);

			int nodeNums = container.nodeSize / entry.length;
			int size;
			// start moves to the old size, so each pass reads only the entries the previous pass
			// appended.
			for (int start = 0; (size = sBuf.size()) > start; start = size)
			{
				long prevId = -1L;
				long nextId = -1L;
				int mergeNodeNums = 0;

				ArrayUtils.clear(buf, 12, container.nodeSize);

				for (int p = start; p < size; p++)
				{
					sBuf.get(p, entry);
					if (nodeNums > mergeNodeNums)
					{
						ArrayUtils.copy(entry, 0, buf, 12 + mergeNodeNums * entry.length, entry.length);
						mergeNodeNums++;
					}
					else
					{
						long currentId;
						if (nextId == -1L)
							currentId = container.getSize();
						else
						{
							currentId = nextId;
							container.removePageAt(currentId);
						}

						nextId = container.getSize();
						writeNodeHeader(buf, innerFlags, mergeNodeNums, prevId, nextId);
						container.getCurrentPage().writeBytes(currentId, buf);
						prevId = currentId;

						ArrayUtils.clear(buf, 12, container.nodeSize);

						// The page's last entry holds its largest key and record id; with the
						// pointer changed to the page id, it becomes the entry for the next level.
						// p-- then retries the entry that did not fit.
						sBuf.get(p - 1, entry);
						ByteCodec.writeIntBE(container.scaleDownToInt(currentId), entry, keyLength + entryHeaderSize, entryHeaderSize);
						sBuf.add(entry);

						mergeNodeNums = 0;
						p--;
					}
				}

				long lastId;
				// A level that fit in one page becomes the root, and the next size check finds no
				// new entries and ends the loop. Example: 250 leaves with 100 entries per page
				// give 3 inner pages, then one root.
				if (nextId == -1L)
				{
					lastId = (int)node.nodeId;
					innerFlags |= 1;
				}
				else
				{
					lastId = nextId;
					nextId = -1L;
					ByteCodec.writeIntBE(container.scaleDownToInt(lastId), entry, keyLength + entryHeaderSize, entryHeaderSize);
					sBuf.add(entry);
				}

				writeNodeHeader(buf, innerFlags, mergeNodeNums, prevId, nextId);
				container.getCurrentPage().writeBytes(lastId, buf);
			}
		}
		}
		finally
		{
			// The spill buffer is closed even when loading fails.
			sBuf.close();
		}
	}

	@Override
	protected boolean insert(byte[] rawKey, long recordId) throws SQLException
	{
		// Both forms of the key are passed: raw for leaf comparisons, encoded for inner entries.
		return insertEntryInternal(rawKey, ((BTreeIndexFile)container).encodeKey(rawKey, true), recordId);
	}

	/**
	 * Internal insertEntry function.
	 *
	 * @return true if the entry is inserted successfully.
	 */
	private boolean insertEntryInternal(byte[] rawKey, byte[] key, long recordId) throws SQLException
	{
		// Descends to the leaf that should hold the key and inserts there, returning false only
		// when insertIntoLeaf refuses a duplicate.
		BTreeIndexFile container = (BTreeIndexFile)this.container;

		if ((flags & 2) != 0)
		{
			return insertIntoLeaf(rawKey, key, recordId);
		}

		// The size in bytes of an entry in this node.
		int entryHeaderSize = getEntryHeaderSize();
		int entryLength = container.keyLength + entryHeaderSize + getPageSize();

		int index;
		boolean inexact;
		// A unique index searches by encoded key, a nullable one by raw key, and the rest by an
		// entry-sized search value holding the key followed by the record id, so equal keys are
		// ordered by record id.
		if (container.isUnique())
		{
			index = ArrayUtils.binarySearch(bitmap, 0, count, entryLength, key);
			inexact = false;
		}
		else
		{
			if (container.isNullable())
			{
				index = ArrayUtils.binarySearch(bitmap, 0, count, entryLength, rawKey);
			}
			else
			{
				byte[] newKey = ArrayUtils.resize(key, 0, key.length, entryLength);
				ByteCodec.writeIntBE(recordId, newKey, container.keyLength, getEntryHeaderSize());

				index = ArrayUtils.binarySearch(bitmap, 0, count, entryLength, newKey);
			}

			inexact = true;
		}

		// If the index is less than zero, the key was not found in this node.
		if (index < 0)
		{
			// A negative result r becomes the insertion point -1 - r.
			index = -1 - index;
			inexact = true;
		}

		int position = index * entryLength;

		// An empty inner node gets a new leaf; the key is inserted there, and an entry with that
		// key as the child's largest key is added.
		if (count == 0)
		{
			BTreeIndexNode child = createChildNode(0);
			child.insertEntryInternal(rawKey, key, recordId);
			child.flushDirty();
			insertChildEntry(position, key, recordId, child.nodeId);
			return true;
		}

		if (index == count && !inexact)
		{
			index--;
			position -= entryLength;
			ByteCodec.writeIntBE(recordId, bitmap, position + container.keyLength, getEntryHeaderSize());

			bitmapDirty = true;
			flushDirty();
		}

		BTreeIndexNode child;
		// A key beyond every entry raises the largest key on the path: the last entry of each
		// inner level is rewritten with the new key and record id until a leaf or an empty node is
		// reached, which keeps the largest-key rule.
		if (index >= count)
		{
			// The key is greater than all keys: update the last entries down to the leaf.
			child = this;
			do
			{
				int offset = (child.count - 1) * (container.keyLength + child.getEntryHeaderSize() + child.getPageSize());
				ArrayUtils.copyInto(key, child.bitmap, offset, child.container.keyLength);
				ByteCodec.writeIntBE(recordId, child.bitmap, offset + container.keyLength, child.getEntryHeaderSize());

				child.bitmapDirty = true;
				child.flushDirty();

				child = loadOrCreateChild(child, child.readChildPointer(child.bitmap, offset), offset);
			}
			while (child.count > 0 && (child.flags & 2) == 0);
		}
		else
		{
			// Otherwise the child is the one under the first entry whose key is not below the new
			// key.
			child = loadOrCreateChild(this, readChildPointer(bitmap, position), position);
		}

		boolean inserted = child.insertEntryInternal(rawKey, key, recordId);
		// The child is flushed here because the insert only marks it dirty.
		child.flushDirty();

		return inserted;
	}

	private boolean removeEntry(byte[] rawKey, byte[] key, long recordId) throws SQLException
	{
		BTreeIndexFile container = (BTreeIndexFile)this.container;

		// Finds the leaf slot with the same key and record id, removes it, and re-encodes the
		// following slot's shared prefix; returns false when no such slot exists.
		int cond = container.isUnique() ? 1033 : 1031;
		int end = -1;
		byte[] newKey = new byte[container.keyLength];
		int lastRightBytes = 0;
		byte[] gKey = new byte[container.keyLength];
		int pos = -getPageSize();
		int length = bitmap.length;
		int keyLength = 0;

		int width = keyBitOffset / 8 + (keyBitOffset % 8 == 0 ? 0 : 1);
		if (width > 4)
		{
			width = 4;
		}

		int i = 0;
		for (; i < count; i++)
		{
			pos += getPageSize();
			int leftBytes = readBitsField(leftBitMask, bitmap, pos + leftByteOffset, leftBitShift);
			int rightBytes = readBitsField(rightBitMask, bitmap, pos + rightByteOffset, rightBitShift);

			keyLength = container.keyLength - leftBytes - rightBytes;

			length -= keyLength;
			for (int j = 0; j < keyLength; j++)
			{
				gKey[leftBytes + j] = bitmap[length + j];
			}
			for (int j = leftBytes + keyLength; j < gKey.length; j++)
				gKey[j] = container.getPadByte();

			// A stored key larger than the raw key means the entry is not in this leaf.
			int test = container.compareKey(gKey, 0, rawKey);
			if (test > 0)
			{
				return false;
			}

			if (test == 0 && (ByteCodec.readInt(bitmap, pos, width) & valueMask) == recordId)
			{
				break;
			}

			// As in insertIntoLeaf, newKey follows the predecessor of the slot that is found.
			for (int j = 0; j < keyLength; j++)
			{
				newKey[leftBytes + j] = gKey[leftBytes + j];
			}

			for (int j = 0; j < rightBytes - lastRightBytes; j++)
			{
				newKey[leftBytes + keyLength + j] = container.getPadByte();
			}
			lastRightBytes = rightBytes;
		}

		// The entry was not found.
		if (i == count)
		{
			return false;
		}

		// Bytes freed start at the removed slot's stored length; a successor changes this below.
		int spaceToSave = keyLength;

		if (i < count - 1)
		{
			int removedKeyLength = keyLength;
			int removedOffset = length;
			// Later slots move one slot earlier, over the removed one.
			ArrayShift.move(bitmap, pos + getPageSize(), pos, (count - i - 1) * getPageSize());
			if (!container.isNullable())
			{
				ArrayUtils.clear(bitmap, (count - 1) * getPageSize(), getPageSize());
			}

			// The following key loses the prefix it shared with the removed key.
			int leftBytes = readBitsField(leftBitMask, bitmap, pos + leftByteOffset, leftBitShift);
			// gKey still holds the removed key, so decoding the successor on top of it gives the
			// successor's full key, whose prefix referred to the removed key.
			int rightBytes = readBitsField(rightBitMask, bitmap, pos + rightByteOffset, rightBitShift);

			int nextKeyLength = container.keyLength - leftBytes - rightBytes;
			int nextOffset = length - nextKeyLength;
			for (int j = 0; j < nextKeyLength; j++)
			{
				gKey[leftBytes + j] = bitmap[nextOffset + j];
			}
			for (int j = leftBytes + nextKeyLength; j < gKey.length; j++)
				gKey[j] = container.getPadByte();

			int newPrefixLength;

			// The successor's prefix is now shared with the predecessor, or 0 when it becomes slot
			// 0. Example: predecessor "abcd", removed "abxy" (stores "xy"), successor "abxz"
			// (stores "z"). The successor then stores "xz", so 2 + 1 - 2 = 1 byte is freed.
			if (i == 0)
				newPrefixLength = 0;
			else
			{
				newPrefixLength = commonPrefixLength(newKey, gKey, gKey.length - rightBytes);
			}

			int newKeyLength = container.keyLength - newPrefixLength - rightBytes;
			spaceToSave = spaceToSave + nextKeyLength - newKeyLength;

			// The stored bytes of the later slots move up by the bytes freed, and the successor's
			// new bytes end where the removed key's bytes ended.
			ArrayShift.move(bitmap, count * getPageSize(), count * getPageSize() + spaceToSave,
					nextOffset - count * getPageSize());
			ArrayUtils.copy(gKey, newPrefixLength, bitmap, removedOffset + removedKeyLength - newKeyLength,
					newKeyLength);

			writeBitFields(bitmap, pos, newPrefixLength, rightBytes);
		}

		// The freed slot itself is counted as well.
		spaceToSave += getPageSize();
		count--;
		ByteCodec.writeInt(count, header, 2, 2);
		freeSpace += spaceToSave;
		ByteCodec.writeInt(freeSpace, header, 12, 2);

		// An emptied non-root leaf is unlinked from both neighbours, its page is released, and its
		// entry is removed from the parent, which may cascade upward.
		if (parent != null && count == 0)
		{
			// The previous neighbour's next link is set to the following page, and the following
			// neighbour's prev link to the previous page.
			updateLinkedPage(prevPage, nextPage, false);
			updateLinkedPage(nextPage, prevPage, true);
			int position = findPositionInParent();
			container.setLimit((int)nodeId);
			container.removePage(this);

			((BTreeIndexNode)parent).removeEntryAt(position);

			((AbstractIndexNode)parent).flushDirty();
		}

		headerDirty = true;
		bitmapDirty = true;
		return true;
	}

	private void removeEntryAt(int pos) throws SQLException
	{
		int entryLength = container.keyLength + getEntryHeaderSize() + getPageSize();
		// Later entries move one entry earlier over the removed one.
		ArrayShift.move(bitmap, pos + entryLength, pos, (count - 1) * entryLength - (pos));

		count--;
		ByteCodec.writeInt(count, header, 2, 2);

		// An inner node left without entries is released the same way as an empty leaf, so
		// emptiness propagates toward the root.
		if (parent != null && count == 0)
		{
			updateLinkedPage(prevPage, nextPage, false);
			updateLinkedPage(nextPage, prevPage, true);
			int position = findPositionInParent();
			container.setLimit((int)nodeId);
			container.removePage(this);

			((BTreeIndexNode)parent).removeEntryAt(position);

			((AbstractIndexNode)parent).flushDirty();
		}

		headerDirty = true;
		bitmapDirty = true;
	}

	/**
	 * <p>
	 * Find the key with(recordId, key) in current node. Note the key is bytes in
	 * memory and it should be encoded to byte array. This method returns true if
	 * the given key has been removed.
	 * </p>
	 */
	@Override
	protected boolean setBit(byte[] rawKey, long recordId) throws SQLException
	{
		// The raw key is used in the leaves, the encoded key in inner nodes.
		return removeKeyInternal(rawKey, ((BTreeIndexFile)container).encodeKey(rawKey, true), recordId);
	}

	/**
	 * <p>
	 * Find the key with(recordId, key) in current node. Note the key is bytes in
	 * memory and it should be encoded to byte array. This method returns true if
	 * the given key has been removed.
	 * </p>
	 */
	private boolean removeKeyInternal(byte[] rawKey, byte[] key, long recordId) throws SQLException
	{
		// Leaves remove directly; inner nodes try the children whose largest key is not below the
		// key.
		if ((flags & 2) != 0)
		{
			return removeEntry(rawKey, key, recordId);
		}

		BTreeIndexFile container = (BTreeIndexFile)this.container;

		// The size in bytes of an entry in this node.
		int entryHeaderSize = getEntryHeaderSize();
		int entryLength = container.keyLength + entryHeaderSize + getPageSize();

		int index = ArrayUtils.binarySearch(bitmap, 0, count, entryLength, key);
		int end = count;

		// If the index is less than zero, the key was not found in this node.
		if (index < 0)
		{
			index = -1 - index;
		}

		// In a unique index only the entry found by the binary search needs trying.
		if (container.isUnique() && index < count)
		{
			end = index + 1;
		}
		int position = index * entryLength;

		for (int i = index; i < end; i++, position += entryLength)
		{
			int cond = container.compareKey(bitmap, position, key);
			// An equal largest key may continue in the next child, so the loop goes on only when
			// the comparison is 0, and a child that removes the entry is flushed before returning
			// true.
			if (cond >= 0)
			{
				BTreeIndexNode node = loadOrCreateChild(this, readChildPointer(bitmap, position), position);
				if (node.removeKeyInternal(rawKey, key, recordId))
				{
					node.flushDirty();
					return true;
				}

				if (cond > 0) // Less than the end.
				{
					return false;
				}
			}
		}

		return false;
	}
}
