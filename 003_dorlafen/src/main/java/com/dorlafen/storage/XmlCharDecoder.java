package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Decodes UTF-16 with the high byte first, two bytes per char.
 */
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
        char char1=0;
        int i=0,k=0;
        // An odd trailing byte is not consumed; byteCount reports how many bytes were used.
        for(i=0;i+1 < bytesLen && k < charsLen;i+=2){
            char1 = (char)((0xFF & ((int)cb.bytes[offset+i]))<<8 | (0xFF & ((int)cb.bytes[offset+i+1])));
            // Control characters other than tab, LF and CR are rejected in strict mode and passed
            // through otherwise.
            if(char1 < 0x20) {
                switch (char1) {
                    case 0x09:
                    case 0x0A:
                    case 0x0D:
                        break;
                    default:
                        if(xmlStrict)
                            throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x", 787202);
                }
            }else{
                // A char never exceeds 0xFFFF, so in strict mode surrogate halves and
                // 0xFFFE/0xFFFF are rejected.
                if(xmlStrict && char1 > 0xD7FF) {
                    if (
                            (char1 < 0xE000 || char1 > 0xFFFD)
                                    &&
                                    (0x10000 > char1 || char1 > 0x10FFFF)
                    )
                        throw SQLState.SQLException("err:XQST0090 Illegal XML Character: 0x" + Integer.toHexString(char1), 787202);
                }
            }
            cb.chars[charsOff + k++] = char1;
        }
        cb.in_offset =offset;
        cb.out_offset=charsOff;
        cb.in_used=i;
        cb.out_count=k;
    }

    @Override
    public void decodeFast(CharBuffer cb, int offset, int bytesLen, int charsOff, int charsLen) {
        char char1=0;
        int i=0,k=0;
        for(i=0;i+1 < bytesLen && k < charsLen;i+=2){
            char1 = (char)((0xFF & ((int)cb.bytes[offset+i]))<<8 | (0xFF & ((int)cb.bytes[offset+i+1])));
            if(char1 < 0x20) {
                switch (char1) {
                    case 0x09:
                    case 0x0A:
                    case 0x0D:
                        break;
                    default:
                        cb.in_used=i;
                        cb.out_count=k;
                        return;
                }
            }else{
                if(char1 > 0xD7FF) {
                    if (
                            (char1 < 0xE000 || char1 > 0xFFFD)
                                    &&
                                    (0x10000 > char1 || char1 > 0x10FFFF)
                    )
                        break;
                }
            }
            cb.chars[charsOff + k++] = char1;
            if(char1 == '>'){
                i+=2;
                break;
            }
        }
        cb.in_used=i;
        cb.out_count=k;
    }
}
