/*
 * Holds shared constants and helpers for pages of an Access database file: page-type and
 * object-type codes with readable names, tests on the format flag, and the text codecs used for
 * column values. Text is written as little-endian UTF-16, or in a compressed form that starts with
 * the bytes 0xFF 0xFE and switches between one-byte and two-byte characters at each zero byte.
 * decodeString reads both forms, and encodeColumnCharRange decides per column whether the
 * compressed form is worth writing. A page built from a parent inherits its salt and format flag
 * and counts its nesting depth, so chains deeper than 255 are rejected.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteSink;
import com.dorlafen.global.Constants;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

abstract class AccessPage {
    static final byte INDEX_PAGE_TYPE = -1;
    static final byte HEADER_PAGE_TYPE = 0;
    static final byte DATA_PAGE_TYPE = 1;
    static final byte TABLE_DEF_PAGE_TYPE = 2;
    static final byte INDEX_NODE_PAGE_TYPE = 3;
    static final byte LEAF_NODE_PAGE_TYPE = 4;
    static final byte USAGE_MAP_PAGE_TYPE = 5;

    static final int OBJ_FORM = 0;
    static final int OBJ_TABLE = 1;
    static final int OBJ_MACRO = 2;
    static final int OBJ_RESERVED_NAME = 3;
    static final int OBJ_REPORT = 4;
    static final int OBJ_VIEW = 5;
    static final int OBJ_LINKED_TABLE = 6;
    static final int OBJ_MODULE = 7;
    static final int OBJ_RELATIONSHIP = 8;
    static final int OBJ_UNKNOWN_9 = 9;
    static final int OBJ_UNKNOWN_10 = 10;
    static final int OBJ_DATABASE = 11;
    static final int OBJ_UNKNOWN_12 = 12;
    static final int OBJ_TYPE_NONE = -1;

    /**
     * Indexed by the OBJ_ constants 0 through 11. OBJ_UNKNOWN_12 and OBJ_TYPE_NONE fall outside
     * the array and get a generic name from objectTypeName.
     */
    private static final String[] OBJECT_TYPE_NAMES = {"Form", "TABLE", "Macro",
                                                       "RESERVED NAME", "Report",
                                                       "VIEW", "LINKED TABLE",
                                                       "Module", "Relationship",
                                                       "Unknown 9", "Unknown 10",
                                                       "Database"
    };

    static final int RELATION_FLAG_0 = 0;
    static final int RELATION_FLAG_1 = 1;
    static final int RELATION_FLAG_2 = 2;
    static final int RELATION_FLAG_3 = 3;

    static final byte[] JET_DB_SIGNATURE = "Standard Jet DB".getBytes();
    static final byte[] ACE_DB_SIGNATURE = "Standard ACE DB".getBytes();

    static final byte MARKER_N = (byte)'N';
    static final byte MARKER_S = (byte)'S';

    protected static final int HEADER_SIZE = 12;

    int pageNumber;
    int dbSalt;
    int dbFlags;
    byte[] pageData;
    protected static final int MAX_BYTE_VALUE = 255;
    protected int recursionDepth = 0;

    /**
     * PAGE_SIZE works out to 4096 bytes.
     */
    protected static final int HALF_PAGE_SIZE = 0x00000800;
    protected static final int PAGE_SIZE = (HALF_PAGE_SIZE * 2);

    /**
     * HEADER_PAGE_TYPE has no case of its own, so like any unknown code it is named just "page".
     */
    protected static String pageTypeName(byte pageType) {
        switch(pageType) {
            case INDEX_PAGE_TYPE:
                return "index page";
            case DATA_PAGE_TYPE:
                return "data page";
            case TABLE_DEF_PAGE_TYPE:
                return "table definition page";
            case INDEX_NODE_PAGE_TYPE:
                return "index node page";
            case LEAF_NODE_PAGE_TYPE:
                return "leaf node page";
            case USAGE_MAP_PAGE_TYPE:
                return "usage map page";
            default:
                return "page";
        }
    }

    /**
     * Any index outside the array, negative ones included, is caught and turned into a generic
     * label followed by the number, for example for 12.
     */
    protected static String objectTypeName(int objType) {
        try {
            return OBJECT_TYPE_NAMES[objType];
        } catch (ArrayIndexOutOfBoundsException e) {
            return new StringBuffer().append("Unkown ").append(objType).toString();
        }
    }

    /**
     * Jet is flag zero and ACE is any other value, so exactly one of isJetFormat and isAceFormat
     * holds for a given flag.
     */
    static final boolean isJetFormat(int dbFlags) {
        return (dbFlags == 0);
    }

    static final boolean isAceFormat(int dbFlags) {
        return (dbFlags != 0);
    }

    /**
     * Plain numeric comparisons: any flag of 2 or more passes this test, and 3 or more passes the
     * next one.
     */
    static final boolean isVersionTwoOrLater(int dbFlags) {
        return (dbFlags >= 0x00000002);
    }

    static final boolean isVersionThreeOrLater(int dbFlags) {
        return (dbFlags >= 0x00000003);
    }

    /**
     * The page type is the first byte, matching the *_PAGE_TYPE constants.
     */
    protected byte getPageType() {
        return pageData[0];
    }

    protected AccessPage() {}

    /**
     * Each child page sits one level deeper than its parent, and more than 255 levels throws with
     * code 143360. The page must hold the value 1 in its second byte; otherwise it is rejected
     * with code 139264, after the fields have already been set.
     */
    protected AccessPage(AccessPage parentPage, int pageNumber, byte[] pageData) throws SQLException {
        recursionDepth = parentPage.recursionDepth + 1;
        if (recursionDepth > MAX_BYTE_VALUE) {
            throw SQLState.SQLException("Found some recursive information at page "+parentPage.pageNumber,
                    143360);
        }
        dbSalt = parentPage.dbSalt;
        dbFlags = parentPage.dbFlags;
        this.pageNumber = pageNumber;
        this.pageData = pageData;
        if (this.pageData[1] != DATA_PAGE_TYPE) {
            throw SQLState.SQLException("An invalid Access page "+pageNumber,
                    139264);
        }
    }

    /**
     * Returns null for null input. Otherwise the result is a String for compressed text and a
     * char[] for plain UTF-16, so callers must handle both types.
     */
    protected static Object decodeValue(byte[] dataBytes, boolean inUTF16) {
        return dataBytes == null ? null :
                decodeString(dataBytes, 0, dataBytes.length, inUTF16);
    }

    protected static Object decodeString(byte[] dataBytes, int offset, int length, boolean inUTF16) {
        // Compressed text: a 0xFF 0xFE marker, then runs of one-byte and
        // two-byte characters, each run switch signalled by a zero byte.
        if (inUTF16 && length >= 2 &&
                dataBytes[offset] == -1 && dataBytes[offset+1] == -2) {

            // This skips the two marker bytes, and the loop then starts in one-byte mode. For
            // example, FF FE 41 42 00 34 12 decodes as 'A', 'B', a toggle, then the two-byte
            // character 0x1234.
            offset += 2;
            length -= 2;

            StringBuffer textBuilder = new StringBuffer(length);
            boolean compressedText = true;
            try {
                for (int count = 0; count < length; ++count) {
                    if (dataBytes[offset] == 0x00) {
                        compressedText = !compressedText;
                    } else {
                        if (compressedText) {
                            textBuilder.append((char) (dataBytes[offset] & 0x00FF));
                        } else {
                            textBuilder.append((char) ((dataBytes[offset] & 0x00FF) +
                                    ((dataBytes[offset + 1] & 0x00FF) << 8)));
                            // A two-byte character uses an extra byte, so count and offset each
                            // advance once here and again at the end of the loop.
                            ++count;
                            ++offset;
                        }
                    }
                    ++offset;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                textBuilder.append((char) (dataBytes[offset] & 0x00FF));
            }
            return textBuilder.toString();
        }

        // Without the marker, or when inUTF16 is false, the bytes are read as plain UTF-16 and a
        // char[] is returned.
        return decodeUtf16Chars(dataBytes, offset, length);
    }

    /**
     * Reads little-endian pairs. An odd length drops the last byte, so 5 bytes give 2 characters.
     * If the array ends in the middle of a pair, the low byte fills that slot and any later slots
     * stay zero.
     */
    protected static char[] decodeUtf16Chars(byte[] dataBytes, int offset, int length) {
        char[] charBuffer = new char[length/2];
        int count = 0;
        try {
            for (count = 0; count < charBuffer.length; ++count) {
                charBuffer[count] = (char)((dataBytes[offset] & 0x00FF) +
                        ((dataBytes[offset+1] & 0x00FF) << 8));
                offset += 2;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            charBuffer[count] = (char) (dataBytes[offset] & 0x00FF);
        }
        return charBuffer;
    }

    protected static boolean hasUnicodeBom(byte[] dataBytes) {
        return (dataBytes.length > 1 && dataBytes[0] == -1 && dataBytes[1] == -2);
    }

    /**
     * Writes each char low byte first, two bytes per char, so "Hi" becomes 48 00 69 00. Null gives
     * the empty array rather than null.
     */
    protected static byte[] encodeString(String textValue) {
        if (textValue == null) {
            return Constants.EMPTY_BYTES;
        }

        byte[] dataBytes = new byte[textValue.length() << 1];
        for (int count = 0; count < textValue.length(); ++count) {
            char codePointValue = textValue.charAt(count);
            dataBytes[count << 1] = (byte)codePointValue;
            dataBytes[(count << 1)+1] = (byte)(codePointValue >>> 8);
        }
        return dataBytes;
    }

    protected static byte[] encodeChars(char[] charBuffer) {
        return charBuffer == null ? Constants.EMPTY_BYTES :
                encodeCharRange(charBuffer, 0, charBuffer.length);
    }

    protected static byte[] encodeCharRange(char[] charBuffer, int offset, int length) {
        byte[] dataBytes = new byte[length << 1];
        for (int index = 0; index < length; ++index) {
            char codePointValue = charBuffer[offset + index];
            dataBytes[index << 1] = (byte)codePointValue;
            dataBytes[(index << 1)+1] = (byte)(codePointValue >>> 8);
        }
        return dataBytes;
    }

    /**
     * Unlike encodeChars, null input returns null here.
     */
    protected static byte[] encodeColumnChars(char[] charBuffer, JetColumn column) {
        return charBuffer == null ? null :
                encodeColumnCharRange(charBuffer, 0, charBuffer.length, column);
    }

    private static byte[] encodeColumnCharRange(char[] charBuffer, int offset, int length, JetColumn column) {
        boolean compressText;
        // -1 is Types.LONGVARCHAR. Compression is considered only for variable-length columns that
        // are marked compressedUnicode or are of that type. Long text qualifies only up to 32
        // characters, and other columns only when their length exceeds 2.
        if ((column.compressedUnicode || column.getType() == -1) && !column.fixedLength) {
            switch(column.getType()) {
                case -1:
                    compressText = length <= 32;
                    break;
                default:
                    compressText = column.getLength() > 2;
            }
        } else {
            compressText = false;
        }

        byte[] returnValue = null;
        if (compressText) {
            boolean compressedText = true;
            int count;

            ByteSink byteOut = new ByteSink((length * 2) + 2);
            byteOut.write((byte) -1);
            byteOut.write((byte) -2);
            for (count = 0; count < length; ++count) {
                char charCode = charBuffer[offset + count];
                // A character whose low byte is zero would read back as a toggle byte, so it ends
                // compression and the plain form is used instead.
                if ((charCode & 0x00FF) == 0x0000) {
                    break;
                } else if ((charCode & 0xFF00) == 0x0000) {
                    if (!compressedText) {
                        compressedText = true;
                        // HEADER_PAGE_TYPE is zero and serves here as the toggle byte between
                        // one-byte and two-byte runs.
                        byteOut.write(AccessPage.HEADER_PAGE_TYPE);
                    }
                    byteOut.write((byte) (charCode & 0x00FF));
                } else {
                    if (compressedText) {
                        compressedText = false;
                        byteOut.write(AccessPage.HEADER_PAGE_TYPE);
                    }
                    byteOut.write((byte) (charCode & 0x00FF));
                    byteOut.write((byte) (charCode >>> 8));
                }
            }
            // use the compressed form only when it saves at least two bytes
            if (count == length && (((length << 1) - byteOut.size()) >= 2)) {
                // Example: "abc" is 6 bytes plain and 5 compressed (FF FE 61 62 63), saving only
                // 1, so the plain form is kept; "abcd" is 8 against 6 and is compressed. Long text
                // must also come to fewer than 256 bytes.
                switch(column.getType()) {
                    case -1:
                        if (byteOut.size() < 256) {
                            returnValue = byteOut.toByteArray();
                        }
                        break;
                    default:
                        returnValue = byteOut.toByteArray();
                        break;
                }
            }
        }

        // Falls back to plain UTF-16 whenever compression was not tried, was aborted, or saved too
        // little.
        if (returnValue == null) {
            returnValue = encodeCharRange(charBuffer, offset, length);
        }
        return returnValue;
    }
}
