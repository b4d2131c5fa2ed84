/*
 * Holds a byte stream that a background reader fills from an InputStream while callers read it
 * back by absolute position, and parses text floats, whitespace-separated tokens and binary floats
 * out of it. startReading stores the input and hands run to a new thread or to the given
 * EvalContext. run copies 8 KiB chunks through the subclass's writeAt and advances bytesRead,
 * which waitForBytes polls. Readers share a LongCounter cursor that each read method advances past
 * what it consumed. Subclasses supply storage through readAt, writeAt, getLength, truncate,
 * prepare and isReady. create picks a ByteBufferStream in memory mode and a SocketStream
 * otherwise.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteConverter;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.FloatList;
import com.dorlafen.global.LongCounter;
import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.sql.SQLException;

public abstract class AbstractStream implements Runnable {
	/**
	 * Expected byte count. Long.MAX_VALUE means read to the end of input, and run lowers it to
	 * bytesRead when it stops before isReady reports true.
	 */
	protected long length;
	/**
	 * Volatile because the reader thread clears it in run's finally, which is how waitForBytes
	 * learns that reading has ended.
	 */
	private volatile InputStream input;
	private Socket socket;
	private boolean closeOnDone;
    /**
     * Count of bytes stored so far; only the reader thread updates it, while other threads poll
     * it.
     */
    private volatile long bytesRead;
    /**
     * Offset at which reading failed, or -1 while no failure has occurred.
     */
    private volatile long errorPosition=-1;
	public static AbstractStream create(final Session session, final int flags){
		if(session.isMemoryMode())
			return new ByteBufferStream();
		return new SocketStream(session,flags);
	}
	/**
	 * No backing file by default; subclasses that keep one override this.
	 */
	public File getFile(){
		return null;
	}
	public abstract long getLength() throws SQLException;
	/**
	 * Blocks until at least length bytes have arrived or the reader has finished, polling every
	 * millisecond; an interrupt ends the wait early. It returns normally even if input ended short
	 * of length, so callers must still check what readAt gives back.
	 */
	protected void waitForBytes(long length) throws SQLException{
		// A request that reaches past a recorded failure can never be met, so it fails at once:
		// with errorPosition 100, waiting for 150 throws while waiting for 80 proceeds.
		if(this.errorPosition>=0
				&& length > this.errorPosition)
			throw SQLState.SQLException("Failed to ro read data at "+this.errorPosition, 139264);
		while(length > this.bytesRead && !this.hasNoInput()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	protected boolean hasNoInput(){
		return this.input == null;
	}
	protected void startReading(EvalContext loader,InputStream in, boolean autoClose) throws IOException {
		// Unknown length: Long.MAX_VALUE keeps run looping until the input returns no more bytes,
		// and no socket is attached.
		startReading(loader,in, null, Long.MAX_VALUE, autoClose);
	}
	protected  void startReading(EvalContext loader, InputStream in, Socket sock, long len, boolean autoClose) throws IOException {
		// All fields are set before the task starts, so run sees them.
		this.input = in;
        this.socket = sock;
        this.length = len;
        this.closeOnDone = autoClose;
        // Without a loader each stream gets its own thread; otherwise the loader's execute
        // schedules run.
        if(loader==null) {
            new Thread(this).start();
        }else {
            loader.execute(this);
        }
	}
	public abstract int readAt(long pos,byte[] buffer, int offset, int size) throws SQLException;
	public abstract void prepare();
	public abstract boolean isReady();

	/**
	 * Copies the input into storage chunk by chunk at offset bytesRead. It stops when the input
	 * ends, when length is reached, or when the subclass reports ready after at least one chunk.
	 */
	public void run() {
		byte[] buffer = new byte[8192];
        try {
            if(input!=null) {
                do {
                    int count;
                    // The bytesRead check makes sure at least one chunk is read even if isReady is
                    // already true.
                    if(isReady() && this.bytesRead!=0L) {
                        break;
                    }
                    count=this.input.read(buffer,0,buffer.length);
                    // read returns -1 at end of input; 0 is treated the same way.
                    if(count<=0){
                        break;
                    }
                    writeAt(this.bytesRead,buffer,0,count);
                    // Advanced only after writeAt succeeds, so bytesRead never counts bytes that
                    // failed to store.
                    this.bytesRead +=count;
                }while (this.bytesRead <this.length);
                // Stopped early at end of input, so the stream is as long as what arrived.
                if(!isReady()) {
                    this.length = this.bytesRead;
                }
            }
        }catch (Exception ex){
            // Any failure is recorded as a position so waitForBytes can reject requests beyond it;
            // the data before it stays readable.
            errorPosition =this.bytesRead;
        }finally{
			// Input and socket are closed only when autoClose was requested. Close errors are
			// swallowed so the clearing below still runs.
			if(this.closeOnDone) {
				if (this.input != null) {
					try {
						this.input.close();
					} catch (IOException e) {
					}
				}
				if (this.socket != null) {
					try {
						this.socket.close();
					} catch (IOException e) {
					}
				}
			}
			// Clearing input releases any thread waiting in waitForBytes.
			this.input = null;
			this.socket = null;
		}
	}
	/** readAt under the name RecordInputStream uses. */
	public int readChunk(long pos, byte[] buffer, int offset, int size) throws SQLException {
		return readAt(pos, buffer, offset, size);
	}
	/** getLength under the name RemoteFile uses. */
	public long length() throws SQLException {
		return getLength();
	}
	/** getLength under the name RecordInputStream uses. */
	public long size() throws SQLException {
		return getLength();
	}
	public abstract void truncate(long length) throws SQLException;
	public abstract  void writeAt(long pos, byte[] buffer, int offset, int size) throws SQLException;
	/**
	 * Parses one line of whitespace-separated text numbers, starting at pos, into result; result
	 * is emptied and reused when given, and so is buffer. Each number is built as an integer from
	 * its digits plus a power-of-ten divisor. "1.5" gives integer 15 and decimals 10, so the value
	 * is 1.5. "2.5e3" stores 2.5 as exp at the 'e', then 3 becomes the power, giving 2500. Returns
	 * null when the line or stream held no number, and leaves pos just after the line break.
	 */
	public FloatList readFloatList(LongCounter pos,FloatList result,byte[] buffer) throws SQLException {
		long decimals=0;
		long integer=0;
		boolean expectField=false;
		boolean negative=false;
		if(result ==null)result =new FloatList();
		else result.setSize(0);
		float exp=Float.NaN;
		// Buffers under 512 bytes are replaced by a fresh 4096-byte one.
		if(buffer==null || buffer.length<512)
			buffer=new byte[4096];

		int ready=0;
		int count=buffer.length;
		do {
			ready=this.readAt(pos.get(),buffer,0,count);
			if (ready<0)break;
			// Zero bytes means the data is not there yet: sleep 50 ms and retry the same position.
			// An interrupt ends parsing with what was collected.
			if(ready==0){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			// pos is moved past the whole chunk up front; the line-break case winds it back to the
			// last byte consumed.
			pos.add(ready);
			for(int i=0;i<ready;i++){
				switch(buffer[i]){
					case 0x0C:
					case 0x08:
					case 0x1A:
					case 0x20:
					case 0x09:
						if(expectField) {
							if (negative) {
								negative = false;
								integer = -integer;
							}
							// Form feed, backspace, 0x1A, space and tab separate numbers. A
							// pending number is finished and added, then all number state resets.
							float f = Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							result.add(f);
							expectField = false;
							decimals=integer = 0;
							exp = Float.NaN;
						}
						break;
					case 0x45:
					case 0x65:
						// The first 'e' or 'E' closes the mantissa into exp; a second one, or one
						// before any digit, is an error.
						if( Float.isNaN(exp) && expectField) {
							expectField=false;
							if (negative) {
								negative = false;
								integer = -integer;
							}
							exp = decimals== 0 ? integer : (float)integer  / (float)decimals;
							integer = decimals=  0;
						}else if(expectField){
							if (negative) {
								negative = false;
								integer = -integer;
							}
							float f= Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							throw SQLState.SQLException((f+(char) buffer[i]) + " is invalid float value", 139264);
						}else {
							throw SQLState.SQLException((char) buffer[i] + " is invalid float value", 139264);
						}
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						expectField = true;
						// Once a '.' has set decimals to 1, each later digit multiplies it by 10,
						// so decimals is 10 to the power of the count of fraction digits.
						integer = integer*10 + (buffer[i] - '0');
						if (decimals > 0) {
							decimals *= (long) 10;
						}
						break;
					case '\r':
						// A \r\n pair inside the chunk is skipped as one break.
						if(i+1 < ready){
							if(buffer[i + 1] == 0x0A)
								i++;//\r\n
						}else{
							// A \r at the chunk's end means peeking at one more byte. If it is \n,
							// it is consumed by making it a one-byte chunk with i at 0, so the
							// rewind below becomes zero. Otherwise the byte is left unread for the
							// next call.
							do {
								int readCount=this.readAt(pos.get(),buffer,0,1);
								if(readCount==0){
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										break;
									}
									continue;
								}
								if(readCount == 1){
									if(buffer[0] == 0x0A){
										ready=readCount;
										i=0;//\r\n
										pos.add(ready);
										break;
									}
								}
								break;
							}while(true);
						}
						// falls through: a line break ends the list
					case '\n':
						if(expectField) {
							expectField=false;
							if (negative) {
								negative = false;
								integer = -integer;
							}
							float f = Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							result.add(f);
							expectField = false;
							decimals=integer = 0;
							exp = Float.NaN;
						}
						// i + 1 - ready is zero or negative: for a 10-byte chunk with \n at index
						// 3, pos moves back 6, to just after the \n.
						pos.add(i +1 - ready);
						return result;
					case '-':
						// A sign after digits have started is rejected; a leading '+' only marks
						// that a number began.
						if(expectField){
							if (negative) {
								negative = false;
								integer = -integer;
							}
							float f= Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							throw SQLState.SQLException((f+(char) buffer[i]) + " is invalid float value", 139264);
						}
						expectField =true;
						negative=true;
						break;
					case '+':
						if(expectField){
							if (negative) {
								negative = false;
								integer = -integer;
							}
							float f= Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							throw SQLState.SQLException((f+(char) buffer[i]) + " is invalid float value", 139264);
						}
						expectField =true;
						break;
					case '.':
						expectField =true;
						// A second '.' in one number is an error.
						if (decimals == 0) {
							decimals =1;
						}else {
							if (negative) {
								negative = false;
								integer = -integer;
							}
							float f= Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							throw SQLState.SQLException((f+(char) buffer[i]) + " is invalid float value", 139264);
						}
						break;
					default:
						if(expectField){
							if(negative) {
								negative = false;
								integer = -integer;
							}
							float f= Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
							throw SQLState.SQLException((f+(char) buffer[i]) + " is invalid float value", 139264);
						}else
							throw SQLState.SQLException((char) buffer[i] + " is invalid float value", 139264);
				}
			}
		}while (true);
		// At the end of the stream without a line break, the last pending number is kept.
		if(expectField) {
			if(negative) {
				negative = false;
				integer = -integer;
			}
			float f = Float.isNaN(exp)?( decimals == 0 ? integer : (float)integer / decimals):exp*(float) Math.pow(10, decimals == 0 ? (double)integer : (float)integer / decimals);
			result.add(f);
		}
		if(result.size()==0)
			return null;
		return result;
	}

	/**
	 * Returns the next whitespace-delimited token, or null when none is left.
	 */
	public String readToken(LongCounter pos) throws SQLException {
		StringBuffer buffer=new StringBuffer();
		this.readTokenInto(buffer,pos,new byte[256]);
		return buffer.length()==0?null:buffer.toString();
	}

	/**
	 * Skips leading whitespace and leaves pos just after the delimiter that ends the token.
	 * Returns true if a delimiter ended the token, if the last read returned data, or if a token was read.
	 */
	private boolean readTokenInto(StringBuffer buffer,LongCounter pos,byte[] buf) throws SQLException {
		int ready=0;
		buffer.setLength(0);
		int count=buf.length;
		do {
			ready=this.readAt(pos.get(),buf,0,count);
			if(ready<0)break;
			if(ready==0){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			pos.add(ready);
			for(int i=0;i<ready;i++){
				switch(buf[i]){
					case 0x20://spaces
					case 0x09://tab
					case 0x0A://\n
					case 0x0D://\r
					case 0x08:
					case 0x0C:
						// Whitespace before any token character is skipped; after one, it ends the
						// token.
						if(buffer.length()==0) {
							break;
						}
						// Rewinds pos from the chunk's end to just after the delimiter, so the
						// next read starts there.
						pos.add(i+1-ready);
						return true;
					default:
						// Bytes become chars one for one, with no charset decoding.
						buffer.append((char)buf[i]);
				}
			}
		}while (true);
		return ready>0 || buffer.length()>0;
	}
	public int readInt(LongCounter pos) throws SQLException {
		// An exhausted stream gives a null token, which parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(this.readToken(pos));
	}
	public float readFloat(LongCounter pos) throws SQLException {
		return Float.parseFloat(this.readToken(pos));
	}
	public boolean readBoolean(LongCounter pos) throws SQLException {
		// Booleans are integer tokens: any nonzero value is true.
		return Integer.parseInt(this.readToken(pos)) != 0;
	}
	/**
	 * Reads raw bytes and advances pos only by a positive count; a zero or negative result is
	 * returned unchanged.
	 */
	public int readBytes(LongCounter pos,byte[] buffer,int offset,int count) throws SQLException {
		int ready = this.readAt(pos.get(),buffer,offset,count);
		if(ready>0){
			pos.add(ready);
		}
		return ready;
	}
	public int readFloats(LongCounter pos,float[] result) throws SQLException {
		// Reads binary little-endian floats, not text; the text form is the four-argument
		// overload.
		return readFloatsRange(pos,result,0,result.length);
	}
	public int readFloatsRange(LongCounter pos, float[] result, int offset, int count) throws SQLException {
		return readFloatsBinaryImpl(pos,result,offset,count,true);
	}

	public int readFloatsBinary(LongCounter pos,float[] result) throws SQLException {
		return readFloatsBinaryRange(pos,result,0,result.length);
	}
	public int readFloatsBinaryRange(LongCounter pos, float[] result, int offset, int count) throws SQLException {
		return readFloatsBinaryImpl(pos,result,offset,count,false);
	}
	/**
	 * Fills count floats from 4-byte units, little-endian when order is true and big-endian
	 * otherwise, and returns how many were read. Each request is capped at 2048 bytes: for count
	 * 600 it asks for 2048 bytes (512 floats), then 352 (88 floats).
	 */
	private int readFloatsBinaryImpl(LongCounter pos, float[] result, int offset, int count, boolean order) throws SQLException {
		byte[] bytes=new byte[2048];
		int ready=0;
		int b=0;
		while(ready < count){
			b=Math.min((count-ready)<<2,bytes.length);
			b=readAt(pos.get(),bytes,0,b);
			if(b>0){
				pos.add(b);
				// A read that ends mid-float is an error; pos has already moved past those bytes.
				if( (b % 4) != 0)
					throw SQLState.SQLException("No enough bytes for float value", 139264);
				if(order){
					for(int j = 0;j < b;j+=4) {
						result[offset + ready] = ByteConverter.toFloatLE(bytes, j);
						ready++;
					}
				}else{
					for(int j = 0;j < b;j+=4) {
						result[offset + ready] = ByteConverter.toFloatBE(bytes, j);
						ready++;
					}
				}
				continue;
			}
			// Negative means the data ended before count floats were filled. Zero means wait 50 ms
			// and retry, and an interrupt returns the partial count.
			if(b != 0) {
				throw SQLState.SQLException("No enough bytes for float value", 139264);
			}
			try {
				Thread.sleep(50);
			}catch (InterruptedException e){
				break;
			}
		}
		return ready;
	}

	/**
	 * Parses count text tokens into result starting at offset, and fails if the stream ends first.
	 */
	public int readFloats(LongCounter pos,float[] result,int offset, int count) throws SQLException {
		int index=0;
		StringBuffer buffer=new StringBuffer();
		byte[] buf=new byte[256];
		while(index < count){
			if(!this.readTokenInto(buffer,pos,buf))
				throw SQLState.SQLException("No enough bytes for float value", 139264);
			// An empty token leaves its slot unchanged but still counts toward count.
			if(buffer.length()>0)
				result[offset]=Float.parseFloat(buffer.toString());
			index++;
			offset++;
		}
		return index;
	}
}
