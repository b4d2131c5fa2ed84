package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * XML character filter.
 */
public final class XmlCharFilter implements CharCodec { 

    // whether illegal control characters raise an error.
    private boolean strict;
    
    public XmlCharFilter(boolean strict) { 
        this.strict = strict;
    }
    public int minUnitLength() {
        return 1;
    }

    public int maxUnitLength() {
        return 1;
    }

    /**
     * Copy characters to the output buffer; in strict mode, control characters other than
     * tab, newline and carriage return raise an error.
     */
    public void decode(CharBuffer codec, int inPos, int inLength, int outPos, int outLength) throws SQLException
    {
        int output = 0, i = 0;
        while (i < inLength && output < outLength) {
            // Each input value is read as an unsigned byte, so codes 0-255 reach the checks and the
            // output.
            char c = (char)(codec.bytes[inPos+i] & 0xff);
            if (c < 0x20) {
                // Tab, line feed and carriage return are the only control characters XML 1.0
                // allows.
                if (c == 0x09 || c == 0x0a || c == 0x0d) {
                    // 0x9 (#x9) | 0xA (#xA) | 0xD (#xD)
                }
                else { 
                    if (strict) {
                        throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x" + Integer.toHexString(c), 787202);
                    }
                    // in lenient mode the character is copied as it is.
                }
            }
            codec.chars[outPos+output++] = c;
            i++;
        }
        // Each input char yields one output char, so the consumed and produced counts are equal
        // here.
        codec.in_offset = inPos;
        codec.out_offset = outPos;
        codec.in_used = i;
        codec.out_count = output;
    }

    /**
     * Read characters from in buffer until a > is reached. This method is used to read tags.
     * Stops before any control character other than tab, newline and carriage return.
     */
    public void decodeFast(CharBuffer codec, int inPos, int inLength, int outPos, int outLength){
        int output = 0, i = 0;
        while (i < inLength && output < outLength) {
            char c = (char)(codec.bytes[inPos+i] & 0xff);
            if (c >= 0x20) {
                codec.chars[outPos + output++] = c;
                i++;
                // The '>' is copied and consumed before stopping, so the next read starts after
                // the tag.
                if (c == '>') break;
            }
            else switch (c) {
                case '\n':
                case '\r':
                case '\t':
                    codec.chars[outPos + output++] = c;
                    i++;
                    continue;

                // The control character is not consumed and no error is raised; the caller sees
                // the stop through the counts.
                default: 

                    // we mark exit point for the case when tag end is not reached.
                    codec.in_used = i;
                    codec.out_count = output;
                    return;
            }
        }
        codec.in_used = i;
        codec.out_count = output;
    }
}
