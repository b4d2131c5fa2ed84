/*
 * Reads, creates and updates a multiple-index file. Such a file holds a 512-byte master header
 * with a table of tags and, for each tag, a two-block header that points at its B-tree root page.
 * createNodes, reached through open, builds one object for the master header, then one object per
 * tag; each tag copies the master's block geometry and hands page allocation and release to the
 * master. Every object keeps its header bytes in rawData: setters patch those bytes and mark them
 * dirty, and advance writes them back. Values become key bytes by the tag's key type: flipped-sign
 * integers, packed decimal numbers, byte-reversed Julian-day doubles or space-padded text.
 * compareBytesRange orders keys, with its own rules for numbers and dates.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.text.DateCodec;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.Session;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.global.Clock;

import java.sql.SQLException;

class DbfFileBase extends DbfFile {

   /**
    * Page count kept at header offset 4 of a tag. doSolve raises it by nodeCapacity for each page
    * a tag takes and lowers it by the same amount for each page the tag gives back.
    */
   private int entryCount;
   /**
    * Mirror header offsets 248 and 252 of a tag; writeTag fills both with the root block of a new
    * tag.
    */
   protected int freePage,firstPage;
   /**
    * Bytes per block. The master sets 512, and every tag copies it before its own loadHeader runs.
    */
   protected int nodeSize;
   /**
    * First byte of the master header. A value of 3 moves the tag table from 544 to 555 and lets
    * tag names run to 33 bytes instead of 11.
    */
   protected int nodeType;
   protected short nodeCountPerPage;
   protected int entrySize = 0;
   protected int maxEntries = 0;
   protected DbfFileBase parentIndex = null;
   /** Header position of this object in the file (the master's is 0). */
   protected long recordCount;
   /** Collation of character keys. */
   protected short expressionType;
   /** The header bytes. */
   protected byte[] rawData;
   /** 2 for a unique tag, else 1. */
   private int uniqueness = 1;
   /**
    * Marker value kept until byte 9 of a tag header names a known key type. The master never
    * replaces it.
    */
   private int keyTypeCache = -80298029;
   /**
    * Tag names read from the master's tag table, in the same order as nodeOffsets; createNodes
    * gives name i to the tag numbered i + 1.
    */
   private byte[][] nodeKeys;
   /**
    * Byte offset of each tag header: the block number in the tag table times nodeSize. For
    * example, block 4 with 512-byte blocks gives 2048.
    */
   private int[] nodeOffsets;
   /**
    * Blocks per page, read from master header offset 20. pageCapacity and the page counting in
    * doSolve scale by it.
    */
   private int nodeCapacity;
   private boolean dirty = false;
   /**
    * Next unused block number, stored at master header offset 32, moved past each fresh page.
    */
   private int nextPage;
   static final int INITIAL = 0;
   /**
    * Offset of the single released page held for reuse, stored at master header offset 36; 0 means
    * none is held.
    */
   private int freeSlot = 0;

   /**
    * Upper limit for each flag bit; an unlisted flag gives 0.
    */
   protected long maxValueFor(int flag)
   {
     switch (flag)
     {
     case 1:
       return 4026531838L;
     case 4:
       return 1073741824L;
     case 8:
       return 4026531838L;
     case 16:
       return 4026531838L;
     case 32:
       return 4026531838L;
     case 64:
       return 4026531838L;
     case 128:
       return 4026531838L;
     case 256:
       return 4026531838L;
     case 512:
       return 4026531838L;
     case 1024:
       return 1073741824L;
     case 2:
       return 4026531838L;
     case 2048:
       return 4026531838L;
     }
     return 0L;
   }

   /**
    * Size for each flag bit; an unlisted flag gives 1024.
    */
   protected int sizeFor(int flag) {
     switch (flag)
     {
     case 1:
     case 2:
     case 8:
     case 16:
     case 32:
     case 64:
     case 128:
     case 256:
     case 512:
     case 2048:
       return 1;
     case 4:
     case 1024:
       return 1073741823;
     }
     return 1024;
   }

   /**
    * Changes the count at tag header offset 4 by slot and marks the header dirty. allocateSlot
    * passes +nodeCapacity and setPosition passes -nodeCapacity, so the count moves in step with
    * pages taken and given back.
    */
   private void doSolve(int slot) {
     this.entryCount += slot;
     ByteCodec.writeInt(this.entryCount, this.rawData, 4, 4);
     this.dirty = true;
   }

   /**
    * These setters write their value into rawData at a fixed header offset and mark it dirty. The
    * change reaches the file only when advance runs next.
    */
   protected void setFreeListHead(int value) {
     this.freePage = value;
     ByteCodec.writeInt(this.freePage, this.rawData, 248, 4);
     this.dirty = true;
   }

   protected void setLastPage(int value) {
     this.firstPage = value;
     ByteCodec.writeInt(this.firstPage, this.rawData, 252, 4);
     this.dirty = true;
   }

   /**
    * rootPage keeps a byte position, while the header keeps a block number. For example, position
    * 4096 with 512-byte blocks stores 8 at offset 0.
    */
   protected void setTotalPages(int value) {
     this.rootPage = value;
     ByteCodec.writeInt((int) (this.rootPage / this.nodeSize), this.rawData, 0, 4);
     this.dirty = true;
   }

   /**
    * Bytes in one index page, for example 512 × 2 = 1024 for two-block pages.
    */
   protected int pageCapacity()
   {
     return this.nodeSize * this.nodeCapacity;
   }

   protected DbfFileBase(AbstractLobStream[] storages, int fileIndex, int headerOffset, DbfFileBase parent, byte[] tagName, int tagNumber, Session session, String charset, short fileType)
     throws SQLException
   {
     super(storages, fileIndex, headerOffset, tagName, tagNumber, session, charset);
     this.recordCount = headerOffset;
     this.expressionType = fileType;


     // This must come before loadHeader. The tag branch reads nodeSize × 2 bytes and builds
     // IndexNode2 from nodeCapacity and nodeSize, which only the master header supplies.
     if (parent != null) {
         this.parentIndex = parent;
         this.nodeSize = parent.nodeSize;
         this.nodeCapacity = parent.nodeCapacity;
         this.nodeCountPerPage = parent.nodeCountPerPage;
     }
     loadHeader();
   }

   /**
    * Returns a negative, zero or positive value. NUMERIC keys compare their 12-byte packed form
    * from offset 0 of right, and leftLen plays no part there.
    */
   public int compareBytesRange(byte[] left, int leftOff, int leftLen, byte[] right)
   {
     switch (getKeyType())
     {
     case java.sql.Types.NUMERIC:
       return compareNumeric(left,leftOff,right,0);
     case java.sql.Types.DATE:
       // Date keys are stored in reverse order (see encodeValue), so the last byte is the most significant.
       for (int i = Math.min(leftLen, right.length) - 1; i >= 0; i--) {
         int d = (left[leftOff + i] & 0xFF) - (right[i] & 0xFF);
         if (d != 0)
           return d;
       }
       return leftLen - right.length;
     }

     // All other key types, text included, compare by the tag's collation over both full lengths.
     return Collation.compare(this.expressionType,left, leftOff, leftLen,right, 0, right.length);
   }

   private static final int compareNumeric(byte[] left, int leftOff, byte[] right, int rightOff)
   {
     // Bit 0x80 of byte 1 is the sign that encodeDouble sets, and byte 0 is 52 plus the count of
     // integer digits. When both values are non-negative, the larger exponent wins: 5 (53) sorts
     // before 12 (54). Equal exponents fall to the ten digit bytes.
     if (( (left[1 + leftOff] & 0x80) == 0) && ((right[1 + rightOff] & 0x80) == 0) ) {

       if (left[leftOff] == right[rightOff]) {
         return ArrayUtils.compare(left, 2 + leftOff, 10, right, 2 + rightOff, 10);
       }

       return left[leftOff] < right[rightOff] ? -1 : 1;
     }

     // When both values are negative, each outcome is reversed: a larger magnitude means a smaller
     // value.
     if ((left[1 + leftOff] & 0x80) == (right[1 + rightOff] & 0x80)) {

       if (left[leftOff] == right[rightOff])
         return -ArrayUtils.compare(left, 2 + leftOff, 10, right, 2 + rightOff, 10);
       return left[leftOff] < right[rightOff] ? 1 : -1;
     }

     // When the signs differ, the negative key is the smaller one.
     return (left[1 + leftOff] & 0x80) != 0? -1 : 1;
   }


   protected void loadHeader()
    throws SQLException
  {
    // Master branch. It reads the 512-byte file header and checks that blocks per page (offset 20)
    // times 512 equals the page size at offset 22: 2 blocks must declare 1024, otherwise the file
    // is refused.
    if (this.parentIndex == null) {
        byte[] rawIndexHead = new byte[512];
        getCurrentFile().readAt(this.recordCount, rawIndexHead);
        this.rawData = ArrayUtils.subArray(rawIndexHead, 0, 512);
        this.nodeType = rawIndexHead[0];
        this.nodeSize = 512;
        this.nodeCountPerPage = 4;
        this.nodeCapacity = ByteCodec.readInt(rawIndexHead, 20, 2);
        int declaredSize = ByteCodec.readInt(rawIndexHead, 22, 2);
        if (this.nodeCapacity * this.nodeSize != declaredSize)
          throw SQLState.SQLException("Invalid node size: " + declaredSize, 139264);
        int entryLength = ByteCodec.readInt(rawIndexHead, 26, 1);
        int tagCount = ByteCodec.readInt(rawIndexHead, 28, 1);
        this.nextPage = ByteCodec.readInt(rawIndexHead, 32, 4);
        this.freeSlot = ByteCodec.readInt(this.rawData, 36, 4);

      // The tag table may be larger than the 512-byte buffer, for example 48 entries of 32 bytes
      // need 1536, so the buffer grows first.
      if (rawIndexHead.length < entryLength * tagCount) {
          rawIndexHead = new byte[entryLength * tagCount];
      }
      // The table starts right after the 512-byte header plus its own 32-byte head, or at 555 for
      // type 3.
      getCurrentFile().readAt(this.recordCount + (this.nodeType == 3 ? 555 : 544), rawIndexHead);
      int entryOffset = 0;
      this.nodeKeys = new byte[tagCount][];
      this.nodeOffsets = new int[tagCount];
      for (int tag = 0; tag < tagCount; tag++) {

              // Each entry begins with a 4-byte header block number, followed by the zero-ended
              // tag name.
              int page = ByteCodec.readInt(rawIndexHead, entryOffset, 4);
                this.nodeOffsets[tag] = page * this.nodeSize;
              this.nodeKeys[tag] = ArrayUtils.copyUntil(rawIndexHead, entryOffset + 4, this.nodeType == 3 ? 33 : 11, (byte)0);
          entryOffset += entryLength;
      }
    } else {
      // Tag branch. It reads the tag's two header blocks, with fields at the offsets where
      // writeTag puts them.
      this.rawData = new byte[this.nodeSize * 2];
      getCurrentFile().readAt(this.recordCount, this.rawData);
      this.rootPage = ByteCodec.readInt(this.rawData, 0, 4) * this.nodeSize;
      this.entryCount = ByteCodec.readInt(this.rawData, 4, 4);

      this.uniqueness = ((this.rawData[8] & 0x40) != 0 ? 2 : 1);
          // Byte 9 holds the key type letter that create chooses (+, I, @, C, D, N). An unknown
          // letter leaves keyTypeCache at its marker.
          switch (this.rawData[9]) {
          case 43:
          case 73:
              this.keyTypeCache = java.sql.Types.INTEGER;
              break;
          case 64:
              this.keyTypeCache = java.sql.Types.TIMESTAMP;
              break;
          case 67:
              this.keyTypeCache = java.sql.Types.VARCHAR;
              break;
          case 68:
              this.keyTypeCache = java.sql.Types.DATE;
              break;
          case 78:
              this.keyTypeCache = java.sql.Types.NUMERIC;
              break;
          default:
              break;
          }
      this.keyLength = ByteCodec.readInt(this.rawData, 12, 2);
      this.maxEntries = ByteCodec.readInt(this.rawData, 14, 2);
      this.entrySize = ByteCodec.readInt(this.rawData, 18, 2);
      // Byte 23 also marks a unique tag, since writeTag sets 0x40 there as well as in byte 8.
      if ((this.uniqueness != 2) && (this.rawData[23] != 0)) {
          this.uniqueness = 2;
      }
      int end;
      // The key expression runs from 24 to the first zero byte, and at most to 244.
      for (end = 24; (end < 244) && (this.rawData[end] != 0); end++);

       if (end > 24) {
         this.expression = StringCodec.decode(this.rawData, 24, end - 24, this.charset);
       }

      // Byte 245 equal to 1 tells that a filter is present; its text runs from 762 to a zero byte
      // or the end of the 1024-byte header.
      if (this.rawData[245] == 1)
      {
        int filterEnd;
        for (filterEnd = 762; (filterEnd < 1024) && (this.rawData[filterEnd] != 0); filterEnd++);

         if (filterEnd > 762) {
             this.filter = StringCodec.decode(this.rawData, 762, filterEnd - 762, this.charset);
         }
      }


      this.freePage = ByteCodec.readInt(this.rawData, 248, 4);
      this.firstPage=ByteCodec.readInt(this.rawData,252,4);

        // Bit 8 of byte 8 is the descending flag that writeTag sets from the key.
        this.descending = new boolean[] { (this.rawData[8] & 8) != 0 };

        this.columnWidths = new int[]{this.keyLength};
        setKind(this.uniqueness);
        parseIndexExpression(this.charset, false);

        indexNode = new IndexNode2(this, this.nodeCapacity, this.nodeSize);

    }
  }


  protected int getKeyType() {
    return this.keyTypeCache;
  }

  /**
   * The master is built at offset 0 with no name and number 0, and then serves as parent to one
   * object per tag table entry. Tags are numbered from 1. The returned array holds only the tags.
   */
  protected static DbfFile[] createNodes(AbstractLobStream[] storages, int fileIndex, Session session, String charset, short fileType)
    throws SQLException
  {
    DbfFileBase master = new DbfFileBase(storages, fileIndex, 0, null, null, 0, session, charset, fileType);
    DbfFile[] tags = new DbfFile[master.nodeOffsets.length];
    for (int i = 0; i < master.nodeOffsets.length; i++) {
      tags[i] = new DbfFileBase(storages, fileIndex, master.nodeOffsets[i], master, master.nodeKeys[i], i + 1, session, charset, fileType);
    }

    return tags;
  }

  /**
   * Returns the byte offset of a page. The master either takes a fresh page or hands back its one
   * held released page and clears offset 36 to 0. It takes a fresh page when none is held or
   * writable is set.
   */
  protected synchronized int allocateSlot() throws SQLException {
    if (this.parentIndex == null) {
        int i;
      if ((this.freeSlot == 0) || (this.writable)) {
              i = allocatePage(this.nodeSize);
              // The next free block lies past the new page. For example, offset 4096, 512-byte
              // blocks and 2 blocks per page give 4096 / 512 + 2 = 10.
              this.nextPage = (i / this.nodeSize + this.nodeCapacity);
              ByteCodec.writeInt(this.nextPage, this.rawData, 32, 4);
        this.dirty = true;
      } else {
              i = this.freeSlot;
        this.freeSlot = 0;
        ByteCodec.writeInt(this.freeSlot, this.rawData, 36, 4);
        this.dirty = true;
      }
      return i;
    }
    // A tag counts the page in its own header, then takes it from the master.
    doSolve(this.nodeCapacity);

    return this.parentIndex.allocateSlot();
  }

  /**
   * The master holds only one released page, so a later call replaces an earlier one at offset 36.
   * A tag lowers its page count, then passes the page on.
   */
  protected synchronized void setPosition(int value) throws SQLException

  {
    if (this.parentIndex == null) {
      if (this.freeSlot != value) {
          this.freeSlot = value;
          ByteCodec.writeInt(this.freeSlot, this.rawData, 36, 4);
        this.dirty = true;
      }
    }
    else {
        doSolve(-this.nodeCapacity);
      this.parentIndex.setPosition(value);
    }
  }

  /**
   * Returns true when any header was written. A tag first flushes its master, so block allocation
   * state reaches the file before the tag's own header does.
   */
  protected synchronized boolean advance(boolean commit)
    throws SQLException
  {
    boolean bool_modi = false;
    if (this.parentIndex != null) {
        bool_modi = this.parentIndex.advance(commit);
        // On commit of a writable file, the counter byte at offset 20 is raised and written alone,
        // even when the rest of the header is clean.
        if ((this.writable) && (commit)) {
            this.rawData[20]++;
            getCurrentFile().writeRange(this.recordCount+20, this.rawData, 20, 1);
        }
    }

    if (this.dirty) {
        getCurrentFile().writeBytes(this.recordCount, this.rawData);
        this.dirty = false;
        bool_modi = true;
    }

    return bool_modi;
  }

  protected void bindFilter(BinaryWriter entries) throws SQLException
  {
  }

  /**
   * Opens the tags of a multiple-index file; the master header itself is not returned.
   */
  protected static DbfFile[] open(AbstractLobStream[] streams, int index, Session session, String charset, short fileType)
    throws SQLException
  {
    return createNodes(streams, index, session, charset, fileType);
  }

  public long allocatePage() throws SQLException {
    return allocateSlot();
  }

  public void freePage(int page) throws SQLException {
    setPosition(page);
  }

  public boolean flush(boolean bumpCounter) throws SQLException {
    return advance(bumpCounter);
  }

  /**
   * Writes the tag's key text again at 24 and its filter text at 762 (byte 245 tells a filter), as
   * create puts them.
   */
  public void invalidate() throws SQLException {
    putText(this.rawData, 24, 244, getName().toString(), this.charset);
    if (getExtra() != null) {
      putText(this.rawData, 762, 1024, getExtra().toString(), this.charset);
      this.rawData[245] = 1;
    }
    this.dirty = true;
    // flush(false) writes the rebuilt header without raising the counter byte at 20.
    flush(false);
  }

  protected void setFreePage(long page) {
    setFreeListHead((int) page);
  }

  protected void setFirstPage(long page) {
    setLastPage((int) page);
  }

  /**
   * Takes a byte position; setTotalPages turns it into the block number kept at offset 0.
   */
  protected void setRootPage(long position) {
    setTotalPages((int) position);
  }

  public int compareKey(byte[] keys, int offset, int length, byte[] key) {
    return compareBytesRange(keys, offset, length, key);
  }

  public int getPageSize() {
    return pageCapacity();
  }

  protected byte[] formatValue(int length, Object value, String charset) throws SQLException {
    return buildKeyBytes(length, value, 0, charset);
  }

  protected byte[] buildKeyBytes(int len, Object v, int type, String encoding) throws SQLException {

    return encodeValue(this.getKeyType(), v, len, type, encoding);
  }

  /**
   * Encodes by the tag's key type. Text is cut or padded to len, and integers are written in len
   * bytes. Numbers always give 12 bytes. Dates give the reversed bytes of their Julian day.
   */
  private static final byte[] encodeValue(int index_type ,Object v,int len,int type,String encoding) throws SQLException{
    if (v == null) {
      byte[] nullByte = new byte[len];
      // A null value gives len bytes: BIT keys start with 'F', text is all spaces, and other
      // unlisted types stay zero.
      switch (index_type) {
      case java.sql.Types.BIT:
          nullByte[0] = 70;
          break;
      case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.BINARY:
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
        for (int i = 0; i < len; i++) {
          nullByte[i] = ' ';
        }
        break;
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
      case 1112:
        // 52 and 1 are exactly what encodeDouble(0) packs (exponent 52 + 0 digits, length byte 0 ×
        // 4 + 1), so nulls sort with zero.
        nullByte[0] = '4';
        nullByte[1] = 1;
        break;
      }

      return nullByte;
    }

    switch (index_type) {
    case java.sql.Types.BIT:
      byte[] b;
          if (ValueConverter.toBoolean(v, encoding))
            b = new byte[] { 84 };
          else {
            b = new byte[]{ 70 };
          }
          return b;
    case java.sql.Types.TINYINT:
    case java.sql.Types.BIGINT:
    case java.sql.Types.INTEGER:
    case java.sql.Types.SMALLINT:
      byte[] header_v_int = new byte[len];
      int num = ValueConverter.toInt(v, encoding);
      int source_i;
      // flipping the sign bit makes the bytes sort like the numbers
      if (num >= 0)
        source_i = num | Integer.MIN_VALUE;
      else
        source_i = num & Integer.MAX_VALUE;
      ByteCodec.writeInt(source_i, header_v_int, 0, len);
      return header_v_int;
    case java.sql.Types.LONGVARBINARY:
    case java.sql.Types.VARBINARY:
    case java.sql.Types.BINARY:
    case java.sql.Types.LONGVARCHAR:
    case java.sql.Types.CHAR:
    case java.sql.Types.VARCHAR:
      byte[] v_str = ValueConverter.toBytes(v, encoding);
      if (v_str.length == len)
        return v_str;
      byte[] new_v_str = new byte[len];
      // Longer text is cut to len, and shorter text is padded with spaces: "AB" with len 4 gives
      // "AB  ".
      int size = v_str.length > len ? len : v_str.length;
          int i = 0;
      while (i < size) {
        new_v_str[i] = v_str[i++];
      }
      for (int index = size; index < len; index++) {
        new_v_str[index] = 32;
      }
      return new_v_str;
    case java.sql.Types.NUMERIC:
    case java.sql.Types.DECIMAL:
    case java.sql.Types.FLOAT:
    case java.sql.Types.REAL:
    case java.sql.Types.DOUBLE:
    case 1112:
      return encodeDouble(ValueConverter.toDouble(v, encoding, null));
    case java.sql.Types.DATE:
    case java.sql.Types.TIME:
      // The bytes are reversed so that the DATE branch of compareBytesRange reads the most
      // significant byte last.
      byte[] date_bytes = ArrayShift.toBytes((double) DateCodec.toJulianDay(ValueConverter.toDate(v, encoding, null)));
      byte[] reversed = new byte[date_bytes.length];
      for (int index = 0; index < date_bytes.length; index++) {
        reversed[index] = date_bytes[date_bytes.length - 1 - index];
      }
      return reversed;
    case java.sql.Types.TIMESTAMP:
      return TimestampKey.encode(ValueConverter.toTimestamp(v, encoding, null));
    }

    // Types with no case here are refused with the value, its class and the type code.
    throw SQLState.SQLException(new StringBuffer().append("Failed to transfer class ").append(v.getClass().getName()).append(": ").append(v).append(" to byte[] because data type is ").append(index_type).append(".").toString(), 139264);
  }

  // packs the value as an exponent byte, a length/sign byte and ten bytes of decimal digit pairs
  private static byte[] encodeDouble(double d)
  {
    // The magnitude is encoded, and the sign is set in byte 1 at the end.
    int negative = d < 0.0D ? 1 : 0;
    if (negative != 0) d = -d;

    double fraction = d % 1.0D;
    // A work array of single digits: integer digits end at index 1023, and fraction digits start
    // at 1024.
    byte[] bytes = new byte[2112];
    int fractionStart = 1024;
    int index = fractionStart - 1;

    for (long v = (long)(d - fraction); (v != 0L) && (index >= 0); index--)
    {
      bytes[index] = (byte)(int)(v % 10L);

      v /= 10L;
    }

    for (index = fractionStart; (fraction > 0.0D) && (index < bytes.length); index++)
    {
      fraction *= 10.0D;

      bytes[index] = (byte)(int)fraction;

      if (bytes[index] > 0) {
        fraction -= bytes[index];
      }
    }

    // index moves to the first significant digit. For 12.5 the digits 1, 2, 5 sit at 1022 to 1024,
    // so index is 1022 and i = 1024 - 1022 = 2 integer digits.
    for (index = 0; (index < bytes.length) && (bytes[index] == 0); index++);
    int i;
    // Zero has no significant digit, so it gets exponent 0 from index 0. For 0.05 the first digit
    // sits at 1025, which gives i = -1.
    if (index == bytes.length)
    {
      i = 0;
      index = 0;
    } else {
      i = fractionStart - index;
    }if (bytes[(index + 20)] >= 5)
    {
      // Digit 20 from the first significant one decides rounding. When it is 5 or more, digit 19
      // is raised with carry to the left. A carry past digit 0 puts a 1 in front and adds one to
      // the exponent.
      int start = 19;

      while (true) {
        bytes[index + start] = (byte)(bytes[index + start] + 1);
        if (bytes[index + start] >= 10) {
          bytes[index + start] = 0;
          if (--start >= 0) {
            continue;
          }
        }
        if (start < 0)
        {
          index--;
          i++;
          bytes[index] = 1;
        }
        break;
      }

    }

    byte[] packed = new byte[12];
    for (int start = 0; start < 20; start += 2) {
        // Twenty digits are packed two to a byte into bytes 2 to 11: 12.5 gives 0x12, 0x50, then
        // zeros.
        int off = 2 + start / 2; packed[off] = (byte)((bytes[(index + start)] << 4) + bytes[(index + start + 1)]);
    }
    // 12.5 gets 52 + 2 = 54.
    packed[0] = (byte)(52 + i);

    int len = 0;
    int va = 9;
    // The scan finds the last non-zero byte to count significant digits. For 12.5 the last
    // non-zero byte is va 1, which gives 4, and 3 after its empty low nibble.
    while (va >= 0)
    {
      if (packed[(2 + va)] == 0)
      {
        va = (byte)(va - 1);
      }
      else {
        len = (va + 1) * 2;
        if ((packed[(2 + va)] & 0xF) == 0)
          len--;
        break;
      }
    }
    int smallInt = 0;
    // Up to five digits whose value is below 32768 count as a small number. 125 qualifies, so 12.5
    // gets 41 in byte 1. Longer values get len × 4 + 1, for example 25 for six digits.
    if ((len > 0) && (len < 6)) {
        for (int start = 0; start < len; start++) {
            smallInt = smallInt * 10 + bytes[(index + start)];
        }
      smallInt = (byte)(smallInt < 32768 ? 1 : 0);
    }
    if (smallInt != 0)
    {
      packed[1] = 41;
    }
    else
    {
      packed[1] = (byte)(len * 4 + 1);
    }

    if (negative != 0) {
        packed[1] |= 128;
    }
    return packed;
  }

  /** DbfFile's name of loadHeader. */
  public void advance() throws SQLException
  {
    loadHeader();
  }

  /** DbfFile's name of bindFilter. */
  public void writeRow(BinaryWriter entries) throws SQLException
  {
    bindFilter(entries);
  }

  /**
   * Writes a new multiple-index (MDX) file with one tag per key: the 512-byte file header
   * (version 2, date, table name, blocks per page by the longest key, production flag, 48 tag
   * slots of 32 bytes, tag count, language driver), the tag table at 544 and, from block 4, a
   * two-block header and an empty root page per tag. unique sets the unique bits of every tag.
   * A key's dBASE type follows its expression: N (numbers, 12 bytes), D (dates, 8), C (text, the
   * key length); with the extended header I (integer fields, 4 bytes, + for auto-increment) and
   * @ (timestamp fields).
   */
  protected static void create(boolean production, AbstractLobStream stream, String tableName,
      boolean unique, StatementInfo[] keys, short codePageId, boolean hasExtendedHeader, String charset)
    throws SQLException
  {
    byte[] buffer = new byte[512];
    buffer[0] = 2;
    writeDate(buffer, 1);
    ArrayUtils.copyInto(StringCodec.encode(tableName, charset), buffer, 4, 8);
    // Longer keys need pages of more blocks.
    int maxKeyLength = 0;
    for (int i = 0; i < keys.length; i++)
      if (maxKeyLength < keys[i].keyLength)
        maxKeyLength = keys[i].keyLength;
    int blocksPerPage;
    // For example, a longest key of 40 bytes gives 2 blocks per page and a declared page size of
    // 1024.
    if (maxKeyLength > 100)
      blocksPerPage = 8;
    else if (maxKeyLength > 64)
      blocksPerPage = 4;
    else if (maxKeyLength > 32)
      blocksPerPage = 2;
    else
      blocksPerPage = 1;
    int blockSize = 512;
    ByteCodec.writeInt(blocksPerPage, buffer, 20, 2);
    ByteCodec.writeInt(blockSize * blocksPerPage, buffer, 22, 2);
    buffer[24] = production ? (byte) 1 : (byte) 0;
    buffer[25] = 48;
    ByteCodec.writeInt(32, buffer, 26, 1);
    ByteCodec.writeInt(keys.length, buffer, 28, 1);
    // One more than the tag count.
    buffer[30] = (byte) (keys.length + 1);
    buffer[31] = (byte) codePageId;
    // The first free block follows block 4 and, for each tag, 2 header blocks and one root page.
    // Three tags with 2-block pages give 4 + 3 × 4 = 16.
    ByteCodec.writeInt(4 + keys.length * (2 + blocksPerPage), buffer, 32, 4);
    // The creation date from offset 1 is copied to offsets 44 to 46.
    buffer[44] = buffer[1];
    buffer[45] = buffer[2];
    buffer[46] = buffer[3];
    long tableStart = 0;
    stream.writeBytesAt(tableStart, buffer);
    ArrayUtils.clear(buffer);
    // The tag table: its own header, then a 32-byte descriptor per tag from offset 32.
    buffer[17] = 1;
    int descriptor = 32;
    // Tag headers take 2 blocks each from block 4; the roots follow all headers.
    int headerBlock = 4;
    // Headers and roots are laid out in two runs. Three tags with 2-block pages have headers at 4,
    // 6 and 8 and roots at 10, 12 and 14.
    int rootBlock = headerBlock + keys.length * 2;
    for (int i = 0; i < keys.length; i++) {
      // A full 512-byte buffer goes to the next 512 bytes of the file, so the table continues
      // right after the file header at 512, and then at 1024.
      if (descriptor >= buffer.length) {
        tableStart += buffer.length;
        stream.writeBytesAt(tableStart, buffer);
        ArrayUtils.clear(buffer);
        descriptor = 0;
      }
      ByteCodec.writeInt(headerBlock, buffer, descriptor, 4);
      ArrayUtils.copyInto(ValueConverter.toBytes(keys[i].getIndexName(charset), charset), buffer, descriptor + 4, 11);
      Object key = keys[i].getUserData();
      DbfField field = null;
      // Only a key that is a DbfColumn over a DbfField gets byte 15 set, and only such a key can
      // become an auto-increment or timestamp key.
      if (key instanceof DbfColumn && ((DbfColumn) key).getTarget() instanceof DbfField) {
        field = (DbfField) ((DbfColumn) key).getTarget();
        buffer[descriptor + 15] = 16;
      }
      buffer[descriptor + 19] = 2;
      // Types not listed in the switch keep a C key of length 10.
      int keyType = 67;
      int keyLength = 10;
      switch (JdbcTypes.getDataType(key)) {
      case java.sql.Types.TINYINT:
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
        // Without the extended header integers are stored as numbers.
        if (hasExtendedHeader) {
          keyType = 73;
          if (field != null && field.isAutoIncrement())
            keyType = 43;
          keyLength = 4;
          break;
        }
      case java.sql.Types.BIGINT:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
      case 1112:
        keyType = 78;
        keyLength = 12;
        break;
      case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.BINARY:
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
        keyType = 67;
        keyLength = keys[i].keyLength;
        break;
      case java.sql.Types.TIME:
      case java.sql.Types.TIMESTAMP:
        // Timestamps of a real field are @ keys with the extended header, else dates.
        if (hasExtendedHeader && field != null) {
          keyType = 64;
          keyLength = 8;
          break;
        }
      case java.sql.Types.DATE:
        keyType = 68;
        keyLength = 8;
        break;
      default:
        break;
      }
      // The same letter goes into the tag header at byte 9, where loadHeader maps it back to a
      // JDBC type.
      buffer[descriptor + 20] = (byte) keyType;
      descriptor += 32;
      writeTag(stream, headerBlock, rootBlock, blocksPerPage, blockSize, unique, keys[i], (byte) keyType,
          keyLength, codePageId, charset);
      headerBlock += 2;
      rootBlock += blocksPerPage;
    }
    // The last, possibly partial, table buffer is written after any full ones.
    long end = tableStart + buffer.length;
    stream.writeBytesAt(end, buffer);
    ArrayUtils.clear(buffer);
    // Zero blocks up to the end of block 2, so that the blocks before the first tag header exist.
    while (end <= blockSize * 2) {
      end += buffer.length;
      stream.writeBytesAt(end, buffer);
    }
  }

  /**
   * Writes a tag's two-block header at headerBlock (root page, page count, flags, key type,
   * key length up to 100, keys per page, entry length, key expression at 24, filter at 762, root
   * again at 248/252, date at 257) and its empty root page at rootBlock.
   */
  private static void writeTag(AbstractLobStream stream, int headerBlock, int rootBlock, int blocksPerPage,
      int blockSize, boolean unique, StatementInfo key, byte keyType, int keyLength, short codePageId,
      String charset) throws SQLException
  {
    byte[] buffer = new byte[blockSize * 2];
    ByteCodec.writeInt(rootBlock, buffer, 0, 4);
    ByteCodec.writeInt(2, buffer, 4, 4);
    buffer[8] |= 0x10;
    // A PRIMARY KEY flag is refused only when the tag is neither requested unique nor flagged
    // unique.
    if (unique || (key.getFlags() & 2) != 0)
      buffer[8] |= 0x40;
    else if ((key.getFlags() & 4) != 0)
      throw SQLState.SQLException("MDX index files can't support PRIMARY KEY", 270337);
    if (key.descending != null && key.descending[0])
      buffer[8] |= 8;
    buffer[9] |= keyType;
    buffer[11] = (byte) codePageId;
    // A key length above 100 is stored as 100, and the entry size below is derived from the capped
    // value.
    if (keyLength > 100)
      keyLength = 100;
    ByteCodec.writeInt(keyLength, buffer, 12, 2);
    // Keys are rounded up to 4 bytes plus a 4-byte pointer: a 10-byte key in one 512-byte block
    // gives 16-byte entries and (512 - 12) / 16 = 31 keys.
    int entrySize = (keyLength + 3) / 4 * 4 + 4;
    ByteCodec.writeInt((blockSize * blocksPerPage - 8 - 4) / entrySize, buffer, 14, 2);
    ByteCodec.writeInt(entrySize, buffer, 18, 2);
    buffer[20] = 4;
    if (unique || (key.getFlags() & 2) != 0)
      buffer[23] |= 0x40;
    byte[] text = StringCodec.encode(key.expression, charset);
    // 24 + 220 = 244 keeps the expression clear of the root copies at 248 and 252.
    if (text.length > 220)
      throw SQLState.SQLException("the length of " + key.expression + " expression is over 220 bytes limitation.",
          139264);
    ArrayUtils.copyInto(text, buffer, 24);
    if (key.getExtra() != null) {
      text = StringCodec.encode(key.filter, charset);
      // The filter starts at 762 and ends at the end of the two header blocks at most.
      if (text.length > 262)
        throw SQLState.SQLException("the length of " + key.expression + " for " + key.filter
            + " expression is over 262 bytes limitation.", 139264);
      buffer[245] = 1;
      ArrayUtils.copyInto(text, buffer, 762);
    }
    buffer[246] = 1;
    buffer[480] = 1;
    ByteCodec.writeInt(rootBlock, buffer, 248, 4);
    ByteCodec.writeInt(rootBlock, buffer, 252, 4);
    writeDate(buffer, 257);
    // The header goes at block × 512, for example block 4 at byte 2048, and the empty root page is
    // written after it.
    stream.writeBytesAt((long) headerBlock * blockSize, buffer);
    stream.writeBytesAt((long) rootBlock * blockSize, new byte[blockSize * blocksPerPage]);
  }

  /**
   * Today as three bytes: year - 1900, month, day.
   */
  private static void writeDate(byte[] buffer, int offset)
  {
    java.util.Calendar today = java.util.Calendar.getInstance();
    today.setTimeInMillis(Clock.now());
    buffer[offset] = (byte) (today.get(java.util.Calendar.YEAR) % 100 + 100);
    buffer[offset + 1] = (byte) (today.get(java.util.Calendar.MONTH) + 1);
    buffer[offset + 2] = (byte) today.get(java.util.Calendar.DAY_OF_MONTH);
  }

  /**
   * Empties the tag: its root page is written empty (a leaf of no entries) and read again; the
   * pages of the old tree are left unused.
   */
  public void clear() throws SQLException
  {
    getStorage().writeBytesAt(this.rootPage, new byte[this.nodeCapacity * this.nodeSize]);
    clearPages();
    loadHeader();
  }
}
