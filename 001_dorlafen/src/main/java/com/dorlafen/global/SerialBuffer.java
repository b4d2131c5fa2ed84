/*
 * Keeps a growable byte array plus a used-length count, and serves both as an OutputStream and
 * DataOutput sink and as a tagged binary record format. Append-style writers put big-endian or
 * little-endian numbers at count and then advance it, while the put...At methods write at any
 * offset and only grow the array, leaving count alone. serializeValue writes one tag byte and a
 * payload for each value, recursing into arrays, lists and maps and patching a reserved 4-byte
 * length once the children are written. deserializeValue walks the same layout with an int[]
 * cursor whose element 0 is the read position. Values without a tag of their own go through Java
 * object serialization into this same buffer unless a ValueCodec's matches call accepts them.
 */
package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Growable byte buffer that also writes and reads values as tagged binary records.
 */
public class SerialBuffer extends OutputStream implements DataOutput {
    /**
     * The backing array may be longer than the data, and only the first count bytes hold content.
     * ensureBuffer grows the array to at least capacity without touching count and returns it, so
     * a caller can write into it directly and then move count with setSize.
     */
    private byte[] buf; public byte[] ensureBuffer(int capacity) {
      if(this.buf.length < capacity) {
         this.grow(capacity);
      }

      return this.buf;
   } public byte[] getBuffer() {
      // Returns the live array, not a copy, so writes through it change this buffer, and a later
      // grow leaves the returned reference stale.
      return this.buf;
   }
   /**
    * Number of bytes in use; each append writes at this index and then advances it.
    */
   private int count;
   /**
    * Size that reset falls back to when the array has swollen; for the wrapping constructor it is
    * the wrapped array's length.
    */
   private int initialCapacity;
   /**
    * Tag bytes that open every record written by serializeValue. The method bodies use the
    * matching numeric literals rather than these names, so renumbering a tag here also means
    * changing those literals and the switch in deserializeValue.
    */
   private static final byte TAG_SERIALIZED = 1;

   private static final byte TAG_NULL = 2;
   private static final byte TAG_BOOLEAN = 3;
   private static final byte TAG_INTEGER = 4;
   private static final byte TAG_DOUBLE = 5;
   private static final byte TAG_LONG = 6;
   private static final byte TAG_SQL_DATE = 7;
   private static final byte TAG_TIMESTAMP = 8;
   private static final byte TAG_SHORT = 9;
   private static final byte TAG_BYTE = 10;
   private static final byte TAG_CHARACTER = 11;
   private static final byte TAG_FLOAT = 12;
   private static final byte TAG_TIME = 13;
   private static final byte TAG_STRING = 14;
   private static final byte TAG_BYTE_ARRAY = 15;
   private static final byte TAG_CHAR_ARRAY = 16;
   private static final byte TAG_INT_ARRAY = 17;
   private static final byte TAG_OBJECT_ARRAY = 18;
   /**
    * TAG_TRUE and TAG_FALSE carry no payload: the tag alone is the value, which writeBoolean and
    * readBoolean also rely on.
    */
   private static final byte TAG_TRUE = 19;
   private static final byte TAG_FALSE = 20;
   private static final byte TAG_LIST = 21;
   private static final byte TAG_MAP = 22;
   private static final byte TAG_OBJECT_MAP = 23;
   private static final byte TAG_INT_OBJECT_MAP = 24;
   private static final byte TAG_OBJECT_INT_MAP = 25;
   private static final byte TAG_INT_INT_MAP = 26;
   public static final byte TAG_BIG_DECIMAL = 27;
   public static final byte TAG_RESERVED_49 = 49;
   public static final byte TAG_RESERVED_50 = 50;
   public static final byte TAG_RESERVED_51 = 51;
   public static final byte TAG_RESERVED_52 = 52;
   public static final byte TAG_RESERVED_53 = 53;
   /**
    * Long, double and float array records have a 3-byte count followed directly by fixed-width
    * elements, while string array records carry a 4-byte length slot after the count, like the
    * other containers.
    */
   private static final byte TAG_LONG_ARRAY = 40;
   private static final byte TAG_STRING_ARRAY = 41;
   private static final byte TAG_DOUBLE_ARRAY = 42;
   private static final byte TAG_FLOAT_ARRAY = 43;
   /**
    * Array classes resolved on first use by serializeValue and reused afterwards. Matching is by
    * exact class, so an Integer[] does not take the Object[] branch.
    */
   static Class stringArrayClass;
   static Class objectArrayClass;

   /**
    * Default starting capacity is 16 bytes.
    */
   public SerialBuffer() {
      this(16);
   }

   /**
    * A capacity of 0 is allowed: the first growth turns length 0 into 2 through grow, or into 1
    * through write(int).
    */
   public SerialBuffer(int initialCapacity) {
      this.initialCapacity = initialCapacity;
      this.buf = new byte[this.initialCapacity];
   }

   /**
    * Wraps the given array without copying it and treats all of it as content, so size() equals
    * data.length and later writes land in the caller's array until a grow replaces it.
    */
   public SerialBuffer(byte[] data) {
      this.initialCapacity = data.length;
      this.buf = data;
      this.count = this.buf.length;
   }

   public int size() {
      return this.count;
   }

   /**
    * Drops the content but keeps the array unless it exceeds initialCapacity by more than 4096
    * bytes. With initial 16, a 5000-byte array shrinks back to 16, while a 4000-byte one is kept
    * with its old bytes still in it.
    */
   public void reset() {
      this.count = 0;
      if(this.buf.length > this.initialCapacity && this.buf.length - this.initialCapacity > 4096) {
         this.buf = new byte[this.initialCapacity];
      }

   }

   /**
    * Allocates (length + 1) * 2 bytes, or minCapacity if that is larger, and copies the old bytes
    * over. For length 16 that is 34 bytes, or 100 if minCapacity is 100. If the doubling overflows
    * int it turns negative and is clamped to Integer.MAX_VALUE.
    */
   private void grow(int minCapacity) {
      int newCapacity = (this.buf.length + 1) * 2;
      if(newCapacity < 0) {
         newCapacity = Integer.MAX_VALUE;
      } else if(minCapacity > newCapacity) {
         newCapacity = minCapacity;
      }

      byte[] newBuf = new byte[newCapacity];
      // Each call site here only grows when the array is shorter than minCapacity, so this copies
      // the whole old array.
      int copyLength = this.buf.length > minCapacity?minCapacity:this.buf.length;
      System.arraycopy(this.buf, 0, newBuf, 0, copyLength);
      this.buf = newBuf;
   }

   /**
    * Decodes only the used bytes, 0 up to count, through StringUtils with the given encoding name.
    */
   public String decode(String encoding) {
      return StringUtils.decode(this.buf, 0, this.count, encoding);
   }

   /**
    * Passes a null encoding, so which charset applies is decided inside StringUtils.decode.
    */
   public String toString() {
      return this.decode((String)null);
   }

   /**
    * Returns a fresh copy of exactly size() bytes, so later writes to this buffer do not affect
    * it.
    */
   public byte[] toByteArray() {
      return this.copyRange(0, this.count);
   }

   /**
    * Bounds are checked only against the array, not count, so a range past size() returns slack
    * bytes; past the array length arraycopy throws IndexOutOfBoundsException.
    */
   public byte[] copyRange(int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(this.buf, offset, result, 0, length);
      return result;
   }

   /**
    * A null array is ignored rather than rejected.
    */
   public void write(byte[] data) {
      if(data != null) {
         this.write(data, 0, data.length);
      }

   }

   /**
    * Zero or negative lengths write nothing. When the array is too short it grows to at least
    * count + length before the copy, and count then advances by length.
    */
   public void write(byte[] data, int offset, int length) {
      if(length > 0) {
         int newCount = this.count + length;
         if(newCount > this.buf.length) {
            this.grow(newCount);
         }

         System.arraycopy(data, offset, this.buf, this.count, length);
         this.count = newCount;
      }

   }

   /**
    * Appends only the other buffer's used bytes, not its slack.
    */
   public void appendBuffer(SerialBuffer other) {
      this.write(other.buf, 0, other.size());
   }

   /**
    * Offset and length index the other buffer's raw array and are not checked against its size().
    */
   public void appendBufferRange(SerialBuffer other, int offset, int length) {
      this.write(other.buf, offset, length);
   }

   /**
    * Grows by doubling the array itself instead of calling grow: the new length is max(2 * length,
    * count + 1), so a 0-length array becomes 1 byte. Only the low 8 bits of value are stored.
    */
   public void write(int value) {
      int newCount = this.count + 1;
      if(newCount > this.buf.length) {
         byte[] newBuf = new byte[Math.max(this.buf.length << 1, newCount)];
         System.arraycopy(this.buf, 0, newBuf, 0, this.count);
         this.buf = newBuf;
      }

      this.buf[this.count] = (byte)value;
      this.count = newCount;
   }

   /**
    * Same single-byte append as write(int), but the array grows through grow.
    */
   public void appendByte(byte value) {
      int newCount = this.count + 1;
      if(newCount > this.buf.length) {
         this.grow(newCount);
      }

      this.buf[this.count++] = value;
   }

   /**
    * Big-endian, as DataOutput requires; putIntAt grows the array before count advances by 4.
    */
   public void writeInt(int value) {
      this.putIntAt(this.count, value);
      this.count += 4;
   }

   public void writeLong(long value) {
      this.putLongAt(this.count, value);
      this.count += 8;
   }

   /**
    * Appends the low byteCount bytes of value in big-endian order; see putLongBytesAt.
    */
   public void appendLongBytes(long value, int byteCount) {
      this.putLongBytesAt(this.count, value, byteCount);
      this.count += byteCount;
   }

   /**
    * Writes tag byte 19 for true and 20 for false rather than DataOutput's 1 and 0, so the byte
    * reads back correctly through deserializeValue or readBoolean.
    */
   public final void writeBoolean(boolean value) {
      this.appendByte((byte)(value?19:20));
   }

   public void writeByte(int value) {
      this.appendByte((byte)value);
   }

   /**
    * writeShort and writeChar both store the low 16 bits as two big-endian bytes.
    */
   public void writeShort(int value) {
      this.appendShort((short)value);
   }

   public void writeChar(int value) {
      this.appendShort((short)value);
   }

   public final void writeFloat(float value) {
      this.writeInt(Float.floatToIntBits(value));
   }

   public final void writeDouble(double value) {
      this.writeLong(Double.doubleToLongBits(value));
   }

   /**
    * Two big-endian bytes per UTF-16 unit, with no length prefix.
    */
   public final void writeChars(String text) {
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         this.appendChar(text.charAt(i));
      }

   }

   /**
    * Keeps only the low byte of each char, as DataOutput.writeBytes specifies, so a char above 255
    * loses its high byte.
    */
   public final void writeBytes(String text) {
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         this.appendByte((byte)text.charAt(i));
      }

   }

   /**
    * Appends one byte per element, the low 8 bits of each int.
    */
   public final void writeInts(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         this.appendByte((byte)values[i]);
      }

   }

   /**
    * Writes DataOutput's modified UTF-8: a 2-byte big-endian byte length, then 1 byte for chars
    * 1..127, 2 bytes for char 0 and 128..2047, and 3 bytes above that. The first pass only
    * measures, so the array is grown at most once.
    */
   public final void writeUTF(String text) throws IOException {
      int length = text.length();
      int utfLength = 0;
      int extra = 0;

      int i;
      char ch;
      for(i = 0; i < length; ++i) {
         ch = text.charAt(i);
         if(ch >= 1 && ch <= 127) {
            ++utfLength;
         } else if(ch > 2047) {
            utfLength += 3;
         } else {
            utfLength += 2;
         }
      }

      // Room for the 2-byte length plus the encoded text is reserved up front, which lets both
      // loops below write into buf without further checks.
      if(this.count + utfLength + 2 > this.buf.length) {
         this.grow(this.count + utfLength + 2);
      }
      this.buf[this.count++] = (byte)(utfLength >>> 8 & 255);
      this.buf[this.count++] = (byte)(utfLength >>> 0 & 255);

      // Fast path that copies a leading run of plain ASCII chars; the first other char stops it
      // with i unchanged, and the general loop resumes from there.
      for(i = 0; i < length; ++i) {
         ch = text.charAt(i);
         if(ch < 1 || ch > 127) {
            break;
         }

         this.buf[this.count++] = (byte)ch;
      }

      while(i < length) {
         ch = text.charAt(i);
         if(ch >= 1 && ch <= 127) {
            this.buf[this.count++] = (byte)ch;
         } else if(ch > 2047) {
            // Three-byte form for chars above 2047; e.g. the char 0x20AC becomes 0xE2 0x82 0xAC.
            this.buf[this.count++] = (byte)(224 | ch >> 12 & 15);
            this.buf[this.count++] = (byte)(128 | ch >> 6 & 63);
            this.buf[this.count++] = (byte)(128 | ch >> 0 & 63);
         } else {
            // Two-byte form; char 0 also takes this path and becomes 0xC0 0x80, so the output
            // never contains a zero byte.
            this.buf[this.count++] = (byte)(192 | ch >> 6 & 31);
            this.buf[this.count++] = (byte)(128 | ch >> 0 & 63);
         }

         ++i;
      }

   }

   /**
    * Encodes through StringUtils.getBytes for the named charset and appends the bytes with no tag
    * or length.
    */
   public final void appendString(String text, String encoding) {
      this.write(StringUtils.getBytes(text, encoding));
   }

   /**
    * Sets count directly, growing the array if needed. Raising the size exposes whatever bytes the
    * array already held, and lowering it just drops the tail. serializeValue uses it to reserve a
    * record's space before filling it through getBuffer.
    */
   public void setSize(int newSize) {
      if(this.buf.length < newSize) {
         this.grow(newSize);
      }

      this.count = newSize;
   }

   /**
    * Same big-endian encoding as writeInt.
    */
   public void appendInt(int value) {
      this.putIntAt(this.count, value);
      this.count += 4;
   }

   /**
    * Writes at any offset without moving count, most significant byte first; e.g. 0x01020304
    * becomes 01 02 03 04. The length slots in serializeValue are patched with the same big-endian
    * layout after the fact.
    */
   public void putIntAt(int offset, int value) {
      if(offset + 4 > this.buf.length) {
         this.grow(offset + 4);
      }

      this.buf[offset] = (byte)(value >>> 24);
      this.buf[offset + 1] = (byte)(value >>> 16);
      this.buf[offset + 2] = (byte)(value >>> 8);
      this.buf[offset + 3] = (byte)value;
   }

   public void appendShort(short value) {
      this.putShortAt(this.count, value);
      this.count += 2;
   }

   public void putShortAt(int offset, short value) {
      if(offset + 2 > this.buf.length) {
         this.grow(offset + 2);
      }

      this.buf[offset] = (byte)(value >>> 8);
      this.buf[offset + 1] = (byte)value;
   }

   /**
    * Keeps only the low 32 bits of value.
    */
   public final void writeAsInt(long value) {
      this.appendInt((int)value);
   }

   /**
    * Keeps only the low 16 bits of value.
    */
   public final void writeAsShort(int value) {
      this.appendShort((short)value);
   }

   public void appendChar(char value) {
      this.putCharAt(this.count, value);
      this.count += 2;
   }

   public void putCharAt(int offset, char value) {
      if(offset + 2 > this.buf.length) {
         this.grow(offset + 2);
      }

      this.buf[offset] = (byte)(value >>> 8);
      this.buf[offset + 1] = (byte)value;
   }

   /**
    * Big-endian, most significant byte first; count is not changed.
    */
   public void putLongAt(int offset, long value) {
      if(offset + 8 > this.buf.length) {
         this.grow(offset + 8);
      }

      this.buf[offset] = (byte)((int)(value >>> 56));
      this.buf[offset + 1] = (byte)((int)(value >>> 48));
      this.buf[offset + 2] = (byte)((int)(value >>> 40));
      this.buf[offset + 3] = (byte)((int)(value >>> 32));
      this.buf[offset + 4] = (byte)((int)(value >>> 24));
      this.buf[offset + 5] = (byte)((int)(value >>> 16));
      this.buf[offset + 6] = (byte)((int)(value >>> 8));
      this.buf[offset + 7] = (byte)((int)value);
   }

   /**
    * Writes the low byteCount bytes of value big-endian, filling from the last position backwards;
    * e.g. 0x010203 with byteCount 2 writes 02 03 and drops the 01.
    */
   public void putLongBytesAt(int offset, long value, int byteCount) {
      if(offset + byteCount > this.buf.length) {
         this.grow(offset + byteCount);
      }

      for(int i = byteCount - 1; i >= 0; --i) {
         this.buf[offset + i] = (byte)((int)(value & 255L));
         value >>>= 8;
      }

   }

   /**
    * Delegates to ArrayUtils.subArray on the raw array; the range is not checked against count
    * here.
    */
   public byte[] getRange(int offset, int length) {
       return ArrayUtils.subArray(this.buf, offset, length);
   }

   public byte byteAt(int index) {
      return this.buf[index];
   }

   /**
    * Copies up to maxLength bytes starting at from, limited by count, and returns how many were
    * copied. It returns -1 when nothing is copied (from at or past count, or maxLength of 0 or
    * less), the same end signal that InputStream.read uses.
    */
   public int copyTo(int from, byte[] target, int targetOffset, int maxLength) {
      int length = this.count - from;
      if(length > maxLength) {
         length = maxLength;
      }

      if(length > 0) {
         System.arraycopy(this.buf, from, target, targetOffset, length);
      } else {
         length = -1;
      }

      return length;
   }

   /**
    * Writes data at position the way a file write would: bytes that fall inside the current
    * content overwrite it and the rest are appended. E.g. count 10, position 8, length 5: two
    * bytes overwrite positions 8 and 9, three are appended, and count becomes 13. A position past
    * count first raises the size to position, and the gap keeps whatever the array held.
    */
   public void overwriteFrom(int position, byte[] data, int offset, int length) throws SQLException {
      int overlap;
      if(position > this.count) {
         this.setSize(position);
      } else if(position < this.count) {
         overlap = this.count - position;
         if(overlap > length) {
            overlap = length;
         }

         System.arraycopy(data, offset, this.buf, position, overlap);
         offset += overlap;
         length -= overlap;
      }

      this.write(data, offset, length);
   }

   /**
    * Big-endian 4-byte read, the inverse of putIntAt; it reads the raw array without checking
    * count.
    */
   public int readIntAt(int offset) {
      return (this.buf[offset + 3] & 255) + (((this.buf[offset + 2] & 255) << 8) + ((this.buf[offset + 1] & 255) << 16) + ((this.buf[offset] & 255) << 24));
   }

   public int readUnsignedByteAt(int offset) {
      return this.buf[offset] & 255;
   }

   /**
    * Little-endian: the loop starts at the highest address, so that byte ends up most significant.
    * E.g. bytes 01 02 with byteCount 2 give 0x0201 = 513. With byteCount above 4 the earliest
    * bytes read are shifted out of the int.
    */
   public int readUnsignedLE(int offset, int byteCount) {
      int result = 0;

      for(int i = offset + byteCount - 1; i >= offset; --i) {
         result = (result << 8) + (this.buf[i] & 255);
      }

      return result;
   }

   /**
    * Little-endian counterpart of appendInt: low byte first, then count advances by 4.
    */
   public void appendIntLE(int value) {
      this.putIntLEAt(this.count, value);
      this.count += 4;
   }

   public void putIntLEAt(int offset, int value) {
      if(offset + 4 > this.buf.length) {
         this.grow(offset + 4);
      }

      for(int i = 0; i < 4; ++i) {
         this.buf[offset + i] = (byte)(value & 255);
         value >>>= 8;
      }

   }

   /**
    * Same as readUnsignedLE but accumulates into a long, so up to 8 bytes fit.
    */
   public long readLongLE(int offset, int byteCount) {
      long result = 0L;

      for(int i = offset + byteCount - 1; i >= offset; --i) {
         result = (result << 8) + (long)(this.buf[i] & 255);
      }

      return result;
   }

   public void appendLongLE(long value) {
      this.putLongLEAt(this.count, value);
      this.count += 8;
   }

   public void putLongLEAt(int offset, long value) {
      if(offset + 8 > this.buf.length) {
         this.grow(offset + 8);
      }

      for(int i = 0; i < 8; ++i) {
         this.buf[offset + i] = (byte)((int)(value & 255L));
         value >>>= 8;
      }

   }

   public void appendShortLE(int value) {
      this.putShortLEAt(this.count, value);
      this.count += 2;
   }

   /**
    * Shifts the tail one place right and stores the byte at index; index == count appends. Any
    * index outside 0..count throws IndexOutOfBoundsException. Each call copies the whole tail,
    * which writeDecimal pays once per digit.
    */
   public void insertByte(int index, byte value) {
      if(index <= this.count && index >= 0) {
         if(this.count + 1 > this.buf.length) {
            this.grow(this.count + 1);
         }

         System.arraycopy(this.buf, index, this.buf, index + 1, this.count - index);
         this.buf[index] = value;
         ++this.count;
      } else {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.count);
      }
   }

   /**
    * Like insertByte but makes room for two bytes and stores the value low byte first.
    */
   public void insertShortLE(int index, int value) {
      if(index <= this.count && index >= 0) {
         if(this.count + 2 > this.buf.length) {
            this.grow(this.count + 2);
         }

         System.arraycopy(this.buf, index, this.buf, index + 2, this.count - index);
         this.putShortLEAt(index, value);
         this.count += 2;
      } else {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.count);
      }
   }

   /**
    * Stores the low 16 bits little-endian and does not move count.
    */
   public void putShortLEAt(int offset, int value) {
      if(offset + 2 > this.buf.length) {
         this.grow(offset + 2);
      }

      this.buf[offset] = (byte)(value & 255);
      this.buf[offset + 1] = (byte)(value >>> 8 & 255);
   }

   /**
    * Writes one byte at offset, growing the array if needed, without moving count.
    */
   public void putByteAt(int offset, byte value) {
      if(offset + 1 > this.buf.length) {
         this.grow(offset + 1);
      }

      this.buf[offset] = value;
   }

   public void appendFill(int length, byte value) {
      this.insertFill(this.count, length, value);
   }

   /**
    * Inserts length copies of value at index and shifts the tail right. Unlike insertByte, it
    * silently does nothing when length is not positive or index lies outside 0..count.
    */
   public void insertFill(int index, int length, byte value) {
      if(length > 0 && index <= this.count && index >= 0) {
         int newCount = this.count + length;
         if(newCount > this.buf.length) {
            this.grow(newCount);
         }

         System.arraycopy(this.buf, index, this.buf, index + length, this.count - index);
         ArrayUtils.fill(this.buf, index, length, value);
         this.count = newCount;
      }

   }

   /**
    * Reverses the used bytes in place by swapping pairs from the middle outwards. For count 4,
    * last is 3 and i runs 1 then 0, swapping 1 with 2 and 0 with 3; for count 0 or 1 the start
    * index is -1, so nothing happens.
    */
   public void reverse() {
      int last = this.count - 1;

      for(int i = (last - 1) >> 1; i >= 0; --i) {
         byte tmp = this.buf[i];
         this.buf[i] = this.buf[last - i];
         this.buf[last - i] = tmp;
      }

   }

   /**
    * Removes length bytes at from. When the range reaches or passes the end the buffer is simply
    * cut at from; e.g. count 10, from 7, length 5 leaves count 7.
    */
   public void deleteRange(int from, int length) {
      if(length > 0) {
         if(from + length >= this.count) {
            this.count = from;
         } else {
            System.arraycopy(this.buf, from + length, this.buf, from, this.count - from - length);
            this.count -= length;
         }
      }

   }

   /**
    * Appends one tagged record for value with no codec, so any type without its own tag goes
    * through Java serialization.
    */
   public final void writeObject(Object value) throws SQLException {
      serializeValue(this, value, null);
   }

   public final void writeObject(Object value, ValueCodec codec) throws SQLException {
      serializeValue(this, value, codec);
   }

   /**
    * Stores tag 4 at offset and the int big-endian in the next four bytes. The returned offset
    * points just past the tag, not past the record, and the caller must already have room for all
    * 5 bytes.
    */
   public static final int writeTaggedInt(int value, byte[] data, int offset) {
      data[offset++] = 4;
      ByteCodec.writeIntBE(value, data, offset, 4);
      return offset;
   }

   /**
    * Writes a tag byte followed by the value's payload. Containers store a 3-byte element count
    * and a 4-byte payload length that is filled in after the elements are written.
    */
   private static final void serializeValue(SerialBuffer buffer, Object value, ValueCodec codec) throws SQLException {
      // pos is where this record starts. Each branch reserves its space with setSize and fills it
      // through the array returned by getBuffer.
      int pos = buffer.size();
      if(value instanceof byte[]) {
         byte[] bytes = (byte[])value;
         // Byte arrays over 65536 bytes skip this branch and end up in the Java serialization
         // fallback below.
         if(bytes.length <= 65536) {
            buffer.setSize(pos + 5 + bytes.length);
            byte[] data = buffer.getBuffer();
            data[pos++] = 15;
            ByteCodec.writeIntBE(bytes.length, data, pos, 4);
            pos += 4;
            System.arraycopy(bytes, 0, data, pos, bytes.length);
            return;
         }
      } else {
         if(value instanceof SerialBuffer) {
            SerialBuffer other = (SerialBuffer)value;
            // An empty buffer is written as the null tag and so reads back as null; a non-empty
            // one is written as tag 15 and reads back as a plain byte[].
            if(other.size() == 0) {
               buffer.appendByte((byte)2);
            } else {
               buffer.setSize(pos + 5 + other.size());
               byte[] data = buffer.getBuffer();
               data[pos++] = 15;
               ByteCodec.writeIntBE(other.size(), data, pos, 4);
               pos += 4;
               System.arraycopy(other.getBuffer(), 0, data, pos, other.size());
            }

            return;
         }

         // The wrapped buffer's bytes are copied as they stand with no tag added, so they must
         // already form a complete record for a reader to stay in step.
         if(value instanceof BufferValue) {
            SerialBuffer inner = ((BufferValue)value).buffer;
            buffer.setSize(pos + inner.size());
            byte[] data = buffer.getBuffer();
            System.arraycopy(inner.getBuffer(), 0, data, pos, inner.size());
            return;
         }

         if(value == null) {
            buffer.appendByte((byte)2);
            return;
         }

         // String[] record: tag 41, a 3-byte count, the 4-byte length slot, then one tagged string
         // record per element. Reserving pos + 8 covers the tag, the count and the slot.
         if(value.getClass().equals(stringArrayClass == null?(stringArrayClass = classForName("[Ljava.lang.String;")):stringArrayClass)) {
            String[] strings = (String[])value;
            if(strings.length <= 65536) {
               buffer.setSize(pos + 8);
               byte[] data = buffer.getBuffer();
               data[pos++] = 41;
               ByteCodec.writeIntBE(strings.length, data, pos, 3);
               pos += 3;

               for(int i = 0; i < strings.length; ++i) {
                  serializeValue(buffer, strings[i], codec);
               }

               // The array is fetched again instead of reusing data, because the recursive writes
               // may have grown and replaced it. The stored length covers the element bytes only:
               // a record starting at 0 leaves pos at 4, elements start at 8, and a final size of
               // 20 gives 20 - 4 - 4 = 12.
               ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
               return;
            }
         } else if(value.getClass().equals(objectArrayClass == null?(objectArrayClass = classForName("[Ljava.lang.Object;")):objectArrayClass)) {
            Object[] objects = (Object[])value;
            if(objects.length <= 65536) {
               buffer.setSize(pos + 8);
               byte[] data = buffer.getBuffer();
               data[pos++] = 18;
               ByteCodec.writeIntBE(objects.length, data, pos, 3);
               pos += 3;

               for(int i = 0; i < objects.length; ++i) {
                  serializeValue(buffer, objects[i], codec);
               }

               ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
               return;
            }
         } else {
            // Strings are stored as tag 14, a 4-byte count of UTF-8 bytes and those bytes; e.g.
            // "ab" takes 1 + 4 + 2 = 7 bytes.
            if(value instanceof String) {
               String text = (String)value;

               try {
                  byte[] bytes = text.getBytes("UTF-8");
                  buffer.setSize(pos + 5 + bytes.length);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 14;
                  ByteCodec.writeIntBE(bytes.length, data, pos, 4);
                  pos += 4;
                  System.arraycopy(bytes, 0, data, pos, bytes.length);
               } catch (UnsupportedEncodingException e) {
                  ;
               }

               return;
            }

            // Number subtypes not matched below, such as BigInteger, leave this branch and reach
            // the fallback.
            if(value instanceof Number) {
               if(value instanceof Integer) {
                  buffer.setSize(pos + 5);
                  writeTaggedInt(((Integer)value).intValue(), buffer.getBuffer(), pos);
                  return;
               }

               if(value instanceof Double) {
                  // ValueConverter.toLongBits supplies the 8 stored bits; the reader turns them
                  // back with Double.longBitsToDouble.
                  long bits = ValueConverter.toLongBits((Double)value);
                  buffer.setSize(pos + 9);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 5;
                  ByteCodec.writeLongBE(bits, data, pos, 8);
                  return;
               }

               if(value instanceof Long) {
                  long longValue = ((Long)value).longValue();
                  buffer.setSize(pos + 9);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 6;
                  ByteCodec.writeLongBE(longValue, data, pos, 8);
                  return;
               }

               if(value instanceof Short) {
                  short shortValue = ((Short)value).shortValue();
                  buffer.setSize(pos + 3);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 9;
                  data[pos++] = (byte)(shortValue >>> 8);
                  data[pos++] = (byte)shortValue;
                  return;
               }

               if(value instanceof Byte) {
                  buffer.setSize(pos + 2);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 10;
                  data[pos++] = ((Byte)value).byteValue();
                  return;
               }

               if(value instanceof Float) {
                  int floatBits = Float.floatToIntBits(((Float)value).floatValue());
                  buffer.setSize(pos + 5);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 12;
                  ByteCodec.writeIntBE(floatBits, data, pos, 4);
                  return;
               }

               // BigDecimal is stored as its toString text, two big-endian bytes per char, after
               // tag 27 and a 4-byte char count; e.g. 1.5 takes 1 + 4 + 3 * 2 = 11 bytes.
               if(value instanceof BigDecimal) {
                  String digits = value.toString();
                  int length = digits.length();
                  buffer.setSize(pos + 5 + length * 2);
                  byte[] data = buffer.getBuffer();
                  data[pos++] = 27;
                  ByteCodec.writeIntBE(length, data, pos, 4);
                  pos += 4;

                  for(int i = 0; i < length; ++i) {
                     char ch = digits.charAt(i);
                     data[pos++] = (byte)(ch >>> 8);
                     data[pos++] = (byte)ch;
                  }

                  return;
               }
            } else {
               // Booleans need no payload: the tag itself is the value.
               if(value instanceof Boolean) {
                  buffer.setSize(pos + 1);
                  buffer.getBuffer()[pos] = ((Boolean)value).booleanValue()?(byte)19:(byte)20;
                  return;
               }

               // Only the three java.sql subtypes have tags here, each storing getTime() as 8
               // bytes, so a Timestamp's sub-millisecond nanos are not written. A plain
               // java.util.Date reaches the fallback.
               if(value instanceof Date) {
                  if(value instanceof java.sql.Date) {
                     long time = ((java.sql.Date)value).getTime();
                     buffer.setSize(pos + 9);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 7;
                     ByteCodec.writeLongBE(time, data, pos, 8);
                     return;
                  }

                  if(value instanceof Timestamp) {
                     long time = ((Timestamp)value).getTime();
                     buffer.setSize(pos + 9);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 8;
                     ByteCodec.writeLongBE(time, data, pos, 8);
                     return;
                  }

                  if(value instanceof Time) {
                     long time = ((Time)value).getTime();
                     buffer.setSize(pos + 9);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 13;
                     ByteCodec.writeLongBE(time, data, pos, 8);
                     return;
                  }
               } else if(value instanceof int[]) {
                  int[] ints = (int[])value;
                  if(ints.length <= 65536) {
                     buffer.setSize(pos + 4 + ints.length * 4);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 17;
                     ByteCodec.writeIntBE(ints.length, data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < ints.length; ++i) {
                        data[pos++] = (byte)(ints[i] >>> 24);
                        data[pos++] = (byte)(ints[i] >>> 16);
                        data[pos++] = (byte)(ints[i] >>> 8);
                        data[pos++] = (byte)ints[i];
                     }

                     return;
                  }
               } else if(value instanceof int[]) {
                  int[] ints = (int[])value;
                  if(ints.length <= 65536) {
                     buffer.setSize(pos + 4 + ints.length * 4);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 43;
                     ByteCodec.writeIntBE(ints.length, data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < ints.length; ++i) {
                        int floatBits = Float.floatToIntBits(ints[i]);
                        data[pos++] = (byte)(floatBits >>> 24);
                        data[pos++] = (byte)(floatBits >>> 16);
                        data[pos++] = (byte)(floatBits >>> 8);
                        data[pos++] = (byte)floatBits;
                     }

                     return;
                  }
               } else if(value instanceof long[]) {
                  // long[] record: tag 40, a 3-byte count, then 8 big-endian bytes per element.
                  long[] longs = (long[])value;
                  if(longs.length <= 65536) {
                     buffer.setSize(pos + 4 + longs.length * 8);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 40;
                     ByteCodec.writeIntBE(longs.length, data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < longs.length; ++i) {
                        data[pos++] = (byte)((int)(longs[i] >>> 56));
                        data[pos++] = (byte)((int)(longs[i] >>> 48));
                        data[pos++] = (byte)((int)(longs[i] >>> 40));
                        data[pos++] = (byte)((int)(longs[i] >>> 32));
                        data[pos++] = (byte)((int)(longs[i] >>> 24));
                        data[pos++] = (byte)((int)(longs[i] >>> 16));
                        data[pos++] = (byte)((int)(longs[i] >>> 8));
                        data[pos++] = (byte)((int)longs[i]);
                     }

                     return;
                  }
               } else if(value instanceof double[]) {
                  double[] doubles = (double[])value;
                  if(doubles.length <= 65536) {
                     buffer.setSize(pos + 4 + doubles.length * 8);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 42;
                     ByteCodec.writeIntBE(doubles.length, data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < doubles.length; ++i) {
                        long bits = Double.doubleToLongBits(doubles[i]);
                        data[pos++] = (byte)((int)(bits >>> 56));
                        data[pos++] = (byte)((int)(bits >>> 48));
                        data[pos++] = (byte)((int)(bits >>> 40));
                        data[pos++] = (byte)((int)(bits >>> 32));
                        data[pos++] = (byte)((int)(bits >>> 24));
                        data[pos++] = (byte)((int)(bits >>> 16));
                        data[pos++] = (byte)((int)(bits >>> 8));
                        data[pos++] = (byte)((int)bits);
                     }

                     return;
                  }
               } else if(value instanceof char[]) {
                  char[] chars = (char[])value;
                  if(chars.length <= 65536) {
                     buffer.setSize(pos + 4 + chars.length * 2);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 16;
                     ByteCodec.writeIntBE(chars.length, data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < chars.length; ++i) {
                        data[pos++] = (byte)(chars[i] >>> 8);
                        data[pos++] = (byte)chars[i];
                     }

                     return;
                  }
               } else {
                  if(value instanceof Character) {
                     char ch = ((Character)value).charValue();
                     buffer.setSize(pos + 3);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 11;
                     data[pos++] = (byte)(ch >>> 8);
                     data[pos++] = (byte)ch;
                     return;
                  }

                  // Lists have no size check here, unlike the arrays and maps; each element
                  // becomes a nested tagged record, and the reader rebuilds an ObjectArrayList.
                  if(value instanceof AbstractValueList) {
                     AbstractValueList nodes = (AbstractValueList)value;
                     buffer.setSize(pos + 8);
                     byte[] data = buffer.getBuffer();
                     data[pos++] = 21;
                     ByteCodec.writeIntBE(nodes.size(), data, pos, 3);
                     pos += 3;

                     for(int i = 0; i < nodes.size(); ++i) {
                        serializeValue(buffer, nodes.get(i), codec);
                     }

                     ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                     return;
                  }

                  // Map record: tag 22, count, length slot, then a case-sensitivity flag byte that
                  // falls inside the patched length, then a key record and a value record for each
                  // entry. entries() supplies keys and values as two parallel arrays.
                  if(value instanceof ObjectMap) {
                     ObjectMap cache = (ObjectMap)value;
                     if(cache.size() <= 65536) {
                        buffer.setSize(pos + 8);
                        byte[] data = buffer.getBuffer();
                        data[pos++] = 22;
                        ByteCodec.writeIntBE(cache.size(), data, pos, 3);
                        pos += 3;
                        buffer.appendByte(cache.isCaseSensitive()?(byte)1:0);
                        Object[][] entries = cache.entries();
                        Object[] keys = entries[0];
                        Object[] values = entries[1];

                        for(int i = 0; i < keys.length; ++i) {
                           serializeValue(buffer, keys[i], codec);
                           serializeValue(buffer, values[i], codec);
                        }

                        ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                        return;
                     }
                  } else if(value instanceof AlterTableSpec) {
                     AlterTableSpec table = (AlterTableSpec)value;
                     if(table.size() <= 65536) {
                        buffer.setSize(pos + 8);
                        byte[] data = buffer.getBuffer();
                        data[pos++] = 24;
                        ByteCodec.writeIntBE(table.size(), data, pos, 3);
                        pos += 3;
                        int[] keys = table.keys();

                        for(int i = 0; i < keys.length; ++i) {
                           buffer.appendInt(keys[i]);
                           serializeValue(buffer, table.get(keys[i]), codec);
                        }

                        ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                        return;
                     }
                  } else if(value instanceof ArraySlice) {
                     ArraySlice map = (ArraySlice)value;
                     if(map.size() <= 65536) {
                        buffer.setSize(pos + 8);
                        byte[] data = buffer.getBuffer();
                        data[pos++] = 25;
                        ByteCodec.writeIntBE(map.size(), data, pos, 3);
                        pos += 3;
                        buffer.appendByte(map.isCaseSensitive()?(byte)1:0);
                        Object[] keys = map.keys();

                        for(int i = 0; i < keys.length; ++i) {
                           serializeValue(buffer, keys[i], codec);
                           buffer.appendInt(map.get(keys[i]));
                        }

                        ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                        return;
                     }
                  } else if(value instanceof IntIntMap) {
                     IntIntMap map = (IntIntMap)value;
                     if(map.size() <= 65536) {
                        buffer.setSize(pos + 8);
                        byte[] data = buffer.getBuffer();
                        data[pos++] = 26;
                        ByteCodec.writeIntBE(map.size(), data, pos, 3);
                        pos += 3;
                        int[] keys = map.keys();
                        int[] values = map.values();

                        for(int i = 0; i < keys.length; ++i) {
                           buffer.appendInt(keys[i]);
                           buffer.appendInt(values[i]);
                        }

                        ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                        return;
                     }
                  } else if(value instanceof EntryVisitor) {
                     EntryVisitor map = (EntryVisitor)value;
                     if(map.size() <= 65536) {
                        buffer.setSize(pos + 8);
                        byte[] data = buffer.getBuffer();
                        data[pos++] = 23;
                        ByteCodec.writeIntBE(map.size(), data, pos, 3);
                        pos += 3;
                        Object[] keys = map.keys();

                        for(int i = 0; i < keys.length; ++i) {
                           serializeValue(buffer, keys[i], codec);
                           serializeValue(buffer, map.get(keys[i]), codec);
                        }

                        ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
                        return;
                     }
                  }
               }
            }
         }
      }

      // Fallback: Java serialization, preceded by a 4-byte length filled in afterwards
      if(codec == null || !codec.matches(buffer, value)) {
         // Writes tag 1 and a 4-byte slot; ++pos moves pos from the tag onto the slot so the patch
         // below lands there. When the codec's matches call returns true, this method writes
         // nothing more for the value.
         buffer.appendByte((byte)1);
         ++pos;
         buffer.setSize(pos + 4);
         ObjectOutputStream stream = null;

         try {
            // The stream writes straight into this buffer, which is an OutputStream, so the
            // serialized bytes follow the slot. A new stream header is written for each record, so
            // each record can be read by an ObjectInputStream of its own.
            stream = new ObjectOutputStream(buffer);
            stream.writeObject(value);
            stream.flush();
         } catch (IOException e) {
            // Any I/O failure is reported as a conversion error from Platform instead of an
            // IOException.
            throw Platform.conversionError(value, "a byte[] object");
         } finally {
            try {
               if(stream != null) {
                  // Closing also closes this buffer as the underlying stream; OutputStream.close
                  // does nothing and this class does not override it, so the buffer stays usable.
                  stream.close();
               }
            } catch (IOException e) {
               ;
            }

         }

         // Patches the slot with the serialized byte count, the span from just after the slot to
         // the new end.
         ByteCodec.writeIntBE(buffer.size() - pos - 4, buffer.getBuffer(), pos, 4);
      }

   }

   /**
    * Reads the next record and casts it to Long. Any failure, including a ClassCastException from
    * a record of another type, becomes an IOException that carries only the message.
    */
   public final Long readLongValue(int[] cursor) throws IOException {
      try {
         return (Long)this.readObject(cursor, null);
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      }
   }

   /**
    * Starts at offset 0 of the raw array; reading is not limited to size().
    */
   public final Object readObject() throws SQLException {
      return deserializeValue(this.buf, newCursor(), null);
   }

   public final Object readObject(int[] cursor, ValueCodec codec) throws SQLException {
      return deserializeValue(this.buf, cursor, codec);
   }

   public final Object readObject(ValueCodec codec) throws SQLException {
      return deserializeValue(this.buf, newCursor(), codec);
   }

   /**
    * Read cursor: element 0 is the read position, element 1 remembers where the codec was last
    * entered so that unreadable data is detected instead of looping.
    */
   public static final int[] newCursor() {
      // A length of 3 is what deserializeValue checks before using element 1 for its repeat guard.
      return new int[3];
   }

   public static Object deserialize(byte[] data) throws SQLException {
      return deserialize(data, newCursor());
   }

   public static Object deserialize(byte[] data, int[] cursor) throws SQLException {
      return deserializeValue(data, cursor, null);
   }

   /**
    * True while the read position is below count.
    */
   public boolean hasRemaining(int[] cursor) {
      return this.count > cursor[0];
   }

   /**
    * Advances the cursor first, then reads the 8 bytes that end at the new position, i.e. those
    * starting at the old one.
    */
   public static long readLong(byte[] data, int[] cursor) {
      cursor[0] += 8;
      return ByteCodec.readLongBE(data, cursor[0] - 8, 8);
   }

   public static double readDouble(byte[] data, int[] cursor) {
      return Double.longBitsToDouble(readLong(data, cursor));
   }

   /**
    * Only byte 19, the true tag, counts as true; anything else, including 1, reads as false.
    */
   public static final boolean readBoolean(byte[] data, int[] cursor) {
      return data[cursor[0]++] == 19;
   }

   /**
    * Reads byteCount big-endian bytes from the old position through ByteCodec.readIntBE and leaves
    * the cursor just past them; records use counts of 3 for element counts and 4 for ints and
    * lengths.
    */
   public static int readIntN(byte[] data, int[] cursor, int byteCount) {
      cursor[0] += byteCount;
      return ByteCodec.readIntBE(data, cursor[0] - byteCount, byteCount);
   }

   /**
    * Reads one record starting at cursor[0] and leaves the cursor just past it, so repeated calls
    * walk a sequence of records. Containers recurse with the same cursor array, which is how
    * nested records move it along.
    */
   public static Object deserializeValue(byte[] data, int[] cursor, ValueCodec codec) throws SQLException {
      int length;
      int value;
      int i;
      switch(data[cursor[0]++]) {
      // Tag 1 leaves the switch and is handled by the Java deserialization code after it.
      case 1:
         break;
      case 2:
         return null;
      // Tag 3 expects one payload byte, where any nonzero value means true; serializeValue itself
      // writes booleans as tags 19 and 20.
      case 3:
         return data[cursor[0]++] != 0?Boolean.TRUE:Boolean.FALSE;
      case 4:
         return ValueInterner.internInt(readIntN(data, cursor, 4));
      case 5:
         return ValueInterner.valueOfDouble(readDouble(data, cursor));
      case 6:
         return ValueInterner.internLong(readLong(data, cursor));
      case 7:
         return ValueInterner.internDate(readLong(data, cursor));
      case 8:
         return ValueInterner.internTimestamp(readLong(data, cursor));
      // Big-endian short rebuilt from the two bytes before the advanced cursor; e.g. 01 02 gives
      // 258.
      case 9:
         cursor[0] += 2;
         value = 0 + (data[cursor[0] - 1] & 255);
         value += (data[cursor[0] - 2] & 255) << 8;
         return new Short((short)value);
      case 10:
         return new Byte(data[cursor[0]++]);
      case 11:
         cursor[0] += 2;
         value = 0 + (data[cursor[0] - 1] & 255);
         value += (data[cursor[0] - 2] & 255) << 8;
         return new Character((char)value);
      case 12:
         cursor[0] += 4;
         return new Float(Float.intBitsToFloat(ByteCodec.readIntBE(data, cursor[0] - 4, 4)));
      case 13:
         return new Time(readLong(data, cursor));
      // The length counts UTF-8 bytes, not chars, so the cursor moves by that many bytes.
      case 14:
         length = readIntN(data, cursor, 4);
         String text = StringUtils.decode(data, cursor[0], length, "UTF-8");
         cursor[0] += length;
         return text;
      case 15:
         length = readIntN(data, cursor, 4);
         byte[] bytes = new byte[length];
         System.arraycopy(data, cursor[0], bytes, 0, length);
         cursor[0] += length;
         return bytes;
      // Char arrays have a 3-byte count and no length slot, matching the writer.
      case 16:
         length = readIntN(data, cursor, 3);
         char[] chars = new char[length];

         for(i = 0; i < length; ++i) {
            value = 0 + (data[cursor[0] + 1] & 255);
            value += (data[cursor[0]] & 255) << 8;
            chars[i] = (char)value;
            cursor[0] += 2;
         }

         return chars;
      case 17:
         length = readIntN(data, cursor, 3);
         int[] ints = new int[length];

         for(i = 0; i < length; ++i) {
            ints[i] = readIntN(data, cursor, 4);
         }

         return ints;
      // Object arrays skip the 4-byte length slot before reading elements; the stored length is
      // not checked against the bytes actually read.
      case 18:
         length = readIntN(data, cursor, 3);
         Object[] objects = new Object[length];
         cursor[0] += 4;

         for(i = 0; i < length; ++i) {
            objects[i] = deserializeValue(data, cursor, codec);
         }

         return objects;
      case 19:
         return Boolean.TRUE;
      case 20:
         return Boolean.FALSE;
      // Lists skip the 4-byte slot, as do tags 18, 22 to 26 and 41. A list always comes back as an
      // ObjectArrayList, whatever list type was written.
      case 21:
         length = readIntN(data, cursor, 3);
         ObjectArrayList nodes = ObjectArrayList.createWithSize(length);
         cursor[0] += 4;

         for(i = 0; i < length; ++i) {
            nodes.set(i, deserializeValue(data, cursor, codec));
         }

         return nodes;
      case 22:
         length = readIntN(data, cursor, 3);
         cursor[0] += 4;
         // The flag byte after the slot sets case sensitivity for the rebuilt map.
         ObjectMap cache = new ObjectMap(length, data[cursor[0]++] != 0);

         for(i = 0; i < length; ++i) {
            Object key = deserializeValue(data, cursor, codec);
            Object entryValue = deserializeValue(data, cursor, codec);
            cache.put(key, entryValue);
         }

         return cache;
      case 23:
         length = readIntN(data, cursor, 3);
         cursor[0] += 4;
         EntryVisitor objectMap = new EntryVisitor();

         for(i = 0; i < length; ++i) {
            objectMap.put(deserializeValue(data, cursor, codec), deserializeValue(data, cursor, codec));
         }

         return objectMap;
      // Each entry is a raw 4-byte key read before the value record, in the order the writer used.
      case 24:
         length = readIntN(data, cursor, 3);
         cursor[0] += 4;
         AlterTableSpec table = new AlterTableSpec(length);

         for(i = 0; i < length; ++i) {
            table.put(readIntN(data, cursor, 4), deserializeValue(data, cursor, codec));
         }

         return table;
      case 25:
         length = readIntN(data, cursor, 3);
         cursor[0] += 4;
         // The flag byte after the slot sets case sensitivity, as for tag 22.
         ArraySlice objectIntMap = new ArraySlice(length, data[cursor[0]++] != 0);

         for(i = 0; i < length; ++i) {
            objectIntMap.put(deserializeValue(data, cursor, codec), readIntN(data, cursor, 4));
         }

         return objectIntMap;
      case 26:
         length = readIntN(data, cursor, 3);
         cursor[0] += 4;
         IntIntMap intMap = new IntIntMap(length);

         for(i = 0; i < length; ++i) {
            intMap.put(readIntN(data, cursor, 4), readIntN(data, cursor, 4));
         }

         return intMap;
      // BigDecimal text is rebuilt from two-byte chars and parsed by ValueConverter.toBigDecimal;
      // the count is in chars, so the cursor moves 2 * length bytes.
      case 27:
         length = readIntN(data, cursor, 4);
         StringBuffer digits = new StringBuffer(length);

         for(i = 0; i < length; ++i) {
            value = 0 + (data[cursor[0] + 1] & 255);
            value += (data[cursor[0]] & 255) << 8;
            digits.append((char)value);
            cursor[0] += 2;
         }

         return ValueConverter.toBigDecimal(digits.toString());
      // Tags 40, 42 and 43 have no length slot, so the elements follow the count directly.
      case 40:
         length = readIntN(data, cursor, 3);
         long[] longs = new long[length];

         for(i = 0; i < length; ++i) {
            longs[i] = readLong(data, cursor);
         }

         return longs;
      case 41:
         length = readIntN(data, cursor, 3);
         String[] strings = new String[length];
         cursor[0] += 4;

         for(i = 0; i < length; ++i) {
            strings[i] = (String)deserializeValue(data, cursor, codec);
         }

         return strings;
      case 42:
         length = readIntN(data, cursor, 3);
         double[] doubles = new double[length];

         for(i = 0; i < length; ++i) {
            doubles[i] = Double.longBitsToDouble(readLong(data, cursor));
         }

         return doubles;
      case 43:
         length = readIntN(data, cursor, 3);
         float[] floats = new float[length];

         for(i = 0; i < length; ++i) {
            floats[i] = Float.intBitsToFloat(readIntN(data, cursor, 4));
         }

         return floats;
      // Unknown tags go to the codec with the cursor stepped back onto the tag, so the codec sees
      // the whole record. A second entry at the same tag position is treated as dirty data, which
      // stops endless recursion.
      default:
         if(codec != null) {
            cursor[0]--;
            if(cursor.length == 3) {
               // cursor[1] holds the last tag position handed to the codec plus one; equality
               // means this position was already passed on without the cursor moving past it.
               if(cursor[0] + 1 == cursor[1]) {
                  throw SQLState.SQLException("Dirty data while reading serialized object", 393216);
               }

               cursor[1] = cursor[0] + 1;
            }

            return codec.decode(data, cursor);
         }
      }

      // Java-serialized record: a 4-byte length, then that many bytes read by an ObjectInputStream
      // limited to exactly that range. The cursor moves past the range before readObject runs, so
      // it stays right even if the object reads fewer bytes.
      int serializedLength = readIntN(data, cursor, 4);
      ByteArrayInputStream byteStream = null;
      ObjectInputStream objectStream = null;

      try {
         byteStream = new ByteArrayInputStream(data, cursor[0], serializedLength);
         objectStream = new ObjectInputStream(byteStream);
         cursor[0] += serializedLength;
         return objectStream.readObject();
      } catch (ClassNotFoundException e) {
         // Both failure kinds become SQLExceptions with the same code, told apart only by the
         // message.
         throw SQLState.SQLException("Class not found: " + e.toString() + " while reading serialized object", 393216);
      } catch (IOException e) {
         throw SQLState.SQLException(e.toString() + " while reading serialized object", 393216);
      } finally {
         try {
            if(objectStream != null) {
               objectStream.close();
            }
         } catch (IOException e) {
            ;
         }

         try {
            if(byteStream != null) {
               byteStream.close();
            }
         } catch (IOException e) {
            ;
         }

      }
   }

   /**
    * Writes the ASCII decimal form. The sign is appended first and start is taken after it, so the
    * digits inserted below never land before the minus; e.g. -45 gives '-', then '5', then '4' in
    * front of it, for "-45". Zero is written as a single '0'.
    */
   public void writeDecimal(int number) {
      if(number == 0) {
         this.appendByte((byte)48);
      } else {
         if(number < 0) {
            this.appendByte((byte)45);
            number = -number;
         }

         int start = this.count;

         // digits are inserted at the same position, least significant first
         for(; number > 0; number /= 10) {
            this.insertByte(start, (byte)(48 + number % 10));
         }
      }

   }

   /**
    * Long version of the same routine; e.g. 1000 inserts '0' three times and then '1' in front of
    * them, giving "1000".
    */
   public void writeDecimal(long number) {
      if(number == 0L) {
         this.appendByte((byte)48);
      } else {
         if(number < 0L) {
            this.appendByte((byte)45);
            number = -number;
         }

         int start = this.count;

         for(; number > 0L; number /= 10L) {
            this.insertByte(start, (byte)((int)(48L + number % 10L)));
         }
      }

   }

   /**
    * Turns a missing class into NoClassDefFoundError, an Error, so callers need not handle a
    * checked exception.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
