/*
 * Holds an ordered list of long values in a BitArray and edits it copy-on-write. Each synchronized
 * mutator first checks the inherited shared flag. If the flag is set, it swaps in a new BitArray
 * built from the current one and clears the flag before changing anything. Values come from bytes
 * decoded to ints, from row ids of statement operations or query nodes, or from another instance.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BitArray;

import java.sql.SQLException;

public class BinaryValue extends OpBase {
    protected transient BitArray bytes;

    public BinaryValue(BitArray b, boolean flag, int n) {
        super(flag, n);
        this.bytes = b;
    }

    /**
     * Builds element by element while holding b's lock, so b's synchronized mutators cannot change
     * it mid-loop; the new instance starts unshared.
     */
    public BinaryValue(BinaryValue b) {
        super(false, b.type);
        synchronized (b) {
            this.bytes = new BitArray(b.length());
            for (int i = 0; i < b.length(); i++) {
                this.bytes.add(b.getLongAt(i));
            }
        }
    }

    public int length() {
        return this.bytes.size();
    }

    public void appendBytes(byte[] b) {
        setNullAt(com.dorlafen.global.ByteCodec.toInt(b));
    }

    /**
     * Appends n after the existing values.
     */
    public synchronized void setNullAt(int n) {
        if (this.shared) {
            this.bytes = new BitArray(this.bytes);
            this.shared = false;
        }
        this.bytes.add(n);
    }

    /**
     * Removes the element at index n.
     */
    public synchronized void setIntAt(int n) {
        if (this.shared) {
            this.bytes = new BitArray(this.bytes);
            this.shared = false;
        }
        this.bytes.removeAt(n);
    }

    public synchronized void setBytesAt(int n, byte[] b) {
        if (this.shared) {
            this.bytes = new BitArray(this.bytes);
            this.shared = false;
        }
        this.bytes.insert(n, com.dorlafen.global.ByteCodec.toInt(b));
    }

    protected long getLongAt(int n) {
        return this.bytes.get(n);
    }

    protected byte[] getBytesAt(int n) {
        return com.dorlafen.global.ByteCodec.longToBytes(getLongAt(n));
    }

    /**
     * The narrowing cast keeps only the low 32 bits of the stored long.
     */
    protected int getIntAt(int n) throws SQLException {
        return (int) getLongAt(n);
    }

    /**
     * The result is a new unshared instance over the intersection, typed like b1.
     */
    protected static final RowSource and(BinaryValue b1, BinaryValue b2) {
        return new BinaryValue(BitArray.intersect(b1.bytes, b2.bytes), false, b1.type);
    }

    private void copyIfShared() {
        if (this.shared) {
            this.bytes = new BitArray(this.bytes);
            this.shared = false;
        }
    }

    /**
     * If q is not an UpdateCounter, the cast throws and the catch treats q as a NodeOperation. A
     * SQLException from that path is rethrown unchecked.
     */
    protected synchronized void applyCommand(StatementOperation q) {
        copyIfShared();
        try {
            this.bytes.add(((UpdateCounter) q).rowId);
        } catch (Exception e) {
            try {
                setFrom(((NodeOperation) q).node);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    protected synchronized void setFrom(QueryNode q) throws SQLException {
        copyIfShared();
        this.bytes.add(q.getRowId());
    }

    protected synchronized void clearBytes() {
        copyIfShared();
        this.bytes.clear();
    }

    /**
     * Looks up the node's row id with the bounds 0 and n passed to BitArray.indexOf.
     */
    protected int execute(int n, QueryNode q) throws SQLException {
        return this.bytes.indexOf(q.getRowId(), 0, n);
    }
}
