/*
 * Holds one page of a B-tree key index: a 4-byte header with an entry count and a tail count,
 * followed by fixed-size entries of child page pointer, record id and key, and, when the tail
 * count is nonzero, one more child pointer after the last entry. Nodes are read from the index's
 * storage by byte offset and cached per index through getOrCreateChild, each child keeping a link
 * to its parent. Scans walk entries in order, descend into child pages and hand leaf record ids to
 * a handler or a list. Inserts go down to a leaf and split or redistribute full nodes, pushing new
 * entries upward and restarting from the parent; removals delete an entry and free emptied pages
 * up the tree. buildTree bulk-loads a whole tree bottom-up from a row store and leaves the root at
 * this node's own offset.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ScanCallback;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.BaseIndexNode;
import com.dorlafen.sql.Condition;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.KeyedValueEncoder;
import com.dorlafen.sql.KeyLayout;

import java.sql.SQLException;

/**
 * Branch entries carry in their key field the largest key of the child they point to: buildTree
 * and splitNode both copy a child's last key into its parent entry, and insertRecord raises the
 * last key when a bigger key goes past it.
 */
class IndexNode extends BaseIndexNode {
  
  /**
   * Byte offset of the first entry within data; the header is kept in its own array, so entries
   * start at zero.
   */
  static final int FIRST_INDEX = 0;
  
  /**
   * Page size in bytes; node ids are byte offsets, so a page number times blockSize gives a node
   * id, and a node id divided by it gives the page number stored in parent entries.
   */
  private int blockSize;
  
  /**
   * Offset of this node's entry in the parent's data; refreshed by findIndexInParent.
   */
  private int childIndex;
  
  /**
   * Zero until loadNode sets it from the page contents; the split and merge paths also change it
   * in memory.
   */
  private int mode = 0;
  private static final int MODE_SIMPLE = 1;
  private static final int MODE_BRANCH = 2;
  
  /**
   * Read from header bytes 2 and 3; when nonzero in a branch, one more child pointer follows the
   * last entry and covers keys past it.
   */
  private int tailCount = 0;
  
  /**
   * Returns the byte offset in the parent's data of the entry whose child pointer equals this
   * node's page number. The loop runs count + 1 times so that the tail pointer slot after the last
   * entry is checked too. For example, with entrySize 16 and a match in the third slot, the result
   * is 32, which is kept in childIndex for the next call.
   */
  private final int findIndexInParent() throws SQLException{
    int entrySize = ((NdxIndex)tableSchema).entrySize;
    if(parent == null){
      throw SQLState.SQLException("Please reindex index expression "
          +tableSchema.expression + ": Failed to find his parent node for a child index node at:"+this.nodeId, 
          143360);
    }
    BaseIndexNode parentNode = (BaseIndexNode)parent;
    int childId = (int)(this.nodeId/blockSize);
    
    // check the cached entry offset first
    if(this.childIndex <= parentNode.count 
        && childId == ByteCodec.readInt(parentNode.data, this.childIndex, parentNode.pointerSize()))
      return this.childIndex;
    
    // Cache miss: restart from the first entry and step one entry at a time.
    this.childIndex = FIRST_INDEX;
    for (int i = 0; i <= parentNode.count; i++) {
      int _child = ByteCodec.readInt(parentNode.data, this.childIndex, parentNode.pointerSize());
      if(_child == childId)
        return this.childIndex;
      this.childIndex += entrySize;
    }
    // Reached when neither an entry nor the tail slot points at this node, so the parent's data
    // does not match the tree on disk.
    throw SQLState.SQLException(new StringBuffer("Please reindex index expression ")
        .append(tableSchema.expression).append(": Failed to find a child node at:").append(this.nodeId)
        .append(" in his parent node.").toString(),
        143360);
  }
  
  /**
   * Builds a node with no parent and reads its page straight away.
   */
  protected IndexNode(NdxIndex tableSchema, int blockSize) throws SQLException {
    super(tableSchema);
    this.blockSize = blockSize;
    loadNode();
  }
  
  /**
   * 
   * @param parent
   * @param childId must be a valid positive long
   * @param childIndex
   * @return
   */
  private static IndexNode getOrCreateChild(IndexNode parent, long childId, int childIndex) throws SQLException{
    // Page number 5 with blockSize 512 gives node id 2560, the key under which the index caches
    // the node; a cache hit returns the shared instance, so changes made through it are seen by
    // every holder.
    long nodeId = childId * parent.blockSize;
    BaseIndexNode node = (BaseIndexNode)parent.tableSchema.getNode(parent, nodeId);
    if(node == null){
      node = new IndexNode(parent, childId, childIndex);
      parent.tableSchema.cacheNode(node);
    }
    return (IndexNode) node;
  }
  
  /**
   * childIndex is the entry offset in the parent where the pointer was read, kept as a hint for
   * findIndexInParent.
   */
  private IndexNode(IndexNode parent, long childId, int childIndex) throws SQLException {
    super(parent, childId * parent.blockSize);
    this.childIndex = childIndex;
    this.blockSize = parent.blockSize;
    loadNode();
  }
  
  /**
   * The page splits into a 4-byte header and blockSize - 4 bytes of entries.
   */
  protected void loadNode() throws SQLException {
    header = new byte[4];
    data = new byte[blockSize - 4];
    tableSchema.storage().readNode(nodeId, header, data);
    
    // Count and tail count are two-byte fields at header offsets 0 and 2.
    count = ByteCodec.readInt(header, 0,2);
    tailCount = ByteCodec.readInt(header, 2, 2);
    
    // Only the first entry's child pointer is checked: zero, or an empty node, makes this a leaf.
    if (count == 0 || ByteCodec.readInt(data, 0, pointerSize()) == 0){
      mode = MODE_SIMPLE;
    }
    else{
      mode = MODE_BRANCH;
    }
  }
  
  /**
   * Walks entries in key order and asks scanEntry, per entry key, what to do; the three result
   * bits are tested independently, so one entry can be descended into and also stop the scan. Leaf
   * record ids with bit 1 set go to the handler; zero ids are skipped.
   */
  public void scanWithCallback(LongHandler handler, byte[][] singleKey, int keyCount, Object extra, int mask) throws SQLException{
    DbfFile dbfFile = tableSchema;
    NdxIndex tableSchema = (NdxIndex) dbfFile;
    int startOffset = FIRST_INDEX;
    // Each entry holds the child pointer, then the record id, then the key, so the key begins two
    // pointer sizes in.
    int keyOffset = startOffset + pointerSize() + pointerSize();
    int entrySize = tableSchema.entrySize;
    int result = 0;
    // small is true for branch nodes; it selects child descent instead of record collection.
    boolean small = mode == MODE_BRANCH;
    
    // result bits: 4 = don't descend, 2 = stop, 1 = collect
    for (int i = 0; i < count; i++) {
      result = scanEntry(dbfFile, data, keyOffset, mask, singleKey, keyCount, extra, small);
      if ((result & 4) == 0) {
        if (small) {
          int childId = ByteCodec.readInt(data, startOffset, pointerSize());
          if (childId > 0) {
            // Recursion is depth-first, so a child's matches reach the handler before this node's
            // later entries are examined.
            getOrCreateChild(this, childId, startOffset).scanWithCallback(handler,
                singleKey, keyCount, extra, mask);
          }
        }
      }
      // The stop bit is checked after any descent, so the subtree of the stopping entry is still
      // scanned when bit 4 is clear.
      if ((result & 2) != 0) {
        break;
      } else if ((result & 1) != 0 && !small) {
        int recordId = ByteCodec.readInt(data, startOffset + pointerSize(), pointerSize());
        if (recordId > 0)
          handler.accept(recordId);
      }
      
      startOffset += entrySize;
      keyOffset += entrySize;
    }
    
    // After a full pass startOffset equals count * entrySize, the slot just past the last entry,
    // which holds the tail child pointer.
    if (small && tailCount > 0) {
      int childId = ByteCodec.readInt(data, startOffset, pointerSize());
      getOrCreateChild(this, childId, startOffset).scanWithCallback(handler,
          singleKey, keyCount, extra, mask);
    }
  }
  
  /**
   * Same traversal as scanWithCallback, but each entry's decision comes from the scanEntry
   * overload that reads the key through keyReader against cursor.
   */
  public void scanByCursor(LongHandler handler, KeyedValueEncoder keyReader, KeyLayout cursor) throws SQLException{
    DbfFile dbfFile = tableSchema;
    NdxIndex tableSchema = (NdxIndex) dbfFile;
    int startOffset = FIRST_INDEX;
    int keyOffset = startOffset + pointerSize() + pointerSize();
    int entrySize = tableSchema.entrySize;
    int result = 0;
    boolean small = mode == MODE_BRANCH;
    
    // result bits: 4 = don't descend, 2 = stop, 1 = collect
    for (int i = 0; i < count; i++) {
      result = scanEntry(dbfFile, data, keyOffset, keyReader, cursor, small);
      if ((result & 4) == 0) {
        if (small) {
          int childId = ByteCodec.readInt(data, startOffset, pointerSize());
          if (childId > 0) {
            getOrCreateChild(this, childId, startOffset).scanByCursor(handler,
                keyReader, cursor);
          }
        }
      }
      if ((result & 2) != 0) {
        break;
      } else if ((result & 1) != 0 && !small) {
        int recordId = ByteCodec.readInt(data, startOffset + pointerSize(), pointerSize());
        if (recordId > 0)
          handler.accept(recordId);
      }
      
      startOffset += entrySize;
      keyOffset += entrySize;
    }
    
    if (small && tailCount > 0) {
      int childId = ByteCodec.readInt(data, startOffset, pointerSize());
      getOrCreateChild(this, childId, startOffset).scanByCursor(handler,
          keyReader, cursor);
    }
  }
  
  
  /**
   * Collects every nonzero record id under this node in key order without comparing keys: branches
   * recurse into each nonzero child pointer and then the tail child, leaves append their record
   * ids.
   */
  public final void scanAll(LongList records) throws SQLException{
    NdxIndex tableSchema = (NdxIndex) this.tableSchema;
    int startOffset = FIRST_INDEX;
    int entrySize = tableSchema.entrySize;
    
    for (int i = 0; i < count; i++) {
      if (mode == MODE_BRANCH) {
        int childId = ByteCodec.readInt(data, startOffset, pointerSize());
        //child node
        if (childId > 0) {
          getOrCreateChild(this, childId, startOffset).scanAll(records);
        }
      } else {
        int recordId = ByteCodec.readInt(data, startOffset + pointerSize(), pointerSize());
        if (recordId > 0)
          records.add(recordId);
      }
      
      startOffset += entrySize;
    }
    
    if (mode == MODE_BRANCH && tailCount > 0) {
      int childId = ByteCodec.readInt(data, startOffset, pointerSize());
      getOrCreateChild(this, childId, startOffset).scanAll(records);
    }
  }
  
  /**
   * Removes the entry of the given key and record, searching child nodes as needed.
   * 
   * @return true if the entry was found and removed
   */
  protected boolean removeRecord(byte[] singleKey, long recordId) throws SQLException{
    NdxIndex tableSchema = (NdxIndex) this.tableSchema;
    int startOffset = FIRST_INDEX;
    int entrySize = tableSchema.entrySize;
    int i = 0;
    int cmp = 0;
    
    // Entries are sorted, so the scan skips keys comparing below singleKey and stops at the first
    // one above it.
    for (i = 0; i < count; i++) {
      cmp = tableSchema.compareKey(data, startOffset + pointerSize() + pointerSize(), singleKey);
      if (cmp < 0){
        startOffset += entrySize;
        continue;
      }
      // In a branch, the child of the first entry not below the key may hold the match, since that
      // entry's key is the child's largest; a failed search there falls through to the checks on
      // this entry.
      if (mode == MODE_BRANCH){
        int childId = ByteCodec.readInt(data, startOffset, pointerSize());
        if(childId > 0 && getOrCreateChild(this, childId, startOffset).removeRecord(singleKey, recordId)){
          return true;
        }
      }
      // Equal keys can repeat across entries, so on cmp == 0 the record id is compared and the
      // scan moves to the next equal entry when it differs.
      if (cmp > 0) {//find by order, not more
        break;
      }
      //find the target
      if (ByteCodec.readInt(data, startOffset + pointerSize(), pointerSize()) == recordId){
        removeEntryAt(startOffset);
        return true;
      }
      
      startOffset += entrySize;
    }
    
    //scan right branch now
    if(i == count && mode == MODE_BRANCH && tailCount >0){
      int childId = ByteCodec.readInt(data, startOffset, pointerSize());
      return getOrCreateChild(this, childId, startOffset).removeRecord(singleKey, recordId);
    }
    return false;
  }
  
  /**
   * Removes one entry by shifting the later ones left and zeroing the freed slot. A leaf, or a
   * branch without a tail pointer, left empty is saved, its page freed and the node released. Its
   * entry is then removed from the parent, which can empty and free the parent in turn.
   */
  private void removeEntryAt(int startOffset) throws SQLException{
    NdxIndex tableSchema = (NdxIndex) this.tableSchema;
    int entrySize = tableSchema.entrySize;
    // Without a tail pointer, the bytes from the next entry to the end of the last entry move one
    // slot left; with count 3 and entrySize 16, removing at offset 16 moves bytes 32..47 to 16..31
    // and clears 32..47. With a tail pointer the moved range also carries that pointer along.
    if(tailCount == 0){
      ArrayShift.move(data, startOffset + entrySize, startOffset,
          (count -1) * entrySize - startOffset);
      ArrayUtils.clear(data, (count - 1) * entrySize, entrySize);
    } else {
      ArrayShift.move(data, startOffset+ entrySize, startOffset,
          (count - 1) * entrySize - startOffset + pointerSize());
      ArrayUtils.clear(data, (count - 1) * entrySize + pointerSize(), entrySize);
    }
    
    // The new count goes into header bytes 0..1 so the saved page matches the in-memory count.
    count --;
    ByteCodec.writeInt(count, header,0, 2);
    
    //handle empty node: a leaf, or a branch left with no tail pointer
    boolean merge = false;
    // A branch that still has its tail pointer stays alive with zero entries, since the tail child
    // still holds keys; a negative count is reset the same way.
    if(count == 0 && (mode == MODE_SIMPLE || tailCount == 0) || count < 0){
      merge = true;
      ArrayUtils.clear(data);
      count = 0;
      mode = MODE_SIMPLE;
    }
    this.headerDirty = true;
    this.dirty = true;
    // Saved before any freeing, so the cleared page is on disk even when it is released right
    // after.
    this.save();
    
    if(merge){
      mode = MODE_SIMPLE;
      // A node with no parent is kept as an empty leaf instead of being freed.
      if(parent != null){
        //GC node
        ((DbfFile)tableSchema).freePage((int) nodeId);
        // findIndexInParent still works after release because it reads only this node's fields and
        // its parent.
        tableSchema.releaseNode(this);
        //remove this node's entry from the parent
        ((IndexNode)parent).removeEntryAt(findIndexInParent());
      }
    }
  }
  
  /**
   * Writes the tree from dataStore's rows in their stored order, so entries come out in key order
   * only when the rows are sorted, then clears the index's building flag.
   */
  protected void buildTree(BinaryWriter dataStore) throws SQLException{
    int entrySize = ((NdxIndex)tableSchema).entrySize;
    int maxCount = ((NdxIndex)tableSchema).maxEntries;
    buildTree(this, dataStore, tableSchema.keyLength, entrySize, maxCount);
    tableSchema.setBuilding(false);
  }
  
  /**
   * Builds bottom-up: leaves are filled to maxCount entries and written to fresh pages, and each
   * leaves a parent entry in buffer holding its page number, a zero record id and its last key.
   * Each level of buffered entries is packed the same way into the level above until one node
   * holds a whole level; that node is written at this node's own offset, so the root keeps its
   * place. With maxCount 4 and 7 rows, rows 1 to 4 fill page A, rows 5 to 7 go to tail page B, and
   * the two parent entries form the root.
   */
  private final static void buildTree(IndexNode self, BinaryWriter dataStore, int keySize, int entrySize, int maxCount) throws SQLException{
    // entry = |pointer to child node|record id|key|
    // each full node is written to a new page and its pointer is buffered for the next level
    
    DbfFile tableSchema = self.tableSchema;
    byte[] appendEntry = new byte[entrySize];
    // Collects the parent entries of every written node across all levels in order; entries
    // appended while one level is packed form the next level.
    SpillBuffer buffer = new SpillBuffer(appendEntry.length, dataStore.length(), 500);
    
    int entryCount = 0;
    byte[] nodeData = new byte[self.blockSize];
    for (int i = 0; i < dataStore.rowCount(); i++) {
      // The key goes at offset 8 and the record id at offset 4, whose four bytes are then reversed
      // to flip their byte order; the first four bytes stay free for the child pointer.
      dataStore.copyKey(i, appendEntry, 8);
      dataStore.copyRecordId(i, appendEntry, 4);
      ArrayUtils.reverse(appendEntry, 4, 4);
      //write key and recordId firstly
      ArrayUtils.copy(appendEntry, 4, nodeData, 4 + entryCount*entrySize + 4, appendEntry.length - 4);
      
      //commit the full node with a new page id
      if(maxCount == ++entryCount){
        // The count is written as a four-byte value over the whole header.
        ByteCodec.writeInt(entryCount, nodeData, 0, 4);//set count
        long pageId = tableSchema.newPageId();
        tableSchema.storage().writePage(pageId, nodeData);
        
        ArrayUtils.clear(nodeData);//clear
        // appendEntry still holds the last row's key, so the parent entry gets this node's largest
        // key next to its page number and a zero record id.
        ByteCodec.writeLong(pageId/self.blockSize, appendEntry,0,4);
        ByteCodec.writeInt(0, appendEntry,4,4);
        buffer.append(appendEntry);
        entryCount = 0;
      }
    }
    long tailOffset;
    
    //if no node was filled the entries stay in this node, otherwise the rest goes to a new page
    if(buffer.size() == 0){
      // Everything fit in one node: the file is cut back to this node's offset and the leaf is
      // written there as the whole tree.
      tailOffset = (int)self.nodeId;
      tableSchema.truncateTo(tailOffset);
    } else {
      // The partial last leaf goes to a fresh page and gets a parent entry like the full ones,
      // keyed by the last row.
      tailOffset = tableSchema.newPageId();
      ByteCodec.writeLong(tailOffset / self.blockSize, appendEntry,0,4);
      ByteCodec.writeInt(0, appendEntry,4,4);
      buffer.append(appendEntry);
    }
      
    //add records count of last new block node
    ByteCodec.writeInt(entryCount, nodeData, 0, 4);
    tableSchema.storage().writePage(tailOffset, nodeData);
    
    //build the upper levels until one node holds them all
    if(buffer.size() > 0){
      int levelEnd;
      // Each pass packs entries levelStart to levelEnd - 1; the entries it appends become the next
      // pass's range, and the loop ends once a pass appends nothing.
      for (int levelStart = 0; (levelEnd = buffer.size()) > levelStart; levelStart = levelEnd) {
        entryCount = 0;
        ArrayUtils.clear(nodeData);//clear
        
        for (int start = levelStart; start < levelEnd; start++) {
          buffer.get(start, appendEntry);
          // Upper-level entries are copied whole, child pointer included, after the 4-byte header.
          ArrayUtils.copy(appendEntry, 0, nodeData, 4 + entryCount*entrySize, appendEntry.length);
          
          //commit the full node with a new page id
          if(maxCount == ++entryCount){
            ByteCodec.writeInt(entryCount, nodeData, 0, 4);//set count
            long pageId = tableSchema.newPageId();
            tableSchema.storage().writePage(pageId, nodeData);
            
            ArrayUtils.clear(nodeData);
            // Only the pointer is replaced; the key is that of the last entry copied, and the
            // record id is already zero from the level below.
            ByteCodec.writeLong(pageId / self.blockSize, appendEntry,0,4);
            buffer.append(appendEntry);
            entryCount = 0;
          }
        }
        
        //last new block node
        if(levelEnd == buffer.size()){
          // No node of this level filled up, so this node holds the whole level and is the root,
          // written at this node's own offset after cutting the file back to it.
          tailOffset = (int)self.nodeId;
          tableSchema.truncateTo(tailOffset);
        } else {
          tailOffset = tableSchema.newPageId();
          ByteCodec.writeLong(tailOffset / self.blockSize, appendEntry,0,4);
          ByteCodec.writeInt(0, appendEntry,4,4);
          buffer.append(appendEntry);
        }
        //add records count of last new block node
        ByteCodec.writeInt(entryCount, nodeData, 0, 4);
        tableSchema.storage().writePage(tailOffset, nodeData);
      }
    }
    
    buffer.close();
  }
  
  /**
   * Inserts the key of a record, descending into child nodes and splitting full nodes as needed.
   * 
   * @return false if a duplicate of a unique key is ignored
   */
  protected boolean insertRecord(byte[] keys, long recordId) throws SQLException{
    NdxIndex tableSchema = (NdxIndex) this.tableSchema;
    int startOffset = FIRST_INDEX;
    int entrySize = tableSchema.entrySize;
    int maxCount = tableSchema.maxEntries;
    int i = 0;
    int cmp = -1;
    
    // The mask, chosen by uniqueness, tells Condition.compareFlags which comparison results end
    // the search.
    int mask = tableSchema.isUnique()? 1033 : 1031;
    //find the insert position
    for (i = 0; i < count; i++) {
      cmp = tableSchema.compareKey(data, startOffset + pointerSize() + pointerSize(), tableSchema.keyLength, keys);
      // The loop ends at the first entry whose flag bit 1 is set; startOffset then marks where the
      // key goes in a leaf or which child to follow in a branch, and i equals count when no entry
      // matched.
      if((Condition.compareFlags(cmp, mask) & 1) != 0)
        break;
      
      startOffset += entrySize;
    }
    
    //leaf node: insert here unless it duplicates a unique key
    if (mode == MODE_SIMPLE) {
      // cmp is the last comparison made; in an empty node it keeps its initial -1.
      // Integer.MAX_VALUE and MIN_VALUE count as equal here. An onDuplicate() of 2 makes a unique
      // clash return false; any other value throws.
      if((cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE)
          && tableSchema.isUnique()){
        if(tableSchema.onDuplicate() == 2){
          return false;
        }
        throw SQLState.SQLException(new StringBuffer("Failed to insert a duplicate key of Record ").append(recordId).toString(), 
          143360);
      }
      
      insertAt(startOffset, keys, recordId);
      return true;
    } else {
      //past the last entry without a tail pointer: use the last entry
      if((i == count) && (tailCount == 0)){
        i--;
        startOffset -= entrySize;
        //update parent's key
        if(cmp != 0){
          ArrayUtils.copyInto(keys, data, startOffset + pointerSize() + pointerSize(), tableSchema.keyLength);
          this.dirty = true;
          save();
        }
      }
    }
    int childId = ByteCodec.readInt(data, startOffset, pointerSize());
    if (childId > 0) {
      IndexNode child = getOrCreateChild(this, childId, startOffset);
      //child and this node are both full
      if(child.count == maxCount && this.count >= maxCount){
        redistribute(startOffset);
        return (parent == null? this : (IndexNode)parent).insertRecord(keys, recordId);
      } else {
        return child.insertRecord(keys, recordId);
      }
    }
    // A zero child pointer in a branch leaves the key uninserted.
    return false;
  }

  /**
   * In a leaf the value goes into the record id field 4 bytes into the entry; in a branch it goes
   * into the child pointer field, which is how splitNode passes a page number through the recordId
   * parameter.
   */
  private void insertAt(int offset, byte[] key, long recordId) throws SQLException{
    int entrySize = ((NdxIndex)tableSchema).entrySize;
    int maxCount = ((NdxIndex)tableSchema).maxEntries;
    int insertAt = 0;
    if(mode == MODE_SIMPLE) {
      insertAt = 4;
    }
    
    if(maxCount > count){
      // Entries from offset to the end, plus the tail pointer when there is one, shift one slot
      // right to open the gap.
      if(tailCount == 0)
        ArrayShift.move(data, offset, offset +entrySize, count*entrySize - offset);
      else
        ArrayShift.move(data, offset, offset +entrySize, count*entrySize + pointerSize() - offset);
      
      ByteCodec.writeLong(recordId, data, offset + insertAt, pointerSize());
      ArrayUtils.copyInto(key, data, offset + pointerSize() + pointerSize(), tableSchema.keyLength);
      count ++;
      ByteCodec.writeInt(count, header,0, 2);
      this.headerDirty = true;
      dirty = true;
      save();
    } else {
      // A full node is split first; the insert then restarts from the parent, or from this node if
      // it has none, so the key lands in whichever half now covers it.
      splitNode(offset);
      (parent == null? this : (IndexNode)parent).insertRecord(key, recordId);
    }
  }
  
  /**
   * Splits this node in two.
   * Steps:
   * <ol>
   *  <li>copy second half to a new one</li>
   *  <li>truncate the old node</li>
   *  <li>writes parent with new entry</li>
   * </ol>
   * @param insertAt
   * @throws SQLException 
   */
  private void splitNode(int insertAt) throws SQLException{
    DbfFile dbfFile = this.tableSchema;
    NdxIndex tableSchema = (NdxIndex) dbfFile;
    
    int entrySize = tableSchema.entrySize;
    
    int maxCount = tableSchema.maxEntries;
    //copy part of data to a new  node;
    int leftCount = nextBucketSize(insertAt/entrySize, count);
    int rightCount = count - leftCount;
    byte[] indexNodeData = new byte[this.data.length];
    
    ArrayUtils.copy(data, leftCount*entrySize, indexNodeData, 0, rightCount*entrySize);
    
    //update count of header
    ByteCodec.writeInt(rightCount, header,0, 4);
    
    //write the right half to a new node
    long offset = dbfFile.newPageId();
    
    // The right half is written with this node's header array, so its count field holds rightCount
    // at that moment.
    dbfFile.storage().writeNode(offset, this.header, indexNodeData);
    
    
    ArrayUtils.clear(data, leftCount*entrySize, rightCount*entrySize);
    
    // The root keeps its own offset, so both halves go to new pages and this node becomes a branch
    // with two entries, one per half, each keyed by its half's last key.
    if(parent == null) {
      ByteCodec.writeInt(leftCount, header,0, 4);
      
      long leftOffset = dbfFile.newPageId();
      dbfFile.storage().writeNode(leftOffset, header, this.data);
      
      count = 2;
      mode = MODE_BRANCH;
      
      ByteCodec.writeLong(leftOffset / this.blockSize, this.data,0, pointerSize());
      ByteCodec.writeInt(0, this.data, pointerSize(), pointerSize());
      // Entry 0's key is copied before entry 1 is overwritten, since with leftCount 2 the last
      // left key sits in entry 1.
      ArrayUtils.copy(this.data, (leftCount - 1) * entrySize + pointerSize() + pointerSize(),this.data, pointerSize() + pointerSize(), tableSchema.keyLength);
      
      ByteCodec.writeLong(offset / this.blockSize, this.data,entrySize, pointerSize());
      ByteCodec.writeInt(0, this.data, entrySize + pointerSize(), pointerSize());
      ArrayUtils.copy(indexNodeData, (rightCount - 1) * entrySize + pointerSize() + pointerSize(), this.data, entrySize + pointerSize() + pointerSize(), tableSchema.keyLength);
      // Clears the left entries beyond the two new ones; with leftCount 5 it clears entries 2 to
      // 4.
      ArrayUtils.clear(this.data, entrySize*2, (leftCount -2)*entrySize);
      
    } else {
      //copy key to parent
      insertAt = findIndexInParent();
      // This node now holds only the left half, so the parent entry pointing here takes the left
      // half's last key.
      ArrayUtils.copy(data, (leftCount - 1) * entrySize + pointerSize() + pointerSize(), ((BaseIndexNode)parent).data,
          insertAt+ pointerSize() + pointerSize(), tableSchema.keyLength);
      ((BaseIndexNode)parent).dirty = true;
      ((BaseIndexNode)parent).save();
      
      // The right page's entry goes right after this node's entry in the parent, keyed by the
      // right half's last key; inserting it can split the parent in turn.
      insertAt += entrySize;
      byte[] lastKey = ArrayUtils.subArray(indexNodeData, (rightCount - 1)*entrySize + pointerSize() + pointerSize(), tableSchema.keyLength);
      
      ((IndexNode)parent).insertAt(insertAt, lastKey, (offset)/blockSize);
      count = leftCount;
    }
    
    // With NORMAL_INDEX the count takes two bytes and the tail count is set to at least 1;
    // otherwise the count fills all four header bytes.
    if(tableSchema.NORMAL_INDEX){
      ByteCodec.writeInt(count, header,0, 2);
      if(tailCount == 0)
        tailCount = 1;
      ByteCodec.writeInt(tailCount, header,2, 2);
    } else {
      ByteCodec.writeInt(count, header,0, 4);
    }
    this.headerDirty = true;
    dirty = true;
    save();
  }
  
  /**
   * 
   * @param offset entry offset
   * @throws SQLException
   */
  private void redistribute(int offset) throws SQLException{
    NdxIndex tableSchema = (NdxIndex) this.tableSchema;
    int entrySize = tableSchema.entrySize;
    DbfFile dbfFile = this.tableSchema;
    //insertAt is definitely less than this value:: count
    int insertAt = offset / entrySize;
    
    // Splits this branch around the entry at insertAt to free slots: the side away from that entry
    // moves to a new page, and this node keeps the entry plus one new entry pointing at the moved
    // part, keyed by its last key. With count 10, index 2 moves entries 3 to 9 out and leaves
    // count 4; index 6 moves entries 0 to 5 out and leaves count 5.
    if(insertAt < count/2){//move the entries after insertAt to a new node
      insertAt++;
      int rightCount = count - insertAt;
      byte[] indexNodeData = new byte[this.data.length];
      
      //write records count
      if(tableSchema.NORMAL_INDEX){
        // The NORMAL_INDEX layout copies one extra pointer so the tail child pointer moves with
        // the right part.
        ArrayUtils.copy(data, insertAt*entrySize, indexNodeData, 0, rightCount*entrySize + pointerSize());
        ByteCodec.writeInt(rightCount, header,0, 2);
        ByteCodec.writeInt(tailCount, header,2, 2);
      } else {
        ArrayUtils.copy(data, insertAt*entrySize, indexNodeData, 0, rightCount*entrySize);
        ByteCodec.writeInt(rightCount, header,0, 4);
      }
      
      //new node
      long newPage = dbfFile.newPageId();
      
      dbfFile.storage().writeNode(newPage, this.header, indexNodeData);
      
      if(tableSchema.NORMAL_INDEX){
        ArrayUtils.clear(data, insertAt*entrySize, rightCount*entrySize + pointerSize());
      } else {
        ArrayUtils.clear(data, insertAt*entrySize, rightCount*entrySize);
      }
      
      // The new entry sits at slot insertAt, right after the kept entries.
      ByteCodec.writeLong(newPage / blockSize, data, insertAt*entrySize, pointerSize());
      ByteCodec.writeInt(0, data, insertAt*entrySize + pointerSize(), pointerSize());
      
      ArrayUtils.copy(indexNodeData, (rightCount - 1) * entrySize + pointerSize() + pointerSize(), data, insertAt*entrySize + pointerSize() +pointerSize(), tableSchema.keyLength);
      count = insertAt + 1;
    } else {//move the entries before insertAt to a new node
      int rightCount = count - insertAt;
      byte[] indexNodeData = new byte[this.data.length];
      ArrayUtils.copy(data, 0, indexNodeData, 0, insertAt*entrySize);
      //write records count
      if(tableSchema.NORMAL_INDEX){
        ByteCodec.writeInt(insertAt, header,0, 2);
        ByteCodec.writeInt(tailCount, header,2, 2);
      } else {
        ByteCodec.writeInt(insertAt, header,0, 4);
      }
      
      //new node
      long newPage = dbfFile.newPageId();
      dbfFile.storage().writeNode(newPage, this.header, indexNodeData);
      
      if(tableSchema.NORMAL_INDEX){
        // The kept entries, and for NORMAL_INDEX the tail pointer, shift to start at slot 1,
        // leaving slot 0 for the new page's entry; the clear then wipes what is left of the old
        // layout beyond them.
        ArrayShift.move(data, insertAt*entrySize, entrySize, rightCount*entrySize + pointerSize());
        ArrayUtils.clear(data, (rightCount + 1)*entrySize + pointerSize(), (insertAt - 1)*entrySize); 
      } else {
        ArrayShift.move(data, insertAt*entrySize, entrySize, rightCount*entrySize);
        ArrayUtils.clear(data, (rightCount + 1)*entrySize, (insertAt - 1)*entrySize); 
      }
      
      ByteCodec.writeLong(newPage / blockSize, data, 0, pointerSize());
      ByteCodec.writeInt(0, data, pointerSize(), pointerSize());
      
      // Slot 0's key is the last key moved out, from entry insertAt - 1.
      ArrayUtils.copy(indexNodeData, (insertAt - 1) * entrySize + pointerSize() + pointerSize(), data, pointerSize() +pointerSize(), tableSchema.keyLength);
      count = rightCount + 1;
    }
    
    if(tableSchema.NORMAL_INDEX){
      ByteCodec.writeInt(count, header,0, 2);
      tailCount = tailCount + 1;
      //tail count must be bigger than 0
      ByteCodec.writeInt(tailCount, header,2, 2);
    } else {
      ByteCodec.writeInt(count, header,0, 4);
    }
    
    this.headerDirty =true;
    dirty = true;
    save();
  }

  /** BaseIndexNode's name of insertRecord. */
  protected boolean insert(byte[] key, long recordNo) throws SQLException{
    return insertRecord(key, recordNo);
  }

  /** BaseIndexNode's name of removeRecord. */
  protected boolean setBit(byte[] key, long recordNo) throws SQLException{
    return removeRecord(key, recordNo);
  }

	/** BaseIndexNode's name of scanWithCallback. */
	public void collectMatches(ScanCallback callback, byte[][] keys, int op, Object value, int size) throws SQLException{
		// op, value and size arrive in scanWithCallback as keyCount, extra and mask.
		scanWithCallback(callback, keys, op, value, size);
	}
}
