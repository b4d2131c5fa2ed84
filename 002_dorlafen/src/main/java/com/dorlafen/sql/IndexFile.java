package com.dorlafen.sql;

import com.dorlafen.archive.DataAccess;
import com.dorlafen.archive.IndexAccessor;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.IntCache;
import com.dorlafen.global.IntList;
import com.dorlafen.global.PacketOutputStream;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.TypeMapper;

import java.sql.SQLException;
import java.util.Date;

/**
 * Index stored inside a table data file. A 512-byte header at offset holds root page, reusable
 * block, end block, key length and flags. Secondary indexes send block allocation to their master
 * so one header tracks the free space.
 */
public class IndexFile extends KeyCodec {
    //offset of the index header in the data file.
    public int offset = 0;
    
    public byte[] header;
    
    // root page for index
    public int rootPage = 0;
    
    // ordinal of a index
    public int ordinal = 0;
    
    private static final int CACHE_SIZE = 400;

    private IntCache cache;

    //data files; the index is stored in tableFiles[fileIndex]
    protected DataAccess[] tableFiles = null;

    private int fileIndex;
    
    // master IndexFile
    private IndexFile parent = null;
    
    protected BTreeNode btree = null;

    /**
     * Marks that there is no reusable block (rootBlock); readHeader turns a stored 0 into this
     * value.
     */
    static final int NONE = -1;
    
    //block size in index file
    protected static final int BLOCK_SIZE = 2048;
    
    //block size in index file less 12 bytes.
    protected static final int USABLE_BLOCK_SIZE = BLOCK_SIZE - 12;
    
    //block size in index file less 24 bytes.
    protected static final int DATA_BLOCK_SIZE = BLOCK_SIZE - 24;
    
    // size classes, taken from header flag bits 7, 6 and 5
    private static final short SIZE_CLASS_LARGE = (short)128;
    
    private static final short SIZE_CLASS_MEDIUM = (short)64;
    
    private static final short SIZE_CLASS_SMALL = (short)32;
    
    private short sizeClass;
    
    // index file flags from header byte 14
    // bit 0 and bit 2 - index type
    // bits 5 to 7 - size class
    protected int flags4 = 0;
    
    protected int indexType = 0;
    
    // -80298029 marks the sql type as not computed yet
    private int sqlTypeCache = -80298029;
    
    protected byte nullFillByte;
    
    private boolean dirty = false;
    
    // reusable block, stored at header offset 4; NONE if there is none
    private int rootBlock = 0;
    
    // end of the allocated blocks, stored at header offset 8
    private int endBlock = 0;

    // page caching
    
    protected BTreeNode loadNode(int page){
        // A cache miss and a missing cache both return null, so callers must load the page
        // themselves.
        if (cache != null) {
            return (BTreeNode) cache.get(page);
        } else {
            return null;
        }
    }

    /**
     * for the cache to store the hot BTreeNode
     */
    protected void cacheNode(BTreeNode node){
        if (cache != null) {
            cache.put(node.pageId, node);
        }
    }
    
    protected void removeNode(BTreeNode node){
        removeCachedNode(node.pageId);
    }
    
    protected void removeCachedNode(int page){
        if (cache != null) {
            cache.remove(page);
        }
    }
    
    public void flushCache(){
        if (cache != null) {
            cache.clear();
        }
    }

    public DataAccess getTableFile() {
        return tableFiles[fileIndex];
    }

    public IndexFile getMaster() {
        // The master is the instance whose header owns block allocation; a master returns itself.
        return parent == null ? this : parent;
    }

    public BTreeNode getBtree() {
        return btree;
    }

    // stream

    public IndexAccessor openStream(boolean shared,int timeout) throws SQLException{
        try {
            // Locks only the first BLOCK_SIZE bytes of the table file. Any SQLException from the
            // lock is replaced by a "locked by another process" error, and the original is
            // dropped.
            return getTableFile().lockRegion(null, 0L, (long) BLOCK_SIZE, shared, timeout);
        } catch (SQLException ex) {
            throw SQLState.SQLException("Index file " + getTableFile() + " has been locked by another process",721152);
        }
    }

    // sql expression

    /**
     * Parse the index expression and the for expression.
     * 
     * @param encoding - text encoding
     */
    protected void parseExpressions(String encoding) throws SQLException {
        int start = 0x20;
        try {
            if (expressionText != null) {
                expression = SqlParser.parseSelect(1, expressionText, start, encoding);
            }
            if (forText != null) {
                this.forExpression = SqlParser.parseSelect(1, forText, start, encoding);
            }
        } catch (SQLException e) {
            // expression is still null when the first parse failed, so the message names
            // expressionText; otherwise forText.
            SQLException newe = SQLState.SQLException("Can't parse index expression "+(expression==null?expressionText:forText),270336);
            newe.setNextException(e);
            throw newe;
        }
    }

    // string and byte array utility    

    /**
     * Pads a byte array with n bytes, right-justifying.
     * 
     * @param src the original byte array
     * @param length the size of the new byte array
     * @param pad what byte to pad with
     * @return a new byte array
     */
    protected final static byte[] padLeft(byte[] src, int length, byte pad){
        byte[] dest = new byte[length];

        // A source longer than length is truncated to its first length bytes. Example: {1,2} to
        // length 4 with pad 0 gives {0,0,1,2}.
        int copyBytes = (src.length <= length) ? src.length : length;
        int padBytes = length - copyBytes;
        System.arraycopy(src,0,dest,padBytes,copyBytes);
        for(int i = 0; i < padBytes; ++i)
            dest[i] = pad;
        return dest;
    }

    /**
     * Pads a byte array with n bytes, left-justifying.
     * 
     * @param src the original byte array
     * @param length the size of the new byte array
     * @param pad what byte to pad with
     * @return a new byte array
     */
    protected final static byte[] padRight(byte[] src, int length, byte pad){
        byte[] dest = new byte[length];

        // Example: {1,2} to length 4 with pad 9 gives {1,2,9,9}. A longer source keeps only its
        // first length bytes.
        int copyBytes = (src.length <= length) ? src.length : length;
        System.arraycopy(src,0,dest,0,copyBytes);
        for(int i = copyBytes; i < length; ++i)
            dest[i] = pad;
        return dest;
    }

    
    // index expression operation

    /**
     * Compute the value used in building the index.
     * 
     * @param svalue
     *            value of expression source
     * @param encoding
     *            text encoding
     * @return [computed value]
     * @exception SQLException
     *                when failing in calculation
     */
    public byte[][] computeIndexValue(Object svalue, String encoding) throws SQLException {
        try {
            byte[][] keyValues = new byte[2][];
            keyValues[0] = encodeKey(svalue, encoding);
            // Both slots hold the same array, so changing one changes the other.
            keyValues[1] = keyValues[0];
            return keyValues;
        } catch (SQLException e) {
            SQLException e2 = SQLState.SQLException("Failed to calculate index value for index expression " + expressionText + ":" + e.getMessage(), 393216);
            e2.setNextException(e);
            throw e2;
        }
    }

    /**
     * insert index entry
     * @param source - dest column values
     * @param position - position
     */
    protected boolean insertEntry(Object source, int position, String encoding) throws SQLException {
        return btree.insert(computeIndexValue(source, encoding), position);
    }

    /**
     * remove index entry
     * @param source - dest column values
     * @param position - position
     */
    protected boolean removeEntry(Object source, int position, String encoding) throws SQLException {
        return btree.delete(computeIndexValue(source, encoding), position);
    }

    /**
     * Set the sql type of this index.
     * 
     * @param type
     */
    protected void setSqlType(int type) {
        this.sqlTypeCache = type;
    }

    /**
     * Get the sql type of this index.
     * 
     * @return - sql type
     */
    protected int getSqlType() {
        // The sentinel defers the lookup until the expression exists. setSqlType can preset the
        // value and skip the lookup.
        if (sqlTypeCache == -80298029) {
            sqlTypeCache = TypeMapper.sqlTypeOf(expression);
        }
        return sqlTypeCache;
    }
    
    /**
     * Reset default value fill for null value used in key operation, 
     * which depend on sql type of the index.
     */
    protected void updateNullFill(){
        nullFillByte = nullFillFor(getSqlType());
    }
    
    /**
     * @param sqlType type to look up.
     * @return fill byte for null values.
     */
    private final static byte nullFillFor(int sqlType) {
        byte rc;
    
        switch(sqlType) {
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        // -1 to -4 are java.sql.Types LONGVARCHAR, BINARY, VARBINARY and LONGVARBINARY. All text
        // and binary types get the same 0x11 fill that encodeSqlValue uses for null.
        case -1:
        case -2:
        case -3:
        case -4:
            rc = (byte)0x11;
            break;
        default: rc = 0x00;
        }
        return rc;
    }

    //    block allocation

    /**
     * Allocate a block.
     * 
     * @param size -
     *            preferrd size of the block in the index file.
     * @return - the block offset in the index file.
     * @throws SQLException
     */
    protected synchronized int allocateBlock(int size) throws SQLException {
        //query the file size
        int block = (int) getTableFile().size();
        //align the block to a multiple of the preferred size
        if (block % size != 0) {
            // Rounds up to a multiple of size. Example: size 2048 and file size 5000 give 5000 +
            // 1144 = 6144. A size of 0 throws ArithmeticException.
            block += (size - block % size);
        }
        //extend the file by writing the last byte of the block [block, block + size)
        getTableFile().writeByteAt(block + size - 1, 0);
        // Writing the last byte grows the file first, so the next call sees the larger size and
        // never returns the same block. Example: block 6144 writes byte 8191.
        return block;
    }

    /**
     * Allocate a block of BLOCK_SIZE; the master index does the allocation 
     * and records it in its header.
     * 
     * @return - the block offset in index file.
     * @throws SQLException
     */
    protected synchronized int allocateRootBlock() throws SQLException {
        // Only the master changes rootBlock and endBlock. The header change stays in memory until
        // flushHeader.
        if (parent == null) {
            int rb = rootBlock;
            //no reusable block, allocate a new one at the end of the file
            if (rootBlock == NONE) {
                // New blocks are always BLOCK_SIZE and aligned to it.
                rb = allocateBlock(BLOCK_SIZE);
                //set end of data block
                endBlock = rb + BLOCK_SIZE;
                //endBlock at offset 8 (4 byte long)
                ByteCodec.writeInt(endBlock, header, 8, 4);
                dirty = true;
            } else {
                //take the reusable block
                rootBlock = NONE;
                //rootBlock at offset 4 (4 byte long)
                ByteCodec.writeInt(rootBlock, header, 4, 4);
                dirty = true;
            }
            // When reusing, rb still holds the block number read before rootBlock was cleared to
            // NONE.
            return rb;
        } else {
            // use master index to allocate
            return parent.allocateRootBlock();
        }
    }

    /**
     * set the reusable block for an index file.
     * 
     * @param newRb -
     *            the block offset.
     * @throws SQLException
     */
    protected synchronized void setRootBlock(int newRb) throws SQLException {
        if (parent == null) {
            // The header is marked dirty only on a real change, so repeated calls cause no write.
            if (rootBlock != newRb) {
                rootBlock = newRb;
                ByteCodec.writeInt(rootBlock, header, 4, 4);
                dirty = true;
            }
        } else {
            parent.setRootBlock(newRb);
        }
    }

    /**
     * Flush file header modification in cache.
     * @throws SQLException
     */
    protected synchronized boolean flushHeader() throws SQLException {
        boolean rc = false;
        //first flush parent
        if (parent != null) {
            // The master is written before this header. The result is true if either header was
            // written.
            rc = parent.flushHeader();
        }
        if (dirty) {
            getTableFile().writeAt(offset, header);
            dirty = false;
            return true;
        } else {
            return rc;
        }
    }
    

    // construction 
        

    /**
     * Constructor
     * 
     * @param tableFiles
     *            table files
     * @param fileIndex
     *            index of data file which stores the index
     * @param offset
     *            index storage offset
     * @param parent
     *            master index
     * @param expressionBytes
     *            index expression bytes
     * @param ordinal
     *            ordinal of the index
     * @param encoding
     *            text encoding
     * @throws SQLException
     */
    public IndexFile(DataAccess[] tableFiles, int fileIndex, int offset, IndexFile parent, byte[] expressionBytes, int ordinal, String encoding) throws SQLException {
        this.tableFiles = tableFiles;
        this.fileIndex = fileIndex;
        this.offset = offset;
        this.parent = parent;
        // initFrom must take the expression bytes before readHeader. A master (null bytes) gets
        // its name from expressionText, which readHeader sets, so setIndexName must come after it.
        initFrom(expressionBytes);
        this.ordinal = ordinal;
        // The cache must exist before readHeader, because any page access after construction uses
        // it.
        cache = new IntCache(553, IndexFile.CACHE_SIZE);
        readHeader(encoding);
        if (expressionBytes == null) {
            setIndexName(expressionText);
        }
    }

    /**
     * load index header
     * @throws SQLException
     */
    protected void readHeader(String encoding) throws SQLException {
        header = new byte[512];
        //read header at offset
        getTableFile().readAt(offset,header);
        //rootPage at offset 0 (4 byte long)
        rootPage = ByteCodec.readInt(header, 0, 4);
        //rootBlock at offset 4 (4 byte long)
        rootBlock = ByteCodec.readInt(header, 4, 4);
        //endBlock at offset 8 (4 byte long)
        endBlock = ByteCodec.readInt(header, 8, 4);
        //index length at offset 12 (2 byte short)
        length = ByteCodec.readInt(header, 12, 2);
        //flags4 at offset 14 (byte) 
        flags4 = header[14];
        // decide index type from bit 2 and bit 0
        if ((flags4 & 0x04) != 0) {
            this.type = 3;
        } else {
            if ((flags4 & 0x01) != 0) {
                type = 2;
            } else {
                type = 1;
            }
        }
        // If none of bits 7, 6 or 5 is set, sizeClass stays 0 and the text branch below is taken.
        if ((flags4 & 0x80) != 0) {
            this.sizeClass = SIZE_CLASS_LARGE;
        } else if ((flags4 & 0x40) != 0) {
            this.sizeClass = SIZE_CLASS_MEDIUM;
        } else if ((flags4 & 0x20) != 0) {
            this.sizeClass = SIZE_CLASS_SMALL;
        }
        if (parent == null) {
            // Only the master keeps these values. A stored 0 means no reusable block.
            if (rootBlock == 0) {
                rootBlock = NONE;
            }
            int fsize = (int) getTableFile().size();
            // An end block that is missing or more than one block past the file end is not trusted
            // and is reset to the file size.
            if (endBlock == 0 || endBlock > fsize + BLOCK_SIZE) {
                endBlock = fsize;
            }
        }
        indexType = header[15];
        // Index type 5 turns a plain type-1 index into type 4.
        if (indexType == 5 && type == 1) {
            type = 4;
        }
        if (sizeClass != SIZE_CLASS_LARGE) {
            flags = new boolean[] {(header[502] & 1) != 0};
            columns = new int[] {length};
            //for text len at offset 506 (2 byte short)
            int forTextLen = ByteCodec.readInt(header, 506, 2);
            //SQL text len at offset 510 (2 byte short)
            int exprTextLen = ByteCodec.readInt(header, 510, 2);
            //read SQL text, 512 bytes long
            byte[] textBuff = new byte[512];
            getTableFile().readAt(offset + 512, textBuff);
            // Lengths count one trailing byte that is not decoded. forText starts right after the
            // exprTextLen bytes of expression text and is read only if expression text exists.
            // Example: lengths 6 and 4 decode bytes 0–4 and 6–8.
            if (exprTextLen > 1) {
                //read SQL text
                expressionText = CharsetCodec.decode(textBuff, 0, exprTextLen - 1, encoding);
                if (forTextLen > 1) {
                    forText = CharsetCodec.decode(textBuff, exprTextLen, forTextLen - 1, encoding);
                }
            }
            parseExpressions(encoding);
        } else {
            //no expression text for this index file
            this.sqlTypeCache = java.sql.Types.VARCHAR;
            flags = new boolean[] {false};
            columns = new int[] {length};
        }
    }

    /**
     * @param tableFiles
     * @param tableFileIndex
     * @param encoding
     * @return index files
     * @throws SQLException
     */
    public static IndexFile[] loadIndexes(DataAccess[] tableFiles, int tableFileIndex, String encoding) throws SQLException {
        //[indexFlags] at offset 14(byte)
        int indexFlags = tableFiles[tableFileIndex].readUnsignedByteAt(14L);
        // Bit 7 of byte 14 means a master index at offset 0; its records give each index's header
        // offset.
        if ((indexFlags & 0x80) != 0) {
            //1st. master
            BTreeNode node = new BTreeNode(new IndexFile(tableFiles, tableFileIndex, 0, null, null, 0, encoding));
            //2nd. index records
            IntList idxs = node.getRecords();
            if (idxs != null && idxs.size() > 0) {
                IndexFile[] idxFiles = new IndexFile[idxs.size()];
                ColumnList nodeEntries = node.getEntries();
                //a. index
                for (int i = 0; i < idxFiles.length; i++) {
                    byte[] exprBuff = (byte[]) nodeEntries.get(i);
                    // Zero padding is trimmed from each stored expression before parsing.
                    byte[] fillExpr = ByteArrays.trim(exprBuff, 0, exprBuff.length, (byte) 0);
                    // Ordinals start at 1; the master uses 0.
                    idxFiles[i] = new IndexFile(tableFiles, tableFileIndex, idxs.get(i), node.tree, fillExpr, i + 1, encoding);
                    //b. BTreeNode
                    idxFiles[i].btree = new BTreeNode(idxFiles[i]);
                }
                return idxFiles;
            }
        }
        // Also reached when the master lists no indexes. The single element stays null unless bit
        // 6 or bit 5 is set.
        IndexFile[] ii = new IndexFile[1];
        if ((indexFlags & 0x40) != 0 || (indexFlags & 0x20) != 0) {
            ii[0] = new IndexFile(tableFiles, tableFileIndex, 0, null, null, 1, encoding);
            ii[0].btree = new BTreeNode(ii[0]);
        }
        return ii;
    }

//    key building

    /**
     * Encode key value to byte array, which can be used as index value.
     * 
     * @param svalue
     *            column values or a single column value
     * @return [index values]
     * @exception SQLException
     *                wrong index value
     */
    public byte[] encodeKey(Object svalue, String encoding) throws SQLException {
        byte[] key;
        int sqlType = getSqlType();
        // A composite key joins the columns' keys in order, each encoded at its own width
        // columns[i].
        if (sqlType == java.sql.Types.ARRAY) {
            // composite key over multiple columns
            Object[] dataTypes = (Object[])this.expression;
            //b. key values
            PacketOutputStream out = new PacketOutputStream(length);
            if (svalue instanceof Object[]) {
                Object[] objects = (Object[]) svalue;
                for (int i = 0; i < dataTypes.length; i++) {
                    out.write(encodeSqlValue(TypeMapper.sqlTypeOf(dataTypes[i]), objects[i], columns[i], encoding));
                }
            } else if (svalue == null) {
                //it's a null row
                for (int i = 0; i < dataTypes.length; i++) {
                    out.write(encodeSqlValue(TypeMapper.sqlTypeOf(dataTypes[i]), null, columns[i], encoding));
                }
            }
            key = out.getBytes();
        } else {
            key = encodeSqlValue(sqlType, svalue, length, encoding);
        }
        return key;
    }
    
    /**
     * This is a static method for encode different data type of sql value.
     * 
     * @param sqlType
     *            sql value column type - java.sql.Types
     * @param svalue
     *            sql value
     * @param length
     *            byte array length for a key
     * @param encoding
     *            text encoding
     * @return key bytes
     * @exception SQLException
     *                with errors while the value cannot be encoded
     */
    private final static byte[] encodeSqlValue(int sqlType, Object svalue, int length, String encoding) throws SQLException {
        long val;
        byte[] key;
        // Null keys have the full key length. Text and binary fill with 0x11, date types get a
        // first byte of 0x80 and the rest 0, and everything else is all zero.
        if (svalue == null) {
            key = new byte[length];
            switch (sqlType) {
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.BINARY:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.JAVA_OBJECT:
                for (int i = 0; i < key.length; i++) {
                    key[i] = 0x11;
                }
                break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                key[0] = -128;
                break;
            default:
                // leave zero
                break;
            }
            return key;
        }
        switch (sqlType) {
        case java.sql.Types.BIT:
            key = new byte[1];
            //Boolean is stored as  T|F
            key[0] = ValueConverter.toBoolean(svalue) ? (byte) 'T' : (byte) 'F';
            return key;
        case java.sql.Types.TINYINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.SMALLINT:
        {
            int intValue = ValueConverter.toInt(svalue, encoding);
            // Flipping the sign bit makes unsigned byte order match numeric order. Example: -1
            // gives 7F FF FF FF, 0 gives 80 00 00 00, 1 gives 80 00 00 01. BIGINT flips the
            // sign bit of its eight bytes.
            return ByteCodec.intToBytes(intValue >= 0 ? intValue | 0x80000000 : intValue & 0x7FFFFFFF);
        }
        case java.sql.Types.BIGINT:
            val = ValueConverter.toLong(svalue, encoding);
            return ByteCodec.longToBytes(val >= 0 ? val | Long.MIN_VALUE : val & Long.MAX_VALUE);
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.BINARY:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.JAVA_OBJECT:
            key = ValueConverter.toBytes(svalue, encoding);
            if (key != null) {
                return key;
            }
            // A null from toBytes falls through to the error below.
            break;
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
        case java.sql.Types.DOUBLE:
            key = ArrayShift.toBytes(ValueConverter.toDouble(svalue, encoding, null));
            // The high bit of key[0] is the sign. Negative keys are fully inverted so that,
            // byte-wise, they sort below every non-negative key and larger magnitudes sort lower.
            if ((key[0] & 0x80) == 0) {
                key[0] |= 0x80; // hi-bit on means zero/positive
            } else {
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) (key[i] ^ 0xFF); // invert for negative
                }
            }
            return key;
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
        {
            long time = Clock.toMillis((Date) ValueConverter.toDate(svalue, encoding));
            // zero date is minimum value
            if (time != 0) {
                if (sqlType == java.sql.Types.TIMESTAMP) {
                    // seconds of the day, scaled into the low 31 bits
                    long seconds = time % 86400000L / 1000L;
                    // The scaled fraction, rounded up only when its last digit is 8 or 9, is added
                    // to seconds*24855 so the time of day fills the low 31 bits. Example: 43200 s
                    // gives 58240 and then 5824, so the sum is 1,073,741,824 (2^30). 86399 s gives
                    // 2,147,458,793, still below 2^31.
                    long scaled = seconds * 116480L / 86399L;
                    long rounded;
                    if (scaled % 10L > 7L) {
                        rounded = scaled / 10L + 1L;
                    } else {
                        rounded = scaled / 10L;
                    }
                    time = (time / 86400000L << 31) + (4702495534168932352L + (seconds * 24855L + rounded));
                } else {
                    // days in the high bits
                    time = (time / 86400000L << 31) + 4702495534168932352L;
                }
            }
            // Same sign trick as the integers, applied to 64 bits.
            if (time >= 0) {
                time |= Long.MIN_VALUE; // set sign bit (msb)
            } else {
                time = ~time;
            }
            return ByteCodec.longToBytes(time);
        }
        case 1112:
            // money, stored with four decimal places
            if (svalue instanceof Money) {
                val = ((Money) svalue).getValue();
            } else {
                // Four decimal places: 12.34 becomes 123400. The cast truncates toward zero.
                val = (long) (ValueConverter.toDouble(svalue, encoding, null) * 10000.0);
            }
            return ByteCodec.longToBytes(val >= 0 ? val | Long.MIN_VALUE : val & Long.MAX_VALUE);
        default:
            break;
        }
        // Reached for types not listed and for text values that toBytes cannot convert.
        throw SQLState.SQLException("Failed to transfer class " + 
                svalue.getClass().getName() + ": " + svalue + 
                " to byte[] because data type is " + sqlType +".",
                139264);
    }
}
