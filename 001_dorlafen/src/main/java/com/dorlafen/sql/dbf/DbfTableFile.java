/*
 * Handles a single-index file. Its 512-byte header holds root position, released page, next page
 * offset, key length, flags, code page, key text and filter text, and 512-byte pages of fixed-size
 * key slots follow it. The constructor reads the header into rawData and fields, and names the
 * index after its key expression when no tag name is given. allocateSlot and setPosition hand out
 * and take back pages by patching header bytes, and advance writes the header back when it is
 * dirty. encodeValue turns a value into key bytes by its JDBC type, flipping sign bits so that
 * byte order follows value order.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.entry.EntrySource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.sql.common.Money;

import java.sql.SQLException;
import java.util.Date;

class DbfTableFile extends AbstractDbfIndex {


   /**
    * Value of freeSlot when no released page is held; a stored 0 is read as this.
    */
   static final int NO_SLOT = -1;
   protected static final int PAGE_SIZE = 512,HEADER_SIZE = 512;
   /**
    * Each slot is a key plus a 4-byte pointer: a 10-byte key gives 14-byte slots and 512 / 14 = 36
    * slots per page.
    */
   protected int slotSize = 0,recordsPerPage = 0;
   protected int flags = 0,codePage = 0;
   /**
    * Marker kept until the first getKeyType call resolves the type from the key expression tree.
    */
   private  int keyTypeCache = -80298029;
   private boolean dirty = false;
   private int freeSlot = 0, nextPageOffset = 0;

   protected long maxValueFor(int paramInt)
   {
     switch (paramInt)
     {
     case 1:
       return 2147483646L;
     case 4:
       return 1073741824L;
     case 8:
       return 999999999L;
     case 16:
       return 999999999L;
     case 32:
       return 2147483646L;
     case 64:
       return 1073741824L;
     case 128:
       return 2147483646L;
     case 256:
       return 999999999L;
     case 512:
       return 1073741822L;
     case 1024:
       return 1073741824L;
     case 2:
       return 2147483646L;
     case 2048:
       return 2147483646L;
     }

     return 0L;
   }

   protected int sizeFor(int paramInt) {
     switch (paramInt)
     {
     case 1:
     case 2:
     case 32:
     case 128:
     case 512:
     case 2048:
       return 1;
     case 8:
     case 16:
     case 256:
       return 2;
     case 4:
     case 64:
     case 1024:
       return 1073741823;
     }
     return 1024;
   }

   protected int pageCapacity()
   {
     return 512;
   }

   protected int getKeyType() {
     if (this.keyTypeCache == -80298029) {
         this.keyTypeCache = ColumnTypeResolver.resolveType(this.expressionTree);
     }
     return this.keyTypeCache;
   }

   /**
    * Returns a page offset. It takes a fresh 512-byte block when no released page is held or the
    * file is closed, and records the following offset at header byte 8 (block 1536 stores 2048).
    * Otherwise it reuses the held page and resets header byte 4 to -1.
    */
   protected synchronized int allocateSlot() throws SQLException {
    int i;
    if ((this.freeSlot == -1) || (this.closed)) {
      i = allocateBlock(512);
      this.nextPageOffset = (i + 512);
      ByteCodec.writeInt(this.nextPageOffset, this.rawData, 8, 4);
      this.dirty = true;
    } else {
      i = this.freeSlot;
      this.freeSlot = -1;
      ByteCodec.writeInt(this.freeSlot, this.rawData, 4, 4);
      this.dirty = true;
    }
    return i;
  }

  /**
   * Only one released page is held, so a later call replaces an earlier one.
   */
  protected synchronized void setPosition(int value) {
    if (this.freeSlot != value) {
        this.freeSlot = value;
        ByteCodec.writeInt(this.freeSlot, this.rawData, 4, 4);
      this.dirty = true;
    }
  }

  /**
   * Writes the header when dirty and reports whether it wrote.
   */
  protected synchronized boolean advance(boolean commit) throws SQLException
  {
    if (this.dirty) {
        getCurrentFile().writeBytes(this.recordCount, this.rawData);
        this.dirty = false;
      return true;
    }
    return false;
  }

  protected void bindFilter(EntrySource entries) throws SQLException
  {
      ((IndexNode2)this.indexStore).writeAll(entries);
  }

  protected DbfTableFile(PagedStorage[] storages, int fileIndex, int headerOffset, byte[] tagName, int tagNumber, short accessMode, String charset, short fileType)
    throws SQLException
  {
    super(storages, fileIndex, headerOffset, tagName, tagNumber, accessMode, charset, fileType);

    loadHeader();
    if (tagName == null) {
        setName((Object) this.keyExpression);
    }

  }

  protected void loadHeader()
    throws SQLException
  {
    this.rawData = new byte[PAGE_SIZE];
    getCurrentFile().readAt(this.recordCount, this.rawData);
    this.position = ByteCodec.readInt(this.rawData, 0, 4);
    this.freeSlot = ByteCodec.readInt(this.rawData, 4, 4);
    this.nextPageOffset = ByteCodec.readInt(this.rawData, 8, 4);
    this.keyLength = ByteCodec.readInt(this.rawData, 12, 2);
    this.slotSize = (this.keyLength + 4);
    this.recordsPerPage = (PAGE_SIZE / this.slotSize);

    this.flags = this.rawData[14];
    // Flag 4 on types 48 to 50 gives uniqueness 4; otherwise flag 1 gives 2.
    if (((this.flags & 0x4) != 0) && ((this.type == 48) || (this.type == 49) || (this.type == 50)))
    {
      this.uniqueness = 4;
    }
    else if ((this.flags & 0x1) != 0) {
      this.uniqueness = 2;
    }
    else
      this.uniqueness = 1;

    // A stored 0 means no released page, so allocateSlot never hands out offset 0 from here.
    if (this.freeSlot == 0) {
        this.freeSlot = -1;
    }
    int i = (int)getCurrentFile().fileLength();
    // A next offset more than one page away from the file length is reset to the length rounded
    // down to 512: a length of 2000 gives 1536.
    if ((this.nextPageOffset == 0) || (this.nextPageOffset > i + PAGE_SIZE) || (this.nextPageOffset < i - PAGE_SIZE))
    {
      this.nextPageOffset = ((i - PAGE_SIZE) / PAGE_SIZE * PAGE_SIZE + PAGE_SIZE);
    }
    this.codePage = this.rawData[15];

    this.descendingFlags = new boolean[] { false };

    this.partLengths = new int[] { this.keyLength };
    int k;
    // The key text runs from 16 to a zero byte, and at most to 236. The filter, when flag 8 is
    // set, runs from 236 to 456.
    for (k = 16; (k < 236) && (this.rawData[k] != 0); k++);

     if (k > 16) {
       this.keyExpression = StringCodec.decode(this.rawData, 16, k - 16, this.charsetName);
     }
    if ((this.flags & 0x8) != 0)
    {
      int m;
      for (m = 236; (m < 456) && (this.rawData[m] != 0); m++);

      if (m > 236) {
          this.filterExpression = StringCodec.decode(this.rawData, 236, m - 236, this.charsetName);
      }
    }
    parseIndexExpression(this.charsetName, true);

    this.indexStore = new IndexNode2(this);
  }

  protected byte[] buildKeyBytes(int len, Object v, int type, String encoding)
     throws SQLException
  {
    return encodeValue(this.getKeyType(), v, len, type, encoding);
  }

  /**
   * Type codes are java.sql.Types values: -7 BIT; -6, -5, 4, 5 integers; -4 to -1, 1, 12 binary
   * and text; 2, 3, 6, 7, 8 numbers; 91 to 93 date, time and timestamp.
   */
  private static final byte[] encodeValue(int index_type ,Object v,int len,int type,String encoding) throws SQLException{
    if (v == null) {
      byte[] nullByte = new byte[len];
      switch (index_type) {
      // A null DATE starts with 0x80, the byte that a zero time gets after the sign flip below;
      // every other null is all zeros.
      case 91:
          nullByte[0] = -128;
          break;
      default:
      }

      return nullByte;
    }

    switch (index_type) {

    case -7:
      byte[] b;
          if (ValueConverter.toBoolean(v, encoding))
            b = new byte[] { 84 };
          else {
            b = new byte[]{ 70 };
          }
          return b;

    case -6:
    case -5:
    case 4:
    case 5:
      // len is not used here, unlike the text branch.
      int source_col = ValueConverter.toInt(v, encoding);
      // flipping the sign bit makes the bytes sort like the numbers
      source_col = source_col >= 0 ? source_col | 0x80000000 : source_col & 0x7FFFFFFF;
      return ByteCodec.intToBytes(source_col);

    case -4:
    case -3:
    case -2:
    case -1:
    case 1:
    case 12:

      byte[] v_str = ValueConverter.toBytes(v, encoding);
      if (v_str.length == len) {
          return v_str;
      }
      byte[] new_v_str = new byte[len];

      int size = v_str.length > len ? len : v_str.length;
          int indec = 0;
      while (indec < size) {
        new_v_str[indec] = v_str[indec++];
      }
      for (int index = size; index < len; index++) {
        new_v_str[index] = 32;
      }
      return new_v_str;

    case 2:
    case 3:
    case 6:
    case 7:
    case 8:

      byte[] v_bd = ArrayShift.toBytes(ValueConverter.toDouble(v, encoding, null));
      // positive values get the sign bit set, negative ones are inverted so that the bytes sort in order
      if ((v_bd[0] & 0x80) == 0) {
          v_bd[0] = (byte)(v_bd[0] | 0x80);
      }
      else {
          for (int i = 0; i < v_bd.length; i++) {
              v_bd[i] = (byte)(v_bd[i] ^ 0xFF);
          }
      }
      return v_bd;

    case 91:
    case 92:
    case 93:
      long time = Clock.toMillis((Date)ValueConverter.toDateTime(v, encoding));
      // A zero time skips the day packing and becomes 0x8000000000000000 after the flip.
      if (time != 0L) {
        if (index_type == 93) {
          // nanoins is whole seconds within the day.
          long nanoins = time % 86400000L / 1000L;
                    long two_nanos = nanoins * 116480L / 86399L;
          long nanos;
          // Rounds up only when the tenths digit is above 7, not at 5.
          if (two_nanos % 10L > 7L)
            nanos = two_nanos / 10L + 1L;
          else {
            nanos = two_nanos / 10L;
          }
          // The day number sits above bit 31. The time-of-day part stays below it, since at most
          // 86399 × 24855 + 11648 = 2147458793 < 2^31.
          time = 4702495534168932352L + nanos + nanoins * 24855L + (time / 86400000L << 31);

        }
        else
        {
          time=4702495534168932352L+(time / 86400000L << 31);
        }
      }
      // Non-negative values get the top bit set, and negative ones have every bit inverted.
      long time_val = time >= 0L ? time | 0x8000000000000000L : time ^ 0xFFFFFFFFFFFFFFFFL;

      return ByteCodec.longToBytes(time_val);

    case 1112:
      // Money contributes its stored long value, and any other value is converted to a long before
      // the same sign flip.
      long source = (v instanceof Money) ? ((Money)v).getValue() : ValueConverter.toLong(v, encoding);
      source = source >= 0L ? source | 0x8000000000000000L : source & 0x7FFFFFFFFFFFFFFFL;

      return ByteCodec.longToBytes(source);

    }

    throw SQLState.SQLException(new StringBuffer().append("Failed to transfer class ").append(v.getClass().getName()).append(": ").append(v).append(" to byte[] because data type is ").append(index_type).append(".").toString(), 139264);
  }
}
