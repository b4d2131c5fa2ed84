package com.dorlafen.sql;

import java.sql.SQLException;

public class KeyedValueEncoder extends ColumnData {
                                
    /**
     * Type codes of the values, one per key.
     */
    public int[] keyCodes = null;

    /**
     * Encoded form of each value, one slot per key.
     */
    public byte[][][] encoded;

    /**
     * Length limit passed on when formatting the values.
     */
    private int maxLength;

    /**
     * keyCodes and values need at least keys.length entries, since they are indexed by key
     * position.
     */
    public KeyedValueEncoder( int[] keyCodes, int[] keys, Object[] values, int maxLength) 
    {
        this.keyCodes = keyCodes;
        this.keys = keys;
        this.values = values;
        // One slot per key, left null here.
        this.encoded = new byte[keys.length][][];
        this.maxLength = maxLength;
    }

    public StringBuffer appendTo( StringBuffer sb) {
        // Each entry is written as &code&key&value, with code and key as single chars. Example:
        // code 78, key 65 and value 7 give &N&A& followed by the formatted 7.
        for( int i = 0; i < keys.length; ++i) {
            sb.append( '&');
            sb.append( (char) keyCodes[ i]);
            sb.append( '&');
            sb.append( (char) keys[ i]);
            sb.append( '&');
            try {
                com.dorlafen.aggregate.ValueUtils.appendValue(
                    sb,
                    com.dorlafen.aggregate.AggregateExpression.formatValue( keyCodes[ i], values[ i], maxLength, null));
            } catch( SQLException sqle) {
                // fall back to the raw value
                com.dorlafen.aggregate.ValueUtils.appendValue( sb, values[ i]);
            }
        }
        return sb;
    } // end of appendTo

} // end of class KeyedValueEncoder
