/*
 * Abstract random-access byte stream: subclasses supply the primitive seek, read, unread, write
 * and length operations, and this class builds typed big-endian readers and writers, ASCII number
 * parsing, line skipping, bit-level writes and length-prefixed object serialization on top of
 * them. All typed reads and writes share one 8-byte scratch buffer, so calls on one instance must
 * not overlap. When too few bytes arrive, typed reads return the type's MIN_VALUE (or '\0' for
 * readChar) instead of throwing. writeBits keeps its offset inside a partly filled byte in
 * bitCount from one call to the next.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Copyable;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class BinaryStreamReader extends InputStream implements Copyable 
{
	/**
	 * Eight bytes is enough for the widest typed value, a long, so readIntN needs n of at most 8.
	 */
	protected byte buffer[] = new byte[8];
	/**
	 * Number of bits already written into the current byte by writeBits, from 0 to 7.
	 */
	protected int bitCount;
	abstract public Object clone();
	@Override 
	public int read() throws IOException {
		// Adapts the SQLException primitive to InputStream's IOException contract, keeping only
		// the message.
		try  {
			return readUnsignedByte();
		}
		catch (SQLException e)	{
			throw new IOException(e.getMessage());
		}
	}

	public abstract void seek(long position) throws SQLException;

	abstract public int readUnsignedByte() throws SQLException;

	/**
	 * 退回上一个读出的字节
	 */
	abstract public void unreadByte() throws SQLException;
	public abstract long position() throws SQLException;

	public abstract int readAt(long filepos, byte[] b, int off, int len) throws SQLException;

	/**
	 * 读到文件尽头或者遇到CR/LF时返回
	 */
	public void skipLine() throws SQLException
	{
		// Consumes up to and including a line end; "\n", a lone "\r" and the pair "\r\n" each
		// count as one terminator.
		while(true) {
			int c=readUnsignedByte();
			if (c=='\n'||c==-1) return;
			if (c=='\r') {
				c=readUnsignedByte();
				if ((c!='\n')&&(c!=-1)) unreadByte();
				return;
			}
		}
	}

	public Number readDecimal (final byte first) throws SQLException {
		return parseNumber (first, true);
	}
	public Number readInteger (final byte first) throws SQLException {
		return parseNumber (first, false);
	}
	
	/**
	 * The caller has already consumed the first byte. Example: first '1', then "2.5x" gives d=12,
	 * fpval=5, scale=0.1, returns Double 12.5 and pushes 'x' back.
	 */
	private Number parseNumber (final byte first, boolean allowFP) throws SQLException
	{
		boolean neg=false, fp=false;
		double scale=1.0;
		long d=0, fpval=0;
		int c;
		// A leading '.' starts the fraction at once, so ".5" parses as 0.5.
		if (first=='-') neg=true;
		else if (first=='.') fp=true;
		else if (first>='0' && first<='9')  d = first-'0';
		else {
			unreadByte();
			throw SQLState.SQLException((char)first + "is not a digit.", 139264);
		}
		while(true) {
			c=readUnsignedByte();
			if (c>='0' && c<='9') {
				if (fp) {
					fpval = fpval*10 + (c-'0');
					scale *= 0.1;
				} else {
					d = d * 10 + (c-'0');
				}
			} else if (c=='.') {
				if (fp) throw SQLState.SQLException("Saw two '.' in a number", 139264);
				fp=true;
			} 
			else {
				break;
			}
		}
		
		// Nothing is pushed back at end of data (-1).
		if (c!=-1) unreadByte();

		if(!fp) { // 整数
			// Values below Integer.MAX_VALUE come back as Integer, larger ones as Long.
			if (d<Integer.MAX_VALUE) return new  Integer((int)(neg ? -d : d));
			else return new  Long(neg ? -d : d);
		}
		else  {   // 带小数
			double dval = d + fpval*scale;
			if (neg) dval=-dval;
			if (allowFP) return new  Double(dval);
			// readInteger rejects any fractional part, even ".0".
			throw SQLState.SQLException("Want an integer number but met " + dval, 139264);
		}
	}     
	public abstract long length() throws SQLException;   
	public abstract int readInto(byte[] b, int start, int end) throws SQLException;
	public int readInto(byte[] b) throws SQLException {
		if (b!=null) return readInto(b, 0, b.length);
		return 0;
	}
	public abstract void writeBytes(byte[] b, int start, int len) throws SQLException; 
	public void writeAll(byte[] b) throws SQLException {
		if (b!=null) writeBytes(b, 0, b.length);
	}
	public void writeByteValue(final int b) throws SQLException {
		writeByte ((byte)b);
	}
	public void writeByte(final byte b) throws SQLException {
		buffer[0]=b;
		writeBytes(buffer, 0, 1);
	}

	public abstract void writeAt(long position, byte[] b,int start, int len) throws SQLException;
	
	public short readShort() throws SQLException {	
		if (readInto(buffer,0,2)==2)
			return (short) ByteCodec.readIntBE(buffer,0,2);
		// A stored Short.MIN_VALUE reads the same as a short read.
		return Short.MIN_VALUE;
	}
	public char readChar() throws SQLException {
		if (readInto(buffer,0,2)==2)
			return (char) ByteCodec.readIntBE(buffer,0,2);

		return '\0';
	}
	public boolean readBoolean() throws SQLException {
		// Only the byte value 1 reads as true; any other byte, and -1 at end, read as false.
		return (readUnsignedByte()==1);
	}
	public int readInt() throws SQLException {
		if (readInto(buffer,0,4)==4)
			return ByteCodec.readIntBE(buffer,0,4);
		return Integer.MIN_VALUE;
	}
	
	public int readIntLittleEndian() throws SQLException {
		if (readInto(buffer,0,4)==4)
			return ByteCodec.readInt(buffer,0,4);
		return Integer.MIN_VALUE;
	}

	public int readIntN(final int n) throws SQLException {
		if (readInto(buffer,0,n)==n)
			return ByteCodec.readIntBE(buffer,0,n);
		return Integer.MIN_VALUE;
	}

	public short readUnsignedByteShort() throws SQLException {

		if (readInto(buffer,0,1)==1)
			return (short)(buffer[0]&0xff);
		return Short.MIN_VALUE;

	}

	public int readUnsignedShort() throws SQLException {

		return readIntN(2);
	}

	public long readUnsignedInt() throws SQLException {

		if (readInto(buffer,0,4)==4)
			return ByteCodec.readLongBE(buffer,0,4);
		return Long.MIN_VALUE;
	}
	public long readLong() throws SQLException {
		if (readInto(buffer,0,8)==8)
			return ByteCodec.readLongBE(buffer,0,8);
		return Long.MIN_VALUE;
	
	}
	public byte readSignedByte() throws SQLException {

		if (readInto(buffer,0,1)==1)
			return (buffer[0]);
		return Byte.MIN_VALUE;
	}

	public final void writeLong(long v) throws SQLException {
		ByteCodec.writeLongBE(v,buffer,0,8);
		writeBytes(buffer, 0, 8);
	}
    
	public final void writeLongAsInt(long v) throws SQLException {		
		writeInt ((int)v);
	}

	public final void writeShortFromInt(int v) throws SQLException {		
		writeShort ((short)v);
	}

	public final void writeShortAsByte(short v) throws SQLException {		
		writeByte ((byte)v);
	}

	public final void writeBoolean(boolean b) throws SQLException {
		writeByte (b ? (byte)1 : (byte)0);
	}

	public final void writeInt(int v) throws SQLException {
		ByteCodec.writeIntBE(v,buffer,0,4);
		writeBytes(buffer, 0, 4);
	}

	public final void writeShort(short v) throws SQLException {
		ByteCodec.writeIntBE(v,buffer,0,2);
		writeBytes(buffer, 0, 2);
	}
    
	public final void writeChar(char v) throws SQLException {	
		ByteCodec.writeIntBE(v,buffer,0,2);
		writeBytes(buffer, 0, 2);
	}

	/**
	 * 读出全部数据
	 */
	public byte[] readAll() throws SQLException {
		// readAt starts from offset 0 whatever the current position; the int cast limits the
		// result to int-sized lengths.
		byte[] b=new byte[(int)length()];
		readAt(0,b,0, b.length);
		return b;
	}
	/**
	 * 读出从当前位置到末尾的数据
   	 */
	public byte[] readTail() throws SQLException {
		byte[] b=new byte[(int)(length()-position())];
		readInto(b,0, b.length);
		return b;
	}
	/** 
	 * 读出n个字节组成的大端整数
	 */
	public int readBigEndianInt(int n) throws SQLException {
		int val=0;
		while (n-->0) val=(val<<8)|readUnsignedByte();
		return val;
	}
	
	/**
	 * 读出n个字节组成的大端长整数
	 */
	public long readBigEndianLong(int n) throws SQLException {
		long val=0;
		while (n-->0) val=(val<<8)|readUnsignedByte();
		return val;
	}
	/**
	 * 从高位起写入v的低numBits位
	 */
	public void writeBits(long v, int numBits) throws SQLException{
		// Bits go in most significant first, continuing inside the byte left partly filled by the
		// previous call.
		if (numBits<0 || numBits > 64) 
		    throw new IllegalArgumentException ("Bad value for numBits!");
		if (numBits==0) return; 
		//先补满已部分写入的当前字节
		if (position()>0||bitCount>0) {
			int b;
			b=readUnsignedByte();
			if (b!=-1) unreadByte(); else b=0;
			// Example: bitCount=3, numBits=2, v=3 gives shift=3 and mask=3, sets bits 4..3,
			// unreads the byte and leaves bitCount=5.
			if (numBits+bitCount<8) {
				//所有位都落在当前字节内
				int shift=8-(bitCount+numBits);
				int mask=0xffffffff>>>(32-numBits);
				writeByteValue ((int) ((b&(~(mask<<shift)))|((v&mask)<<shift)));
				unreadByte();
				bitCount+=numBits;
				return;
			}
			else
			{
				//用高位补满当前字节的剩余位
				int shift=8-bitCount;
				int mask=0xffffffff>>>(32-shift);
				// Fills the remaining low bits with v's top bits; bitCount=5 and numBits=10 put 3
				// bits here and leave 7.
				writeByteValue ((int) ((b&(~(mask)))|((v>>(numBits-shift))&(mask))));
				numBits-=shift;
				bitCount=0;
			}
		}

		if (numBits>7) {
			int endbits=(numBits)%8;
			int numBytes=(numBits)/8;
			//按从高到低的顺序写出整字节
			for (;numBytes>0;numBytes--) {
				// Whole bytes come from v high to low, each shifted past the endbits trailing
				// bits; numBits=12 writes bits 11..4 and leaves 4.
				int shift=(numBytes-1)*8+endbits;
				writeByteValue ((int) ((shift==0)?(v&0xff) : ((v>>shift)&0xff)));
			}
			numBits=endbits;
		}
		if (numBits==0) return;
		//剩余的低位写入下一个字节的高位
		int b;
		b=readUnsignedByte();
		if (b!=-1) unreadByte(); else b=0;
		int shift=8-numBits;
			int mask=0xffffffff>>>(32-numBits);
			// Leftover bits go into the high end of the next byte, which is unread again so that
			// bitCount marks where to continue.
			writeByteValue((int) (b&(~(mask<<shift))|((v&mask)<<shift)));
			unreadByte();
			bitCount=numBits;
	}
	/**
	 * 读出长度前缀及序列化的对象
	 */
	public final Object readObject() throws SQLException {
		// Reads a 4-byte big-endian length followed by that many SerialBuffer-encoded bytes, the
		// format writeObject produces.
		byte[] data = new byte[readInt()];
		readInto (data);
		return new SerialBuffer (data).readObject();
	}

	/**
	 * 写入对象序列化后的长度及内容
	 */
	public final void writeObject(Object obj) throws SQLException {
		SerialBuffer sb = new SerialBuffer ();
		sb.writeObject (obj);
		writeInt (sb.size());
		byte[] buf=sb.toByteArray();
		writeAll(buf);
	}

	abstract public void setLength(long value) throws SQLException;
	
}
