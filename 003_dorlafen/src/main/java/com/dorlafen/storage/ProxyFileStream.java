/*
 * Presents a window of a lob stream, starting at baseOffset, as a positioned stream with a
 * 1024-byte read buffer. Positions are relative to the window: getPosition is bufferStart plus
 * bufferPos, and each access to source adds baseOffset. Only readByte fills the buffer. read
 * copies what is buffered and then reads the rest straight from source, and writes empty the
 * buffer before writing through.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class ProxyFileStream extends BaseStream
{
  private static final int BUFFER_SIZE = 1024;

  private AbstractLobStream source;

  private long baseOffset;

  private byte[] buffer;

  private int bufferLength;

  private transient long bufferStart;

  private transient int bufferPos;

  public ProxyFileStream(AbstractLobStream source)
  {
    this(source, 0L);
  }

  public ProxyFileStream(AbstractLobStream source, long baseOffset)
  {
    this.source = source;
    this.baseOffset = baseOffset;
    this.buffer = new byte[1024];
  }

  public long length()
    throws SQLException
  {
    // Length is counted from baseOffset, so a 5000-byte source with baseOffset 1000 reports 4000.
    return this.source.getLength() - this.baseOffset;
  }

  public long getPosition()
    throws SQLException
  {
    return this.bufferStart + this.bufferPos;
  }

  public void seek(long position) throws SQLException {
    // stay inside the current buffer when possible, otherwise drop it
    if ((this.bufferStart <= position) && 
      (position < this.bufferStart + this.bufferLength)) {
      // With bufferStart 2048 and bufferLength 1024, seeking to 2100 sets bufferPos to 52 without
      // a read; seeking to 4000 empties the buffer, so the next read fetches from 4000.
      this.bufferPos = ((int)(position - this.bufferStart));
    } else {
      this.bufferStart = position;
      this.bufferPos = 0;
      this.bufferLength = 0;
    }
  }

  public int read(byte[] bytes, int off, int len)
    throws SQLException
  {
    int n = 0;
    if (this.bufferPos < this.bufferLength)
    {
      n = this.bufferLength - this.bufferPos;
      if (n > len)
        n = len;
      System.arraycopy(this.buffer, this.bufferPos, bytes, off, n);
      this.bufferPos += n;
      off += n;
      len -= n;
    }
    if (len > 0)
    {
      // Consumed buffered bytes are folded into bufferStart, so the direct read begins right after
      // them. Only one source read is made, so fewer than len bytes may come back, and a count of
      // zero or less adds nothing.
      this.bufferStart += this.bufferPos;
      this.bufferPos = 0;
      this.bufferLength = 0;
      int count = this.source.readAt(this.baseOffset + this.bufferStart, bytes, off, len);
      if (count > 0) {
        n += count;
        this.bufferStart += count;
      }
    }
    return n;
  }

  public int readByte() throws SQLException {
    // refill the buffer; an empty read is retried, a negative one means end of data
    while (this.bufferPos >= this.bufferLength) {
      this.bufferStart += this.bufferPos;
      this.bufferPos = 0;
      this.bufferLength = 0;
      int count = this.source.readAt(this.baseOffset + this.bufferStart, this.buffer, 0, 1024);
      if (count > 0) {
        this.bufferLength = count;
        break;
      }if (count != 0) {
        return -1;
      }
    }
    if (this.bufferPos < this.bufferLength) {
      return this.buffer[(this.bufferPos++)] & 0xFF;
    }
    return -1;
  }

  public void unreadByte() throws SQLException
  {
    // Stepping back inside the buffer only moves bufferPos. At the buffer's start, it seeks one
    // byte before bufferStart, which empties the buffer; at position 0 it throws instead.
    if ((this.bufferPos > 0) && (this.bufferLength > 0)) {
      this.bufferPos -= 1;
    } else {
      if (this.bufferStart <= 0L) {
        throw SQLState.SQLException("Met BOF but need to rollback more data", 139264);
      }

      seek(this.bufferStart - 1L);
    }
  }

  public void write(byte[] bytes, int off, int len)
    throws SQLException
  {
    this.bufferStart += this.bufferPos;
    this.bufferPos = 0;
    this.bufferLength = 0;
    this.source.writeAt(this.baseOffset + this.bufferStart, bytes, off, len);
    this.bufferStart += len;
  }

  public void writeAt(long position, byte[] bytes, int off, int len)
    throws SQLException
  {
    this.source.writeAt(this.baseOffset + position, bytes, off, len);
  }

  public int readAt(long position, byte[] bytes, int off, int len)
    throws SQLException
  {
    return this.source.readAt(this.baseOffset + position, bytes, off, len);
  }

  public Object clone()
  {
    // The clone shares source and baseOffset but starts at position 0 with its own empty buffer.
    return new ProxyFileStream(this.source, this.baseOffset);
  }

  public void setLength(long length) throws SQLException {
    // The new length is relative to the window, so source is truncated at baseOffset plus length.
    this.source.truncateAt(this.baseOffset + length);
  }
}
