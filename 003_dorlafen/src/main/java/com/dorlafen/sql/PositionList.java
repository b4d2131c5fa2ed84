/*
 * Pairs a key value with a list of row positions, built from either a LongKey's bits or a single
 * position. The static helpers add a key's positions to a PredicateOps list whether the key is a
 * PositionList or a LongKey.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;
import com.dorlafen.global.PredicateOps;

public class PositionList
        extends ComparableKey {

    PredicateOps positions;

    public PositionList(LongKey key,
                        int size) {
        super(key.value);

        positions = new PredicateOps(size);

        LongList list = key.bits;

        // Walks the bits from the last index down to 0, so the positions are added in reverse list
        // order.
        for (long i = list.size() - 1; i >= 0; i -= 1) {
            positions.add(list.get(i));
        }
    }

    public PositionList(Object value,
                        int position,
                        int size) {
        super(value);

        positions = new PredicateOps(size);
        positions.add(position);
    }

    public void accept(long i) {
        positions.add(i);
    }

    public void setLongValue(long value) {
        positions.insert(value);
    }

    public static final void appendPositions(PredicateOps list, ComparableKey key) {
        if (key instanceof PositionList) {
            list.addAll(((PositionList) key).positions);
        } else {
            list.addList(((LongKey) key).bits);
        }
    }

    public static final void collectPositions(PredicateOps list, ComparableKey key) {
        if (key instanceof PositionList) {
            ((PositionList) key).positions.copyTo((LongHandler) list);
        } else {
            list.mergeList(((LongKey) key).bits);
        }
    }
}
