/*
 * Keeps one page of a paged B-tree index in memory and walks, searches, inserts into and deletes
 * from the tree below it. A node reads its page into a 2-byte count header and a data array, finds
 * entries through a 2-byte offset table, and reaches children through loadChild, which reuses
 * nodes the owning file already holds. Inserts descend to a leaf; a full page splits and pushes a
 * separator into its parent, which may split in turn. Deletes that empty a page below half full
 * merge it with, or balance it against, a neighbour through their parent.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ScanCallback;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteTransformer;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.BaseIndexNode;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.KeyedValueEncoder;
import com.dorlafen.sql.KeyLayout;

import java.sql.SQLException;

/**
 * Pages built here get keysPerPage+1 offsets from writeChildPointers. Slots 0 to count-1 hold
 * keys, and slot count carries only the trailing child pointer.
 */
class DbfIndexNode extends BaseIndexNode implements ByteTransformer {

	/**
	 * Child pointer written into every new leaf entry; a zero pointer is how hasChildren and the
	 * walkers recognise a missing subtree.
	 */
	static final int ZERO = 0;

	/**
	 * readPage splits a page into 2 header bytes and 1022 data bytes; child page numbers must be
	 * positive multiples of it.
	 */
	private static final int PAGE_SIZE = 1024;

	/**
	 * Position of this node among its parent's child pointers, given at load time; findChildIndex
	 * checks it and rescans when it is stale.
	 */
	private int childIndex;

	// Fills the entry offset table of an empty page; offsets count from the start of the page, header included.
	protected static final void writeChildPointers(byte[] data, int entries, int entrySize) {
		// The loop runs entries+1 times, so the trailing slot exists too. Example with entries 4
		// and entrySize 16: page bytes 2 to 11 get 12, 28, 44, 60 and 76.
		for (int p = 0, o = 2 + (entries << 1) + 2; p <= (entries << 1); p += 2, o += entrySize) {
			ByteCodec.writeInt(o, data, 2 + p, 2);
		}
	}

	/**
	 * Returns this node's slot among the parent's count+1 child pointers. It trusts the cached
	 * childIndex while that slot still holds pageNo, otherwise it scans from slot 0 and caches
	 * what it finds, so entries shifted in the parent since loading are still located.
	 */
	private final int findChildIndex() throws SQLException {
		if (parent == null) {
			throw SQLState.SQLException(
					"Please reindex index expression " + file.expression + ": Failed to find its parent node for a child index node at:" + pageNo,
					143360);
		}
		int offset = ((DbfIndexNode) parent).transform(childIndex);
		int i = (int) pageNo;
		if (childIndex <= ((BaseIndexNode) parent).count && pageNo == ByteCodec.readInt(((BaseIndexNode) parent).data, offset - header.length, 4)) {
			return childIndex;
		}
		childIndex = 0;
		// The scan includes slot count because the trailing pointer leads to a child too.
		while (childIndex <= ((BaseIndexNode) parent).count) {
			offset = ((DbfIndexNode) parent).transform(childIndex);
			if (ByteCodec.readInt(((BaseIndexNode) parent).data, offset - header.length, 4) == i) {
				return childIndex;
			} else {
				childIndex++;
			}
		}
		throw SQLState.SQLException(
				"Please reindex index expression " + file.expression + ": Failed to find a child node at:" + pageNo + " in his parent node.",
				143360);
	}

	protected DbfIndexNode(NtxIndex index) throws SQLException {
		super(index);
		// The page is read at once, so count, header and data are valid once construction returns.
		readPage();
	}

	/**
	 * Returns the node the file gives back for pageNo, or reads the page and registers a new node,
	 * so repeated walks share one object per page. A reused node keeps its earlier childIndex
	 * until findChildIndex corrects it.
	 */
	private static DbfIndexNode loadChild(DbfIndexNode parent, long pageNo, int childIndex) throws SQLException {
		DbfIndexNode child = (DbfIndexNode) parent.file.getNode(parent, pageNo);
		if (child == null) {
			child = new DbfIndexNode(parent, pageNo, childIndex);
			parent.file.addNode(child);
		}
		return child;
	}

	private DbfIndexNode(DbfIndexNode parent, long pageNo, int childIndex) throws SQLException {
		super(parent, pageNo);
		// 2048 loads, while 0 or 1500 throws before any read.
		if (pageNo % PAGE_SIZE == 0 && pageNo >= PAGE_SIZE) {
			this.childIndex = childIndex;
			readPage();
		} else {
			throw SQLState.SQLException(
					"Please reindex index expression " + file.expression + ": Failed to find a child node at:" + pageNo + " in his parent node.",
					143360);
		}
	}

	protected void readPage() throws SQLException {
		header = new byte[2];
		data = new byte[PAGE_SIZE - 2];
		file.pageStore().readNode(pageNo, header, data);
		// The count is decoded from the two header bytes.
		count = readCount(header);
	}

	private static final int readCount(byte[] header) {
		return ByteCodec.readInt(header, 0, 2);
	}

	protected static final void writeCount(byte[] header, int count) {
		ByteCodec.writeInt(count, header, 0, 2);
	}

	/**
	 * Keeps the count field and the header bytes equal and flags headerChanged; assigning count
	 * alone leaves the header stale until a later setCount.
	 */
	private void setCount(int count) {
		this.count = count;
		writeCount(header, count);
		headerChanged = true;
	}

	/**
	 * Walks the subtree in key order and passes to handler the record number of each entry that
	 * visitEntry accepts. For mark 1036 the walk starts where the range search places keys[0]; any
	 * other mark scans from slot 0. In inner pages an entry's left subtree is walked before the
	 * entry itself.
	 */
	public void visitRows(LongHandler handler, byte[][] keys, int mark, Object cursor, int maxResults) throws SQLException {
		DbfFile file = this.file;
		if (hasChildren()) {
			int i = 0;
			int max = count;
			if (mark == 1036) {
				i = file.descending[0] ? ArrayUtils.searchDescRange(data, 8 - header.length, count, this, keys[0])
						: ArrayUtils.searchAscRange(data, 8 - header.length, count, this, keys[0]);
				if (i < 0) {
					// A negative result encodes an insertion point p as -1 - p; for example -4
					// becomes 3.
					i = -1 - i;
				}
				// With a unique index and a search key as long as the full key, at most one entry
				// can match, so only position i is examined; the pointer at i+1 is still walked
				// after the loop.
				if (file.isUnique() && i < count && file.keyLength == keys[0].length) {
					max = i + 1;
				}
			}
			for (; i < max; i++) {
				int offset = transform(i);
				if (offset != 0) {
					// result bits: 4 = skip the subtree, 2 = stop, 1 = accept the record
					int result = visitEntry(file, data, offset - header.length + 8, maxResults, keys, mark, cursor, true);
					if ((result & 4) == 0) {
						int childPage = getChildPage(offset);
						if (childPage != 0) {
							loadChild(this, childPage, i).visitRows(handler, keys, mark, cursor, maxResults);
						}
					}
					// The stop bit returns from this page's walk only; a parent that called into
					// this page goes on with its own loop.
					if ((result & 2) != 0) {
						return;
					}
					if ((result & 1) != 0) {
						int rec = getRecordNo(offset);
						// Record numbers of zero or below are never reported.
						if (rec > 0) {
							handler.accept(rec);
						}
					}
				}
			}
			// After the loop i equals max, so after a full scan this is the trailing subtree,
			// holding keys after the last one examined.
			int offset = transform(i);
			if (offset != 0) {
				int childPage = getChildPage(offset);
				if (childPage != 0) {
					loadChild(this, childPage, i).visitRows(handler, keys, mark, cursor, maxResults);
				}
			}
		} else {
			int i = 0;
			int max = count;
			if (mark == 1036) {
				i = file.descending[0] ? ArrayUtils.searchDescRange(data, 8 - header.length, this.count, this, keys[0])
						: ArrayUtils.searchAscRange(data, 8 - header.length, this.count, this, keys[0]);
				if (i < 0) {
					i = -1 - i;
				}
				if (file.isUnique() && i < this.count && file.keyLength == keys[0].length) {
					max = i + 1;
				}
			}
			for (; i < max; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int result = visitEntry(file, data, offset - header.length + 8, maxResults, keys, mark, cursor, false);
					if ((result & 2) != 0) {
						return;
					}
					if ((result & 1) != 0) {
						int rec = getRecordNo(offset);
						if (rec > 0) {
							handler.accept(rec);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as visitRows without a starting search: every entry is offered to the visitEntry
	 * overload taking equalsto and value, and the same result bits apply.
	 */
	public void visitRowsByCursor(LongHandler handler, KeyedValueEncoder equalsto, KeyLayout value) throws SQLException {
		DbfFile file = this.file;
		if (hasChildren()) {
			int i = 0;
			for (; i < count; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int result = visitEntry(file, data, offset - header.length + 8, equalsto, value, true);
					if ((result & 4) == 0) {
						int childPage = getChildPage(offset);
						if (childPage != 0) {
							loadChild(this, childPage, i).visitRowsByCursor(handler, equalsto, value);
						}
					}
					if ((result & 2) != 0) {
						return;
					}
					if ((result & 1) != 0) {
						int rec = getRecordNo(offset);
						if (rec > 0) {
							handler.accept(rec);
						}
					}
				}
			}
			int offset = transform(i);
			if (offset != 0) {
				int childPage = getChildPage(offset);
				if (childPage != 0) {
					loadChild(this, childPage, i).visitRowsByCursor(handler, equalsto, value);
				}
			}
		} else {
			int i = 0;
			for (; i < count; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int result = visitEntry(file, data, offset - header.length + 8, equalsto, value, false);
					if ((result & 2) != 0) {
						return;
					}
					if ((result & 1) != 0) {
						int rec = getRecordNo(offset);
						if (rec > 0) {
							handler.accept(rec);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds every positive record number in the subtree to records, in order: each entry's subtree
	 * first, then its record, and the trailing subtree last. Nothing is filtered and the walk
	 * never stops early.
	 */
	public final void visitRecords(LongList records) throws SQLException {
		if (hasChildren()) {
			int i = 0;
			for (; i < count; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int childPage = getChildPage(offset);
					if (childPage != 0) {
						loadChild(this, childPage, i).visitRecords(records);
					}
					int n = getRecordNo(offset);
					if (n > 0) {
						records.add((long) n);
					}
				}
			}
			int offset = transform(i);
			if (offset != 0) {
				int childPage = getChildPage(offset);
				if (childPage != 0) {
					loadChild(this, childPage, i).visitRecords(records);
				}
			}
		} else {
			for (int i = 0; i < count; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int n = getRecordNo(offset);
					if (n > 0) {
						records.add((long) n);
					}
				}
			}
		}
	}

	/**
	 * The list holds key bytes, keyLength each, for every entry in order, not record numbers.
	 */
	protected AbstractValueList buildRecordList() throws SQLException {
		AbstractValueList al = new ObjectArrayList();
		addRecords(al);
		return al;
	}

	/**
	 * Zero child pointers skip the descent, so the same loop serves leaves.
	 */
	private final void addRecords(AbstractValueList al) throws SQLException {
		int i = 0;
		for (; i < count; i++) {
			int offset = transform(i);
			if (offset != 0) {
				int childPage = getChildPage(offset);
				if (childPage != 0) {
					loadChild(this, childPage, i).addRecords(al);
				}
				al.add(ArrayUtils.subArray(data, offset - header.length + 8, file.keyLength));
			}
		}
		int offset = transform(i);
		if (offset != 0) {
			int childPage = getChildPage(offset);
			if (childPage != 0) {
				loadChild(this, childPage, i).addRecords(al);
			}
		}
	}

	/**
	 * Removes one entry whose key equals key and whose record number equals pos. It returns true
	 * once such an entry is gone, false when none matches.
	 */
	protected boolean removeEntry(byte[] key, long pos) throws SQLException {
		int keySize = ((NtxIndex) file).keySize;
		if (hasChildren()) {
			int i = 0;
			int cursor = file.descending[0] ? ArrayUtils.searchDescRange(data, 8 - header.length, this.count, this, key)
					: ArrayUtils.searchAscRange(data, 8 - header.length, this.count, this, key);
			int max = this.count;
			if (cursor < 0) {
				cursor = -1 - cursor;
			}
			if (file.isUnique() && cursor < this.count) {
				max = cursor + 1;
			}
			for (i = cursor; i < max; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int result = file.compareKey(data, offset - header.length + 8, key);
					// Entries that sort before key, in the file's ascending or descending order,
					// are skipped together with their subtrees, whose keys sort lower still.
					if (file.descending[0] ? result > 0 : result < 0) {
						continue;
					}
					int childPage = getChildPage(offset);
					// Both key and record number must match, because a non-unique index holds
					// equal keys for different records.
					if (result == 0 && ByteCodec.readInt(data, offset - header.length + 4, recordSize()) == pos) {
						if (childPage == 0) {
							removeAt(i);
						} else {
							// replace the removed entry by the last entry of the rightmost leaf below it
							DbfIndexNode child = loadChild(this, childPage, i);
							// Trailing pointers lead down to the rightmost leaf under the entry,
							// whose last key is the nearest one before the removed key.
							while (child.hasChildren()) {
								int o = child.transform(child.count);
								child = loadChild(child, child.getChildPage(o), child.count);
							}
							// Only record number and key are copied, keySize-4 bytes from offset
							// 4, so this entry keeps its own child pointer.
							ArrayUtils.copy(child.data, child.transform(child.count - 1) - header.length + 4, data,
									offset - header.length + 4, keySize - 4);
							dirty = true;
							// This page is saved before the leaf shrinks, since the leaf's
							// removeAt may rebalance pages above it.
							save();
							child.removeAt(child.count - 1);
						}
						return true;
					}
					// The subtree left of this entry can still hold the match when the keys are
					// equal or when this is the first greater entry.
					if (childPage != 0 && loadChild(this, childPage, i).removeEntry(key, pos)) {
						return true;
					}
					if (file.descending[0] ? result < 0 : result > 0) {
						break;
					}
				}
			}
			// Unless the loop broke, i is max here, so this recurses into the trailing subtree;
			// after a break it is the subtree left of the breaking entry.
			int offset = transform(i);
			if (offset != 0) {
				int childPage = getChildPage(offset);
				if (childPage != 0) {
					return loadChild(this, childPage, i).removeEntry(key, pos);
				}
			}
		} else {
			int cursor = file.descending[0] ? ArrayUtils.searchDescRange(data, 8 - header.length, this.count, this, key)
					: ArrayUtils.searchAscRange(data, 8 - header.length, this.count, this, key);
			int max = this.count;
			if (cursor < 0) {
				cursor = -1 - cursor;
			}
			if (file.isUnique() && cursor < this.count) {
				max = cursor + 1;
			}
			for (int i = cursor; i < max; i++) {
				int offset = transform(i);
				if (offset != 0) {
					int result = file.compareKey(data, offset - header.length + 8, key);
					// Past the key nothing further in the leaf can match.
					if (file.descending[0] ? result < 0 : result > 0) {
						break;
					}
					if (result == 0 && ByteCodec.readInt(data, offset - header.length + 4, recordSize()) == pos) {
						removeAt(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves each later entry down one slot, child pointers included, then the trailing pointer;
	 * the offset table itself never changes. Afterwards the page may hand its content to an empty
	 * parent or be rebalanced with a neighbour.
	 */
	private void removeAt(int index) throws SQLException {
		DbfFile file = this.file;
		int keySize = ((NtxIndex) file).keySize;
		int keysPerPage = ((NtxIndex) file).keysPerPage;
		int o = transform(index);
		if (index < count) {
			// Example with count 3 and index 1: slot 2 moves to slot 1, then slot 3's pointer
			// moves into slot 2, which is the trailing slot once count drops to 2.
			for (int i = index + 1; i < count; i++) {
				int n = transform(i);
				ArrayUtils.copy(data, n - header.length, data, o - header.length, keySize);
				o = n;
			}
			ArrayUtils.copy(data, transform(count) - header.length, data, o - header.length, 4);
		} else {
			// Index count is the trailing slot: its pointer is zeroed and slot count-1, with its
			// own pointer, becomes the trailing slot.
			ArrayUtils.clear(data, o - header.length, 4);
		}
		setCount(count - 1);
		dirty = true;
		save();
		if (parent != null && ((BaseIndexNode) parent).count == 0) {
			// the parent has no keys left: it takes over this page's content
			file.releasePage((int) pageNo);
			file.freeNode(this);
			((BaseIndexNode) parent).count = count;
			((BaseIndexNode) parent).header = header;
			((BaseIndexNode) parent).data = data;
			((BaseIndexNode) parent).dirty = true;
			((BaseIndexNode) parent).save();
		} else if (count < keysPerPage / 2 && parent != null && ((BaseIndexNode) parent).count > 0) {
			int childIndex = findChildIndex();
			DbfIndexNode leftChild = null;
			DbfIndexNode rightChild = null;
			// The last child has no right neighbour, so it pairs with the one before it; any other
			// child pairs with the one after it.
			if (childIndex == ((BaseIndexNode) parent).count) {
				leftChild = loadChild((DbfIndexNode) parent, ((DbfIndexNode) parent).getChildPage(((DbfIndexNode) parent).transform(childIndex - 1)), childIndex - 1);
				rightChild = this;
			} else {
				rightChild = loadChild((DbfIndexNode) parent, ((DbfIndexNode) parent).getChildPage(((DbfIndexNode) parent).transform(childIndex + 1)), childIndex + 1);
				leftChild = this;
			}
			((DbfIndexNode) parent).rebalance(leftChild, rightChild);
		}
	}

	/**
	 * Runs on the parent of two neighbouring children. The 1 in totalCount is this page's
	 * separator between them, which moves down into the pair.
	 */
	private void rebalance(DbfIndexNode leftChild, DbfIndexNode rightChild) throws SQLException {
		int keySize = ((NtxIndex) file).keySize;
		int keysPerPage = ((NtxIndex) file).keysPerPage;
		int totalCount = leftChild.count + 1 + rightChild.count;
		if (totalCount <= keysPerPage) {
			// merge the right node into the left one
			int leftIndex = leftChild.findChildIndex();
			// The separator's record and key fill left's trailing slot, which keeps its child
			// pointer; right's entries and trailing pointer follow. Example: left 3 keys and right
			// 4 keys give left 8 keys.
			ArrayUtils.copy(data, transform(leftIndex) - header.length + 4, leftChild.data,
					leftChild.transform(leftChild.count) - header.length + 4, keySize - 4);
			for (int i = 0; i < rightChild.count; i++) {
				ArrayUtils.copy(rightChild.data, rightChild.transform(i) - header.length, leftChild.data,
						leftChild.transform(leftChild.count + 1 + i) - header.length, keySize);
			}
			ArrayUtils.copy(rightChild.data, rightChild.transform(rightChild.count) - header.length, leftChild.data,
					leftChild.transform(leftChild.count + 1 + rightChild.count) - header.length, 4);
			leftChild.setCount(leftChild.count + 1 + rightChild.count);
			leftChild.dirty = true;
			leftChild.save();
			int rightIndex = rightChild.findChildIndex();
			// The key that followed right in this page moves into left's slot, whose pointer to
			// left stays, and removing right's slot drops the pointer to the emptied page. If
			// right was the trailing child there is no such key. That removeAt can rebalance
			// further up.
			if (rightIndex < count) {
				ArrayUtils.copy(data, transform(rightIndex) - header.length + 4, data, transform(leftIndex) - header.length + 4, keySize - 4);
			}
			removeAt(rightIndex);
			file.releasePage((int) rightChild.pageNo);
			file.freeNode(rightChild);
		} else {
			// move entries between the two nodes so both are about half full
			int newCountRight = totalCount / 2;
			if (totalCount % 2 != 0) {
				newCountRight++;
			}
			// newCountRight is totalCount/2 rounded up, and redistCount is how many entries leave
			// left (positive) or reach it (negative). Example: left 10 and right 3 give total 14,
			// newCountRight 7 and redistCount 4, leaving left 6 and right 7.
			int redistCount = leftChild.count + 1 - newCountRight;
			// Zero means both nodes already hold their share; nothing is written.
			if (redistCount == 0) {
				return;
			}
			// Right's entries and trailing pointer shift up from the top down. The separator
			// enters right at slot redistCount-1 with left's trailing pointer, left's last
			// redistCount-1 keys fill the slots before it, and left's key at its new count goes
			// up. With left 10 and redistCount 4, left keys 7 to 9 go to right slots 0 to 2 and
			// key 6 goes up.
			if (redistCount > 0) {
				ArrayUtils.copy(rightChild.data, rightChild.transform(rightChild.count) - header.length, rightChild.data,
						rightChild.transform(rightChild.count + redistCount) - header.length, 4);
				for (int i = rightChild.count - 1; i >= 0; i--) {
					ArrayUtils.copy(rightChild.data, rightChild.transform(i) - header.length, rightChild.data,
							rightChild.transform(i + redistCount) - header.length, keySize);
				}
				ArrayUtils.copy(data, transform(leftChild.findChildIndex()) - header.length + 4, rightChild.data,
						rightChild.transform(redistCount - 1) - header.length + 4, keySize - 4);
				for (int i = 0; i < redistCount - 1; i++) {
					ArrayUtils.copy(leftChild.data, leftChild.transform(leftChild.count + 1 - redistCount + i) - header.length, rightChild.data,
							rightChild.transform(i) - header.length, keySize);
				}
				ArrayUtils.copy(leftChild.data, leftChild.transform(leftChild.count) - header.length, rightChild.data,
						rightChild.transform(redistCount - 1) - header.length, 4);
				ArrayUtils.copy(leftChild.data, leftChild.transform(leftChild.count - redistCount) - header.length + 4, data,
						transform(leftChild.findChildIndex()) - header.length + 4, keySize - 4);
			} else {
				// Mirrored: the separator fills left's trailing slot and right's first
				// redistCount-1 entries follow. The pointer of right's slot redistCount-1 becomes
				// left's trailing pointer while its key goes up, then right's rest shifts down.
				redistCount = -redistCount;
				ArrayUtils.copy(data, transform(leftChild.findChildIndex()) - header.length + 4, leftChild.data,
						leftChild.transform(leftChild.count) - header.length + 4, keySize - 4);
				for (int i = 0; i < redistCount - 1; i++) {
					ArrayUtils.copy(rightChild.data, rightChild.transform(i) - header.length, leftChild.data,
							leftChild.transform(leftChild.count + 1 + i) - header.length, keySize);
				}
				ArrayUtils.copy(rightChild.data, rightChild.transform(redistCount - 1) - header.length, leftChild.data,
						leftChild.transform(leftChild.count + redistCount) - header.length, 4);
				ArrayUtils.copy(rightChild.data, rightChild.transform(redistCount - 1) - header.length + 4, data,
						transform(leftChild.findChildIndex()) - header.length + 4, keySize - 4);
				for (int i = 0; i < rightChild.count - redistCount; i++) {
					ArrayUtils.copy(rightChild.data, rightChild.transform(i + redistCount) - header.length, rightChild.data,
							rightChild.transform(i) - header.length, keySize);
				}
				ArrayUtils.copy(rightChild.data, rightChild.transform(rightChild.count) - header.length, rightChild.data,
						rightChild.transform(rightChild.count - redistCount) - header.length, 4);
				// The sign is restored so the count updates below subtract from left and add to
				// right in both branches.
				redistCount = -redistCount;
			}
			leftChild.setCount(leftChild.count - redistCount);
			leftChild.dirty = true;
			leftChild.save();
			rightChild.setCount(rightChild.count + redistCount);
			rightChild.dirty = true;
			rightChild.save();
			dirty = true;
			save();
		}
	}

	/**
	 * Reads a table slot from a whole-page buffer, header included, so unlike transform its result
	 * indexes the buffer with no header.length adjustment.
	 */
	private static int entryOffset(byte data[], int index) {
		return ByteCodec.readInt(data, 2 + (index << 1), 2);
	}

	// Entry offsets count from the start of the page, header included.
	public int transform(int n) {
		// Slot n sits at data bytes 2n and 2n+1, which is page byte 2 + 2n.
		return ByteCodec.readInt(data, n << 1, 2);
	}

	/**
	 * Compares by file.compareKey; this node is passed to the ArrayUtils searches as a
	 * ByteTransformer.
	 */
	public int transformInto(byte data[], int offset, byte key[]) {
		return file.compareKey(data, offset, key);
	}

	// An entry holds the child page (4 bytes), the record number (4 bytes) and the key.
	private int getChildPage(int offset) {
		return ByteCodec.readInt(data, offset - header.length, 4);
	}

	private int getRecordNo(int offset) {
		return ByteCodec.readInt(data, offset - header.length + 4, 4);
	}

	private boolean hasChildren() {
		// Entry 0's pointer decides for the whole page: zero means leaf. Pages created here start
		// zeroed, with every pointer zero.
		return getChildPage(transform(0)) != 0;
	}

	/**
	 * Descends by the search position to a leaf and inserts there; inner pages gain keys only as
	 * separators from splits below. A unique index rejects a key its search finds present by
	 * throwing, while other indexes accept duplicates.
	 */
	protected boolean insertKey(byte[] key, long recordNo) throws SQLException {
		if (hasChildren()) {
			int insertPoint = file.isUnique() ? (file.descending[0] ? ArrayUtils.searchDescUnique(data, 8 - header.length, count, this, key)
					: ArrayUtils.searchAscUnique(data, 8 - header.length, count, this, key))
					: (file.descending[0] ? ArrayUtils.searchDescMulti(data, 8 - header.length, count, this, key)
							: ArrayUtils.searchAscMulti(data, 8 - header.length, count, this, key));
			boolean toMaster = file.isUnique() ? false : true;
			if (insertPoint < 0) {
				insertPoint = -1 - insertPoint;
				toMaster = true;
			}
			// For unique indexes a non-negative search result means the key already exists.
			if (!toMaster && file.isUnique()) {
				throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordNo, 143360);
			}
			long child = ByteCodec.readInt(data, transform(insertPoint) - header.length, 4);
			// A zero pointer at the insert point gets a fresh page with its offset table laid out
			// and count 0, so the recursive call treats it as an empty leaf.
			if (child == 0) {
				byte buffer[] = new byte[PAGE_SIZE];
				writeChildPointers(buffer, ((NtxIndex) file).keysPerPage, ((NtxIndex) file).keySize);
				long childPage = file.allocatePage();
				file.pageStore().writePage(childPage, buffer);
				ByteCodec.writeLong(childPage, data, transform(insertPoint) - header.length, 4);
				dirty = true;
				save();
				child = childPage;
			}
			return loadChild(this, child, insertPoint).insertKey(key, recordNo);
		} else {
			int insertPoint = file.isUnique() ? (file.descending[0] ? ArrayUtils.searchDescUnique(data, 8 - header.length, count, this, key)
					: ArrayUtils.searchAscUnique(data, 8 - header.length, count, this, key))
					: (file.descending[0] ? ArrayUtils.searchDescMulti(data, 8 - header.length, count, this, key)
							: ArrayUtils.searchAscMulti(data, 8 - header.length, count, this, key));
			boolean toMaster = file.isUnique() ? false : true;
			if (insertPoint < 0) {
				insertPoint = -1 - insertPoint;
				toMaster = true;
			}
			if (!toMaster && file.isUnique()) {
				throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordNo, 143360);
			}
			insertIntoLeaf(insertPoint, key, recordNo);
			return true;
		}
	}

	private void insertIntoLeaf(int index, byte[] keyData, long recordNo) throws SQLException {
		int keySize = ((NtxIndex) file).keySize;
		if (((NtxIndex) file).keysPerPage > count) {
			// The trailing pointer moves up first, then entries from count-1 down to index, so
			// each slot is copied before it is overwritten.
			ArrayUtils.copy(data, transform(count) - header.length, data, transform(count + 1) - header.length, 4);
			for (int i = count - 1; i >= index; i--) {
				ArrayUtils.copy(data, transform(i) - header.length, data, transform(i + 1) - header.length, keySize);
			}
			int offset = transform(index);
			ByteCodec.writeInt(DbfIndexNode.ZERO, data, offset - header.length, 4);
			ByteCodec.writeLong(recordNo, data, offset - header.length + 4, 4);
			ArrayUtils.copyInto(keyData, data, offset - header.length + 8);
			setCount(count + 1);
			dirty = true;
			save();
		} else {
			splitAndInsert(index, keyData, recordNo);
		}
	}

	/**
	 * Splits a full leaf around h = keysPerPage/2: this page keeps the lower keys and a new page
	 * gets h upper keys. The key between them, newRootKey, goes to the parent with a pointer to
	 * this page. Where the new key lands depends on index relative to h.
	 */
	private void splitAndInsert(int index, byte[] keyData, long recordNo) throws SQLException {
		DbfFile file = this.file;
		int keySize = ((NtxIndex) file).keySize;
		int keysPerPage = ((NtxIndex) file).keysPerPage;
		byte[] buffer = new byte[PAGE_SIZE];
		writeChildPointers(buffer, keysPerPage, keySize);
		byte newRootKey[];
		if (index <= keysPerPage / 2) {
			for (int i = 0; i < keysPerPage / 2; i++) {
				ArrayUtils.copy(data, transform(keysPerPage / 2 + i) - header.length, buffer, entryOffset(buffer, i), keySize);
			}
			// Example with keysPerPage 10 and index 5: the new key itself is the separator and
			// slots 0 to 4 stay here; bytes 0 to 3 of newRootKey get their pointer later.
			if (index == keysPerPage / 2) {
				newRootKey = new byte[keySize];
				ByteCodec.writeLong(recordNo, newRootKey, 4, 4);
				ArrayUtils.copyInto(keyData, newRootKey, 8, keyData.length);
				setCount(keysPerPage / 2);
				dirty = true;
				save();
			} else {
				// Example with keysPerPage 10 and index 2: entry 4 becomes the separator, count
				// drops to 4, and insertIntoLeaf, now with room, brings it back to 5. The field is
				// set directly because that call's setCount writes the header.
				int offset = transform(keysPerPage / 2 - 1);
				newRootKey = ArrayUtils.subArray(data, offset - header.length, keySize);
				count = keysPerPage / 2 - 1;
				insertIntoLeaf(index, keyData, recordNo);
			}
		} else {
			// Entry h goes up and this page keeps slots 0 to h-1. si counts upper entries before
			// the new key: with keysPerPage 10 and index 8, si is 2 and the new page gets entries
			// 6 and 7, the new key, then 8 and 9.
			newRootKey = ArrayUtils.subArray(data, transform(keysPerPage / 2) - header.length, keySize);
			int si = index - (keysPerPage / 2 + 1);
			if (si > 0) {
				for (int i = 0; i < si; i++) {
					ArrayUtils.copy(data, transform(keysPerPage / 2 + 1 + i) - header.length, buffer, entryOffset(buffer, i), keySize);
				}
			}
			int bi = entryOffset(buffer, si);
			ByteCodec.writeInt(DbfIndexNode.ZERO, buffer, bi, 4);
			ByteCodec.writeLong(recordNo, buffer, bi + 4, 4);
			ArrayUtils.copyInto(keyData, buffer, bi + 8);
			for (int i = 0; i < keysPerPage / 2 - 1 - si; i++) {
				ArrayUtils.copy(data, transform(keysPerPage / 2 + 1 + si + i) - header.length, buffer, entryOffset(buffer, si + 1 + i), keySize);
			}
			setCount(keysPerPage / 2);
			dirty = true;
			save();
		}
		writeCount(buffer, keysPerPage / 2);
		long newChildPage = file.allocatePage();
		file.pageStore().writePage(newChildPage, buffer);
		if (parent == null) {
			// the root was split: move its content to a new page and keep a single key in the root
			long newRootPage = file.allocatePage();
			file.pageStore().writeNode(newRootPage, header, data);
			// The root keeps its page number. newRootKey's pointer names the page now holding the
			// lower half, and the root's trailing pointer names the upper half.
			ByteCodec.writeLong(newRootPage, newRootKey, 0, 4);
			int offset = transform(0);
			ArrayUtils.copyInto(newRootKey, data, offset - header.length, keySize);
			setCount(1);
			offset = transform(count);
			ByteCodec.writeLong(newChildPage, data, offset - header.length, 4);
			dirty = true;
			save();
		} else {
			// The parent slot that pointed to this page now points to the new upper page. The
			// separator, pointing to this page, is inserted at that slot, which pushes the new
			// page's pointer to childIndex + 1. This can split the parent in turn.
			int childIndex = findChildIndex();
			ByteCodec.writeLong(newChildPage, ((BaseIndexNode) parent).data, ((DbfIndexNode) parent).transform(childIndex) - header.length, 4);
			ByteCodec.writeLong(pageNo, newRootKey, 0, 4);
			((DbfIndexNode) parent).insertChildEntry(childIndex, newRootKey);
		}
	}

	/**
	 * Inserts a complete entry, child pointer included, at slot index of an inner page, or splits
	 * the page once it holds keysPerPage keys. A child's split calls it on the parent with the
	 * slot that pointed to that child.
	 */
	private void insertChildEntry(int index, byte[] keyData) throws SQLException {
		int keySize = ((NtxIndex) file).keySize;
		if (((NtxIndex) file).keysPerPage > count) {
			ArrayUtils.copy(data, transform(count) - header.length, data, transform(count + 1) - header.length, 4);
			for (int i = count - 1; i >= index; i--) {
				ArrayUtils.copy(data, transform(i) - header.length, data, transform(i + 1) - header.length, keySize);
			}
			ArrayUtils.copyInto(keyData, data, transform(index) - header.length);
			setCount(count + 1);
			dirty = true;
			save();
		} else {
			splitAndInsertChild(index, keyData);
		}
	}

	/**
	 * Same split as splitAndInsert for an inner page, except that the entries carry child pointers
	 * and the trailing pointer at slot keysPerPage moves to slot h of the new page.
	 */
	private void splitAndInsertChild(int index, byte[] keyData) throws SQLException {
		DbfFile file = this.file;
		int keySize = ((NtxIndex) file).keySize;
		int keysPerPage = ((NtxIndex) file).keysPerPage;
		byte buffer[] = new byte[PAGE_SIZE];
		writeChildPointers(buffer, keysPerPage, keySize);
		byte newRootKey[];
		if (index <= keysPerPage / 2) {
			for (int i = 0; i < keysPerPage / 2; i++) {
				ArrayUtils.copy(data, transform(keysPerPage / 2 + i) - header.length, buffer, entryOffset(buffer, i), keySize);
			}
			ArrayUtils.copy(data, transform(keysPerPage) - header.length, buffer, entryOffset(buffer, keysPerPage / 2), 4);
			if (index == keysPerPage / 2) {
				// When the new entry is the separator, its child pointer becomes this page's
				// trailing pointer at slot h while its record and key go up.
				ArrayUtils.copy(keyData, 0, data, transform(keysPerPage / 2) - header.length, 4);
				newRootKey = keyData;
				setCount(keysPerPage / 2);
				dirty = true;
				save();
			} else {
				int offset = transform(keysPerPage / 2 - 1);
				newRootKey = ArrayUtils.subArray(data, offset - header.length, keySize);
				// As in splitAndInsert, count is set directly; insertChildEntry shifts entry h-1's
				// pointer up to stay here as the trailing pointer.
				count = keysPerPage / 2 - 1;
				insertChildEntry(index, keyData);
			}
		} else {
			// Entry h goes up; its pointer stays in slot h, which becomes the trailing pointer
			// after setCount.
			int offset = transform(keysPerPage / 2);
			newRootKey = ArrayUtils.subArray(data, offset - header.length, keySize);
			int si = index - (keysPerPage / 2 + 1);
			if (si > 0) {
				for (int i = 0; i < si; i++) {
					ArrayUtils.copy(data, transform(keysPerPage / 2 + 1 + i) - header.length, buffer, entryOffset(buffer, i), keySize);
				}
			}
			// The new entry keeps its child pointer, unlike a new leaf entry, whose pointer is
			// zeroed.
			ArrayUtils.copyInto(keyData, buffer, entryOffset(buffer, si), keySize);
			for (int i = 0; i < keysPerPage / 2 - 1 - si; i++) {
				ArrayUtils.copy(data, transform(keysPerPage / 2 + 1 + si + i) - header.length, buffer, entryOffset(buffer, si + 1 + i), keySize);
			}
			ArrayUtils.copy(data, transform(keysPerPage) - header.length, buffer, entryOffset(buffer, keysPerPage / 2), 4);
			setCount(keysPerPage / 2);
			dirty = true;
			save();
		}
		writeCount(buffer, keysPerPage / 2);
		long newChildPage = file.allocatePage();
		file.pageStore().writePage(newChildPage, buffer);
		if (parent == null) {
			long newRootPage = file.allocatePage();
			file.pageStore().writeNode(newRootPage, header, data);
			ByteCodec.writeLong(newRootPage, newRootKey, 0, 4);
			int offset = transform(0);
			ArrayUtils.copyInto(newRootKey, data, offset - header.length, keySize);
			setCount(1);
			offset = transform(count);
			ByteCodec.writeLong(newChildPage, data, offset - header.length, 4);
			dirty = true;
			save();
		} else {
			// offset holds the child index here, used as in splitAndInsert.
			int offset = findChildIndex();
			ByteCodec.writeLong(newChildPage, ((BaseIndexNode) parent).data, ((DbfIndexNode) parent).transform(offset) - header.length, 4);
			ByteCodec.writeLong(pageNo, newRootKey, 0, 4);
			((DbfIndexNode) parent).insertChildEntry(offset, newRootKey);
		}
	}

	/** BaseIndexNode's name of insertKey. */
	protected boolean insert(byte[] key, long recordNo) throws SQLException {
		return insertKey(key, recordNo);
	}

	/** BaseIndexNode's name of removeEntry. */
	protected boolean setBit(byte[] key, long recordNo) throws SQLException {
		return removeEntry(key, recordNo);
	}

	/** BaseIndexNode's name of visitRows. */
	public void collectMatches(ScanCallback callback, byte[][] keys, int op, Object value, int size) throws SQLException {
		// The callback goes where a LongHandler is expected, so matching record numbers reach it
		// through accept.
		visitRows(callback, keys, op, value, size);
	}
}
