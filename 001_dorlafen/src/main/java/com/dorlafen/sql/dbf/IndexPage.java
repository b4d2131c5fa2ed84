/*
 * Stores and searches the sorted keys of a disk index in 512-byte pages that form a B-tree. Leaf
 * pages (attribute bit 2) hold prefix- and pad-compressed keys with record numbers. Interior pages
 * hold full encoded keys, each followed by a record number and a child page offset, and each
 * interior key equals the greatest key beneath it. Searches, scans and inserts enter at the root
 * and recurse through obtainChild, which reuses pages from the index's cache. Changes go into
 * pendingKey (header) and pendingData (body); full pages split and push a separator into the
 * parent, and emptied pages are unlinked and removed from it, while rebuild bulk-loads the tree
 * bottom-up from a sorted source.
 */
package com.dorlafen.sql.dbf;


import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.IntList;
import com.dorlafen.storage.BlockWriteBuffer;
import com.dorlafen.sql.CallEntry;
import com.dorlafen.sql.EncodedValues;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * Pages at the same depth are chained through prevPageOffset and nextPageOffset, with -1 marking
 * either end of a chain, and attribute bit 1 marks the root page.
 */
class IndexPage extends DbfKeyedBase {

	protected static final int MODE_SEEK_FIRST = 0, MODE_SEEK_EXACT = 1,
			MODE_SEEK_LAST = 2;

	private static final int FLAG_LEAF = 4;

	/**
	 * Byte offset of this page's entry in the parent's pendingData; findChildIndex treats it only
	 * as a hint and rescans when it no longer points here.
	 */
	private int childIndex;

	/**
	 * Attribute word from header bytes 0-1: bit 2 means leaf, bit 1 means root, so a root that is
	 * also a leaf has 3.
	 */
	private int attributes = 0;

	private int prevPageOffset = 0;

	private int nextPageOffset = 0;

	/**
	 * Leaf only, header bytes 12-13: unused bytes between the end of the fixed-size entry array
	 * and the lowest stored key byte, since key bytes are packed downward from the end of
	 * pendingData.
	 */
	private int freeSpace = 0;

	/**
	 * Has the low headBits bits set and masks the record number out of an entry's first bytes;
	 * header bytes 14-17.
	 */
	private int keyMask = 0;

	/**
	 * Bit masks for the head-count and tail-count fields, shifted to their position inside an
	 * entry; two bytes long when a field crosses a byte boundary.
	 */
	private byte[] headPrefixBits = null, tailPrefixBits = null;

	/**
	 * Byte and bit positions of the two count fields inside each leaf entry, derived from headBits
	 * (record-number width) and dataBits (head-count width).
	 */
	private int headByteOffset, headBitOffset, tailByteOffset, tailBitOffset;

	/** Leaf node fields. */
	private short headBits = 0, dataBits = 0, tailBits = 0;

	/** Leaf node cache fields. */
	private transient byte[] cachedKeys = null;

	/**
	 * Cursor for copyKeysAt: cachedIndex counts how many entries have been decoded into
	 * cachedKeys, cachedPos is the byte offset of the last decoded entry and cachedOffset the
	 * start of its stored key bytes. 88888 means nothing is decoded, so any smaller target index
	 * takes the restart branch.
	 */
	private transient int cachedIndex = 88888, cachedOffset, cachedPos;

	/**
	 * Returns this page's entry offset in the parent, first checking the remembered childIndex by
	 * comparing the child pointer stored after its key and 4-byte record number. Otherwise it
	 * scans every parent entry (keyLength + 4 + headerSize bytes each), updating childIndex as it
	 * goes so the hint is correct on return. Fails with a reindex message when there is no parent
	 * or no entry points here.
	 */
	private final int findChildIndex() throws SQLException {

		if (parent == null) {
			throw SQLState.SQLException(new StringBuffer(
					"Please reindex index expression ").append(
					((AbstractDbfIndex) index).indexName).append(
					": Failed to find his parent node for a child index "
							+ "node at:").append(pageOffset).toString(), 143360);
		}
		DbfKeyedBase parentPage = (DbfKeyedBase) parent;
		if (childIndex < parentPage.slot)
			if (pageOffset == ByteCodec.readIntBE(parentPage.pendingData,
					childIndex + ((AbstractDbfIndex) index).keyLength + 4,
					parentPage.headerSize))
				return childIndex;
		// Four-byte form of this page's offset, compared against each entry's child pointer in the
		// scan.
		byte[] pageBytes = ByteCodec.intToBytes((int) pageOffset);
		childIndex = 0;
		for (int i = 0; i < parentPage.slot; i++) {
			if (ArrayUtils.compare(parentPage.pendingData, childIndex
					+ ((AbstractDbfIndex) index).keyLength + 4,
					parentPage.headerSize, pageBytes) == 0)
				return childIndex;
			childIndex += ((AbstractDbfIndex) index).keyLength + 4
					+ parentPage.headerSize;
		}

		throw SQLState.SQLException(new StringBuffer(
				"Please reindex index expression ").append(
				((AbstractDbfIndex) index).indexName).append(
				": Failed to find a child node at:").append(pageOffset).append(
				" in his parent node.").toString(), 143360);

	}

	/**
	 * Builds the root page for a column and reads its header from the store.
	 */
	protected IndexPage(DbfBaseColumn column) throws SQLException {
		super(column);
		loadHeader();
	}

	/**
	 * Returns the child page at pageOffset, taking it from the index's record cache when present
	 * and otherwise loading it and adding it to that cache, so later descents find the same object
	 * with its pending changes.
	 */
	private static IndexPage obtainChild(IndexPage parentPage, int pageOffset,
			int childIndex) throws SQLException {
		DbfKeyedBase child = (DbfKeyedBase) parentPage.index.readRecord(parentPage, pageOffset);
		if (child == null) {
			child = new IndexPage(parentPage, pageOffset, childIndex);
			parentPage.index.cacheRecord(child);
		}
		return (IndexPage) child;
	}

	private IndexPage(IndexPage parentPage, int pageOffset, int childIndex)
			throws SQLException {
		super(parentPage, pageOffset);
		this.childIndex = childIndex;
		loadHeader();
	}

	/**
	 * Reads the 2-byte attribute word first because the leaf bit decides whether the header is 24
	 * or 12 bytes; the rest of the 512-byte block becomes pendingData. For leaves it also decodes
	 * the entry format from bytes 12-23 and precomputes where the head- and tail-count fields sit
	 * in each entry.
	 */
	protected void loadHeader() throws SQLException {

		byte[] attrBytes = new byte[2];
		((AbstractDbfIndex) index).store().readBlock(pageOffset, attrBytes);
		attributes = ByteCodec.readInt(attrBytes, 0, 2);

		// Both header sizes share the first 12 bytes: attributes, key count, previous page and
		// next page.
		boolean leaf = (attributes & 2) != 0;
		if (leaf) {
			pendingKey = new byte[24];
			pendingData = new byte[512 - pendingKey.length];
		} else {
			pendingKey = new byte[12];
			pendingData = new byte[512 - pendingKey.length];
		}
		((AbstractDbfIndex) index).store().readBlockRange(pageOffset, pendingKey,
				pendingData);
		slot = ByteCodec.readInt(pendingKey, 2, 2);
		prevPageOffset = ByteCodec.readInt(pendingKey, 4, 4);
		nextPageOffset = ByteCodec.readInt(pendingKey, 8, 4);
		if (leaf) {
			freeSpace = ByteCodec.readInt(pendingKey, 12, 2);
			keyMask = ByteCodec.readInt(pendingKey, 14, 4);
			short headMask = ByteCodec.toUnsigned(pendingKey[18]);
			short tailMask = ByteCodec.toUnsigned(pendingKey[19]);
			headBits = ByteCodec.toUnsigned(pendingKey[20]);
			dataBits = ByteCodec.toUnsigned(pendingKey[21]);
			tailBits = ByteCodec.toUnsigned(pendingKey[22]);
			headerSize = ByteCodec.toUnsigned(pendingKey[23]);
			// Example: headBits 12 and dataBits 4 put the head field at byte 1, bit 4; 4 + 4 bits
			// fits one byte, so headPrefixBits has length 1 and holds headMask << 4.
			headByteOffset = headBits / 8;
			headBitOffset = headBits % 8;
			if (headBitOffset + dataBits > 8) {
				headPrefixBits = new byte[2];
			} else {
				headPrefixBits = new byte[1];
			}
			headPrefixBits[0] = (byte) (headMask << headBitOffset);
			if (headPrefixBits.length == 2)
				headPrefixBits[1] = (byte) (headMask >>> 8 - headBitOffset);
			// The tail-count field starts right after the head-count field.
			tailByteOffset = (headBits + dataBits) / 8;
			tailBitOffset = (headBits + dataBits) % 8;
			if (tailBitOffset + tailBits > 8) {
				tailPrefixBits = new byte[2];
			} else {
				tailPrefixBits = new byte[1];
			}
			tailPrefixBits[0] = (byte) (tailMask << tailBitOffset);
			if (tailPrefixBits.length == 2)
				tailPrefixBits[1] = (byte) (tailMask >>> 8 - tailBitOffset);
		}
	}

	/**
	 * Gathers the masked bytes into an int, later bytes higher, then shifts the field down to bit
	 * 0. Example: prefix {0xE0}, data byte 0xA7 and shift 5 give 0xA0 >>> 5 = 5.
	 */
	private static final int readBits(byte[] prefix, byte[] data, int offset,
			int shift) {
		int value = 0;
		for (int i = prefix.length - 1; i >= 0; i--)
			value = value << 8 | prefix[i] & data[offset + i] & 0xff;
		return value >>> shift;
	}

	/**
	 * Adds every record number under this page to list in key order, recursing through interior
	 * entries; values that are not positive are skipped.
	 */
	protected final void writeKey(IntList list) throws SQLException {
		int pos = 0;
		if ((attributes & 2) != 0) {
			// Whole bytes holding the record number, capped at 4 because only an int is read;
			// headBits 12 gives 2, and keyMask then drops the count bits sharing the last byte.
			int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
			if (keyBytes > 4)
				keyBytes = 4;
			for (int i = 0; i < slot; i++) {
				int value = ByteCodec.readInt(pendingData, pos, keyBytes)
						& keyMask;
				if (value > 0)
					list.add(value);
				pos += headerSize;
			}
		} else {
			for (int i = 0; i < slot; i++) {
				// The child pointer follows the key and 4-byte record number, stored big-endian in
				// headerSize bytes.
				obtainChild(this, ByteCodec.readIntBE(pendingData,
						pos + ((AbstractDbfIndex) index).keyLength + 4,
						headerSize), pos).writeKey(list);
				pos += ((AbstractDbfIndex) index).keyLength + 4 + headerSize;
			}
		}
	}

	/**
	 * Returns every key under this page, rebuilt to full length, in index order.
	 */
	protected AbstractValueList toRecordList() throws SQLException {
		ArrayRecordList list = new ArrayRecordList();
		collectRecords(list);
		return list;
	}

	private final void collectRecords(AbstractValueList records)
			throws SQLException {
		int pos = 0;
		if ((attributes & 2) != 0) {
			byte[] key = new byte[((AbstractDbfIndex) index).keyLength];
			// Key bytes are read from the end of pendingData downward, one run per entry, while
			// entries advance from the start; key still holds the previous key, so its first head
			// bytes carry over.
			int entryPos = -headerSize, length = pendingData.length;
			int head = 0, tail = 0, middle = 0;
			int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
			if (keyBytes > 4)
				keyBytes = 4;
			for (int i = 0; i < slot; i++) {
				entryPos += headerSize;
				head = readBits(headPrefixBits, pendingData, entryPos
						+ headByteOffset, headBitOffset);
				tail = readBits(tailPrefixBits, pendingData, entryPos
						+ tailByteOffset, tailBitOffset);
				// head counts bytes shared with the previous key and tail counts trailing pad
				// bytes, so only middle bytes are stored. Example: keyLength 8, head 3, tail 2
				// reads 3 bytes into key[3..5] and pads key[6..7]. A negative middle means the
				// counts exceed keyLength and the page is reported corrupt.
				middle = ((AbstractDbfIndex) index).keyLength - head
						- tail;
				if (middle < 0) {
					throw SQLState.SQLException(new StringBuffer(
							"Please reindex index expression ").append(
							((AbstractDbfIndex) index).indexName).append(
							": Found some corrupted information at:").append(
							pageOffset).toString(), 143360);
				}
				length -= middle;
				for (int j = 0; j < middle; j++)
					key[head + j] = pendingData[length + j];
				for (int j = head + middle; j < key.length; j++)
					key[j] = ((DbfBaseColumn) index).padByte;
				records.append(ArrayUtils.copyOf(key));
			}
		} else {
			for (int i = 0; i < slot; i++) {
				obtainChild(this, ByteCodec.readIntBE(pendingData,
						pos + ((AbstractDbfIndex) index).keyLength + 4,
						headerSize), pos).collectRecords(records);
				pos += ((AbstractDbfIndex) index).keyLength + 4 + headerSize;
			}
		}
	}

	/**
	 * Encodes each search key once, telling encodeKey whether keyLength covers the whole index
	 * key, then scans with both forms: leaves compare rebuilt raw keys, interior pages compare
	 * their stored encoded keys.
	 */
	protected void scanForKey(com.dorlafen.global.EntryCollector collector, byte[][] keys,
			int mode, Object value, int keyLength) throws SQLException {
		byte[][] encoded = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			encoded[i] = ((DbfBaseColumn) index).encodeKey(keys[i], keyLength == ((AbstractDbfIndex) index).keyLength);
		}
		scanForKey(collector, keys, encoded, mode, value, keyLength);
	}

	/**
	 * matchKey returns flags that steer the walk: bit 1 collects the entry's record, bit 2 ends
	 * the scan, and on interior entries bit 4 skips the child.
	 */
	private void scanForKey(com.dorlafen.global.EntryCollector collector, byte[][] keys,
			byte[][] encoded, int mode, Object value, int keyLength)
			throws SQLException {
		AbstractDbfIndex idx = (AbstractDbfIndex) index;
		int flags = 0, pos = 0;
		if ((attributes & 2) != 0) {
			byte[] key = new byte[idx.keyLength];
			int entryPos = -headerSize, length = pendingData.length;
			int head = 0, tail = 0, middle = 0, lastTail = -1;
			int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
			if (keyBytes > 4)
				keyBytes = 4;
			for (int i = 0; i < slot; i++) {
				entryPos += headerSize;
				head = readBits(headPrefixBits, pendingData, entryPos
						+ headByteOffset, headBitOffset);
				tail = readBits(tailPrefixBits, pendingData, entryPos
						+ tailByteOffset, tailBitOffset);
				middle = idx.keyLength - head - tail;
				// With no new stored bytes and the same tail as before, head equals keyLength -
				// tail, so the key is identical to the previous one and its flags are reused
				// without calling matchKey; lastTail starts at -1 so the first entry is always
				// compared.
				if (middle != 0 || lastTail != tail) {
					length -= middle;
					System.arraycopy(pendingData, length, key, head, middle);
					for (int j = head + middle; j < key.length; j++)
						key[j] = ((DbfBaseColumn) index).padByte;
					flags = matchKey(idx, key, 0, keyLength, keys, mode,
							value, false);
					if ((flags & 2) != 0)
						return;
					if ((flags & 1) != 0) {
						int rec = ByteCodec.readInt(pendingData, entryPos,
								keyBytes)
								& keyMask;
						if (rec > 0)
							collector.add(rec);
					}
					lastTail = tail;
				} else {
					if ((flags & 1) != 0) {
						int rec = ByteCodec.readInt(pendingData, entryPos,
								keyBytes)
								& keyMask;
						if (rec > 0)
							collector.add(rec);
					}
				}
			}
		} else {
			int entrySize = idx.keyLength + 4 + headerSize;
			int start = 0, end = slot;
			// mode 1036 starts at the binary search position of the first key
			if (mode == 1036) {
				// A negative search result is turned into an insertion point with -1 - start; the
				// subtree at that entry is the first that can hold the key.
				start = ArrayUtils.binarySearch(pendingData, 0, slot,
						entrySize, encoded[0]);
				if (start < 0)
					start = -1 - start;
				// In a unique index a full-length key can lie in only one subtree, so just that
				// entry is visited.
				if (idx.isUnique() && start < slot
						&& idx.keyLength == encoded[0].length)
					end = start + 1;
				pos = start * entrySize;
			}
			for (int i = start; i < end; i++) {
				int flagsChild = matchKey(idx, pendingData, pos, keyLength,
						encoded, mode, value, true);
				if ((flagsChild & 4) == 0) {
					obtainChild(this, ByteCodec.readIntBE(pendingData, pos
							+ idx.keyLength + 4, headerSize), pos)
							.scanForKey(collector, keys, encoded, mode, value,
									keyLength);
					// Bit 2 on an interior entry ends the scan only after its child has been
					// visited, since later subtrees hold greater keys.
					if ((flagsChild & 2) != 0)
						return;
				}
				pos += entrySize;
			}
		}
	}

	/**
	 * Range form of scanForKey: every bound value is encoded once, with the full-length flag true
	 * when the cursor's offset plus length for that value's type reaches keyLength; leaves then
	 * compare raw keys and interior pages encoded keys through matchRange.
	 */
	protected void scanRange(com.dorlafen.global.EntryCollector collector,
			EncodedValues values, Cursor cursor) throws SQLException {
		byte[][][] encoded = new byte[values.encodedValues.length][][];
		for (int i = 0; i < values.encodedValues.length; i++) {
			encoded[i] = new byte[values.encodedValues[i].length][];
			for (int j = 0; j < values.encodedValues[i].length; j++)
				encoded[i][j] = ((DbfBaseColumn) index).encodeKey(values.encodedValues[i][j],
						cursor.offsets[values.types[i]]
								+ cursor.lengths[values.types[i]] == ((AbstractDbfIndex) index).keyLength);
		}
		scanRange(collector, values, cursor, encoded);
	}

	private void scanRange(com.dorlafen.global.EntryCollector collector, EncodedValues values,
			Cursor cursor, byte[][][] encoded) throws SQLException {
		AbstractDbfIndex idx = (AbstractDbfIndex) index;
		int flags = 0, pos = 0;
		if ((attributes & 2) != 0) {
			byte[] key = new byte[idx.keyLength];
			int entryPos = -headerSize, length = pendingData.length;
			int head = 0, tail = 0, middle = 0, lastTail = -1;
			int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
			if (keyBytes > 4)
				keyBytes = 4;
			for (int i = 0; i < slot; i++) {
				entryPos += headerSize;
				head = readBits(headPrefixBits, pendingData, entryPos
						+ headByteOffset, headBitOffset);
				tail = readBits(tailPrefixBits, pendingData, entryPos
						+ tailByteOffset, tailBitOffset);
				middle = idx.keyLength - head - tail;
				// Same shortcut as in scanForKey: an entry with no stored bytes and an unchanged
				// tail repeats the previous key, so the last flags are reused.
				if (middle != 0 || lastTail != tail) {
					length -= middle;
					System.arraycopy(pendingData, length, key, head, middle);
					for (int j = head + middle; j < key.length; j++)
						key[j] = ((DbfBaseColumn) index).padByte;
					flags = matchRange(idx, key, 0, values, cursor, encoded,
							false);
					if ((flags & 2) != 0)
						return;
					if ((flags & 1) != 0) {
						int rec = ByteCodec.readInt(pendingData, entryPos,
								keyBytes)
								& keyMask;
						if (rec > 0)
							collector.add(rec);
					}
					lastTail = tail;
				} else {
					if ((flags & 1) != 0) {
						int rec = ByteCodec.readInt(pendingData, entryPos,
								keyBytes)
								& keyMask;
						if (rec > 0)
							collector.add(rec);
					}
				}
			}
		} else {
			int entrySize = idx.keyLength + 4 + headerSize;
			for (int i = 0; i < slot; i++) {
				int flagsChild = matchRange(idx, pendingData, pos, values,
						cursor, encoded, true);
				if ((flagsChild & 4) == 0) {
					obtainChild(this, ByteCodec.readIntBE(pendingData, pos
							+ idx.keyLength + 4, headerSize), pos).scanRange(
							collector, values, cursor, encoded);
					if ((flagsChild & 2) != 0)
						return;
				}
				pos += entrySize;
			}
		}
	}

	/**
	 * Returns the record number stored for key, or 0 when the key is absent.
	 */
	protected int findValue(byte[] key) throws SQLException {
		byte[] encoded = ((DbfBaseColumn) index).encodeKey(key, true);
		return lookupValue(key, encoded);
	}

	/**
	 * Leaves are read in order and the walk stops at the first key that is equal (its record is
	 * the result) or greater (absent). Interior pages binary-search the encoded key, then descend
	 * each entry whose key is at least the search key until a child returns a positive record or
	 * an entry's key is strictly greater, as no later subtree can hold it.
	 */
	private int lookupValue(byte[] key, byte[] encoded) throws SQLException {
		int result = 0;
		if ((attributes & 2) != 0) {
			byte[] key2 = new byte[index.keyLength];
			int entryPos = -headerSize, length = pendingData.length;
			int head = 0, tail = 0, middle = 0, cmp = 0;
			int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
			if (keyBytes > 4)
				keyBytes = 4;
			for (int i = 0; i < slot; i++) {
				entryPos += headerSize;
				head = readBits(headPrefixBits, pendingData, entryPos
						+ headByteOffset, headBitOffset);
				tail = readBits(tailPrefixBits, pendingData, entryPos
						+ tailByteOffset, tailBitOffset);
				middle = index.keyLength - head - tail;
				length -= middle;
				for (int j = 0; j < middle; j++)
					key2[head + j] = pendingData[length + j];
				for (int j = head + middle; j < key2.length; j++)
					key2[j] = ((DbfBaseColumn) index).padByte;
				cmp = index
						.compareKeyRange(key2, 0, index.keyLength, key);
				if (cmp > 0) {
					result = 0;
					break;
				}
				if (cmp == 0) {
					result = ByteCodec.readInt(pendingData, entryPos, keyBytes)
							& keyMask;
					break;
				}
			}
		} else {
			int entrySize = index.keyLength + 4 + headerSize;
			int end = slot, cmp;
			int start = ArrayUtils.binarySearch(pendingData, 0, slot, entrySize,
					encoded);
			if (start < 0)
				start = -1 - start;
			// In a unique index only the first candidate subtree can contain the key.
			if (index.isUnique() && start < slot)
				end = start + 1;
			int pos = start * entrySize;
			for (int i = start; i < end; i++) {
				cmp = index.compareKeyRange(pendingData, pos,
						index.keyLength, encoded);
				if (cmp >= 0) {
					int found = obtainChild(this, ByteCodec.readIntBE(pendingData,
							pos + index.keyLength + 4, headerSize), pos)
							.lookupValue(key, encoded);
					if (found > 0) {
						result = found;
						break;
					}
					if (cmp > 0) {
						result = 0;
						break;
					}
				}
				pos += entrySize;
			}
		}
		return result;
	}

	/**
	 * Counts trailing bytes equal to b; "AB" followed by two pad bytes gives 2, and a key made
	 * only of pad bytes gives its full length.
	 */
	private static final int countTrailingBytes(byte[] bytes, byte b) {
		int i = bytes.length - 1;
		while (i >= 0 && bytes[i] == b)
			--i;
		return bytes.length - 1 - i;
	}

	/**
	 * Length of the common prefix of a and b within their first len bytes.
	 */
	private static final int commonPrefixLength(byte[] a, byte[] b, int len) {
		int i = 0;
		while (i < len && a[i] == b[i])
			++i;
		return i;
	}

	/**
	 * Writes one leaf entry: the record number little-endian from byte 0, zeros up to entrySize,
	 * then the head and tail counts ORed into their bit positions. The counts are ORed over the
	 * same bytes, so recordNo must fit in the record-number bits for the fields to stay apart; a
	 * recordNo of 0 or less leaves only zeros before the counts.
	 */
	private static void writeKeyFields(byte[] bs, int offset, int recordNo,
			int headCount, int tailCount, int entrySize, byte[] headPrefix,
			int headOff, int headBitOff, byte[] tailPrefix, int tailOff,
			int tailBitOff) {
		int i = 0;
		while (recordNo > 0) {
			bs[offset + i] = (byte) (recordNo & 0xff);
			recordNo >>>= 8;
			++i;
		}
		for (; i < entrySize; ++i)
			bs[offset + i] = 0;
		bs[offset + headOff] |= (byte) (headCount << headBitOff & 0xff);
		if (headPrefix.length == 2)
			bs[offset + headOff + 1] |= (byte) (headCount >>> 8
					- headBitOff);
		bs[offset + tailOff] |= (byte) (tailCount << tailBitOff & 0xff);
		if (tailPrefix.length == 2)
			bs[offset + tailOff + 1] |= (byte) (tailCount >>> 8 - tailBitOff);
	}

	/**
	 * Rewrites the head and tail counts of an existing entry while keeping its record number: head
	 * bits are cleared in the shared byte, every later byte of the entry is zeroed, and the new
	 * counts are ORed in.
	 */
	private void writeKeyBits(byte[] bs, int offset, int value, int tailValue) {
		bs[offset + headByteOffset] &= 0xff ^ headPrefixBits[0];
		for (int i = headByteOffset + 1; i < headerSize; i++)
			bs[offset + i] = 0;
		bs[offset + headByteOffset] |= (byte) (value << headBitOffset & 0xff);
		if (headPrefixBits.length == 2)
			bs[offset + headByteOffset + 1] |= (byte) (value >>> 8
					- headBitOffset);
		bs[offset + tailByteOffset] |= (byte) (tailValue << tailBitOffset
				& 0xff);
		if (tailPrefixBits.length == 2)
			bs[offset + tailByteOffset + 1] |= (byte) (tailValue
					>>> 8 - tailBitOffset);
	}

	/**
	 * Widens every leaf entry by extra bytes to fit a larger record number, inserting zero bytes
	 * between the record bits and the count fields. It walks from the last entry backward and
	 * writes from the new end of the array down, so each byte is read before its position is
	 * overwritten. Header bytes 12-23 and the cached offsets and masks are then recomputed for the
	 * new width.
	 */
	private void expandKeyWidth(final int extra) {
		int dst = (headerSize + extra) * slot - 1, lowMask, highMask, col;
		// Byte-aligned case: bytes from headByteOffset up move intact with the zeros below them.
		// Otherwise the shared byte is split, its high count bits going above the gap and its low
		// record bits staying below, so the count fields keep their bit offset.
		if (headBitOffset == 0) {
			for (int row = (slot - 1) * headerSize; row >= 0; row -= headerSize) {
				for (col = headerSize - 1; col >= headByteOffset; --col)
					pendingData[dst--] = pendingData[row + col];
				for (int j = 0; j < extra; j++)
					pendingData[dst--] = 0;
				for (col = headByteOffset - 1; col >= 0; --col)
					pendingData[dst--] = pendingData[row + col];
			}
		} else {
			lowMask = (byte) (((1 << headBitOffset) - 1));
			highMask = (byte) ~lowMask;
			for (int row = (slot - 1) * headerSize; row >= 0; row -= headerSize) {
				for (col = headerSize - 1; col > headByteOffset; --col)
					pendingData[dst--] = pendingData[row + col];
				pendingData[dst--] = (byte) (pendingData[row + headByteOffset] & highMask);
				for (int j = 0; j < extra - 1; j++)
					pendingData[dst--] = 0;
				pendingData[dst--] = (byte) (pendingData[row + headByteOffset] & lowMask);
				for (col = headByteOffset - 1; col >= 0; --col)
					pendingData[dst--] = pendingData[row + col];
			}
		}
		// Each entry grew by extra bytes, so the free gap shrinks by slot * extra; the caller has
		// already checked there is room.
		freeSpace -= slot * extra;
		ByteCodec.writeInt(freeSpace, pendingKey, 12, 2);
		headBits += extra * 8;
		pendingKey[20] = (byte) headBits;
		// Example: headBits 12 widened by one byte becomes 20, giving keyMask 0x000FFFFF; 32 or
		// more bits give -1.
		keyMask = -1 >>> (headBits >= 32 ? 0 : 32 - headBits);
		ByteCodec.writeInt(keyMask, pendingKey, 14, 4);
		headerSize += extra;
		pendingKey[23] = (byte) headerSize;
		int headMask = ByteCodec.readIntBE(pendingKey, 18, 1);
		int tailMask = ByteCodec.readIntBE(pendingKey, 19, 1);
		headByteOffset = headBits / 8;
		headBitOffset = headBits % 8;
		if (headBitOffset + dataBits > 8) {
			headPrefixBits = new byte[2];
		} else {
			headPrefixBits = new byte[1];
		}
		headPrefixBits[0] = (byte) (headMask << headBitOffset);
		if (headPrefixBits.length == 2)
			headPrefixBits[1] = (byte) (headMask >>> 8 - headBitOffset);
		tailByteOffset = (headBits + dataBits) / 8;
		tailBitOffset = (headBits + dataBits) % 8;
		if (tailBitOffset + tailBits > 8) {
			tailPrefixBits = new byte[2];
		} else {
			tailPrefixBits = new byte[1];
		}
		tailPrefixBits[0] = (byte) (tailMask << tailBitOffset);
		if (tailPrefixBits.length == 2)
			tailPrefixBits[1] = (byte) (tailMask >>> 8 - tailBitOffset);
	}

	/**
	 * Empties the key cursor so the next copyKeysAt restarts at entry 0; needed once entries are
	 * rearranged.
	 */
	private void invalidateCache() {
		cachedIndex = 88888;
	}

	/**
	 * Start of the stored key bytes of entry index - 1, the lowest key byte used by the first
	 * index entries.
	 */
	private int getCachedOffset(int index) {
		if (cachedIndex != index)
			copyKeysAt(index);
		return cachedOffset;
	}

	/**
	 * Decodes entries until targetIndex of them have been read and returns a new array with the
	 * last one, that is the key of entry targetIndex - 1; targetIndex equal to slot gives the
	 * page's last key. Moving forward continues from the cursor, moving backward restarts at entry
	 * 0.
	 */
	private byte[] copyKeysAt(int targetIndex) {
		if (cachedIndex != targetIndex) {
			int count;
			if (targetIndex < cachedIndex) {
				count = targetIndex;
				cachedPos = -headerSize;
				cachedOffset = pendingData.length;
				if (cachedKeys == null)
					cachedKeys = new byte[index.keyLength];
			} else {
				count = targetIndex - cachedIndex;
				// Continuing: cachedPos is set back to the last decoded entry, which the loop's
				// first step moves past.
				cachedPos = (cachedIndex - 1) * headerSize;
			}
			for (int i = 0; i < count; i++) {
				cachedPos += headerSize;
				int head = readBits(headPrefixBits, pendingData, cachedPos
						+ headByteOffset, headBitOffset);
				int tail = readBits(tailPrefixBits, pendingData, cachedPos
						+ tailByteOffset, tailBitOffset);
				int middle = index.keyLength - head - tail;
				cachedOffset -= middle;
				for (int j = 0; j < middle; j++)
					cachedKeys[head + j] = pendingData[cachedOffset + j];
				for (int j = head + middle; j < cachedKeys.length; j++)
					cachedKeys[j] = ((DbfBaseColumn) index).padByte;
			}
			cachedIndex = targetIndex;
		}
		byte[] copy = new byte[cachedKeys.length];
		for (int i = 0; i < cachedKeys.length; i++)
			copy[i] = cachedKeys[i];
		return copy;
	}

	/**
	 * Record number of entry index - 1, read after moving the cursor there.
	 */
	private int getCachedValue(int index) {
		if (cachedIndex != index)
			copyKeysAt(index);
		int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
		if (keyBytes > 4)
			keyBytes = 4;
		return ByteCodec.readInt(pendingData, cachedPos, keyBytes) & keyMask;
	}

	/**
	 * Inserts key with record value into this leaf, keeping keys sorted and equal keys ordered by
	 * record number. The scan rebuilds each stored key into cmpKey while newKey keeps the key
	 * before it, so at the break cmpKey and dataEnd describe the entry that will follow the new
	 * one. Returns false instead of throwing for a duplicate only when uniqueFlag is 2.
	 */
	private boolean insertUnique(byte[] key, byte[] encoded, int value)
			throws SQLException {

		if (key.length > index.keyLength) {
			throw SQLState.SQLException(new StringBuffer(
					"An unknown error when insert: keyLength is ").append(
					index.keyLength).append(" but the value length is ").append(
					key.length).toString(), 139264);
		}

		int mode;

		if (index.isUnique()) {
			mode = 1033;
		} else {
			mode = 1033;
		}

		int head = 0, tail = 0, middle = 0, prevTail = 0, lastValue = -1;
		byte[] newKey = new byte[index.keyLength], cmpKey = new byte[index.keyLength];
		int entryPos = -headerSize, dataEnd = pendingData.length, i;
		for (i = 0; i < slot; i++) {
			entryPos += headerSize;
			head = readBits(headPrefixBits, pendingData, entryPos + headByteOffset,
					headBitOffset);
			tail = readBits(tailPrefixBits, pendingData, entryPos + tailByteOffset,
					tailBitOffset);
			middle = index.keyLength - head - tail;
			if (middle < 0) {
				throw SQLState.SQLException(new StringBuffer(
						"Please reindex index expression ").append(
						index.indexName).append(
						": Found some corrupted information at:").append(
						pageOffset).toString(), 143360);
			}
			dataEnd -= middle;
			for (int j = 0; j < middle; j++)
				cmpKey[head + j] = pendingData[dataEnd + j];
			for (int j = head + middle; j < cmpKey.length; j++)
				cmpKey[j] = ((DbfBaseColumn) index).padByte;
			int cmp = index.compareKeys(cmpKey, key);
			// matchFlags decides whether the insertion point is reached; in a unique index a cmp
			// of 0, Integer.MAX_VALUE or Integer.MIN_VALUE counts as a duplicate.
			if ((CallEntry.matchFlags(cmp, mode) & 1) != 0) {
				if ((cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE)
						&& index.isUnique()) {
					if (index.uniqueFlag == 2) {
						return false;
					}
					throw SQLState.SQLException(new StringBuffer(
							"Failed to insert a duplicate key of Record ")
							.append(value).toString(), 143360);
				}
				if (cmp != 0 || index.isUnique()) {
					break;
				}
				// Non-unique equal key: keep walking past entries whose record number is not
				// greater than value, so equal keys stay in record order.
				int kb = headBits / 8;
				int kbExtra = headBits % 8 == 0 ? 0 : 1;
				if (value < (ByteCodec.readInt(pendingData, entryPos, kb + kbExtra)
						& keyMask))
					break;
			}
			for (int j = 0; j < middle; j++)
				newKey[head + j] = cmpKey[head + j];
			for (int j = 0; j < tail - prevTail; j++)
				newKey[head + middle + j] = ((DbfBaseColumn) index).padByte;
			prevTail = tail;
		}
		// Appending after the last entry: the new entry goes at the end of the entry array and has
		// no following entry to adjust.
		if (i == slot) {
			entryPos += headerSize;
			middle = head = tail = 0;
		}
		allocateSlot(i, key, encoded, value, newKey, cmpKey, dataEnd, entryPos, middle, head, tail);
		parentDirty = true;
		dataDirty = true;
		return true;
	}

	/**
	 * Places the new entry at position i, or splits the page when it does not fit. The new key
	 * stores only the bytes after its common prefix with the previous key (nothing is shared at i
	 * == 0) and before its trailing pad bytes. Example: keyLength 6, previous key ABCD, new key
	 * ABXY plus two pad bytes: prefix 2, trailing 2, suffix 2.
	 */
	private void allocateSlot(int i, byte[] key, byte[] encoded, int value,
			byte[] newKey, byte[] cmpKey, int dataEnd, int entryPos, int middle,
			int head, int tail) throws SQLException {

		int trailing = countTrailingBytes(key, ((DbfBaseColumn) index).padByte);
		int prefix = i == 0 ? 0 : commonPrefixLength(newKey, key, key.length
				- trailing);
		int suffix = key.length - prefix - trailing;
		if (suffix < 0) {
			throw SQLState.SQLException(new StringBuffer(
					"Please reindex index expression ").append(
					index.indexName).append(
					": Found some corrupted information at:").append(pageOffset)
					.toString(), 143360);
		}
		// Each extra byte of record-number width costs one byte in every entry, the new one
		// included, hence slot + 1 per shift.
		int needed = headerSize + suffix, shifts = 0, bits = bitLength(value);
		// Widen the record number field until the value fits
		while (bits > headBits) {
			bits -= 8;
			shifts++;
			needed += slot + 1;
		}
		int adjust = 0;
		// The entry at i may share more with the new key than with its old predecessor; adjust is
		// the gain, which moves into its head count and frees that many stored bytes. Example: new
		// key ABXY before stored ABXZ whose head was 2: the common prefix is 3, so adjust is 1.
		if (i < slot) {
			adjust = commonPrefixLength(key, cmpKey, cmpKey.length - tail)
					- head;
			if (adjust != 0) {
				head += adjust;
				middle -= adjust;
				needed -= adjust;
			}
		}
		if (freeSpace >= needed) {
			// Widening moves entry i by shifts bytes per earlier entry, and expandKeyWidth already
			// took slot * shifts from freeSpace, so only the new entry's share stays in needed.
			if (shifts > 0) {
				expandKeyWidth(shifts);
				entryPos += i * shifts;
				needed -= slot * shifts;
			}
			if (i < slot) {
				if (adjust != 0)
					writeKeyBits(pendingData, entryPos, head, tail);
				ArrayShift.move(pendingData, entryPos, entryPos
						+ headerSize, slot * headerSize - entryPos);
				// tailStart is the lowest key byte in use. Key bytes of the entries after i, from
				// there up to dataEnd, move down by suffix - adjust; entry i's shortened middle is
				// then rewritten from cmpKey and the new key's suffix goes above it, directly
				// below the previous entry's bytes.
				int tailStart = freeSpace + slot * headerSize;
				ArrayShift.move(pendingData, tailStart,
						tailStart + adjust - suffix, dataEnd - tailStart);
				ArrayUtils.copy(cmpKey, head, pendingData, dataEnd
						+ adjust - suffix, middle);
			}
			// The new entry records its shared prefix and trailing pad counts next to its record
			// number.
			writeKeyFields(pendingData, entryPos, value, prefix, trailing, headerSize,
					headPrefixBits, headByteOffset, headBitOffset,
					tailPrefixBits, tailByteOffset, tailBitOffset);
			ArrayUtils.copy(key, prefix, pendingData, dataEnd + adjust
					- suffix + middle, suffix);
			slot++;
			ByteCodec.writeInt(slot, pendingKey, 2, 2);
			freeSpace -= needed;
			ByteCodec.writeInt(freeSpace, pendingKey, 12, 2);
		} else {
			// Split node
			int split = i;
			if (split == 0) {
				split++;
			} else if (split == slot) {
				split--;
			} else if (split > slot * 2 / 3) {
				split = slot * 2 / 3;
			} else if (split > slot / 3) {
				split = slot / 2;
			} else {
				split = slot / 3;
			}
			int rightCount = slot - split;
			boolean insertLeft = i < split;
			byte[] newData = new byte[pendingData.length];
			// copyKeysAt(n) yields entry n - 1: leftKey and leftValue are the last left entry,
			// midKey the first right entry and rightKey the page's last key, each with the offset
			// of its stored bytes; the cursor is emptied afterwards because the page is about to
			// change.
			byte[] leftKey = ((DbfBaseColumn) index).encodeKey(copyKeysAt(split),
					true);
			int leftValue = getCachedValue(split), leftOffset = getCachedOffset(split);
			byte[] midKey = copyKeysAt(split + 1);
			int midOffset = getCachedOffset(split + 1);
			int midTail = countTrailingBytes(midKey, ((DbfBaseColumn) index).padByte);
			byte[] rightKey = ((DbfBaseColumn) index).encodeKey(copyKeysAt(slot), true);
			int rightOffset = getCachedOffset(slot), rightValue = getCachedValue(slot);
			invalidateCache();
			// The first right entry loses its predecessor, so it is stored whole: its non-pad
			// bytes go to the top of the new page, its head count becomes 0 and its tail the pad
			// count. The other right entries keep their counts, and their stored bytes are copied
			// below it.
			int moveTail = midKey.length - midTail;
			ArrayUtils.copy(midKey, 0, newData, newData.length - moveTail,
					moveTail);
			ArrayUtils.copy(pendingData, split * headerSize, newData, 0,
					rightCount * headerSize);
			writeKeyBits(newData, 0, 0, midTail);
			ArrayUtils.copy(pendingData, rightOffset, newData, newData.length
					- moveTail - (midOffset - rightOffset), midOffset
					- rightOffset);
			// excess is the new page's free gap; shiftedOffset is the left part's free gap once
			// the moved entries are dropped.
			int excess = newData.length - rightCount * headerSize - moveTail
					- (midOffset - rightOffset);
			int shiftedOffset = leftOffset - split * headerSize, newPage = ((AbstractDbfIndex) index).allocateBlock(), ownPage;
			// A root keeps its block, so its current contents go to a newly allocated block,
			// ownPage, and the root itself becomes the interior page above both halves.
			if (parent == null) {
				ownPage = ((AbstractDbfIndex) index).allocateBlock();
			} else {
				ownPage = (int) pageOffset;
				((AbstractDbfIndex) index).setPosition(pageOffset);
			}
			// Bit 1 (root) is cleared because neither half is the root.
			if ((attributes & 1) != 0) {
				attributes &= 0xfffe;
				ByteCodec.writeInt(attributes, pendingKey, 0, 2);
			}
			// This object keeps the half that receives the key. Header fields for the other half
			// are set in pendingKey, written with it to newPage and only then set back for this
			// page, so this order matters; when the key goes left, newPage holds the right half
			// and follows this page in the chain.
			if (insertLeft) {
				linkPage(nextPageOffset, newPage, true);
				ByteCodec.writeInt(rightCount, pendingKey, 2, 2);
				ByteCodec.writeInt(ownPage, pendingKey, 4, 4);
				ByteCodec.writeInt(excess, pendingKey, 12, 2);
				((AbstractDbfIndex) index).store().write(newPage, pendingKey, newData);
				slot = split;
				ByteCodec.writeInt(slot, pendingKey, 2, 2);
				ByteCodec.writeInt(prevPageOffset, pendingKey, 4, 4);
				nextPageOffset = newPage;
				ByteCodec.writeInt(nextPageOffset, pendingKey, 8, 4);
				freeSpace = shiftedOffset;
				ByteCodec.writeInt(freeSpace, pendingKey, 12, 2);
			} else {
				// When the key goes right, newPage holds the left half and precedes this page, and
				// this page takes newData.
				linkPage(prevPageOffset, newPage, false);
				ByteCodec.writeInt(split, pendingKey, 2, 2);
				ByteCodec.writeInt(ownPage, pendingKey, 8, 4);
				ByteCodec.writeInt(shiftedOffset, pendingKey, 12, 2);
				((AbstractDbfIndex) index).store().write(newPage, pendingKey, pendingData);
				slot = rightCount;
				ByteCodec.writeInt(slot, pendingKey, 2, 2);
				prevPageOffset = newPage;
				ByteCodec.writeInt(prevPageOffset, pendingKey, 4, 4);
				ByteCodec.writeInt(nextPageOffset, pendingKey, 8, 4);
				freeSpace = excess;
				ByteCodec.writeInt(freeSpace, pendingKey, 12, 2);
				pendingData = newData;
			}
			// Root split: the key is inserted into the half this page now holds, that half is
			// stored at ownPage, the blocks are swapped so ownPage is left and newPage right, and
			// the root is refilled with the two separators. The right separator becomes the new
			// key when it was appended at the end.
			if (parent == null) {
				insertUnique(key, encoded, value);
				((AbstractDbfIndex) index).store().write(ownPage, pendingKey, pendingData);
				if (!insertLeft) {
					int swap = newPage;
					newPage = ownPage;
					ownPage = swap;
				}
				if (insertLeft && i == split) {
					leftKey = encoded;
					leftValue = value;
				} else if (i == split + rightCount) {
					rightKey = encoded;
					rightValue = value;
				}
				insertEntryTo(this, leftKey, 0, leftValue, ownPage, rightKey, 0,
						rightValue, newPage);
			} else {
				// Non-root split: when the key went left, this page's parent entry is rewritten
				// with the left half's last key and an entry for the right half is added after it;
				// otherwise this page keeps its entry as the right half and the left half's entry
				// goes before it. The key is then inserted again into this page.
				int parentPos = findChildIndex();
				if (insertLeft) {
					if (i == split) {
						leftKey = encoded;
						leftValue = value;
					}
					ArrayUtils.copyInto(leftKey, ((DbfKeyedBase) parent).pendingData,
							parentPos, index.keyLength);
					ByteCodec.writeIntBE(leftValue,
							((DbfKeyedBase) parent).pendingData,
							parentPos + index.keyLength, 4);
					((IndexPage) parent).insertEntry(parentPos
							+ index.keyLength + 4
							+ ((DbfKeyedBase) parent).headerSize, rightKey,
							rightValue, newPage);
				} else {
					((IndexPage) parent).insertEntry(parentPos, leftKey,
							leftValue, newPage);
				}
				((DbfKeyedBase) parent).flushPending();
				insertUnique(key, encoded, value);
			}
		}
	}

	/**
	 * Inserts an interior entry (key, record value, child offset) at byte offset i. A full page is
	 * split at BTreeNodeBase.splitPoint into this page (left) and a new page linked after it; each
	 * half's last key then goes up to the parent, or for a root into the root itself after its
	 * contents move to ownPage. All paths end with flushPending.
	 */
	private void insertEntry(int i, byte[] key, int value, int offset)
			throws SQLException {
		AbstractDbfIndex idx = (AbstractDbfIndex) index;
		int entrySize = idx.keyLength + 4 + headerSize;
		// Capacity in whole entries; the new entry fits if it exceeds slot. Example: keyLength 10
		// and headerSize 4 give 18-byte entries, so a 500-byte body holds 27.
		if (pendingData.length / entrySize > slot) {
			ArrayShift.move(pendingData, i, i + entrySize,
					slot * entrySize - i);
			ArrayUtils.copyInto(key, pendingData, i, idx.keyLength);
			ByteCodec.writeIntBE(value, pendingData, i + idx.keyLength, 4);
			ByteCodec.writeIntBE(offset, pendingData, i + idx.keyLength + 4,
					headerSize);
			slot++;
			ByteCodec.writeInt(slot, pendingKey, 2, 2);
		} else {
			byte[] newData = new byte[pendingData.length];
			int leftCount = BTreeNodeBase.splitPoint(i / entrySize, slot), rightCount = slot
					+ 1 - leftCount;
			// Insert falls in the left half: entries from leftCount - 1 on are copied to newData
			// before the shift, so the entry pushed out of the left half becomes the first on the
			// right.
			if (i < leftCount * entrySize) {
				int moveStart = (leftCount - 1) * entrySize;
				ArrayUtils.copy(pendingData, (leftCount - 1)
						* entrySize, newData, 0, rightCount
						* entrySize);
				ArrayShift.move(pendingData, i, i + entrySize, moveStart
						- i);
				ArrayUtils.copyInto(key, pendingData, i, idx.keyLength);
				ByteCodec.writeIntBE(value, pendingData, i + idx.keyLength, 4);
				ByteCodec.writeIntBE(offset, pendingData, i + idx.keyLength + 4,
						headerSize);
			} else {
				int moveStart = leftCount * entrySize;
				ArrayUtils.copy(pendingData, leftCount * entrySize, newData,
						0, i - moveStart);
				ArrayUtils.copyInto(key, newData, i - moveStart, idx.keyLength);
				ByteCodec.writeIntBE(value, newData, i - moveStart
						+ idx.keyLength, 4);
				ByteCodec.writeIntBE(offset, newData, i - moveStart + idx.keyLength
						+ 4, headerSize);
				ArrayUtils.copy(pendingData, i, newData, i - moveStart
						+ entrySize, slot * entrySize - i);
			}
			if ((attributes & 1) != 0) {
				attributes &= 0xfffe;
				ByteCodec.writeInt(attributes, pendingKey, 0, 2);
			}
			int newPage = ((AbstractDbfIndex) index).allocateBlock();
			int ownPage;
			if (parent == null) {
				ownPage = ((AbstractDbfIndex) index).allocateBlock();
			} else {
				ownPage = (int) pageOffset;
				((AbstractDbfIndex) index).setPosition(pageOffset);
			}
			ByteCodec.writeInt(rightCount, pendingKey, 2, 2);
			ByteCodec.writeInt(ownPage, pendingKey, 4, 4);
			((AbstractDbfIndex) index).store().write(newPage, pendingKey, newData);
			linkPage(nextPageOffset, newPage, true);
			slot = leftCount;
			ByteCodec.writeInt(slot, pendingKey, 2, 2);
			ByteCodec.writeInt(prevPageOffset, pendingKey, 4, 4);
			nextPageOffset = newPage;
			ByteCodec.writeInt(nextPageOffset, pendingKey, 8, 4);
			// The previous page's next field is set to ownPage, which differs from pageOffset when
			// a root moves to a new block.
			linkPage(prevPageOffset, ownPage, false);
			if (parent == null) {
				((AbstractDbfIndex) index).store().write(ownPage, pendingKey, pendingData);
				// Each half's last entry, key and record, becomes its separator in the refilled
				// root.
				int newValue, lastPos = (leftCount - 1) * entrySize;
				newValue = ByteCodec.readIntBE(pendingData, lastPos + idx.keyLength, 4);
				lastPos = (rightCount - 1) * entrySize;
				int newValue2 = ByteCodec.readIntBE(newData, lastPos + idx.keyLength,
						4);
				insertEntryTo(this, pendingData, (leftCount - 1) * entrySize,
						newValue, ownPage, newData, lastPos, newValue2, newPage);
			} else {
				// The parent's entry for this page takes the left half's last key and record, and
				// an entry for the new right page, keyed by its last key, is inserted after it,
				// which may split the parent in turn.
				int newValue, lastPos = (leftCount - 1) * entrySize;
				newValue = ByteCodec.readIntBE(pendingData, lastPos + idx.keyLength, 4);
				int parentPos = findChildIndex();
				ArrayUtils.copy(pendingData, (leftCount - 1) * entrySize,
						((DbfKeyedBase) parent).pendingData, parentPos, idx.keyLength);
				ByteCodec.writeIntBE(newValue,
						((DbfKeyedBase) parent).pendingData, parentPos
								+ idx.keyLength, 4);
				lastPos = (rightCount - 1) * entrySize;
				int newValue2 = ByteCodec.readIntBE(newData, lastPos + idx.keyLength,
						4);
				((IndexPage) parent).insertEntry(parentPos + idx.keyLength + 4
						+ ((DbfKeyedBase) parent).headerSize, ArrayUtils.subArray(
						newData, lastPos, idx.keyLength),
						newValue2, newPage);
			}
		}
		parentDirty = true;
		dataDirty = true;
		flushPending();
	}

	/**
	 * Writes target into a neighbour's chain field: offset 4 (previous page) when page is the next
	 * neighbour, offset 8 (next page) when it is the previous one. Returns false and writes
	 * nothing when page is -1.
	 */
	private boolean linkPage(int page, int target, boolean isNext)
			throws SQLException {
		if (page == -1)
			return false;
		((AbstractDbfIndex) index).store().seek(page
				+ (isNext ? 4 : 8), target);
		index.setPosition((long) page);
		return true;
	}

	/**
	 * Number of significant bits of a positive value, 0 for zero or negative; 5 gives 3, 256 gives
	 * 9.
	 */
	protected static final int bitLength(int value) {
		int bits = 0;
		while (value > 0) {
			value /= 2;
			bits++;
		}
		return bits;
	}

	/**
	 * Mask with the count low bits set; 4 gives 0x0F.
	 */
	private static final int maskOfBits(int count) {
		int mask = 0;
		for (int i = 0; i < count; i++) {
			mask <<= 1;
			mask++;
		}
		return mask;
	}

	/**
	 * Fills a leaf header in which both count fields are countBits wide and the record number
	 * takes the rest of the entry. Example: entrySize 3 and countBits 4 give 16 record bits,
	 * keyMask 0xFFFF and count masks 0x0F.
	 */
	protected static final void initHeader(byte[] bs, int attrs,
			int keyCount, int freeBytes, int prevPage, int nextPage,
			int countBits, int entrySize) {
		writeHeaderFields(bs, attrs, keyCount, prevPage, nextPage);
		ByteCodec.writeInt(freeBytes, bs, 12, 2);
		bs[20] = (byte) (entrySize * 8 - countBits * 2);
		bs[21] = (byte) countBits;
		bs[22] = bs[21];
		bs[23] = (byte) entrySize;
		int recordBits = bs[20];
		ByteCodec.writeInt(-1 >>> (recordBits >= 32 ? 0 : 32 - recordBits), bs, 14, 4);
		bs[18] = (byte) maskOfBits(countBits);
		bs[19] = bs[18];
	}

	/**
	 * Turns p1 into an interior root with exactly two entries, one per half of a split. A leaf
	 * root first gets a 12-byte header, a 500-byte body and headerSize 4 for child pointers, with
	 * its leaf fields reset; attribute 1 marks root without leaf, and both chain links become -1.
	 */
	private static final void insertEntryTo(IndexPage p1, byte[] key, int keyOffset,
			int value1, int offset1, byte[] key2, int keyOffset2, int value2,
			int offset2) {
		AbstractDbfIndex idx = (AbstractDbfIndex) p1.index;
		if (p1.pendingKey.length == 24) {
			p1.pendingKey = new byte[12];
			p1.pendingData = new byte[512 - p1.pendingKey.length];
			p1.freeSpace = 0;
			p1.keyMask = 0;
			p1.headBits = p1.dataBits = p1.tailBits = 0;
			p1.headByteOffset = p1.headBitOffset = p1.tailByteOffset = p1.tailBitOffset = 0;
			p1.headPrefixBits = p1.tailPrefixBits = null;

			p1.headerSize = 4;
		}
		p1.attributes = 1;
		ByteCodec.writeInt(p1.attributes, p1.pendingKey, 0, 2);
		p1.slot = 2;
		ByteCodec.writeInt(p1.slot, p1.pendingKey, 2, 2);
		p1.prevPageOffset = -1;
		ByteCodec.writeInt(p1.prevPageOffset, p1.pendingKey, 4, 4);
		p1.nextPageOffset = -1;
		ByteCodec.writeInt(p1.nextPageOffset, p1.pendingKey, 8, 4);
		int pos = 0;
		ArrayUtils.copy(key, keyOffset, p1.pendingData, pos, idx.keyLength);
		pos += idx.keyLength;
		ByteCodec.writeIntBE(value1, p1.pendingData, pos, 4);
		pos += 4;
		ByteCodec.writeIntBE(offset1, p1.pendingData, pos, p1.headerSize);
		pos += p1.headerSize;
		ArrayUtils.copy(key2, keyOffset2, p1.pendingData, pos, idx.keyLength);
		pos += idx.keyLength;
		ByteCodec.writeIntBE(value2, p1.pendingData, pos, 4);
		pos += 4;
		ByteCodec.writeIntBE(offset2, p1.pendingData, pos, p1.headerSize);
	}

	/**
	 * Writes the 12-byte header part shared by leaf and interior pages.
	 */
	protected static final void writeHeaderFields(byte[] bs, int attrs,
			int keyCount, int prevPage, int nextPage) {
		ByteCodec.writeInt(attrs, bs, 0, 2);
		ByteCodec.writeInt(keyCount, bs, 2, 2);
		ByteCodec.writeInt(prevPage, bs, 4, 4);
		ByteCodec.writeInt(nextPage, bs, 8, 4);
	}

	/**
	 * Creates an empty leaf with 3-byte entries and count fields sized for keyLength, writes it to
	 * a new block and loads it as child i.
	 */
	private IndexPage allocateChild(int i) throws SQLException {
		byte[] bs = new byte[512];
		initHeader(bs, 2, 0, 512 - 24, -1, -1,
				bitLength(index.keyLength), 3);
		int newPage = ((AbstractDbfIndex) index).allocateBlock();
		((AbstractDbfIndex) index).store().writeBlock(newPage, bs);
		return obtainChild(this, newPage, i);
	}

	/**
	 * Replaces the tree's contents with the entries of source, read in key order, and marks the
	 * index clean.
	 */
	protected void rebuildFrom(com.dorlafen.sort.EntrySource source)
			throws SQLException {
		rebuild(((DbfBaseColumn) index).padByte, this, source, index.keyLength);
		((AbstractDbfIndex) index).setDirty(false);
	}

	/**
	 * Bulk-loads leaves left to right, then interior levels bottom-up. Each finished page takes
	 * the block the previous page already named as its next link and adds one entry (encoded last
	 * key, last record, page) to buffer. Each directory level is built from the entries of the
	 * level below, and whichever level ends in a single page writes it to the root's block.
	 */
	private static final void rebuild(byte padByte, IndexPage root,
			com.dorlafen.sort.EntrySource source, int keyLen) throws SQLException {
		DbfBaseColumn idx = (DbfBaseColumn) root.index;
		byte[] entry = new byte[keyLen + 8];
		BlockWriteBuffer buffer = new BlockWriteBuffer(entry.length, source.storage(),
				512 - 12);
		try {
		int leafAttrs = 2, countBits = bitLength(keyLen), minEntrySize = 2;
		// Smallest leaf entry size that leaves at least 6 bits for the record number
		while (minEntrySize * 8 - countBits * 2 < 6)
			minEntrySize++;
		// One prepared header per entry size, from minEntrySize up to 6 bytes, so a page can
		// switch to a wider record field. Example: keyLen 10 gives countBits 4 and minEntrySize 2,
		// so sizes 2 to 6 with 8, 16, 24, 32 and 40 record bits.
		byte[][] pages = new byte[7 - minEntrySize][], headPrefixes = new byte[pages.length][], tailPrefixes = new byte[pages.length][];
		int[] entrySizes = new int[pages.length], recordBits = new int[pages.length], headByteOffsets = new int[pages.length], headBitOffsets = new int[pages.length];
		int[] tailByteOffsets = new int[pages.length], tailBitOffsets = new int[pages.length];
		for (int f = 0; f < pages.length; f++) {
			pages[f] = new byte[512];
			initHeader(pages[f], leafAttrs, 0, 512 - 24, -1, -1, countBits,
					minEntrySize + f);
			byte[] page = pages[f];
			ByteCodec.readInt(page, 14, 4);
			short headMask = ByteCodec.toUnsigned(page[18]), tailMask = ByteCodec
					.toUnsigned(page[19]), bits = ByteCodec.toUnsigned(page[20]), headCountBits = ByteCodec
					.toUnsigned(page[21]), tailCountBits = ByteCodec.toUnsigned(page[22]), size = ByteCodec
					.toUnsigned(page[23]);
			int headByte = bits / 8, headBit = bits % 8, tailByte;
			byte[] headPrefix, tailPrefix;
			if (headBit + headCountBits > 8) {
				headPrefix = new byte[2];
			} else {
				headPrefix = new byte[1];
			}
			headPrefix[0] = (byte) (headMask << headBit);
			if (headPrefix.length == 2)
				headPrefix[1] = (byte) (headMask >>> 8 - headBit);
			tailByte = (bits + headCountBits) / 8;
			int tailBit = (bits + headCountBits) % 8;
			if (tailBit + tailCountBits > 8) {
				tailPrefix = new byte[2];
			} else {
				tailPrefix = new byte[1];
			}
			tailPrefix[0] = (byte) (tailMask << tailBit);
			if (tailPrefix.length == 2)
				tailPrefix[1] = (byte) (tailMask >>> 8 - tailBit);
			headPrefixes[f] = headPrefix;
			tailPrefixes[f] = tailPrefix;
			entrySizes[f] = size;
			recordBits[f] = bits;
			headByteOffsets[f] = headByte;
			headBitOffsets[f] = headBit;
			tailByteOffsets[f] = tailByte;
			tailBitOffsets[f] = tailBit;
		}
		// format indexes the entry size of the page being filled and resets to 0, the smallest,
		// for each new page.
		int prevPage = -1, nextPage = -1, lastRecord = 0, count = 0, free = 512 - 24, format = 0;
		byte[] prevKey = new byte[keyLen], key = new byte[keyLen];
		for (int n = 0; n < source.size(); n++) {
			source.readKey(n, key, 0);
			source.readEntry(n, entry);
			int next, record = ByteCodec.readIntBE(entry, 0, 4);
			int bits = bitLength(record);
			// A record number wider than the current format moves to the smallest format that
			// holds it, and a page that already has entries is refilled from its first entry.
			// Example: count 3 at n 10 sets n to 6, and the loop's n++ resumes at 7.
			if (bits > recordBits[format]) {
				next = format;
				do {
					next++;
				} while (recordBits[next] < bits);
				format = next;
				free = 512 - 24;
				if (count > 0) {
					// Restart the current page with the wider entry format
					ArrayUtils.clear(pages[format], 24, 512 - 24);
					n -= count;
					--n;
					count = 0;
					continue;
				}
			}
			// Prefix compression against prevKey applies only after a page's first entry, so every
			// page starts with a whole key.
			int page, trailing = countTrailingBytes(key, padByte), prefix = count == 0 ? 0
					: commonPrefixLength(prevKey, key, key.length - trailing), suffix = key.length
					- prefix - trailing;
			if (free >= entrySizes[format] + suffix) {
				writeKeyFields(pages[format], 24 + count * entrySizes[format],
						record, prefix, trailing, entrySizes[format], headPrefixes[format],
						headByteOffsets[format], headBitOffsets[format], tailPrefixes[format],
						tailByteOffsets[format], tailBitOffsets[format]);
				// Entries grow up from byte 24 and key bytes grow down from the page end; 24 +
				// count * size + free is the lowest key byte written so far. Example: an empty
				// page has free 488, so a 5-byte suffix lands at bytes 507-511.
				ArrayUtils.copy(key, prefix, pages[format], 24 + count
						* entrySizes[format] + free - suffix, suffix);
				free -= entrySizes[format] + suffix;
				count++;
				// Swapping the buffers keeps the key just written in prevKey without allocating.
				byte[] swap = prevKey;
				prevKey = key;
				key = swap;
				lastRecord = record;
			} else {
				// Page full: it is written to the block reserved by the previous page (a new block
				// for the first), and the next block is reserved now so this header can point to
				// it. Its last key and record go to buffer, and n steps back so the current entry
				// starts the next page.
				if (nextPage == -1) {
					page = idx.allocateBlock();
				} else {
					page = nextPage;
					idx.setPosition((long) page);
				}
				nextPage = idx.allocateBlock();
				initHeader(pages[format], leafAttrs, count, free, prevPage,
						nextPage, countBits, entrySizes[format]);
				idx.store().writeBlock(page, pages[format]);
				prevPage = page;
				ArrayUtils.clear(pages[format], 24, 512 - 24);
				System.arraycopy(idx.encodeKey(prevKey, true), 0, entry, 0,
						keyLen);
				ByteCodec.writeIntBE(lastRecord, entry, keyLen, 4);
				ByteCodec.writeIntBE(page, entry, keyLen + 4, 4);
				buffer.write(entry);
				count = format = 0;
				free = 512 - 24;
				n--;
			}
		}
		int lastPage;
		// If no page was flushed, the single leaf is the root itself with attributes 3; otherwise
		// the last leaf takes the reserved block and gets its own directory entry.
		if (nextPage == -1) {
			lastPage = (int) root.pageOffset;
			leafAttrs |= 1;
		} else {
			lastPage = nextPage;
			nextPage = -1;
			System.arraycopy(idx.encodeKey(prevKey, true), 0, entry, 0, keyLen);
			ByteCodec.writeIntBE(lastRecord, entry, keyLen, 4);
			ByteCodec.writeIntBE(lastPage, entry, keyLen + 4, 4);
			buffer.write(entry);
		}
		initHeader(pages[format], leafAttrs, count, free, prevPage,
				nextPage, countBits, entrySizes[format]);
		idx.store().writeBlock(lastPage, pages[format]);
		// Each pass packs the entries from start to total into pages of perPage entries, adding
		// one entry per page keyed by its last entry; those entries form the next pass. A pass
		// that fills one page writes it to the root block and adds nothing, so the next pass finds
		// total equal to start and stops.
		if (buffer.getBlockCount() > 0) {
			int dirAttrs = 0, perPage, total, start = 0;
			byte[] dirPage = new byte[512];
			writeHeaderFields(dirPage, dirAttrs, 0, -1,
					-1);
			// Example: keyLen 10 gives 18-byte entries, so 500 / 18 = 27 per directory page.
			perPage = (512 - 12) / entry.length;
			// Build directory levels until a single root page remains
			do {
				total = buffer.getBlockCount();
				if (total <= start)
					break;
				int prevDir = -1, nextDir = -1, dirCount = 0, page;
				int n = start;
				ArrayUtils.clear(dirPage, 12, 512 - 12);
				while (n < total) {
					buffer.readBlock(n, entry);
					if (perPage > dirCount) {
						ArrayUtils.copy(entry, 0, dirPage, 12 + dirCount
								* entry.length, entry.length);
						dirCount++;
					} else {
						if (nextDir == -1) {
							page = idx.allocateBlock();
						} else {
							page = nextDir;
							idx.setPosition((long) page);
						}
						nextDir = idx.allocateBlock();
						writeHeaderFields(dirPage, dirAttrs,
								dirCount, prevDir, nextDir);
						idx.store().writeBlock(page, dirPage);
						prevDir = page;
						ArrayUtils.clear(dirPage, 12, 512 - 12);
						// A full page is keyed by its last entry at n - 1, and n steps back so the
						// current entry starts the next page.
						buffer.readBlock(n - 1, entry);
						ByteCodec.writeIntBE(page, entry, keyLen + 4, 4);
						buffer.write(entry);
						dirCount = 0;
						n--;
					}
					n++;
				}
				if (nextDir == -1) {
					page = (int) root.pageOffset;
					dirAttrs |= 1;
				} else {
					page = nextDir;
					nextDir = -1;
					ByteCodec.writeIntBE(page, entry, keyLen + 4, 4);
					buffer.write(entry);
				}
				writeHeaderFields(dirPage, dirAttrs, dirCount, prevDir,
						nextDir);
				idx.store().writeBlock(page, dirPage);
				start = total;
			} while (true);
		}
		} finally {
			// The buffer is closed even when a write fails.
			buffer.close();
		}
	}

	/**
	 * Encodes key at full length and inserts it with record value through the tree; false comes
	 * back when the leaf insert declines a duplicate under uniqueFlag 2.
	 */
	protected boolean matchesKey(byte[] key, int value) throws SQLException {
		byte[] encoded = ((DbfBaseColumn) index).encodeKey(key, true);
		return insertEntryByte(key, encoded, value);
	}

	/**
	 * Routes an insert down to a leaf. Non-unique indexes search for key plus record number so
	 * equal keys are placed by record; unique ones search the key alone, and missed stays 0 only
	 * for an exact hit.
	 */
	private boolean insertEntryByte(byte[] key, byte[] encoded, int value)
			throws SQLException {
		if ((attributes & 2) != 0) {
			return insertUnique(key, encoded, value);
		}
		int entrySize = index.keyLength + 4 + headerSize;
		int found, missed;
		boolean flag;
		if (index.isUnique()) {
			found = ArrayUtils.binarySearch(pendingData, 0, slot,
					entrySize, encoded);
			missed = 0;
		} else {
			// encoded2 is the key with the record number written right after it, matching the
			// first keyLength + 4 bytes of an entry.
			byte[] encoded2 = ArrayUtils.resize(encoded, 0, encoded.length,
					entrySize);
			ByteCodec.writeIntBE(value, encoded2, index.keyLength, 4);
			found = ArrayUtils.binarySearch(pendingData, 0, slot, entrySize,
					encoded2);
			missed = 1;
		}
		if (found < 0) {
			found = -1 - found;
			missed = 1;
		}
		int pos = found * entrySize;
		// An interior page without entries gets a fresh leaf holding the key and an entry pointing
		// to it.
		if (slot == 0) {
			IndexPage child = allocateChild(0);
			child.insertEntryByte(key, encoded, value);
			child.flushPending();
			insertEntry(pos, encoded, value, (int) child.pageOffset);
			return true;
		}
		if (found == slot && missed == 0) {
			found--;
			pos -= entrySize;
			ByteCodec.writeIntBE(value, pendingData, pos + index.keyLength, 4);
			dataDirty = true;
			flushPending();
		}
		// The key is past every separator; since each separator is its subtree's greatest key, the
		// last separator on each level down the right edge is replaced with the new key and record
		// and flushed, until a leaf or an empty interior page takes the insert.
		if (found >= slot) {
			IndexPage p1 = this;
			do {
				int last = (p1.slot - 1)
						* (index.keyLength + 4 + p1.headerSize);
				ArrayUtils.copyInto(encoded, p1.pendingData, last,
						p1.index.keyLength);
				ByteCodec.writeIntBE(value, p1.pendingData, last + index.keyLength, 4);
				p1.dataDirty = true;
				p1.flushPending();
				p1 = obtainChild(p1, ByteCodec.readIntBE(p1.pendingData, last
						+ index.keyLength + 4, p1.headerSize), last);
			} while (p1.slot > 0 && (p1.attributes & 2) == 0);
			flag = p1.insertEntryByte(key, encoded, value);
			p1.flushPending();
		} else {
			IndexPage p1 = obtainChild(this, ByteCodec.readIntBE(pendingData,
					pos + index.keyLength + 4, headerSize), pos);
			flag = p1.insertEntryByte(key, encoded, value);
			p1.flushPending();
		}
		return flag;
	}

	/**
	 * Removes the leaf entry whose key equals key and whose record number equals value; returns
	 * false when a greater key comes first or nothing matches. When the removed entry is not last,
	 * the following entry must now be compressed against the removed entry's predecessor, so its
	 * stored bytes are rebuilt.
	 */
	private boolean insertNew(byte[] key, byte[] encoded, int value)
			throws SQLException {

		int head = 0, tail = 0, middle = 0, prevTail = 0, lastValue = -1;
		byte[] newKey = new byte[index.keyLength], cmpKey = new byte[index.keyLength];
		int mode = index.isUnique() ? 1033 : 1031, entryPos = -headerSize;

		int dataEnd = pendingData.length, i;
		int keyBytes = headBits / 8 + (headBits % 8 == 0 ? 0 : 1);
		if (keyBytes > 4)
			keyBytes = 4;
		for (i = 0; i < slot; i++) {
			entryPos += headerSize;
			head = readBits(headPrefixBits, pendingData, entryPos
					+ headByteOffset, headBitOffset);
			tail = readBits(tailPrefixBits, pendingData, entryPos
					+ tailByteOffset, tailBitOffset);
			middle = index.keyLength - head - tail;
			dataEnd -= middle;
			for (int j = 0; j < middle; j++)
				cmpKey[head + j] = pendingData[dataEnd + j];
			for (int j = head + middle; j < cmpKey.length; j++)
				cmpKey[j] = ((DbfBaseColumn) index).padByte;
			int cmp = index.compareKeys(cmpKey, key);
			if (cmp > 0)
				return false;
			if (cmp == 0
					&& (ByteCodec.readInt(pendingData, entryPos,
							keyBytes) & keyMask) == value) {
				break;
			}
			for (int j = 0; j < middle; j++)
				newKey[head + j] = cmpKey[head + j];
			for (int j = 0; j < tail - prevTail; j++)
				newKey[head + middle + j] = ((DbfBaseColumn) index).padByte;
			prevTail = tail;
		}

		if (i == slot) {
			return false;
		}
		int removed = middle;
		if (i < slot - 1) {
			// The following entry takes over the removed entry's prefix bytes
			int removedMiddle = removed, removedEnd = dataEnd;
			// Closes the gap in the entry array, so the following entry now sits at entryPos, and
			// zeroes the freed last position.
			ArrayShift.move(pendingData,
					entryPos + headerSize, entryPos, (slot - i - 1)
							* headerSize);
			ArrayUtils.clear(pendingData,
					(slot - 1) * headerSize, headerSize);
			// Rebuilds the following entry's full key into cmpKey; newKey still holds the removed
			// entry's predecessor.
			head = readBits(headPrefixBits, pendingData, entryPos
					+ headByteOffset, headBitOffset);
			tail = readBits(tailPrefixBits, pendingData, entryPos
					+ tailByteOffset, tailBitOffset);
			middle = index.keyLength - head - tail;
			int nextStart = dataEnd - middle;
			for (int j = 0; j < middle; j++)
				cmpKey[head + j] = pendingData[nextStart + j];
			for (int j = head + middle; j < cmpKey.length; j++)
				cmpKey[j] = ((DbfBaseColumn) index).padByte;
			int prefix;
			if (i == 0) {
				prefix = 0;
			} else {
				prefix = commonPrefixLength(newKey, cmpKey,
						cmpKey.length - tail);
			}
			// joined is the bytes both entries stored, and removed becomes the net bytes freed.
			// Example: keyLength 10, removed entry stored 3, next entry head 5 and tail 3 storing
			// 2, new prefix 3: suffix is 4, so 1 byte is freed.
			int joined = removed + middle;
			int suffix = index.keyLength - prefix - tail;
			removed = joined - suffix;
			// Key bytes below the following entry's old bytes move up by removed; its new suffix
			// is written to end where the removed entry's bytes ended, and its head count becomes
			// the new prefix.
			ArrayShift.move(pendingData, slot * headerSize, slot
					* headerSize + removed, nextStart - slot * headerSize);
			ArrayUtils.copy(cmpKey, prefix, pendingData, removedEnd
					+ removedMiddle - suffix, suffix);
			writeKeyBits(pendingData, entryPos, prefix, tail);
		}
		int freed = removed + headerSize;
		slot--;
		ByteCodec.writeInt(slot, pendingKey, 2, 2);
		freeSpace += freed;
		ByteCodec.writeInt(freeSpace, pendingKey, 12, 2);
		// An emptied non-root page is unlinked from both neighbours, its block released, passed to
		// index.removeChild and its parent entry removed, which can cascade upward.
		if (parent != null && slot == 0) {
			linkPage(prevPageOffset, nextPageOffset, false);
			linkPage(nextPageOffset, prevPageOffset, true);
			int m = findChildIndex();
			((AbstractDbfIndex) index).releaseBlock((int) pageOffset);
			index.removeChild(this);
			((IndexPage) parent).removeEntry(m);
			((DbfKeyedBase) parent).flushPending();
		}
		parentDirty = true;
		dataDirty = true;
		return true;
	}

	/**
	 * Removes the interior entry at byte offset i by shifting later entries down; an emptied
	 * non-root page is removed from its parent the same way as an empty leaf.
	 */
	private void removeEntry(int i) throws SQLException {
		int entrySize = index.keyLength + 4 + headerSize;
		ArrayShift.move(pendingData, i + entrySize, i,
				(slot - 1) * entrySize - i);
		slot--;
		ByteCodec.writeInt(slot, pendingKey, 2, 2);
		if (parent != null && slot == 0) {
			linkPage(prevPageOffset, nextPageOffset, false);
			linkPage(nextPageOffset, prevPageOffset, true);
			int m = findChildIndex();
			((AbstractDbfIndex) index).releaseBlock((int) pageOffset);
			index.removeChild(this);
			((IndexPage) parent).removeEntry(m);
			((DbfKeyedBase) parent).flushPending();
		}
		parentDirty = true;
		dataDirty = true;
	}

	/**
	 * Encodes key and removes the entry for key and record value, returning whether one was
	 * removed.
	 */
	protected boolean matchesChar(byte[] key, int value) throws SQLException {
		byte[] encoded = ((DbfBaseColumn) index).encodeKey(key, true);
		byte[] encodedValue = ByteCodec.intToBytes(value);
		return insertWithKey(key, encoded, encodedValue, value);
	}

	/**
	 * Finds the leaf holding key and value: after a binary search on the encoded key it descends
	 * each candidate subtree whose key is not below it, stopping on the first success or after a
	 * subtree whose key is strictly greater. A unique index tries one subtree.
	 */
	private boolean insertWithKey(byte[] key, byte[] encoded,
			byte[] encodedValue, int value) throws SQLException {
		if ((attributes & 2) != 0) {
			return insertNew(key, encoded, value);
		}
		int entrySize = index.keyLength + 4 + headerSize;
		int unused = 0;
		int start = ArrayUtils.binarySearch(pendingData, 0, slot,
				entrySize, encoded);
		int end = slot;
		if (start < 0)
			start = -1 - start;
		if (index.isUnique() && start < slot)
			end = start + 1;
		int pos = start * entrySize;
		for (int i = start; i < end; i++) {
			int cmp = index.compareKeyAt(pendingData, pos,
					encoded);
			if (cmp >= 0) {
				IndexPage p1 = obtainChild(this, ByteCodec.readIntBE(pendingData, pos
						+ index.keyLength + 4, headerSize), pos);
				if (p1.insertWithKey(key, encoded, encodedValue, value)) {
					p1.flushPending();
					return true;
				}
				if (cmp > 0)
					return false;
			}
			pos += entrySize;
		}
		return false;
	}

}
