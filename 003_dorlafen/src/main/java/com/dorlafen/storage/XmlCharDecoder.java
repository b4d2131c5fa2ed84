/*
 * Decodes big-endian UTF-16 bytes (high byte first, two bytes per char) from a CharBuffer's bytes
 * into its chars, checking XML character rules. decode converts up to the limits and, in strict
 * mode, throws on characters XML forbids. decodeFast never throws, but stops at the first such
 * character or just after a '>'. Both record in the CharBuffer how many bytes were used and how
 * many chars were written, and both use inPair to accept surrogate halves that belong to a pair.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public final class XmlCharDecoder implements CharCodec {
    private boolean xmlStrict;
    public XmlCharDecoder(boolean strict){
        this.xmlStrict = strict;
    }

    @Override
    public int minUnitLength() {
        return 2;
    }
    @Override
    public int maxUnitLength() {
        return 2;
    }

    /**
     * Decode UTF-16 Characters
     */
    @Override
    public void decode(CharBuffer cb, int offset, int bytesLen, int charsOff, int charsLen) throws SQLException {
        char ch=0;
        int i=0,k=0;
        // Stops when fewer than two bytes remain or the char range is full, so an odd trailing
        // byte is left for the next call.
        for(i=0;i+1 < bytesLen && k < charsLen;i+=2){
            // High byte first: the bytes 0x00 0x41 give 'A'.
            ch = (char)((0xFF & ((int)cb.bytes[offset+i]))<<8 | (0xFF & ((int)cb.bytes[offset+i+1])));
            // Below 0x20 only tab, LF and CR are XML characters; outside strict mode the others
            // are kept.
            if(ch < 0x20) {
                switch (ch) {
                    case 0x09:
                    case 0x0A:
                    case 0x0D:
                        break;
                    default:
                        if(xmlStrict)
                            throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x", 787202);
                }
            }else{
                // In strict mode 0xFFFE/0xFFFF and surrogate halves that pair with no other
                // half are rejected.
                if(xmlStrict && ch > 0xD7FF) {
                    if (
                            (ch < 0xE000 || ch > 0xFFFD)
                                    &&
                                    !inPair(cb, offset, bytesLen, i, charsOff, k, ch)
                    )
                        throw SQLState.SQLException("err:XQST0090 Illegal XML Character: 0x" + Integer.toHexString(ch), 787202);
                }
            }
            cb.chars[charsOff + k++] = ch;
        }
        cb.in_offset =offset;
        cb.out_offset=charsOff;
        // in_used counts bytes consumed from offset; out_count counts chars written from charsOff.
        cb.in_used=i;
        cb.out_count=k;
    }

    @Override
    public void decodeFast(CharBuffer cb, int offset, int bytesLen, int charsOff, int charsLen) {
        char ch=0;
        int i=0,k=0;
        for(i=0;i+1 < bytesLen && k < charsLen;i+=2){
            ch = (char)((0xFF & ((int)cb.bytes[offset+i]))<<8 | (0xFF & ((int)cb.bytes[offset+i+1])));
            if(ch < 0x20) {
                switch (ch) {
                    case 0x09:
                    case 0x0A:
                    case 0x0D:
                        break;
                    default:
                        // Stops before the forbidden char: in_used points at it and it is not
                        // written.
                        cb.in_used=i;
                        cb.out_count=k;
                        return;
                }
            }else{
                if(ch > 0xD7FF) {
                    if (
                            (ch < 0xE000 || ch > 0xFFFD)
                                    &&
                                    !inPair(cb, offset, bytesLen, i, charsOff, k, ch)
                    )
                        break;
                }
            }
            cb.chars[charsOff + k++] = ch;
            // Ends just after a '>', which is included: the bytes 00 3C 00 61 00 3E 00 62 yield
            // "<a>", with in_used 6 and out_count 3.
            if(ch == '>'){
                i+=2;
                break;
            }
        }
        cb.in_used=i;
        cb.out_count=k;
    }

    /**
     * Whether ch (at byte i, to be char k) is half of a surrogate pair, i.e. of one character
     * U+10000 to U+10FFFF; a high half at the end or a low half at the start of the span counts as
     * a pair cut between two decode calls.
     */
    private static boolean inPair(CharBuffer cb, int offset, int bytesLen, int i, int charsOff, int k, char ch) {
        // A high half needs a low half next, or counts as paired when no full unit follows it in
        // the span; 0xD83D followed by 0xDE00 is a pair.
        if (Character.isHighSurrogate(ch))
            return i + 3 >= bytesLen || Character.isLowSurrogate(
                    (char) ((0xFF & cb.bytes[offset + i + 2]) << 8 | (0xFF & cb.bytes[offset + i + 3])));
        // A low half counts as paired when it is the first char written or the previous char is a
        // high half.
        return Character.isLowSurrogate(ch) && (k == 0 || Character.isHighSurrogate(cb.chars[charsOff + k - 1]));
    }
}
