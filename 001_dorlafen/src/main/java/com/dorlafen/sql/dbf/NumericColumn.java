/*
 * Converts each value to a number and formats it as space-padded text with this column's decimal
 * count before the parent class encodes it.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.StringUtils;
import com.dorlafen.engine.ColumnMetrics;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

class NumericColumn
  extends DbfColumn
{
  int decimals = 0;

  protected NumericColumn(AbstractDbfIndex owner, int decimals, String jtds) {
    // The column width is the owning index's key length.
    super(owner, owner.keyLength, jtds);
    this.decimals = decimals;
  }

  protected byte[] toBytes(int type, Object value, int sqlType, String charset) throws SQLException {
    // Strings, and any other non-number through its string form, are turned into Numbers so that
    // StringUtils.format receives a Number.
    value = ColumnMetrics.convert(value, sqlType, charset);
    if (value instanceof String) {
      value = ValueConverter.toNumber((String) value);
    }
    if (!(value instanceof Number)) {
      value = ValueConverter.toNumber(ValueConverter.asString(value, charset));
    }

    value = StringUtils.format((Number) value, index, this.decimals, (byte) 32);
    return super.toBytes(type, value, sqlType, charset);
  }
}
