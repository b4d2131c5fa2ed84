/*
 * Holds a row-number set as an IntList and derives new sets from it by intersecting with other
 * sets, bitmap cursors and chunked buffers. Every mutator follows one copy-on-write rule: while
 * the inherited shared flag is set, the list is copied before its first change, so a list also
 * held elsewhere is never altered in place. Single values from statement operations come in
 * through applyCommand, and query results are merged in through setFrom.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;

import java.sql.SQLException;

/**
 * Specialization for a variable with a bitmap value.
 */

public class BitSetValue extends OpBase {

    protected transient IntList bits;

    public BitSetValue(IntList bits, boolean isNull, int mode) {
        super(isNull, mode);
        this.bits = bits;
    }

    /**
     * The lock on lob keeps its length and entries consistent while the list is presized and
     * filled in index order.
     */
    public BitSetValue(LobValue lob) {
        super(false, lob.mode);
        synchronized (lob) {
            bits = new IntList(lob.getLength());
            for (int i = 0; i < lob.getLength(); i++)
              bits.add(lob.getIntAt(i));
        }
    }

    @Override
    public int size() {
        return bits.size();
    }

    /**
     * Decodes an int from the buffer with ByteCodec and adds it through setNullAt, so the
     * copy-on-write check still applies.
     */
    public void appendBytes(byte[] buffer) {
        setNullAt(ByteCodec.toInt(buffer));
    }

    @Override
    public synchronized void setNullAt(int block) {
        // copy the shared set before the first change
        if (shared) {
            bits = new IntList(bits);
            shared = false;
        }
        bits.add(block);
    }

    @Override
    public synchronized void setIntAt(int bit) {
        if (shared) {
            bits = new IntList(bits);
            shared = false;
        }
        bits.remove(bit);
    }

    public synchronized void setBytesAt(int bit, byte[] buffer) {
        if (shared) {
            bits = new IntList(bits);
            shared = false;
        }
        bits.put(bit, ByteCodec.toInt(buffer));
    }

    protected int getIntAt(int bit) {
        return bits.get(bit);
    }


    /**
     * Each intersection builds a new unshared, non-null value that takes the mode of its first
     * argument.
     */
    protected static final AbstractRowCursor and(BitSetValue b1, BitSetValue b2) {
        return new BitSetValue(IntList.intersect(b1.bits, b2.bits), false, b1.mode);
    }

    protected static final AbstractRowCursor andWithSet(BitSetValue bitSetValue,
                                                      BitmapCursor bitmapValue) {
        return new BitSetValue(IntList.intersect(bitSetValue.bits, bitmapValue.bitmap.getBits()),
                                 false, bitSetValue.mode);
    }

    /**
     * andWithBits and andBitsFrom differ only in operand order, which decides whether the
     * BitSetValue's or the ChunkedValue's mode is kept.
     */
    protected static final AbstractRowCursor andWithBits(BitSetValue bb, ChunkedValue sb) {
        return new BitSetValue(BitOps.and(bb.bits, sb.buffer),
                                 false, bb.mode);
    }

    protected static final AbstractRowCursor andBitsFrom(ChunkedValue sb, BitSetValue bb) {
        return new BitSetValue(BitOps.and(sb.buffer, bb.bits),
                                 false, sb.mode);
    }

    /**
     * A statement that is not an UpdateCounter fails the cast; the exception is caught and the
     * statement's key is decoded as a KeyedOperation instead.
     */
    protected void applyCommand(StatementOperation istatement) {
        try {
            setNullAt(((UpdateCounter) istatement).count);
        } catch (Exception e) {
            appendBytes(((KeyedOperation) istatement).key);
        }
    }

    /**
     * Adds every row in the cursor's row set once the list is known to be unshared.
     */
    protected synchronized void setFrom(QueryNode cursor) throws SQLException {
        if (shared) {
            bits = new IntList(bits);
            shared = false;
        }
        bits.addAll(cursor.getRowSet());
    }

    protected void compact() {
        bits.trim();
    }

    /**
     * Searches the list from position 0 for the cursor's row set with the given bit and returns
     * what IntList.find reports.
     */
    protected int execute(int bit, QueryNode cursor) throws SQLException {
        return bits.find(cursor.getRowSet(), 0, bit);
    }
}
