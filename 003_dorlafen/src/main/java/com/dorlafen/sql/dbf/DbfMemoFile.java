/*
 * Reads and writes memo values for DBF tables in several memo file layouts, picked by the type set
 * on the memo file node and by the memoType code. The constructor opens the stream, probes for
 * SIxMemo and FlexFile signatures, and loads the block count and block length from the header.
 * read follows a block number to a block header and returns raw bytes, a ReadOnlyBlob or a decoded
 * typed value. write takes an exclusive lock, encodes the value, asks allocateBlocks for the tail
 * block and then writes the header and the data. blockCount, blockLength and bufferSize are shared
 * by every path and mirror the file header.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.text.DateCodec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ReadOnlyBlob;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobAddress;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.Session;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * DBF Memo file IO
 */
 
class DbfMemoFile
{
	/**
	 * Memo format code given by the caller, forced to 140 when memoExt is set; it picks the layout
	 * in the default branches of the constructor, read, write and allocateBlocks, used when the
	 * node type matches none of the explicit cases.
	 */
	private int memoType;
	/**
	 * Null after close; every method except close and upgrade dereferences it without a check.
	 */
	protected AbstractLobStream file=null;
	protected FileNode table=null;
	/**
	 * Size in bytes of the header area; buildHeader copies this many bytes and zap truncates the
	 * file to it.
	 */
	protected int bufferSize;
	/**
	 * In-memory copy of the next-free-block number kept at offset 0 of the file; allocateBlocks
	 * and zap write each change back so the two stay equal.
	 */
	protected int blockCount;
	/**
	 * Bytes per block; block n starts at byte n*blockLength.
	 */
	protected int blockLength;
    /**
     * Open flags; the value 16384 overrides the type-based limits that lockFile passes on.
     */
    private int flags;
    private boolean randomAccess;

	public FileNode getFile()
	{
		return table;
	}

	/**
	 * Flushes pending writes if the object is collected without an explicit close.
	 */
	protected void finalize() throws SQLException 
	{
		close();
	}

	/**
	 * Moves the memo stream to the given access mode, as the data file does when a table opened
	 * for reading is first written.
	 */
	protected synchronized void upgrade(int mode) throws SQLException
	{
		if(file!=null)
			file.upgrade(mode);
	}

	protected synchronized void close() throws SQLException 
	{
		if(file!=null)
		{
			// Flushing before the reference is dropped makes buffered writes reach the file; a
			// second close finds file null and does nothing.
			file.flush();
			file=null;
		}
	}

    /**
     * Limit passed to openSegment by lockFile; with flags 16384 it is a fixed large value,
     * otherwise node type 2 gets its own limit and all other types get 0.
     */
    protected long getMaxFileSize()
    {
        if(flags==16384)
            return 4611686015206162432L;
        switch(table.getType())
        {
        case 2:
            return 4026531838L;
        default:
            return 0L;
        }
    }

    /**
     * Version flag passed to openSegment, worked out by the same flags and type cases as
     * getMaxFileSize.
     */
    protected int getVersionFlag()
    {
        if(flags==16384)
            return 1;
        switch(table.getType())
        {
        case 2:
            return 2;
        default:
            return 1;
        }
    }

    protected LobResource lockFile(final boolean shared,final int timeout) throws SQLException
    {
        try{
    	    // A false shared argument requests an exclusive segment; any SQLException from
    	    // openSegment is replaced by one lock error with code 721152, and the original
    	    // exception is not attached.
    	    return file.openSegment(null,getMaxFileSize(),getVersionFlag(),shared,timeout);
    	}catch(SQLException e)
    	{
    		throw SQLState.SQLException("Memo file "+file+" has been locked by another process",721152);
    	}
    }

	/**
	 * Picks the memo file next to the table from memoType, and index format 2 forces type 3. When
	 * the chosen file is missing and memoType is not 2, a .dbt file is used as type 2 if it
	 * exists; otherwise type 0 is recorded on the missing node. Example: memoType 4 with no .smt
	 * but an existing .dbt returns the .dbt node with type 2.
	 */
	protected static final FileNode locate(DbfTable dbf, int memoType) throws SQLException
	{
		if(dbf.getIndexFormat()==2)
			memoType=3;
		String postfix;
		switch(memoType)
		{
		case 2:
			postfix="dbt";
			break;
		case 3:
			postfix="dct";
			break;
		case 4:
			postfix="smt";
			break;
		default:
			postfix="fpt";
			break;
		}
		FileNode memo=dbf.getFile().withExtension(postfix);
        if(memo.exists())
        {
            // Type 0 with an existing .fpt file is promoted to 1, so the constructor takes the
            // type 1 signature checks.
            if(memoType==0)
            	memoType=1;
        }
        else if(memoType!=2)
        {
			// fall back to a dBase memo file
			FileNode plainMemo=dbf.getFile().withExtension("dbt");
			if(plainMemo.exists())
			{
				memoType=2;
				memo=plainMemo;
			}
			else
				memoType=0;
        }
   		// The constructor and every read or write path switch on the type stored here.
   		memo.setType(memoType);
   		return memo;
	}

	/**
	 * memoExt overrides memoType with 140. The header is parsed in two passes: signature probing,
	 * which can change the node type, and then field reads whose offsets and byte order depend on
	 * the final type.
	 */
	protected DbfMemoFile(int memoType, boolean memoExt, FileNode table,int openType,int openFlags,Session session) throws SQLException
	{
		this.memoType=memoType;
		if(memoExt)
			this.memoType=140;
		this.table=table;
        this.flags=openFlags;
		file=FileOpener.open(table,openType,openFlags,session);
        randomAccess=Platform.JAVA_VERSION_CODE>=14&&(file instanceof RandomAccessStore);

		// 22 bytes cover the widest header field read later, the 2-byte block length at offset 20.
		byte[] buf=new byte[22];
		// Only type 1 files of at least 512 bytes are probed; a SIxMemo signature at offset 8
		// turns the node into type 6.
		if(table.getType()==1&&file.getLength()>=512L)
		{
			file.readAt(8L,buf,0,7);
			if(buf[0]=='S' && buf[1]=='I' && buf[2]=='x' && buf[3]=='M' && buf[4]=='e' && buf[5]=='m' && buf[6]=='o')
				table.setType(6);
			else
			if(file.getLength() >= 1024L)
			{
				// A FlexFile signature at offset 512 needs a file of at least 1024 bytes; byte 8
				// after it must be 0x33 or construction fails, and byte 9 equal to 2 selects type
				// 7, any other value type 5.
				file.readAt(512L,buf,0,10);
				if(buf[0]=='F' && buf[1]=='l' && buf[2]=='e' && buf[3]=='x' && buf[4]=='F'&& buf[5]=='i'&& buf[6]=='l'&& buf[7]=='e')
				{
					if(buf[8]!=0x33)
						throw SQLState.SQLException("DBF driver doesn't support FlexFile"+buf[8]+". Please email support@vendor.example a dbf sample file with your memo file.", 786689);
					if(buf[9]==2)
					{
						table.setType(7);
					}
					else
					{
						table.setType(5);
					}
				}
			}
		}

        file.readAt(0L,buf,0,22);
		switch(table.getType())
		{
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
			// Types 1, 3, 5, 6 and 7 keep the next-free-block count big-endian at offset 0, types
			// 2 and 4 little-endian; any other type leaves blockCount at 0.
			blockCount=ByteCodec.readIntBE(buf,0,4);
			break;
		case 2:
		case 4:
			blockCount=ByteCodec.readInt(buf,0,4);
			break;
		default:
			break;
		}
		switch(table.getType())
		{
		case 1:
		case 3:
		case 6:
			bufferSize=512;
			// For types 1, 3 and 6 the block length is a big-endian short at offset 6, behind a
			// 512-byte header area.
			blockLength=ByteCodec.readIntBE(buf,6,2);
			break;
		case 4:
			bufferSize=512;
			blockLength=ByteCodec.readInt(buf,4,4);
			break;
		case 5:
			// Types 5 and 7 use a 1024-byte header area with a big-endian 4-byte block length at
			// offset 4.
			bufferSize=1024;
			blockLength=ByteCodec.readIntBE(buf,4,4);
			break;
		case 7:
			bufferSize=1024;
			blockLength=ByteCodec.readIntBE(buf,4,4);
			if(blockLength==0)
			{	// block length is then kept at offset 540
				file.readAt(540L,buf,0,2);
				blockLength=ByteCodec.readInt(buf,0,2);
			}
			break;
		default:
			// Types without a case fall back to memoType. 131 fixes blocks at 512 bytes; 139, 140
			// and 203 read a little-endian short at 20; the rest read a big-endian int at 4.
			// bufferSize never goes below 512: a block length of 64 gives 512, one of 1024 gives
			// 1024.
			switch(this.memoType)
			{
			case 131:
				blockLength=512;
				bufferSize=blockLength;
				break;
			case 139:
			case 140:
			case 203:
				blockLength=ByteCodec.readInt(buf,20,2);
				// A zero block length is read as 512, so the block arithmetic elsewhere never
				// divides by zero.
				if(blockLength==0)
					blockLength=512;
				if(blockLength>512)
					bufferSize=blockLength;
				else
					bufferSize=512;
				break;
			default:
				blockLength=ByteCodec.readIntBE(buf,4,4);
				if(blockLength==0)
					blockLength=512;
				if(blockLength>512)
					bufferSize=blockLength;
				else
					bufferSize=512;
				break;
			}
			break;
		}
	}

	protected synchronized void setFileSize(int size) throws SQLException 
	{
		// Cuts or extends the memo stream to size bytes; int size limits this to about 2 GB.
		file.truncateTo(size);
	}

	// builds the header block of a memo file; the caller writes it to the file
	protected static final byte[] buildHeader(DbfMemoFile file,String tablename,short dbflagType,int minBufferSize, String chartype) throws SQLException
	{
		// With no open file the header size and default block length come from dbflagType; with an
		// open file its current header of bufferSize bytes is copied and its block length kept,
		// and the count fields are then rewritten.
		byte[] buf;
		if(file==null)
		{
			int headerSize;
			switch(dbflagType)
			{
            case 48:
            case 49:
            case 50:
            case 245:
				headerSize=512;
				break;
			case 131:
				minBufferSize=512;
				headerSize=minBufferSize;
				break;
			case 139:
			case 140:
			case 203:
				// A block length that is zero or not a multiple of 512 becomes 512; for example
				// 1000 becomes 512 and 1024 stays, giving a 1024-byte header.
				if(minBufferSize==0||minBufferSize%512!=0)
					minBufferSize=512;
				headerSize=minBufferSize;
				break;
			case 229:
				headerSize=512;
				// Type 229 keeps a 512-byte header and uses 128-byte blocks by default.
				if(minBufferSize==0)
					minBufferSize=128;
				break;
			default:
				headerSize=512;
				if(minBufferSize==0||minBufferSize%512!=0)
					minBufferSize=512;
				break;
			}
			buf=new byte[headerSize];
		}else
		{
			buf=new byte[file.bufferSize];
			file.file.readBytesAt(0L,buf);
			minBufferSize=file.blockLength;
		}
		switch(dbflagType)
		{
		case 48:
		case 49:
		case 50:
		case 245:
		{
			// The first free block is ceil(512/minBufferSize), written big-endian with the block
			// length beside it; for example 100-byte blocks give 5 remainder 12, so the count is
			// 6.
			int tmpblock=512/minBufferSize;
			if(512%minBufferSize != 0)
				tmpblock++;
            ByteCodec.writeIntBE(tmpblock,buf,0,4);
			ByteCodec.writeIntBE(minBufferSize,buf,4,4);
			break;
		}
		case 229:
			ByteCodec.writeInt(1, buf, 0, 4);
			// the block length, little-endian at 4, where an SMT file's reader takes it
			ByteCodec.writeInt(minBufferSize, buf, 4, 4);
			break;
		default:
			// The count is the header length divided by the block length, e.g. a 1024-byte header
			// with 512-byte blocks gives 2.
			ByteCodec.writeInt(buf.length/minBufferSize, buf, 0, 4);
			break;
		}
		switch(dbflagType)
		{
		case 139:
		case 140:
			// Types 139 and 140 get up to 8 bytes of table name at offset 8, fixed values at 17
			// and 19, and the block length at offset 20, where the constructor reads it for
			// memoType 139, 140 and 203.
			ArrayUtils.copyInto(StringUtils.getBytes(tablename,chartype),buf,8,8);
			ByteCodec.writeInt(512,buf,17,2);
			buf[19]=1;
			ByteCodec.writeInt(minBufferSize,buf,20,2);
			break;
		case 229:
			// The constructor tests for this signature at offset 8 to switch a type 1 node to type
			// 6.
			buf[8]=(byte)'S';
			buf[9]=(byte)'I';
			buf[10]=(byte)'x';
			buf[11]=(byte)'M';
			buf[12]=(byte)'e';
			buf[13]=(byte)'m';
			buf[14]=(byte)'o';
			break;
		default:
			break;
		}
		return buf;
	}

	private long blockOffset(int block)
	{
		// Multiplying in long keeps large block numbers from overflowing; block 5,000,000 times
		// 512 is 2,560,000,000, beyond the int range.
		return (long)block * blockLength;
	}

	protected Object read(DbfField field, int block, int fieldLength, String chartype) throws SQLException
	{
		// Each call starts an empty visited set, so a chain of block references inside one value
		// is followed at most once per block.
		return readMemoValue(field,block,fieldLength,chartype,new HashSet<Integer>());
	}

	// visited holds the blocks already passed while following memo block references
	private Object readMemoValue(DbfField field, int block, int fieldLength, String chartype, Set<Integer> visited) throws SQLException
	{
		long pos = blockOffset(block);
		// Block 0 or below, which writeMemoData returns for a null value, reads as null, and so
		// does a block already in visited, which ends a reference cycle.
		if( block>=1 && pos>=0L && visited.add(Integer.valueOf(block)))
		{
			switch(table.getType())
			{
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
			{
				// Each block starts with an 8-byte header: type 6 takes its type from the first 2
				// bytes and the others from 4, and all take the big-endian length at offset 4.
				byte[] buf=new byte[8];
				file.readAt(pos,buf,0,8);
				int type;
				switch(table.getType())
				{
				case 6:
					type=ByteCodec.readIntBE(buf,0,2);
					break;
				default:
					type=ByteCodec.readIntBE(buf,0,4);
					break;
				}
				// A value needs a positive length, except types 1006 to 1008, which carry no data;
				// a length above 65536 is accepted only if the file holds it all, e.g. pos 1024
				// and length 100000 need at least 101032 bytes.
				int localLength=ByteCodec.readIntBE(buf,4,4);
				if((localLength>0 || (type>=1006 && type<=1008)) && (localLength<=65536 || file.getLength()>=pos+8L+localLength))
				{
					// Cases that break fall through to the raw-bytes path below; the others return
					// a decoded value, and unknown types return null.
					switch(type)
					{
					case 0:
						if(table.getType()==6)
							return null;
						break;
					case 1:
						break;
					case 2:
						if(table.getType()==6)
						{
							file.readAt(pos+6L,buf,0,4);
							return ValueConverter.toInteger(ByteCodec.readInt(buf,0,4));
						}
						break;
					case 8:
						ByteCodec.readInt(buf,2,2);
						ByteCodec.readInt(buf,4,2);
						file.readAt(pos+8L,buf,0,8);
						return ValueConverter.toDouble(ByteCodec.readLong(buf,0,8));
					case 32:
						file.readAt(pos+6L,buf,0,4);
						return DateCodec.toDate(ByteCodec.readLong(buf,0,4));
					case 128:
						return (ByteCodec.readInt(buf,6,2) != 0) ? Boolean.TRUE : Boolean.FALSE;
					// The payload is a root array without a leading type byte, the form
					// encodeValue writes when isRootArray is true.
					case 1002:           // array
					{
						byte[] data=new byte[localLength];
						file.readBytesAt(pos+8L,data);
						return decodeValue(data,new int[1],true,chartype);
					}
					case 1006:
						return null;
					case 1007:
						return Boolean.TRUE;
					case 1008:
						return Boolean.FALSE;
					case 1009:
						file.readAt(pos+8L,buf,0,4);
						return DateCodec.toDate(ByteCodec.readLong(buf,0,4));
					// A length of 1 means the 4 payload bytes name another block; the recursion
					// shares visited, so a loop A to B to A ends in null.
					case 1010:
					case 1011:
						// reference to another memo block
						if(localLength==1)
						{
							file.readAt(pos+8L,buf,0,4);
							return readMemoValue(field,ByteCodec.readInt(buf,0,4),fieldLength,chartype,visited);
						}
						break;
					case 1012:
					{
						file.readAt(pos+8L,buf,0,2);
						int tmpShort=ByteCodec.readInt(buf,0,2);
						return new Short((short)tmpShort);
					}
					case 1013:
						file.readAt(pos+8L,buf,0,2);
						return ValueConverter.toInteger(ByteCodec.readInt(buf,0,2));
					case 1014:
						file.readAt(pos+8L,buf,0,4);
						return ValueConverter.toInteger(ByteCodec.readInt(buf,0,4));
					case 1015:
						file.readAt(pos+8L,buf,0,4);
						return ValueConverter.toFloat(ByteCodec.readLong(buf,0,4));
					case 1016:
					case 1017:            //DOUBLE 
						file.readAt(pos+8L,buf,0,8);
						return ValueConverter.toDouble(ByteCodec.readLong(buf,0,8));
					// The length used for the raw bytes is replaced by the 2-byte field at offset
					// 2 of the header.
					case 1024:
						localLength=ByteCodec.readInt(buf,2,2);
						break;
					// The element count at offset 2 must be 0, which yields an empty array; any
					// count of 1 or more is an error.
					case 0x8000:         // array of SixMemo, unknown
					{
						int count=ByteCodec.readInt(buf,2,2);
						Object[] array=new Object[count];
						if(1<=count)
							throw SQLState.SQLException("An unknown SIxMemo array type in memory file", 40960);
						return array;
					}
					default:
						return null;
					}
					if(localLength>256&&field.getLobMode()!=-1)
					{	//blob file, skip reading to memory prevent from OutOfMemeory exception
						// With more than 256 bytes and a lob mode other than -1, the result is a
						// ReadOnlyBlob over the file range, e.g. 300 bytes from pos+8, and no copy
						// is made.
						LobAddress addr=new LobAddress();
						addr.set(pos+8L,localLength);
						return new ReadOnlyBlob(file,addr);
					}
					// Shorter values, or values whose field has lob mode -1, are copied whole into
					// a new array.
					byte[] data=new byte[localLength];
					file.readBytesAt(pos+8L,data);
					return data;
				}
				return null;
			}
			case 4:
			{
				// Type 4 blocks have no header; exactly fieldLength bytes from the caller are read
				// from the block start.
				byte[] data=new byte[fieldLength];
				file.readBytesAt(pos,data);
				return data;
			}
			default:
				switch(memoType)
				{
				case 123:
				case 139:
				case 140:
				case 203:
				{
					// For 139, 140 and 203 the first 4 bytes must read 0x8ffff, the marker
					// writeMemoData builds from FF FF 08 00, or the result is null.
					byte[] buf=new byte[8];
					file.readAt(pos,buf,0,8);
					if(ByteCodec.readInt(buf,0,4)!=0x8ffff)
						return null;
					int localLength=ByteCodec.readInt(buf,4,4);
					// The stored length counts the 8 header bytes, so 108 yields 100 data bytes; a
					// length of 8 or less is null.
					if(localLength>8&&(localLength<=65536||file.getLength()>=pos+localLength))
					{
						localLength-=8;
						byte[] data=new byte[localLength];
						file.readAt(pos+8L,data,0,localLength);
						return data;
					}
					return null;
				}
				// memoType 131 has no length field; the file is read in blockLength chunks from
				// pos until two consecutive 0x1A bytes appear.
				case 131:
				{	// the memo text ends with two 0x1A bytes
					byte[] buf=new byte[blockLength];
					// prev starts as a value other than 0x1A, so the first byte read cannot
					// complete a pair; prev carries over chunk borders, so a pair split across two
					// chunks is still found.
					byte prev=90;
					boolean endFound=false;
					int firstEnd=-1;
					int total=0;
					int read;
					while((read=file.readBytesAt(pos+total,buf))>=0)
					{
						int j=0;
						for(;j<read;j++)
						{
							if(buf[j]==26)
							{
								if(prev==26)
								{
									endFound=true;
									break;
								}
								if(firstEnd<0)
									firstEnd=total+j;
							}
							prev=buf[j];
						}
						if(endFound)
						{
							// On the second 0x1A at index j the length stops before the first one;
							// for data A B 0x1A 0x1A in one chunk, j is 3 and total becomes 2.
							total+=j-1;
							break;
						}
						total+=j;
					}
					if(!endFound)
					{
						if(prev==26)
							total--;
						else if(firstEnd>=0)
							total=firstEnd;
					}
					if(total<=0)
						return null;
					// The pair can only lie in the first chunk when total is below blockLength-1,
					// and then buf still holds those bytes; otherwise total bytes are read again
					// from pos.
					if(total<blockLength-1&&endFound)
					{	// reuse buffer if the pair ends in the first block read (buf holds the last)
						return ArrayUtils.subArray(buf,0,total);
					}
					byte[] data=new byte[total];
					file.readBytesAt(pos,data);
					return data;
				}
				default:
				{
					byte[] buf=new byte[8];
					file.readAt(pos,buf,0,8);
					// The type at offset 0 is ignored and the length at 4, read with readInt,
					// counts only the data after the 8-byte header.
					int localLength=ByteCodec.readInt(buf,4,4);
					if(localLength>0&&(localLength<=65536||file.getLength()>=pos+8L+localLength))
					{
						byte[] data=new byte[localLength];
						file.readAt(pos+8L,data,0,localLength);
						return data;
					}
					return null;
				}
				}
			}
		}
		return null;
	}

	// decodes one typed value of a memo array; the root array carries no type byte
	private static Object decodeValue(byte[] buf,int[] offset,boolean isRootArray,String chartype)
	{
		// offset is a one-element cursor shared through the recursion; each case moves it past its
		// value before the bounds check, so a truncated value returns null and leaves the cursor
		// at or past the end.
		int off=offset[0];
		int type;
		if(isRootArray)
		{
			type=12;
		}else
		{
			// Past the end of buf null is returned and the cursor is left unchanged.
			if(buf.length<=off)
				return null;
			type=buf[off++]&0xff;
			offset[0]=off;
		}
		// Type codes 24 to 26 carry no payload and leave the cursor in place; encodeValue writes
		// 25 and 26 for booleans and 0 for null.
		switch(type)
		{
		case 0:
			return null;
		case 1:
		case 2:
			offset[0]=off+1;
			if(off<buf.length)
				return (char)buf[off]+"";
			return null;
		case 3:
			offset[0]=off+2;
			if(off+2<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,2);
				return new Short((short)value);
			}
			return null;
		case 4:
			offset[0]=off+2;
			if(off+2<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,2);
				return new Integer(value);
			}
			return null;
		case 5:
			offset[0]=off+4;
			if(off+4<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,4);
				return new Integer(value);
			}
			return null;
		// A 2-byte length precedes the characters, which are decoded with chartype; when that
		// length runs past buf the cursor still jumps past it and null is returned.
		case 7:		//string
			offset[0]=off+2;
			if(off+2<=buf.length)
			{
				int strlen=ByteCodec.readInt(buf,off,2);
				off+=2;
				offset[0]=off+strlen;
				if(off+strlen<=buf.length)
					return StringUtils.newString(buf,off,strlen,chartype);
				return null;
			}
			return null;
		case 9:
			offset[0]=off+8;
			if(off+8<=buf.length)
				return ValueConverter.toDouble(ByteCodec.readLong(buf,off,8));
			return null;
		case 10:
		case 14:
			offset[0]=off+4;
			if(off+4<=buf.length)
				return DateCodec.toDate(ByteCodec.readLong(buf,off,4));
			return null;
		case 11:
			offset[0]=off+1;
			if(off<buf.length)
				return (buf[off]!=0)?Boolean.TRUE:Boolean.FALSE;
			return null;
		case 12:	//array
			offset[0]=off+2;
			if(off+2<=buf.length)
			{
				// Each element needs at least its type byte, so a count above the remaining bytes
				// returns null; for example a count of 10 with 4 bytes left.
				int arraylen=ByteCodec.readInt(buf,off,2);
				off+=2;
				// every element takes at least its type byte
				if(arraylen>buf.length-off)
					return null;
				// The loop stops once the cursor reaches the end, leaving the remaining elements
				// null.
				Object[] array=new Object[arraylen];
				for(int j=0;j<arraylen;j++)
				{
					array[j]=decodeValue(buf,offset,false,chartype);
					if(offset[0]>=buf.length)
						break;
				}
				return array;
			}
			return null;
		// Two leading bytes are read into locals that are not used afterwards; the result is the 8
		// bytes at off+2 read as a double.
		case 15:
			offset[0]=off+10;
			if(off+10<=buf.length)
			{
				int valueDecimal=buf[off];		//Decimal location
				int positive=buf[off+1];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				return ValueConverter.toDouble(ByteCodec.readLong(buf,off+2,8));
			}
			return null;
		// The character is a big-endian 2-byte value, unlike the other integer cases here.
		case 17:
		case 18:
			offset[0]=off+2;
			if(off+2<=buf.length)
			{
				int charValue=ByteCodec.readIntBE(buf,off,2);
				return (char)charValue+"";
			}
			return null;
		// Cases 19 to 21 read a 2- or 4-byte integer and then skip one extra trailing byte.
		case 19:
			offset[0]=off+3;
			if(off+3<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,2);
				return new Short((short)value);
			}
			return null;
		case 20:
			offset[0]=off+3;
			if(off+3<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,2);
				return new Integer(value);
			}
			return null;
		case 21:
			offset[0]=off+5;
			if(off+5<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,4);
				return new Integer(value);
			}
			return null;
		case 24:
			return null;
		case 25:
			return Boolean.TRUE;
		case 26:
			return Boolean.FALSE;
		case 27:
			offset[0]=off+10;
			if(off+10<=buf.length)
			{
				int valueDecimal=buf[off];		//Decimal location
				int positive=buf[off+1];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				return ValueConverter.toDouble(ByteCodec.readLong(buf,off+2,8));
			}
			return null;
		// Only the first byte is read as the value, although 3 bytes are consumed.
		case 28:
		case 29:
			offset[0]=off+3;
			if(off+3<=buf.length)
			{
				int valueDecimal=buf[off+1];		//Decimal location
				int positive=buf[off+2];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				return ValueConverter.toDouble(ByteCodec.readLong(buf,off,1));
			}
			return null;
		case 30:
			offset[0]=off+4;
			if(off+3<=buf.length)
			{
				int valueDecimal=buf[off+2];		//Decimal location
				int positive=buf[off+3];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				int value=ByteCodec.readInt(buf,off,2);
				return new Short((short)value);
			}
			return null;
		case 31:
			offset[0]=off+4;
			if(off+3<=buf.length)
			{
				int valueDecimal=buf[off+2];		//Decimal location
				int positive=buf[off+3];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				int value=ByteCodec.readInt(buf,off,2);
				return new Integer(value);
			}
			return null;
		case 32:
			offset[0]=off+6;
			if(off+6<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,4);
				int valueDecimal=buf[off+4];		//Decimal location
				int positive=buf[off+5];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				return new Integer(value);
			}
			return null;
		case 33:
			offset[0]=off+6;
			if(off+6<=buf.length)
			{
				int value=ByteCodec.readInt(buf,off,4);
				int valueDecimal=buf[off+4];		//Decimal location
				int positive=buf[off+5];
				if(positive!=0)
					valueDecimal=valueDecimal-(positive+1);
				return new Long(value);
			}
			return null;
		default:
			return null;
		}
	}

	/**
	 * Writes the forms decodeValue reads: 0 null, 25 or 26 boolean, 14 date as a 4-byte Julian
	 * day, 3 short, 5 int, 9 any other Number as double bits, 12 array with a 2-byte count, 7
	 * string.
	 */
	private static void encodeValue(ByteArrayBuffer bytes,DbfField field, Object fieldValue, boolean isRootArray, String chartype) throws SQLException
	{
		// Short and Integer are tested before Number so they keep their narrow codes; a Long 5,
		// for example, goes out as type 9 holding the double 5.0.
		if(fieldValue==null)
		{
			bytes.writeByte((byte)0);
		}else
		if(fieldValue instanceof Boolean)
		{
			bytes.writeByte( ((Boolean)fieldValue).booleanValue() ? (byte)25 : (byte)26);
		}else
		if(fieldValue instanceof Date)
		{
			bytes.writeByte( (byte)14);
			bytes.writeIntLE((int)DateCodec.toJulianDay((Date)fieldValue));
		}else
		if(fieldValue instanceof Short)
		{
			bytes.writeByte( (byte)3);
			bytes.writeShortLE(((Number)fieldValue).shortValue());
		}else
		if(fieldValue instanceof Integer)
		{
			bytes.writeByte( (byte)5);
			bytes.writeIntLE(((Number)fieldValue).intValue());
		}else
		if(fieldValue instanceof Number)
		{
			bytes.writeByte( (byte)9);
			bytes.writeLongLE(ValueConverter.doubleToBits(((Number)fieldValue).doubleValue()));
		}else
		if(fieldValue instanceof Object[])	
		{	// the root array is written without a type byte
			if(!isRootArray)
				bytes.writeByte( (byte)12);
			Object[] array=(Object[])fieldValue;
			bytes.writeShortLE(array.length);
			for(int j=0;j<array.length;j++)
			{
				encodeValue(bytes,field,array[j],false,chartype);
			}
		}else
		{	//string type
			bytes.writeByte( (byte)7);
			byte[] tmpbytes=DbfTable.toFieldBytes(field,fieldValue, chartype);
			// A null byte result from toFieldBytes is given length 0.
			bytes.writeShortLE(tmpbytes==null?0:tmpbytes.length);
			bytes.write(tmpbytes);
		}
	}

	/**
	 * The exclusive lock spans both allocation and the data write, and finally releases it even
	 * when writing fails; synchronized keeps threads of this process from interleaving blockCount
	 * updates.
	 */
	protected synchronized int write(DbfField field, Object fieldValue, String chartype, int timeoutSeconds) throws SQLException
	{
		LobResource lockres = lockFile( false, timeoutSeconds );
		try{
            return writeMemoData(field,fieldValue,chartype);
    	}finally{
            LobResource.releaseQuietly(lockres);
    	}
	}

    // returns the first block of the written value
    private int writeMemoData(DbfField field, Object fieldValue, String chartype) throws SQLException
    {
        // Null is stored as block 0, which readMemoValue turns back into null without touching the
        // file.
        if(fieldValue==null)
        {
            return 0;
        }

		byte[] tmpbytes;
		int block;
		long pos;
		switch(table.getType())
		{
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
		{
            ByteArrayBuffer bytes=new ByteArrayBuffer();
            int type;
			// The default block type comes from the field's dbfType: 74, 77 and 88 give 1, 80
			// gives 0, any other gives 2.
			switch(field.dbfType)
			{
			case 74:
			case 77:
			case 88:
				type=1;
				break;
            case 80:
				type=0;
				break;
			default:
				type=2;
				break;
			}
			boolean isboo=false;
			// For types 5 and 7, typed values get the codes readMemoValue decodes: arrays 1002,
			// booleans 1007 or 1008 with no payload, Short 1012, Integer 1014, Double 1016; dates
			// and other values stay empty and fall back to field bytes.
			switch(table.getType())
			{
            case 5:
            case 7:
				if (fieldValue instanceof Object[]) {
				    type = 1002;
				    encodeValue(bytes,field, fieldValue, true, chartype);
				}else
                if(fieldValue instanceof Boolean)
                {
                    // isboo marks the empty payload as intended, so the field-bytes fallback below
                    // does not run for a boolean.
                    isboo=true;
                    type= ((Boolean)fieldValue).booleanValue() ? 1007 : 1008;
                }else if(fieldValue instanceof Date)
				{
					;
				}else if(fieldValue instanceof Short)
                {
                    type=1012;
                    bytes.writeShortLE(((Number)fieldValue).shortValue());
                }else if(fieldValue instanceof Integer)
				{
					type=1014;
                    bytes.writeIntLE(((Number)fieldValue).intValue());
				}else if(fieldValue instanceof Double)
                {
                    type=1016;
                    bytes.writeLongLE(ValueConverter.doubleToBits(((Number)fieldValue).doubleValue()));
                }
				break;
			case 6:
                // For type 6 an Integer is written with type 2; any other value falls back to
                // field bytes.
                if(fieldValue instanceof Number&&!(fieldValue instanceof Double)&&!(fieldValue instanceof Float) &&!(fieldValue instanceof BigDecimal))
				{
					if(fieldValue instanceof Integer)
					{
						type=2;
						bytes.write(ByteCodec.intToBytes(((Number)fieldValue).intValue()));
					}
					else if(fieldValue instanceof Date)
					{
						;
					}
					else if(fieldValue instanceof Boolean)
					{
						type=128;
						tmpbytes=new byte[2];
						if((Boolean)fieldValue)
							tmpbytes[0]=1;
						bytes.write(tmpbytes);
					}
				}
				break;
			default:
				break;
			}
			// An empty buffer means no typed encoding was made; a null from toFieldBytes stores
			// nothing and returns block 0.
			if(bytes.size()==0&&!isboo)
			{
				tmpbytes=DbfTable.toFieldBytes(field,fieldValue, chartype);
				if(tmpbytes==null)
					return 0;
				bytes.write(tmpbytes);
			}
            // allocateBlocks has already written the new next-free-block count before any data is
            // written here.
            block=allocateBlocks(bytes.size());
        	pos=blockOffset(block);
			switch(table.getType())
			{
            // Type 6 writes a 2-byte type, the length at +2 and the data at +6; the others write a
            // 4-byte type, the length at +4 and the data at +8. Example: 10 bytes at block 3 with
            // 64-byte blocks put the header at 192 and the data at 200 to 209.
            case 6:
				file.writeBytesAt(pos,ByteCodec.shortToBytes((short)type));
				file.writeIntBEAt(pos+2L,bytes.size());
				file.writeAt(pos+6L,bytes.getBuffer(),0,bytes.size());
				return block;
            default:
				file.writeIntBEAt(pos,type);
				file.writeIntBEAt(pos+4L,bytes.size());
				file.writeAt(pos+8L,bytes.getBuffer(),0,bytes.size());
				return block;
            }
		}
        // Type 4 stores the bytes with no block header; readMemoValue reads back fieldLength
        // bytes.
        case 4:
            tmpbytes=DbfTable.toFieldBytes(field,fieldValue, chartype);
            if(tmpbytes==null)
                return 0;
            block=allocateBlocks(tmpbytes.length);
            pos=blockOffset(block);
            file.writeBytesAt(pos,tmpbytes);
            break;
        default:
            tmpbytes=DbfTable.toFieldBytes(field,fieldValue, chartype);
            if(tmpbytes==null)
                return 0;
            //write new data to memo tail
            block=allocateBlocks(tmpbytes.length);
            pos=blockOffset(block);
            switch(memoType)
            {
            // One 0x1A follows the data; allocateBlocks has already made sure the memo before it
            // ends with a second one.
            case 131:
                file.writeArrayAndByte(pos,tmpbytes,(byte)26);
                return block;
			case 139:
			case 140:
			case 203:
			{
                // FF FF 08 00 is the marker readMemoValue checks, and the length field counts
                // these 8 header bytes plus the data.
                byte[] tmpbuf={-1,-1,8,0,0,0,0,0};
                ByteCodec.writeInt(tmpbytes.length+8,tmpbuf,4,4);
                file.writeBuffers(pos,tmpbuf,tmpbytes);
                return block;
			}
            default:
                throw SQLState.SQLException("Now can't support Memo field type: "+memoType, 139264);
            }
		}
        return block;
    }

	/**
	 * Drops all memo data: the count is reset to the first block after the header area and the
	 * file is truncated to bufferSize; 1 is returned.
	 */
	protected int zap() throws SQLException
	{
		switch(table.getType())
		{
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// For types 1 to 7 the count is ceil(bufferSize/blockLength), e.g. 512/64 is 8 and
			// 512/100 is 5 remainder 12, so 6.
			blockCount=bufferSize/blockLength;
			if(bufferSize%blockLength!=0)
				blockCount++;
			// SMT headers (type 4) keep the count little-endian, as the constructor reads it.
			if(table.getType()==4) file.writeIntAt(0L,blockCount); else file.writeIntBEAt(0L,blockCount);
			break;
		default:
			// All other types reset the count to 1, stored with writeIntAt, before truncating.
			switch(memoType)
			{
			case 131:
				blockCount=1;
				file.writeIntAt(0L,blockCount);
				file.truncateAt(bufferSize);
				return 1;
			default:
				blockCount=1;
				file.writeIntAt(0L,blockCount);
				file.truncateAt(bufferSize);
				return 1;
			}
		}
        file.truncateAt( bufferSize);
        return 1;
    }

	protected FileNode createTemp(int openMode,Session session) throws SQLException
	{
		// The temp memo file gets this file's type and a header copied from the current one, so
		// block length and layout match; the table name is encoded with the session charset.
		FileNode ret=table.createTemp("TMPM",table.getTempDirectory());
		ret.setType(table.getType());
		FileOpener.create(ret,buildHeader(this,table.getBaseName(),(short)memoType,blockLength,session.charset),openMode,session);
		return ret;
	}

	//return block index
	private int allocateBlocks(int length) throws SQLException
	{
        // The first free block is ceil(file length/blockLength); for example 1000 bytes with
        // 512-byte blocks give block 2.
        long end=file.getLength();
		int block=(int)(end/blockLength);

		if(end%blockLength!=0L)
			block++;

		// use the recorded next free block when it lies only a little beyond the end of the file
		if(block<blockCount&&(blockCount-block)<(65536/blockLength))
			block=blockCount;

		// This rejects a block whose start offset plus the new data length would pass 2147483647
		// bytes. It is checked before any header write, so a refused allocation leaves the file as
		// it was.
		if(block>(2147483647L-length)/blockLength)
			throw SQLState.SQLException("Memo file "+file+" can't beyond a maximum file size of 2GB.",786950);
		// A recorded count less than 65536 bytes beyond the end is taken instead of the file end,
		// e.g. up to 127 blocks ahead with 512-byte blocks; when the chosen block differs from the
		// count, the header is updated before the data lands.
		if(block!=blockCount)
		{
			blockCount=block;
			switch(table.getType())
			{
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
				file.writeIntBEAt(0L,blockCount);
				break;
			case 2:
			case 4:
				file.writeIntAt(0L,blockCount);
				break;
			default:
				break;
			}
		}
		// The count then moves past the new value: types 1, 3, 5, 6 and 7 add the 8-byte block
		// header, so 100 bytes at block 10 with 64-byte blocks take 108/64 = 1 remainder 44,
		// giving 12.
		switch(table.getType())
		{
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
			blockCount=block+(length+8)/blockLength;	//file length wasnot written yet
			if((length+8)%blockLength!=0)
				blockCount++;
			file.writeIntBEAt(0L,blockCount);
			break;
		case 4:
			// Type 4 has no block header, so only the data length is rounded up to whole blocks.
			blockCount+=length/blockLength;
			if(length%blockLength!=0)
				blockCount++;
			file.writeIntAt(0L,blockCount);
			break;
		default:
			switch(memoType)
			{
			case 131:
				// A memo in the block before the new one must end with a second 0x1A. Its
				// terminator is the last 0x1A of that block (a binary memo may hold others). If it
				// is the last byte of that block, the second one goes into the new block, and the
				// data moves one block further.
				if(blockCount>1)
				{	// make sure the previous memo is closed with two 0x1A bytes
					long pos=blockOffset(block);
					byte[] tmpbuf=new byte[blockLength];
					// The previous block is scanned backward from its last byte read; for example
					// with 512-byte blocks a last 0x1A at index 511 puts the second 0x1A at pos
					// and moves the block and count on by one.
					int tmpCurBytes=file.readBytesAt(pos-blockLength,tmpbuf);
					for(int i=tmpCurBytes-1;i>=0;i--)
					{
						if(tmpbuf[i]==26)
						{
							if(i<blockLength-1)
							{
								if(tmpbuf[i+1]!=26)
									file.writeByteAt(pos-blockLength+i+1L,26);
								break;
							}
							blockCount++;
							file.writeByteAt(pos,26);
							block++;
							break;
						}
					}
				}
				// The new memo's own trailing 0x1A byte is counted in the blocks it takes.
				blockCount+=(length+1)/blockLength;		//file length wasnot written yet
        		if((length+1)%blockLength!=0)
        			blockCount++;
				file.writeIntAt(0L,blockCount);
				return block;
			case 139:
			case 140:
			case 203:
				// As for the block-header types, the 8 marker and length bytes are counted, and
				// the new count is stored little-endian.
				blockCount=block+(length+8)/blockLength;	//file length wasnot written yet
				if((length+8)%blockLength!=0)
					blockCount++;
				file.writeIntAt(0L,blockCount);
				return block;
			default:
				throw SQLState.SQLException("Now can't support Memo field type: "+memoType, 139264);
			}
		}
		return block;
	}

}
