/*
 * Opens an index file whose first 512 bytes are a header and keeps that header in headerBytes:
 * advance reads it, derives page and record sizes, storage mode, key expression and filter, then
 * builds a BPlusTreeNode store over this object. Page allocation either reuses the one recorded
 * free page or appends a page at nextPage; both only mark the header dirty, and seekNext writes it
 * back. computeKeyBytes turns values into byte keys for the store, and createFile writes a fresh
 * header plus an empty root node for a new file. The constructor calls advance, so header fields
 * are valid once an instance exists.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.text.StringDecoder;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;

/**
 * Index file whose first block is a header describing the key layout.
 */
public class DataFile extends IndexBase2 {

  final static int NO_BLOCK = -1;

  protected int pageSize;
  protected int recordSize = 0;
  protected int recordsPerPage = 0;
  protected int featureFlags = 0;
  protected int fileVersion = 0;
  protected short type;

  /**
   * Header size in bytes, and the fallback page size when the header holds no usable one; page
   * sizes must be multiples of it.
   */
  protected final static int HEADER_LENGTH = 512;

  /**
   * IndexBase.lockFile passes this, with getElementSize, to openSegment when locking the file;
   * index types not listed give 0.
   */
  public long getMaxSize(int indexType) {
    switch (indexType) {
    case 1:
    case 2:
    case 32:
    case 128:
    case 2048:
      return 2147483646L;
    case 4:
    case 64:
    case 1024:
      return 1073741824L;
    case 8:
    case 16:
    case 256:
      return 999999999L;
    case 512:
      return 1073741822L;
    default:
      return 0L;
    }
  }

  /**
   * Index types not listed give 1024.
   */
  public int getElementSize(int indexType) {
    switch (indexType) {
    case 1:
    case 2:
    case 32:
    case 128:
    case 512:
    case 2048:
      return 1;
    case 4:
    case 64:
    case 1024:
      return 1073741823;
    case 8:
    case 16:
    case 256:
      return 2;
    default:
      return 1024;
    }
  }

  /**
   * The page size advance read from the header (or 512); advance also uses it to size records per
   * page.
   */
  public final int getBucketSize() {
    return pageSize;
  }

  /** The size of a key part (SchemaInfo): the key's width (an IDX key is one part). */
  public int getIntValue(int part) {
    return keyLength;
  }

  /** The index's text (SchemaInfo): the key expression. */
  public String getSchemaName() {
    return expression;
  }

  /** Width of a pointer inside a node (the nodes' getPageSize, as BTreeIndexFile's): 4 bytes in an IDX file. */
  public int getPageSize() {
    return 4;
  }

  /**
   * Sentinel meaning not yet derived; getSqlType computes the type from the expression once and
   * caches it for computeKeyBytes.
   */
  private int dataType = -80298029; // not yet computed
  public int getSqlType() {
    if (dataType == -80298029) {
      dataType = JdbcTypes.getDataType(getExpression());
    }
    return dataType;
  }

  private int []lbs = null;
  /**
   * Computed on first use and cached for the life of the object.
   */
  protected int []getColumnLengths() {
    if (lbs == null) lbs = sqlTypesOf(this);
    return lbs;
  }

  /**
   * Mirrors header bytes 4..7. advance maps a stored 0 to -1, so -1 always means no free page;
   * nextPage mirrors bytes 8..11, the offset where the next new page goes.
   */
  private long freeHead=0;//-1 means no free block
  private long nextPage=0;
  private boolean dirty = false;

  /**
   * Returns the offset of a page to use. With no free page, or while locked, a new page is
   * allocated and nextPage moves one page past it; otherwise the free head is handed out and reset
   * to -1, so at most one free page is tracked. Either way the header is only marked dirty until
   * seekNext runs.
   */
  public synchronized long getSize() throws SQLException {
    long r;
    if (this.freeHead == -1L || locked) {
      r = allocateSpace(pageSize);
      nextPage = r+pageSize;
      ByteCodec.writeLong(nextPage,headerBytes,8,4);
      dirty = true;
    }
    else {
      r = this.freeHead;
      this.freeHead = -1L;
      ByteCodec.writeLong(this.freeHead,headerBytes,4,4);
      dirty = true;
    }
    return r;
  }

  /**
   * Records off as the free page; the header is touched only when the value changes, so repeated
   * calls cause no extra write.
   */
  public synchronized void setLimit(int off) {
    if (this.freeHead != off) {
      this.freeHead = off;
      ByteCodec.writeLong(this.freeHead,headerBytes,4,4);
      dirty = true;
    }
  }

  /**
   * Writes the header back at pageOffset only when dirty and reports whether a write happened.
   */
  public synchronized boolean seekNext(boolean changed) throws SQLException {
    if (dirty) {
      getCurrentPage().writeBytesAt(pageOffset,headerBytes);
      dirty = false;
      return true;
    }
    else return false;
  }

  public void writeRow(com.dorlafen.aggregate.BinaryWriter source) throws SQLException {
    ((BPlusTreeNode)store).bulkLoad(source);
  }

  /**
   * advance runs inside the constructor, and without a key the index name falls back to the
   * expression read from the header.
   */
  protected DataFile(com.dorlafen.transfer.PageContext[] pages,int pageIndex,int flags,
                     byte[] key, int pageSize,
                     short kind,com.dorlafen.storage.Session info,
                     String charSet
                     ) throws SQLException {
    super(pages,pageIndex,flags,key,pageSize,info,charSet);
    this.type = kind;
    advance();
    if (key == null) setIndexName((Object) expression);
  }
  /**
   * Reads the index header from the current page.
   * @throws SQLException
   */
  public void advance() throws SQLException {
    // Header layout: 0 root position, 4 free head, 8 next page, 12 key length (2 bytes), 14
    // feature flags, 15 version, 16..235 expression, 236..455 filter, 457 page size (2 bytes).
    byte[] buffer = new byte[512];
    headerBytes = buffer;
    getCurrentPage().read(pageOffset,headerBytes);
    position = ByteCodec.readInt(headerBytes, 0, 4);
    freeHead = ByteCodec.readInt(headerBytes, 4, 4);
    nextPage = ByteCodec.readInt(headerBytes, 8, 4);
    keyLength = ByteCodec.readInt(headerBytes, 12, 2);
    keySize = keyLength;
    this.pageSize = ByteCodec.readInt(headerBytes, 457, 2);
    // A stored page size of 0 or not a multiple of 512 falls back to 512, e.g. 700 gives 512; a
    // valid one such as 1024 is kept and sets flag one.
    if (this.pageSize == 0 || this.pageSize % HEADER_LENGTH != 0) {
      this.pageSize = HEADER_LENGTH;
    }
    else setFlagOne(true);
    recordSize = this.keyLength+this.getPointerSize();
    recordsPerPage = this.getBucketSize() / recordSize;
    featureFlags = headerBytes[14];
    // Bit 4 selects mode 4 only for kinds 48, 49, 50 or when flag one is set; otherwise bit 1
    // selects mode 2, else mode 1.
    if ((featureFlags&4)!=0 && (type==48||
        type==49||
        type==50||isFlagOneSet()))
      setStorageMode(4);
    else if ((featureFlags&1)!=0)
      setStorageMode(2);
    else setStorageMode(1);
    if (this.freeHead==0) this.freeHead = -1L;
    this.fileVersion = headerBytes[15];
    descending = new boolean[] {false};
    keyLengths = new int[] {keyLength};
    // The expression ends at the first zero byte, and scanning stops at 236 when the field is
    // full; an empty field leaves expression unchanged.
    int left = 16;
    while (left<236 && headerBytes[left]!=0) ++left;
    if (left>16) expression = StringDecoder.decode(
        headerBytes,
        16,
        left-16,label);
    // The filter field is read only when flag bit 8 is set.
    if ((featureFlags&8)!=0) {
      left = 236;
      while (left<456 && headerBytes[left]!=0) ++left;
      if (left>236) filter = StringDecoder.decode(
          headerBytes,
          236,
          left-236,label);
    }
    // Overrides the earlier value, keeping 12 bytes of each page for the node header: with
    // recordSize 12 a 512-byte page holds (512-12)/12 = 41 records.
    recordsPerPage = (this.pageSize-12)/recordSize;
    left = (int) this.getCurrentPage().length();
    // A stored nextPage more than one page away from the file length is rebuilt from the length:
    // length 5000, page 1024 gives (5000-512)/1024*1024+512 = 4608.
    if (nextPage==0 || nextPage > left+pageSize || nextPage < left-pageSize)
      nextPage = (left-HEADER_LENGTH)/pageSize*pageSize+HEADER_LENGTH;
    applyExpression(label,true);
    // Built last because the node reads this object's freshly loaded fields.
    store = new BPlusTreeNode(this);
  }

  /**
   * Rewrites the expression field from zero, sets bit 8 and copies the filter when there is one,
   * then writes the header at once through seekNext.
   */
  public void saveHeader() throws SQLException {
    byte[] expr = StringUtils.encode(getExpression().toString(), label);
    byte[] filter = getFilter() != null ? StringUtils.encode(getFilter().toString(), label) : null;
    Arrays.fill(headerBytes, 16, 236, (byte) 0);
    ArrayUtils.copyInto(expr, headerBytes, 16, expr.length);
    if (filter != null) {
      headerBytes[14] |= 8;
      ArrayUtils.copyInto(filter, headerBytes, 236, filter.length);
    }
    dirty = true;
    seekNext(false);
  }

  protected byte[] computeKeyBytes(int exp, Object val,String charSet) throws SQLException {
    int sqlType = getSqlType();
    // A null value becomes exp zero bytes, except DATE, whose first byte is 0x80.
    if (val == null) {
      byte[] ret = new byte[exp];
      switch (sqlType) {
        case Types.DATE:
          ret[0] = Byte.MIN_VALUE;
          break;
        default:
      }
      return ret;
    }
    switch (sqlType) {
      case Types.BIT:
       case Types.BOOLEAN: {
         byte[] bytes = new byte[1];
         // Booleans are one byte, 'T' or 'F', whatever exp is.
         if (CatalogUtils.toBoolean(val,charSet))
           bytes[0] = 'T';
         else
           bytes[0] = 'F';
         return bytes;
       }

      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      {
        // Flipping the sign bit makes unsigned byte order follow numeric order: 5 becomes
        // 0x80000005, -1 becomes 0x7FFFFFFF.
        int result = CatalogUtils.toInt(val,charSet);
        if (result >= 0)
          result |= 0x80000000;
        else {
          result &= 0x7fffffff;
        }
        return ByteCodec.intToBytes(result);
      }

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR: {
        byte[] bytes = CatalogUtils.toBytes(val,charSet);
        // Shorter text is space-padded to exp, on the left when the expression is of the call kind
        // isCallOfKind checks, otherwise on the right.
        if (bytes.length == exp) return bytes;
        if (isCallOfKind(getExpression())) return padLeft(bytes,exp,(byte)' ');
        else return padRight(bytes,exp,(byte)' ');
      }

      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE: {
        // Ordering example: 1.0 (0x3FF0...) becomes 0xBFF0..., -1.0 (0xBFF0...) becomes 0x400F...,
        // so the negative sorts first.
        byte[] bytes = ByteCodec.longToBytes(Double.doubleToLongBits(CatalogUtils.toBigDecimal(val, charSet, null).doubleValue()));
        // positive values get the sign bit set, negative ones are inverted
        if ((bytes[0] & 0x80) == 0) {
          bytes[0] |= 0x80;
        } else {
          for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0xff;
          }
        }
        return bytes;
      }

        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP: {
          // The day number is shifted left 31 bits and a fixed offset added; timestamps also add a
          // part built from the seconds of the day (ss 86399 scales to 116480, giving 11648). A
          // zero time stays 0 and gets no offset.
          long key = DateUtil.toMillis((Date) CatalogUtils.toDate(val, charSet));
          if (key != 0L) {
            if (sqlType == Types.TIMESTAMP) {
              long ss = key % 86400000L / 1000L;
              long scaled = ss * 116480L / 86399L;
              long sss;
              if (scaled % 10L > 7L)
                sss = scaled / 10L + 1L;
              else
                sss = scaled / 10L;
              key = (key / 86400000L << 31) +
                  (4702495534168932352L + (ss * 24855L + sss));
            }
            else
              key = (key / 86400000L << 31) + 4702495534168932352L;
          }
          // Non-negative keys get the sign bit, negative ones are complemented, as for doubles.
          if (key >= 0) key = key | 0x8000000000000000L;
          else key = ~key;
          return ByteCodec.longToBytes(key);
        }

        case Types.BIGINT:
        case 1112: {
          // A LongWrapper's value is used directly; the sign bit is flipped as for INTEGER.
          long l = val instanceof LongWrapper ? ( (LongWrapper) val).getValue() :
              CatalogUtils.toLong(val, charSet);
          if (l >= 0L) {
            l = l | 0x8000000000000000L;
          } else {
            l = l & 0x7fffffffffffffffL;
          }
          return ByteCodec.longToBytes(l);
        }
      default:
        throw SQLState.SQLException("Failed to transfer class "
                                       + val.getClass().getName() + ": " + val +
                                       " to byte[] because data type is " +
                                       sqlType + ".",
                                       139264);
    }
  }

  protected void initialize(com.dorlafen.transfer.DatabaseFile file,com.dorlafen.transfer.PageContext page,
                         IndexBase[] others,
                         String charSet,AbstractTable tb) throws
      SQLException {
    // The file is truncated and rebuilt as a compact index from the first definition in others,
    // which must not be empty.
    page.setLength(0L);
    DataFile.createFile(true,page,false,others[0],
                          charSet);
  }

  /**
   * Writes an empty index header and an empty root node into the page.
   */
  final static public void createFile(boolean compact,
                                      com.dorlafen.storage.AbstractLobStream page,boolean temp,
                                      StatementInfo def,
                                      String charSet) throws SQLException {
    // Compact files use 512-byte pages and store no page size, so advance falls back to 512.
    // Otherwise the header is padded to a full page: page 1024 gives len 512/1024+1024 = 1024.
    int pageSize = compact ? HEADER_LENGTH : DataFile.getBlockSize(def.keyLength);
    int len = HEADER_LENGTH;
    if (len % pageSize!=0) {
      len = len/pageSize + pageSize;
    }
    byte[] buffer = new byte[len];
    // The root position is len, where the empty root node is written below; the free head is -1
    // and the next page follows the root.
    ByteCodec.writeInt(len,buffer,0,4);
    ByteCodec.writeInt(-1,buffer,4,4);
    ByteCodec.writeInt(len+pageSize,buffer,8,4);
    ByteCodec.writeInt(def.keyLength,buffer,12,2);
    // Temporary indexes or definition flag 2 set bit 1; otherwise definition flag 4 sets bit 4; a
    // filter sets bit 8.
    if (temp || (def.getFlags()&2)!=0) buffer[14] |= 1;
    else if((def.getFlags()&4)!=0) buffer[14] |= 4;
    if (def.filter!=null) buffer[14] |= 8;
    buffer[15] = 1;//format version
    byte[] b = StringUtils.encode(def.expression,charSet);
    // 220 bytes is the width of the expression field (16..235) and of the filter field.
    if (b.length>220) throw SQLState.SQLException("the length of "+def.expression+" expression is over 220 bytes limitation." ,139264);
    ArrayUtils.copyInto(b, buffer, 16);
    if (def.filter!=null) {
      b = StringUtils.encode(def.filter,charSet);
      if (b.length>220) throw SQLState.SQLException("the length of "+def.filter+" expression is over 220 bytes limitation." ,139264);
      ArrayUtils.copyInto(b, buffer, 236);
    }
    if (!compact) {
      // Only non-compact files store their page size.
      ByteCodec.writeInt(pageSize,buffer,457,2);
    }
    byte[] block = new byte[512];
    BTreeIndexNode.writeNodeHeader(block,3,0,-1L,-1L);
    // the header, then the empty root node right after it
    page.write(0L,buffer,0,buffer.length);
    page.write(buffer.length,block,0,block.length);
  }

  protected static int getBlockSize(int keyLength) {
    int pageSize;
    // Larger keys get larger pages: key length 40 gives 2048, 100 gives 4096.
    if (keyLength <=32)
      pageSize = 1024;
    else if (keyLength <= 64)
      pageSize = 2048;
    else pageSize = 4096;
    return pageSize;
  }
}
