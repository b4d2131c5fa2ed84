/*
 * Holds the raw bytes of one page of a JET or ACE database file, together with its page number and
 * its database and table ids. It also defines codes for page types, object types and format
 * versions, and the two file signatures. Subclass constructors chain from a parent page, which
 * counts nesting depth and stops runs deeper than 255. Static helpers convert stored text to and
 * from Java characters. Plain text uses two bytes per character, low byte first. Compressed text
 * starts with the bytes FF FE and mixes one-byte and two-byte runs separated by zero bytes.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;

import java.sql.SQLException;

abstract class AccessPage {
    static final byte indexPageType = -1;
    static final byte invalidPageType = 0;
    static final byte dataPageType = 1;
    static final byte tableDefinitionPageType = 2;
    static final byte indexNodePageType = 3;
    static final byte leafNodePageType = 4;
    static final byte usageMapPageType = 5;
    static final byte unknownPageType = 9;
    static final int formObjectType = 0;
    static final int tableObjectType = 1;
    static final int macroObjectType = 2;
    static final int reservedObjectType = 3;
    static final int reportObjectType = 4;
    static final int viewObjectType = 5;
    static final int linkedTableObjectType = 6;
    static final int moduleObjectType = 7;
    static final int relationshipObjectType = 8;
    static final int unknownObjectType9 = 9;
    static final int unknownObjectType10 = 10;
    static final int databaseObjectType = 11;
    static final int noObjectType = 12;
    static final int noneObjectType = -1;
    /**
     * Indexed by the object type codes 0 to 11 and filled in the static block.
     */
    private static final String[] objectTypeNames;
    /**
     * The codes are ordered, and the isVersion helpers compare them with >=; no code 4 is defined.
     */
    static final int versionCode0 = 0;
    static final int versionCode1 = 1;
    static final int versionCode2 = 2;
    static final int versionCode3 = 3;
    static final int versionCode5 = 5;
    /**
     * Microsoft Access JET Database signature
     * */
    static final byte[] jetSignature;
    /**
     * Microsoft Access ACE Database signature
     * */
    static final byte[] aceSignature;
    static final byte plainDataFlag = (byte) 78;
    static final byte obfuscatedDataFlag = (byte) 83;
    /**
     * Page header size
     * */
    protected static final int pageHeaderSize = 12;
    /**
     * Page Number
     * */
    int pageNumber;
    /**
     * Copied from the parent page by the chaining constructor.
     */
    int databaseId;
    int tableId;
    /**
     * Byte 0 holds the page type that getPageType returns.
     */
    byte[] pageData;
    protected static final int maxRecursionDepth = 255;
    /**
     * Stays 0 for a page built with the no-argument constructor and is the parent's depth plus one
     * otherwise.
     */
    protected int recursionDepth = 0;
    protected static final int smallPageSize = 2048;
    protected static final int largePageSize = 4096;

    protected AccessPage(AccessPage accessPage, int pageNumber, byte[] pageData) throws SQLException {
        // The depth check runs before any field is copied, so a page nested 256 levels deep is
        // never built.
        recursionDepth = accessPage.recursionDepth + 1;
        if (recursionDepth > maxRecursionDepth) {
            throw SQLState.SQLException("Found some recursive information at page " + accessPage.pageNumber, 143360);
        }
        this.databaseId = accessPage.databaseId;
        this.tableId = accessPage.tableId;
        this.pageNumber = pageNumber;
        this.pageData = pageData;
        // The page is accepted only when the byte at index 1 equals 1, the dataPageType value.
        if (this.pageData[1] != dataPageType) {
            throw SQLState.SQLException("An invalid Access page " + pageNumber, 139264);
        }
    }
    /**
     * Leaves every field at its default, with depth 0 and no page check.
     */
    protected AccessPage() {}

    protected byte getPageType() {
        return this.pageData[0];
    }
    protected static String pageTypeName(byte b) {
        // The default label sits on the case 0 branch, so any unnamed code, 9 included, gives
        // "page type" plus the number, for example "page type9".
        switch (b) {
        case (byte) -1:
            return "index page";
        default:
        case (byte) 0:
            return "page type" + b;
        case (byte) 1:
            return "data page";
        case (byte) 2:
            return "table definition page";
        case (byte) 3:
            return "index node page";
        case (byte) 4:
            return "leaf node page";
        case (byte) 5:
            return "usage map page";
        }
    }

    protected static String objectTypeName(int i) {
        // Codes outside 0 to 11, such as noObjectType 12 or noneObjectType -1, are caught here and
        // reported as "Unkown" plus the number.
        try {
            return objectTypeNames[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            return "Unkown " + i;
        }
    }

    static final boolean isZero(int result) {
        return result == 0;
    }

    static final boolean isNonZero(int result) {
        return result != 0;
    }

    /**
     * Because the codes are ordered, a file with code 5 also passes the version 2 and version 3
     * checks.
     */
    static final boolean isVersion2OrLater(int code) {
        return code >= versionCode2;
    }

    static final boolean isVersion3OrLater(int code) {
        return code >= versionCode3;
    }

    static final boolean isVersion5OrLater(int code) {
        return code >= versionCode5;
    }

    /**
     * 缺省版本是UTF-16 （Unicode or UCS-2 Little endian）
     * */
    protected static Object decodeText(byte[] bytes, boolean allowCompressed) {
        return bytes == null ? null : decodeText(bytes, 0, bytes.length, allowCompressed);
    }
    /**
     * 这里面没有考虑到DBCS
     * */
    protected static Object decodeText(byte[] bytes, int offset, int length,
            boolean allowCompressed) {
        // The compressed path runs only when it is allowed and the text starts with FF FE; it
        // returns a String, while every other path returns a char[], hence the Object result.
        if (allowCompressed && length >= 2 && bytes[offset] == -1 && bytes[offset + 1] == -2) {
            offset += 2;
            length -= 2;
            StringBuffer stringbuffer = new StringBuffer(length);
            boolean singleByte = true;
            int index = 0;
            try {
                while (index < length) {
                    // A zero byte is never text: it switches between single-byte and two-byte
                    // mode, and decoding starts in single-byte mode.
                    if (bytes[offset] == 0)
                        singleByte = singleByte == false;
                    else if (singleByte)
                        stringbuffer.append((char) (bytes[offset] & 0xff));
                    else {
                        /** 低位字节在前 高位字节在后*/
                        stringbuffer.append((char) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8)));
                        // This extra step skips the high byte of the pair just read.
                        index++;
                        offset++;
                    }
                    index++;
                    offset++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Reached when a pair's high byte lies past the end of the array, so the low byte
                // is kept alone. For example, FF FE 41 00 42 01 decodes to "A" followed by U+0142.
                stringbuffer.append((char) (bytes[offset] & 0xff));
            }
            return stringbuffer.toString();
        }
        return decodeUnicodeChars(bytes, offset, length);
    }

    protected static char[] decodeUnicodeChars(byte[] array, int offset, int byteCount) {
        // An odd trailing byte is ignored, so 5 bytes give 2 chars.
        char[] result = new char[byteCount / 2];
        int ix = 0;
        try {
            for (ix = 0; ix < result.length; ix++) {
                result[ix] = (char) ((array[offset] & 0xff) + ((array[offset + 1] & 0xff) << 8));
                offset += 2;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the array ends after the low byte of a pair, that char is the low byte alone.
            result[ix] = (char) (array[offset] & 0xff);
        }
        return result;
    }

    /**
     * Checks only the start of the array, for the same marker decodeText uses to detect compressed
     * text.
     */
    protected static boolean hasUnicodeBom(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == -1 && bytes[1] == -2;
    }

    protected static byte[] toUnicodeBytes(String string) {
        if (string == null)
            return Sentinels.EMPTY_BYTES;
        // Writes the low byte then the high byte of each char, so "AB" becomes 41 00 42 00.
        byte[] result = new byte[string.length() << 1];
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            result[i << 1] = (byte) ch;
            result[(i << 1) + 1] = (byte) (ch >>> 8);
        }
        return result;
    }

    protected static byte[] toUnicodeBytes(char[] chars) {
        return (chars == null) ? Sentinels.EMPTY_BYTES : toUnicodeBytes(chars, 0, chars.length);
    }

    protected static byte[] toUnicodeBytes(char[] chars, int i, int length) {
        byte[] result = new byte[length << 1];
        for (int index = 0; index < length; index++) {
            char c = chars[i + index];
            result[index << 1] = (byte) c;
            result[(index << 1) + 1] = (byte) (c >>> 8);
        }
        return result;
    }

    protected static byte[] toCompressedBytes(char[] chars,
            AccessColumn2 abstractcolumn) {
        return chars == null ? null : toCompressedBytes(chars, 0, chars.length,
                abstractcolumn);
    }

    private static byte[] toCompressedBytes(char[] chars, int i, int length,
            AccessColumn2 abstractcolumn) {
        // Compression is only attempted for compressible columns and short enough values
        if (!(abstractcolumn.autoIncrement || abstractcolumn.getType() == -1)
                || abstractcolumn.noCompression
                || (abstractcolumn.getType() == -1 ? length > 32 : abstractcolumn.getSize() <= 2)) {
            return toUnicodeBytes(chars, i, length);
        }
        ByteArrayBuilder bytebuffer = new ByteArrayBuilder(length * 2 + 2);
        boolean singleByte = true;
        // The FF FE marker tells decodeText to use the compressed path.
        bytebuffer.append((byte) -1);
        bytebuffer.append((byte) -2);
        int index = 0;
        while (index < length) {
            char c = chars[i + index];
            // Stops at a char whose low byte is zero, because that byte would be read back as a
            // mode switch; index then stays below length and forces the plain result.
            if ((c & 0xff) == 0)
                break;
            // A char with a zero high byte takes one byte; changing mode first writes a zero
            // separator.
            if ((c & 0xff00) == 0) {
                if (!singleByte) {
                    singleByte = true;
                    bytebuffer.append((byte) 0);
                }
                bytebuffer.append((byte) (c & 0xff));
            } else {
                if (singleByte) {
                    singleByte = false;
                    bytebuffer.append((byte) 0);
                }
                bytebuffer.append((byte) (c & 0xff));
                bytebuffer.append((byte) (c >>> 8));
            }
            index++;
        }
        // The compressed form is kept only if every char was written, it saves at least 2 bytes,
        // and for type -1 columns it stays under 256 bytes. "ABCD" is 8 bytes plain and 6 bytes
        // compressed (FF FE 41 42 43 44), so it is kept; "AB" is 4 bytes either way, so plain
        // bytes are returned.
        return index == length
                && (length << 1) - bytebuffer.length() >= 2
                && (abstractcolumn.getType() != -1
                        || (bytebuffer.length() < 256))
                        ? bytebuffer.toByteArray()
                        : toUnicodeBytes(chars, i, length);
    }

    static {
        // getBytes uses the platform default charset; both signature strings are ASCII.
        objectTypeNames = new String[] { "Form", "TABLE", "Macro",
                "RESERVED NAME", "Report", "VIEW", "LINKED TABLE", "Module",
                "Relationship", "Unknown 9", "Unknown 10", "Database" };
        jetSignature = "Standard Jet DB".getBytes();
        aceSignature = "Standard ACE DB".getBytes();
    }
}
