/*
 * Reads and writes values in a table's companion memo file, which is split into fixed-size blocks
 * addressed by block number. The constructor opens the file through FileManager, detects its
 * layout from signatures and the header, and derives blockSize, blockCount and fileBytes, which
 * all later reads and writes share. readValue turns a block number into a value: a typed block
 * header yields a number, boolean, byte array, lazy blob or a parsed container, and other layouts
 * yield raw bytes. storeValue locks the file, serializes the value, reserves blocks at the end
 * through allocateBlocks, and returns the block number for the record. buildHeader,
 * createTempTable and flushBlockCount produce or reset the header of a new or rebuilt memo file.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.LazyBlob;
import com.dorlafen.storage.ByteRange;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.text.DateCodec;
import com.dorlafen.types.BcdValue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class DbfMemo
{

    /**
     * DBF version byte given to the constructor, forced to 0x8c when required is true; it chooses
     * the layout for memo types that the explicit type switches do not handle.
     */
    private int     dbfVersion;

    /**
     * Open paged file; close sets it to null.
     */
    protected PagedStorage memoFile = null;

    /**
     * Descriptor of the memo file; its memo type code is set by openMemoTable, may be upgraded by
     * the constructor, and drives the layout switches.
     */
    protected DataSource   table    = null;

    /**
     * Size in bytes of the header area at the start of the file; buildHeader copies this many
     * bytes and flushBlockCount truncates the file to it.
     */
    protected int fileBytes;

    /**
     * Next free block number as kept in the header word at offset 0; allocateBlocks moves it past
     * each new value.
     */
    protected int blockCount;

    /**
     * Bytes per block; block n starts at byte n * blockSize.
     */
    protected int blockSize;

    private static final int   TYPE_NULL            = 0;

    private static final int   TYPE_CHAR            = 1;

    private static final int   TYPE_STRING          = 2;

    /**
     * Block-type codes; readValue switches on several of these by name, and appendValue writes the
     * same numbers as literals, for example 1007 and 1008 for true and false.
     */
    private static final int   TYPE_EMPTY           = 0;

    private static final int   TYPE_MEMO_TEXT       = 2;

    private static final int   TYPE_LONG_INT        = 8;

    private static final int   TYPE_INT64           = 32;

    private static final int   TYPE_BOOLEAN         = 128;

    private static final int   TYPE_BINARY          = 1024;

    private static final int   TYPE_ARRAY           = 32768;

    private static final int   TYPE_OBJECT_BLOB     = 1002;

    private static final int   TYPE_LIST_ITEM       = 1003;

    private static final int   TYPE_CURRENCY        = 1004;

    private static final int   TYPE_DOUBLE_WIDE     = 1005;

    private static final int   TYPE_NULL_MARK       = 1006;

    private static final int   TYPE_TRUE_MARK       = 1007;

    private static final int   TYPE_FALSE_MARK      = 1008;

    private static final int   TYPE_DATE_VALUE      = 1009;

    private static final int   TYPE_BYTE_REF        = 1010;

    private static final int   TYPE_BYTE_REF2       = 1011;

    private static final int   TYPE_SHORT_VALUE     = 1012;

    private static final int   TYPE_SHORT_SIGNED    = 1013;

    private static final int   TYPE_INT_VALUE       = 1014;

    private static final int   TYPE_DECIMAL_VALUE   = 1015;

    private static final int   TYPE_DOUBLE_VALUE    = 1016;

    private static final int   TYPE_LONG_VALUE      = 1017;

    private static final int   TYPE_EXTENDED        = 1018;

    /**
     * Tag bytes that lead each element inside a serialized container; parseValue and writeValue
     * use the same numbers as literals, for example 25 for TRUE and 7 for a length-prefixed
     * string.
     */
    private static final byte  TAG_NULL             = 0;

    private static final byte  TAG_CHAR             = 1;

    private static final byte  TAG_CHAR_CODE        = 2;

    private static final byte  TAG_SHORT            = 3;

    private static final byte  TAG_INT16            = 4;

    private static final byte  TAG_INT32            = 5;

    private static final byte  TAG_BYTES            = 7;

    private static final byte  TAG_DOUBLE           = 9;

    private static final byte  TAG_DATE             = 10;

    private static final byte  TAG_BOOL             = 11;

    private static final byte  TAG_ARRAY            = 12;

    private static final byte  TAG_DATE_ALT         = 14;

    private static final byte  TAG_DECIMAL          = 15;

    private static final byte  TAG_CHAR_WIDE        = 17;

    private static final byte  TAG_CHAR_WIDE2       = 18;

    private static final byte  TAG_SHORT_WIDE       = 19;

    private static final byte  TAG_INT_SMALL        = 20;

    private static final byte  TAG_INT_WIDE         = 21;

    private static final byte  TAG_NULL_ALT         = 24;

    private static final byte  TAG_TRUE             = 25;

    private static final byte  TAG_FALSE            = 26;

    private static final byte  TAG_DECIMAL_ALT      = 27;

    private static final byte  TAG_BYTE_VALUE       = 28;

    private static final byte  TAG_BYTE_VALUE2      = 29;

    private static final byte  TAG_SHORT_VALUE      = 30;

    private static final byte  TAG_INT_VALUE        = 31;

    private static final byte  TAG_LONG_VALUE       = 32;

    private static final byte  TAG_LONG_VALUE2      = 33;

    /**
     * Releases the file if the object is collected without an explicit close; a second close does
     * nothing because close sets memoFile to null.
     */
    @Override
    protected void finalize() throws SQLException
    {
        close();
    }

    /**
     * Synchronized like storeValue and truncate, so the handle cannot be closed while one of them
     * is running on this object.
     */
    protected synchronized void close() throws SQLException
    {
        SQLException exception = null;

        if (memoFile != null) {
            memoFile.close();
            memoFile = null;
            // The descriptor reference is dropped together with the handle.
            table = null;
        }
        if (exception != null)
            throw exception;
    }

    /**
     * Memo type 2 locks at offset 0xeffffffe, well beyond any data; other types lock from offset
     * 0. lockFile pairs this with getLockLength.
     */
    protected long getLockOffset()
    {
        switch (table.getMemoType()) {
        case 2:
            return 0xeffffffeL;
        default:
            return 0L;
        }
    }

    /**
     * Two bytes for memo type 2 and one byte otherwise, matching the offsets chosen by
     * getLockOffset.
     */
    protected int getLockLength()
    {
        switch (table.getMemoType()) {
        case 2:
            return 2;
        default:
            return 1;
        }
    }

    /**
     * Any SQLException from openRegion, whatever its cause, is replaced by one saying another
     * process holds the lock, with code 721152; the timeout and deleteOnClose flag are passed
     * through.
     */
    protected Lease lockFile(boolean deleteOnClose, int timeout)
            throws SQLException
    {
        try {
            return memoFile.openRegion(null, getLockOffset(), getLockLength(),
                    deleteOnClose, timeout);
        } catch (SQLException e) {
            throw SQLState.SQLException(new StringBuffer("Memo file ")
                    .append(memoFile).append(
                            " has been locked by another process").toString(),
                    721152);
        }
    }

    /**
     * Chooses the companion file by extension from the memo type; header flags equal to 2 force
     * type 3. Example: memoType 0 maps to extension fpt; if that file exists the type becomes 1,
     * if only a dbt file exists it is returned with type 2, and if neither exists the type becomes
     * 0.
     */
    protected static final DataSource openMemoTable(DBFTable table,
            int memoType) throws SQLException
    {
        if (table.getHeaderFlags() == 2)
            memoType = 3;

        String tableNameType;

        switch (memoType) {
        case 2:
            tableNameType = "dbt";
            break;
        case 3:
            tableNameType = "dct";
            break;
        case 4:
            tableNameType = "smt";
            break;
        default:
            tableNameType = "fpt";
        }
        DataSource m = table.getBaseFile().withExtension(tableNameType);

        if (m.exists()) {
            if (memoType == 0)
                memoType = 1;
        } else if (memoType != 2) {
            // fall back to a dBase memo file when the expected one is missing
            DataSource dbt = table.getBaseFile().withExtension("dbt");
            if (dbt.exists()) {
                memoType = 2;
                m = dbt;
            } else
                memoType = 0;
        }

        // The chosen type is stored on the descriptor, from which the constructor and the layout
        // switches read it back through getMemoType.
        m.setMemoType(memoType);
        return m;
    }

    /**
     * Signature detection only runs for type 1 files of at least 512 bytes: a match at offset 8
     * upgrades to type 6, otherwise files of at least 1024 bytes are checked at offset 512 and may
     * become type 7 or 5. The first 22 header bytes then give blockCount, blockSize and the header
     * size.
     */
    protected DbfMemo(int version, boolean required, DataSource table,
            int accessMode, int strategy, OpenOptions mySyncOptions)
            throws SQLException
    {
        dbfVersion = version;
        if (required)
            dbfVersion = 0x8c;

        this.table = table;
        memoFile = FileManager.open(table, accessMode, strategy,
                mySyncOptions);

        // 22 bytes cover the furthest header field read below, the 2-byte block size at offset 20.
        byte[] buffer = new byte[22];

        if ((table.getMemoType() == 1)
                && (memoFile.fileLength() >= 512L)) {

            memoFile.readBlock(8L, buffer, 0, 7);
            // "SIxMemo" signature
            if ((buffer[0] == 83) && (buffer[1] == 73)
                    && (buffer[2] == 120) && (buffer[3] == 77)
                    && (buffer[4] == 101) && (buffer[5] == 109)
                    && (buffer[6] == 111)) {
                table.setMemoType(6);
            } else if (memoFile.fileLength() >= 1024L) {
                memoFile.readBlock(512L, buffer, 0, 10);
                // "FlexFile" signature
                if ((buffer[0] == 70) && (buffer[1] == 108)
                        && (buffer[2] == 101) && (buffer[3] == 120)
                        && (buffer[4] == 70) && (buffer[5] == 105)
                        && (buffer[6] == 108) && (buffer[7] == 101)) {
                    // A matching signature whose byte 8 is anything but 0x33 is rejected with code
                    // 786689 instead of being opened.
                    if (buffer[8] != 0x33)
                        throw SQLState.SQLException(new StringBuffer(
                                "DBF driver doesn't support FlexFile").append(
                                buffer[8]).append(
                                ". Please email support@vendor.example a dbf sample file with your memo file.")
                                .toString(), 786689);
                    // Byte 9 equal to 2 selects type 7; any other value selects type 5.
                    if (buffer[9] == 2)
                        table.setMemoType(7);
                    else
                        table.setMemoType(5);
                }
            }
        }

        // Re-reads from offset 0, replacing the signature bytes in buffer with the real header.
        memoFile.readBlock(0L, buffer, 0, 22);
        // Types 1, 3, 5, 6 and 7 keep the block counter big-endian and types 2 and 4
        // little-endian; for other types blockCount stays 0 here.
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
            blockCount = ByteCodec.readIntBE(buffer, 0, 4);
            break;
        case 2:
        case 4:
            blockCount = ByteCodec.readInt(buffer, 0, 4);
            break;
        }
        // Each type fixes the header size and the position and byte order of the block size field.
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 6:
            fileBytes = 512;
            blockSize = ByteCodec.readIntBE(buffer, 6, 2);
            break;
        case 4:
            fileBytes = 512;
            blockSize = ByteCodec.readInt(buffer, 4, 4);
            break;
        case 5:
            fileBytes = 1024;
            blockSize = ByteCodec.readIntBE(buffer, 4, 4);
            break;
        case 7:
            fileBytes = 1024;
            blockSize = ByteCodec.readIntBE(buffer, 4, 4);
            // A zero block size at offset 4 falls back to a little-endian 2-byte value at offset
            // 540.
            if (blockSize == 0) {
                memoFile.readBlock(540L, buffer, 0, 2);
                blockSize = ByteCodec.readInt(buffer, 0, 2);
            }
            break;
        // Types without their own case, including 0 and 2, take their geometry from dbfVersion
        // instead.
        default:
            switch (dbfVersion) {
            // Version 131 uses fixed 512-byte blocks with a one-block header.
            case 131:
                blockSize = 512;
                fileBytes = blockSize;
                break;
            case 139:
            case 140:
            case 203:
                // Example: a stored 1024 gives blockSize 1024 and fileBytes 1024; 64 gives
                // blockSize 64 and fileBytes 512; 0 gives 512 for both.
                blockSize = ByteCodec.readInt(buffer, 20, 2);
                if (blockSize == 0)
                    blockSize = 512;
                if (blockSize > 512)
                    fileBytes = blockSize;
                else
                    fileBytes = 512;
                break;
            default:
                // Other versions read a big-endian 4-byte block size at offset 4, with the same
                // zero default and header sizing.
                blockSize = ByteCodec.readIntBE(buffer, 4, 4);
                if (blockSize == 0)
                    blockSize = 512;
                if (blockSize > 512)
                    fileBytes = blockSize;
                else
                    fileBytes = 512;
            }
            break;
        }
    }

    /**
     * Only passes strategy to setAccessMode on the open file; no bytes are removed here.
     */
    protected synchronized void truncate(int strategy) throws SQLException
    {
        memoFile.setAccessMode(strategy);
    }

    /**
     * With memo null it builds a zeroed header sized by version; otherwise it copies memo's
     * current header of fileBytes bytes and takes memo's block size, ignoring the blockSize
     * argument. It then writes the block counter and the version-specific fields.
     */
    protected static final byte[] buildHeader(DbfMemo memo, String tableName,
            short dbfVersion, int blockSize, String charset)
            throws SQLException
    {
        byte[] buf = null;
        int bufferSize = 0;

        if (memo == null) {
            switch (dbfVersion) {
            case 48:
            case 49:
            case 50:
            case 245:
                bufferSize = 512;
                break;
            case 131:
                blockSize = 512;
                bufferSize = blockSize;
                break;
            case 139:
            case 140:
            case 203:
                // Example: a requested block size of 1000 is not a multiple of 512 and becomes
                // 512; 1024 is kept and the header buffer is 1024 bytes.
                if ((blockSize == 0) || (blockSize % 512 != 0))
                    blockSize = 512;
                bufferSize = blockSize;
                break;
            // Version 229 keeps a 512-byte header but defaults to 128-byte blocks.
            case 229:
                bufferSize = 512;
                if (blockSize == 0)
                    blockSize = 128;
                break;
            default:
                bufferSize = 512;
                if ((blockSize == 0) || (blockSize % 512 != 0))
                    blockSize = 512;
            }
            buf = new byte[bufferSize];
        } else {
            buf = new byte[memo.fileBytes];
            memo.memoFile.readAt(0L, buf);
            blockSize = memo.blockSize;
        }
        switch (dbfVersion) {
        case 48:
        case 49:
        case 50:
        case 245: {
            // The counter is the number of blocks the 512-byte header covers, rounded up: block
            // size 64 gives 8, and 100 gives 5 with remainder 12, so 6; the block size follows
            // big-endian at offset 4.
            int blocks = 512 / blockSize;
            if (512 % blockSize != 0)
                blocks++;
            ByteCodec.writeIntBE(blocks, buf, 0, 4);
            ByteCodec.writeIntBE(blockSize, buf, 4, 4);
            break;
        }
        case 229:
            // Version 229 starts its counter at 1, little-endian.
            ByteCodec.writeInt(1, buf, 0, 4);
            break;
        default:
            // Other versions divide header length by block size: 512 bytes with 512-byte blocks
            // gives 1, and a 512-byte copy with 64-byte blocks gives 8.
            ByteCodec.writeInt(buf.length / blockSize, buf, 0, 4);
        }

        switch (dbfVersion) {
        case 139:
        case 140:
            // The encoded table name goes into the header starting at offset 8.
            ArrayUtils.copyInto(StringCodec.encode(tableName, charset), buf, 8, 8);

            // Offset 17 gets the value 512 in two bytes, byte 19 is set to 1, and offset 20 gets
            // the block size, the same field the constructor reads for versions 139, 140 and 203.
            ByteCodec.writeInt(512, buf, 17, 2);

            buf[19] = 1;

            ByteCodec.writeInt(blockSize, buf, 20, 2);
            break;
        case 229:
            // "SIxMemo" signature
            buf[8] = 83;
            buf[9] = 73;
            buf[10] = 120;
            buf[11] = 77;
            buf[12] = 101;
            buf[13] = 109;
            buf[14] = 111;
        }

        return buf;
    }

    /**
     * The multiplication is done in long so large block numbers cannot overflow int: block
     * 5,000,000 times 512 is 2,560,000,000.
     */
    private long blockOffset(int block)
    {
        return (long) block * blockSize;
    }

    /**
     * Starts each top-level read with an empty set of visited blocks, used to stop reference
     * chains.
     */
    protected Object readValue(DbfValue column, int block, int columnType,
            String charset) throws SQLException
    {
        return readValue(column, block, columnType, charset,
                new HashSet<Integer>());
    }

    /**
     * Block numbers below 1, negative offsets and any block already seen on this chain return
     * null, so a cycle of references ends instead of recursing without end.
     */
    private Object readValue(DbfValue column, int block, int columnType,
            String charset, Set<Integer> visited) throws SQLException
    {
        long offset = blockOffset(block);
        if ((block < 1) || (offset < 0L)
                || (!visited.add(Integer.valueOf(block)))) {
            return null;
        }
        // These types start each value with an 8-byte header: a block type followed by a
        // big-endian length at offset 4.
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7: {
            // Type 6 reads a 2-byte block type; the others read 4 bytes.
            byte[] headbuf = new byte[8];
            memoFile.readBlock(offset, headbuf, 0, 8);
            int blockType = 0;
            switch (table.getMemoType()) {
            case 6:
                blockType = ByteCodec.readIntBE(headbuf, 0, 2);
                break;
            default:
                blockType = ByteCodec.readIntBE(headbuf, 0, 4);
            }

            int len = ByteCodec.readIntBE(headbuf, 4, 4);
            // A length of zero or less gives null, and a length over 64 KiB must fit inside the
            // file; shorter lengths are read without that size check.
            if ((len <= 0)
                    || ((len > 65536) && (memoFile.fileLength() < offset + 8 + len))) {
                return null;
            }
            switch (blockType) {
            // In type 6, block type 2 holds a little-endian int at offset 6; in other types it
            // falls through to the byte payload below.
            case 2:
                if (table.getMemoType() == 6) {
                    memoFile.readBlock(offset + 6, headbuf, 0, 4);
                    len = ByteCodec.readInt(headbuf, 0, 4);
                    return ValueConverter.toInteger(len);
                }
                break;
            // Block type 0 means null in type 6 and plain data in the others.
            case 0:
                if (table.getMemoType() == 6) {
                    return null;
                }
                break;
            case 1:
                break;
            // The payload length is taken from the little-endian 2 bytes at offset 2 instead of
            // offset 4.
            case TYPE_BINARY:
                len = ByteCodec.readInt(headbuf, 2, 2);
                break;
            // The 8 bytes after the header are read as the raw bits of a double.
            case 8: {
                len = ByteCodec.readInt(headbuf, 2, 2);
                len = ByteCodec.readInt(headbuf, 4, 2);
                memoFile.readBlock(offset + 8, headbuf, 0, 8);
                long value = ByteCodec.readLong(headbuf, 0, 8);

                return ValueConverter.bitsToDouble(value);
            }
            // 4 bytes at offset 6 are passed to BcdValue.decode.
            case TYPE_INT64: {
                memoFile.readBlock(offset + 6, headbuf, 0, 4);
                long value = ByteCodec.readLong(headbuf, 0, 4);
                return BcdValue.decode(value);
            }
            // Bytes 6 and 7 hold the flag; any nonzero value gives TRUE.
            case TYPE_BOOLEAN:
                len = ByteCodec.readInt(headbuf, 6, 2);
                return len != 0 ? Boolean.TRUE : Boolean.FALSE;
            // A serialized container: forceString makes parseValue read the whole payload as a
            // tag-12 element from position 0, without a leading tag byte.
            case TYPE_OBJECT_BLOB: {
                byte[] buffer = new byte[len];
                memoFile.readAt(offset + 8, buffer);
                return parseValue(buffer, new int[1], true, charset);
            }
            case TYPE_DECIMAL_VALUE: {
                memoFile.readBlock(offset + 8, headbuf, 0, 4);
                long value = ByteCodec.readLong(headbuf, 0, 4);
                return ValueConverter.toDecimal(value);
            }
            case TYPE_DATE_VALUE: {
                memoFile.readBlock(offset + 8, headbuf, 0, 4);
                long value = ByteCodec.readLong(headbuf, 0, 4);
                return BcdValue.decode(value);
            }
            case TYPE_DOUBLE_VALUE:
            case TYPE_LONG_VALUE: {
                memoFile.readBlock(offset + 8, headbuf, 0, 8);
                long value = ByteCodec.readLong(headbuf, 0, 8);
                return ValueConverter.bitsToDouble(value);
            }
            case TYPE_INT_VALUE: {
                memoFile.readBlock(offset + 8, headbuf, 0, 4);
                len = ByteCodec.readInt(headbuf, 0, 4);

                return ValueConverter.toInteger(len);
            }
            case TYPE_SHORT_VALUE: {
                memoFile.readBlock(offset + 8, headbuf, 0, 2);
                len = ByteCodec.readInt(headbuf, 0, 2);
                return new Short((short) len);
            }
            case TYPE_SHORT_SIGNED: {
                memoFile.readBlock(offset + 8, headbuf, 0, 2);
                len = ByteCodec.readInt(headbuf, 0, 2);
                return ValueConverter.toInteger(len);
            }
            // When the length is 1, the 4 bytes after the header hold another block number, read
            // with the same visited set; a chain 10 to 42 to 10 yields null on the second visit of
            // 10.
            case TYPE_BYTE_REF:
            case TYPE_BYTE_REF2: {
                // a reference to another memo block
                if (len == 1) {
                    memoFile.readBlock(offset + 8, headbuf, 0, 4);
                    len = ByteCodec.readInt(headbuf, 0, 4);
                    return readValue(column, len, columnType, charset,
                            visited);
                }
                break;
            }
            case TYPE_TRUE_MARK:
                return Boolean.TRUE;
            case TYPE_FALSE_MARK:
                return Boolean.FALSE;
            case TYPE_NULL_MARK:
                return null;
            case TYPE_ARRAY:
                len = ByteCodec.readInt(headbuf, 2, 2);
                Object array[] = new Object[len];
                if (1 <= len) {
                    throw SQLState.SQLException(
                            "An unknown SIxMemo array type in memory file",
                            40960);
                }
                return array;
            default:
                return null;
            }
            // Reached by block types 0, 1, 2 (outside type 6), 1024 and references whose length is
            // not 1; the payload after the header is returned as bytes.
            byte[] buffer;

            // Payloads over 256 bytes are returned as a LazyBlob over the file range unless the
            // column's blob mode is -1; smaller ones are copied into memory.
            if ((len > 256)
                    && (column.getBlobMode() != -1)) {
                ByteRange range = new ByteRange();
                range.set(offset + 8, len);
                return new LazyBlob(memoFile, range);
            }

            buffer = new byte[len];
            memoFile.readAt(offset + 8, buffer);
            return buffer;
        }
        // Type 4 blocks have no header; columnType is used as the number of bytes to read from the
        // block start.
        case 4: {
            byte[] buffer = new byte[columnType];
            memoFile.readAt(offset, buffer);
            return buffer;
        }
        }
        // The remaining memo types are laid out according to dbfVersion.
        int len;
        switch (dbfVersion) {
        case 123:
        case 139:
        case 140:
        case 203: {
            byte[] headbuf = new byte[8];
            memoFile.readBlock(offset, headbuf, 0, 8);
            len = ByteCodec.readInt(headbuf, 0, 4);
            // The first 4 bytes must hold the marker that appendValue writes for these versions;
            // any other value gives null.
            if (len != 589823) {
                return null;
            }
            // The stored length includes the 8-byte header, so 8 or less means no data; a stored
            // 20 yields 12 data bytes.
            len = ByteCodec.readInt(headbuf, 4, 4);
            if ((len <= 8)
                    || ((len > 65536) && (memoFile.fileLength() < offset + len))) {
                return null;
            }
            len -= 8;
            byte[] buffer = new byte[len];
            memoFile.readBlock(offset + 8, buffer, 0, len);
            return buffer;
        }
        // Reads block-sized chunks until a pair of EOF bytes is found. Example: A, B, EOF, EOF
        // stops at index 3, and dataLength becomes 3 - 1 = 2.
        case 131: {
            // the memo text ends with two consecutive EOF (0x1A) marks
            byte[] buffer = new byte[blockSize];

            int dataLength = 0;

            // Starts as a non-EOF byte so an EOF at the very first position cannot pair with
            // anything before it.
            byte lastChar = 90;

            boolean foundEnd = false;

            int firstEof = -1;

            int eofCount = 0;
            int count;
            // readAt returns a negative count at end of file, which ends the loop.
            while ((count = memoFile.readAt(offset + dataLength, buffer)) >= 0) {
                int j = 0;
                for (; j < count; j++) {
                    if (buffer[j] == 26) {
                        if (lastChar == 26) {
                            foundEnd = true;
                            break;
                        }
                        if (firstEof < 0) {
                            firstEof = dataLength + j;
                        }
                        eofCount++;
                    }
                    lastChar = buffer[j];
                }

                if (foundEnd) {
                    dataLength += j - 1;
                    break;
                }
                dataLength += j;
                // More than two unpaired EOF bytes stop the scan after this chunk.
                if (eofCount > 2)
                    break;
            }
            // Without a pair, a lone EOF at the end of the scan is dropped; otherwise the memo
            // ends at the first EOF seen.
            if (!foundEnd)
                if (lastChar == 26)
                    dataLength--;
                else if (firstEof >= 0)
                    dataLength = firstEof;
            if (dataLength <= 0)
                return null;
            // Data that ended inside the first chunk is trimmed from that chunk; longer or
            // unterminated data is read again in full from the block start.
            if ((dataLength > blockSize) || (!foundEnd)) {
                buffer = new byte[dataLength];
                memoFile.readAt(offset, buffer);
            } else {
                return ArrayUtils.subArray(buffer, 0, dataLength);
            }

            return buffer;
        }
        // Other versions keep a little-endian payload length at offset 4 that excludes the 8-byte
        // header.
        default: {
            byte[] headbuf = new byte[8];
            memoFile.readBlock(offset, headbuf, 0, 8);
            len = ByteCodec.readInt(headbuf, 4, 4);
            if ((len <= 0)
                    || ((len > 65536) && (memoFile.fileLength() < offset + 8 + len))) {
                return null;
            }
            byte[] buffer = new byte[len];
            memoFile.readBlock(offset + 8, buffer, 0, len);
            return buffer;
        }
        }
    }

    /**
     * Reads one tagged element at valuePos[0] and moves that cursor past it; unknown tags or too
     * little data give null. Example: bytes 05 2A 00 00 00 give Integer 42 and leave the cursor at
     * 5. forceString reads a container body that has no tag byte.
     */
    private static Object parseValue(byte[] data, int[] valuePos,
            boolean forceString, String charset)
    {
        int pos = valuePos[0];
        int type;
        if (forceString)
            type = 12;
        else if (data.length <= pos) {
            return null;
        } else
            type = data[(pos++)] & 0xFF;
        valuePos[0] = pos;
        switch (type) {
        case 0:
            return null;
        case 1:
        case 2:
            // The cursor is advanced before the bounds check, so a truncated element still moves
            // it to or past the end, which stops an enclosing container loop.
            valuePos[0] = (pos + 1);
            if (pos < data.length) {
                char c = (char) data[pos];
                return new StringBuffer().append(c).append("").toString();
            }
            return null;
        case 3:
            valuePos[0] = (pos + 2);
            if (pos + 2 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 2);
                return new Short((short) num);
            }
            return null;
        case 4:
            valuePos[0] = (pos + 2);
            if (pos + 2 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 2);
                return new Integer(num);
            }
            return null;
        case 5:
            valuePos[0] = (pos + 4);
            if (pos + 4 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 4);
                return new Integer(num);
            }
            return null;
        case 7:
            valuePos[0] = (pos + 2);
            if (pos + 2 <= data.length) {
                int len = ByteCodec.readInt(data, pos, 2);
                pos += 2;
                valuePos[0] = (pos + len);
                if (pos + len <= data.length)
                    return StringCodec.decode(data, pos, len, charset);
                else
                    return null;
            }
            return null;
        case 9:
            valuePos[0] = (pos + 8);
            if (pos + 8 <= data.length) {
                Object num = ValueConverter.bitsToDouble(ByteCodec
                        .readLong(data, pos, 8));
                return num;
            }
            return null;
        case 10:
        case 14:
            valuePos[0] = (pos + 4);
            if (pos + 4 <= data.length) {
                long bcd = ByteCodec.readLong(data, pos, 4);
                return BcdValue.decode(bcd);
            }
            return null;
        case 11:
            valuePos[0] = (pos + 1);
            if (pos < data.length)
                return data[pos] != 0 ? Boolean.TRUE : Boolean.FALSE;
            return null;
        // Example: 0C 02 00 19 05 07 00 00 00 gives an array of TRUE and Integer 7, and the cursor
        // ends at 9.
        case 12:
            valuePos[0] = (pos + 2);
            if (pos + 2 <= data.length) {
                int len = ByteCodec.readInt(data, pos, 2);
                pos += 2;
                Object container[] = new Object[len];
                for (int x = 0; x < len; x++) {
                    container[x] = parseValue(data, valuePos, false, charset);
                    // Stopping once the cursor reaches the end leaves any remaining slots null.
                    if (valuePos[0] >= data.length)
                        break;
                }
                return container;
            }
            return null;
        // The element spans 10 bytes; the value returned is the double stored at pos + 2.
        case 15:
            valuePos[0] = (pos + 10);
            if (pos + 10 <= data.length) {
                int scale = data[pos];
                int precision = data[(pos + 1)];
                if (precision != 0) {
                    scale -= precision + 1;
                }
                Object num = ValueConverter.bitsToDouble(ByteCodec
                        .readLong(data, pos + 2, 8));
                return num;
            }
            return null;
        // A 2-byte big-endian character code becomes a one-character string.
        case 17:
        case 18:
            valuePos[0] = (pos + 2);
            if (pos + 2 <= data.length) {
                int num = ByteCodec.readIntBE(data, pos, 2);
                return new StringBuffer().append((char) num).append("")
                        .toString();
            }
            return null;
        // Tags 19 and 20 span 3 bytes, of which the first 2 hold the value.
        case 19:
            valuePos[0] = (pos + 3);
            if (pos + 3 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 2);
                return new Short((short) num);
            }
            return null;
        case 20:
            valuePos[0] = (pos + 3);
            if (pos + 3 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 2);
                return new Integer(num);
            }
            return null;
        case 21:
            valuePos[0] = (pos + 5);
            if (pos + 5 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 4);
                return new Integer(num);
            }
            return null;
        // Tags 24 to 26 carry no payload; only the tag byte is consumed.
        case 24:
            return null;
        case 25:
            return Boolean.TRUE;
        case 26:
            return Boolean.FALSE;
        case 27:
            valuePos[0] = (pos + 10);
            if (pos + 10 <= data.length) {
                int scale = data[pos];
                int precision = data[(pos + 1)];
                if (precision != 0) {
                    scale -= precision + 1;
                }
                Object num = ValueConverter.bitsToDouble(ByteCodec
                        .readLong(data, pos + 2, 8));
                return num;
            }
            return null;
        // These tags span 3 bytes; the value comes from the first byte alone.
        case 28:
        case 29:
            valuePos[0] = (pos + 3);
            if (pos + 3 <= data.length) {
                int scale = data[(pos + 1)];
                int precision = data[(pos + 2)];
                if (precision != 0) {
                    scale -= precision + 1;
                    Object num = ValueConverter.bitsToDouble(ByteCodec
                            .readLong(
                            data, pos, 1));
                    return num;
                }
                Object num = ValueConverter.bitsToDouble(ByteCodec.readLong(data,
                        pos, 1));
                return num;
            }
            return null;
        // Tags 30 and 31 span 4 bytes and take their value from the first 2.
        case 30:
            valuePos[0] = (pos + 4);
            if (pos + 3 <= data.length) {
                int scale = data[(pos + 2)];
                int precision = data[(pos + 3)];
                if (precision != 0) {
                    scale -= precision + 1;
                    int num = ByteCodec.readInt(data, pos, 2);
                    return new Short((short) num);
                }
                int num = ByteCodec.readInt(data, pos, 2);
                return new Short((short) num);
            }
            return null;
        case 31:
            valuePos[0] = (pos + 4);
            if (pos + 3 <= data.length) {
                int scale = data[(pos + 2)];
                int precision = data[(pos + 3)];
                if (precision != 0) {
                    scale -= precision + 1;
                    int num = ByteCodec.readInt(data, pos, 2);
                    return new Integer(num);
                }
                int num = ByteCodec.readInt(data, pos, 2);
                return new Integer(num);
            }
            return null;
        // Tags 32 and 33 span 6 bytes with a 4-byte value, returned as Integer and Long
        // respectively.
        case 32:
            valuePos[0] = (pos + 6);
            if (pos + 6 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 4);
                int scale = data[(pos + 4)];
                int precision = data[(pos + 5)];
                if (precision != 0) {
                    scale -= precision + 1;
                    return new Integer(num);
                }
                return new Integer(num);
            }
            return null;
        case 33:
            valuePos[0] = (pos + 6);
            if (pos + 6 <= data.length) {
                int num = ByteCodec.readInt(data, pos, 4);
                int scale = data[(pos + 4)];
                int precision = data[(pos + 5)];
                if (precision != 0) {
                    scale -= precision + 1;
                    return new Long(num);
                }
                return new Long(num);
            }
            return null;
        default:
            return null;
        }
    }

    /**
     * Writes the tag layout that parseValue reads: null 0, Boolean 25 or 26, Date 14 with a 4-byte
     * Julian day, Short 3, Integer 5, other numbers 9, arrays 12 with a count, and anything else 7
     * with length-prefixed field bytes. isHeader omits the array tag, so TRUE and 7 as a header
     * give 02 00 19 05 07 00 00 00.
     */
    private static void writeValue(SerialBuffer out, DbfValue column,
            Object v, boolean isHeader, String charset) throws SQLException
    {
        if (v == null) {
            out.appendByte((byte) 0);
        } else if ((v instanceof Boolean)) {
            out
                    .appendByte(((Boolean) v).booleanValue() ? (byte) 25
                            : (byte) 26);
        } else if ((v instanceof Date)) {
            out.appendByte((byte) 14);
            out.appendIntLE((int) DateCodec.toJulianDay((Date) v));
        } else if ((v instanceof Short)) {
            out.appendByte((byte) 3);
            int value = ((Number) v).shortValue();
            out.appendShortLE(value);
        } else if ((v instanceof Integer)) {
            out.appendByte((byte) 5);
            int value = ((Number) v).intValue();
            out.appendIntLE(value);
        } else if ((v instanceof Number)) {
            out.appendByte((byte) 9);
            long value = ValueConverter
                    .doubleToBits(((Number) v).doubleValue());
            out.appendLongLE(value);
        } else if ((v instanceof Object[])) {
            if (!isHeader)
                out.appendByte((byte) 12);
            // Elements are written recursively with isHeader false, so nested arrays keep their
            // tag.
            Object container[] = (Object[]) v;
            out.appendShortLE(container.length);
            for (int x = 0; x < container.length; x++)
                writeValue(out, column, container[x], false, charset);
        } else {
            out.appendByte((byte) 7);
            // A null conversion is written as a zero length.
            byte vals[] = DBFTable.toFieldBytes(column, v, charset);
            out.appendShortLE(vals == null ? 0 : vals.length);
            out.write(vals);
        }
    }

    /**
     * Holds the region lock from lockFile for the whole append and releases it in finally, also on
     * failure; strategy is passed as the lock timeout. The result is the first block of the value,
     * or 0 when nothing was stored.
     */
    protected synchronized int storeValue(DbfValue column, Object v,
            String charset, int strategy) throws SQLException
    {
        Lease lock = lockFile(false, strategy);
        try {
            return appendValue(column, v, charset);
        } finally {
            Lease.closeHandle(lock);
        }
    }

    /**
     * Returns 0 for a null value or when field conversion yields null; in both cases no block is
     * allocated.
     */
    private int appendValue(DbfValue column, Object v, String charset)
            throws SQLException
    {
        int insertBlock = 0;
        if (v == null)
            return insertBlock;
        int blockType;
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7: {
            SerialBuffer sb = new SerialBuffer();
            blockType = 0;
            // The column flags choose the default block type: 88, 74 and 77 give 1, 80 gives 0,
            // and any other value gives 2.
            switch (column.flags) {
            case 88:
            case 74:
            case 77:
                blockType = 1;
                break;
            case 80:
                blockType = 0;
                break;
            default:
                blockType = 2;
            }
            // processed marks a value that its block type alone fully encodes, so an empty payload
            // is still written.
            boolean processed = false;
            switch (table.getMemoType()) {
            case 5:
            case 7:
                // Types 5 and 7 store arrays, booleans, shorts, ints and doubles with dedicated
                // block types readValue decodes.
                if ((v instanceof Object[])) {
                    blockType = 1002;
                    writeValue(sb, column, v, true, charset);
                } else if ((v instanceof Boolean)) {
                    processed = true;
                    blockType = ((Boolean) v).booleanValue() ? 1007 : 1008;
                } else if ((v instanceof Date)) {
                    // stored through the field conversion below
                } else if ((v instanceof Short)) {
                    blockType = 1012;
                    sb.appendShortLE(((Number) v).shortValue());
                } else if ((v instanceof Integer)) {
                    blockType = 1014;
                    sb.appendIntLE(((Number) v).intValue());
                } else if ((v instanceof Double)) {
                    blockType = 1016;
                    sb.appendLongLE(ValueConverter
                            .doubleToBits(((Number) v)
                            .doubleValue()));
                }
                break;
            case 6:
                // Type 6 stores an Integer as block type 2; other integral numbers leave sb empty
                // and go through field conversion.
                if (((v instanceof Number)) && (!(v instanceof Double))
                        && (!(v instanceof Float))
                        && (!(v instanceof BigDecimal))) {
                    if ((v instanceof Integer)) {
                        blockType = 2;
                        sb.write(ByteCodec.intToBytes(((Number) v).intValue()));
                    } else if ((v instanceof Boolean)) {
                        blockType = 128;
                        byte[] bs = new byte[2];
                        if (((Boolean) v).booleanValue())
                            bs[0] = 1;
                        sb.write(bs);
                    }
                }
                break;
            default:
                processed = false;
            }
            // Field conversion is the fallback for anything not encoded above.
            if ((sb.size() == 0) && (!processed)) {
                byte buffer[] = DBFTable.toFieldBytes(column, v, charset);
                if (buffer == null)
                    return 0;
                sb.write(buffer);
            }
            // Example: a 100-byte payload with 64-byte blocks at start 10 needs 108 bytes with the
            // header, so blockCount becomes 12 and the value spans blocks 10 and 11.
            insertBlock = allocateBlocks(sb.size());
            long offset = blockOffset(insertBlock);
            switch (table.getMemoType()) {
            // Type 6 writes a 2-byte block type and a 4-byte length, then the payload at offset 6,
            // where readValue finds the type 6 int.
            case 6:
                memoFile.writeBytes(offset, ByteCodec
                        .shortToBytes((short) blockType));
                memoFile.writeIntAt(offset + 2, sb.size());
                memoFile.writeRange(offset + 6, sb.getBuffer(), 0, sb
                        .size());
                break;
            default:
                // The other typed layouts write the 4-byte type and length read back big-endian by
                // readValue, with the payload at offset 8.
                memoFile.writeIntAt(offset, blockType);
                memoFile.writeIntAt(offset + 4, sb.size());
                memoFile.writeRange(offset + 8, sb.getBuffer(), 0, sb
                        .size());
            }
            break;
        }
        // Type 4 writes the field bytes alone, with no header.
        case 4: {
            byte buffer[] = DBFTable.toFieldBytes(column, v, charset);
            if (buffer == null)
                return 0;
            insertBlock = allocateBlocks(buffer.length);
            long offset = blockOffset(insertBlock);
            memoFile.writeBytes(offset, buffer);
            break;
        }
        default:
            byte buffer[] = DBFTable.toFieldBytes(column, v, charset);
            if (buffer == null)
                return 0;
            insertBlock = allocateBlocks(buffer.length);
            long offset = blockOffset(insertBlock);
            switch (dbfVersion) {
            // Version 131 follows the data with one EOF byte; allocateBlocks makes sure the
            // previous memo's terminator is doubled.
            case 131:
                memoFile.writeBytesThenByte(offset, buffer, (byte) 26);
                break;
            case 139:
            case 140:
            case 203: {
                // The header holds the 4 marker bytes readValue checks, then the total length
                // including the header: 12 data bytes give 20.
                byte[] bs = { -1, -1, 8, 0, 0, 0, 0, 0 };
                ByteCodec.writeInt(buffer.length + 8, bs, 4, 4);
                memoFile.writePair(offset, bs, buffer);
                break;
            }
            default:
                throw SQLState
                        .SQLException(new StringBuffer(
                                "Now can't support Memo field type: ").append(
                                dbfVersion).toString(),
                                139264);
            }
        }

        return insertBlock;
    }

    /**
     * Resets the header counter to the blocks covered by the header alone and truncates the file
     * to fileBytes, dropping all memo data; it returns 1 on every path. Example: fileBytes 512
     * with 64-byte blocks gives 8, with 100-byte blocks 6.
     */
    protected int flushBlockCount() throws SQLException
    {
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            blockCount = fileBytes / blockSize;
            if (fileBytes % blockSize != 0)
                blockCount += 1;
            // Type 4 keeps the count little-endian, as the constructor reads it.
            if (table.getMemoType() == 4)
                memoFile.writeIntLittleEndianAt(0L, blockCount);
            else
                memoFile.writeIntAt(0L, blockCount);
            break;
        default:
            switch (dbfVersion) {
            case 131:
                blockCount = 1;
                memoFile.writeIntLittleEndianAt(0L, blockCount);
                memoFile.truncate(fileBytes);
                return 1;
            default:
                // Other types reset the counter to 1, little-endian, before truncating.
                blockCount = 1;
                memoFile.writeIntLittleEndianAt(0L, blockCount);
                memoFile.truncate(fileBytes);
                return 1;
            }
        }
        memoFile.truncate(fileBytes);
        return 1;
    }

    /**
     * Creates a temporary descriptor with prefix TMPM beside the table, copies the memo type, and
     * writes a header built from this memo's current header, so block size and layout carry over
     * to the new file.
     */
    protected DataSource createTempTable(int tableLocking, OpenOptions openOptions)
            throws SQLException
    {
        DataSource t = table.createTemp("TMPM", table.getLocation());
        t.setMemoType(table.getMemoType());
        FileManager.create(t, buildHeader(this, table.getName(),
                (short) dbfVersion, blockSize, openOptions.charset),
                tableLocking, openOptions);
        return t;
    }

    /**
     * Returns the first block for a new value and advances the header counter past it. Start is
     * the file length rounded up to whole blocks; when the counter is ahead of that by less than
     * 64 KiB worth of blocks, the counter is used. Example: length 1000 with 512-byte blocks gives
     * 2; a counter of 3 is 1 ahead, below 128, so start is 3.
     */
    private int allocateBlocks(int bytesToAllocate) throws SQLException
    {
        long memoFileLen = memoFile.fileLength();

        int start = (int) (memoFileLen / blockSize);
        if (memoFileLen % blockSize != 0L) {
            start++;
        }
        if ((start < blockCount) && (blockCount - start < 65536 / blockSize))
            start = blockCount;
        // Rejects a start block whose offset would pass the 2 GB limit, with code 786950.
        if (start > (2147483647L - memoFileLen) / blockSize) {
            throw SQLState.SQLException(new StringBuffer("Memo file ")
                    .append(memoFile).append(
                            " can't beyond a maximum file size of 2GB.")
                    .toString(), 786950);
        }
        // The counter is rewritten to start in the byte order the memo type uses.
        if (start != blockCount) {
            blockCount = start;
            switch (table.getMemoType()) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                memoFile.writeIntAt(0L, blockCount);
                break;
            case 2:
            case 4:
                memoFile.writeIntLittleEndianAt(0L, blockCount);
            }
        }
        switch (table.getMemoType()) {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
            // Typed layouts reserve the 8-byte header plus data, rounded up to whole blocks.
            blockCount = start + (bytesToAllocate + 8) / blockSize;
            if ((bytesToAllocate + 8) % blockSize != 0)
                blockCount += 1;
            memoFile.writeIntAt(0L, blockCount);
            break;
        case 4:
            // Type 4 adds only the data size, since its values have no header.
            blockCount += bytesToAllocate / blockSize;
            if (bytesToAllocate % blockSize != 0)
                blockCount += 1;
            memoFile.writeIntLittleEndianAt(0L, blockCount);
            break;
        default:
            switch (dbfVersion) {
            // Version 131 reserves one extra byte for the EOF: 511 bytes with 512-byte blocks need
            // 512 bytes, one block.
            case 131: {
                // Only runs once there are blocks beyond the header block.
                if (blockCount > 1) {
                    long blockOffset = blockOffset(start);
                    byte[] oldData = new byte[blockSize];

                    // readNumber can be less than blockSize near the end of the file, which limits
                    // the scan below.
                    int readNumber = memoFile.readAt(blockOffset - blockSize,
                            oldData);

                    // The previous memo must end in two EOF bytes. A lone EOF followed by
                    // something else gets a second EOF written directly after it. A lone EOF
                    // that ends the block gets its second EOF at the start of the new block, and
                    // the data moves one block further.
                    boolean oldEof = false;
                    // make sure the previous memo is closed by two EOF marks
                    for (int x = 0; x < readNumber; x++) {
                        if (oldData[x] == 26) {
                            if (x < blockSize - 1) {
                                if (oldData[(x + 1)] != 26)
                                    memoFile.writeByteAt(blockOffset - blockSize + x
                                            + 1, 26);

                                break;
                            }

                            blockCount += 1;

                            memoFile.writeByteAt(blockOffset, 26);
                            start++;

                            break;
                        }
                    }
                }
                blockCount += (bytesToAllocate + 1) / blockSize;
                if ((bytesToAllocate + 1) % blockSize != 0) {
                    blockCount += 1;
                }
                memoFile.writeIntLittleEndianAt(0L, blockCount);
                // The returned start may be one past the computed value when the second EOF took
                // the first new block.
                return start;
            }
            case 139:
            case 140:
            case 203:
                // Same header-plus-data sizing as the typed layouts, with a little-endian counter.
                blockCount = start + (bytesToAllocate + 8) / blockSize;
                if ((bytesToAllocate + 8) % blockSize != 0) {
                    blockCount += 1;
                }
                memoFile.writeIntLittleEndianAt(0L, blockCount);
                return start;
            default:
                throw SQLState
                        .SQLException(new StringBuffer(
                                "Now can't support Memo field type: ").append(
                                dbfVersion).toString(),
                                139264);
            }

        }

        return start;
    }
}
