/*
 * Exposes a PredicateOps bitmap as a ValueSource: each set bit's position is one value, the
 * cardinality is the size, and the lowest set bit is the minimum. A ByteCursor iterates the
 * values, starting at -1 and stepping forward to each set bit in turn. The static helpers build a
 * new result from PredicateOps.combine of two bitmaps, or from filtering one bitmap by a sequence.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BitUtils;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.SequenceSource;

public class BitSetResult extends ValueSource {
    protected PredicateOps bits;

    public BitSetResult(String name, PredicateOps bitSet) {
        // The bit length is divided by 8, so a 64-bit map passes 8.
        super(name, 0, (bitSet.length()) >> 3);

        bits = bitSet;
    }

    public long size() {
        return bits.cardinality();
    }

    public long getMin() {
        return bits.min();
    }

    public long getByteLength() {
        // Each int word is 4 bytes, so 3 words give 12.
        return bits.words().length << 2;
    }

    public void reset(ByteCursor cursor) {
        // Starting at -1 makes the first next() land on bit 0.
        cursor.setPosition(-1);
    }

    public boolean advance(ByteCursor cursor
    ) {
        int[] bits = this.bits.words();
        long len = this.bits.length();
        // Steps until a set bit is reached, and returns false once the position reaches the bit
        // length.
        do {
            cursor.next();
            if (cursor.getPosition() >= len) {
                return false;
            }
        } while (BitUtils.getBit(bits, cursor.getPosition()) != 1);
        return true;
    }

    protected long currentValue(ByteCursor cursor
    ) {
        return cursor.getPosition();
    }

    public AbstractCursorBase iterator(int dir) {
        return new BitmapCursor(bits, true);
    }


    protected final static BitSetResult andOf(String name
            , BitSetResult res
            , BitSetResult req) {
        return new BitSetResult(name
                , PredicateOps.combine(res.bits, req.bits));
    }

    protected final static BitSetResult andWith(String name
            , BitSetResult res
            , SequenceSource request) {
        return new BitSetResult(name
                , PredicateOps.filter(res.bits, request));
    }
}
