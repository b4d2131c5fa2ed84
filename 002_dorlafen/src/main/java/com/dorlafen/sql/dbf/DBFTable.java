/*
 * Reads and keeps the header block of a DBF index file, and turns column values into fixed-length
 * key bytes whose unsigned byte order follows value order. refresh parses the first 512-byte block
 * for counts, lengths, a type byte and the key expression, then sizes a node buffer from them.
 * newPageNumber changes that buffer and sets dirty, and moveToRecord writes it back. newPageNumber
 * either reuses the page last passed to seekTo or allocates a new one. computeKey picks a key type
 * from languageId before encoding.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.codec.BigIntCodec;
import com.dorlafen.data.RecordSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.sql.JdbcTypes;

import java.sql.SQLException;
import java.util.Arrays;

class DBFTable extends IndexBase
{

    protected long getMaxSize()
    {
        return 0L;
    }

    /**
     * Matches the 512-byte block that refresh reads the header from and to which node sizes are
     * rounded.
     */
    protected int getBlockSize()
    {
        return 512;
    }

    protected DBFTable(AbstractLobStream dataFiles[], int staticCode, String keyfield, short indexType)
        throws SQLException
    {
        super(dataFiles, staticCode, 0, null, 1, keyfield, indexType);
        headerRecordCount = 0;
        recordLength = 0;
        dirty = false;
        cachedRowIndex = 0;
        refresh();
    }

    protected void refresh()
        throws SQLException
    {
        int MAX_COUNT = 512;
        bufferSize = MAX_COUNT;
        buffer = new byte[bufferSize];
        getFile().readBytesAt(firstPage, buffer);
        // Offsets are fixed: the first 4 bytes scaled by 512 give position2, then recordCount is
        // at byte 4, length at 12, recordLength at 14, languageId at 16 and headerRecordCount at
        // 18.
        position2 = ByteCodec.readInt(buffer, 0, 4) * bufferSize;
        recordCount = ByteCodec.readInt(buffer, 4, 4);
        length = ByteCodec.readInt(buffer, 12, 2);
        recordLength = ByteCodec.readInt(buffer, 14, 2);
        languageId = buffer[16];
        headerRecordCount = ByteCodec.readInt(buffer, 18, 4);
        // type is 2 only when byte 23 equals 64, otherwise 1.
        if(buffer[23] == 64)
            type = 2;
        else
            type = 1;
        flags = (new boolean[] {false
        });
        columns = (new int[] {
            length
        });
        // the key expression is a zero-terminated string starting at offset 24
        int j;
        // The scan stops at byte 512 even without a terminator. If byte 24 is already zero,
        // expressionText keeps its previous value.
        for(j = 24; j < MAX_COUNT && buffer[j] != 0; j++);
        if(j > 24)
            expressionText = new String(buffer, 24, j - 24);
        parseExpressions(orderTag, false);
        // A node holds 8 bytes plus headerRecordCount entries of recordLength bytes. The product
        // is taken in long so it can be range-checked before narrowing to int.
        long nodeSize = 8L + (long)headerRecordCount * (long)recordLength;
        if(headerRecordCount < 0 || recordLength < 0 || nodeSize > (long)(Integer.MAX_VALUE - MAX_COUNT))
            throw SQLState.SQLException(new StringBuffer().append("Invalid index header: ").append(headerRecordCount).append(" records of length ").append(recordLength).append(".").toString(), 212992);
        bufferSize = (int)nodeSize;
        // Rounds up to whole 512-byte blocks: 100 entries of 20 bytes give 2008, and (2008 + 512)
        // / 512 * 512 = 2048, while 40 entries of 12 bytes give 488 and become 512.
        if(bufferSize % MAX_COUNT != 0)
            bufferSize = (bufferSize + MAX_COUNT) / MAX_COUNT * MAX_COUNT;
        // A node that fits one block keeps the header buffer. A larger one gets a larger copy of it.
        if(bufferSize != MAX_COUNT)
            buffer = Arrays.copyOf(buffer, bufferSize);
        currentNode = new IndexNode(this, bufferSize);
    }

    protected int countRecords()
    {
        // Maps languageId 0 to 2 when the expression type is 2, otherwise 12. Maps 1 to 91 when
        // the expression type is 91, otherwise 2. Any other value gives 12.
        int j;
        switch(languageId)
        {
        case 0: // '\0'
            j = JdbcTypes.getDataType(expression);
            if(j != 2)
                j = 12;
            break;

        case 1: // '\001'
            j = JdbcTypes.getDataType(expression);
            if(j != 91)
                j = 2;
            break;

        default:
            j = 12;
            break;
        }
        return j;
    }

    protected synchronized int newPageNumber()
        throws SQLException
    {
        int j;
        // A page recorded by seekTo is handed out once and then cleared, unless the index is
        // shared. Otherwise a page of bufferSize is allocated, recordCount becomes the returned
        // value divided by bufferSize plus one (2048 with 512 gives 5), and the header copy is
        // marked dirty.
        if(cachedRowIndex != 0 && !isShared)
        {
            j = cachedRowIndex;
            cachedRowIndex = 0;
        } else
        {
            j = allocateNewPage(bufferSize);
            recordCount = j / bufferSize + 1;
            ByteCodec.writeInt(recordCount, buffer, 4, 4);
            dirty = true;
        }
        return j;
    }

    protected synchronized void seekTo(int j)
        throws SQLException
    {
        if(cachedRowIndex != j)
            cachedRowIndex = j;
    }

    protected synchronized boolean moveToRecord(boolean flag)
        throws SQLException
    {
        // The flag argument is not read. The result is true only when a dirty header was written
        // at firstPage, and clearing dirty makes the next call write nothing.
        boolean flag1 = false;
        if(dirty)
        {
            getFile().writeBytesAt(firstPage, buffer);
            dirty = false;
            flag1 = true;
        }
        return flag1;
    }

    protected void scanRecords(RecordSource IoAdapterExtImpl)
        throws SQLException
    {
        IndexNode ci = (IndexNode)refreshIfChanged();
        ci.bulkLoad(IoAdapterExtImpl);
    }

    protected byte[] computeKey(int j, Object obj, String connectionOptions)
        throws SQLException
    {
        // The key type comes from countRecords, not from the value, and j sets the key width.
        return toBytes(countRecords(), obj, j, connectionOptions);
    }

    private static final byte[] toBytes(int j, Object obj, int length, String connectionOptions)
        throws SQLException
    {
        // For null, numeric types put 52 and 1 in the first two bytes, types 1, 12 and -1 to -4
        // are all spaces, the integer types and 1112 set only byte 0 to 0x80, -7 gives 'F', and
        // other types stay zero.
        if(obj == null)
        {
            byte abyte2[] = new byte[length];
            switch(j)
            {
            case 2: // '\002'
            case 3: // '\003'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                abyte2[0] = 52;
                abyte2[1] = 1;
                break;

            case -4: // '\uFFFC'
            case -3: // '\uFFFD'
            case -2: // '\uFFFE'
            case -1: // '\uFFFF'
            case 1: // '\001'
            case 12: // '\f'
                for(int k = 0; k < length; k++)
                    abyte2[k] = 32;

                break;

            case 4: // '\004'
            case 5: // '\005'
            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 1112: 
                abyte2[0] = -128;
                break;

            case -7: // '\uFFF9'
                abyte2[0] = 70;
                break;
            }
            return abyte2;
        }
        switch(j)
        {
        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        {
            // make the byte order of the encoded double match its numeric order
            byte abyte3[] = ArrayShift.toBytes(((Number)obj).doubleValue());
            // With the sign in byte 0, as this test assumes, 1.0 (3F F0 00…) becomes BF F0 00…,
            // while -1.0 (BF F0 00…) is inverted to 40 0F FF…, so negatives sort below positives.
            if((abyte3[0] & 0x80) == 0)
                abyte3[0] |= 0x80;
            else
            for(int l = 0; l < abyte3.length; l++)
                abyte3[l] = (byte)(abyte3[l] ^ 0xffffffff);

            return abyte3;
        }

        case 91: // '['
        case 92: // '\\'
        case 93: // ']'
        {
            // The value becomes a date, then a day number, and that number's bytes are copied in
            // reverse order.
            byte abyte0[] = ArrayShift.toBytes(BigIntCodec.toDayNumber(ValueConverter.toDateValue(obj, connectionOptions, null)));
            byte abyte4[] = new byte[abyte0.length];
            for(int i1 = 0; i1 < abyte0.length; i1++)
                abyte4[i1] = abyte0[(abyte0.length - 1) - i1];

            return abyte4;
        }

        case 1112: 
        {
            // A LongWrapper is taken as is; any other value is scaled by 10000 and truncated
            // toward zero, so 12.34567 becomes 123456.
            long l1 = 0L;
            if(obj instanceof LongWrapper)
                l1 = ((LongWrapper)obj).getValue();
            else
                l1 = (long)(ValueConverter.toDouble(obj, connectionOptions, null) * 10000D);
            // This flips the sign bit: 0 becomes 0x8000000000000000 and -1 becomes
            // 0x7FFFFFFFFFFFFFFF, just below it.
            if(l1 >= 0L)
                l1 |= 0x8000000000000000L;
            else
                l1 &= 0x7fffffffffffffffL;
            return ByteCodec.longToBytes(l1);
        }

        case -7: // '\uFFF9'
        {
            byte abyte5[] = new byte[1];
            abyte5[0] = ValueConverter.toBoolean(obj) ? (byte)84 : 70;
            return abyte5;
        }

        case -6: // '\uFFFA'
        case -5: // '\uFFFB'
        case 4: // '\004'
        case 5: // '\005'
        {
            // flip the sign bit so that signed values sort as unsigned bytes
            int l2 = ValueConverter.toInt(obj, connectionOptions);
            // For example, 5 becomes 0x80000005 and -5 becomes 0x7FFFFFFB.
            if(l2 >= 0)
                l2 |= 0x80000000;
            else
                l2 &= 0x7fffffff;
            return ByteCodec.intToBytes(l2);
        }

        case -4: // '\uFFFC'
        case -3: // '\uFFFD'
        case -2: // '\uFFFE'
        case -1: // '\uFFFF'
        case 1: // '\001'
        case 12: // '\f'
        {
            byte abyte1[] = ValueConverter.toBytes(obj, connectionOptions);
            // Longer byte arrays are cut to length and shorter ones are padded with spaces, so
            // "abc" at width 5 becomes "abc  ".
            if(abyte1.length == length)
                return abyte1;
            byte abyte6[] = new byte[length];
            int j2 = abyte1.length <= length ? abyte1.length : length;
            int i2;
            for(i2 = 0; i2 < j2; i2++)
                abyte6[i2] = abyte1[i2];

            for(i2 = j2; i2 < length; i2++)
                abyte6[i2] = 32;

            return abyte6;
        }

        default:
            throw SQLState.SQLException(new StringBuffer().append("Failed to transfer class ").append(obj.getClass().getName()).append(": ").append(obj).append(" to byte[] because data type is ").append(j).append(".").toString(), 139264);
        }
    }

    /**
     * Read from header byte 16; decides the key type in countRecords.
     */
    private byte languageId;
    protected int bufferSize;
    private boolean dirty;
    /**
     * Mirrors the header's 4-byte count at offset 4; newPageNumber updates both.
     */
    private int recordCount;
    static final int ZERO_OFFSET = 0;
    /**
     * The page recorded by seekTo for reuse by newPageNumber; 0 means none.
     */
    private int cachedRowIndex;
    protected int recordLength;
    protected int headerRecordCount;
}
