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
    public int getCharSize() {
        return 2;
    }
    @Override
    public int getUnitSize() {
        return 2;
    }

    /**
     * Decode UTF-16 Characters
     */
    @Override
    public void decodeChars(CharBuffer cb, int offset, int bytesLen, int charsOff, int charsLen) throws SQLException {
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
        cb.byteOffset =offset;
        cb.charOffset=charsOff;
        cb.byteCount=i;
        cb.charCount=k;
    }

    @Override
    public void decodeToTag(CharBuffer cb, int offset, int bytesLen, int charsOff, int charsLen) {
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
                        cb.byteCount=i;
                        cb.charCount=k;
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
        cb.byteCount=i;
        cb.charCount=k;
    }
}
