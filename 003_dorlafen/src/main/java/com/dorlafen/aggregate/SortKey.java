package com.dorlafen.aggregate;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;
import java.sql.Types;
import java.text.Collator;
import java.util.Date;

/**
 * The <code>SortKey</code> object holds a value object and provides a 
 * sort key instance by the value and type, used during the sorting.
 * 
 * @see Expression
 */
public class SortKey extends BaseValue implements Sortable {

    /**
     * Creates a sort key holding the given value.
     *
     * @param value a value of a table column.
     */
    public SortKey(Object value) {

        super(value);
    }

    /**
     * Gets the estimated size in number of bytes required to store the value.
     *
     * @param dataSize the length of value.
     * @param type the type of value.
     * @param encoding value encoding.
     * @result the estimated size in number of bytes required to store the value.
     * @exception SQLException if the value cannot be validated.
     */
    public int estimateSize(int dataSize, int type, String encoding) throws SQLException {

        // The extra byte is the leading kind byte that getSortKey places before the value bytes.
        return super.estimateSize(dataSize, type, encoding) + 1;
    }

    /**
     * Built on the first call and then reused, so the encoding and collator passed to later calls
     * are ignored. It is transient, so it is never serialized and is rebuilt after
     * deserialization.
     */
    private transient byte[] sortKey;

    /**
     * Gets the key of the buffer to be sorted.
     *
     * @param encoding value encoding.
     * @param collator the encoding related Collator.
     * @result the key of the buffer to be sorted.
     * @exception SQLException if the operation failed.
     */
    public byte[] getSortKey(String encoding, Collator collator) throws SQLException {

        if (sortKey == null) {
            Object o = this.getValue();
            // The leading byte groups keys by kind, in ascending order: numbers 0x0a, dates 0x14,
            // other text 0x32, false 0x3c, true 0x41, StringValue 0x46, null 0x50. Compared byte
            // by byte, nulls therefore come last.
            int sortOrder = 0x32;
            byte[] sortBytes = null;
            if (o == null) {
                sortOrder = 0x50;
            } else if (o instanceof StringValue) {
                sortOrder = 0x46;
                sortBytes = SortableValueCodec.encode(Types.VARCHAR, o.toString(), encoding);
            } else if (o instanceof Boolean) {
                Boolean b = (Boolean) o;
                sortOrder = b.booleanValue() ? 0x41 : 0x3c;
            } else if (o instanceof Number) {
                sortOrder = 0x0a;
                sortBytes = SortableValueCodec.encode(Types.DOUBLE, o, encoding);
            } else if (!(o instanceof Date)) {
                String s = ValueConverter.toText(o, encoding);
                boolean isNum = true;
                // This is a quick character filter. Text that passes it must still pass
                // validateNumeric to sort as a number, and text that fails either test falls
                // through to collation.
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (!Character.isDigit(c) && c != '.' && c != 'e' && c != '+'
                            && c != '-') {
                        isNum = false;
                        break;
                    }
                }
                if (isNum) {
                    try {
                        ValueConverter.validateNumeric(o, encoding);
                        sortOrder = 0x0a;
                        sortBytes = SortableValueCodec.encode(Types.DOUBLE, o, encoding);
                    } catch (Exception ex) {
                    }
                }
                if (sortBytes == null) {
                    ByteArrayBuffer cbu = new ByteArrayBuffer();
                    boolean specialNull = false;
                    // Hyphens and apostrophes are dropped before collation and a trailing 0x20
                    // byte is added instead. So "co-op" gets the collation bytes of "coop" plus
                    // one byte, and sorts right after it rather than equal to it.
                    if (s.indexOf('-') >= 0) {
                        specialNull = true;
                        s = StringUtils.replace(s, "-", "");
                    }
                    if (s.indexOf('\'') >= 0) {
                        specialNull = true;
                        s = StringUtils.replace(s, "'", "");
                    }
                    cbu.write(collator.getCollationKey(s).toByteArray());
                    if (specialNull) {
                        cbu.append((byte) 0x20);
                    }
                    sortBytes = cbu.toBytes();
                }
            } else {
                sortOrder = 0x14;
                sortBytes = SortableValueCodec.encode(Types.TIMESTAMP, o, encoding);
            }
            // Null and Boolean values have no value bytes, so their key is the single kind byte.
            sortKey = new byte[1 + (sortBytes != null ? sortBytes.length : 0)];
            sortKey[0] = (byte) sortOrder;
            if (sortBytes != null) {
                System.arraycopy(sortBytes, 0, sortKey, 1, sortBytes.length);
            }
        }
        return sortKey;
    }
}
