/*
 * Reads and edits one node of a disk B-tree index and reaches the rest of the tree by recursing
 * into child nodes. Two node layouts are handled side by side: when the index's fileVersion is 82
 * a node keeps separate regions of child pointers, record numbers and keys, with child pointers
 * scaled by 1024; otherwise entries are interleaved records whose pointers most methods scale by
 * 512. A node's bytes are loaded into pendingKey and pendingData, edited in place, marked dirty
 * and written back through flushPending. Every descent goes through openChild, which reuses nodes
 * cached by the index and gives each child its pointer position in slot2, so findInParent can find
 * it again when an emptied node is removed. Searches, in-order listing, inserts with splitting,
 * deletes that release emptied nodes, and bottom-up bulk building all share these layouts.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.loader.EntrySource;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.sql.CallEntry;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;
import com.dorlafen.storage.BlockWriteBuffer;

import java.sql.SQLException;

class IndexNode
	extends DbfKeyedBase
{
    /**
     * Byte position in the parent's pendingData of the pointer that leads to this node;
     * findInParent tries it first and rescans when it no longer matches, and for non-82 files
     * loadNode replaces it with a value read from the node header.
     */
    private int slot2;
    

    /**
     * Returns the byte position in the parent's pendingData whose child pointer times itemSize
     * equals this node's nodeOffset, as needed when an emptied node is removed from its parent; a
     * root node or a parent with no matching pointer gives SQLException with code 143360.
     */
    private	final int findInParent()
		throws SQLException
    {
		if( parent == null )
		    throw SQLState.SQLException(
                "Please reindex index expression "+ index.expression +
			": Failed to find his parent node for a child index node at:" + nodeOffset,
			143360 );

		DbfKeyedBase	parent0 = (DbfKeyedBase)parent;
		int				i;
		
		// The cached slot2 is accepted only when it is below the parent's count and its pointer
		// still names this node; otherwise pointers are compared byte-wise with
		// nodeOffset/itemSize in little-endian form, e.g. with itemSize 1024 a node at 8192 is
		// looked for as the bytes of 8.
		if( (( DbfIndex)index).fileVersion == 82 )
		{
			if( slot2 < parent0.slot &&
				nodeOffset == ByteCodec.readInt(
								parent0.pendingData,
								slot2, parent0.headerSize
							)*(( DbfIndex)index).itemSize
			)
			{
				return slot2;
			}
			byte[]	bookOffset = ByteCodec.intToBytesLE(
									(int)nodeOffset/(( DbfIndex)index).itemSize
								);

			// Scans all parent pointers from offset 0, the last child's too. The scan also
			// overwrites the cached slot2, so a later call starts from the position found.
			slot2 = 0;
			for( i = 0; i <= parent0.slot; i++ )
			{
				if( ArrayUtils.compare(
						parent0.pendingData,
						slot2, parent0.headerSize,
						bookOffset
					) == 0
				)
				{
					return slot2;
				}
				slot2 += parent0.headerSize;
			}
		}
		else
		{
			if( slot2 < parent0.slot &&
				nodeOffset == ByteCodec.readInt(
								parent0.pendingData,
								slot2, parent0.headerSize
							)*(( DbfIndex)index).itemSize
			)
			{
				return slot2;
			}
			byte[]	bookOffset = ByteCodec.intToBytesLE(
									(int)nodeOffset/(( DbfIndex)index).itemSize
								);

			slot2 = 0;
			// Entries here are interleaved, so each step skips a pointer, a record number and a
			// key (headerSize*2 + keyLength bytes), and only the slot entry pointers are checked,
			// with no trailing child.
			for( i = 0; i < parent0.slot; i++ )
			{
				if( ArrayUtils.compare(
						parent0.pendingData,
						slot2, parent0.headerSize,
						bookOffset
					) == 0
				)
				{
					return slot2;
				}
				slot2 += parent0.headerSize*2 + index.keyLength;
			}
		}

		throw SQLState.SQLException(
            "Please reindex index expression "+
			index.expression +
			": Failed to find a child node at:" +
			nodeOffset +
			" in his parent node.",
			143360 );
    }

    /**
     * Opens the root node: the base constructor gets only the index, and loadNode reads the node's
     * bytes at once.
     */
    protected IndexNode(DbfIndex	indexFile )
	throws SQLException
    {
	super( indexFile );        
        loadNode();
    }
   
    /**
     * Returns the index's cached child at offset when there is one, so repeated descents share one
     * object and its slot2; otherwise the child is read from disk and registered in the cache.
     */
    private static IndexNode openChild(
		IndexNode	node, int offset, int slot
	)
		throws SQLException
    {
		IndexNode child = (IndexNode)node.index.findChild( node, offset );
		if( child == null ) {
			child = new IndexNode( node, offset, slot );
			node.index.cacheNode( child );
		}
		return child;
    }
    
    /**
     * slot is the byte position of the pointer in the parent; it is stored in slot2 before
     * loadNode runs.
     */
    private IndexNode(
		IndexNode	parent, int offset, int slot
	)
		throws SQLException
    {
	super( parent, offset );
	slot2     = slot;        
        loadNode();
    }
    
    /**
     * Buffers are sized per layout (4 and 1020 bytes for version 82, 12 and 500 otherwise) and
     * filled by readNode from nodeOffset; the first four bytes of pendingKey give the entry count
     * slot.
     */
    protected void loadNode()
	throws SQLException
    {
		if( (( DbfIndex)index).fileVersion == 82 ) {
			pendingKey  = new byte[ 4 ];
			pendingData = new byte[ 255*4 ];
		}
		else {
			pendingKey  = new byte[ 12 ];
			pendingData = new byte[ 500 ];
		}
		((AbstractDbfIndex)index).getCurrentFile().readNode(
			nodeOffset, pendingKey, pendingData
		);
		slot = ByteCodec.readInt( pendingKey, 0, 4 );
		if( (( DbfIndex)index).fileVersion != 82 ) {
			slot2  = ByteCodec.readInt( pendingKey, 0, 2 )*4;
		}
    }
    
    /**
     * Appends this subtree's record numbers to out in key order: each entry's left child is listed
     * before its own record number, and in version 82 the trailing child pointer is followed after
     * the loop. Zero child pointers and record numbers of zero or less add nothing.
     */
    protected final void writeKey(	IntList	out )
		throws SQLException
    {
		int		position = 0;
		int		childOffset;
		int		i, recNo;

		if( (( DbfIndex)index).fileVersion == 82 ) {
			for( i = 0; i < slot; i++ ) {
			
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
				if( childOffset != 0 ) {
					openChild(
						this,
						childOffset,
						position
					).writeKey( out );
				}
				// Version 82 keeps record numbers in a second region, keyCount*headerSize + 4
				// bytes after the matching child pointer.
				recNo = ByteCodec.readInt(
					pendingData,
					position + ((DbfIndex)index).keyCount*headerSize + 4,
					headerSize
				);
				if( recNo > 0 ) {
					out.add( recNo );
				}
				position += headerSize;
			}
			childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
			if( childOffset != 0 ) {
				openChild(
					this,
					childOffset,
					position
				).writeKey( out );
			}
		}
		else {
			for( i = 0; i < slot; i++ ) {
			
				// Interleaved layout: the record number sits headerSize bytes after the child
				// pointer, and the step past it adds headerSize + lastRecord.
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*512;
				if( childOffset != 0 ) {
					openChild(
						this,
						childOffset,
						position
					).writeKey( out );
				}
				position += headerSize;
				recNo = ByteCodec.readInt(
										pendingData,
										position, headerSize
										);
		        if( recNo > 0 ) {
					out.add( recNo );
				}
				position += headerSize + ((DbfIndex)index).lastRecord;
			}
		}
    }
    
    /**
     * Collects the record numbers whose keys satisfy compareKey against values and sqlValue under
     * compareSign, descending only into the children that compareKey's flags allow.
     */
    protected void readRecord(
		EntryCollector	collector,
		byte[][] values, int countIndex,
		Object sqlValue, int compareSign
	)
	throws SQLException
    {
	int				position = 0;
	AbstractDbfIndex	indexFile = (AbstractDbfIndex)index;
	int				childOffset;
	int				i, recNo, cmpRet;

	// cmpRet flags: 4 = skip child, 2 = done, 1 = matched
	if( (( DbfIndex)indexFile).fileVersion == 82 ) {
	    for( i = 0; i < slot; i++ ) {
		    // Keys sit in the third region, starting keyCount*headerSize*2 + 4 bytes into the node
		    // and keyLength apart; with keyCount 100, headerSize 4 and keyLength 10 the key of
		    // entry 3 starts at 804 + 30 = 834.
		    cmpRet = compareKey(
					indexFile, pendingData,
					((DbfIndex)indexFile).keyCount*headerSize*2 +
						4 + i*((DbfIndex)indexFile).keyLength,
					compareSign,
					values, countIndex, sqlValue, true
				);
			if( (cmpRet & 4) == 0 ) {
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
				if( childOffset != 0 ) {
					openChild( this, childOffset, position
					).readRecord(
						collector,
						values, countIndex,
						sqlValue, compareSign
					);
					// Bit 2 is checked right after the child, so no later entry of this node is
					// read once the walk has passed the range.
					if( (cmpRet & 2) != 0 ) {
						break;
					}
				}
			}
			if( (cmpRet & 2) != 0 ) {
				break;
			}
			if( (cmpRet & 1) != 0 ) {
				recNo = ByteCodec.readInt(
							pendingData,
							position + ((DbfIndex)indexFile).keyCount*headerSize + 4,
							headerSize
						);
				if( recNo > 0 ) {
					collector.add( recNo );
				}
			}
			position += headerSize;
	    }
	    // After the loop the pointer at the current position is followed; when the loop ran
	    // through all slot entries that is the trailing child pointer.
	    childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
	    if( childOffset != 0 ) {
		openChild(
		    this,
		    childOffset,
		    position
		).readRecord( collector, values, countIndex, sqlValue, compareSign );
	    }
	}
	else {
	    // In this layout each entry is headerSize*2 + keyLength bytes and there is no trailing
	    // child pointer.
	    for( i = 0; i < slot; i++ ) {
			cmpRet = compareKey(
						indexFile, pendingData,
						position + headerSize*2,
						compareSign,
						values, countIndex, sqlValue, true
						);
				if( (cmpRet & 4) == 0 ) {
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*512;
				if( childOffset != 0 ) {
					openChild( this, childOffset, position
					).readRecord( collector, values, countIndex, sqlValue, compareSign );
					if( (cmpRet & 2) != 0 ) {
						break;
					}
				}
			}
			// position moves past the child pointer before the break check, so the record number
			// below is read at the new position.
			position += headerSize;
			if( (cmpRet & 2) != 0 ) {
				break;
			}
			if( (cmpRet & 1) != 0 ) {
				recNo = ByteCodec.readInt(
							pendingData,
							position,
							headerSize
						);
				if( recNo > 0 ) {
					collector.add( recNo );
				}
			}
			position += headerSize + indexFile.keyLength;
	    }
	}
    }
	
    /**
     * Works like readRecord but takes its match flags from scanKeys with the encoded values and
     * cursor; the same bits steer the walk and the same record fields are collected.
     */
    protected void readRecordInfo(
		EntryCollector	collector,
		EncodedValues values, Cursor cursor
	)
	throws SQLException
    {
	int				position = 0;
	AbstractDbfIndex	indexFile = (AbstractDbfIndex)index;
	int				childOffset;
	int				i, recNo, cmpRet;

	if( (( DbfIndex)indexFile).fileVersion == 82 ) {
	    for( i = 0; i < slot; i++ ) {
		    cmpRet = scanKeys(
					indexFile,
					pendingData,
					((DbfIndex)indexFile).keyCount*headerSize*2+4 + i*((DbfIndex)indexFile).keyLength,
					values, cursor, true
					);
			if( (cmpRet & 4) == 0 ) {
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
				if( childOffset != 0 ) {
					openChild( this, childOffset, position
					).readRecordInfo( collector, values, cursor );
					if( (cmpRet & 2) != 0 ) {
						break;
					}
				 }
			}
			if( (cmpRet & 2) != 0 ) {
				break;
			}
			if( (cmpRet & 1) != 0 ) {
				recNo = ByteCodec.readInt(
							pendingData,
							position + ((DbfIndex)indexFile).keyCount*headerSize + 4,
							headerSize
						);
				if( recNo > 0 ) {
					collector.add( recNo );
				}
			}
			position += headerSize;
	    }
	    childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
	    if( childOffset != 0 ) {
				openChild(
					this,
					childOffset,
					position
				).readRecordInfo( collector, values, cursor );
	    }
	}
	else {
	    for( i = 0; i < slot; i++ ) {
		    cmpRet = scanKeys(
					indexFile,
					pendingData,
					position + headerSize*2,
					values, cursor, true
					);
			if( (cmpRet & 4) == 0 ) {
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*512;
				if( childOffset != 0 ) {
					openChild( this, childOffset, position
					).readRecordInfo( collector, values, cursor );
					if( (cmpRet & 2) != 0 ) {
						break;
					}
				}
			}
			position += headerSize;
			if( (cmpRet & 2) != 0 ) {
				break;
			}
			if( (cmpRet & 1) != 0 ) {
				recNo = ByteCodec.readInt(
							pendingData,
							position,
							headerSize
						);
				if( recNo > 0 ) {
					collector.add( recNo );
				}
			}
			position += headerSize + indexFile.keyLength;
	    }
	}
    }

    /**
     * Returns the record number of the first entry in key order whose key compares equal to
     * findKey, or 0 when none is found. An entry whose key compares at or above findKey has its
     * left child searched first, so an equal key lower in the tree wins; in version 82 a positive
     * result from the child or the entry ends the search.
     */
    protected int findFirstRecord( byte[]	findKey )
		throws SQLException
    {
		int		position = 0;
		int		childOffset;
		int		i, recNo, cmpRet;

		if( (( DbfIndex)index).fileVersion == 82 ) {
			for( i = 0; i < slot; i++ ) {
				cmpRet = index.compareKeyAt(
					pendingData,
					((DbfIndex)index).keyCount*headerSize*2 + 4 + i*index.keyLength,
					index.keyLength,
					findKey
				);
				if( cmpRet >= 0 ) {
					childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
					if( childOffset != 0 ) {
						recNo = openChild(	this, childOffset,	position
						).findFirstRecord( findKey );
						if( recNo > 0 ) {
							return recNo;
						}
						// A child with no hit under a greater key means nothing equal remains in
						// this node, so the scan stops.
						if( cmpRet > 0 ) {
							break;
						}
					}
				}
				if( cmpRet > 0 ) {
					break;
				}
				if( cmpRet == 0 ) {
					recNo = ByteCodec.readInt(
						pendingData,
						position + ((DbfIndex)index).keyCount*headerSize + 4,
						headerSize
					);
					if( recNo > 0 ) {
						return recNo;
					}
				}
				position += headerSize;
			}
			childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
			if( childOffset != 0 ) {
				recNo = openChild(
					this,
					childOffset,
					position
				).findFirstRecord( findKey );
				if( recNo > 0 ) {
					return recNo;
				}
			 }
			return 0;
		}
		else {
			for( i = 0; i < slot; i++ ) {
				// In this layout the child pointer is read at position + keyLength and scaled by
				// 512, and an equal key returns its record field as read.
				cmpRet = index.compareKeyAt(
					pendingData,
					position + headerSize*2,
					index.keyLength,
					findKey
				);
				if( cmpRet >= 0 ) {
					recNo = openChild(
						this,
						ByteCodec.readInt(
										pendingData,
										position + index.keyLength,
										headerSize
									)*512,
						position
					).findFirstRecord( findKey );
					if( recNo > 0 ) {
						return recNo;
					}
					if( cmpRet > 0 ) {
						break;
					}
				}
				position += headerSize;
				if( cmpRet > 0 ) {
					break;
				}
				if( cmpRet == 0 ) {
					return ByteCodec.readInt(
						pendingData,
						position,
						headerSize
					);
				}
				position += headerSize + index.keyLength;
			}
		}
		return 0;
    }

	/**
	 * When the node has room (keyCount greater than slot) the entry is inserted at byte position,
	 * slot grows by one and is stored in pendingKey, and the node is flushed. followCase picks the
	 * field that gets value: true stores it as the record number with a zero child pointer, false
	 * as the child pointer with a zero record number.
	 */
	private void insertEntry(
		int position, byte[] key, int value,
		boolean followCase
	)
		throws SQLException
	{
		int entrySize;
		int entryCount = (( DbfIndex)index).keyCount;
		if( entryCount > slot ) {
			if( (( DbfIndex)index).fileVersion == 82 ) {
				// Version 82: the pointer, record and key regions are each opened one place wide
				// at entry index position/4. With keyCount 100, keyLength 10 and position 8 the
				// new pointer goes at 8, its record number at 8 + 400 + 4 = 412 and its key at 800
				// + 4 + 2*10 = 824.
				ArrayShift.move(
					pendingData, position,
					position+4, slot*4 - position+4
				);
				ByteCodec.writeInt(
					followCase ? 0 : value,
					pendingData,
					position, headerSize
				);
				ArrayShift.move(
					pendingData, position + entryCount*4 + 4,
					position + entryCount*4 + 4 + 4,
					slot*4 - position
				);
				ByteCodec.writeInt(
					followCase ? value : 0,
					pendingData,
					position + entryCount*4 + 4,
					headerSize
				);
				ArrayShift.move(
					pendingData, entryCount*4*2 + 4 + (position/4)*index.keyLength,
					entryCount*4*2 + 4 + (position/4 + 1)*index.keyLength,
					(slot - position/4)*index.keyLength
				);
				ArrayUtils.copyInto(
					key, pendingData,
					entryCount*4*2 + 4 + (position/4)*index.keyLength,
					index.keyLength
				);
			}
			else {
				// Interleaved layout: entries of lastRecord bytes shift right by one, and the new
				// entry gets its pointer at position, record number at position + 4 and key at
				// position + 8.
				entrySize = (( DbfIndex)index).lastRecord;
				ArrayShift.move(
					pendingData, position,
					position + entrySize, slot*entrySize - position
				);
				ByteCodec.writeInt(
					followCase ? 0 : value,
					pendingData,
					position, headerSize
				);
				ByteCodec.writeInt(
					followCase ? value : 0,
					pendingData,
					position + 4, headerSize
				);
				ArrayUtils.copyInto(
					key, pendingData,
					position + 8, index.keyLength
				);
			}
			++slot;
			ByteCodec.writeInt( slot, pendingKey, 0, 4 );
			keyDirty = dataDirty = true;
			flushPending();
		}
		else {
			// node is full: split it, then retry the insert from the parent
			splitNode( position );

			(parent == null ? (IndexNode)this : (IndexNode)parent
			).insertRecord( key, value, followCase );
		}
	}

    /**
     * Moves the entries from midCount on into a new node at a freshly allocated offset and keeps
     * the first midCount here. computeSplit gets the entry index of the insert position
     * (position/4 for version 82, position/lastRecord otherwise) and the current count.
     */
    private void splitNode(int position)
	throws SQLException
    {
		AbstractDbfIndex index = ( ( AbstractDbfIndex )this.index );
		int		keyCount = ( ( DbfIndex )index ).keyCount;
		int		midCount, secondCount;
		int		keyStartPos;
		int		lastRecord;
		int		childOffset; 
		int		nextOffset;
		byte[] secondData;

		if( ( ( DbfIndex )index ).fileVersion == 82 ) {
			midCount = BTreeNodeBase.computeSplit( position/4, slot );
		}
		else {
			midCount = BTreeNodeBase.computeSplit( 
				position/( ( DbfIndex )index ).lastRecord, slot
			);
		}
		secondCount = slot - midCount;
		
		secondData = new byte[ pendingData.length ];
		// Version 82: the second half's child pointers including the trailing one (secondCount*4 +
		// 4 bytes), its record numbers and its keys are each copied to the start of their region
		// in secondData, then cleared here.
		if( ( ( DbfIndex )index ).fileVersion == 82 ) {
			position = midCount*4;
			keyStartPos = keyCount*4*2+4 + midCount*index.keyLength;
			//copy pointers and recNo and key bytes
			ArrayUtils.copy( pendingData, position, secondData, 0, secondCount*4 + 4 );
			ArrayUtils.clear( pendingData, position, secondCount*4 + 4 );
			position+= keyCount*4;
			ArrayUtils.copy( pendingData, position + 4, secondData, keyCount*4 + 4, secondCount*4 );
			ArrayUtils.clear( pendingData, position + 4, secondCount*4 );
			ArrayUtils.copy( pendingData, keyStartPos, secondData, keyCount*4*2+4, secondCount*index.keyLength );
			ArrayUtils.clear( pendingData, keyStartPos, secondCount*index.keyLength );
		}
		else {
			lastRecord = ( ( DbfIndex )index ).lastRecord;
			position = midCount*lastRecord;
			ArrayUtils.copy( pendingData, position, secondData, 0, secondCount*lastRecord );
			ArrayUtils.clear( pendingData, position, secondCount*lastRecord );
		}

		//allocate a new Node for secondData at the 2nd half.
        nextOffset = index.nextPosition();
		// A root keeps its offset and draws one more block from the index; a non-root reserves its
		// own nodeOffset through reserveBlock.
		if( parent == null ) {
			childOffset = index.nextPosition();
		}
		else {
			childOffset = (int)nodeOffset;
			index.reserveBlock( nodeOffset );
		}
		// pendingKey holds secondCount while writeNode stores the new node, so that node gets its
		// own count; slot is set to midCount only afterwards, and swapping these steps would store
		// the wrong count.
		ByteCodec.writeInt( secondCount, pendingKey, 0, 4 );
		if( ( ( DbfIndex )index ).fileVersion != 82 ) {
			ByteCodec.writeInt( childOffset/1024, pendingData, 4, 4 );
			ByteCodec.writeInt( midCount, pendingData, 8, 2 );
		}
		index.getCurrentFile().writeNode(
			nextOffset,
			pendingKey,
			secondData
		);
		slot = midCount;
		ByteCodec.writeInt( slot, pendingKey, 0, 4 );
		// For version 82 the first half's trailing child pointer, at midCount*4, is set to
		// nextOffset/1024, making the new node a child of this one.
		if( ( ( DbfIndex )index ).fileVersion == 82 ) {
			ByteCodec.writeInt(
				nextOffset/1024,
				pendingData,
				midCount*4,
				4
			);
		}
		keyDirty = dataDirty = true;
		flushPending();
    }
    
    /**
     * Fills the tree from source with this node's offset as the root, then calls advance(false) on
     * the index.
     */
    protected void bulkLoad(
		EntrySource source
	)
	throws SQLException
    {
		bulkLoadNode( this, source );
		((AbstractDbfIndex)index).advance( false );
    }
    
	/**
	 * Builds the tree bottom-up from reader's entries in the order they are read. Leaves are
	 * filled to capacity; the entry that finds a leaf full is not stored there but passed up,
	 * pointing at that leaf, into a BlockWriteBuffer holding the next level. Levels are packed the
	 * same way until one fits in the root at indexNode.nodeOffset. With capacity 3 and 10 entries,
	 * leaves hold 0-2, 4-6 and 8-9; entries 3 and 7 plus a zero-record pointer to the last leaf
	 * form the next level, written as the root.
	 */
	private static final void bulkLoadNode(
		IndexNode	indexNode,
		EntrySource	reader
    )
		throws SQLException
    {
		DbfIndex	index = ( DbfIndex)indexNode.index;
		int			i, j, k, m, n, inode1, inode2, childOffset;

		//entry: child pointer (4), record number (4), key bytes
		byte[]			inodePointer = new byte[ 8 + index.keyLength ];
		BlockWriteBuffer	buffer = new BlockWriteBuffer(
											inodePointer.length,
											reader.getBlockCount(), 500
										);
		int				keyCount = 0;
		// Named itemSize but set to index.keyCount and used as the node capacity; offsets are
		// divided by index.itemSize instead.
		int				itemSize = index.keyCount;
		byte[]			inode1data = new byte[index.itemSize];

		for( i = 0; i < reader.getEntryCount(); i++ ) {
			reader.readEntry( i, inodePointer );
			if( itemSize > keyCount ) {
				// Version 82 spreads an entry over three regions after the 4-byte count: pointer
				// at 4 + k*4, record number at 4 + cap*4 + 4 + k*4, key at 4 + cap*8 + 4 +
				// k*keyLength; other versions store the whole entry at 12 + k*length.
				if( index.fileVersion == 82 ) {
					ArrayUtils.copy(
						inodePointer, 0,
						inode1data, 4 + keyCount*4, 4
					);
					ArrayUtils.copy(
						inodePointer, 4,
						inode1data, 4 + itemSize*4 + 4 + keyCount*4, 4
					);
					ArrayUtils.copy(
						inodePointer, 8,
						inode1data, 4 + itemSize*2*4 + 4 + keyCount*index.keyLength, index.keyLength
					);
				}
				else {
					ArrayUtils.copy(
						inodePointer, 0,
						inode1data, 3*4 + keyCount*inodePointer.length, inodePointer.length
					);
				}
			    ++keyCount;
			}
			else {
				//node is full: write it and pass this entry up with a pointer to it
                inode1 = index.nextPosition();
		        ByteCodec.writeInt( keyCount, inode1data, 0, 4 );
		        index.getCurrentFile().writeBlock(
		        									inode1,
		        									inode1data
		        								);
			    ArrayUtils.clear( inode1data );
                // The current entry's pointer field is replaced by the block index of the leaf
                // just written, so the entry goes up with its own record number and key.
                ByteCodec.writeInt(
					inode1/index.itemSize,
					inodePointer, 0, 4
				);
                buffer.write( inodePointer );
				keyCount = 0;
			}
		}
		if( buffer.getBlockCount() == 0 ) {
			//only one node needed: it is written as this root node
			inode1 = (int)indexNode.nodeOffset;
		    ByteCodec.writeInt( keyCount, inode1data, 0, 4 );
	        index.getCurrentFile().writeBlock(
	        								inode1,
	        								inode1data
	        							);
	    }
	    else {
            // The last, partly filled leaf is closed off with a pointer entry whose record number
            // is 0, so it adds no record when upper levels are read.
            inode1 = index.nextPosition();
	        ByteCodec.writeInt( keyCount, inode1data, 0, 4 );
	        index.getCurrentFile().writeBlock(
	        								inode1,
	        								inode1data
	        							);
		    ArrayUtils.clear( inode1data );
            ByteCodec.writeInt(
				inode1/index.itemSize,
				inodePointer, 0, 4
			);
            ByteCodec.writeInt( 0, inodePointer, 4, 4 );
			buffer.write( inodePointer );

			//build upper levels until the last level fits into the root node
			for( i = 0; ( j = buffer.getBlockCount()) > i; i = j ) {
				// Each pass reads buffer blocks i to j-1, the level built by the previous pass;
				// blocks written during the pass form the next level.
				k = 0;
				ArrayUtils.clear( inode1data, 3*4, 500 );
				for( m = i; m < j; m++ ) {
					buffer.readBlock( m, inodePointer );
					if( itemSize > k ) {
						ArrayUtils.copy(
							inodePointer, 0,
							inode1data, 3*4 + k*inodePointer.length, inodePointer.length
						);
		   		    	++k;
					}
					else {
	                	// A full node is written, and for version 82 each child it points to gets
	                	// its parent pointer and child index written; then a zero-record pointer
	                	// to the node goes into the next level.
	                	inode2 = index.nextPosition();
				        ByteCodec.writeInt( k, inode1data, 0, 4 );
				        index.getCurrentFile().writeBlock(
				        								inode2,
				        								inode1data
				        							);
				        if( index.fileVersion == 82 ) {
							for( n = 0; n < k; n++ ) {
								childOffset = ByteCodec.readInt( inode1data, 4 + n*4, 4 )*index.itemSize;
								index.getCurrentFile().setParentPointer( inode2 + 4, childOffset/index.itemSize );
								index.getCurrentFile().writeChildIndex( inode2 + 8, n, 2 );
							}
						}
			        	ArrayUtils.clear( inode1data );
                		ByteCodec.writeInt(
							inode2/index.itemSize,
							inodePointer, 0, 4
						);
                		ByteCodec.writeInt( 0, inodePointer, 4, 4 );
						buffer.write( inodePointer );
						k = 0;
						//read the same entry again into the next node
						m--;
					}
				}
				// If the pass added no blocks, its last node is the top level and goes to the
				// root's own offset; otherwise it is written elsewhere and one more pass follows.
				if( j == buffer.getBlockCount() ) {
					inode1 = (int)indexNode.nodeOffset;
				}
				else {
					inode1 = index.nextPosition();
					ByteCodec.writeInt(
						inode1/index.itemSize,
						inodePointer, 0, 4
					);
					ByteCodec.writeInt( 0, inodePointer, 4, 4 );
					buffer.write( inodePointer );
				}
				ByteCodec.writeInt( k, inode1data, 0, 4 );
		        index.getCurrentFile().writeBlock(
		        								inode1, inode1data
		        							);
				if( index.fileVersion == 82 ) {
					for( n = 0; n < k; n++ ) {
						childOffset = ByteCodec.readInt( inode1data, 4 + n*4, 4 )*index.itemSize;
						index.getCurrentFile().setParentPointer( inode1 + 4, childOffset/index.itemSize );
						index.getCurrentFile().writeChildIndex( inode1 + 8, n, 2 );
					}
				}
        		ArrayUtils.clear( inode1data );
			}
		}
		buffer.close();
	}
    
    /**
     * Inserts aData for recordId as a record entry, returning insertRecord's result with
     * followCase true.
     */
    protected boolean matchesCase(
			byte[] aData, int recordId
	)
		throws SQLException
    {
		return insertRecord( aData, recordId, true );
    }
    
    /**
     * Adds key with value under this node. The scan stops at the first entry that matchFlags
     * accepts under findMode (1033 for unique indexes, 1031 otherwise); if none does, the trailing
     * child is tried first. An equal key whose target field is still 0 just takes value; otherwise
     * a unique index refuses the duplicate, and any other case inserts a new entry where the scan
     * stopped. False is returned only when this node refuses a duplicate under duplicateAction 2.
     */
    protected boolean insertRecord(
			byte[] key, int value,
			boolean followCase
	)
		throws SQLException
    {
		int	findMode = index.isUnique() ? 1033 : 1031;
		int	position, i, cmpRet = -1, recNo;

		if( (( DbfIndex)index).fileVersion == 82 ) {
			position = 0;
		}
		else {
			// Non-82 keys are compared at position itself, starting 12 bytes in and stepping 8 +
			// keyLength; version 82 steps 4 bytes through the pointer region and reaches the key
			// region via position/4.
			position = 12;
		}
		for( i = 0; i < slot; i++ ) {
			if( (( DbfIndex)index).fileVersion == 82 ) {
				cmpRet = index.compareKeyAt(
					pendingData,
					(position/4)*index.keyLength + ((DbfIndex)index).keyCount*2*4+4,
					index.keyLength,
					key
				);
			}
			else {
				cmpRet = index.compareKeyAt(
					pendingData, position, index.keyLength, key
				);
			}
			if( (CallEntry.matchFlags( cmpRet, findMode ) & 1) != 0 ) {
				break;
			}
			if( (( DbfIndex)index).fileVersion == 82 ) {
				position+= 4;
			}
			else {
				position+= 8 + index.keyLength;
			}
		}
		if( i == slot ) { //not matched: try the last child
		    int	childOffset = ByteCodec.readInt(
								pendingData, position, headerSize
							)*1024;
			if( childOffset != 0 ) {
				if( openChild(
					this, childOffset, position
				).insertRecord( key, value, followCase )
				) {
					return true;
				}
			}
		}		
		// cmpRet stays -1 when the node has no entries, so an empty node goes straight to
		// insertEntry.
		if( cmpRet == 0 ) {
	    	if( followCase ) {
				if( (( DbfIndex)index).fileVersion == 82 ) {
					if( ByteCodec.readInt(
							pendingData,
							position + ((DbfIndex)index).keyCount*4 + 4,
							4
						) == 0
					) {
						ByteCodec.writeInt(
							value,
							pendingData,
							position + ((DbfIndex)index).keyCount*4 + 4,
							4
						);
						dataDirty = true;
						flushPending();
						return true;
					}
				}
				else if( ByteCodec.readInt( pendingData, position + 4, 4 ) == 0 ) {
					ByteCodec.writeInt( value, pendingData, position + 4, 4 );
					dataDirty = true;
					flushPending();
					return true;
                }
	    	}
	    	else {
				if( (( DbfIndex)index).fileVersion == 82 ) {
					recNo = ByteCodec.readInt( pendingData, position, 4 );
					if( recNo == 0 ) {
						ByteCodec.writeInt(
							value,
							pendingData,
							position, 4
						);
						dataDirty = true;
						flushPending();
						return true;
					}
				}
				else {
					recNo = ByteCodec.readInt( pendingData, position, 4 );
					if( recNo == 0 ) {
						ByteCodec.writeInt(
							value,
							pendingData,
							position, 4
						);
						dataDirty = true;
						flushPending();
						return true;
					}
				}
			}
	    }
	    // Integer.MAX_VALUE and Integer.MIN_VALUE from compareKeyAt count as duplicates here, as 0
	    // does.
	    if( (cmpRet == 0 ||
					cmpRet == Integer.MAX_VALUE ||
					cmpRet == Integer.MIN_VALUE)
				&& index.isUnique()
		) {
			if( index.duplicateAction == 2 ) {
				return false;
			}
	    	throw SQLState.SQLException(
	    		"Failed to insert a duplicate key of Record " + value,
	    		143360
			);
		}
		insertEntry( position, key, value, followCase );
		return true;
	}
    
	/**
	 * isCaseKey is true when the entry's record number goes, false when its child pointer goes (an
	 * emptied child). While the entry's other field is still in use, only the one that goes is
	 * cleared. Otherwise the entry is removed and slot decremented.
	 */
	private void deleteEntry( int position, boolean isCaseKey ) throws SQLException
	{
		int entrySize, recNo;
		if( isCaseKey ) {
			if( (( DbfIndex)index).fileVersion == 82 ) {
				if( ByteCodec.readInt( pendingData, position, 4 ) != 0 ) {
					ByteCodec.writeInt( 0, pendingData, position + ((DbfIndex)index).keyCount*4 + 4, 4 );
					dataDirty = true;
					flushPending();
					return;
				}
		    }
		    else {
		    	recNo = ByteCodec.readInt( pendingData, position, 4 );
		    	if( recNo != 0 ) {
		    		ByteCodec.writeInt( 0, pendingData, position + 4, 4 );
					dataDirty = true;
					flushPending();
					return;
		    	}
		    }
	    }
	    else if( (( DbfIndex)index).fileVersion == 82 ) {
			// the last child pointer (at slot*4) has no entry of its own to remove
			if( position == slot*4 || ByteCodec.readInt(
				pendingData,
				position + ((DbfIndex)index).keyCount*4 + 4,
				4
			) != 0 ) {
				ByteCodec.writeInt(
					0,
					pendingData,
					position,
					4
				);
				dataDirty = true;
				flushPending();
				return;
		    }
	    }
	    else if( ByteCodec.readInt( pendingData, position + 4, 4 ) != 0 ) {
	    	ByteCodec.writeInt( 0, pendingData, position, 4 );
	    	dataDirty = true;
	    	flushPending();
		    return;
		}
		if( (( DbfIndex)index).fileVersion == 82 ) {
			// Compaction for version 82 shifts each region left by one place. With keyCount 100,
			// keyLength 10, slot 5 and position 8: 12 pointer bytes from 12 move to 8 (trailing
			// pointer included), 8 record bytes from 416 move to 412, and two keys move down by 10
			// bytes.
			ArrayShift.move( pendingData, position + 4, position, slot*4 - position );
			ArrayShift.move(
				pendingData,
				position + ((DbfIndex)index).keyCount*4 + 8,
				position + ((DbfIndex)index).keyCount*4 + 4,
				(slot - 1)*4 - position
			);
			ArrayShift.move(
				pendingData,
				((position/4)+1)*index.keyLength + ((DbfIndex)index).keyCount*4*2 + 4,
				(position/4)*index.keyLength + ((DbfIndex)index).keyCount*4*2 + 4,
                ((slot - 1)*4 - position)/4*index.keyLength
			);
		}
		else
		{
			// lastRecord is the entry size here; the entries after position shift left by one
			// entry.
			entrySize = ((DbfIndex)index).lastRecord;
			ArrayShift.move(
				pendingData,
				position + entrySize, position,
				(slot - 1)*entrySize - position
			);
		}
		// slot is lowered and stored before the empty check, so the check below sees the new
		// count.
		--slot;
		ByteCodec.writeInt( slot, pendingKey, 0, 4 );
		// An emptied non-root node is released and its entry is removed from the parent, which can
		// cascade upward; a version 82 node that still leads to a last child stays. findInParent
		// must run before releaseNode, since it needs this node's offset and parent.
		if( parent != null && slot == 0
				&& ( (( DbfIndex)index).fileVersion != 82 || ByteCodec.readInt( pendingData, 0, 4 ) == 0 ) ) {
			//node became empty: release it and remove its entry from the parent
			position = findInParent();
			( ( AbstractDbfIndex)index).setPosition( (int)nodeOffset );
			index.releaseNode( this );

			( ( IndexNode)parent).deleteEntry( position, false );
			((DbfKeyedBase)parent).flushPending();
		}
		keyDirty = dataDirty= true;
		flushPending();
    }
    
    /**
     * Removes the entry holding aData for recordId and reports whether one was found; the record
     * number is matched as its 4 little-endian bytes.
     */
    protected boolean matchesChar( byte[] aData, int recordId )
		throws SQLException
    {
		return findEntry( aData, ByteCodec.intToBytesLE( recordId ), recordId );
    }

    /**
     * Finds an entry whose key equals key and whose record field equals recKey byte for byte, and
     * deletes it with deleteEntry(position, true). An entry whose key is at or above key has its
     * left child tried first, and a greater key with no hit below it ends the search with false.
     */
    private boolean findEntry(
			byte[] key, byte[] recKey, int value
	)
		throws SQLException
    {
		int					position = 0;
		int					childOffset;
		int					i, cmpRet;
	   
	if( (( DbfIndex)index).fileVersion == 82 ) {
		for( i = 0; i < slot; i++ ) {
			cmpRet = index.compareEntryKey(
				pendingData,
				(position/4)*index.keyLength + ((DbfIndex)index).keyCount*2*4 + 4,
				key
			);
			if( cmpRet >= 0 ) {
				childOffset = ByteCodec.readInt( pendingData, position, headerSize )*((DbfIndex)index).itemSize;
				if( childOffset != 0 ) {
					if( openChild(
						this,
						childOffset,
						position
					).findEntry( key, recKey, value )
					) {
						return true;
					}
				  	else if( cmpRet > 0 ) {
						return false;
					}
				}
			}
			if( cmpRet > 0 ) {
				return false;
		    }
			if( cmpRet == 0 ) {
				if( ArrayUtils.compare( pendingData,
					position + ((DbfIndex)index).keyCount*4 + 4,			
					recKey ) == 0
				)
				{
					deleteEntry( position, true );
					return true;
				}
			}
	    	position+= 4;
		}
	    childOffset = ByteCodec.readInt( pendingData, position, headerSize )*1024;
	    if( childOffset != 0 ) {
			if( openChild(
				this,
				childOffset,
				position
			).findEntry( key, recKey, value )
			) {
		    	return true;
			}
	    }
	}
	else {
		// Interleaved entries are lastRecord bytes apart: the key is compared at position + 8 and
		// the record number at position + 4.
		int	keyLen = ((DbfIndex)index).lastRecord;
	        
	    for( i = 0; i < slot; i++ ) {
			cmpRet = index.compareEntryKey(
									pendingData,
									position + 8,
									key
									);
			if( cmpRet >= 0 ) {
		    	childOffset = ByteCodec.readInt( pendingData, position + 8, headerSize )*((DbfIndex)index).itemSize;
	            if( childOffset != 0 ) {
					if( openChild( this, childOffset, position
					).findEntry( key, recKey, value )
					) {
				  		return true;
					}
	    	    	else if( cmpRet > 0 ) {
						return false;
				    }
		        }
			}
			if( cmpRet > 0 ) {
				break;
		    }
			if( cmpRet == 0 ) {
				if( ArrayUtils.compare( pendingData, position + 4, recKey
							  ) == 0 )
				{
					deleteEntry( position, true );
					return true;
			    }
			}
	        position+= keyLen;
	    }
	}
		return false;
    }
    
}
