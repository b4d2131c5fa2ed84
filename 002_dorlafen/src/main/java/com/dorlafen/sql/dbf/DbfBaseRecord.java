/*
 * Reads one tag of a multi-tag index file and encodes key values for it. Each tag has a 512-byte
 * header block: refresh loads that block and the expression block that follows it, picks the node
 * class and derives the key type code. computeKey and transformKey then turn values into
 * fixed-length keys through convertValue and its byte-mapping helpers. createRows inspects the
 * file's first bytes and builds either a single tag, or a root directory tag plus one child tag
 * for each listed page. Child tags keep the root in delegate and forward page allocation,
 * positioning and header flushing to it, and header changes wait in buffer until moveToRecord
 * writes them.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.codec.FieldCodec;
import com.dorlafen.engine.Dispatcher;
import com.dorlafen.engine.RecordSource;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.CodecTables;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.sql.JdbcTypes;

import java.sql.SQLException;
import java.util.Date;

/**
 * Root directory tags and ordinary tags are both instances of this class; header bit 128 in byte
 * 14 sends refresh down a branch that skips expression parsing and fixes the key type code at 12.
 */
class DbfBaseRecord extends IndexBase
{
    static final int NO_ROW = -1;
    /**
     * Size of every header block; refresh reads the header and the expression block at this size,
     * and newPageNumber allocates pages of it.
     */
    protected static final int BLOCK_SIZE = 512;
    protected static final int RECORD_LIMIT = 500;
    protected static final int DATA_LIMIT = 488;
    protected static final short FLAG_BIT7 = (short)(1 << 7);
    protected static final short FLAG_BIT6 = (short)(1 << 6);
    protected static final short FLAG_BIT5 = (short)(1 << 5);
    /**
     * Root tag when this tag was created as a child by createRows; null for a root or single tag,
     * in which case allocation and flushing are handled here.
     */
    protected IndexBase delegate = null;
    protected short flags2;
    /**
     * Field type read from header offset 494; together with countRecords it selects minByte and
     * maxByte in normalizeValue.
     */
    protected short dataType = 0;
    /**
     * Mapping handed to convertValue as map: Boolean.TRUE for dataType 2, otherwise what
     * FieldCodec.mappingFor returns; a byte[] is a per-byte table and a byte[][] maps each byte to
     * two output bytes.
     */
    protected Object value;
    /**
     * Taken from options bit 2; computeKey passes it as convertValue's isKey flag, which selects
     * the forms that carry a leading -128 byte.
     */
    private boolean compressed;
    protected int options = 0;
    /**
     * Header byte 15; format 5 on a type 1 tag turns it into type 4, the only type that gets
     * IndexNode5.
     */
    protected int recordFormat = 0;
    // 尚未计算时的标记值
    private int cachedCode = -80298029;
    /**
     * Pad bytes for character keys: computeKey right-pads with minByte, and transformKey rewrites
     * a trailing run of minByte into maxByte; when the two are equal transformKey changes nothing.
     */
    protected byte minByte;
    protected byte maxByte;
    // 是否有更新未写入文件
    private boolean dirty = false;
    /**
     * Page number read from header offset 4; -1 means newPageNumber has no page to reuse and must
     * allocate one.
     */
    private int rowId = 0;

    /**
     * Groups type codes into size bounds; codes 8, 16 and 256 share one bound, and any code
     * outside the switch yields 0.
     */
    protected long maxFileSize(int code)
    {
        switch (code)
        {
            case 4:
            case 1024:
                return 1073741824;
            case 8:
            case 16:
            case 256:
                return 999999999;
            case 1:
            case 2:
            case 32:
            case 64:
            case 128:
            case 2048:
                return 2147483646;
            case 512:
                return 1073741822;
        }
        
        return 0;
    }
    
    /**
     * Uses the same grouping as maxFileSize except that 512 joins the group returning 1; unlisted
     * codes break out of the switch and get 1024.
     */
    protected int getFieldSize(int code)
    {
        switch (code)
        {
            case 4:
            case 1024:
                return 1073741823;
            case 8:
            case 16:
            case 256:
                return 2;
            case 1:
            case 2:
            case 32:
            case 64:
            case 128:
            case 512:
            case 2048:
                return 1;
            default:
                break;
        }
        
        return 1024;
    }
    
    /**
     * Returns the expression's data type code from JdbcTypes, looked up once and then cached; for
     * directory tags refresh presets 12, so the lookup never runs.
     */
    protected int countRecords()
    {
        if (this.cachedCode == -80298029)
            this.cachedCode = JdbcTypes.getDataType(this.expression);
        return this.cachedCode;
    }
    
    /**
     * Sets both pad bytes from FieldCodec.padByte, then for code 2048 zeroes them and clears the
     * byte at index 32 of the mapping when it equals 17. The mapping is copied before that change,
     * so the array held before the call is left untouched: a byte[] is copied whole, while a
     * byte[][] gets a new outer array with only row 32 duplicated.
     */
    protected void normalizeValue(int code)
    {
        this.minByte = FieldCodec.padByte(this.dataType, countRecords(), true);
        this.maxByte = FieldCodec.padByte(this.dataType, countRecords(), false);
        if ((code == 2048) && ((this.value instanceof byte[])))
        {
            this.minByte = 0;
            this.maxByte = 0;
            byte[] table = (byte[])this.value;
            if (table[32] == 17)
            {
                table = ArrayUtils.copyOf(table);
                table[32] = 0;
                this.value = table;
            }
        }
        else
        {
            // Any code other than 2048, or a 2048 mapping that is not a byte[][], keeps the pad
            // bytes from padByte.
            if ((code != 2048) || (!(this.value instanceof byte[][])))
                return;
            this.minByte = 0;
            this.maxByte = 0;
            byte[][] tables = (byte[][])this.value;
            if (tables[32][0] == 17)
            {
                byte[][] copy = new byte[tables.length][];
                for (int i = 0; i < copy.length; i++)
                    copy[i] = tables[i];
                copy[32] = ArrayUtils.copyOf(copy[32]);
                copy[32][0] = 0;
                this.value = copy;
            }
        } 
    }
    
    // 获得一个新的节点
    protected synchronized int newPageNumber()
        throws SQLException
    {
        // Without a parent, the single page whose number the header holds at offset 4 is handed
        // out and -1 is stored in its place. The change stays in buffer until moveToRecord flushes
        // it, because dirty is set. Example: with rowId 7 the call returns 7; a second call finds
        // -1 and goes to allocateNewPage.
        if (this.delegate == null)
        {
            // Shared tags never reuse the recorded page and always allocate.
            if ((this.rowId == -1) || (this.isShared))
                return allocateNewPage(BLOCK_SIZE);
            int i = this.rowId;
            this.rowId = -1;
            // 将新的链表起始节点号写入偏移4处的4个字节
            ByteCodec.writeInt(this.rowId, this.buffer, 4, 4);
            this.dirty = true;
            return i;
        }
        return this.delegate.newPageNumber();
    }
    
    protected synchronized void seekTo(int pageNumber)
        throws SQLException
    {
        // Only records the page number and reads nothing; a child tag stores it in the root
        // instead.
        if (this.delegate == null)
        {
            if (this.rowId != pageNumber)
                this.rowId = pageNumber;
        }
        else
            this.delegate.seekTo(pageNumber);
    }
    
    /**
     * Flushes header changes. For a shared parentless tag with increment set, the big-endian
     * counter at offset 8 is bumped in buffer and only those 4 bytes are written. If the header is
     * dirty, the whole block is then rewritten, and it already holds the bumped counter. Returns
     * true after a full flush; otherwise it returns the delegate's result, or false.
     */
    protected synchronized boolean moveToRecord(boolean increment)
        throws SQLException
    {
        boolean bool = false;
        if (this.delegate != null)
            bool = this.delegate.moveToRecord(increment);
        else if ((this.isShared) && (increment))
        {
            ByteCodec.writeIntBE(ByteCodec.readIntBE(this.buffer, 8, 4) + 1, this.buffer, 8, 4);
            getFile().writeAt(this.firstPage + 8, this.buffer, 8, 4);
        }
        // A child tag's own dirty stays false, since its newPageNumber forwards to the root.
        if (this.dirty)
        {
            getFile().writeBytesAt(this.firstPage, this.buffer);
            this.dirty = false;
            return true;
        }
        return bool;
    }
    
    protected void scanRecords(RecordSource source)
        throws SQLException
    {
        // The cast requires refreshIfChanged to yield an IndexNode3, the class refresh uses for
        // every type except 4.
        IndexNode3 node = (IndexNode3)refreshIfChanged();
        node.buildFromRecords(source);
    }
    
    /**
     * 创建索引根节点
     */
    protected DbfBaseRecord(AbstractLobStream[] files, int fileIndex, int rootPage,
        IndexBase parent, byte[] tagName, int tagNumber,
        String charsetName, short modeFlags)
        throws SQLException
    {
        super(files, fileIndex, rootPage, tagName, tagNumber, charsetName, modeFlags);
        // delegate must be assigned before refresh runs, because refresh reads it to decide
        // whether a zero head page becomes -1.
        this.delegate = parent;
        // 从文件中获得索引节点
        refresh();
        // refresh has run by now, so a tag without a name is named after the expression text that
        // refresh decoded.
        if (tagName == null)
            setIndexName((Object) this.expressionText);
    }
    
    /**
     * Rebuilds all header-derived state from disk and replaces buffer, so a header change not yet
     * flushed by moveToRecord is discarded. Layout used: ints at offsets 0 and 4, a 2-byte key
     * length at 12, option bits at 14 and a record format at 15.
     */
    protected void refresh()
        throws SQLException
    {
        this.buffer = new byte[BLOCK_SIZE];
        getFile().readBytesAt(this.firstPage, this.buffer);
        this.position2 = ByteCodec.readInt(this.buffer, 0, 4);
        this.rowId = ByteCodec.readInt(this.buffer, 4, 4);
        this.length = ByteCodec.readInt(this.buffer, 12, 2);
        // 节点属性
        this.options = this.buffer[14];
        // Bit 4 takes priority over bit 1, so options 5 gives type 3.
        if ((this.options & 4) != 0)
            this.type = 3;
        else if ((this.options & 1) != 0)
            this.type = 2;
        else
            this.type = 1;
        this.compressed = ((this.options & 2) != 0);
        // Only the highest of bits 128, 64 and 32 is kept; if none is set, flags2 keeps its
        // earlier value.
        if ((this.options & 128) != 0)
            this.flags2 = FLAG_BIT7;
        else if ((this.options & 64) != 0)
            this.flags2 = FLAG_BIT6;
        else if ((this.options & 32) != 0)
            this.flags2 = FLAG_BIT5;
        // Offset 4 holding 0 means there is no reusable page; only parentless tags translate it,
        // because child tags never allocate from their own rowId.
        if ((this.delegate == null) && (this.rowId == 0))
            this.rowId = -1;
        this.recordFormat = this.buffer[15];
        if ((this.recordFormat == 5) && (this.type == 1))
            this.type = 4;
        if ((this.flags2 & FLAG_BIT7) == 0)
        {
            // The type and mapping are read unless flags2 holds FLAG_BIT5; in that case dataType
            // and value keep their previous contents.
            if (((this.flags2 & FLAG_BIT5) == 0) || ((this.flags2 & FLAG_BIT6) != 0))
            {
                // 字段类型
                this.dataType = FieldCodec.readType(this.buffer, 494, this.orderTag);
                switch (this.dataType)
                {
                    case 2:
                        this.value = Boolean.TRUE;
                        break;
                    default:
                        this.value = FieldCodec.mappingFor(this.dataType);
                }
            }
            // Bit 0 of byte 502 becomes the single flag for the one key column.
            this.flags = new boolean[]{(this.buffer[502] & 1) != 0};
            // 字段长度
            this.columns = new int[]{this.length};
            // FOR 条件长度
            int i = ByteCodec.readInt(this.buffer, 506, 2);
            // 表达式长度
            int j = ByteCodec.readInt(this.buffer, 510, 2);
            byte[] definition = new byte[BLOCK_SIZE];
            // 从下一块读取表达式定义
            getFile().readBytesAt(this.firstPage + 512, definition);
            // Both lengths count a terminator. With an expression length of 6, the text is bytes 0
            // to 4 and the FOR text starts at offset 6, spanning its own length minus one. Lengths
            // of 0 or 1 leave the texts unset.
            if (j > 1)
            {
                this.expressionText = StringUtils.decode(definition, 0, j - 1, this.orderTag);
                if (i > 1)
                    this.forText = StringUtils.decode(definition, j, i - 1, this.orderTag);
            }
            parseExpressions(this.orderTag, true);
        }
        else
        {
            // 设定索引数据类型
            this.cachedCode = 12;
            this.flags = new boolean[]{false};
            // 字段长度
            this.columns = new int[]{this.length};
        } 
        // Type 4 arises only from record format 5 above; every other type gets IndexNode3, which
        // createRows and scanRecords cast to.
        switch (this.type)
        {
            case 4:
                this.currentNode = new IndexNode5(this);
                break;
            default:
                this.currentNode = new IndexNode3(this);
        }
    }
    
    /**
     * 按文件头创建索引对象
     */
    protected static IndexBase[] createRows(AbstractLobStream[] files, int fileIndex,
        String charsetName, short modeFlags)
        throws SQLException
    {
        // readUnsignedByte gives 0 to 255 and the cast to byte turns 129 into -127, so the second
        // test matches a first byte of 0x81.
        byte b = (byte)files[fileIndex].readUnsignedByte(0L);
        if ((b == 82) || (b == -127))
            return new IndexBase[]{new DbfIndexFile2(files, fileIndex, 0, null, null, 1, charsetName, modeFlags)};
        
        // Byte 14 is the options byte that refresh reads; bit 0x80 marks a root tag whose node
        // lists the tag pages.
        int i1 = files[fileIndex].readUnsignedByte(14L);
        if ((i1 & 0x80) != 0)
        {
            DbfBaseRecord root = new DbfBaseRecord(files, fileIndex, 0, null, null, 0, charsetName, modeFlags);
            // Pages and names come from the root's node in matching order: tag j gets page
            // pages.get(j), name j and number j+1, while the root keeps number 0.
            IntList pages = root.currentNode.newKeyBuffer();
            if ((pages != null) && (pages.size() > 0))
            {
                IndexBase[] tags = new IndexBase[pages.size()];
                ColumnList names = ((IndexNode3)root.currentNode).toRecordSet();
                for (int j = 0; j < tags.length; j++)
                {
                    byte[] rawName = (byte[])names.get(j);
                    // Each name is cut at its first zero byte, so {65,66,0,0} becomes {65,66}.
                    byte[] name = ByteArrays.truncateAt(rawName, 0, rawName.length, (byte)0);
                    tags[j] = new DbfBaseRecord(files, fileIndex, pages.get(j), root, name, j + 1, charsetName, modeFlags);
                }
                return tags;
            }
        }
        // Reached for a single-tag file, or for a root whose page list is null or empty; bits 0x40
        // or 0x20 select this class, otherwise DbfTable2 reads the tag.
        IndexBase[] tags = new IndexBase[1];
        if (((i1 & 0x40) != 0) || ((i1 & 0x20) != 0))
            tags[0] = new DbfBaseRecord(files, fileIndex, 0, null, null, 1, charsetName, modeFlags);
        else
            tags[0] = new DbfTable2(files, fileIndex, 0, null, null, 1, charsetName, modeFlags);
        return tags;
    }
    
    protected byte[] computeKey(int i, Object keyValue, String charsetName)
        throws SQLException
    {
        // 转换
        byte[] key = convertValue(this.type, countRecords(), keyValue, i, charsetName, this.compressed, this.value, this.minByte);
        switch (countRecords())
        {
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
            case 12:
                int j = 0;
                if ((this.expression instanceof Dispatcher))
                    j = ((Dispatcher)this.expression).typeCode() == 61 ? 1 : 0;
                byte[] stripped = ArrayUtils.trimTrailing(key, (byte)0);
                if (j != 0)
                    key = padLeft(stripped, i, (byte)32);
                else
                {
                    key = padRight(stripped, i, this.minByte);
                }
                break;
        }
    
        return key;
    }
    
    protected byte[] transformKey(byte[] key)
        throws SQLException
    {
        // Re-pads an existing key to its own length only when the two pad bytes differ, for
        // example not after normalizeValue has zeroed both for code 2048.
        if (this.minByte != this.maxByte)
            switch (countRecords())
            {
                case -4:
                case -3:
                case -2:
                case -1:
                case 1:
                case 12:
                    int i = 0;
                    if ((this.expression instanceof Dispatcher))
                        i = ((Dispatcher)this.expression).typeCode() == 61 ? 1 : 0;
                    if (i != 0)
                        key = padLeft(key, key.length, (byte)32);
                    else
                        key = padAndTrim(key, key.length, this.minByte, this.maxByte);
                    break;
            }
        return key;
    }
    
    /**
     * Copies up to size bytes and fills the rest with to, then walks back over the copied part,
     * turning from into to and stopping at the first byte that is neither. Example: {65,0,0}, size
     * 5, from 0, to 32 gives {65,32,32,32,32}; a 0 before the 65 would survive.
     */
    protected static final byte[] padAndTrim(byte[] source, int size, byte from, byte to)
    {
        byte[] result = new byte[size];
        int i = source.length <= size ? source.length : size;
        System.arraycopy(source, 0, result, 0, i);
        for (int j = i; j < size; j++)
            result[j] = to;
        for (int j = i - 1; j >= 0; j--)
        {
            if (result[j] == from)
            {
                result[j] = to;
                continue;
            }
            if (result[j] != to)
                break;
        }
        return result;
    }
    
    /**
     * Encodes one value: version is the tag type, sqlType the data type code, map the mapping, and
     * fillByte pads null character values. With isKey set, non-null values gain a leading -128
     * byte.
     */
    private static final byte[] convertValue(int version, int sqlType, Object value, int length,
        String charsetName, boolean isKey, Object map, byte fillByte)
        throws SQLException
    {
        int i;
        if (value == null)
        {
            byte[] empty = new byte[length];
            if (!isKey)
                switch (sqlType)
                {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 1:
                    case 12:
                        // A Boolean.TRUE mapping, which refresh sets for dataType 2, replaces a
                        // null with a fixed six-byte array whatever length is.
                        if (map == Boolean.TRUE)
                        {
                            empty = new byte[]{7, 2, 1, 1, 1, 1};
                            break;
                        }
                        for (i = 0; i < empty.length; i++)
                            empty[i] = fillByte;
                        break;
                    case 91:
                    case 92:
                    case 93:
                        // Null dates get -128 in the first byte and zeros elsewhere; in key form
                        // every null is all zeros, so its first byte differs from the -128 prefix
                        // of non-null keys.
                        empty[0] = -128;
                        break;
                }
            
            return empty;
        }
        byte[] result;
        int j;
        long l1;
        int k;
        switch (sqlType)
        {
            // The value fills one byte after the optional prefix: type 4 stores 1 for true and
            // leaves 0 for false, while other types store 84 or 70; the remaining bytes stay 0.
            case -7:
                result = new byte[length];
                j = 0;
                if (isKey)
                    result[j++] = -128;
                switch (version)
                {
                    case 4:
                        if (ValueConverter.toBoolean(value))
                            result[j] = 1;
                        break;
                    default:
                        if (ValueConverter.toBoolean(value))
                            result[j] = 84;
                        else
                            result[j] = 70;
                }
                return result;
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
            case 12:
                // A null from toBytes becomes a single zero byte in key form, or CodecTables.BLANK
                // otherwise; the limit passed to translateBytes is one less in key form, leaving
                // room for the prefix.
                result = ValueConverter.toBytes(value, charsetName);
                if (result == null)
                {
                    if (isKey)
                        return new byte[1];
                    result = CodecTables.BLANK;
                }
                byte[] translated = translateBytes(result, map, isKey ? length - 1 : length);
                if (isKey)
                {
                    byte[] prefixed = new byte[translated.length + 1];
                    prefixed[0] = -128;
                    ArrayUtils.copyInto(translated, prefixed, 1);
                    return prefixed;
                }
                return translated;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
                result = ArrayShift.toBytes(ValueConverter.toDouble(value, charsetName, null));
                // Non-negative values get only the sign bit set and negative ones have every bit
                // inverted, so unsigned byte-by-byte order follows numeric order when result[0]
                // holds the sign; XOR with 0xFFFFFFFF flips all eight bits of a byte once cast
                // back.
                if ((result[0] & 0x80) == 0)
                    result[0] = (byte)(result[0] | 0x80);
                else
                    for (i = 0; i < result.length; i++)
                        result[i] = (byte)(result[i] ^ 0xFFFFFFFF);
                if (!isKey)
                    return result;
                // The key form copies the encoding after the prefix into a nine-byte array.
                byte[] keyBytes = new byte[9];
                keyBytes[0] = -128;
                ArrayUtils.copyInto(result, keyBytes, 1);
                return keyBytes;
            case -5:
            case 4:
                k = ValueConverter.toInt(value, charsetName);
                // Toggling bit 31 maps signed order onto unsigned order: 5 becomes 0x80000005 and
                // -1 becomes 0x7FFFFFFF, so -1 still comes before 5. In key form the result is
                // written big-endian after the prefix.
                if (k >= 0)
                    k |= -2147483648;
                else
                    k &= 0x7FFFFFFF;
                if (isKey)
                {
                    result = new byte[5];
                    result[0] = -128;
                    ByteCodec.writeIntBE(k, result, 1, 4);
                    return result;
                }
                
                return ByteCodec.intToBytes(k);
            // Uses the same encoding as the integer codes, so these keys are also five bytes.
            case 5:
            case -6:
                k = ValueConverter.toInt(value, charsetName);
                if (k >= 0)
                    k |= -2147483648;
                else
                    k &= 0x7FFFFFFF;
                if (isKey)
                {
                    result = new byte[5];
                    result[0] = -128;
                    ByteCodec.writeIntBE(k, result, 1, 4);
                    return result;
                }
                
                return ByteCodec.intToBytes(k);
            // Unless already a LongWrapper, the value is scaled by 10000 and truncated: 1.23456
            // gives 12345. Bit 63 is then toggled, as for ints.
            case 1112:
                if ((value instanceof LongWrapper))
                    l1 = ((LongWrapper)value).getValue();
                else
                    l1 = (long)(ValueConverter.toDouble(value, charsetName, null) * 10000.0D);
                if (l1 >= 0L)
                    l1 |= 0x8000000000000000L;
                else
                    l1 &= 0x7FFFFFFFFFFFFFFFL;
                if (isKey)
                {
                    result = new byte[9];
                    result[0] = -128;
                    ByteCodec.writeLongBE(l1, result, 1, 8);
                    return result;
                }
                
                return ByteCodec.longToBytes(l1);
            case 91:
            case 92:
            case 93:
                l1 = Clock.toMillis((Date)ValueConverter.toDate(value, charsetName));
                // A zero millisecond value skips the day arithmetic and only has bit 63 set below.
                if (l1 != 0L)
                {
                    long l2;
                    long l3;
                    if (sqlType == 93)
                    {
                        // For timestamps, l3 is whole seconds into the day and l2 is a rescaled
                        // value rounded on its last digit: l3 of 43200 gives 58240 after division,
                        // and since the last digit is 0, l2 becomes 5824 (58248 would give 5825).
                        // Codes 91 and 92 keep only the day part.
                        l3 = l1 % 86400000L / 1000L;
                        l2 = l3 * 116480L / 86399L;
                        if (l2 % 10L > 7L)
                            l2 = l2 / 10L + 1L;
                        else
                            l2 /= 10L;
                        l1 = (l1 / 86400000L << 31) + 4702495534168932352L + 24855L * l3 + l2;
                    }
                    else
                    {
                        l1 = (l1 / 86400000L << 31) + 4702495534168932352L;
                    }
                }
                // The literal 0xFFFFFFFF is the int -1, widened to the long -1, so the XOR inverts
                // all 64 bits of a negative value.
                if (l1 >= 0L)
                    // 将最高位置1
                    l1 |= 0x8000000000000000L;
                else
                    l1 = (l1 ^ 0xFFFFFFFF);
                if (isKey)
                {
                    result = new byte[9];
                    result[0] = -128;
                    ByteCodec.writeLongBE(l1, result, 1, 8);
                    return result;
                }
                
                return ByteCodec.longToBytes(l1);
            default:
                // value cannot be null here because null values returned at the top.
                throw SQLState.SQLException("Failed to transfer class " + value.getClass().getName() + ": " + value + " to byte[] because data type is " + sqlType + ".", 139264);
        }
    }
    
    /**
     * Applies the mapping to converted bytes. A byte[] table translates in place up to the last
     * non-space byte and returns the same array. A byte[][] map writes each byte's first mapped
     * byte into the first half of a new double-length array and its second mapped byte into the
     * second half. Any other non-null map goes to ByteTransform.encodeTo, the only path that uses
     * length.
     */
    private static byte[] translateBytes(byte[] bytes, Object map, int length)
    {
        if (map == null)
            return bytes;
        // 反向移除末尾空格
        int j;
        for (j = bytes.length - 1; (j >= 0) && (bytes[j] == 32); j--);
        byte[] table;
        int k;
        if ((map instanceof byte[]))
        {
            table = (byte[])map;
            while (j >= 0)
            {
                // 按映射表逐字节转换
                bytes[j] = table[(bytes[j] & 0xFF)];
                j--;
            }
            return bytes;
        }
        
        byte[][] pairs;
        if ((map instanceof byte[][]))
        {
            pairs = (byte[][])map;
            table = new byte[bytes.length << 1];
            // j is reset here, so the trailing-space scan has no effect on this path and every
            // byte is mapped.
            for (k = j = 0; k < bytes.length; k++)
                table[(j++)] = pairs[(bytes[k] & 0xFF)][0];
            for (k = 0; k < bytes.length; k++)
                table[(j++)] = pairs[(bytes[k] & 0xFF)][1];
            return table;
        }
        
        return ByteTransform.encodeTo(bytes, length);
    }
    
    /**
     * Reverses a byte[] table by searching it: the index where each byte is found becomes the
     * output byte, so if table[65] holds 97, byte 97 becomes 65, and a byte missing from the table
     * gives 0. Every path except ByteTransform.encode trims trailing zero bytes.
     */
    protected static byte[] mapBytes(byte[] bytes, Object map)
    {
        if (map == null)
            return ArrayUtils.trimTrailing(bytes, (byte)0);
        byte[] result;
        int k;
        byte[][] pairs;
        int j;
        if ((map instanceof byte[]))
        {
            byte[] table = (byte[])map;
            result = new byte[bytes.length];
            // The search runs from index 0 and stops at the first match, so when two indexes hold
            // the same byte, the lower index is returned.
            for (j = 0; j < bytes.length; j++)
                for (k = 0; k < table.length; k++)
                    if (bytes[j] == table[k])
                    {
                        result[j] = (byte)k;
                        break;
                    }
            return ArrayUtils.trimTrailing(result, (byte)0);
        }
        int i;
        if ((map instanceof byte[][]))
        {
            // Builds the same two-half layout as translateBytes, with first mapped bytes followed
            // by second mapped bytes, then trims trailing zeros.
            pairs = (byte[][])map;
            result = new byte[bytes.length << 1];
            for (i = j = 0; i < bytes.length; i++)
                result[(j++)] = pairs[(bytes[i] & 0xFF)][0];
            for (i = 0; i < bytes.length; i++)
                result[(j++)] = pairs[(bytes[i] & 0xFF)][1];
            return ArrayUtils.trimTrailing(result, (byte)0);
        }
        
        return ByteTransform.encode(bytes);
    }

}
