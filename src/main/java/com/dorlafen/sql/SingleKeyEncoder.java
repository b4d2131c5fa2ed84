package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A condition of one operator on the key columns of an index, the columns being exactly the
 * index's keys (QueryExpression.toIndexKey): keys gives the key columns and values the value
 * for each. The index fills encoded with the key bytes the values take (one entry, or one per
 * value of an IN list). KeyedValueEncoder is the form with an operator per key.
 */
public class SingleKeyEncoder extends ColumnData {

    /**
     * The compare code (1031.. as Condition uses them) applied to every key.
     */
    public int operator;

    /**
     * Encoded form of the value, set by the index that accepts the condition.
     */
    public byte[][] encoded;

    /**
     * Type code of the values, passed on when formatting them.
     */
    private int valueType;

    public SingleKeyEncoder(int operator, int[] keys, Object[] values, int valueType) {
        this.operator = operator;
        this.keys = keys;
        this.values = values;
        this.valueType = valueType;
    }

    /**
     * The same text a KeyedValueEncoder with this operator on every key gives: &code&key&value
     * for each key, so both forms of one condition share a cache key.
     */
    public StringBuffer appendTo(StringBuffer sb) {
        for (int i = 0; i < keys.length; ++i) {
            sb.append('&');
            sb.append((char) operator);
            sb.append('&');
            sb.append((char) keys[i]);
            sb.append('&');
            try {
                com.dorlafen.aggregate.ValueUtils.appendValue(sb,
                        com.dorlafen.aggregate.AggregateExpression.formatValue(operator, values[i], valueType, null));
            } catch (SQLException sqle) {
                // fall back to the raw value
                com.dorlafen.aggregate.ValueUtils.appendValue(sb, values[i]);
            }
        }
        return sb;
    }
}
