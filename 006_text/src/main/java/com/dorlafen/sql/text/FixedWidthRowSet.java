/*
 * Stores a text table's rows as fixed-width records and moves them between that form and the row
 * text in the data file. Reading walks the columns in order: a fixed column takes exactly its
 * length, a variable column reads a one-byte length prefix or runs to its delimiter bytes, and
 * RowBuffer marks record each value's range. formatRow turns a parsed row into a record, with
 * variable values inline or in the lob store. writeRows reverses this with copyColumnOut and
 * writes the rebuilt text in place, padded, or at a new position.
 */
package com.dorlafen.sql.text;

import com.dorlafen.storage.FileNode;
import com.dorlafen.transfer.LocalFile;
import com.dorlafen.storage.Session;
import com.dorlafen.io.LobStore;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteSink;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.RowMarker;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;
import java.sql.Types;

class FixedWidthRowSet extends BaseRowSet {
    protected static final String VLI_ATTRIBUTE = "vli";

    /**
     * Padding allowed beyond a row's length; with 0, writeRows keeps a row in place only when its
     * new text has the old length or can be padded back to it.
     */
    protected int maxExtra() {
        return 0;
    }

    protected FixedWidthRowSet(AbstractLobStream reader, FileNode resource,
                               ColumnList columns, LobStore rowReader,
                               int maxEntryCount, int globalTimeout,
                               Session rowCache) throws SQLException {
        super(reader, columns, rowReader, rowCache);
        // A stale vli file beside a local table file is deleted before the rows are indexed.
        if (resource instanceof LocalFile) {
            FileNode vliFile = resource.withExtension("vli");
            if (vliFile instanceof LocalFile && vliFile.exists()
                    && vliFile.isFile())
                vliFile.delete();
        }
        finishInit();
    }


    /**
     * Reads one row starting at position into ctx.buffer, one column at a time, and returns its
     * value ranges; ctx.length ends as the number of bytes consumed.
     */
    protected RowBuffer readRows(long position, RowContext ctx)
            throws SQLException {
        ctx.buffer.reset();
        ctx.length = 0;
        RowBuffer currBuff = new RowBuffer(this.tableInfo);
        int len = 0;
        for (int colIndex = 0; colIndex < this.tableInfo.columns.length; colIndex++) {
            ctx.buffer.position();
            this.rowWriter.seek(position);
            len = readColumnValue(this.rowWriter, position, ctx.buffer,
                    currBuff.marks, this.tableInfo.columns, colIndex);
            position += len;
            ctx.length += len;
            // A column that yields nothing ends the row: at the first column that is end of data
            // with ctx.length 0, after it the row is partial and ctx.length becomes -1.
            if (len == 0) {
                if (colIndex != 0)
                    ctx.length = -1;
                break;
            }
        }
        return currBuff;
    }

    /**
     * Reads one column's bytes at position, appends them to dataBuff, marks their range and
     * returns how many file bytes it consumed, 0 at end of data.
     */
    private static int readColumnValue(AbstractLobStream reader, long position,
                                       ByteSink dataBuff, RowMarker rowMarker, FixedWidthColumn[] columns,
                                       int colIndex) throws SQLException {
        FixedWidthColumn currCol = columns[colIndex];
        int buffOffset = dataBuff.position();
        int blobSpace;
        // Bytes read per attempt: the fixed width, 256 for a length byte plus up to 255 bytes, or
        // a 250-byte chunk plus the delimiter length.
        if (currCol.isVariableLength()) {
            if (currCol.bytes == FixedWidthColumn.PASCAL_MARKER) {
                blobSpace = 256;
            } else {
                blobSpace = 250 + currCol.bytes.length;
            }
        } else {
            blobSpace = currCol.getLength();
        }

        byte[] buff = dataBuff.reserve(buffOffset + blobSpace);
        reader.seek(position);

        int read = reader.read(buff, buffOffset, blobSpace);
        if (read < 0)
            return 0;
        if (!currCol.isVariableLength()) {
            // A fixed column read short is treated as the end of data.
            if (read == blobSpace) {
                dataBuff.write(buff, buffOffset, read);
                rowMarker.mark(buffOffset, buffOffset + read - 1);
                return read;
            }
            return 0;
        }
        if (currCol.bytes == FixedWidthColumn.PASCAL_MARKER) {
            if (read < 1) {
                throw SQLState.SQLException(
                        "Failed to read a full data row.", 28678);
            }
        } else if (read < currCol.bytes.length && colIndex + 1 < columns.length) {

            throw SQLState.SQLException("Failed to read a full data row.",
                    28678);
        }


        int startOffset = buffOffset;
        int flushIdx;
        search: {
            if (currCol.bytes != FixedWidthColumn.PASCAL_MARKER) {
                do {
                    flushIdx = ArrayUtils.indexOf(buff, buffOffset, read,
                            currCol.bytes);
                    if (flushIdx >= 0)
                        break search;
                    // re-read the tail so a delimiter split between chunks is found
                    if (read >= currCol.bytes.length - 1) {
                        // Example: with a 2-byte delimiter and 252 bytes read, the next read
                        // starts 251 bytes on, so a delimiter whose first byte ended the chunk is
                        // still matched.
                        read -= currCol.bytes.length - 1;
                    }

                    buffOffset += read;
                    buff = dataBuff.reserve(buffOffset + blobSpace);
                    position += read;
                    reader.seek(position);
                    read = reader.read(buff, buffOffset, blobSpace);
                } while (read >= currCol.bytes.length);

                // Only the last column may reach end of data without a delimiter; one is then
                // written after it in the file so the row is terminated.
                if (colIndex + 1 < columns.length) {
                    throw SQLState.SQLException(
                            "Failed to read a full data row.", 28678);
                }


                reader.upgrade(3);

                reader.write(currCol.bytes, 0, currCol.bytes.length);
                flushIdx = buffOffset + read;
            } else {
                // the first byte holds the string length
                flushIdx = buffOffset + (buff[buffOffset] & 0xFF) + 1;
                // A length byte of 5 needs 6 bytes read; fewer means the row is cut off.
                if (flushIdx - buffOffset > read) {
                    throw SQLState.SQLException(
                            "Failed to read a full data row.", 28678);
                }
            }
        }


        int consumed;
        // For a length-prefixed value, consumed counts the length byte and the data, and the
        // stored range skips the length byte.
        if (currCol.bytes == FixedWidthColumn.PASCAL_MARKER) {
            consumed = flushIdx - startOffset;


            startOffset++;
        } else {
            int trimByte = 32;

            if (currCol.getType() == Types.LONGVARBINARY) {
                trimByte = 0;
            }

            // consumed includes the delimiter; trailing spaces (zero bytes for LONGVARBINARY) are
            // then trimmed from the stored value, never past its start. Example: "ab" plus two
            // spaces before the delimiter stores "ab" and consumes 4 plus the delimiter length.
            consumed = flushIdx - startOffset + currCol.bytes.length;
            while (flushIdx > 1 && buff[flushIdx - 1] == trimByte
                    && --flushIdx > startOffset);
        }


        if (flushIdx > startOffset) {
            dataBuff.write(buff, startOffset, flushIdx - startOffset);
        }

        if (currCol.bytes != FixedWidthColumn.PASCAL_MARKER) {
            dataBuff.write(currCol.bytes);
        }
        // An empty value is marked from start to start-1, a range formatRow skips.
        rowMarker.mark(startOffset, flushIdx - 1);
        return consumed;
    }


    /**
     * Caches the raw row at ctx.offset and returns its RowBuffer, reused from rowBufferCache or
     * rebuilt with matchRow; a row whose bytes do not fit the column layout throws.
     */
    protected RowBuffer parseRow(RowContext ctx) throws SQLException {
        byte[] buff = ctx.buffer.reserve(ctx.length);
        cacheRow(ctx.offset, buff, 0, ctx.length);
        RowBuffer row = (RowBuffer) this.rowBufferCache.get(ctx.offset);
        if (row == null) {
            row = new RowBuffer(this.tableInfo);


            if (!matchRow(row.marks, this.tableInfo,
                    ctx.buffer.reserve(ctx.length), 0, ctx.length)) {
                throw SQLState.SQLException(
                        "Inner error when read data from " +
                                ctx.offset + " to " + (ctx.offset +
                                ctx.length), 393216);
            }
            this.rowBufferCache.put(ctx.offset, row);
        }
        return row;
    }

    /**
     * Replays readColumnValue's layout on bytes already in memory, marking each value's range;
     * true only when the columns use exactly length bytes, false when a delimiter is missing.
     */
    private static boolean matchRow(RowMarker marker, ColumnList columns,
                                    byte[] buff, int offset, int length) throws SQLException {
        int initOffset = offset;

        for (int colIndex = 0; colIndex < columns.columns.length; colIndex++) {
            FixedWidthColumn currCol = columns.columns[colIndex];
            int len = 0;
            if (!currCol.isVariableLength()) {
                marker.mark(offset, offset + currCol.getLength() - 1);
                len += currCol.getLength();
            } else {
                int flushPos = -1;
                if (currCol.bytes == FixedWidthColumn.PASCAL_MARKER) {
                    flushPos = offset + (buff[offset] & 0xFF) + 1;
                    offset++;
                    len = flushPos - offset;
                } else {
                    flushPos = ArrayUtils.indexOf(buff, offset, length - offset,
                            currCol.bytes);
                    if (flushPos < 0)
                        return false;
                    len += flushPos - offset + currCol.bytes.length;


                    int trimByte = 32;

                    if (currCol.getType() == Types.LONGVARBINARY) {
                        trimByte = 0;
                    }

                    while (flushPos > 1 && buff[flushPos - 1] == trimByte
                            && --flushPos > offset);
                }


                marker.mark(offset, flushPos - 1);
            }
            offset += len;
        }

        return ((offset - initOffset) == length);
    }


    /**
     * Columns with an empty range are not written and keep the slot's existing bytes.
     */
    protected void formatRow(byte[] outBuff, int outOffset,
                           RowContext ctx, RowBuffer row) throws SQLException {
        boolean isNullRow = true;
        for (int colIndex = 0; colIndex < this.tableInfo.columns.length; colIndex++) {
            int[] marker = row.marks.getRange(colIndex);
            if (marker[0] > marker[1])
                continue;
            isNullRow = false;
            writeColumn(outBuff, outOffset, this.tableInfo.columns[colIndex],
                    ctx.buffer.reserve(0),

                    marker[0], marker[1] - marker[0] + 1);
        }


        // the last byte of a record flags a record without data
        outBuff[outOffset + this.tableInfo.recordLength - 1] = (isNullRow) ?
                (byte) 42 : (byte) 32;
    }


    /**
     * A variable slot starts with a length byte: 0 with the next byte copied from the row (a space
     * there reads back as empty, anything else as null), 1 to 19 with the bytes inline, or 20 with
     * a 4-byte lob store id. Example: a 7-byte value is stored as 7 and its bytes; a 30-byte value
     * goes to the lob store. Fixed slots are cut or padded by copyBytes.
     */
    private void writeColumn(byte[] outBuff, int outOffset,
                             FixedWidthColumn column, byte[] rowBuff,
                             int rowOffset, int rowLength) throws SQLException {
        int targetOffset = outOffset + column.offset;
        if (column.isVariableLength()) {


            if (rowLength == 0) {
                outBuff[targetOffset] = 0;
                outBuff[targetOffset + 1] = rowBuff[rowOffset];
            }

            else if (rowLength < 20) {
                outBuff[targetOffset] = (byte) rowLength;
                ArrayUtils.copy(rowBuff, rowOffset, outBuff,
                        targetOffset + 1, rowLength);
            } else {
                // longer values are kept in the lob store and referenced by id
                int id = this.lobStore.store(column.getType(), rowBuff, rowOffset, rowLength, false, 10000);
                outBuff[targetOffset] = 20;
                ByteCodec.writeInt(id, outBuff, targetOffset + 1, 4);
            }
        } else {
            FixedWidthColumn.copyBytes(outBuff, targetOffset, column
                            .getLength(), column, rowBuff, rowOffset,

                    rowLength);
        }
    }


    /**
     * Turns one record slot back into row text in ctx.buffer, reversing writeColumn.
     */
    private void copyColumnOut(byte[] buff, int startPos,
                               int width, RowContext ctx, FixedWidthColumn column)
            throws SQLException {
        if (column.isVariableLength()) {
            byte marker = buff[startPos];
            byte[] value = null;
            if (marker == 0) {
                if (buff[startPos + 1] == 32) {
                    value = Sentinels.EMPTY_BYTES;
                } else {
                    value = null;
                }
            } else if (marker < 20 && marker > 0) {
                value = ArrayUtils.subArray(buff, startPos + 1, buff[startPos]);
            } else {
                int id = ByteCodec.readInt(buff, startPos + 1, 4);
                value = this.lobStore.retrieve(id);
            }
            // A length-prefixed column writes a null as the marker byte and otherwise a length
            // byte then the value, so values of 256 bytes or more are rejected.
            if (column.bytes == FixedWidthColumn.PASCAL_MARKER) {
                if (value == null) {
                    ctx.buffer.write(FixedWidthColumn.PASCAL_MARKER);
                } else {

                    if (value.length >= 256) {
                        throw SQLState.SQLException("Pascal "
                                + "style strings are limited to 255 bytes", 139264);
                    }


                    ctx.buffer.writeByte((byte) value.length);
                    ctx.buffer.write(value);
                }
            } else {
                // A delimited column writes the value, if any, then its delimiter, so null and
                // empty values both read back as empty text.
                if (value != null) {
                    ctx.buffer.write(value);
                }
                ctx.buffer.write(column.bytes);
            }
        } else {
            ctx.buffer.write(buff, startPos, width);
        }
    }


    /**
     * Each record is rebuilt as row text, then written over the row's old bytes, padded to their
     * length, or appended at a new position; appendContext.row advances once per record, and a
     * trailing partial record is ignored.
     */
    public void writeRows(byte[] buff, int offset, int length)
            throws SQLException {
        int numRows = length / this.tableInfo.recordLength;
        for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            boolean updateInPlace = false;
            boolean stripDeleteMark = false;
            boolean relocateRow = false;
            // A last byte of 42 (*), which formatRow sets for a record with no values, makes the
            // old slot get written and then given up whole as padding.
            if (buff[offset + (rowIndex + 1) * this.tableInfo.recordLength - 1] == 42) {
                stripDeleteMark = true;
                updateInPlace = true;
            }

            this.appendContext.buffer.reset();

            int maxColWidth = -1;
            int padStartPos = -1;
            int startPos = offset + rowIndex * this.tableInfo.recordLength;

            for (int colIndex = 0; colIndex < this.tableInfo.columns.length; colIndex++) {
                FixedWidthColumn column = this.tableInfo.columns[colIndex];
                copyColumnOut(buff, startPos + column.offset, column
                        .getLength(), this.appendContext, column);

                // Tracks the first variable column that uses a delimiter: padStartPos is where its
                // delimiter starts in the rebuilt text and maxColWidth holds that column's type,
                // not a width.
                if (column.isVariableLength() && padStartPos < 0) {
                    maxColWidth = column.getType();
                    if (column.bytes != FixedWidthColumn.PASCAL_MARKER) {
                        padStartPos = this.appendContext.buffer.position() -
                                column.bytes.length;
                    }
                }
            }

            if (isComplete(this.appendContext)) {
                updateInPlace = true;

                // Old length minus new length, so a positive padding means the row shrank.
                this.appendContext.padding = this.appendContext.length - this.appendContext.buffer.position();
                // With maxExtra() 0: an equal length stays in place; a shorter row stays only when
                // a delimited column can be padded; a longer row stays only as the last row, else
                // it moves. Example: old 40, new 46 bytes as the last row adds 6 to extraBytes.
                if (this.appendContext.padding >= maxExtra()
                        && (this.appendContext.padding <= maxExtra() || padStartPos >= 0)) {
                    // the row got shorter: pad it to its old length
                    if (this.appendContext.padding > maxExtra()) {
                        // -4 is Types.LONGVARBINARY, padded with zero bytes; other columns get
                        // spaces, the same bytes readColumnValue trims off when reading.
                        int padVal = (maxColWidth == -4) ? 0 : 32;


                        this.appendContext.buffer.fill(padStartPos, this.appendContext.padding,
                                (byte) padVal);
                        // The recorded padding is capped at 254 after the buffer is filled.
                        if (this.appendContext.padding > 254) {
                            this.appendContext.padding = 254;
                        }
                    }
                } else if (this.appendContext.row == this.rowCount) {
                    this.extraBytes += (maxExtra() - this.appendContext.padding);
                    this.appendContext.padding = maxExtra();
                } else {
                    stripDeleteMark = true;
                    relocateRow = true;
                }

                // A row that moves keeps its old length here, so writing it in place cannot run
                // into the next row.
                if (!relocateRow)
                    this.appendContext.length = this.appendContext.buffer.position();
            } else {
                relocateRow = true;
            }

            // The cached RowBuffer for the old offset is dropped before the bytes there change.
            if (updateInPlace) {
                this.rowBufferCache.remove(this.appendContext.offset);
                this.rowWriter.writeAt(this.appendContext.offset, this.appendContext.buffer
                        .toArray(), 0, this.appendContext.length);
                // For a deleted or moving row, the old slot's length turns into padding and its
                // stored length becomes 0.
                if (stripDeleteMark) {
                    this.appendContext.padding += this.appendContext.length;
                    this.appendContext.length = 0;
                }


                storeRow(this.appendContext.row, this.appendContext);
            }
            // A moved row gets a new position from allocatePosition, is cached there and stored as
            // row rowCount + 1 with no padding.
            if (relocateRow) {
                this.appendContext.offset = allocatePosition();
                this.appendContext.length = this.appendContext.buffer.position();
                this.appendContext.padding = 0;
                cacheNewRow(this.appendContext.offset, this.appendContext.buffer
                        .reserve(this.appendContext.length), 0, this.appendContext.length);
                storeRow(this.rowCount + 1L, this.appendContext);
            }
            this.appendContext.row++;
        }
    }
}
