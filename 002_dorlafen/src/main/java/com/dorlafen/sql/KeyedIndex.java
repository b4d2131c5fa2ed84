/*
 * Wraps a BitVector as a key whose entry count, bit size, hash and byte form all come from that
 * vector, and builds a search index over it on first use. merge unions two vectors into a new key
 * that takes its status from the first.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BitVector;
import com.dorlafen.global.BitVectorIndex;
import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

public class KeyedIndex extends BaseKey {
   transient volatile BitVectorIndex cachedIndex;
   BitVector source;

    protected BitVectorIndex getIndex() {
        // Double-checked locking on the volatile field lets concurrent callers share a single
        // build. The field is transient, so a deserialized copy rebuilds the index on demand.
        if(this.cachedIndex == null) {
            synchronized(this) {
                if(this.cachedIndex == null) {
                    this.cachedIndex = this.source.buildIndex();
                }
            }
        }

        return this.cachedIndex;
    }

    public KeyedIndex(String id, BitVector source, int status) {
        super(id,status,source.cardinality());
        this.source = source;
    }

    public int getEntryCount() {
        return this.source.cardinality();
    }

    public int getBitSize() {
        // Byte length times eight, so 16 bytes give 128.
        return this.source.getData().length << 3;
    }

    protected byte[] getBytes() {
        return ByteCodec.longToBytes(this.getHash());
    }

    protected long getHash() {
        return this.source.hash(this.hashSeed);
    }

    protected int getSize() {
        // The cast keeps only the low 32 bits of the seeded hash.
        return (int)this.getHash();
    }

    public AbstractRowCursor iterator(int column) {
        return new BinaryValue(this.source, true, selectRows(this, column));
    }

    public static final KeyedIndex merge(String id, KeyedIndex index1, KeyedIndex index2) throws SQLException {
        return new KeyedIndex(id, BitVector.union(index1.source, index2.source), index1.status);
    }

    protected void transferTo(BitVector target) {
        target.setAt(0, this.source);
    }
}
