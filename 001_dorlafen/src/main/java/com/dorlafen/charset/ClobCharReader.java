/*
 * Reads characters from a BlockSource of encoded bytes. The encoding is chosen at construction
 * from a byte order mark, known leading byte patterns, a caller-given name, and an XML declaration
 * or HTML meta charset found in the first decoded text. One decoded block is kept in out. read
 * serves from it or refills from the byte offset of the requested char, and readAt does the same
 * for an explicit position while sharing that buffer state. For decoders whose unit width varies,
 * a block index maps character positions to byte offsets: trackBlock records each decoded block,
 * and toCharOffset looks positions up, decoding forward from the nearest recorded block when
 * needed.
 */
package com.dorlafen.charset;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongList;
import com.dorlafen.global.StringCodec;
import com.dorlafen.xml.QueryException;

import java.sql.SQLException;

public final class ClobCharReader implements CharStream {
    /**
     * The encoding of this stream
     */
    private String charsetName;
    /**
     * Resolved from charsetName, and replaced once if the content declares a different encoding.
     */
    private CharDecoder decoder;
    /**
     * Bytes of the detected byte order mark, or null; decoding of the content starts after them.
     */
    private byte[] bom;

    /**
     * The underlying data source.
     */
    private com.dorlafen.storage.BlockSource source;
    /**
     * Character position of the next read; read advances it, skip moves it back, and readAt leaves
     * it alone.
     */
    private long position;

    /**
     * Raw bytes of the block currently decoded into out.
     */
    private byte[] in = new byte[2048];
    private char[] out = new char[2048];
    /**
     * blockStart is the byte offset of the block decoded into out, and buffEnd is the character
     * position of out[0], so out holds positions buffEnd up to buffEnd + cnt[1] - 1.
     */
    private long blockStart, buffEnd;
    /**
     * cnt[0] is the number of bytes the last decode consumed and cnt[1] the number of chars it
     * produced; a sequential refill advances blockStart by cnt[0].
     */
    private int[] cnt = new int[2];

    /**
     * Parallel lists with one entry per recorded block, sorted by byte offset. byteOffsets holds
     * the start byte and charLengths the value passed as trackBlock's chars argument, which
     * callers take from the decoder's byte count cnt[0]. charOffsets holds the starting char
     * position and byteLengths the value passed as bytes, which is the decoder's char count
     * cnt[1]. An entry whose two lengths match decodes one byte per char, so offsets inside it are
     * found by adding. The lists stay null for fixed-width decoders.
     */
    private LongList byteOffsets;
    private IntList charLengths;
    private LongList charOffsets;
    private IntList byteLengths;
    /**
     * Entry last inserted by trackBlock, tried first before any binary search.
     */
    private int blockIndex;

    // scratch buffers used while building the block index
    private byte[] chunk = new byte[2048];
    /**
     * Index maintenance decodes only into these, leaving in, out and cnt untouched.
     */
    private char[] chunkOut = new char[2048];
    private int[] chunkCnt = new int[2];

    /**
     * Returns the character set name of this stream
     */
    public String getCharsetName() {
        return this.charsetName;
    }

    /**
     * Returns the encoding named by a recognised byte order mark, else the one paired with the
     * first entry of ByteArrays.byteMarkers that prefixes the bytes, else null. A found mark is
     * stored in bom so the constructor starts decoding after it. Of the marker table, only its
     * last entry is stored as bom; the others are treated as content.
     */
    private String detectCharset(byte[] bytes) {
        int bomIndex = StringCodec.findBom(bytes);
        if (bomIndex >= 0) {
            this.bom = StringCodec.bomBytes(bomIndex);
            return StringCodec.encodingName(bomIndex);
        } else {
            for (int i = 0; i < ByteArrays.byteMarkers.length; i++) {
                if (bytes.length >= ByteArrays.byteMarkers[i].length &&
                        ArrayUtils.compare(bytes, 0, ByteArrays.byteMarkers[i].length,
                                ByteArrays.byteMarkers[i]) == 0) {
                    if (i == ByteArrays.byteMarkers.length - 1) {
                        bom = ByteArrays.byteMarkers[i];
                    }
                    return ByteArrays.markerEncodings[i];
                }
            }
        }
        return null;
    }

    /**
     * Creates a reader over the given source, detecting its character encoding.
     */
    public ClobCharReader(boolean xml, com.dorlafen.storage.BlockSource source, String encodingDecl)
            throws QueryException {
        this.source = source;
        try {
            // Sniffs from at most the first 256 bytes.
            int read = source.readBlock(0, this.in, 0, 256);
            // With fewer than 4 bytes no encoding is chosen here and charsetName stays null.
            if (read >= 4) {
                // If the XML declaration is present, it should indicate
                // whether the document is 'Unicode'.  This native Java
                // encoding is treated as being ambiguous w.r.t. 16-bit-ness.
                if (encodingDecl != null) {
                    encodingDecl = ByteArrays.normalizeName(encodingDecl);
                    this.charsetName = encodingDecl;
                    // A declared Unicode resolves to UTF-16LE only when the bytes sniff as
                    // UTF-16LE; any other sniff result, including none, gives UTF-16BE.
                    if (this.charsetName.equals("Unicode")) {
                        this.charsetName = detectCharset(in);
                        if (charsetName == null || !this.charsetName.equals("UTF-16LE")) {
                            this.charsetName = "UTF-16BE";
                        }
                    }
                } else {
                    // With no declared name, sniffing decides, and UTF-8 is used when nothing
                    // matches.
                    this.charsetName = detectCharset(in);
                    if (this.charsetName == null) {
                        this.charsetName = "UTF-8";
                    }
                }
            }
            this.decoder = CharsetResolver.forName(this.charsetName);
            // Decoding begins after any byte order mark, and buffEnd 0 makes out hold char
            // positions from 0 onward.
            blockStart = (bom == null ? 0 : bom.length);
            buffEnd = 0;
            // Sources shorter than 7 bytes are rejected.
            if (read < 7) {
                throw new QueryException(2, "8", "missed data");
            }
            // Decodes at most 128 chars leniently, stopping at bad input (with Utf16Decoder, also
            // after the first '>'), so a malformed prefix still yields text to search for a
            // declaration. This also fills out and cnt, which the first read serves from.
            decoder.decodeLenient(in, (int) blockStart, read - (int) blockStart, out, 0, 128,
                    cnt);
            // Check for declaration after sniffing encoding.
            String decl = null;
            // xml selects between an XML declaration and an HTML meta charset; only status 1 lets
            // the found name be used.
            if (xml) {
                XmlDeclParser xd = new XmlDeclParser(out, 0, cnt[1]);
                if (xd.getStatus() == 1) {
                    decl = ByteArrays.normalizeName(xd.declaration.encodingName);
                }
            } else {
                HtmlMetaParser hp = new HtmlMetaParser(out, 0, cnt[1]);
                if (hp.getStatus() == 1) {
                    decl = ByteArrays.normalizeName(hp.meta.charsetName);
                }
            }
            // An encoding declared in the content overrides the given one.
            if (decl != null && !decl.equals(encodingDecl)) {
                charsetName = decl;
                this.decoder = CharsetResolver.forName(charsetName);
            }
            // Only decoders whose unit size can vary need the block index; the first
            // lenient-decoded block becomes its first entry.
            if (decoder.getUnitSize() != decoder.getMaxUnitSize()) {
                byteOffsets = new LongList(16);
                charLengths = new IntList(16);
                charOffsets = new LongList(16);
                byteLengths = new IntList(16);
                trackBlock(blockStart, cnt[0], cnt[1]);
            }
        } catch (SQLException se) {
            // SQL failures from the source surface as QueryException carrying the driver message.
            throw new QueryException(2, "8", se.getMessage());
        }
    }

    public void close() throws QueryException {
        if (source != null) {
            try {
                source.close();
            } catch (SQLException ex) {
                throw new QueryException(2, "8", ex.getMessage());
            }
        }
    }


    /**
     * Reads up to len characters from this stream to the given cbuf starting at offset off. It
     * returns the number of characters read.
     *
     * @param cbuf the output buffer
     * @param off  offset to the output buffer
     * @param len  requested number of characters to read
     * @return number of characters actually read
     * @exception QueryException thrown on IO error
     */

    public synchronized int read(char[] cbuf, int off, int len)
            throws QueryException {
        int n = 0;
        long l, skip;
        long tail = 0;
        // l is how many buffered chars lie at or after position; it is positive only when position
        // is before the end of the buffer.
        l = (buffEnd + cnt[1]) - position;
        if (l > 0) {
            skip = position - buffEnd;
            // Position lies inside the buffer, so as much as fits is copied directly.
            if (skip >= 0) {
                if (l > len) {
                    l = len;
                }
                System.arraycopy(out, (int) skip, cbuf, off, (int) l);
                position += l;
                off += (int) l;
                len -= (int) l;
                n += (int) l;
            } else { // reverse direction
                // Position is before the buffer. If the requested range ends inside the buffer,
                // its last l chars are copied now from out[0] to the end of cbuf's range, and tail
                // remembers them so position can skip them once the head is filled. Example:
                // buffEnd 100, 50 chars buffered, position 90 and len 20 give l 10; out[0..9] goes
                // to cbuf[off+10..off+19] and len becomes 10.
                l = position + len - buffEnd;
                if (l > 0 && position + len < buffEnd + cnt[1]) {
                    n = (int) l;
                    tail = n;
                    System.arraycopy(out, 0, cbuf, off + len - n, n);
                    len -= n;
                }
            }
        }

        // At most one block is decoded per call, so fewer than len chars may be returned.
        if (len > 0) {
            // don't want to re-read same block if forward position skipped
            if (position == buffEnd + cnt[1]) {
                // Sequential case: the next block starts where the previous decode stopped
                // consuming bytes.
                blockStart += cnt[0];
                buffEnd = position;
            } else {
                // Random access: with no index the char position itself is passed as the byte
                // offset; otherwise the index maps it.
                if (byteOffsets == null) {
                    blockStart = position;
                    buffEnd = position;
                } else {
                    blockStart = toCharOffset(position);
                    buffEnd = position;
                }
            }
            try {
                // A negative count marks end of data.
                int read = source.readAt(blockStart, in);
                if (read >= 0) {
                    decoder.decode(in, 0, read, out, 0, out.length, cnt);
                    l = (len > cnt[1] ? cnt[1] : len);
                    if (l > 0) {
                        System.arraycopy(out, 0, cbuf, off, (int) l);
                        position += l;
                        // The tail copied earlier is added to position only when the head was
                        // filled completely; a short block leaves position at the end of the head.
                        if (l == len) {
                            position += tail;
                        }
                        n += (int) l;
                    }
                    // Each decoded block is recorded so that later random reads can find its byte
                    // offset.
                    if (byteOffsets != null) {
                        trackBlock(blockStart, cnt[0], cnt[1]);
                    }
                } else {
                    // At end of data the buffer is emptied; -1 is returned only if nothing was
                    // copied, so a tail copied earlier is still reported as its count.
                    cnt[1] = cnt[0] = 0;
                    if (n == 0) {
                        n = -1;
                    }
                }
            } catch (SQLException se) {
                throw new QueryException(2, "8", se.getMessage());
            }
        }
        return n;
    }

    /**
     * Uses the same buffer logic as read, but at an explicit position pos and without changing
     * position. It still moves buffEnd, blockStart and cnt, so a following read may refill from a
     * different block.
     */
    public synchronized int readAt(long pos, char[] cbuf, int off, int len)
            throws QueryException {
        int n = 0;
        long l, skip;
        l = (buffEnd + cnt[1]) - pos;
        if (l > 0) {
            skip = pos - buffEnd;
            if (skip >= 0) {
                if (l > len) {
                    l = len;
                }
                if (l < 0) {
                    System.out
                            .println(new StringBuffer().append(pos).append(":").append(l).append(":").
                                    append(off).append(":").append(skip).append(":").append(out.length).
                                    toString());
                }
                System.arraycopy(out, (int) skip, cbuf, off, (int) l);
                pos += l;
                off += (int) l;
                len -= (int) l;
                n += (int) l;
            } else { // reverse direction
                l = pos + len - buffEnd;
                if (l > 0 && pos + len < buffEnd + cnt[1]) {
                    n = (int) l;
                    System.arraycopy(out, 0, cbuf, off + len - n, n);
                    len -= n;
                }
            }
        }

        if (len > 0) {
            // don't want to re-read same block if forward position skipped
            if (pos == buffEnd + cnt[1]) {
                blockStart += cnt[0];
                buffEnd = pos;
            } else {
                if (byteOffsets == null) {
                    blockStart = pos;
                    buffEnd = pos;
                } else {
                    blockStart = toCharOffset(pos);
                    buffEnd = pos;
                }
            }
            try {
                int read = source.readAt(blockStart, in);
                if (read >= 0) {
                    decoder.decode(in, 0, read, out, 0, out.length, cnt);
                    l = (len > cnt[1] ? cnt[1] : len);
                    if (l > 0) {
                        System.arraycopy(out, 0, cbuf, off, (int) l);
                        pos += l;
                        n += (int) l;
                    }
                    if (byteOffsets != null) {
                        trackBlock(blockStart, cnt[0], cnt[1]);
                    }
                } else {
                    cnt[1] = cnt[0] = 0;
                    if (n == 0) {
                        n = -1;
                    }
                }
            } catch (SQLException se) {
                throw new QueryException(2, "8", se.getMessage());
            }
        }
        return n;
    }


    /**
     * Moves the position back by up to n characters. It returns the number of characters
     * actually moved.
     *
     * @param n requested number of chars to move back.
     * @return number of chars actually moved
     */

    public int skip(int n) {
        if (position < n) {
            n = (int) position;
        }
        position -= n;
        return n;
    }

    /**
     * Adds the block starting at byte offset blockStart to the index, with chars taken as its byte
     * length and bytes as its char count. It finds the entry at or after blockStart and fills or
     * absorbs any gap after the last entry. It trims the new block where it overlaps an existing
     * one-byte-per-char entry and splits variable-width entries where the new block starts or ends
     * inside them. Through all of this, each char offset equals the previous entry's char offset
     * plus its char count.
     */
    private void trackBlock(long blockStart, int chars, int bytes)
            throws QueryException {
        // A decode that consumed nothing adds no entry.
        if (chars <= 0) {
            return;
        }
        // look for existing block
        int pos = blockIndex;
        if (pos + 1 >= byteOffsets.size() ||
                !(blockStart >= byteOffsets.get(pos) && blockStart < byteOffsets.get(pos + 1))) {
            if (pos + 1 == byteOffsets.size() &&
                    blockStart >= byteOffsets.get(pos) &&
                    blockStart < byteOffsets.get(pos) + charLengths.get(pos)) {
                // don't need to search
            } else {
                pos = ArrayUtils.binarySearch(byteOffsets.getElements(), 0, byteOffsets.size(),
                        blockStart);
                if (pos < 0) {
                    pos = (-pos) - 1; // convert to pos to insert at
                }
            }
        }
        // int1 is the new block's distance from the found entry's start, or from the end of the
        // last entry when the block lies past every entry, which is the size of an unrecorded gap.
        // Example: a last entry at 0 with length 2048 and a new block at 4096 give int1 2048.
        int int1 = 0;
        if (pos == byteOffsets.size()) {
            if (pos == 0) {
                int1 = 0;
            } else {
                int1 = (int) (blockStart - byteOffsets.get(pos - 1) -
                        charLengths.get(pos - 1));
            }
        } else {
            int1 = (int) (blockStart -
                    byteOffsets.get(pos));
        }

        if (int1 != 0 && pos >= byteOffsets.size()) { // insert
            // A new block that decodes one byte per char is widened back over the gap; otherwise
            // the gap becomes its own entry counted as int1 bytes and int1 chars.
            if (chars == bytes) {
                chars += int1;
                bytes = chars;
                blockStart -= int1;
            } else {
                byteOffsets.insert(pos, blockStart - int1);
                charLengths.insert(pos, int1);
                charOffsets.insert(pos, charOffsets.size() == 0 ? 0 :
                        (charOffsets.get(pos - 1) + byteLengths.get(pos - 1)));
                byteLengths.insert(pos, int1);
                pos++;
            }
        } else if (int1 > 0) {
            // The new block starts inside entry pos. For a one-byte-per-char entry only the part
            // past its end, int2, is kept, and a block lying wholly inside adds nothing. Example:
            // an entry at 0 with length 100 and a block at 50 with length 80 give int2 30, so the
            // block becomes 30 long starting at 100.
            int len = charLengths.get(pos);
            if (len == byteLengths.get(pos)) {
                int int2 = (int) (blockStart + chars -
                        (byteOffsets.get(pos) + len));
                if (int2 <= 0) {
                    return;
                }
                blockStart = blockStart + (chars - int2);
                bytes -= chars - int2;
                chars = int2;
                pos++;
            } else {
                // When the new block ends exactly where entry pos ends, entry pos is shortened to
                // the part before it and the new block is inserted after it.
                if (byteOffsets.get(pos) + charLengths.get(pos) ==
                        blockStart + chars) {
                    byteOffsets.set(pos, byteOffsets.get(pos));
                    charLengths.set(pos, charLengths.get(pos) - chars);
                    charOffsets.set(pos, charOffsets.get(pos));
                    byteLengths.set(pos, byteLengths.get(pos) - bytes);
                    pos++;
                } else {
                    // more difficult case, need to keep separate blocks
                    long blockOff = blockStart - int1;

                    // The leading int1 bytes of entry pos are re-decoded chunk by chunk. Each
                    // chunk is inserted as its own entry ahead of what remains of entry pos, whose
                    // start, lengths and char offset move past that chunk. The loop stops early
                    // when the source returns no bytes.
                    int len2 = int1;
                    while (len2 > 0) {
                        int n = (len2 > chunk.length) ? chunk.length : len2;
                        try {
                            n = source.readBlock(blockOff, chunk, 0, n);
                        } catch (SQLException se) {
                            throw new QueryException(2, "8", se.getMessage());
                        }
                        if (n <= 0) {
                            break;
                        }
                        decoder.decode(chunk, 0, n, chunkOut, 0, chunkOut.length, chunkCnt);
                        byteOffsets.insert(pos, blockOff);
                        charLengths.insert(pos, chunkCnt[0]);
                        charOffsets.insert(pos, pos == 0 ? 0 :
                                (charOffsets.get(pos - 1) + byteLengths.get(pos - 1)));
                        byteLengths.insert(pos, chunkCnt[1]);
                        pos++;

                        len2 -= chunkCnt[0]; // len of new block
                        // update offsets/len for pos after insert:
                        byteOffsets.set(pos, blockOff + chunkCnt[0]);
                        charLengths.set(pos, charLengths.get(pos) - chunkCnt[0]);
                        charOffsets.set(pos, charOffsets.get(pos - 1) + chunkCnt[1]);
                        byteLengths.set(pos, byteLengths.get(pos) - chunkCnt[1]);
                        blockOff += chunkCnt[0];
                    }
                }
            }
        }

        // check next block
        if (pos < byteOffsets.size()) {
            // int2 compares entry pos's byte length with the new block's. A longer
            // one-byte-per-char entry already covers the block, and a longer variable-width entry
            // is cut so the block can be inserted before it. An equal one means the block is
            // already recorded. A shorter one is stepped over, leaving only the new block's
            // remainder to insert.
            int int2 = charLengths.get(pos) - chars;
            if (int2 > 0) {
                if (charLengths.get(pos) == byteLengths.get(pos)) {
                    return;
                }
                byteOffsets.set(pos, byteOffsets.get(pos) + chars);
                charLengths.set(pos, charLengths.get(pos) - chars);
                charOffsets.set(pos, charOffsets.get(pos) + bytes);
                byteLengths.set(pos, byteLengths.get(pos) - bytes);
            } else if (int2 == 0) {
                return;
            } else {
                int2 = charLengths.get(pos);
                blockStart += int2;
                chars -= int2;
                bytes -= byteLengths.get(pos);
                pos++;
            }
        }

        // should at end of list now, insert pos
        if (chars > 0) {
            byteOffsets.insert(pos, blockStart);
            charLengths.insert(pos, chars);
            // The char offset follows from the previous entry's char offset plus its char count,
            // or is 0 at the front.
            charOffsets.insert(pos, pos == 0 ? 0 : charOffsets.get(pos - 1) + byteLengths.get(pos - 1));
            byteLengths.insert(pos, bytes);
            blockIndex = pos;
        }
    }

    /**
     * Maps character position pos to the byte offset where decoding must start so that the first
     * decoded char is at pos. It finds the entry holding pos as trackBlock does, but on char
     * offsets. Inside one-byte-per-char entries it adds the distance directly; otherwise it
     * decodes the entry from its start with output capped at the remaining distance, recording
     * each chunk. Past the indexed text it decodes and records one more block read by readAt and
     * calls itself again, so each call extends the index until pos is covered, data ends or a
     * block decodes nothing.
     */
    private long toCharOffset(long pos)
            throws QueryException {
        long blockStart = 0;
        int int2 = 0;

        // first, check to see if block already exists
        if (charOffsets.size() > 0) {
            int cn = blockIndex;
            if (cn + 1 >= charOffsets.size() ||
                    !(pos >= charOffsets.get(cn) && pos < charOffsets.get(cn + 1))) {
                if (cn + 1 == charOffsets.size() &&
                        pos >= charOffsets.get(cn) &&
                        pos < charOffsets.get(cn) + byteLengths.get(cn)) {
                    // don't need to search
                } else {
                    // need to do binary search to find current location
                    cn = ArrayUtils.binarySearch(charOffsets.getElements(), 0,
                            charOffsets.size(), pos);
                    if (cn < 0) {
                        cn = (-cn) - 1; // convert to pos to insert at
                    }
                }
            }
            // int2 is pos's char distance from the entry start, or from the end of the indexed
            // chars when pos lies past every entry.
            if (cn == byteOffsets.size()) {
                int2 = (int) (pos - charOffsets.get(cn - 1) - byteLengths.get(cn - 1));
            } else {
                int2 = (int) (pos -
                        charOffsets.get(cn));
            }
            // if have exact match, just return offset
            if (int2 == 0) {
                if (cn == byteOffsets.size()) {
                    return byteOffsets.get(cn - 1) + charLengths.get(cn - 1);
                } else {
                    return byteOffsets.get(cn);
                }
            } else if (cn < byteOffsets.size()) {
                // One byte per char, so the char distance equals the byte distance: an entry at
                // byte 4096 with pos 10 chars into it gives 4106.
                if (charLengths.get(cn) == byteLengths.get(cn)) {
                    return byteOffsets.get(cn) + int2;
                } else {
                    blockStart = byteOffsets.get(cn);
                    int chars = charLengths.get(cn);
                    while (chars > 0) {
                        int n = (chars > chunk.length) ? chunk.length : chars;
                        try {
                            n = source.readBlock(blockStart, chunk, 0, n);
                        } catch (SQLException se) {
                            throw new QueryException(2,
                                    "8",
                                    se.getMessage());
                        }
                        if (n <= 0) {
                            break;
                        }
                        // Output is capped at int2, so a decode producing exactly int2 chars stops
                        // at pos, and its consumed bytes give the answer.
                        decoder.decode(chunk, 0, n, chunkOut, 0,
                                int2 > chunkOut.length ? chunkOut.length : int2, chunkCnt);
                        if (chunkCnt[0] == 0) {
                            break;
                        } else if (int2 == chunkCnt[1] || (chunkCnt[0] == chunkCnt[1] && int2 < chunkCnt[1])) {
                            trackBlock(blockStart, chunkCnt[0], chunkCnt[1]);
                            return blockStart + chunkCnt[0];
                        }
                        // Still short of pos: move past this chunk, record it and keep going.
                        chars -= chunkCnt[0];
                        blockStart += chunkCnt[0];
                        int2 -= chunkCnt[1];
                        trackBlock(blockStart - chunkCnt[0], chunkCnt[0], chunkCnt[1]);
                    }
                }
            } else {
                // pos lies past the indexed text, so decoding continues from the byte end of the
                // last entry.
                blockStart = byteOffsets.get(cn - 1) + charLengths.get(cn - 1);
            }
        }
        try {
            // With an empty index this reads from byte 0.
            int pos2 = source.readAt(blockStart, chunk);
            if (pos2 >= 0) {
                decoder.decode(chunk, 0, pos2, chunkOut, 0, chunkOut.length, chunkCnt);
                trackBlock(blockStart, chunkCnt[0], chunkCnt[1]);
            }
            // At end of data, or when nothing decodes, the furthest known offset is returned
            // instead of recursing.
            if (pos2 < 0 || chunkCnt[0] == 0) {
                return blockStart;
            }
        } catch (SQLException se) {
            throw new QueryException(2, "8", se.getMessage());
        }
        return toCharOffset(pos);
    }

    /**
     * Decodes up to the given byte count from blockStart, chunk by chunk, and returns the number
     * of chars produced. It stops early at end of data or when a chunk consumes nothing.
     */
    private int countChars(long blockStart, int bytes)
            throws QueryException {
        int chars = 0;
        while (bytes > 0) {
            int n = (bytes > chunk.length) ? chunk.length : bytes;
            try {
                n = source.readBlock(blockStart, chunk, 0, n);
            } catch (SQLException se) {
                throw new QueryException(2, "8", se.getMessage());
            }
            if (n <= 0) {
                break;
            }
            decoder.decode(chunk, 0, n, chunkOut, 0, chunkOut.length, chunkCnt);
            bytes -= chunkCnt[0];
            blockStart += chunkCnt[0];
            chars += chunkCnt[1];
            if (chunkCnt[0] == 0) {
                break;
            } else {
                trackBlock(blockStart, chunkCnt[0], chunkCnt[1]);
            }
        }
        return chars;
    }
}
