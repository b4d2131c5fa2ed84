/*
 * Caches a stream in one in-memory block buffer that may grow up to blockSize, and spills to
 * PagedStorage created by FileManager the first time dirty data must be written out. Only one
 * dirty range is tracked, held either in the block buffer or in a separate 32768-byte write
 * buffer, so the range is flushed before writes move between the two. Reads outside the block
 * flush any overlapping dirty data, then switch to fixed 4096-byte blocks loaded at aligned
 * positions. read, write and seek synchronize on the instance; access to backing storage in close,
 * length and setLength locks the connection object.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * 以数据块方式缓存读写的流,脏数据写出到底层存储
 */
public class BlockCachingStream extends ArchiveStream
{
	/**
	 * Growth limit for the block buffer; set to -1 once reads switch to fixed blocks.
	 */
	private int blockSize;

	private OpenOptions connection;

	/**
	 * 底层存储,首次写出脏数据时创建
	 */
	private PagedStorage backing = null;

	/**
	 * 当前数据块的缓冲区
	 */
	private byte[] blockBuffer;

	/**
	 * blockOffset is where block data starts in blockBuffer; blockLength is its usable capacity.
	 */
	private int blockOffset, blockLength;

	/**
	 * Inclusive stream positions of the cached bytes; -1 means no block yet.
	 */
	private long blockStart = -1, blockEnd = -1;

	/**
	 * 脏标志及脏数据所在的缓冲区
	 */
	private boolean dirty = false;

	private byte[] dirtyBuffer = null;

	/**
	 * Inclusive stream positions of the dirty bytes held in dirtyBuffer.
	 */
	private long dirtyStart = -1, dirtyEnd = -1;

	/**
	 * 写在当前数据块之外的数据所用的缓冲区
	 */
	private byte[] writeBuffer;

	public BlockCachingStream(OpenOptions connection) {
		this.connection = connection;
	}

	public BlockCachingStream(OpenOptions connection, int blockSize) {
		this(connection);
		this .blockSize = blockSize;
		setBuffer(new byte[4096],0,4096);
	}

	/**
	 * 设置数据块缓冲区
	 */
	public void setBuffer(byte[] buffer, int offset, int len) {
		blockEnd = blockStart = dirtyEnd = dirtyStart = -1;
		blockBuffer = buffer;
		blockOffset = offset;
		blockLength = len;
	}

	protected void finalize() {
		close();
	}

	public void close() {
		if (backing != null) {
			synchronized (connection) {
				// A close error is ignored, so the references below are released anyway.
				try {
					backing.close();
				}
				catch (SQLException ioe) {
				}
				backing = null;
			}
		}
		connection = null;
		blockBuffer = null;
	}

	/**
	 * 将脏数据写入底层存储,需要时先创建存储
	 */
	public void flushDirty() throws SQLException {
		if (dirty) {
			if (backing == null) {
				backing = FileManager.createStorage(
						"Tessaly", connection);
			}
			//脏数据在写缓冲区中
			if(dirtyBuffer==writeBuffer)
				backing.writeRange( dirtyStart, dirtyBuffer, 0, (int)(dirtyEnd - dirtyStart) + 1);
			//脏数据在当前数据块中
			else
				backing.writeRange(dirtyStart, blockBuffer, blockOffset+(int)(dirtyStart-blockStart), (int)(dirtyEnd-dirtyStart)+1);
			dirty=false;
		}
	}

	//流的长度,包括尚未写出的脏数据
	public long length() throws SQLException {
		long length = 0L;
		synchronized (connection) {
			if (backing!=null) length=backing.length();
		}
		// Example: backing length 100 and dirty range 90..149 give 150.
		if(dirty&&(dirtyEnd+1)>length) length=dirtyEnd+1;
		return length;
	}

	/**
	 * 设置流的长度;长度小于数据块长度且无底层存储(或长度为0)时截短缓存的数据并关闭底层存储
	 */
	public void setLength(long length) throws SQLException {
		// Below the block length, with no backing storage or a length of 0, the data is trimmed in
		// memory and the backing storage is dropped. Otherwise bytes below the length may live only
		// in backing storage, so it flushes first and then passes the length on.
		if (length<blockLength&&(backing==null||length==0))
		{
			//截短脏数据
			if (dirty) {
				// A dirty range starting at or past the new length is discarded; one crossing it
				// is cut to end at length-1.
				if((dirtyStart+1)>length)
					dirty=false;
				else if((dirtyEnd+1)>length)
					dirtyEnd=length-1;
			}
			//截短当前数据块
			if((blockEnd+1)>length) blockEnd=length-1;
			synchronized(connection){
				if (backing!=null){
					backing.close();
					backing=null;
				}
			}
		}
		else
		{
			flushDirty();
			if (backing!=null) backing.setLength(length);
			//截短当前数据块
			if((blockEnd+1)>length) blockEnd=length-1;
		}
	}
	
	/**
	 * 写入数据:先写入当前数据块,写不下的部分写入写缓冲区
	 */
	public synchronized void write(long pos, byte[] buf, int offset,
			int len) throws SQLException
	{
		// The first non-empty write anchors the block at pos.
		if (blockStart<0)
		{
			if (len<=0) return;
			blockEnd=blockStart=pos;
		}
		
		//写入位置在当前数据块内或紧接其后
		if (pos>=blockStart&&pos<=(blockEnd+1))
		{
			if(dirty&&dirtyBuffer==writeBuffer)
			{
				flushDirty();
			}
				
			long endOffset=pos-blockStart+len;
			//扩充缓冲区时额外预留的字节数
			int patch=8192;
			// Slack is 8192 bytes, or 32768 for writes over 2048 bytes, and growth happens only
			// within blockSize: blockLength 4096, a write ending at offset 5000 and blockSize
			// 20000 grow the buffer to 13192.
			if (len>(patch>>2)) patch<<=2;
			if (blockLength<endOffset&&blockSize>=endOffset+patch)
			{
				blockBuffer=com.dorlafen.global.ArrayUtils.resize
				(blockBuffer,0,blockLength,(int)endOffset+patch);
				dirtyBuffer=blockBuffer;
				blockLength=blockBuffer.length;
			}
			//超出数据块的部分稍后写入
			int overflow=(int)(endOffset-blockLength);
			if (overflow>0) len-=overflow;
			if(len>0)
			{
				System.arraycopy(buf,offset,blockBuffer,blockOffset+(int) (pos - blockStart),len);
				if(pos+len-1>blockEnd) blockEnd=pos+len-1;

				if (dirty) {
					if (pos<dirtyStart) dirtyStart=pos;
					{
						if((dirtyEnd+1)<(pos+len))
							dirtyEnd=pos+len-1;
					}
				}
				else
				{
					dirtyStart=pos;
					dirtyEnd=pos+len-1;
					dirtyBuffer=blockBuffer;
					dirty=true;
				}
			}
			if (overflow<=0) return;
			pos+=len;
			offset+=len;
			len=overflow;
		}

		if(dirty&&dirtyBuffer!=writeBuffer)
		{
			flushDirty();
		}
		//与当前数据块重叠的部分同时写入数据块
		long overlapStart=Math.max(pos,blockStart), overlapEnd=Math.min(pos+len-1,blockEnd);
		if (overlapStart<=overlapEnd)
			System.arraycopy(buf,offset+(int)(overlapStart-pos),blockBuffer,blockOffset+(int)(overlapStart-blockStart),(int)(overlapEnd-overlapStart)+1);
		if (!dirty)
		{
			dirtyEnd=pos;
			dirtyStart=pos;
		}
		//写入位置在写缓冲区的脏数据内或紧接其后
		if (pos>=dirtyStart&&pos<=(dirtyEnd+1))
		{
			long endOffset=pos-dirtyStart+len;
			// The write buffer is created on first use; it only accepts data that continues the
			// dirty range.
			if (writeBuffer==null) writeBuffer=new byte[32768];
			int overflow=(int)(endOffset-writeBuffer.length);
			if (overflow>0) len-=overflow;
			if(len>0)
			{
				System.arraycopy(buf,offset,writeBuffer,(int) (pos - dirtyStart),len);
				if(pos+len-1>dirtyEnd) dirtyEnd=pos+len-1;

				if (dirty) {
					if (pos>=dirtyStart&&pos<=(dirtyEnd+1))
					{
						if((dirtyEnd+1)<(pos+len))
							dirtyEnd=pos+len-1;
					}
				}
				else
				{
					dirtyStart=pos;
					dirtyEnd=pos+len-1;
					dirtyBuffer=writeBuffer;
					dirty=true;
				}
			}
			if (overflow<=0) return;
			pos+=len;
			offset+=len;
			len=overflow;
		}
		//写出脏数据后继续写入剩余部分
		flushDirty();
		write(pos,buf,offset,len);
	}
	
	/**
	 * 读取数据,需要时从底层存储载入所在的数据块
	 */
	public synchronized int read(long pos, byte[] buf, int offset,int len) throws SQLException
	{
		if (backing==null)
		{
			// With no backing storage only the cached block exists; positions outside it read as
			// -1.
			if (pos<blockStart||pos>blockEnd) return -1;
		}
		else
		{
			if (pos<blockStart||(pos+len-1)>blockEnd)
			{
				//要读的范围与脏数据重叠
				if (dirty&&(pos+len>dirtyStart)&&pos<=dirtyEnd)
					flushDirty();
				if (pos<blockStart||pos>blockEnd)
				{
					if(dirty) flushDirty();
					//改用固定的4096字节数据块
					if(blockSize>0)
					{
						blockSize=-1;
						blockLength=4096;
						blockBuffer=new byte [blockLength];
					}
					long getBlock=pos/blockLength*blockLength;
					int readcount=backing.readBlock(getBlock,blockBuffer,blockOffset,blockLength);
					blockStart=getBlock;
					blockEnd=getBlock+readcount-1;
					if (pos<blockStart||pos>blockEnd) return -1;
				}
			}
		}
		// A read that runs past the block copies what it holds and recurses from blockEnd+1; a
		// recursive -1 leaves the partial count as the result.
		int readcount=(int) (blockEnd-pos)+1;
		if (readcount>=len)
		{
			System.arraycopy(blockBuffer,blockOffset+(int) (pos-blockStart),buf,offset,len);
			return len;
		}
		else
		{
			System.arraycopy(blockBuffer,blockOffset+(int)(pos-blockStart),buf,offset,readcount);
			int result=read(blockEnd+1,buf,offset+readcount,len-readcount);
			if (result>0)
				readcount+=result;
			return readcount;
		}
	}

	//set the current position
	public synchronized void seek(long position) throws SQLException
	{
		if (dirty)	flushDirty();
		
		// Seek keeps no position of its own; it only flushes and preloads the aligned block
		// holding position.
		if (backing!=null&&(position<blockStart||position>blockEnd)) {
			//载入包含该位置的数据块
			long getBlock=position/blockLength*blockLength;
			int readcount=backing.readBlock(getBlock,blockBuffer,blockOffset,blockLength);
			blockStart=getBlock;
			blockEnd=getBlock+readcount-1;
		}	
	}
}
