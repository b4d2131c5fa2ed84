/*
 * Maps XML encoding names to Java charset names, lends out pooled document loaders and string
 * readers for parsing, and treats XML element trees as tables of rows. buildTable derives a
 * NodeTable's columns either from an attribute holding three comma-separated integers or from the
 * attributes and children of sample rows. countValues, valuesAt and valueAt read rows back, with
 * findValue doing the column reads. addRecord, updateChild, renameEntries, clearMatching and
 * removeChildAt change rows through putValue, setExistingValue and takePath, each of which walks a
 * QualifiedName's parts one level per call. An instance owns the loader and reader pools, and
 * close() empties and drops the loader pool. The remaining static helpers read child values and
 * attributes as strings, ints or booleans.
 */
package com.dorlafen.xml.doc;

import com.dorlafen.codec.Base64Util;
import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.ParserSettings;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ColumnMetrics;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.text.StringUtils;
import com.dorlafen.xml.AttributeDefinition;
import com.dorlafen.xml.AttributeNode;
import com.dorlafen.xml.CDataSection;
import com.dorlafen.xml.Element;
import com.dorlafen.xml.ElementVisitor;
import com.dorlafen.xml.MultiValue;
import com.dorlafen.xml.QueryException;
import com.dorlafen.xml.XmlDeclaration;
import com.dorlafen.xml.XmlDocument;
import com.dorlafen.xml.XmlUtils;
import com.dorlafen.parser2.XmlStringReader;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Instance state is limited to the two pools and the settings and options handed to new loaders;
 * every table and tree helper is static and works only on the elements passed to it.
 */
public class ByteArrays {

    /**
     * resolveEncodingAlias looks names up in this cache, and every key in it is written in upper
     * case.
     */
    private static BaseCache encodingAliases;

    // Leading bytes of a document and the encoding each of them indicates
    protected static final byte[][] encodingSignatures;
    /**
     * Paired by index with encodingSignatures: entry i names the encoding for signature row i.
     * Both arrays hold eight entries, so an entry added to one array must be added to the other at
     * the same position.
     */
    protected static final String[] signatureEncodings;

    static {
        // Filled once at class load. Several spellings map onto one Java name; for example
        // "LATIN1", "L1", "ISO-8859-1", "ISO_8859-1" and "CP819" all resolve to "ISO8859_1".
        encodingAliases = new BaseCache(640, true);
        encodingAliases.put("EBCDIC-CP-US", "Cp037");
        encodingAliases.put("EBCDIC-CP-CA", "Cp037");
        encodingAliases.put("EBCDIC-CP-NL", "Cp037");
        encodingAliases.put("EBCDIC-CP-WT", "Cp037");
        encodingAliases.put("EBCDIC-CP-DK", "Cp277");
        encodingAliases.put("EBCDIC-CP-NO", "Cp277");
        encodingAliases.put("EBCDIC-CP-FI", "Cp278");
        encodingAliases.put("EBCDIC-CP-SE", "Cp278");
        encodingAliases.put("EBCDIC-CP-IT", "Cp280");
        encodingAliases.put("EBCDIC-CP-ES", "Cp284");
        encodingAliases.put("EBCDIC-CP-GB", "Cp285");
        encodingAliases.put("EBCDIC-CP-FR", "Cp297");
        encodingAliases.put("EBCDIC-CP-AR1", "Cp420");
        encodingAliases.put("EBCDIC-CP-GR", "Cp423");
        encodingAliases.put("EBCDIC-CP-HE", "Cp424");
        encodingAliases.put("EBCDIC-CP-BE", "Cp500");
        encodingAliases.put("EBCDIC-CP-CH", "Cp500");
        encodingAliases.put("EBCDIC-CP-ROECE", "Cp870");
        encodingAliases.put("EBCDIC-CP-YU", "Cp870");
        encodingAliases.put("EBCDIC-CP-IS", "Cp871");
        encodingAliases.put("EBCDIC-CP-TR", "Cp905");
        encodingAliases.put("EBCDIC-CP-AR2", "Cp918");
        // Both unmarked 16-bit names map to "Unicode", while the explicit byte-order names
        // "UTF-16BE" and "UTF-16LE" further down map to themselves.
        encodingAliases.put("UTF-16", "Unicode");
        encodingAliases.put("ISO-10646-UCS-2", "Unicode");
        encodingAliases.put("ANSI_X3.4-1986", "ASCII");
        encodingAliases.put("ASCII", "ASCII");
        encodingAliases.put("CP367", "ASCII");
        encodingAliases.put("CSASCII", "ASCII");
        encodingAliases.put("IBM-367", "ASCII");
        encodingAliases.put("IBM367", "ASCII");
        encodingAliases.put("ISO-IR-6", "ASCII");
        encodingAliases.put("ISO646-US", "ASCII");
        encodingAliases.put("ISO_646.IRV:1991", "ASCII");
        encodingAliases.put("US", "ASCII");
        encodingAliases.put("US-ASCII", "ASCII");
        encodingAliases.put("BIG5", "BIG5");
        encodingAliases.put("CSBIG5", "BIG5");
        // Each code page appears under several spellings, with and without a hyphen and with a
        // "CS" prefix, all mapping to the same "Cp" name.
        encodingAliases.put("CP037", "Cp037");
        encodingAliases.put("CSIBM037", "Cp037");
        encodingAliases.put("IBM-37", "Cp037");
        encodingAliases.put("IBM037", "Cp037");
        encodingAliases.put("CP1026", "Cp1026");
        encodingAliases.put("CSIBM1026", "Cp1026");
        encodingAliases.put("IBM-1026", "Cp1026");
        encodingAliases.put("IBM1026", "Cp1026");
        encodingAliases.put("CP1047", "Cp1047");
        encodingAliases.put("IBM-1047", "Cp1047");
        encodingAliases.put("IBM1047", "Cp1047");
        encodingAliases.put("CCSID01140", "Cp1140");
        encodingAliases.put("CP01140", "Cp1140");
        encodingAliases.put("IBM-1140", "Cp1140");
        encodingAliases.put("IBM01140", "Cp1140");
        encodingAliases.put("CCSID01141", "Cp1141");
        encodingAliases.put("CP01141", "Cp1141");
        encodingAliases.put("IBM-1141", "Cp1141");
        encodingAliases.put("IBM01141", "Cp1141");
        encodingAliases.put("CCSID01142", "Cp1142");
        encodingAliases.put("CP01142", "Cp1142");
        encodingAliases.put("IBM-1142", "Cp1142");
        encodingAliases.put("IBM01142", "Cp1142");
        encodingAliases.put("CCSID01143", "Cp1143");
        encodingAliases.put("CP01143", "Cp1143");
        encodingAliases.put("IBM-1143", "Cp1143");
        encodingAliases.put("IBM01143", "Cp1143");
        encodingAliases.put("CCSID01144", "Cp1144");
        encodingAliases.put("CP01144", "Cp1144");
        encodingAliases.put("IBM-1144", "Cp1144");
        encodingAliases.put("IBM01144", "Cp1144");
        encodingAliases.put("CCSID01145", "Cp1145");
        encodingAliases.put("CP01145", "Cp1145");
        encodingAliases.put("IBM-1145", "Cp1145");
        encodingAliases.put("IBM01145", "Cp1145");
        encodingAliases.put("CCSID01146", "Cp1146");
        encodingAliases.put("CP01146", "Cp1146");
        encodingAliases.put("IBM-1146", "Cp1146");
        encodingAliases.put("IBM01146", "Cp1146");
        encodingAliases.put("CCSID01147", "Cp1147");
        encodingAliases.put("CP01147", "Cp1147");
        encodingAliases.put("IBM-1147", "Cp1147");
        encodingAliases.put("IBM01147", "Cp1147");
        encodingAliases.put("CCSID01148", "Cp1148");
        encodingAliases.put("CP01148", "Cp1148");
        encodingAliases.put("IBM-1148", "Cp1148");
        encodingAliases.put("IBM01148", "Cp1148");
        encodingAliases.put("CCSID01149", "Cp1149");
        encodingAliases.put("CP01149", "Cp1149");
        encodingAliases.put("IBM-1149", "Cp1149");
        encodingAliases.put("IBM01149", "Cp1149");
        encodingAliases.put("WINDOWS-1250", "Cp1250");
        encodingAliases.put("WINDOWS-1251", "Cp1251");
        encodingAliases.put("WINDOWS-1252", "Cp1252");
        encodingAliases.put("WINDOWS-1253", "Cp1253");
        encodingAliases.put("WINDOWS-1254", "Cp1254");
        encodingAliases.put("WINDOWS-1255", "Cp1255");
        encodingAliases.put("WINDOWS-1256", "Cp1256");
        encodingAliases.put("WINDOWS-1257", "Cp1257");
        encodingAliases.put("WINDOWS-1258", "Cp1258");
        encodingAliases.put("CP273", "Cp273");
        encodingAliases.put("CSIBM273", "Cp273");
        encodingAliases.put("IBM-273", "Cp273");
        encodingAliases.put("IBM273", "Cp273");
        encodingAliases.put("CP277", "Cp277");
        encodingAliases.put("CSIBM277", "Cp277");
        encodingAliases.put("IBM-277", "Cp277");
        encodingAliases.put("IBM277", "Cp277");
        encodingAliases.put("CP278", "Cp278");
        encodingAliases.put("CSIBM278", "Cp278");
        encodingAliases.put("IBM-278", "Cp278");
        encodingAliases.put("IBM278", "Cp278");
        encodingAliases.put("CP280", "Cp280");
        encodingAliases.put("CSIBM280", "Cp280");
        encodingAliases.put("IBM-280", "Cp280");
        encodingAliases.put("IBM280", "Cp280");
        encodingAliases.put("CP284", "Cp284");
        encodingAliases.put("CSIBM284", "Cp284");
        encodingAliases.put("IBM-284", "Cp284");
        encodingAliases.put("IBM284", "Cp284");
        encodingAliases.put("CP285", "Cp285");
        encodingAliases.put("CSIBM285", "Cp285");
        encodingAliases.put("IBM-285", "Cp285");
        encodingAliases.put("IBM285", "Cp285");
        encodingAliases.put("CP290", "Cp290");
        encodingAliases.put("CSIBM290", "Cp290");
        encodingAliases.put("EBCDIC-JP-KANA", "Cp290");
        encodingAliases.put("IBM-290", "Cp290");
        encodingAliases.put("IBM290", "Cp290");
        encodingAliases.put("CP297", "Cp297");
        encodingAliases.put("CSIBM297", "Cp297");
        encodingAliases.put("IBM-297", "Cp297");
        encodingAliases.put("IBM297", "Cp297");
        encodingAliases.put("CP420", "Cp420");
        encodingAliases.put("CSIBM420", "Cp420");
        encodingAliases.put("IBM-420", "Cp420");
        encodingAliases.put("IBM420", "Cp420");
        encodingAliases.put("CP424", "Cp424");
        encodingAliases.put("CSIBM424", "Cp424");
        encodingAliases.put("IBM-424", "Cp424");
        encodingAliases.put("IBM424", "Cp424");
        // Bare code page numbers such as "437" and "850" are accepted as keys too.
        encodingAliases.put("437", "Cp437");
        encodingAliases.put("CP437", "Cp437");
        encodingAliases.put("CSPC8CODEPAGE437", "Cp437");
        encodingAliases.put("IBM-437", "Cp437");
        encodingAliases.put("IBM437", "Cp437");
        encodingAliases.put("CP500", "Cp500");
        encodingAliases.put("CSIBM500", "Cp500");
        encodingAliases.put("IBM-500", "Cp500");
        encodingAliases.put("IBM500", "Cp500");
        encodingAliases.put("CP775", "Cp775");
        encodingAliases.put("CSPC775BALTIC", "Cp775");
        encodingAliases.put("IBM-775", "Cp775");
        encodingAliases.put("IBM775", "Cp775");
        encodingAliases.put("850", "Cp850");
        encodingAliases.put("CP850", "Cp850");
        encodingAliases.put("CSPC850MULTILINGUAL", "Cp850");
        encodingAliases.put("IBM-850", "Cp850");
        encodingAliases.put("IBM850", "Cp850");
        encodingAliases.put("852", "Cp852");
        encodingAliases.put("CP852", "Cp852");
        encodingAliases.put("CSPCP852", "Cp852");
        encodingAliases.put("IBM-852", "Cp852");
        encodingAliases.put("IBM852", "Cp852");
        encodingAliases.put("855", "Cp855");
        encodingAliases.put("CP855", "Cp855");
        encodingAliases.put("CSIBM855", "Cp855");
        encodingAliases.put("IBM-855", "Cp855");
        encodingAliases.put("IBM855", "Cp855");
        encodingAliases.put("857", "Cp857");
        encodingAliases.put("CP857", "Cp857");
        encodingAliases.put("CSIBM857", "Cp857");
        encodingAliases.put("IBM-857", "Cp857");
        encodingAliases.put("IBM857", "Cp857");
        encodingAliases.put("CCSID00858", "Cp858");
        encodingAliases.put("CP00858", "Cp858");
        encodingAliases.put("IBM-858", "Cp858");
        encodingAliases.put("IBM00858", "Cp858");
        encodingAliases.put("860", "Cp860");
        encodingAliases.put("CP860", "Cp860");
        encodingAliases.put("CSIBM860", "Cp860");
        encodingAliases.put("IBM-860", "Cp860");
        encodingAliases.put("IBM860", "Cp860");
        encodingAliases.put("861", "Cp861");
        encodingAliases.put("CP-IS", "Cp861");
        encodingAliases.put("CP861", "Cp861");
        encodingAliases.put("CSIBM861", "Cp861");
        encodingAliases.put("IBM-861", "Cp861");
        encodingAliases.put("IBM861", "Cp861");
        encodingAliases.put("862", "Cp862");
        encodingAliases.put("CP862", "Cp862");
        encodingAliases.put("CSPC862LATINHEBREW", "Cp862");
        encodingAliases.put("IBM-862", "Cp862");
        encodingAliases.put("IBM862", "Cp862");
        encodingAliases.put("863", "Cp863");
        encodingAliases.put("CP863", "Cp863");
        encodingAliases.put("CSIBM863", "Cp863");
        encodingAliases.put("IBM-863", "Cp863");
        encodingAliases.put("IBM863", "Cp863");
        encodingAliases.put("CP864", "Cp864");
        encodingAliases.put("CSIBM864", "Cp864");
        encodingAliases.put("IBM-864", "Cp864");
        encodingAliases.put("IBM864", "Cp864");
        encodingAliases.put("865", "Cp865");
        encodingAliases.put("CP865", "Cp865");
        encodingAliases.put("CSIBM865", "Cp865");
        encodingAliases.put("IBM-865", "Cp865");
        encodingAliases.put("IBM865", "Cp865");
        encodingAliases.put("866", "Cp866");
        encodingAliases.put("CP866", "Cp866");
        encodingAliases.put("CSIBM866", "Cp866");
        encodingAliases.put("IBM-866", "Cp866");
        encodingAliases.put("IBM866", "Cp866");
        encodingAliases.put("CP-AR", "Cp868");
        encodingAliases.put("CP868", "Cp868");
        encodingAliases.put("CSIBM868", "Cp868");
        encodingAliases.put("IBM-868", "Cp868");
        encodingAliases.put("IBM868", "Cp868");
        encodingAliases.put("CP-GR", "Cp869");
        encodingAliases.put("CP869", "Cp869");
        encodingAliases.put("CSIBM869", "Cp869");
        encodingAliases.put("IBM-869", "Cp869");
        encodingAliases.put("IBM869", "Cp869");
        encodingAliases.put("CP870", "Cp870");
        encodingAliases.put("CSIBM870", "Cp870");
        encodingAliases.put("IBM-870", "Cp870");
        encodingAliases.put("IBM870", "Cp870");
        encodingAliases.put("CP871", "Cp871");
        encodingAliases.put("CSIBM871", "Cp871");
        encodingAliases.put("IBM-871", "Cp871");
        encodingAliases.put("IBM871", "Cp871");
        encodingAliases.put("CP918", "Cp918");
        encodingAliases.put("CSIBM918", "Cp918");
        encodingAliases.put("IBM-918", "Cp918");
        encodingAliases.put("IBM918", "Cp918");
        encodingAliases.put("CCSID00924", "Cp924");
        encodingAliases.put("CP00924", "Cp924");
        encodingAliases.put("EBCDIC-LATIN9--EURO", "Cp924");
        encodingAliases.put("IBM-924", "Cp924");
        encodingAliases.put("IBM00924", "Cp924");
        encodingAliases.put("CSEUCPKDFMTJAPANESE", "EUCJIS");
        encodingAliases.put("EUC-JP", "EUCJIS");
        encodingAliases.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUCJIS");
        encodingAliases.put("GB18030", "GB18030");
        encodingAliases.put("CSGB2312", "GB2312");
        encodingAliases.put("GB2312", "GB2312");
        encodingAliases.put("ISO-2022-CN", "ISO2022CN");
        encodingAliases.put("CSISO2022KR", "ISO2022KR");
        encodingAliases.put("ISO-2022-KR", "ISO2022KR");
        encodingAliases.put("CP819", "ISO8859_1");
        encodingAliases.put("CSISOLATIN1", "ISO8859_1");
        encodingAliases.put("IBM-819", "ISO8859_1");
        encodingAliases.put("IBM819", "ISO8859_1");
        encodingAliases.put("ISO-8859-1", "ISO8859_1");
        encodingAliases.put("ISO-IR-100", "ISO8859_1");
        encodingAliases.put("ISO_8859-1", "ISO8859_1");
        encodingAliases.put("L1", "ISO8859_1");
        encodingAliases.put("LATIN1", "ISO8859_1");
        encodingAliases.put("CSISOLATIN2", "ISO8859_2");
        encodingAliases.put("ISO-8859-2", "ISO8859_2");
        encodingAliases.put("ISO-IR-101", "ISO8859_2");
        encodingAliases.put("ISO_8859-2", "ISO8859_2");
        encodingAliases.put("L2", "ISO8859_2");
        encodingAliases.put("LATIN2", "ISO8859_2");
        encodingAliases.put("CSISOLATIN3", "ISO8859_3");
        encodingAliases.put("ISO-8859-3", "ISO8859_3");
        encodingAliases.put("ISO-IR-109", "ISO8859_3");
        encodingAliases.put("ISO_8859-3", "ISO8859_3");
        encodingAliases.put("L3", "ISO8859_3");
        encodingAliases.put("LATIN3", "ISO8859_3");
        encodingAliases.put("CSISOLATIN4", "ISO8859_4");
        encodingAliases.put("ISO-8859-4", "ISO8859_4");
        encodingAliases.put("ISO-IR-110", "ISO8859_4");
        encodingAliases.put("ISO_8859-4", "ISO8859_4");
        encodingAliases.put("L4", "ISO8859_4");
        encodingAliases.put("LATIN4", "ISO8859_4");
        encodingAliases.put("CSISOLATINCYRILLIC", "ISO8859_5");
        encodingAliases.put("CYRILLIC", "ISO8859_5");
        encodingAliases.put("ISO-8859-5", "ISO8859_5");
        encodingAliases.put("ISO-IR-144", "ISO8859_5");
        encodingAliases.put("ISO_8859-5", "ISO8859_5");
        encodingAliases.put("ARABIC", "ISO8859_6");
        encodingAliases.put("ASMO-708", "ISO8859_6");
        encodingAliases.put("CSISOLATINARABIC", "ISO8859_6");
        encodingAliases.put("ECMA-114", "ISO8859_6");
        encodingAliases.put("ISO-8859-6", "ISO8859_6");
        encodingAliases.put("ISO-IR-127", "ISO8859_6");
        encodingAliases.put("ISO_8859-6", "ISO8859_6");
        encodingAliases.put("CSISOLATINGREEK", "ISO8859_7");
        encodingAliases.put("ECMA-118", "ISO8859_7");
        encodingAliases.put("ELOT_928", "ISO8859_7");
        encodingAliases.put("GREEK", "ISO8859_7");
        encodingAliases.put("GREEK8", "ISO8859_7");
        encodingAliases.put("ISO-8859-7", "ISO8859_7");
        encodingAliases.put("ISO-IR-126", "ISO8859_7");
        encodingAliases.put("ISO_8859-7", "ISO8859_7");
        encodingAliases.put("CSISOLATINHEBREW", "ISO8859_8");
        encodingAliases.put("HEBREW", "ISO8859_8");
        encodingAliases.put("ISO-8859-8", "ISO8859_8");
        encodingAliases.put("ISO-8859-8-I", "ISO8859_8");
        encodingAliases.put("ISO-IR-138", "ISO8859_8");
        encodingAliases.put("ISO_8859-8", "ISO8859_8");
        encodingAliases.put("CSISOLATIN5", "ISO8859_9");
        encodingAliases.put("ISO-8859-9", "ISO8859_9");
        encodingAliases.put("ISO-IR-148", "ISO8859_9");
        encodingAliases.put("ISO_8859-9", "ISO8859_9");
        encodingAliases.put("L5", "ISO8859_9");
        encodingAliases.put("LATIN5", "ISO8859_9");
        encodingAliases.put("CSISO2022JP", "JIS");
        encodingAliases.put("ISO-2022-JP", "JIS");
        encodingAliases.put("CSISO13JISC6220JP", "JIS0201");
        encodingAliases.put("X0201", "JIS0201");
        encodingAliases.put("CSISO87JISX0208", "JIS0208");
        encodingAliases.put("ISO-IR-87", "JIS0208");
        encodingAliases.put("X0208", "JIS0208");
        encodingAliases.put("X0208DBIJIS_X0208-1983", "JIS0208");
        encodingAliases.put("CSISO159JISX02121990", "JIS0212");
        encodingAliases.put("ISO-IR-159", "JIS0212");
        encodingAliases.put("X0212", "JIS0212");
        encodingAliases.put("CSKOI8R", "KOI8_R");
        encodingAliases.put("KOI8-R", "KOI8_R");
        encodingAliases.put("EUC-KR", "KSC5601");
        encodingAliases.put("CSWINDOWS31J", "MS932");
        encodingAliases.put("WINDOWS-31J", "MS932");
        encodingAliases.put("CSSHIFTJIS", "SJIS");
        encodingAliases.put("MS_KANJI", "SJIS");
        encodingAliases.put("SHIFT_JIS", "SJIS");
        encodingAliases.put("TIS-620", "TIS620");
        encodingAliases.put("UTF-16BE", "UTF-16BE");
        encodingAliases.put("UTF-16LE", "UTF-16LE");
        encodingAliases.put("UTF-8", "UTF8");
        // Row order matters because a row's index selects its name in signatureEncodings; for
        // example, the seventh row pairs with "UTF-8" and the last row with "Cp037".
        encodingSignatures = new byte[][]{{0, 0, 0, 60}, {60, 0, 0, 0}, {0, 0, 60, 0}, {0, 60, 0, 0}, {0, 60, 0, 63}, {60, 0, 63, 0},
                {60, 63, 120, 109}, {76, 111, -89, -108}};
        // The first four rows share one name, so four different leading-byte patterns are reported
        // as the same encoding.
        signatureEncodings = new String[]{"ISO-10646-UCS-4", "ISO-10646-UCS-4", "ISO-10646-UCS-4", "ISO-10646-UCS-4", "UTF-16BE",
                "UTF-16LE", "UTF-8", "Cp037"};
    }

    // Maps an XML encoding name to its Java name; unknown names are returned unchanged
    public static String resolveEncodingAlias(String s) {
        // A null name yields null without a cache lookup.
        if (s == null) {
            return null;
        }
        // The lookup uses the name exactly as passed. "UTF-8" gives "UTF8" and "US" gives "ASCII",
        // while a name with no entry, such as "X-CUSTOM", falls through and is returned unchanged.
        String alias = (String) encodingAliases.get(s);
        if (alias != null) {
            return alias;
        }
        return s;
    }

    /**
     * Idle DocumentLoader instances kept for reuse. The field is null once close() has run, and
     * isClosed() reports exactly that state.
     */
    private ArrayRecordList loaderPool;
    /**
     * Stored at construction and cleared by close(); it is not read anywhere in these methods.
     */
    ParserSettings settings;
    /**
     * Passed to every DocumentLoader that acquireLoader creates; cleared by close().
     */
    OpenOptions options;

    /**
     * Runs close() when the instance is collected, so pooled loaders are released even if close()
     * was never called.
     */
    protected void finalize() {
        close();
    }

    /**
     * Only the loader pool is tested; readerPool is left untouched by close().
     */
    protected boolean isClosed() {
        return loaderPool == null;
    }

    /**
     * The method locks the instance, while releaseLoader and acquireLoader lock the pool object.
     * Those two methods copy the field into a local first, so a close() that nulls the field
     * meanwhile still leaves them holding a usable list.
     */
    public synchronized void close() {
        if (loaderPool != null) {
            loaderPool.clear();
            loaderPool = null;
        }
        settings = null;
        options = null;
    }

    /**
     * A returned loader is kept only while fewer than 30 are pooled; extra loaders, and every
     * loader returned after close(), are simply dropped.
     */
    protected void releaseLoader(DocumentLoader loader) {
        ArrayRecordList pool = loaderPool;
        if (pool != null) synchronized (pool) {
            if (pool.size() < 30)
                pool.add(loader);
        }
    }

    /**
     * The pool works last-in first-out because removeLast hands back the most recently released
     * loader. When the pool is empty or closed, a new loader is built with this instance as its
     * owner and the current options.
     */
    private DocumentLoader acquireLoader() {
        ArrayRecordList pool = loaderPool;
        if (pool != null) synchronized (pool) {
            if (pool.size() > 0)
                return (DocumentLoader) pool.removeLast();
        }
        return new DocumentLoader(this, options);
    }

    /**
     * Borrows a loader but does not return it; a loader goes back into the pool only through
     * releaseLoader.
     */
    public FileEntity parse(DataSource dataSource, PagedStorage dataFile, boolean start) throws QueryException {
        DocumentLoader loader = acquireLoader();
        return loader.parse(dataSource, dataFile, start);
    }

    /**
     * Builds a fresh loader with no owner, so nothing here touches any pool and no instance is
     * needed.
     */
    public static FileEntity parse(DataSource dataSource, PagedStorage dataFile, boolean start, OpenOptions options) throws QueryException {
        DocumentLoader loader = new DocumentLoader(null, options);
        return loader.parse(dataSource, dataFile, start);
    }

    /**
     * Uses default options with a zero first argument and no other values. A QueryException
     * becomes an SQLException carrying the same message and the fixed code 139264, the same code
     * parseString uses.
     */
    public static XmlDocument parseStream(InputStream is)
            throws SQLException {
        try {
            OpenOptions options = new OpenOptions(0, null, null, null);
            DocumentLoader loader = new DocumentLoader(null, options);
            return loader.parseStream(is);
        } catch (QueryException e) {
            throw SQLState.SQLException(e.getMessage(), 139264);
        }
    }

    /**
     * Same option setup and error conversion as parseStream, but the text is read from a String.
     */
    public static XmlDocument parseString(String text)
            throws SQLException {
        try {
            OpenOptions options = new OpenOptions(0, null, null, null);
            DocumentLoader loader = new DocumentLoader(null, options);
            return loader.parseString(text);
        } catch (QueryException e) {
            throw SQLState.SQLException(e.getMessage(), 139264);
        }
    }

    /**
     * Wraps the text in a CONTENT root so that bare text or several sibling nodes form one
     * well-formed document; for example, "a<b/>c" is parsed as "<CONTENT>a<b/>c</CONTENT>". The
     * content of the parsed document's epilog element is returned, and markup that still fails to
     * parse raises SQLException.
     */
    public static MultiValue parseContent(String text) throws SQLException {
        XmlDocument document = parseString("<CONTENT>" + text + "</CONTENT>");
        return document.epilog.getContent();
    }

    /**
     * Same rule as releaseLoader with a cap of 30 readers, but readerPool is never nulled, so the
     * list is locked directly.
     */
    protected void releaseReader(XmlStringReader reader) {
        synchronized (readerPool) {
            if (readerPool.size() < 30)
                readerPool.add(reader);
        }
    }

    /**
     * Pops the most recently released reader, or creates a new XmlStringReader when the pool is
     * empty.
     */
    private XmlStringReader acquireReader() {
        synchronized (readerPool) {
            if (readerPool.size() > 0)
                return (XmlStringReader) readerPool.removeLast();
        }
        return new XmlStringReader();
    }

    /**
     * Borrows a reader for one read and does not return it to the pool.
     */
    public Object readString(String s) throws QueryException {
        XmlStringReader reader = acquireReader();
        return reader.read(s);
    }

    /**
     * Created in the constructor and used by acquireReader and releaseReader.
     */
    private ArrayRecordList readerPool;

    /**
     * Both pools start empty, and loaders are created lazily on first demand.
     */
    public ByteArrays(ParserSettings st, OpenOptions options) {
        loaderPool = new ArrayRecordList();
        readerPool = new ArrayRecordList();
        this.options = options;
        settings = st;
    }

    /**
     * Resolves the system identifier through the storage of the resolver's owner. A lookup failure
     * becomes a QueryException whose message names the identifier and which keeps the SQLException
     * as its cause.
     */
    protected static UnparsedEntity createUnparsedEntity(ResourceBase entityResolver, String name, String systemId, String publicId, OpenOptions options) throws QueryException {
        try {
            DataSource dataSource = entityResolver.owner.getStorage().getDataSource(systemId);
            return new UnparsedEntity(name, systemId, publicId, dataSource, options);
        } catch (SQLException e) {
            throw new QueryException(2, "3", "Invalid system identifier: " + systemId, e);
        }
    }

    /**
     * Builds the bytes of a one-element document; for example, localName "root" with no encoding
     * and no properties gives <?xml version="1.0"?><root/> encoded as ISO8859_1. The options
     * argument must be non-null because its fields are read directly.
     */
    public static byte[] buildEmptyDocument(String localName, OpenOptions options) throws SQLException {
        FileSource document = new FileSource();
        document.append("<?xml version=\"");
        // Version 1.1 is chosen only when the "versionNumber" property is exactly "1.1"; a missing
        // property or any other value leaves 1.0.
        int versionNumber = 10;
        if (options.properties != null && "1.1".equals(options.properties.getProperty("versionNumber")))
            versionNumber = 11;

        switch (versionNumber) {
            case 10:
                document.append("1.0");
                break;
            case 11:
                document.append("1.1");
                break;
        }
        document.append("\"");
        // The declared encoding is written into the header as given, and the same string is then
        // used to encode the bytes.
        String encoding = options.encoding;
        if (encoding != null) {
            document.append(" encoding=\"");
            document.append(encoding);
            document.append("\"");
        }
        document.append("?>");
        document.append("<");
        document.append(localName);
        document.append("/>");
        // ISO8859_1 is the fallback for encoding the bytes only; the header has already been
        // written without an encoding attribute.
        if (encoding == null)
            encoding = "ISO8859_1";
        return ValueConverter.toBytes(document, encoding);
    }

    /**
     * Translates operator characters into the codes passed to ColumnMetrics.compare, with two
     * characters sharing each code; for example, '3' and '=' both give 1036 and '8' and 'B' both
     * give 1033. Any other value is returned unchanged.
     */
    private static int remapCode(int a) {
        switch (a) {
            case '3':
            case '=':
                return 1036;
            case '4':
            case '>':
                return 1035;
            case '5':
            case '?':
                return 1032;
            case '6':
            case '@':
                return 1034;
            case '7':
            case 'A':
                return 1031;
            case '8':
            case 'B':
                return 1033;
            default:
                return a;
        }
    }

    /**
     * Only the twelve listed operator characters produce a comparison; any other op returns null,
     * so a caller can tell "not a comparison" apart from a false result. An SQLException raised
     * during the comparison is reported as Boolean.FALSE instead of being thrown.
     */
    public static Object applyOperator(int op, Object a, Object b, boolean caseSensitive) {
        switch (op) {
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '=':
            case '>':
            case '?':
            case '@':
            case 'A':
            case 'B':
                try {
                    return ColumnMetrics.compare(remapCode(op), a, b, 8, null);
                } catch (SQLException e) {
                    return Boolean.FALSE;
                }
        }
        return null;
    }

    /**
     * Builds the column layout for a table view of node. tn selects which child rows count as
     * records, and null means the table name is taken from the children. caseSensitive is passed
     * on to name matching and to the position map.
     */
    public static NodeTable buildTable(XmlDocument document, Element node, String tn, int maxLevels, boolean caseSensitive) {
        String tablename = tn;
        // Zero means unlimited and any negative value means 1; for example, -5 becomes 1 and 0
        // becomes Integer.MAX_VALUE.
        if (maxLevels <= 0)
            maxLevels = maxLevels == 0 ? Integer.MAX_VALUE : 1;
        ObjectArrayList columns = new ObjectArrayList();
        // Maps each column key to its index in columns, so addNameEntry and addAttributeEntry can
        // spot a name already present.
        ObjectIntHashMap pos = new ObjectIntHashMap(32, caseSensitive);
        boolean recurse = true;
        Object attributes = node.getAttributes();
        if (attributes != null) {
            String[] prefix = null;
            AbstractValueList list = null;
            AttributeNode a;
            String format;
            QualifiedName name;
            // An attribute of three comma-separated integers defines a column; child nodes are then not scanned
            if (attributes instanceof AbstractValueList) {
                list = (AbstractValueList) attributes;
                for (int j = 0; j < list.size(); j++) {
                    a = (AttributeNode) list.get(j);
                    // The comma must come after at least one character. "12,10,2" splits into
                    // three parts and gives type 12, size 10 and scale 2, whereas "12,10" has only
                    // two parts and is ignored.
                    if (a.value.indexOf(',') > 0) {
                        String[] st = StringUtils.split(a.value, ',');
                        if (st.length == 3) {
                            // Uses the attribute's index j as the column position; prefix is still
                            // null here, so the column is unprefixed.
                            name = QualifiedName.create(prefix, a.getName(), j);
                            // A part that is not an integer throws during parsing, and the catch
                            // below drops that attribute without adding a column or changing
                            // recurse.
                            try {
                                name.type = Integer.parseInt(st[0]);
                                name.size = Integer.parseInt(st[1]);
                                name.scale = Integer.parseInt(st[2]);
                                pos.put(name.getKey(), columns.size());
                                columns.add(name);
                                // Once one column is declared this way, child elements are not
                                // scanned for further columns.
                                recurse = false;
                            } catch (Exception x) {
                            }
                        }
                    }
                }
            } else {
                // A lone attribute is held as the AttributeNode itself rather than in a list; it
                // is handled the same way, with position 0.
                a = (AttributeNode) attributes;
                if (a.value.indexOf(',') > 0) {
                    format = a.value;
                    String[] st = StringUtils.split(format, ',');
                    if (st.length == 3) {
                        name = QualifiedName.create(prefix, a.getName(), 0);
                        try {
                            name.type = Integer.parseInt(st[0]);
                            name.size = Integer.parseInt(st[1]);
                            name.scale = Integer.parseInt(st[2]);
                            pos.put(name.getKey(), columns.size());
                            columns.add(name);
                            recurse = false;
                        } catch (Exception x) {
                        }
                    }
                }
            }
        }
        if (tablename == null) {
            // The children are taken as rows when node is the document's epilog element, or when
            // it has no DTD and either has no attributes or starts with an element child.
            if (document.epilog == node || node.getDtd() == null && (attributes == null || node.getChild(0) instanceof Element)) {
                int j = 0;
                Object parent = null;
                // j counts children visited and i counts rows sampled. When recurse is set, each
                // matching row merges its columns and adds one to i, so at most maxLevels rows are
                // read. When columns were declared, the first match sets i to maxLevels and the
                // loop stops.
                for (int i = 0; i < maxLevels
                        && (parent = node.getChild(j)) != null; j++) {
                    if (parent instanceof Element) {
                        if (tablename == null) {
                            // The first element child fixes the table name, and later children
                            // with a different name are skipped.
                            tablename = ((Element) parent).getName();
                        } else if (!XmlUtils.equalsName(((Element) parent).getName(), tablename, caseSensitive)) continue;
                        if (recurse) {
                            addElementEntries(columns, pos, null, (Element) parent, maxLevels);
                            i++;
                        } else i = maxLevels;
                    }
                }
                // Any child at all, text included, makes j positive and takes this return. A node
                // with no children becomes its own single-row table under its own name.
                if (j > 0)
                    return new NodeTable(tablename, columns, caseSensitive);
                tablename = node.getName();
            } else tablename = node.getName();
        } else if (!XmlUtils.equalsName(node.getName(), tablename, caseSensitive)) {
            int j = 0;
            Object parent = null;
            for (int i = 0; i < maxLevels
                    && (parent = node.getChild(j)) != null; j++) {
                if (parent instanceof Element) {
                    Element el = (Element) parent;
                    if (!XmlUtils.equalsName(el.getName(), tablename, caseSensitive))
                        continue;
                    if (recurse) {
                        addElementEntries(columns, pos, null, el, maxLevels);
                        i++;
                    } else i = maxLevels;
                }
            }
            if (j > 0)
                return new NodeTable(tablename, columns, caseSensitive);
            // A node with no children is reused as the row, and the table is named after it.
            tablename = node.getName();
        }
        // Reached when node itself is the row: its attributes and children become the columns,
        // unless declared columns already exist.
        if (recurse) {
            addElementEntries(columns, pos, null, node, maxLevels);
        }
        return new NodeTable(tablename, columns, caseSensitive);
    }

    /**
     * The first registration of a key wins, so column order follows first appearance and a
     * repeated name adds nothing. pos.get returns a negative value for a missing key.
     */
    private static void addNameEntry(ObjectArrayList columns, ObjectIntHashMap pos, String[] prefix, String name, int value) {
        QualifiedName qn = QualifiedName.create(prefix, name, value);
        if (pos.get(qn.getKey()) >= 0)
            return;
        pos.put(qn.getKey(), columns.size());
        columns.add(qn);
    }

    private static void addAttributeEntry(ObjectArrayList columns, ObjectIntHashMap pos, String[] prefix, AttributeNode a, int value) {
        QualifiedName qn = QualifiedName.create(prefix, new StringBuffer().append('@').append(a.getName()).toString(), value);
        if (pos.get(qn.getKey()) >= 0)
            return;
        pos.put(qn.getKey(), columns.size());
        columns.add(qn);
    }

    /**
     * Columns are added in three passes: attributes declared in the DTD, then attributes actually
     * present, then element children. Declared attributes therefore take the lowest indices even
     * when a row omits them, and maxLevels here bounds how many children are examined.
     */
    private static void addElementEntries(ObjectArrayList columns, ObjectIntHashMap pos, String[] prefix, Element node, int maxLevels) {
        int j;
        Object nodes;
        if (node.getDtd() != null) {
            AttributeDefinition[] attributes = node.getDtd().attributeDefinitions;
            for (j = 0; j < attributes.length; j++) {
                addNameEntry(columns, pos, prefix, new StringBuffer().append('@').append(attributes[j].getQName()).toString(), j);
            }
        }
        AbstractValueList list = null;
        nodes = node.getAttributes();
        if (nodes != null) {
            if (nodes instanceof AbstractValueList) {
                list = (AbstractValueList) nodes;
                for (j = 0; j < list.size(); j++)
                    addAttributeEntry(columns, pos, prefix, (AttributeNode) list.get(j), j);
            } else {
                addAttributeEntry(columns, pos, prefix, (AttributeNode) nodes, 0);
            }
        }
        // Only element children add columns; text and other nodes at these indices are passed
        // over.
        for (j = 0; j < maxLevels && (nodes = node.getChild(j)) != null; j++) {
            if (nodes instanceof Element) {
                Element el = (Element) nodes;
                // An attributed element without children is expanded into its own columns
                if (el.getAttributes() != null && el.getChild(0) == null) {
                    // The key is checked before expanding, so an element name seen earlier is not
                    // expanded twice. For <row><addr city="X"/></row> this adds the column "addr"
                    // and then "@city" under the prefix addr.
                    if (pos.get(QualifiedName.keyOf(prefix, prefix == null ? 0 : prefix.length, el.getName())) < 0) {
                        addNameEntry(columns, pos, prefix, el.getName(), j);
                        String[] newPrefix = null;
                        // The nested call receives the prefix extended by this element's name, so
                        // deeper columns carry the full path.
                        if (prefix == null) newPrefix = new String[]{el.getName()};
                        else
                            newPrefix = (String[]) ArrayUtil.append(prefix, el.getName());
                        addElementEntries(columns, pos, newPrefix, el, maxLevels);
                    }
                } else addNameEntry(columns, pos, prefix, el.getName(), j);
            }
        }
    }

    /**
     * Returns the number of row slots. Two or more children give the size of the child list, which
     * counts every child including text; one child gives 1; a childless element with a DTD or
     * attributes counts as one row of itself; otherwise the result is 0.
     */
    public static int countValues(Element node) {
        if (node.getChild(0) != null)
            if (node.getChild(1) != null)
                return ((AbstractValueList) node.getValue()).size();
            else
                return 1;
        if (node.getDtd() != null || node.getAttributes() != null)
            return 1;
        return 0;
    }

    /**
     * slot indexes node's children. When there is no child at that slot but node has a DTD or
     * attributes, node itself is the row, matching countValues' count of 1 in that case; otherwise
     * the result is null.
     */
    public static Object[] valuesAt(Element node, NodeTable t, int slot) {
        Object el;
        if ((el = node.getChild(slot)) != null)
            return extractValues((Element) el, t);
        else if (node.getDtd() != null || node.getAttributes() != null)
            return extractValues(node, t);
        else return null;
    }

    /**
     * A row whose name differs from the table name yields null so the caller can skip it. The
     * array has one entry per column, and only attribute-backed entries are filled through t.trie;
     * the rest stay null.
     */
    private static Object[] extractValues(Element node, NodeTable t) {
        if (!XmlUtils.equalsName(node.getName(), t.name, t.caseInsensitive))
            return null;
        Object[] values = new Object[t.items.length];
        fillValues(values, node, t.trie);
        return values;
    }

    /**
     * The map gives a column index for each attribute name, and an entry that is missing or not a
     * Number, such as a nested trie, is skipped. DTD defaults are written first and attributes
     * present in the element are written afterwards, so a present attribute overrides its declared
     * default.
     */
    private static void fillValues(Object[] values, Element node, BaseCache map) {
        Object o;
        if (node.getDtd() != null) {
            AttributeDefinition[] attributes = node.getDtd().attributeDefinitions;
            for (int j = 0; j < attributes.length; j++) {
                if (attributes[j].defaultValue != null) {
                    // Defaults are looked up by their qualified name, while attributes present in
                    // the element are looked up by getName.
                    if (!((o = map.get(attributes[j].getQName())) instanceof Number)) continue;
                    int pos = ((Number) o).intValue();
                    values[pos] = attributes[j].defaultValue;
                }
            }
        }
        AbstractValueList list = null;
        if ((o = node.getAttributes()) != null) {
            int pos;
            AttributeNode a;
            if (o instanceof AbstractValueList) {
                list = (AbstractValueList) o;
                for (int j = 0; j < list.size(); j++) {
                    a = (AttributeNode) list.get(j);
                    if (!((o = map.get(a.getName())) instanceof Number)) continue;
                    pos = ((Number) o).intValue();
                    values[pos] = a.value;
                }
            } else {
                a = (AttributeNode) o;
                if ((o = map.get(a.getName())) instanceof Number) {
                    pos = ((Number) o).intValue();
                    values[pos] = a.value;
                }
            }
        }
    }

    /**
     * Fills attribute columns first and then walks the element children. t.elements maps an
     * element name either to a column index (a Number) or to a nested NameTrie.
     */
    private static void fillValuesFromTrie(Object[] values, Element node, NameTrie t) {
        fillValues(values, node, t.attributes);
        Object nd;
        String elname = null;

        for (int j = 0; (nd = node.getChild(j)) != null; j++) {
            if (nd instanceof Element) {
                Element el = (Element) nd;
                Object pos = t.elements.get(((Element) nd).getName());
                // elname holds the name of the last matched child, so the scan stops as soon as
                // that name repeats; for <a>1</a><a>2</a> only the first value, 1, is read.
                if (el.getName().equals(elname))
                    break;
                if (pos instanceof Number) {
                    int slot = ((Number) pos).intValue();
                    elname = el.getName();
                    // Text marked as base64 is decoded to bytes ('b') or to a UTF-8 string ('s')
                    if (el.getValue() instanceof CDataSection && ((CDataSection) el.getValue()).text.startsWith("base64") && ((CDataSection) el.getValue()).text.length() > 7 && (((CDataSection) el.getValue()).text.charAt(7) == 'b' || ((CDataSection) el.getValue()).text.charAt(7) == 's')) {
                        // Decoding starts at offset 7 of the text; a 's' marker then turns the
                        // decoded bytes into a string with StringCodec.
                        values[slot] = Base64Util.decode(((CDataSection) el.getValue()).text, 7);
                        if (((CDataSection) el.getValue()).text.charAt(7) == 's') {
                            values[slot] = StringCodec.decode((byte[]) values[slot], "UTF_8");
                        }
                    } else values[slot] = el.getValue();
                    continue;
                }
                // A nested group writes its key list into its own slot when that index is
                // non-negative and fills its attributes from this child. The scan ends after the
                // first nested group.
                if (pos instanceof NameTrie) {
                    NameTrie nt = (NameTrie) pos;
                    elname = el.getName();
                    int slot = nt.index;
                    if (slot >= 0) values[slot] = nt.getKeys();
                    fillValues(values, el, nt.attributes);
                    break;
                }
            }
        }
    }

    /**
     * Reads column i of the row at slot. Only element children are rows, so a text child or an
     * empty slot gives null.
     */
    public static Object valueAt(Element node, NodeTable t, int i, int slot) {
        Object nd = node.getChild(slot);
        if (nd instanceof Element) {
            return findValue((Element) nd, t.items[i], t.caseInsensitive, 0);
        }
        return null;
    }

    /**
     * Walks name.parts starting at level k. For an attribute column the owning element is reached
     * one level earlier, when k equals parts.length - 2, and the last part names the attribute.
     * name.position and i are passed on as the position hint and the case flag.
     */
    public static Object findValue(Element element, QualifiedName name, boolean i, int k) {
        Object[] parts = name.parts;
        if (name.isAttribute() && parts.length - 2 == k) {
            return element.getAttributeValue(parts[parts.length - 1], name.position, i);
        }
        Element candidate = null;
        // At the final element level the child at name.position, recorded when the column was
        // built, is tried first. If the rows' children were reordered so that this index holds
        // another name, the loop below finds the first child with the right name.
        if (!name.isAttribute()) {
            if (parts.length - 1 == k) {
                Object nd = element.getChild(name.position);
                if (nd instanceof Element) {
                    Element e2 = (Element) nd;
                    if (XmlUtils.matchesName(e2, parts[k], i))
                        candidate = e2;
                }
            }
        }
        if (candidate == null) {
            Object nd;
            for (int j = 0; (nd = element.getChild(j)) != null; j++) {
                if (nd instanceof Element) {
                    Element e2 = (Element) nd;
                    if (XmlUtils.matchesName(e2, parts[k], i)) {
                        candidate = e2;
                        break;
                    }
                }
            }
        }
        // A missing step at any level yields null, which is also how an absent column reads.
        if (candidate == null)
            return null;
        if (!name.isAttribute() && parts.length - 1 == k)
            return candidate.getValue();
        else
            return findValue(candidate, name, i, k + 1);
    }

    /**
     * Builds a new row named after the table and writes only non-null values, so a null column
     * leaves no empty child element behind. Returns the slot that addChild reports for the new
     * row.
     */
    public static int addRecord(Element node, NodeTable t, Object[] values) throws SQLException {
        Element nd = new Element(t.name);
        for (int j = 0; j < values.length; j++) {
            if (values[j] != null)
                putValue(nd, t.items[j], values[j], t.caseInsensitive, 0);
        }
        int slot = node.addChild(nd);
        return slot;
    }

    /**
     * With side_effects the list entry is removed and later slots shift down by one; without it
     * the entry is set to null, so other slot numbers stay valid. A single child can be cleared
     * only at slot 0, and a slot past the end is ignored.
     */
    public static void removeChildAt(Element node, int slot, boolean side_effects) {
        if (slot < 0 || node.getChild(0) == null)
            return;
        if (node.getValue() instanceof Element && slot == 0) {
            node.setValue(null);
        } else if (node.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) node.getValue();
            if (list.size() > slot) {
                if (side_effects)
                    list.remove(slot);
                else list.set(slot, null);
            }
        }
    }

    /**
     * vpos[j] is the column index for values[j]; for example, vpos {2, 0} with values {"x", "y"}
     * writes "x" to column 2 and "y" to column 0. A single child is addressable only as slot 0,
     * and a list entry that is not an element is left alone.
     */
    public static void updateChild(Element node, int slot, NodeTable t, int[] vpos, Object[] values) throws SQLException {
        if (node.getValue() == null)
            return;
        Element nd = null;
        if (node.getValue() instanceof Element && slot == 0) {
            nd = (Element) node.getValue();
            updateRecord(nd, t, vpos, values);
        } else if (node.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) node.getValue();
            if (list.get(slot) instanceof Element)
                nd = (Element) list.get(slot);
            else return;
            updateRecord(nd, t, vpos, values);
        }
    }

    /**
     * A row named differently from the table is left unchanged. Unlike addRecord, null values are
     * passed on to putValue as they are.
     */
    private static void updateRecord(Element node, NodeTable t, int vpos[], Object[] values)
            throws SQLException {
        if (!XmlUtils.equalsName(node.getName(), t.name, t.caseInsensitive))
            return;
        for (int j = 0; j < vpos.length; j++) {
            putValue(node, t.items[vpos[j]], values[j], t.caseInsensitive, 0);
        }
    }

    /**
     * Same slot handling as updateChild, but values covers every column in table order, with no
     * vpos mapping.
     */
    public static void updateChildValues(Element node, int slot, NodeTable t, Object[] values) throws SQLException {
        if (node.getChild(0) == null)
            return;
        Element nd = null;
        if (node.getValue() instanceof Element && slot == 0) {
            nd = (Element) node.getValue();
            updateRecordValues(nd, t, values);
        } else if (node.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) node.getValue();
            if (list.get(slot) instanceof Element)
                nd = (Element) list.get(slot);
            else return;
            updateRecordValues(nd, t, values);
        }
    }

    /**
     * values must not be longer than t.items, since index j addresses both arrays.
     */
    private static void updateRecordValues(Element node, NodeTable t, Object[] values) throws SQLException {
        if (!XmlUtils.equalsName(node.getName(), t.name, t.caseInsensitive))
            return;
        for (int j = 0; j < values.length; j++) {
            putValue(node, t.items[j], values[j], t.caseInsensitive, 0);
        }
    }

    /**
     * Creates the path as needed, one level per call. A childless element receives the new child
     * as its sole value. A single matching child is reused, while a non-matching one is turned
     * into a list holding the old and the new child. In a list the first matching element is
     * reused, or a new one is appended. For example, writing 5 to column "qty" of an empty <row>
     * gives <row><qty>5</qty></row>.
     */
    public static void putValue(Element element, QualifiedName name, Object value, boolean caseSensitive, int level) throws SQLException {
        Object[] parts = name.parts;
        if (name.isAttribute() && parts.length - 2 == level) {
            // An attribute is stored as text converted by ValueConverter.toText, whereas the final
            // element level below stores the raw value object.
            element.putAttribute(parts[parts.length - 1], ValueConverter.toText(value, null), name.position, caseSensitive);
            return;
        }
        Element candidate = null;
        if (element.getChild(0) == null) {
            candidate = new Element(XmlUtils.toStringValue(parts[level], false));
            element.setValue(candidate);
        } else if (element.getValue() instanceof Element) {
            Element e2 = (Element) element.getValue();
            if (XmlUtils.matchesName(e2, parts[level], caseSensitive))
                candidate = e2;
            else {
                // Turns the single-child value into a list so the existing child keeps slot 0 and
                // the new child becomes slot 1.
                ObjectArrayList list = new ObjectArrayList();
                list.add(e2);
                element.setValue(list);
                candidate = new Element(XmlUtils.toStringValue(parts[level], false));
                list.add(candidate);
            }
        } else if (element.getValue() instanceof AbstractValueList) {
            AbstractValueList l2 = (AbstractValueList) element.getValue();
            for (int j = 0; j < l2.size(); j++) {
                if (l2.get(j) instanceof Element) {
                    Element e2 = (Element) l2.get(j);
                    if (XmlUtils.matchesName(e2, parts[level], caseSensitive)) {
                        candidate = e2;
                        break;
                    }
                }
            }
            if (candidate == null) {
                candidate = new Element(XmlUtils.toStringValue(parts[level], false));
                l2.add(candidate);
            }
        }
        if (!name.isAttribute() && parts.length - 1 == level)
            candidate.setValue(value);
        else
            putValue(candidate, name, value, caseSensitive, level + 1);
    }

    /**
     * Renames rather than writes a value: an attribute path renames the attribute, and an element
     * path renames the last element. Missing nodes are not created, and a missing step ends the
     * walk silently.
     */
    private static void setExistingValue(Element element, QualifiedName name, Object value, boolean caseSensitive, int k) {
        Object[] parts = name.parts;
        if (name.isAttribute() && parts.length - 2 == k) {
            element.renameAttribute(parts[parts.length - 1], XmlUtils.toStringValue(value, true), name.position, caseSensitive);
            return;
        }
        if (element.getChild(0) == null)
            return;
        Element candidate = null;
        if (element.getValue() instanceof Element) {
            Element e2 = (Element) element.getValue();
            if (XmlUtils.matchesName(e2, parts[k], caseSensitive))
                candidate = e2;
        } else if (element.getValue() instanceof AbstractValueList) {
            AbstractValueList l2 = (AbstractValueList) element.getValue();
            Object el;
            for (int j = 0; j < l2.size() && candidate == null; j++) {
                el = l2.get(j);
                if (el instanceof Element) {
                    Element e2 = (Element) el;
                    if (XmlUtils.matchesName(e2, parts[k], caseSensitive))
                        candidate = e2;
                }
            }
        }
        if (candidate == null)
            return;
        if (!name.isAttribute() && parts.length - 1 == k)
            candidate.setName(XmlUtils.toStringValue(value, true));
        else
            setExistingValue(candidate, name, value, caseSensitive, k + 1);
    }

    /**
     * Each new name is parsed into a QualifiedName. A rename is done in place only when depth and
     * attribute-ness match and every part except the last is equal, such as parts [addr, city]
     * becoming [addr, town]. A change of depth, such as [city] becoming [addr, city], is handled
     * by copying the value instead.
     */
    public static void renameEntries(Element node, NodeTable t, int[] vpos, String[] newnames) throws SQLException {
        if (node.getChild(0) == null)
            return;
        QualifiedName[] newQNames = new QualifiedName[vpos.length];
        boolean[] sameStructure = new boolean[newQNames.length];
        // Paths differing only in their last part can be renamed in place
        for (int j = 0; j < vpos.length; j++) {
            newQNames[j] = new QualifiedName(newnames[j]);
            if (t.items[vpos[j]].getDepth() == newQNames[j].getDepth() && t.items[vpos[j]].isAttribute() == newQNames[j].isAttribute()) {
                sameStructure[j] = true;
                for (int i = 0; i < newQNames[j].getDepth() - 1; i++)
                    if (!XmlUtils.equalsName(t.items[vpos[j]].getPathName(i), newQNames[j].getPathName(i), t.caseInsensitive)) {
                        sameStructure[j] = false;
                        break;
                    }
            }
        }
        // Applies the renames to the single child row or to every element in the child list; text
        // entries are skipped.
        if (node.getValue() instanceof Element) {
            Element nd = (Element) node.getValue();
            applyRenames(nd, t, vpos, newQNames, sameStructure);
        } else if (node.getValue() instanceof AbstractValueList) {
            AbstractValueList l = (AbstractValueList) node.getValue();
            for (int j = 0; j < l.size(); j++) {
                Object el = l.get(j);
                if (el instanceof Element)
                    applyRenames((Element) el, t, vpos, newQNames, sameStructure);
            }
        }
    }

    /**
     * Rows named differently from the table are skipped. For a copy, the old value is read with
     * findValue and written under the new path with putValue; nothing here removes the old path,
     * and a null old value writes nothing.
     */
    private static void applyRenames(Element node, NodeTable t, int[] vpos, QualifiedName[] newnames, boolean[] sameStructure) throws SQLException {
        if (!XmlUtils.equalsName(node.getName(), t.name, t.caseInsensitive))
            return;
        for (int j = 0; j < vpos.length; j++) {
            if (sameStructure[j]) {
                // Only the last part of the new name is passed, because the rest of the path is
                // unchanged in this case.
                setExistingValue(node, t.items[vpos[j]],
                        newnames[j].getPart(newnames[j].getDepth() - 1), t.caseInsensitive, 0);
            } else {
                Object value = findValue(node, t.items[vpos[j]], t.caseInsensitive, 0);
                if (value != null) {
                    putValue(node, newnames[j], value, t.caseInsensitive, 0);
                }
            }
        }
    }

    /**
     * Removes column slot from every row element that carries the table name; a node with no value
     * is left as it is.
     */
    public static void clearMatching(Element node, NodeTable t, int slot) {
        if (node.getValue() == null)
            return;
        if (node.getValue() instanceof Element) {
            clearNamed((Element) node.getValue(), t.name, t.items[slot], t.caseInsensitive);
        } else if (node.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) node.getValue();
            Object el;
            for (int j = 0; j < list.size(); j++) {
                el = list.get(j);
                if (el instanceof Element) {
                    clearNamed((Element) el, t.name, t.items[slot], t.caseInsensitive);
                }
            }
        }
    }

    private static void clearNamed(Element node, String name, QualifiedName item, boolean ic) {
        if (!XmlUtils.equalsName(node.getName(), name, ic))
            return;
        takePath(node, item, ic, 0);
    }

    /**
     * Removes a column and returns its value. An attribute path removes the attribute at the
     * owning level. For an element, a single matching child is cleared from the value, while in a
     * list the first matching element is removed and later entries shift down. The result is null
     * when nothing matches.
     */
    public static Object takePath(Element element, QualifiedName name, boolean ic, int k) {
        Object[] parts = name.parts;
        if (name.isAttribute() && parts.length - 2 == k) {
            return element.removeAttribute(parts[parts.length - 1], name.position, ic);
        }
        if (element.getValue() == null)
            return null;
        if (element.getValue() instanceof Element) {
            Element nd = (Element) element.getValue();
            if (XmlUtils.matchesName(nd, parts[k], ic)) {
                Object value = nd.getValue();
                element.setValue(null);
                return value;
            }
        } else if (element.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) element.getValue();
            Object nd;
            for (int j = 0; j < list.size(); j++) {
                nd = list.get(j);
                if (nd instanceof Element && XmlUtils.matchesName((Element) nd, parts[k], ic)) {
                    list.remove(j);
                    return ((Element) nd).getValue();
                }
            }
        }
        return null;
    }

    /**
     * The lookup is case-sensitive and returns the value of the first child found by that name, or
     * null when there is none.
     */
    public static Object getChildValue(Element el, String name) {
        return getChildValue(el, name, false);
    }

    private static Object getChildValue(Element el, String name, boolean ic) {
        Element nd = el.findChild(name, ic);
        if (nd != null) {
            return nd.getValue();
        }
        return null;
    }


    public static int getIntValue(Element el, String name) {
        return getIntValue(el, name, 0, false);
    }

    public static int getIntValue(Element el, String name, int dflt) {
        return getIntValue(el, name, dflt, false);
    }

    /**
     * Only String values are parsed, and a non-numeric string throws NumberFormatException. A
     * missing child or a non-string value, such as a nested element, gives dflt; the two-argument
     * form uses 0.
     */
    private static int getIntValue(Element el, String name, int dflt, boolean ic) {
        Object v = getChildValue(el, name, ic);
        if (v instanceof String)
            return Integer.parseInt((String) v);
        return dflt;
    }

    public static String getStringValue(Element el, String name) {
        return getStringValue(el, name, null, false);
    }

    public static String getStringValue(Element el, String name, String dflt) {
        return getStringValue(el, name, dflt, false);
    }

    /**
     * As getIntValue, but the string is returned unparsed; a missing child or a non-string value
     * gives dflt, which is null in the two-argument form.
     */
    private static String getStringValue(Element el, String name, String dflt, boolean ic) {
        Object v = getChildValue(el, name, ic);
        if (v instanceof String)
            return (String) v;
        return dflt;
    }

    public static String getChildAttribute(Element el, String name, String att) {
        return getChildAttribute(el, name, att, false);
    }

    /**
     * Finds the first child named name and reads its attribute att case-sensitively; a missing
     * child or a missing attribute gives null.
     */
    private static String getChildAttribute(Element el, String name, String att, boolean ic) {
        Element nd = el.findChild(name, ic);
        if (nd != null) {
            return getAttribute(nd, att);
        }
        return null;
    }

    public static int getChildInt(Element el, String name, String att) {
        return getChildInt(el, name, att, false);
    }

    /**
     * A missing child or attribute gives 0, while the OrNegative variant below gives -1, so a
     * stored 0 can be told apart from absence.
     */
    private static int getChildInt(Element el, String name, String att, boolean ic) {
        String v = getChildAttribute(el, name, att, ic);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return 0;
    }

    public static int getChildIntOrNegative(Element el, String name, String att) {
        return getChildIntOrNegative(el, name, att, false);
    }

    private static int getChildIntOrNegative(Element el, String name, String att, boolean ic) {
        String v = getChildAttribute(el, name, att, ic);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return -1;
    }

    public static boolean isChildTrue(Element el, String name, String att) {
        return isChildTrue(el, name, att, false);
    }

    /**
     * Only the exact lower-case string "true" counts; "TRUE", "1" or a missing attribute give
     * false.
     */
    private static boolean isChildTrue(Element el, String name, String att, boolean ic) {
        String v = getChildAttribute(el, name, att, ic);
        return "true".equals(v);
    }

    /**
     * Reads the attribute case-sensitively with position hint 0.
     */
    public static String getAttribute(Element el, String name) {
        return el.getAttributeValue(name, 0, false);
    }

    /**
     * Same 0-versus-minus-one distinction as getChildInt and getChildIntOrNegative, applied to an
     * attribute of el itself.
     */
    public static int getAttributeInt(Element el, String name) {
        String v = getAttribute(el, name);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return 0;
    }

    public static int getAttributeIntOrNegative(Element el, String name) {
        String v = getAttribute(el, name);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return -1;
    }

    public static boolean isAttributeTrue(Element el, String name) {
        String v = getAttribute(el, name);
        return "true".equals(v);
    }

    /**
     * The first part of the path must match el itself; el.findElementPath then receives all parts
     * starting from index 0. A first part that does not match gives null.
     */
    public static Element findPath(Element el, QualifiedName name, boolean ic) {
        String top = name.getPart(0);
        if (XmlUtils.matchesName(el, top, ic))
            return el.findElementPath(name.parts, ic, 0);
        return null;
    }

    /**
     * These wrappers fix the case flag to false and forward to the Element method of the same
     * name.
     */
    public static ObjectArrayList getChildren(Element el, String name) {
        return el.getChildrenByName(name, false);
    }

    public static void visitChildren(int mode, ElementVisitor visitor, Object userData, Element el, String parent) throws SQLException {
        el.visitChildren(mode, visitor, userData, parent, false);
    }

    public static Element findChild(Element el, String name) {
        return el.findChild(name, false);
    }

    public static Element findChildUntil(Element el, String name, String until) {
        return el.findChildUntil(name, until, false);
    }

    /**
     * Case-sensitive form of the method below.
     */
    public static Element findChildMatching(Element el, String name, String att1, String v1, String att2, String v2) {
        return findChildMatching(el, name, att1, v1, att2, v2, false);
    }

    // Detaches and returns the first child with the given name whose two attributes hold the given values
    public static Element findChildMatching(Element el, String name, String att1, String v1, String att2, String v2, boolean ci) {
        Element nd;
        // The name and both attribute values are compared with equalsName under the ci flag. A
        // single matching child is detached by clearing el's value; in a list the entry is
        // removed, so later siblings shift down by one slot.
        if (el.getValue() instanceof Element) {
            nd = (Element) el.getValue();
            if (XmlUtils.equalsName(nd.getName(), name, ci) && XmlUtils.equalsName(v1, getAttribute(nd, att1), ci) && XmlUtils.equalsName(v2, getAttribute(nd, att2), ci)) {
                el.setValue(null);
                return nd;
            }
        } else if (el.getValue() instanceof AbstractValueList) {
            AbstractValueList nc = (AbstractValueList) el.getValue();
            Object obj;
            for (int j = 0; j < nc.size(); j++) {

                obj = nc.get(j);
                if (obj instanceof Element) {
                    nd = (Element) obj;
                    if (XmlUtils.equalsName(nd.getName(), name, ci) && XmlUtils.equalsName(v1, getAttribute(nd, att1), ci) && XmlUtils.equalsName(v2, getAttribute(nd, att2), ci)) {
                        nc.remove(j);
                        return nd;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds an entity around an empty document with a new XML declaration; nothing is read from
     * dataSource here, and forcedName is passed through to FileEntity unchanged.
     */
    public static FileEntity createFileEntity(DataSource dataSource, PagedStorage dataFile, OpenOptions options, String forcedName) {

        XmlDocument document = new XmlDocument();
        document.xmlDecl = new XmlDeclaration();
        FileEntity fileEntity = new FileEntity(document, dataSource, dataFile, options, forcedName);
        return fileEntity;
    }

}
