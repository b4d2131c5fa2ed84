/*
 * Turns a value into the bytes of a fixed-width numeric field: it is converted to a number,
 * formatted to the field width with space padding, and then encoded by the parent operand.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ValueUtils;
import com.dorlafen.data.DecimalFormatter;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

class NumericFieldWriter extends IndexedOperand {
    int width;
    protected NumericFieldWriter(DbfFile rootObject, int width, String charEncoding) {
        super(rootObject, rootObject.index, charEncoding);
        this.width = width;
    }
    
    public byte[] toBytes(int workArea, Object o, String charEncoding) throws SQLException {
        o = ValueUtils.convert(o, getValueType(), charEncoding);
        if (o instanceof String) {
            // Text is parsed directly; any other value that is still not a Number is first
            // rendered as text in the given encoding and then parsed.
            o = ValueConverter.parseNumber((String)o);
        }
        if (!(o instanceof Number)) {
            o = ValueConverter.parseNumber(ValueConverter.toText(o, charEncoding));
        }
        return super.encode(workArea, DecimalFormatter.format((Number)o, this.index, this.width, (byte)32), charEncoding);
    }
}
