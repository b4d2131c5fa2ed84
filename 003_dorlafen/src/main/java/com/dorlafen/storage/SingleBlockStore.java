/*
 * Keeps one block of the delegate in memory, the bytes from blockStart to blockStart + blockLen,
 * and writes every write straight through to the delegate. seek sets a position; readBytes
 * advances it by the bytes read and writeBytes by the full length. On a miss, reads fill the block
 * from its aligned start, and writes either patch the block or drop it.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Simple write-through block wrapper that caches a single block
 *
 */
public class SingleBlockStore extends DelegatingLob { 
    
    private byte[] block;
    private int blockSize;
    
    private long blockStart = 0;
    private int blockLen = 0;
    
    private long position = 0;
    
    public SingleBlockStore(AbstractLobStream lob, int block_size) throws SQLException {
        super(lob);
        blockSize = block_size;
        block = new byte[blockSize];
    }
    
    public void seek(long pos) throws SQLException {    	
    	position = pos;
    }
    
    public int readBytes(byte[] b, int offset, int length) throws SQLException {
    	int read = readBlock(this.position, b, offset, length);
    	if (read > 0) {
    		this.position += read;
    	}
    	return read;    	
    }
    
    public void writeBytes(byte[] b, int offset, int length) throws SQLException { 
    	writeBlock(this.position, b, offset, length);
    	this.position += length;
    }
    
    protected void setEnd(long newLen) throws SQLException {
    	// The cached block is dropped when any of its cached bytes lie at or past the new length.
    	if (blockStart + blockLen > newLen) {
    		blockStart = 0;
    		blockLen = 0;
    	}
    	super.setEnd(newLen);    	
    }
    
    // -------------------------------- private support stuff --------------------------------
    
    private int readBlock(long position, byte[] b, int offset, int length) throws SQLException {	
        int bstartOff = (int)(position - blockStart);
        // Reads longer than a block go straight to the delegate without touching the cache, and so
        // does a read at 0 while a later block is held.
        if (position == 0 && bstartOff < 0 || length > blockSize) {        	        // bypass the cache
            delegate.seek(position);
            return delegate.readBytes(b, offset, length);
        }
        
        boolean readMore = true;
        //fill the block if cache miss
        if (bstartOff < 0 || bstartOff >= blockLen) {
            long bstart = (position / blockSize) * blockSize;  // truncate position to beginning of block
            delegate.seek(bstart);
            blockLen = delegate.readBytes(block, 0, blockSize);
            blockStart = bstart;
            bstartOff = (int)(position - blockStart);
            // A position past the end of the data, or an end-of-stream read, gives -1; a short
            // block ends the chain of reads.
            if (blockLen < 0 || bstartOff >= blockLen) {
                return -1;
            } else if (blockLen < blockSize) {
                readMore = false;
            }
        }
        
        int diff = blockLen - bstartOff;
        if (diff >= length)
            diff = length;

        System.arraycopy(block, bstartOff, b, offset, diff);

        if (diff < length && readMore) {
        	// The read continues at the next block. Example: blockSize 100, position 250 and
        	// length 80 copy 50 bytes from block 200 and read the other 30 from block 300.
        	int readCount = readBlock(blockStart + blockLen, b, offset + diff, length - diff);
            if (readCount > 0) {
                diff += readCount;
            }
        }
        return diff;
    }
 
    private void writeBlock(long position, byte[] b, int offset, int length) throws SQLException {
    	    	
        delegate.seek(position);
        delegate.writeBytes(b, offset, length);
        
        int bstartOff = (int)(position - blockStart);
        // The cache is patched when the write starts inside or right after the cached bytes and
        // ends within the block. Example: with blockStart 200 and blockLen 40, a 20-byte write at
        // 240 makes blockLen 60. Any other write empties the cache.
        if (bstartOff >= 0 && bstartOff <= blockLen && blockSize >= bstartOff + length) {
        	// just modify the cache
	        System.arraycopy(b, offset, block, bstartOff, length);
	        if (bstartOff + length > blockLen) {
	        	blockLen = bstartOff + length;            	
	        }
        } else {
            blockStart = 0;
            blockLen = 0;
        }

    }
    
}
