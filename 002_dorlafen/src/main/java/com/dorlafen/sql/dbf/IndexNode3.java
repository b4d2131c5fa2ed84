package com.dorlafen.sql.dbf;

import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.KeyArrayList;
import com.dorlafen.query.Expression;
import com.dorlafen.query.RecordSource;
import com.dorlafen.sql.FilterCondition;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * Both page kinds fill 512 bytes. The first 12 header bytes are shared: bytes 0-1 are flags, 2-3
 * the entry count, 4-7 the previous page and 8-11 the next page. Compressed pages add free space
 * at 12-13, the record-number mask at 14-17, the two count masks at 18 and 19, the record-number
 * bit width at 20, the widths of the two counts at 21 and 22, and the entry size at 23. Plain
 * pages hold entries of index.length key bytes, a 4-byte big-endian value and a keySize-byte child
 * page number.
 */
class IndexNode3 extends IndexNodeBase {

	protected static final int KIND_EMPTY = 0;

	/**
	 * Set by initRoot, and by bulkLoad for a page written at the root's own offset; a page that
	 * splits has it cleared before either half is written.
	 */
	protected static final int KIND_LEAF = 1;

	/**
	 * When this bit is set the page is compressed and its entries carry record numbers; when it is
	 * clear, each entry points to a child page.
	 */
	protected static final int KIND_BRANCH = 2;
	private static final int MAX_DEPTH2 = 4;

	/**
	 * Byte offset of this page's entry in the parent's entryData; the caller supplies it and
	 * findSlotInParent corrects it.
	 */
	private int slotIndex;
	private int nodeFlags = 0;
	private int prevPage = 0;
	private int nextPage = 0;
	/**
	 * Number of bytes between the end of the entry slots and the start of the packed key bytes;
	 * inserts, removals and widening adjust it and copy it into countBytes bytes 12-13.
	 */
	private int freeSpace = 0;
	/**
	 * Has the low recnoBitPos bits set, or every bit once that width reaches 32; ANDing it with an
	 * entry's little-endian prefix drops the count bits above the record number.
	 */
	private int valueMask = 0;
	/**
	 * Masks for the duplicate and trailing count fields, shifted to each field's bit offset; a
	 * mask is two bytes long when its field crosses a byte boundary.
	 */
	private byte[] recnoMask = null;
	private byte[] tailMask = null;

	/**
	 * Byte and bit positions of the two count fields within an entry, derived from recnoBitPos and
	 * recnoBitLen.
	 */
	private int recnoByteOffset;
	private int recnoBitOffset;
	private int tailByteOffset;
	private int tailBitOffset;

	/**
	 * recnoBitPos is the record number's width in bits and also the bit where the duplicate count
	 * starts; recnoBitLen and tailBitLen are the widths of the two counts.
	 */
	private short recnoBitPos = 0;
	private short recnoBitLen = 0;
	private short tailBitLen = 0;

	/**
	 * Incremental decode state for loadCachedPage. It holds the key of the last decoded entry and
	 * the number of entries decoded; 88888 means nothing is cached and, being above any entry
	 * count, forces a restart. It also holds that entry's stored-byte start and its slot offset.
	 */
	private transient byte[] cachedBuffer = null;
	private transient int cachedVersion = 88888;
	private transient int cachedOffset;
	private transient int cachedPos;

	/**
	 * Returns the byte offset of this page's entry in the parent. It first checks the remembered
	 * slotIndex against the child page number stored there, then scans every parent entry. A page
	 * with no parent, or one missing from its parent, raises error 143360, which asks for a
	 * reindex.
	 */
	private final int findSlotInParent() throws SQLException {
		if (parent == null) {
			throw SQLState.SQLException(
					"Please reindex index expression " + index.expressionText
							+ ": Failed to find his parent node for a child index node at:"
							+ nodeOffset, 143360);
		}
		if (slotIndex < parent.keyCount) {
			if (nodeOffset == ByteCodec.readIntBE(parent.entryData, slotIndex
					+ index.length + 4,
					(((IndexNode3) parent).keySize))) {
				return slotIndex;
			}
		}
		// The scan compares the raw child-number bytes with nodeOffset as encoded by
		// ByteCodec.intToBytes, and leaves slotIndex on the matching entry.
		byte[] nodeKey = ByteCodec.intToBytes(nodeOffset);
		slotIndex = 0;
		for (int i = 0; i < parent.keyCount; i++) {
			if (ArrayUtils.compare(parent.entryData, slotIndex
					+ index.length + 4,
					(((IndexNode3) parent).keySize), nodeKey) == 0) {
				return slotIndex;
			}
			slotIndex += (index.length + 4 + (((IndexNode3) parent).keySize));
		}
		throw SQLState.SQLException(
				"Please reindex index expression " + index.expressionText
						+ ": Failed to find a child node at:" + nodeOffset
						+ " in his parent node.", 143360);
	}

	/**
	 * Reads the page immediately, so every header field is set once construction returns.
	 */
	protected IndexNode3(DbfBaseRecord rf) throws SQLException {
		super(rf);
		loadNode();
	}

	/**
	 * Returns the cached object when it already belongs to this parent. A cached object whose
	 * recorded parent sits at the same page offset is reattached to this one. One tied to any
	 * other parent is ignored, and a fresh object is read and cached in its place.
	 */
	private static IndexNode3 loadChild(IndexNode3 node, int offset, int index)
			throws SQLException {
		IndexNodeBase child = node.index.getCachedPage(offset);
		if (child != null) {
			if (child.parent != node) {
				if (child.parent.nodeOffset == node.nodeOffset) {
					child.parent = node;
				} else {
					child = null;
				}
			}
		}
		if (child == null) {
			child = new IndexNode3(node, offset, index);
			node.index.cachePage(child);
		}
		return (IndexNode3) child;
	}

	/**
	 * slot is the byte offset of the parent entry that points here, kept so findSlotInParent can
	 * try it first.
	 */
	private IndexNode3(IndexNode3 parent, int offset, int index)
			throws SQLException {
		super(parent, offset);
		slotIndex = index;
		loadNode();
	}

	// Compressed leaf pages carry a 24 byte header with the bit layout of
	// the record number, duplicate count and trailing count fields.
	protected void loadNode() throws SQLException {
		// Only the 2-byte flag word is read at first, because bit value 2 decides the layout: a
		// 24-byte header with 488 entry bytes, or a 12-byte header with 500; both add up to 512.
		byte[] buf2 = new byte[2];
		index.getFile().readBytesAt(nodeOffset, buf2);
		nodeFlags = ByteCodec.readInt(buf2, 0, 2);
		boolean compressed = (nodeFlags & KIND_BRANCH) != 0;
		if (compressed) {
			countBytes = new byte[24];
			entryData = new byte[488];
		} else {

			countBytes = new byte[12];

			entryData = new byte[500];
		}
		// countBytes and entryData are passed to the file together with the page offset, and the
		// header fields below are then decoded from countBytes.
		index.getFile().writeIndexedBytes(nodeOffset,
				countBytes,
				entryData);

		keyCount = ByteCodec.readInt(countBytes, 2, 2);

		prevPage = ByteCodec.readInt(countBytes, 4, 4);

		nextPage = ByteCodec.readInt(countBytes, 8, 4);

		if (compressed) {

			freeSpace = ByteCodec.readInt(countBytes, 12,
					2);

			valueMask = ByteCodec.readInt(countBytes, 14,
					4);

			short mask1 = ByteCodec.toUnsigned(countBytes[18]);
			short mask2 = ByteCodec.toUnsigned(countBytes[19]);

			recnoBitPos = ByteCodec.toUnsigned(countBytes[20]);

			recnoBitLen = ByteCodec
					.toUnsigned(countBytes[21]);

			tailBitLen = ByteCodec.toUnsigned(countBytes[22]);

			keySize = ByteCodec.toUnsigned(countBytes[23]);

			// Example: recnoBitPos 13 with recnoBitLen 5 gives byte 1, bit 5. Since 5 + 5 exceeds
			// 8, the mask 0x1F becomes {0xE0, 0x03}, and the trailing count then starts at bit 18,
			// which is byte 2, bit 2.
			recnoByteOffset = recnoBitPos / 8;
			recnoBitOffset = recnoBitPos % 8;
			if (recnoBitOffset + recnoBitLen > 8) {
				recnoMask = new byte[2];
			} else {
				recnoMask = new byte[1];
			}
			recnoMask[0] = (byte) (mask1 << recnoBitOffset);
			if (recnoMask.length == 2) {
				recnoMask[1] = (byte) (mask1 >>> (8 - recnoBitOffset));
			}

			tailByteOffset = (recnoBitPos + recnoBitLen) / 8;
			tailBitOffset = (recnoBitPos + recnoBitLen) % 8;
			if (tailBitOffset + tailBitLen > 8) {
				tailMask = new byte[2];
			} else {
				tailMask = new byte[1];
			}
			tailMask[0] = (byte) (mask2 << tailBitOffset);
			if (tailMask.length == 2) {
				tailMask[1] = (byte) (mask2 >>> (8 - tailBitOffset));
			}
		}
	}

	// Reads the masked little-endian bits at bytePos and shifts them down by bitPos.
	private static final int readBitsAt(byte[] mask,
			byte[] buffer, int bytePos, int bitPos) {
		// Bytes are assembled highest index first, so the value is read little-endian. Example:
		// mask {0xE0, 0x03} over the bytes 0xA0, 0x02 gives 0x2A0, and shifting right by 5 yields
		// 21.
		int number = 0;
		for (int i = mask.length - 1; i >= 0; i--) {
			number <<= 8;
			number |= mask[i] & buffer[bytePos + i] & 0xFF;
		}
		return (number >>> bitPos);
	}

	/**
	 * Collects record numbers in page order. A compressed page reads the low ceil(recnoBitPos/8)
	 * bytes of each entry, capped at 4, masks them with valueMask and skips results that are zero
	 * or negative. A plain page recurses into each child and passes the entry's byte offset as
	 * that child's slot.
	 */
	protected final void collectKeys(IntList nos)
			throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			int offset = 0;
			// Example: recnoBitPos 12 needs 2 bytes, and valueMask then removes the 4 count bits
			// that share the second byte.
			int byteLen = recnoBitPos / 8
					+ (recnoBitPos % 8 == 0 ? 0 : 1);
			if (byteLen > 4) {
				byteLen = 4;
			}
			for (int i = 0; i < keyCount; i++) {
				int recno = ByteCodec.readInt(entryData, offset,
						byteLen)
						& valueMask;
				if (recno > 0) {
					nos.add(recno);
				}
				offset += keySize;
			}
		} else {
			int offset = 0;
			for (int i = 0; i < keyCount; i++) {
				IndexNode3 child = loadChild(this, ByteCodec
						.readIntBE(entryData,
								offset + index.length
										+ 4, keySize),
						offset);
				child.collectKeys(nos);
				offset += (index.length + 4 + keySize);
			}
		}
	}

	/**
	 * Gathers the rebuilt keys of the whole subtree, in page order, into a KeyArrayList.
	 */
	protected ColumnList toRecordSet()
			throws SQLException {
		KeyArrayList keys = new KeyArrayList();
		collectKeys(keys);
		return keys;
	}

	/**
	 * Each compressed key is rebuilt from three parts: dupCount bytes kept from the previous key
	 * in the reused array, splitCount bytes stored at the back of entryData, and tailCount copies
	 * of the index's minByte. Stored bytes run downward from the end, so keyPos drops by each
	 * entry's splitCount.
	 */
	private final void collectKeys(ColumnList keys)
			throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			byte[] key = new byte[index.length];
			int pos = -keySize;
			int keyPos = entryData.length;
			int byteLen = recnoBitPos / 8
					+ (recnoBitPos % 8 == 0 ? 0 : 1);
			int dupCount = 0, tailCount = 0, splitCount;
			if (byteLen > 4) {
				byteLen = 4;
			}
			for (int i = 0; i < keyCount; i++) {
				pos += keySize;
				dupCount = readBitsAt(recnoMask, entryData,
						pos + recnoByteOffset, recnoBitOffset);
				tailCount = readBitsAt(tailMask, entryData,
						pos + tailByteOffset, tailBitOffset);
				splitCount = index.length - dupCount
						- tailCount;
				// Counts that add up to more than the key length mean the page cannot be decoded,
				// so error 143360 asks for a reindex.
				if (splitCount < 0) {
					throw SQLState.SQLException(
							"Please reindex index expression "
									+ index.expressionText
									+ ": Found some corrupted information at:"
									+ nodeOffset, 143360);
				}
				// Example with key length 4 and minByte m: "ABCm" is stored as dup 0, split 3
				// ("ABC"), tail 1. A following "ABDE" is stored as dup 2, split 2 ("DE"), so
				// keyPos first drops by 3, then by 2.
				keyPos = keyPos - splitCount;
				for (int j = 0; j < splitCount; j++) {
					key[dupCount + j] = entryData[keyPos
							+ j];
				}
				for (int j = dupCount + splitCount; j < key.length; j++) {
					key[j] = ((DbfBaseRecord) index).minByte;
				}
				keys.add(ByteArrays.toKey(key));
			}
		} else {
			int offset = 0;
			for (int i = 0; i < keyCount; i++) {
				IndexNode3 child = loadChild(this, ByteCodec
						.readIntBE(entryData,
								offset + index.length
										+ 4, keySize),
						offset);
				child.collectKeys(keys);
				offset += (index.length + 4 + keySize);
			}
		}
	}

	/**
	 * Passes matching record numbers to visitor, steered by the flag bits compareKey returns. In a
	 * compressed page, bit 2 stops the page and bit 1 accepts the entry. In a plain page, bit 4
	 * skips a child; otherwise the child is scanned, and bit 2 then ends this call.
	 */
	protected void scan(LongHandler visitor, Expression qc,
			byte[][] keys, int pos) throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			byte[] key = new byte[index.length];
			int offset = -keySize;
			int keyPos = entryData.length;
			int dupCount = 0, tailCount = 0, splitCount = 0;
			int byteLen = recnoBitPos / 8
					+ (recnoBitPos % 8 == 0 ? 0 : 1);
			if (byteLen > 4) {
				byteLen = 4;
			}
			for (int i = 0; i < this.keyCount; i++) {
				offset += keySize;
				dupCount = readBitsAt(recnoMask, entryData,
						offset + recnoByteOffset, recnoBitOffset);
				tailCount = readBitsAt(tailMask, entryData,
						offset + tailByteOffset, tailBitOffset);
				splitCount = index.length - dupCount
						- tailCount;
				keyPos = keyPos - splitCount;
				for (int j = 0; j < splitCount; j++) {
					key[dupCount + j] = entryData[keyPos
							+ j];
				}
				for (int j = dupCount + splitCount; j < key.length; j++) {
					key[j] = ((DbfBaseRecord) index).minByte;
				}
				int v = compareKey(this.index, key, 0, pos, keys,
						0, qc);
				if ((v & 2) != 0) {
					break;
				}
				if ((v & 1) != 0) {
					int record = ByteCodec.readInt(entryData,
							offset, byteLen)
							& valueMask;
					if (record > 0) {
						visitor.accept(record);
					}
				}
			}
		} else {
			int keyLength = index.length + 4 + keySize;
			int offset = 0;
			int begin = 0;
			int end = this.keyCount;
			// For opcode 37 the first child is found by binary search on keys[1]. A negative
			// result encodes the insertion point as -point-1, so -3 gives 2. Unless the index type
			// is 1, a key of full index length limits the walk to that one child.
			if (qc.opcode == 37) {
				begin = ArrayUtils.binarySearch(entryData,
						offset, this.keyCount, keyLength, keys[1]);
				if (begin < 0) {
					begin = (-1) - begin;

				}
				if (index.type != 1
						&& begin < this.keyCount) {
					if (index.length == keys[1].length) {
						end = (begin + 1);
					}
				}
				offset = begin * keyLength;
			}
			for (int i = begin; i < end; i++) {
				IndexNode3 child = null;
				int v = compareKey(this.index, entryData,
						offset, pos, keys, 1, qc);
				if ((v & 4) == 0) {
					child = loadChild(
							this,
							ByteCodec
									.readIntBE(
											entryData,
											offset
													+ index.length
													+ 4,
											keySize),
							offset);
					child.scan(visitor, qc, keys, pos);
					if ((v & 2) != 0) {
						return;
					}
				}
				offset += keyLength;
			}
		}
	}

	/**
	 * In a compressed page, returns the record number of the first entry equal to keys[0], or 0;
	 * the scan stops at the first larger key, relying on ascending entries. A plain page
	 * binary-searches keys[1] and descends into each child whose separator is not below it. It
	 * stops once a child finds a record or a separator is strictly greater.
	 */
	protected int findRecord(byte[][] keys)
			throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			byte[] key = new byte[index.length];
			int offset = -keySize;
			int keyPos = entryData.length;
			int dupCount = 0, tailCount = 0, splitCount = 0;
			int byteLen = (recnoBitPos / 8)
					+ ((recnoBitPos % 8 == 0) ? 0 : 1);
			if (byteLen > 4) {
				byteLen = 4;
			}
			for (int i = 0; i < this.keyCount; i++) {
				offset += keySize;
				dupCount = readBitsAt(recnoMask, entryData,
						offset + recnoByteOffset, recnoBitOffset);
				tailCount = readBitsAt(tailMask, entryData,
						offset + tailByteOffset, tailBitOffset);
				splitCount = index.length - dupCount
						- tailCount;
				keyPos = keyPos - splitCount;
				for (int j = 0; j < splitCount; j++) {
					key[dupCount + j] = entryData[keyPos
							+ j];
				}
				for (int j = dupCount + splitCount; j < key.length; j++) {
					key[j] = ((DbfBaseRecord) index).minByte;
				}
				int v = ArrayUtils.compare(key, 0,
						index.length, keys[0]);
				if (v > 0) {
					return 0;
				} else if (v == 0) {
					return ByteCodec.readInt(entryData, offset,
							byteLen)
							& valueMask;
				}
			}
		} else {
			int keyLength = index.length + 4 + keySize;
			int begin = 0;
			int end = this.keyCount;
			begin = ArrayUtils.binarySearch(entryData, 0,
					this.keyCount, keyLength, keys[1]);
			if (begin < 0) {
				begin = (-1) - begin;

			}
			// Only index type 1 keeps equal keys, which can spread over several children, so other
			// types check a single child.
			if (index.type != 1
					&& begin < this.keyCount) {
				end = (begin + 1);
			}
			int offset = begin * keyLength;
			for (int i = begin; i < end; i++) {
				int v = ArrayUtils.compare(entryData,
						offset, index.length, keys[1]);
				if (v >= 0) {
					IndexNode3 child = loadChild(
							this,
							ByteCodec
									.readIntBE(
											entryData,
											offset
													+ index.length
													+ 4,
											keySize),
							offset);
					int no = child.findRecord(keys);
					if (no > 0) {
						return no;
					}
					if (v > 0) {
						return 0;
					}
				}
				offset += keyLength;
			}
		}
		return 0;
	}

	/**
	 * Counts the trailing bytes equal to b. For {X, Y, b, b} the loop stops at index 1 and returns
	 * 2; a key made only of b returns its full length.
	 */
	private static final int countTrailing(byte[] key, byte b) {
		int i = key.length - 1;
		for (; i >= 0; i--) {
			if (key[i] != b) {
				break;
			}
		}
		return key.length - 1 - i;
	}

	/**
	 * Returns the length of the common prefix within the first maxLen bytes; both arrays must be
	 * at least maxLen long.
	 */
	private static final int countCommonPrefix(byte[] a,
			byte[] b, int maxLen) {
		int i = 0;
		for (; i < maxLen; i++) {
			if (a[i] != b[i]) {
				break;
			}
		}
		return i;
	}

	/**
	 * Writes a whole entry header at keyPosition. The record number goes in little-endian from the
	 * first byte and the rest of the keyLength bytes are zeroed; then both counts are ORed in at
	 * their bit positions. The record number must fit in recnoBitPos bits, or it overlaps the
	 * counts; a zero or negative value leaves the field all zeros.
	 */
	private static void writeFields(byte[] nodeData,
			int keyPosition, int recno, int dups, int tails,
			int keyLength, byte[] recnoMask, int recnoByteOffset,
			int recnoBitOffset, byte[] tailMask, int tailByteOffset,
			int tailBitOffset) {
		int number = recno, i = 0;
		while (number > 0) {
			nodeData[keyPosition + i] = (byte) (number & 0xFF);
			number >>>= 8;
			i++;
		}
		for (; i < keyLength; i++) {
			nodeData[keyPosition + i] = 0;
		}
		nodeData[keyPosition + recnoByteOffset] |= (byte) ((dups << recnoBitOffset) & 0xFF);
		if (recnoMask.length == 2) {
			nodeData[keyPosition + recnoByteOffset + 1] |= (byte) (dups >>> (8 - recnoBitOffset));
		}
		nodeData[keyPosition + tailByteOffset] |= (byte) ((tails << tailBitOffset) & 0xFF);
		if (tailMask.length == 2) {
			nodeData[keyPosition + tailByteOffset
					+ 1] |= (byte) (tails >>> (8 - tailBitOffset));
		}
	}

	/**
	 * Rewrites the counts of an existing entry without touching its record number. The byte at
	 * recnoByteOffset loses only its duplicate-count bits, so record-number bits sharing that byte
	 * survive. Every later byte of the entry is zeroed before the new counts are ORed in.
	 */
	private void writeKeyFields(byte[] nodeData,
			int keyPosition, int dups, int tails) {
		nodeData[keyPosition + recnoByteOffset] &= (0xFF ^ recnoMask[0]);
		for (int i = recnoByteOffset + 1; i < keySize; i++) {
			nodeData[keyPosition + i] = 0;
		}
		nodeData[keyPosition + recnoByteOffset] |= (byte) ((dups << recnoBitOffset) & 0xFF);
		if (recnoMask.length == 2) {
			nodeData[keyPosition + recnoByteOffset + 1] |= (byte) (dups >>> (8 - recnoBitOffset));
		}
		nodeData[keyPosition + tailByteOffset] |= (byte) ((tails << tailBitOffset) & 0xFF);
		if (tailMask.length == 2) {
			nodeData[keyPosition + tailByteOffset
					+ 1] |= (byte) (tails >>> (8 - tailBitOffset));
		}
	}

	// Widens the record number field of every entry by the given number of bytes.
	private void makeRoom(final int counts) {
		// Entries are copied from last to first, starting at the last byte of the widened slot
		// area, so each target lies at or after its source and nothing is overwritten before it is
		// read. The stored key bytes at the back do not move, so freeSpace must cover keyCount *
		// counts.
		int pos = (keySize + counts) * (keyCount) - 1;
		byte b0, b1;
		int keyPosition;
		// When the record number ends on a byte boundary, the new zero bytes go between it and the
		// counts; because it is little-endian, they become its high bytes.
		if (recnoBitOffset == 0) {
			keyPosition = (keyCount - 1) * keySize;
			while (keyPosition >= 0) {
				for (int i = keySize - 1; i >= recnoByteOffset; i--) {
					entryData[pos--] = entryData[keyPosition + i];
				}
				for (int i = 0; i < counts; i++) {
					entryData[pos--] = 0;
				}
				for (int i = recnoByteOffset - 1; i >= 0; i--) {
					entryData[pos--] = entryData[keyPosition + i];
				}
				keyPosition -= keySize;
			}
		} else {
			// Otherwise the shared byte is split. Its low bits (b0) stay as the record number's
			// top bits, counts - 1 zero bytes follow, and its high bits (b1) start a new byte that
			// keeps the counts at the same bit offset. Example: keySize 3, recnoBitPos 12 and
			// counts 1 turn [r0, r1, c] into [r0, r1 & 0x0F, r1 & 0xF0, c], with recnoBitPos 20.
			b0 = (byte) ((1 << recnoBitOffset) - 1);
			b1 = (byte) (~b0);
			keyPosition = (keyCount - 1) * keySize;
			while (keyPosition >= 0) {
				for (int i = keySize - 1; i > recnoByteOffset; i--) {
					entryData[pos--] = entryData[keyPosition + i];
				}
				entryData[pos--] = (byte) (entryData[keyPosition
						+ recnoByteOffset] & b1);
				for (int i = 0; i < counts - 1; i++) {
					entryData[pos--] = 0;
				}
				entryData[pos--] = (byte) (entryData[keyPosition
						+ recnoByteOffset] & b0);
				for (int i = recnoByteOffset - 1; i >= 0; i--) {
					entryData[pos--] = entryData[keyPosition + i];
				}
				keyPosition -= keySize;
			}
		}
		// Header bytes 12 to 23 must match the new layout because loadNode and bulkLoad read them
		// back; the masks are rebuilt from bytes 18 and 19 exactly as loadNode builds them.
		freeSpace -= keyCount * counts;
		ByteCodec.writeInt(freeSpace, countBytes,
				12, 2);
		recnoBitPos += counts * 8;
		countBytes[20] = (byte) (recnoBitPos);
		// Example: recnoBitPos 20 gives -1 >>> 12, which sets the low 20 bits.
		valueMask = -1 >>> (recnoBitPos >= 32 ? 0 : (32 - recnoBitPos));
		ByteCodec.writeInt(valueMask, countBytes,
				14, 4);
		keySize += counts;
		countBytes[23] = (byte) (keySize);
		int mask1 = ByteCodec.readIntBE(countBytes, 18, 1);
		int mask2 = ByteCodec.readIntBE(countBytes, 19, 1);
		recnoByteOffset = recnoBitPos / 8;
		recnoBitOffset = recnoBitPos % 8;
		if (recnoBitOffset + recnoBitLen > 8) {
			recnoMask = new byte[2];
		} else {
			recnoMask = new byte[1];
		}
		recnoMask[0] = (byte) (mask1 << recnoBitOffset);
		if (recnoMask.length == 2) {
			recnoMask[1] = (byte) (mask1 >>> (8 - recnoBitOffset));
		}
		tailByteOffset = (recnoBitPos + recnoBitLen) / 8;
		tailBitOffset = (recnoBitPos + recnoBitLen) % 8;
		if (tailBitOffset + tailBitLen > 8) {
			tailMask = new byte[2];
		} else {
			tailMask = new byte[1];
		}
		tailMask[0] = (byte) (mask2 << tailBitOffset);
		if (tailMask.length == 2) {
			tailMask[1] = (byte) (mask2 >>> (8 - tailBitOffset));
		}
	}

	/**
	 * Any value above the entry count makes the next loadCachedPage restart from the first entry;
	 * splitAndInsert calls this before it changes entryData.
	 */
	private void invalidateCache() {
		cachedVersion = 88888;
	}

	/**
	 * Returns the start, within entryData, of the stored key bytes of entry index - 1, the last of
	 * the first index entries.
	 */
	private int cachedOffsetAt(int index) {
		if (cachedVersion != index) {
			loadCachedPage(index);
		}
		return cachedOffset;
	}

	// Decodes entries up to the given count, continuing from the cached state where possible.
	private byte[] loadCachedPage(int index) {
		// After a call with n, cachedBuffer holds the full key of entry n - 1 and cachedPos holds
		// its slot offset. A smaller n, or the 88888 reset, decodes from the start; a larger n
		// continues from what is already decoded. Example: with 5 entries cached, a request for 8
		// decodes three more, while a request for 3 restarts and decodes three.
		int begin, dupCount, tailCount, splitCount;
		if (cachedVersion != index) {
			if (index < cachedVersion) {
				begin = index;
				cachedPos = -keySize;
				cachedOffset = entryData.length;
				if (cachedBuffer == null) {
					cachedBuffer = new byte[this.index.length];
				}
			} else {
				begin = index - cachedVersion;
				cachedPos = (cachedVersion - 1) * keySize;
			}
			for (int i = 0; i < begin; i++) {
				cachedPos += keySize;
				dupCount = readBitsAt(recnoMask, entryData,
						cachedPos + recnoByteOffset, recnoBitOffset);
				tailCount = readBitsAt(tailMask, entryData,
						cachedPos + tailByteOffset, tailBitOffset);
				splitCount = this.index.length - dupCount
						- tailCount;
				cachedOffset -= splitCount;
				for (int j = 0; j < splitCount; j++) {
					cachedBuffer[dupCount
							+ j] = entryData[cachedOffset
							+ j];
				}
				for (int j = dupCount + splitCount; j < cachedBuffer.length; j++) {
					cachedBuffer[j] = ((DbfBaseRecord) this.index).minByte;
				}
			}
			cachedVersion = index;
		}
		// A copy is returned so a caller keeps its key even after later decoding reuses
		// cachedBuffer.
		byte[] result = new byte[cachedBuffer.length];
		for (int i = 0; i < cachedBuffer.length; i++) {
			result[i] = cachedBuffer[i];
		}
		return result;
	}

	/**
	 * Returns the record number of entry pos - 1, read at the slot where the cache stopped, using
	 * the same byte length and mask as the other readers.
	 */
	private int readValueAt(int pos) {
		int recno;
		if (cachedVersion != pos) {
			loadCachedPage(pos);
		}
		int byteLen = recnoBitPos / 8
				+ (recnoBitPos % 8 == 0 ? 0 : 1);
		if (byteLen > 4) {
			byteLen = 4;
		}
		recno = ByteCodec.readInt(entryData, cachedPos,
				byteLen)
				& valueMask;
		return recno;
	}

	/**
	 * Inserts into a compressed page. A linear scan finds the first entry that sorts after the new
	 * key, while key builds up the entry before it for prefix sharing. splitAndInsert then stores
	 * the entry or splits the page. A key longer than index.length raises error 139264.
	 */
	private boolean insertKey2(byte[][] keys, int pos)
			throws SQLException {
		if (keys[0].length > index.length) {
			throw SQLState.SQLException(
					"An unknown error when insert: keyLength is "
							+ index.length
							+ " but the value length is " + keys[0].length,
					139264);
		}
		int byteLen, oldPosition;
		int prevTailCount, v;
		int dupCount = 0, tailCount = 0, splitCount = 0;
		int compareFlag = (index.type != 1) ? 34 : 34;

		byte[] key = new byte[index.length];
		prevTailCount = 0;
		byte[] comparedKey = new byte[index.length];
		oldPosition = -keySize;
		int keyPos = entryData.length;
		int i;
		for (i = 0; i < keyCount; i++) {
			oldPosition += keySize;
			dupCount = readBitsAt(recnoMask, entryData,
					oldPosition + recnoByteOffset, recnoBitOffset);
			tailCount = readBitsAt(tailMask, entryData,
					oldPosition + tailByteOffset, tailBitOffset);
			splitCount = index.length - dupCount
					- tailCount;
			if (splitCount < 0) {
				throw SQLState.SQLException(
						"Please reindex index expression "
								+ index.expressionText
								+ ": Found some corrupted information at:"
								+ nodeOffset, 143360);
			}
			keyPos = keyPos - splitCount;
			for (int j = 0; j < splitCount; j++) {
				comparedKey[dupCount + j] = entryData[keyPos
						+ j];
			}

			for (int j = dupCount + splitCount; j < comparedKey.length; j++) {
				comparedKey[j] = ((DbfBaseRecord) index).minByte;
			}
			v = ByteArrays.compareKeys(comparedKey, keys[0]);

			// FilterCondition.seekAscending with flag 34 reports in bit 1 whether the scan has
			// reached the insertion point.
			if ((FilterCondition.seekAscending(v,
					compareFlag) & 1) != 0) {
				// type 1 allows equal keys. Any other mode rejects them: mode 2 by returning
				// false, the rest by throwing.
				if (index.type != 1
						&& (v == 0 || v == Integer.MAX_VALUE || v == Integer.MIN_VALUE)) {
					if (index.type == 2) {
						return false;
					}
					throw SQLState.SQLException(
							"Failed to insert a duplicate key of Record " + pos,
							143360);
				}
				// For type 1 with equal keys, entries stay ordered by record number: the scan
				// moves past an entry while pos is not below its stored record number.
				if (index.type != 1 || v != 0) {
					break;
				}
				byteLen = (recnoBitPos) / 8
						+ (((recnoBitPos) % 8 == 0) ? 0 : 1);
				if (pos < (ByteCodec.readInt(
						entryData, oldPosition,
						byteLen)
						& valueMask)) {
					break;
				}
			}
			for (int j = 0; j < splitCount; j++) {
				key[dupCount + j] = comparedKey[dupCount
						+ j];
			}
			for (int j = 0; j < tailCount - prevTailCount; j++) {
				key[dupCount + splitCount
						+ j] = ((DbfBaseRecord) index).minByte;
			}
			prevTailCount = tailCount;
		}
		// When appending after the last entry, the slot goes after it and there is no following
		// entry whose counts would change.
		if (i == keyCount) {
			oldPosition += keySize;
			splitCount = 0;
			dupCount = 0;
			tailCount = 0;
		}
		splitAndInsert(i, keys, pos, key, comparedKey, keyPos, oldPosition,
				splitCount, dupCount, tailCount);
		countDirty = true;
		dataDirty = true;
		return true;
	}

	private void splitAndInsert(int listIndex, byte[][] keys,
			int pos, byte[] newKey, byte[] comparedKey, int position,
			int oldPosition, int splitCount, int dupCount, int tailCount)
			throws SQLException {
		int midIndex;
		int requiredSpace;
		int recnoSize;
		int valueCount = 0;

		// newKey is the key before the insertion point and comparedKey the one after it, whose
		// stored bytes start at position. The new entry stores only the bytes it neither shares
		// with the previous key nor holds as trailing minByte. Example with length 4 and minByte
		// m: previous "ABQQ" and new "ACmm" give dup 1, tail 2 and one stored byte.
		int tailTrailingCount = countTrailing(keys[0], ((DbfBaseRecord) index).minByte);
		int dupLeadingTrailingCount = listIndex == 0 ? 0
				: countCommonPrefix(newKey, keys[0], keys[0].length
						- tailTrailingCount);
		int newSplitCount = keys[0].length - dupLeadingTrailingCount
				- tailTrailingCount;
		if (newSplitCount < 0) {
			throw SQLState.SQLException(
					"Please reindex index expression "
							+ index.expressionText
							+ ": Found some corrupted information at:"
							+ nodeOffset, 143360);
		}

		requiredSpace = keySize + newSplitCount;
		// Each byte the record number needs beyond recnoBitPos costs keyCount + 1 bytes, one per
		// existing entry and one for the new entry. Example: recnoBitPos 12 with pos 5000, which
		// takes 13 bits, needs one extra byte.
		recnoSize = bitLength(pos);
		// each extra byte of record number widens every entry of this page
		while (recnoSize > recnoBitPos) {
			recnoSize -= 8;
			valueCount++;
			requiredSpace += (keyCount + 1);
		}
		int extendedDupCount = 0;
		// The following entry was stored against the previous key, so any extra leading bytes it
		// shares with the new key no longer need storing. Example: with previous "ABZ" and
		// following "ACD" (dup 1, stored "CD"), inserting "ACB" makes the following entry dup 2
		// storing only "D".
		if (listIndex < keyCount) {
			extendedDupCount = countCommonPrefix(keys[0], comparedKey,
					comparedKey.length - tailCount)
					- dupCount;
			if (extendedDupCount != 0) {
				dupCount = dupCount + extendedDupCount;
				splitCount = splitCount - extendedDupCount;
				requiredSpace = requiredSpace - extendedDupCount;
			}
		}

		// When the entry fits, makeRoom first widens every entry, so the slot offset grows by
		// listIndex * valueCount. The share of requiredSpace that makeRoom already took from
		// freeSpace is then subtracted.
		if (freeSpace >= requiredSpace) {
			if (valueCount > 0) {
				makeRoom(valueCount);
				oldPosition += listIndex * valueCount;
				requiredSpace -= keyCount * valueCount;
			}
			if (listIndex < keyCount) {
				if (extendedDupCount != 0) {
					writeKeyFields(entryData, oldPosition, dupCount, tailCount);
				}
				// Slots from oldPosition move up by keySize to open the new slot. dataStart marks
				// where stored bytes begin, since slots, free space and stored bytes fill
				// entryData in that order. Later entries' bytes shift by extendedDupCount -
				// newSplitCount, so the following entry's shortened bytes, then the new key's
				// bytes, end where the following entry's old bytes ended.
				ArrayShift.move(entryData, oldPosition, oldPosition
						+ keySize, keyCount * keySize - oldPosition);
				int dataStart = freeSpace + keyCount * keySize;
				ArrayShift.move(entryData, dataStart, dataStart
						+ extendedDupCount - newSplitCount, position - dataStart);
				ArrayUtils.copy(comparedKey, dupCount, entryData,
						position + extendedDupCount - newSplitCount, splitCount);
			}

			writeFields(entryData, oldPosition, pos, dupLeadingTrailingCount,
					tailTrailingCount, keySize, recnoMask, recnoByteOffset,
					recnoBitOffset, tailMask, tailByteOffset, tailBitOffset);

			// When appending, position is the start of the last entry's stored bytes, or the array
			// end on an empty page, and the new bytes go just below it.
			ArrayUtils.copy(keys[0], dupLeadingTrailingCount, entryData,
					position + extendedDupCount - newSplitCount + splitCount,
					newSplitCount);

			keyCount++;
			ByteCodec.writeInt(keyCount, countBytes, 2, 2);
			freeSpace = freeSpace - requiredSpace;
			ByteCodec.writeInt(freeSpace, countBytes, 12, 2);

		} else {
			// When there is no room, the split point leans toward the insertion point. With 30
			// entries, an insertion at 25 splits at 20, at 12 splits at 15, and at 5 splits at 10;
			// an insertion at 0 or 30 splits at 1 or 29. Entries from midIndex on form the right
			// half.
			midIndex = listIndex;
			if (midIndex == 0) {
				midIndex++;
			} else if (midIndex == keyCount) {
				midIndex--;
			} else if (midIndex > keyCount * 2 / 3) {
				midIndex = keyCount * 2 / 3;
			} else if (midIndex > keyCount / 3) {
				midIndex = keyCount / 2;
			} else {
				midIndex = keyCount / 3;
			}
			int newKeyCount = keyCount - midIndex;
			boolean isLeftChild = (listIndex < midIndex);
			byte[] newEntryData = new byte[entryData.length];
			// loadCachedPage(n) returns entry n - 1, so these calls read the last left entry, the
			// first right entry and the last entry, with their record numbers and stored-byte
			// offsets, before the arrays change.
			byte[] leftLastKey = loadCachedPage(midIndex);
			int leftLastRecno = readValueAt(midIndex);
			int leftLastPos = cachedOffsetAt(midIndex);
			byte[] rightFirstKey = loadCachedPage(midIndex + 1);
			int rightFirstPos = cachedOffsetAt(midIndex + 1);
			int rightFirstTailCount = countTrailing(rightFirstKey,
					((DbfBaseRecord) index).minByte);
			byte[] lastKey = loadCachedPage(keyCount);
			int lastPos = cachedOffsetAt(keyCount);
			int lastRecno = readValueAt(keyCount);
			invalidateCache();
			// The first right entry has no predecessor on its page, so it is stored in full except
			// for its trailing minByte run, and its duplicate count is set to 0. The stored bytes
			// of the later right entries, from lastPos up to rightFirstPos, are copied just below
			// it.
			int tmpInt = rightFirstKey.length - rightFirstTailCount;
			ArrayUtils.copy(rightFirstKey, 0, newEntryData,
					newEntryData.length - tmpInt, tmpInt);

			ArrayUtils.copy(entryData, midIndex
					* keySize, newEntryData, 0, newKeyCount * keySize);
			writeKeyFields(newEntryData, 0, 0, rightFirstTailCount);
			ArrayUtils.copy(entryData, lastPos, newEntryData,
					newEntryData.length - tmpInt - (rightFirstPos - lastPos),
					rightFirstPos - lastPos);
			int newFreeSpace = newEntryData.length
					- (newKeyCount * keySize)
					- tmpInt - (rightFirstPos - lastPos);
			// The left half keeps entries 0 to midIndex - 1 in place, and its free space ends
			// where the last left entry's stored bytes begin.
			int oldFreeSpace = leftLastPos - (midIndex * keySize);
			int rightChildPage = index.newPageNumber();
			int leftChildPage;
			// A root gets two new pages, so it can become the plain page above them; any other
			// page reuses its own offset for the left half.
			if (parent == null) {
				leftChildPage = index.newPageNumber();
			} else {
				leftChildPage = nodeOffset;
				index.removePage(nodeOffset);
			}
			// Bit value 1 is cleared here, so neither half is written with it set.
			boolean isLeaf = ((nodeFlags & KIND_LEAF) != 0);
			if (isLeaf) {
				nodeFlags &= 0xFFFE;
				ByteCodec.writeInt(nodeFlags, countBytes,
						0, 2);
			}
			// If the new key goes left, the new page receives the right half, linked after this
			// page, and its next neighbour is pointed back at it, while this object keeps the left
			// half. Otherwise the new page receives the left half, linked before this one, and
			// this object takes the right half from newEntryData.
			if (isLeftChild) {
				linkPage(nextPage, rightChildPage, true);
				ByteCodec.writeInt(newKeyCount, countBytes,
						2, 2);
				ByteCodec.writeInt(leftChildPage, countBytes,
						4, 4);
				ByteCodec.writeInt(newFreeSpace, countBytes,
						12, 2);
				index.getFile().writeBuffers(
						rightChildPage, countBytes,
						newEntryData);
				keyCount = midIndex;
				ByteCodec.writeInt(keyCount, countBytes,
						2, 2);
				ByteCodec.writeInt(prevPage, countBytes,
						4, 4);
				nextPage = rightChildPage;
				ByteCodec.writeInt(nextPage, countBytes,
						8, 4);
				freeSpace = oldFreeSpace;
				ByteCodec.writeInt(freeSpace, countBytes,
						12, 2);

			} else {
				linkPage(prevPage, rightChildPage, false);
				ByteCodec.writeInt(midIndex, countBytes,
						2, 2);
				ByteCodec
						.writeInt(leftChildPage, countBytes,
								8, 4);
				ByteCodec.writeInt(oldFreeSpace, countBytes,
						12, 2);
				index.getFile().writeBuffers(
						rightChildPage, countBytes,
						entryData);
				keyCount = newKeyCount;
				ByteCodec.writeInt(keyCount, countBytes,
						2, 2);
				prevPage = rightChildPage;
				ByteCodec.writeInt(prevPage, countBytes,
						4, 4);
				ByteCodec.writeInt(nextPage, countBytes,
						8, 4);
				freeSpace = newFreeSpace;
				ByteCodec.writeInt(freeSpace, countBytes,
						12, 2);
				entryData = newEntryData;
			}
			// For a root, the key is inserted again into the half this object holds, and that half
			// is written to leftChildPage. The page numbers are swapped when this object holds the
			// right half. initRoot then makes this object a two-entry plain page keyed by each
			// half's last key, using the new key where it became a half's last.
			if (parent == null) {
				insertKey2(keys, pos);
				index.getFile().writeBuffers(
						leftChildPage, countBytes,
						entryData);
				if (!isLeftChild) {
					int n = rightChildPage;
					rightChildPage = leftChildPage;
					leftChildPage = n;
				}
				if (listIndex == midIndex) {
					leftLastKey = keys[1];
					leftLastRecno = pos;
				} else if (listIndex == keyCount) {
					lastKey = keys[1];
					lastRecno = pos;
				}
				initRoot(this, leftLastKey, 0, leftLastRecno, leftChildPage,
						lastKey, 0, lastRecno, rightChildPage);
			} else {
				// With the new key on the left, the parent entry for this page takes the left
				// half's last key, and an entry for the new right page, keyed by the old last key,
				// is inserted after it. Otherwise an entry for the new left page is inserted
				// before this page's entry. The insert is then retried on this object's half.
				int slot = findSlotInParent();
				if (isLeftChild) {
					if (listIndex == midIndex) {
						leftLastKey = keys[1];
						leftLastRecno = pos;
					}
					ArrayUtils.copyInto(leftLastKey, parent.entryData, slot,
							index.length);
					ByteCodec.writeIntBE(leftLastRecno,
							parent.entryData, slot
									+ index.length, 4);
					((IndexNode3) parent).insertEntry(slot + index.length + 4
							+ ((IndexNode3) parent).keySize, lastKey, lastRecno, rightChildPage);
				} else {
					((IndexNode3) parent).insertEntry(slot, leftLastKey, leftLastRecno,
							rightChildPage);
				}
				parent.flush();
				insertKey2(keys, pos);
			}
		}
	}

	/**
	 * Inserts a plain entry of key, value and child page at byte offset position, and splits the
	 * page when the 500-byte array has no free entry. Example: index.length 10 with keySize 4
	 * gives 18-byte entries and room for 27.
	 */
	private void insertEntry(int position, byte[] leftKey, int recno,
			int rightKey) throws SQLException {
		int keyLength = index.length + 4 + keySize;
		if (entryData.length / keyLength > keyCount) {
			ArrayShift.move(entryData, position, position
					+ keyLength, keyCount * keyLength - position);
			ArrayUtils.copyInto(leftKey, entryData, position,
					index.length);
			ByteCodec.writeIntBE(recno, entryData, position
					+ index.length, 4);
			ByteCodec.writeIntBE(rightKey, entryData, position
					+ index.length + 4,
					keySize);

			keyCount++;
			ByteCodec.writeInt(keyCount, countBytes,
					2, 2);
		} else {
			byte[] newEntryData = new byte[entryData.length];
			// The split point is chosen as in splitAndInsert, and newKeyCount includes the new
			// entry. When the insertion lands in the left half, entry midIndex - 1 is pushed into
			// the right half, so copying starts one entry earlier.
			int midIndex = position / keyLength;
			if (midIndex == 0) {
				midIndex++;
			} else if (midIndex == keyCount) {
				midIndex--;
			} else if (midIndex > keyCount * 2 / 3) {
				midIndex = keyCount * 2 / 3;
			} else if (midIndex > keyCount / 3) {
				midIndex = keyCount / 2;
			} else {
				midIndex = keyCount / 3;
			}
			int newKeyCount = keyCount + 1 - midIndex;
			if (position < midIndex * keyLength) {
				int n = (midIndex - 1) * keyLength;
				ArrayUtils.copy(entryData, n, newEntryData, 0,
						newKeyCount * keyLength);
				ArrayShift.move(entryData, position,
						position + keyLength, n - position);
				ArrayUtils.copyInto(leftKey, entryData, position,
						index.length);
				ByteCodec.writeIntBE(recno, entryData, position
						+ index.length, 4);
				ByteCodec.writeIntBE(rightKey, entryData, position
						+ index.length + 4, keySize);
			} else {
				int n = midIndex * keyLength;
				ArrayUtils.copy(entryData, n, newEntryData, 0,
						position - n);
				ArrayUtils.copyInto(leftKey, newEntryData, position - n,
						index.length);
				ByteCodec.writeIntBE(recno, newEntryData, position - n
						+ index.length, 4);
				ByteCodec.writeIntBE(rightKey, newEntryData, position - n
						+ index.length + 4, keySize);
				ArrayUtils.copy(entryData, position, newEntryData,
						position - n + keyLength,
						(keyCount * keyLength) - position);
			}
			// Page allocation and neighbour links follow splitAndInsert, except that here the new
			// page takes the right half and this object the left, whichever side the entry went
			// to.
			boolean isLeaf = ((nodeFlags & KIND_LEAF) != 0);
			if (isLeaf) {
				nodeFlags &= 0xFFFE;
				ByteCodec.writeInt(nodeFlags, countBytes,
						0, 2);
			}
			int rightChildPage = index.newPageNumber();
			int leftChildPage;
			if (parent == null) {
				leftChildPage = index.newPageNumber();
			} else {
				leftChildPage = nodeOffset;
				index.removePage(nodeOffset);
			}

			ByteCodec.writeInt(newKeyCount, countBytes,
					2, 2);
			ByteCodec.writeInt(leftChildPage, countBytes,
					4, 4);
			index.getFile().writeBuffers(rightChildPage,
					countBytes, newEntryData);
			linkPage(nextPage, rightChildPage, true);
			keyCount = midIndex;
			ByteCodec.writeInt(keyCount, countBytes,
					2, 2);
			ByteCodec.writeInt(prevPage, countBytes,
					4, 4);
			nextPage = rightChildPage;
			ByteCodec.writeInt(nextPage, countBytes,
					8, 4);
			linkPage(prevPage, leftChildPage, false);

			// A new root is keyed by each half's last entry key and 4-byte value. Otherwise the
			// parent entry for this page gets the left half's last key and value, and an entry for
			// the right page, keyed by that page's last entry, is inserted after it; that insert
			// can split the parent in turn.
			if (parent == null) {
				index.getFile().writeBuffers(leftChildPage,
						countBytes, entryData);
				int n = (midIndex - 1) * keyLength;
				int v1, v2;
				v1 = ByteCodec.readIntBE(entryData, n
						+ index.length, 4);
				n = (newKeyCount - 1) * keyLength;
				v2 = ByteCodec
						.readIntBE(newEntryData, n
								+ index.length, 4);
				initRoot(this, entryData, (midIndex - 1)
						* keyLength, v1, leftChildPage, newEntryData, (newKeyCount - 1)
						* keyLength, v2, rightChildPage);
			} else {
				int n = (midIndex - 1) * keyLength;
				int v1 = ByteCodec.readIntBE(entryData, n
						+ index.length, 4);
				int listIndex = findSlotInParent();
				ArrayUtils.copy(entryData, n, parent.entryData,
						listIndex, index.length);
				ByteCodec.writeIntBE(v1, parent.entryData,
						listIndex + index.length, 4);
				v1 = ByteCodec.readIntBE(newEntryData, (newKeyCount - 1)
						* keyLength + index.length, 4);
				((IndexNode3) parent).insertEntry(listIndex + index.length + 4
						+ ((IndexNode3) parent).keySize, ArrayUtils.subArray(newEntryData, (newKeyCount - 1)
						* keyLength, index.length), v1, rightChildPage);
			}
		}
		countDirty = true;
		dataDirty = true;
		flush();
	}

	/**
	 * Updates a neighbour's header in the file. With nextLink, value is written at offset 4 of
	 * page no, its previous-page field; otherwise it goes at offset 8, its next-page field. A page
	 * number of -1 means there is no neighbour, so nothing is written. The page number is then
	 * passed to index.removePage.
	 */
	private boolean linkPage(int no, int value, boolean nextLink)
			throws SQLException {
		if (no == -1) {
			return false;
		}
		index.getFile().writeIntAt(no + (nextLink ? 4 : 8),
				value);
		index.removePage(no);
		return true;
	}

	/**
	 * Returns the number of significant bits of a positive value: 5 gives 3 and 8 gives 4, while
	 * zero or a negative value gives 0.
	 */
	protected static final int bitLength(int value) {
		int bl = 0;
		while (value > 0) {
			value /= 2;
			bl++;
		}
		return bl;
	}

	/**
	 * Returns a value with the low bitLength bits set: 3 gives 7, and 32 gives -1.
	 */
	private static final int lowBitMask(int bitLength) {
		int mask = 0;
		for (int i = 0; i < bitLength; i++) {
			mask <<= 1;
			mask++;
		}
		return mask;
	}

	/**
	 * Builds a compressed header in which both counts are valueBitLength bits wide and the record
	 * number takes the rest of the keyLength-byte entry. Example: valueBitLength 4 with keyLength
	 * 3 gives a 16-bit record number with mask 0xFFFF, counts at bits 16 and 20, and count masks
	 * of 0x0F.
	 */
	protected static final void writeHeader(byte[] nodeData,
			int nodeType, int keyCount, int freeSpace, int prevNodeOffset,
			int nextNodeOffset, int valueBitLength, int keyLength) {
		writeHeaderFields(nodeData, nodeType, keyCount, prevNodeOffset,
				nextNodeOffset);
		ByteCodec.writeInt(freeSpace, nodeData, 12, 2);
		nodeData[20] = (byte) (keyLength * 8 - valueBitLength * 2);

		nodeData[21] = (byte) valueBitLength;

		nodeData[22] = nodeData[21];

		nodeData[23] = (byte) keyLength;

		ByteCodec.writeInt(-1 >>> (nodeData[20] >= 32 ? 0
				: (32 - nodeData[20])), nodeData, 14, 4);

		nodeData[18] = (byte) lowBitMask(valueBitLength);

		nodeData[19] = nodeData[18];
	}

	/**
	 * Makes the given object a plain page with two entries, each holding key bytes from its array
	 * and offset, a 4-byte big-endian value and a child page number. A compressed object first
	 * gets 12- and 500-byte arrays, its compressed fields reset and keySize set to 4. The method
	 * writes nothing to the file itself.
	 */
	private final static void initRoot(IndexNode3 root, byte[] leftKey,
			int leftKeyOffset, int leftKeyRecno, int leftKeyRightChild,
			byte[] rightKey, int rightKeyOffset, int rightKeyRecno,
			int rightKeyRightChild) {
		if (root.countBytes.length == 24) {

			root.countBytes = new byte[12];

			root.entryData = new byte[500];

			root.freeSpace = 0;
			root.valueMask = 0;

			root.recnoBitPos = 0;
			root.recnoBitLen = 0;
			root.tailBitLen = 0;
			root.recnoByteOffset = 0;
			root.recnoBitOffset = 0;
			root.tailByteOffset = 0;
			root.tailBitOffset = 0;
			root.recnoMask = null;
			root.tailMask = null;
			root.keySize = 4;

		}
		root.nodeFlags = KIND_LEAF;
		ByteCodec.writeInt(root.nodeFlags, root.countBytes, 0, 2);
		root.keyCount = 2;
		ByteCodec.writeInt(root.keyCount, root.countBytes, 2, 2);
		root.prevPage = -1;
		ByteCodec.writeInt(root.prevPage, root.countBytes, 4, 4);
		root.nextPage = -1;
		ByteCodec.writeInt(root.nextPage, root.countBytes, 8, 4);

		int keyPos = 0;
		ArrayUtils.copy(leftKey, leftKeyOffset, root.entryData, keyPos,
				root.index.length);
		keyPos += root.index.length;
		ByteCodec.writeIntBE(leftKeyRecno, root.entryData, keyPos, 4);
		keyPos += 4;
		ByteCodec.writeIntBE(leftKeyRightChild, root.entryData, keyPos,
				root.keySize);
		keyPos += root.keySize;
		ArrayUtils.copy(rightKey, rightKeyOffset, root.entryData, keyPos,
				root.index.length);
		keyPos += root.index.length;
		ByteCodec.writeIntBE(rightKeyRecno, root.entryData, keyPos, 4);

		ByteCodec.writeIntBE(rightKeyRightChild, root.entryData, keyPos + 4,
				root.keySize);

	}

	/**
	 * Writes the 12 header bytes shared by both page kinds.
	 */
	protected static final void writeHeaderFields(byte[] nodeData,
			int nodeType, int keyCount, int prevNodeOffset, int nextNodeOffset) {
		ByteCodec.writeInt(nodeType, nodeData, 0, 2);
		ByteCodec.writeInt(keyCount, nodeData, 2, 2);
		ByteCodec.writeInt(prevNodeOffset, nodeData, 4, 4);
		ByteCodec.writeInt(nextNodeOffset, nodeData, 8, 4);
	}

	/**
	 * Creates an empty compressed page on a new page number, with 488 free bytes, no neighbours,
	 * 3-byte entries and counts bitLength(index.length) bits wide, then loads it as a child with
	 * the given slot. Example: index.length 10 gives 4-bit counts and a 16-bit record number.
	 */
	private IndexNode3 newChildPage(int position)
			throws SQLException {
		byte[] nodeData = new byte[512];
		writeHeader(nodeData, KIND_BRANCH, 0, 488, -1, -1,
				bitLength(index.length), 3);
		int offset = index.newPageNumber();
		index.getFile().writeBytesAt(offset, nodeData);
		return loadChild(this, offset, position);
	}

	/**
	 * Rebuilds the tree under this root from the records with bulkLoad, then calls
	 * index.moveToRecord(false).
	 */
	protected void buildFromRecords(RecordSource records)
			throws SQLException {
		bulkLoad(((DbfBaseRecord) index).minByte, this, records, index.length);
		index.moveToRecord(false);
	}

	private static final void bulkLoad(byte minKey, IndexNode3 root,
			RecordSource records, int keyLength) throws SQLException {
		// Builds the bottom level as chained compressed pages filled from records in read order.
		// For each full page, its last key, last record number and page number go into sortBuffer
		// as a keyLength + 8 byte entry, which becomes input for the level above.
		byte[] key = new byte[keyLength + 8];
		SpillBuffer sortBuffer = new SpillBuffer(key.length, records.getContext(), 500);
		int nodeFlags = KIND_BRANCH;
		// Width of each count field in bits, enough to count up to keyLength.
		int keySize = IndexNode3.bitLength(keyLength);
		int level;
		// smallest entry size that leaves at least 6 bits for the record number
		for (level = 2; level * 8 - keySize * 2 < 6; level++) {
		}

		// One template is built per entry size from level up to 6 bytes. Example: keyLength 100
		// gives 7-bit counts; 2-byte entries would leave 2 bits for the record number and 3-byte
		// entries leave 10, so level is 3 and there are 4 templates.
		int count = (7 - level);
		byte[][] nodes = new byte[count][];
		byte[][] recnoMasks = new byte[nodes.length][];
		byte[][] tailMasks = new byte[nodes.length][];
		int[] keyEntrySizes = new int[nodes.length];
		int[] keySizes = new int[nodes.length];
		int[] recnoByteOffsets = new int[nodes.length];
		int[] recnoBitOffsets = new int[nodes.length];
		int[] tailByteOffsets = new int[nodes.length];
		int[] tailBitOffsets = new int[nodes.length];

		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new byte[512];
			writeHeader(nodes[i], nodeFlags, 0, 488, -1, -1, keySize,
					level + i);

			byte[] nodeData = nodes[i];
			ByteCodec.readInt(nodeData, 14, 4);
			short mask1 = ByteCodec.toUnsigned(nodeData[18]);
			short mask2 = ByteCodec.toUnsigned(nodeData[19]);
			short recnoBitPos = ByteCodec.toUnsigned(nodeData[20]);
			short recnoBitLen = ByteCodec.toUnsigned(nodeData[21]);
			short tailBitLen = ByteCodec.toUnsigned(nodeData[22]);
			short keySize2 = ByteCodec.toUnsigned(nodeData[23]);
			int recnoByteOffset = recnoBitPos / 8;
			int recnoBitOffset = recnoBitPos % 8;
			byte[] recnoMask;
			if (recnoBitOffset + recnoBitLen > 8) {
				recnoMask = new byte[2];
			} else {
				recnoMask = new byte[1];
			}
			recnoMask[0] = (byte) (mask1 << recnoBitOffset);
			if (recnoMask.length == 2) {
				recnoMask[1] = (byte) (mask1 >>> (8 - recnoBitOffset));
			}
			int tailByteOffset = (recnoBitPos + recnoBitLen) / 8;
			int tailBitOffset = (recnoBitPos + recnoBitLen) % 8;
			byte[] tailMask;
			if (tailBitOffset + tailBitLen > 8) {
				tailMask = new byte[2];
			} else {
				tailMask = new byte[1];
			}
			tailMask[0] = (byte) (mask2 << tailBitOffset);
			if (tailMask.length == 2) {
				tailMask[1] = (byte) (mask2 >>> (8 - tailBitOffset));
			}

			recnoMasks[i] = recnoMask;
			tailMasks[i] = tailMask;
			keyEntrySizes[i] = keySize2;
			// keySizes holds each template's record-number width in bits, which the main loop
			// compares with bitLength of every record number.
			keySizes[i] = recnoBitPos;
			recnoByteOffsets[i] = recnoByteOffset;
			recnoBitOffsets[i] = recnoBitOffset;
			tailByteOffsets[i] = tailByteOffset;
			tailBitOffsets[i] = tailBitOffset;
		}

		int prevPage = -1;
		int nextPage = -1;
		byte[] lastKey = new byte[keyLength];
		byte[] firstKey = new byte[keyLength];

		int lastRecno = 0;
		int keyCount = 0;
		int nodePos = 488;
		int j = 0;
		// readRecord fills key, whose first 4 bytes hold the record number in big-endian order.
		for (int i = 0; i < records.count(); i++) {
			records.readKey(i, firstKey);
			records.readRecord(i, key);

			int valueRecno = ByteCodec.readIntBE(key, 0, 4);
			int v1 = bitLength(valueRecno);

			// A record number wider than the current template moves to the first template wide
			// enough for it. The entries already on the page are discarded, and i moves back so
			// the page is rebuilt from its first record: with 3 entries at i = 10, i becomes 6 and
			// the loop resumes at 7.
			if (v1 > keySizes[j]) {
				while (keySizes[++j] < v1)
					;
				nodePos = 488;
				if (keyCount > 0) {
					// restart the current page with a wider record number field
					ArrayUtils.clear(nodes[j], 24, 488);
					i -= keyCount + 1;
					keyCount = 0;
					continue;
				}
			}

			// Prefix sharing works as in splitAndInsert, and the first entry of a page shares
			// nothing.
			int tailEqualCount = countTrailing(firstKey, minKey);
			int headEqualCount = (keyCount == 0) ? 0 : countCommonPrefix(lastKey,
					firstKey, firstKey.length - tailEqualCount);
			int splitCount = firstKey.length - headEqualCount - tailEqualCount;

			// nodePos is the page's free space. The entry slot goes after the existing slots, and
			// its stored bytes go just below those already written from the end.
			if (nodePos >= keyEntrySizes[j] + splitCount) {
				writeFields(nodes[j], 24 + (keyEntrySizes[j] * keyCount), valueRecno,
						headEqualCount, tailEqualCount, keyEntrySizes[j],
						recnoMasks[j], recnoByteOffsets[j], recnoBitOffsets[j],
						tailMasks[j], tailByteOffsets[j], tailBitOffsets[j]);
				ArrayUtils.copy(firstKey, headEqualCount, nodes[j],
						24 + (keyEntrySizes[j] * keyCount) + nodePos - splitCount,
						splitCount);
				nodePos -= keyEntrySizes[j] + splitCount;

				keyCount++;
				// Swapping the two buffers keeps this key as lastKey for the next prefix
				// comparison without copying it.
				byte[] tmp = lastKey;
				lastKey = firstKey;
				firstKey = tmp;
				lastRecno = valueRecno;
			} else {
				// A full page is written to the number reserved as its predecessor's next link, or
				// to a new number for the first page. A further number is reserved for its
				// successor, and its separator goes into sortBuffer. j returns to the narrowest
				// template, and i steps back so this record starts the next page.
				int page;
				if (nextPage == -1) {
					page = root.index.newPageNumber();
				} else {
					page = nextPage;
					root.index.removePage(page);
				}
				nextPage = root.index.newPageNumber();
				writeHeader(nodes[j], nodeFlags, keyCount, nodePos, prevPage,
						nextPage, keySize, keyEntrySizes[j]);
				root.index.getFile().writeBytesAt(page, nodes[j]);
				prevPage = page;
				ArrayUtils.clear(nodes[j], 24, 488);
				System.arraycopy(lastKey, 0, key, 0, keyLength);
				ByteCodec.writeIntBE(lastRecno, key, keyLength, 4);
				ByteCodec.writeIntBE(page, key, keyLength + 4, 4);
				sortBuffer.add(key);
				keyCount = 0;
				nodePos = 488;
				j = 0;
				i--;
			}
		}
		// If no page was ever written, the single page is the root itself, written at the root's
		// offset with bit value 1 added. Otherwise the last page takes the reserved number, has no
		// successor and adds its own separator.
		int page;
		if (nextPage == -1) {
			page = root.nodeOffset;
			nodeFlags |= KIND_LEAF;
		} else {
			page = nextPage;
			nextPage = -1;
			System.arraycopy(lastKey, 0, key, 0, keyLength);
			ByteCodec.writeIntBE(lastRecno, key, keyLength, 4);
			ByteCodec.writeIntBE(page, key, keyLength + 4, 4);
			sortBuffer.add(key);
		}
		writeHeader(nodes[j], nodeFlags, keyCount, nodePos, prevPage, nextPage,
				keySize, keyEntrySizes[j]);
		root.index.getFile().writeBytesAt(page, nodes[j]);

		// build the upper levels from the collected last keys of each page
		if (sortBuffer.size() > 0) {
			// Each pass turns the sortBuffer entries from begin up to size into plain pages of
			// blockSize entries, appending one separator per page to the same buffer for the next
			// pass. Example: keyLength 10 gives 18-byte entries and 27 per page.
			int levelFlags = 0;
			byte[] nodeData = new byte[512];
			writeHeaderFields(nodeData, levelFlags, 0, -1, -1);
			int blockSize = 500 / key.length;
			int size;
			// begin takes the size read before the pass added entries, so a pass that writes only
			// a root page adds nothing and ends the loop.
			for (int begin = 0; (size = sortBuffer.size()) > begin; begin = size) {
				prevPage = -1;
				nextPage = -1;
				int entryCount = 0;
				ArrayUtils.clear(nodeData, 12, 500);
				for (int i = begin; i < size; i++) {
					sortBuffer.get(i, key);
					if (blockSize > entryCount) {
						ArrayUtils.copy(key, 0, nodeData, 12 + (entryCount * key.length),
								key.length);
						entryCount++;
					} else {
						int levelPage;
						if (nextPage == -1) {
							levelPage = root.index.newPageNumber();
						} else {
							levelPage = nextPage;
							root.index.removePage(levelPage);
						}
						nextPage = root.index.newPageNumber();
						writeHeaderFields(nodeData, levelFlags, entryCount, prevPage, nextPage);
						root.index.getFile().writeBytesAt(levelPage, nodeData);
						prevPage = levelPage;
						ArrayUtils.clear(nodeData, 12, 500);
						// A full page's separator is its last entry, i - 1, with the page number
						// replaced, and i steps back so the current entry starts the next page.
						sortBuffer.get(i - 1, key);
						ByteCodec.writeIntBE(levelPage, key, keyLength + 4, 4);
						sortBuffer.add(key);
						entryCount = 0;
						i--;
					}
				}
				// A level that fits on one page is the root, written at the root's offset with bit
				// value 1. Otherwise the last page's separator is built from the last entry read.
				int levelPage;
				if (nextPage == -1) {
					levelPage = root.nodeOffset;
					levelFlags |= KIND_LEAF;
				} else {
					levelPage = nextPage;
					nextPage = -1;
					ByteCodec.writeIntBE(levelPage, key, keyLength + 4, 4);
					sortBuffer.add(key);
				}
				writeHeaderFields(nodeData, levelFlags, entryCount, prevPage, nextPage);
				root.index.getFile().writeBytesAt(levelPage, nodeData);
			}
		}
		sortBuffer.release();
	}

	/**
	 * Descends plain pages to a compressed page and inserts the key there. Unless the type is 1,
	 * only keys[1] is searched; type 1 searches keys[1] with pos appended as the 4-byte value, so
	 * equal keys stay ordered by record number. v becomes 1 when the search misses.
	 */
	protected boolean insertKey(byte[][] keys, int pos)
			throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			return insertKey2(keys, pos);
		}
		int keyLength = index.length + 4 + keySize;
		int begin;
		int v;
		if (index.type != 1) {
			begin = ArrayUtils.binarySearch(entryData, 0,
					keyCount, keyLength, keys[1]);
			v = 0;
		} else {
			byte[] key = ArrayUtils.resize(keys[1], 0, keys[1].length, keyLength);
			ByteCodec.writeIntBE(pos, key, index.length, 4);
			begin = ArrayUtils.binarySearch(entryData, 0, keyCount, keyLength,
					key);
			v = 1;
		}

		if (begin < 0) {
			begin = (-1) - begin;
			v = 1;
		}
		int offset = begin * keyLength;

		IndexNode3 child = null;

		// An empty plain page gets a new compressed child holding the key, then an entry that
		// points to it, keyed by keys[1] and pos.
		if (keyCount == 0) {
			child = newChildPage(0);
			child.insertKey(keys, pos);
			child.flush();
			insertEntry(offset, keys[1], pos, child.nodeOffset);
			return true;
		}
		if (begin == keyCount && v == 0) {
			begin--;
			offset -= keyLength;
			ByteCodec.writeIntBE(pos, entryData, offset
					+ index.length, 4);
			dataDirty = true;
			flush();
		}

		// A key beyond every separator follows the rightmost path. Each page's last entry is given
		// keys[1] and pos and then flushed, and the walk descends until it reaches a compressed or
		// empty page.
		if (begin >= keyCount) {
			child = this;
			do {
				int idx = (child.keyCount - 1);
				int off = idx * (index.length + 4 + child.keySize);
				ArrayUtils.copyInto(keys[1], child.entryData, off,
						child.index.length);
				offset = off + index.length;
				ByteCodec.writeIntBE(pos, child.entryData, offset, 4);
				child.dataDirty = true;
				child.flush();
				offset = off + index.length
						+ 4;
				child = loadChild(child,
						ByteCodec.readIntBE(child.entryData, offset,
								child.keySize),
						off);
			} while (child.keyCount > 0
					&& (child.nodeFlags & KIND_BRANCH) == 0);
		} else {
			child = loadChild(
					this,
					ByteCodec.readIntBE(entryData, offset
							+ index.length + 4, keySize),
					offset);

		}
		boolean inserted = child.insertKey(keys, pos);
		child.flush();
		return inserted;
	}

	/**
	 * Removes the entry whose key equals keys[0] and whose record number equals pos from a
	 * compressed page. It returns false when a larger key is reached or the page runs out first,
	 * and key tracks the entry before the current one.
	 */
	private boolean removeKey2(byte[][] keys, int pos)
			throws SQLException {
		int byteLen, oldPosition;
		int prevTailCount, v;
		int dupCount = 0, tailCount = 0, splitCount = 0;
		int compareFlag = (index.type != 1) ? 34 : 32;

		byte[] key = new byte[index.length];
		prevTailCount = 0;
		byte[] comparedKey = new byte[index.length];
		oldPosition = -keySize;
		int keyPos = entryData.length;
		byteLen = (recnoBitPos) / 8
				+ (((recnoBitPos) % 8 == 0) ? 0 : 1);
		if (byteLen > 4) {
			byteLen = 4;
		}

		int i;
		for (i = 0; i < keyCount; i++) {
			oldPosition += keySize;
			dupCount = readBitsAt(recnoMask, entryData,
					oldPosition + recnoByteOffset, recnoBitOffset);
			tailCount = readBitsAt(tailMask, entryData,
					oldPosition + tailByteOffset, tailBitOffset);
			splitCount = index.length - dupCount
					- tailCount;
			keyPos = keyPos - splitCount;
			for (int j = 0; j < splitCount; j++) {
				comparedKey[dupCount + j] = entryData[keyPos
						+ j];
			}
			for (int j = dupCount + splitCount; j < comparedKey.length; j++) {
				comparedKey[j] = ((DbfBaseRecord) index).minByte;
			}
			v = ByteArrays.compareKeys(comparedKey, keys[0]);
			if (v > 0) {
				return false;
			}
			if (v == 0
					&& (ByteCodec.readInt(entryData, oldPosition,
							byteLen)
							& valueMask) == pos) {
				break;
			}
			for (int j = 0; j < splitCount; j++) {
				key[dupCount + j] = comparedKey[dupCount + j];
			}
			for (int j = 0; j < tailCount - prevTailCount; j++) {
				key[dupCount + splitCount
						+ j] = ((DbfBaseRecord) index).minByte;
			}
			prevTailCount = tailCount;
		}
		if (i == keyCount) {

			return false;
		}
		// Removing a middle entry re-expresses the next entry against the previous one, because
		// the next entry's shared prefix was counted against the removed key. Example with 2-byte
		// keys "AB", "AC", "AD", which store "C" and "D" after one shared byte: dropping "AC"
		// leaves "AD" sharing one byte with "AB", so only "D" stays stored and one byte is freed.
		int shiftCount = splitCount;
		if (i < keyCount - 1) {
			int removedSplitCount = splitCount;
			int removedKeyPos = keyPos;
			ArrayShift.move(entryData, oldPosition + keySize,
					oldPosition, (keyCount - i - 1) * keySize);
			ArrayUtils.clear(entryData, (keyCount - 1) * keySize,
					keySize);
			dupCount = readBitsAt(recnoMask, entryData,
					oldPosition + recnoByteOffset, recnoBitOffset);
			tailCount = readBitsAt(tailMask, entryData,
					oldPosition + tailByteOffset, tailBitOffset);
			int nextSplitCount = index.length - dupCount
					- tailCount;
			int nextKeyPos = keyPos - nextSplitCount;
			for (int j = 0; j < nextSplitCount; j++) {
				comparedKey[dupCount + j] = entryData[nextKeyPos
						+ j];
			}
			for (int j = dupCount + nextSplitCount; j < comparedKey.length; j++) {
				comparedKey[j] = ((DbfBaseRecord) index).minByte;
			}
			int newDupCount;
			if (i == 0) {
				newDupCount = 0;
			} else {
				newDupCount = countCommonPrefix(key, comparedKey, comparedKey.length
						- tailCount);
			}
			int joinedCount = shiftCount + nextSplitCount;
			int newSplitCount = index.length - newDupCount - tailCount;
			shiftCount = joinedCount - newSplitCount;
			// Stored bytes below the next entry move up by shiftCount, and the next entry's new
			// bytes are written to end where the removed entry's bytes ended.
			ArrayShift.move(entryData, keyCount * keySize,
					keyCount * keySize + shiftCount, nextKeyPos - (keyCount * keySize));
			ArrayUtils.copy(comparedKey, newDupCount, entryData, removedKeyPos
					+ removedSplitCount - newSplitCount, newSplitCount);

			writeKeyFields(entryData, oldPosition, newDupCount, tailCount);

		}
		// The slot's keySize bytes are freed as well; when the removed entry was the last, its
		// stored bytes sit right above the free space, so nothing has to move.
		shiftCount = shiftCount + keySize;

		keyCount--;
		ByteCodec.writeInt(keyCount, countBytes, 2, 2);
		freeSpace = freeSpace + shiftCount;
		ByteCodec.writeInt(freeSpace, countBytes, 12, 2);
		// An emptied non-root page is unlinked from both neighbours and its entry is removed from
		// the parent, which can empty the parent and remove it in turn.
		if (parent != null
				&& keyCount == 0) {
			linkPage(prevPage, nextPage, false);
			linkPage(nextPage, prevPage, true);
			int pos2 = findSlotInParent();
			index.seekTo(nodeOffset);
			index.updateCache(this);
			((IndexNode3) parent).removeEntryAt(pos2);
			parent.flush();
		}
		countDirty = true;
		dataDirty = true;
		return true;
	}

	/**
	 * Removes the plain entry at byte offset position by shifting later entries down; a page
	 * emptied this way cascades upward as in removeKey2.
	 */
	private void removeEntryAt(int position) throws SQLException {
		int keyLength = index.length + 4 + keySize;
		ArrayShift.move(entryData, position + keyLength, position,
				((keyCount - 1) * keyLength) - position);
		keyCount--;
		ByteCodec.writeInt(keyCount, countBytes, 2, 2);
		if (parent != null && keyCount == 0) {
			linkPage(prevPage, nextPage, false);
			linkPage(nextPage, prevPage, true);
			int pos = findSlotInParent();
			index.seekTo(nodeOffset);
			index.updateCache(this);
			((IndexNode3) parent).removeEntryAt(pos);
			parent.flush();
		}
		countDirty = true;
		dataDirty = true;
	}

	/**
	 * Searches from this page for the entry matching keys with record number pos.
	 */
	protected boolean removeKey(byte[][] keys, int pos)
			throws SQLException {
		byte[] offset = ByteCodec.intToBytes(pos);
		return removeFromLeaf(keys, offset, pos);
	}

	/**
	 * A plain page searches keys[1] and tries, in order, each child whose separator is not below
	 * it, flushing the child that removed the entry. As in findRecord, a strictly larger separator
	 * ends the search.
	 */
	private boolean removeFromLeaf(byte[][] keys, byte[] pos, int posInt)
			throws SQLException {
		if ((nodeFlags & KIND_BRANCH) != 0) {
			return removeKey2(keys, posInt);
		}
		int keyLength = index.length + 4 + keySize;
		int begin = ArrayUtils.binarySearch(entryData, 0, keyCount,
				keyLength, keys[1]);
		int end = keyCount;

		if (begin < 0) {
			begin = (-1) - begin;
		}
		if (index.type != 1 && begin < keyCount) {
			end = (begin + 1);
		}
		int offset = begin * keyLength;
		for (int i = begin; i < end; i++) {
			int v = ArrayUtils.compare(entryData, offset, keys[1]);
			if (v >= 0) {
				IndexNode3 child = loadChild(
						this,
						ByteCodec
								.readIntBE(
										entryData,
										offset
												+ index.length
												+ 4, keySize),
						offset);
				if (child.removeFromLeaf(keys, pos, posInt)) {
					child.flush();
					return true;
				}
				if (v > 0) {
					return false;
				}
			}
			offset += keyLength;
		}
		return false;
	}

}
