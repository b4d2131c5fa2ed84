package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;
import com.dorlafen.text.ArrayShifter;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An index on STR(column, ...) (function 61) used for conditions on the column itself: a value is
 * turned into the text STR gives it (a number with the given decimals, right-aligned in the key's
 * width) before the index encodes it (IndexBase2.buildValues offers it under the column's name).
 */
public class FunctionIndex extends PrefixIndex {

    /** The decimals STR's third argument gives. */
    final int decimals;

    public FunctionIndex(IndexBase2 owner, int decimals, String name) {
        super(owner, owner.keyLength, name);
        this.decimals = decimals;
    }

    protected byte[] toBytes(int length, Object value, String charset) throws SQLException {
        Number number = value instanceof Number ? (Number) value : ValueConverter.toNumber(value, charset);
        BigDecimal decimal = number == null ? null
                : new BigDecimal(number.toString()).setScale(decimals, BigDecimal.ROUND_HALF_UP);
        byte[] text = ArrayShifter.formatNumber(decimal, index, true);
        if (text == null) {
            throw com.dorlafen.global.SQLState.SQLException("Overflow Error: " + value + " is wider than " + index
                    + " bytes of the index key", 139264);
        }
        return super.toBytes(length, new String(text, java.nio.charset.StandardCharsets.ISO_8859_1), charset);
    }
}
