/*
 * Reads and maintains a 512-byte index header, and encodes key values into byte arrays whose sign
 * bits are flipped or whose bytes are inverted so that byte order tracks value order. refresh
 * loads the header at firstPage into buffer and decodes from it the entry size, the flags and up
 * to two texts. newPageNumber and seekTo change the free-page and append fields in that buffer and
 * set dirty, and moveToRecord writes the buffer back only while dirty is set. computeKey picks the
 * encoding from the key data type, which is worked out once and then cached.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.data.RecordSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.sql.JdbcTypes;

import java.sql.SQLException;
import java.util.Date;

class DbfTable2 extends IndexBase {

    /**
     * Marks freeBlock as holding no reusable page; refresh also maps a stored 0 to this value.
     */
    static final int UNSET = -1;

    /**
     * Size of the header and of each page requested from allocateNewPage.
     */
    protected static final int BLOCK_SIZE = 512;

    /**
     * Bytes per entry: the key length read at header offset 12, plus 4.
     */
    protected int recordLength = 0;

    /**
     * Entries that fit in a page after a 12-byte prefix; for a key length of 10 this is (512 - 12)
     * / 14 = 35.
     */
    protected int recordsPerBlock = 0;

    /**
     * Flag byte from header offset 14; bits 0x04 and 0x01 choose type, and bit 0x08 says a second
     * text is stored at offset 236.
     */
    protected int flags3 = 0;

    /**
     * Byte read from header offset 15.
     */
    protected int codePage = 0;

    // Cached key data type; -80298029 means not computed yet.
    private int cachedType = -80298029;

    /**
     * Set whenever buffer changes; moveToRecord clears it after writing buffer back at firstPage.
     */
    private boolean dirty = false;

    /**
     * Offset of a page that can be handed out again, mirrored at header offset 4; UNSET when there
     * is none.
     */
    private int freeBlock = 0;

    /**
     * Offset one block past the last allocated page, mirrored at header offset 8.
     */
    private int appendOffset = 0;

    /**
     * Maps a type code to a size limit; codes not listed give 0.
     */
    protected long maxFileSize(int type) {
        switch (type) {
        case 1:
        case 2:
        case 32:
        case 128:
        case 2048:
            return 2147483646L;
        case 4:
        case 64:
        case 1024:
            return 1073741824;
        case 8:
        case 16:
        case 256:
            return 999999999;
        case 512:
            return 1073741822;
        default:
            return 0;
        }
    }

    /**
     * Maps a type code to a size; codes not listed give 1024.
     */
    protected int getFieldSize(int type) {
        switch (type) {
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
            return 0x3FFFFFFF;
        case 8:
        case 16:
        case 256:
            return 2;
        default:
            return 1024;
        }
    }

    /**
     * Returns the key data type that JdbcTypes gives for expression, computed on the first call
     * and cached; encodeValue chooses its case from this result.
     */
    protected int countRecords() {

        if (cachedType == -80298029) {
            cachedType = JdbcTypes.getDataType(expression);
        }

        return cachedType;
    }

    /**
     * A recorded reusable page is returned only when the file is not shared; otherwise a fresh
     * page is allocated and appendOffset moves one block past it. Either path changes the header
     * in memory only, so moveToRecord must run to persist it.
     */
    protected synchronized int newPageNumber() throws SQLException {
        int seek = 0;

        if (freeBlock == UNSET || isShared) {
            seek = allocateNewPage(BLOCK_SIZE);

            appendOffset = seek + BLOCK_SIZE;

            ByteCodec.writeInt(appendOffset, buffer, 8, 4);

            dirty = true;
        } else {
            seek = freeBlock;

            freeBlock = UNSET;

            ByteCodec.writeInt(freeBlock, buffer, 4, 4);

            dirty = true;
        }

        return seek;
    }

    /**
     * Records offset as the reusable page in both the field and the header, and skips the dirty
     * mark when that offset is already stored.
     */
    protected synchronized void seekTo(int offset) {
        if (freeBlock != offset) {
            freeBlock = offset;

            ByteCodec.writeInt(freeBlock, buffer, 4, 4);

            dirty = true;
        }
    }

    /**
     * Writes the header buffer to firstPage only if it changed, and returns whether a write took
     * place.
     */
    protected synchronized boolean moveToRecord(boolean next) throws SQLException {
        if (dirty) {
            getFile().writeBytesAt(firstPage, buffer);

            dirty = false;

            return true;
        }

        return false;
    }

    /**
     * Bulk-loads entries from scanner into the node returned by refreshIfChanged; that node must
     * be an IndexNode4 or the cast throws.
     */
    protected void scanRecords(RecordSource scanner) throws SQLException {
        ((IndexNode4) refreshIfChanged()).bulkLoad(scanner);
    }

    /**
     * Passes buffer to the superclass, then refresh rereads the header from the file into a new
     * array; a null buffer also makes the index take its name from the expression text read there.
     */
    protected DbfTable2(AbstractLobStream[] access, int keyCount, int keyLen, IndexBase owner, byte[] buffer, int indexMode,
            String tagName, short type) throws SQLException {
        super(access, keyCount, keyLen, buffer, indexMode, tagName, type);

        refresh();

        if (buffer == null) {
            setIndexName(expressionText);
        }
    }

    /**
     * Rebuilds all header-derived state from the page at firstPage; because buffer is replaced,
     * any change not yet written from the old buffer is lost.
     */
    protected void refresh() throws SQLException {
        buffer = new byte[BLOCK_SIZE];

        getFile().readBytesAt(firstPage, buffer);

        position2 = ByteCodec.readInt(buffer, 0, 4);
        freeBlock = ByteCodec.readInt(buffer, 4, 4);
        appendOffset = ByteCodec.readInt(buffer, 8, 4);
        length = ByteCodec.readInt(buffer, 12, 2);
        recordLength = length + 4;
        recordsPerBlock = (BLOCK_SIZE - 12) / recordLength;
        flags3 = buffer[14];

        // Bit 0x04 takes precedence when both 0x04 and 0x01 are set.
        if ((flags3 & 0x4) != 0) {
            type = 3;
        } else if ((flags3 & 0x01) != 0) {
            type = 2;
        } else {
            type = 1;
        }

        if (freeBlock == 0) {
            freeBlock = UNSET;
        }

        // Test the end of an index.
        int fileSize = (int) getFile().getLength();

        // An append offset of 0, or one more than a block away from the file length, is replaced
        // by that length rounded down to a block, so 2000 becomes 1536.
        if (appendOffset == 0 || appendOffset > fileSize + 512 || appendOffset < fileSize - 512) {
            appendOffset = (fileSize / BLOCK_SIZE) * BLOCK_SIZE;
        }

        codePage = buffer[15];
        flags = new boolean[] { false };
        columns = new int[] { length };

        int offset = 16;

        // The expression text is zero-terminated and at most 220 bytes long, starting at offset
        // 16.
        while (offset < 236) {
            if (buffer[offset] == 0)
                break;

            offset++;
        }

        if (offset > 16) {
            expressionText = StringUtils.decode(buffer, 16, offset - 16, orderTag);
        }

        // With flag 0x08 set, a second zero-terminated text of at most 220 bytes starts at offset
        // 236.
        if ((flags3 & 0x08) != 0) {
            offset = 236;

            while (offset < 456) {
                if (buffer[offset] == 0)
                    break;

                offset++;
            }

            if (offset > 236) {
                forText = StringUtils.decode(buffer, 236, offset - 236, orderTag);
            }
        }

        parseExpressions(orderTag, true);
        currentNode = new IndexNode4(this);
    }

    protected byte[] computeKey(int N, Object key, String encode) throws SQLException {
        return encodeValue(countRecords(), key, N, encode);
    }

    /**
     * Builds the key bytes for value according to dataType; for numbers and dates the top bit is
     * set on non-negative values and changed on negative ones, so unsigned byte comparison puts
     * negatives first.
     */
    private static final byte[] encodeValue(int dataType, Object value, int keyLen, String encode) throws SQLException {
        // A null value gives keyLen zero bytes, except that type 91 starts with 0x80.
        if (value == null) {
            byte[] data = new byte[keyLen];

            switch (dataType) {
            case 91:
                data[0] = -128;
                break;
            default:
            }

            return data;
        }

        switch (dataType) {
        case -4:
        case -3:
        case -2:
        case -1:
        case 1:
        case 12:
            byte[] data = ValueConverter.toByteArray(value, encode);

            // Strings are cut or space-padded to keyLen, so "AB" with a keyLen of 4 becomes A, B,
            // space, space.
            if (data.length == keyLen) {
                return data;
            }

            byte[] newData = new byte[keyLen];
            int length = data.length > keyLen ? keyLen : data.length;

            for (int i = 0; i < length; i++) {
                newData[i] = data[i];
            }

            for (int i = length; i < keyLen; i++) {
                newData[i] = ' ';
            }

            return newData;
        default:
            throw SQLState.SQLException(
                    "Failed to transfer class " + value.getClass().getName() + ": " + value + " to byte[] "
                            + "because data type is " + dataType + ".",
                    139264);

        case -7:
            return new byte[] { (byte) (ValueConverter.toBoolean(value) ? 'T' : 'F') };
        case -6:
        case -5:
        case 4:
        case 5:
            int intVal = ValueConverter.toInt(value, encode);

            // 5 becomes 0x80000005 and -1 becomes 0x7FFFFFFF, so unsigned order matches signed
            // order.
            if (intVal >= 0) {
                intVal |= 0x80000000;
            } else {
                intVal &= 0x7FFFFFFF;
            }

            return ByteCodec.intToBytes(intVal);

        case 2:
        case 3:
        case 6:
        case 7:
        case 8:
            byte[] keys = ArrayShift.toBytes(ValueConverter.toNumber(value, encode, null));

            // A clear leading bit is set; otherwise every byte is inverted, which also reverses
            // the order among values that had the leading bit set.
            if ((keys[0] & 0x80) == 0) {
                keys[0] |= 0x80;
            } else {
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = (byte) (0xFF ^ keys[i]);
                }
            }

            return keys;
        case 91:
        case 92:
        case 93:
            long longVal = Clock.toMillis((Date) ValueConverter.toDate(value, encode));

            // A zero time skips day conversion and only gets its top bit set below.
            if (longVal != 0) {
                if (dataType == 93) {
                    // Add the time of day, from its seconds, to the day number.
                    long seconds = longVal % 86400000 / 1000;

                    // Scales the seconds of the day while keeping one extra decimal digit, then
                    // rounds up only when that digit is above 7; 86399 seconds gives 116480, so rs
                    // becomes 11648.
                    long rs = seconds * 116480 / 86399;
                    long leftover = rs % 10;

                    if (leftover > 7)
                        rs = rs / 10 + 1;
                    else
                        rs = rs / 10;

                    longVal = ((longVal / 86400000) << 31) + (4702495534168932352L + rs + (seconds * 24855));
                } else {
                    longVal = ((longVal / 86400000) << 31) + 4702495534168932352L;
                }
            }

            if (longVal >= 0) {
                longVal |= 0x8000000000000000L;
            } else {
                // Negative results are fully complemented, unlike the integer case, which only
                // clears the sign bit.
                longVal = ~longVal;
            }

            return ByteCodec.longToBytes(longVal);
        case 1112:
            if (value instanceof LongWrapper) {
                longVal = ((LongWrapper) value).getValue();
            } else {
                // Values that are not a LongWrapper are scaled by 10000 and truncated, so 1.5
                // becomes 15000.
                longVal = (long) (ValueConverter.toNumber(value, encode, null) * 10000.0);
            }

            if (longVal >= 0) {
                longVal |= 0x8000000000000000L;
            } else {
                longVal &= 0x7FFFFFFFFFFFFFFFL;
            }

            return ByteCodec.longToBytes(longVal);
        }
    }
}
