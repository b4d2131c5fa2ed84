/*
 * Maps a charset name to a decoder. Five families of names get dedicated decoder classes through
 * an integer code table built once at class load. Any other name goes to a code-page decoder when
 * StringCodec knows a code page for it, and otherwise to a decoder built from the name itself.
 */
package com.dorlafen.charset;

import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.StringCodec;

/**
 * Contains static methods for getting a character decoder.
 *
 * @see CharDecoder
 */
public class CharsetResolver {

    // Optimized charsets
    private static final int CODE_UTF8 = 1,
                             CODE_ASCII = 2,
                             CODE_ISO88591 = 3,
                             CODE_UTF16LE = 4,
                             CODE_UTF16BE = 5;
    /**
     * Maps each charset name to one of the five CODE_ constants, with several aliases sharing a
     * code.
     */
    private static ObjectIntHashMap charsetCodes;

    static {
        charsetCodes = new ObjectIntHashMap(30, true);
        charsetCodes.put("UTF-8", CODE_UTF8);
        charsetCodes.put("UTF8", CODE_UTF8);
        charsetCodes.put("US-ASCII", CODE_ASCII);
        charsetCodes.put("ASCII", CODE_ASCII);
        charsetCodes.put("ISO-8859-1", CODE_ISO88591);
        charsetCodes.put("ISO8859_1", CODE_ISO88591);
        charsetCodes.put("UnicodeLittle", CODE_UTF16LE);
        charsetCodes.put("UnicodeLittleUnmarked", CODE_UTF16LE);
        charsetCodes.put("UTF-16LE", CODE_UTF16LE);
        // Plain "UTF-16" and "UTF16" go to the same decoder as the big-endian names.
        charsetCodes.put("UTF-16", CODE_UTF16BE);
        charsetCodes.put("UnicodeBig", CODE_UTF16BE);
        charsetCodes.put("UnicodeBigUnmarked", CODE_UTF16BE);
        charsetCodes.put("UTF-16BE", CODE_UTF16BE);
        charsetCodes.put("UTF16", CODE_UTF16BE);
    }

    /**
     * Returns a char decoder for the charset with the given canonical name.
     *
     * @param charset the canonical charset name
     * @return the decoder instance
     */
    static CharDecoder forName(String charset) {
        // A name with no entry matches none of the cases and falls through to the code-page lookup
        // below.
        switch (charsetCodes.get(charset)) {
            case CODE_UTF8:
                return new Utf8Codec();

            case CODE_ASCII:
                return new AsciiCodec();

            case CODE_ISO88591:
                return new Latin1Codec();

            case CODE_UTF16LE:
                return new Utf16LeCodec();

            case CODE_UTF16BE:
                return new Utf16Decoder();
        }

        // A negative code page means none was found, so the name itself is handed to NamedCodec.
        int codePage = StringCodec.getCodePage(charset);
        return codePage >= 0 ? (CharDecoder) new CodePageCodec(codePage) : (CharDecoder) new NamedCodec(charset);
    }
}
