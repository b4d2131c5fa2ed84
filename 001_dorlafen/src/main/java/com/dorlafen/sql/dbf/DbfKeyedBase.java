/*
 * Base for B-tree nodes of DBF-family indexes: it matches stored key bytes against search values
 * and writes a node's pending key and data bytes to the index file. scanKeys and scanKeysWithData
 * pass each key column of a cursor to compareKey. compareKey clamps the compared length and hands
 * off to binarySearchKey, whose flags say whether the entry matches and in which direction the
 * scan may stop. Subclasses fill pendingKey and pendingData, set the dirty flags and call
 * flushPending. flushPending first lets the owning index write its header and then writes only the
 * parts that changed.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.engine.ColumnSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.sql.CallEntry;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;

import java.sql.SQLException;

abstract class DbfKeyedBase extends BTreeNodeBase {

    /**
     * Key bytes waiting to be written at pageOffset. flushPending also uses their length to place
     * pendingData right after them, so this must be set whenever dataDirty is.
     */
    protected byte[] pendingKey;
    protected boolean keyDirty = false;
    /**
     * Data bytes stored in the file directly after pendingKey.
     */
    protected byte[] pendingData;
    protected boolean dataDirty = false;
    protected int slot = 0;
    protected short headerSize = 4;

    /**
     * Root node: it has no parent and sits at the index's current position, which NtxIndex.doInit
     * reads from header offset 4.
     */
    protected DbfKeyedBase(AbstractDbfIndex index) throws SQLException {
        super(index, null, index.position);
    }

    /**
     * Child node that shares the parent's owning index and is placed at the given page offset.
     */
    protected DbfKeyedBase(DbfKeyedBase parent, int pageOffset) throws SQLException {
        super(parent.owner, parent, pageOffset);
    }

    protected abstract void loadBuffers() throws SQLException;

    /**
     * Matches against the cursor's encoded search values.
     */
    protected static int scanKeys(AbstractDbfIndex index, byte[] kb, int offset, EncodedValues ks, Cursor cursor, boolean desc) throws SQLException {
        return scanKeyArray(index, kb, offset, ks.types, ks.ids, ks.encodedValues, ks.values, cursor, desc);
    }

    /**
     * Same as scanKeys, but descending scans compare against dbKeys instead of the encoded values.
     */
    protected static int scanKeysWithData(AbstractDbfIndex index, byte[] kb, int offset, EncodedValues ks, Cursor cursor, byte[][][] dbKeys, boolean desc) throws SQLException {
        return scanKeyArray(index, kb, offset, ks.types, ks.ids, desc ? dbKeys : ks.encodedValues, ks.values, cursor, desc);
    }

    // Result flags: bit 1 = match, bits 2 and 4 = stop scanning in one direction or the other.
    private static int scanKeyArray(AbstractDbfIndex index, byte[] kb, int offset, int[] keys_a, int[] types_a, byte[][][] kvs_a, Object[] vs_a, Cursor cursor, boolean desc) throws SQLException {
        // Starts as a match. Each entry of keys_a picks a cursor column (its offset and length),
        // and the same entry of types_a gives its comparison type. Only the column equal to
        // index.toDbfIndex(0) ORs its stop bits into the result. A column that does not match
        // clears bit 1 and ends the loop; e.g. flags 1 and then 0 for two columns leave f1 at 0.
        int f1 = 1;
        for (int i = 0; i < keys_a.length; i++) {
            int f2 = compareKey(index, kb, offset + cursor.columnOffsets[keys_a[i]], cursor.columnLengths[keys_a[i]], kvs_a[i], types_a[i], vs_a[i], desc);

            if (keys_a[i] == index.toDbfIndex(0)) {
                f1 |= f2;
            }
            if ((f2 & 1) != 0) {
                // A match that also carries stop bit 2 skips the remaining columns and keeps the
                // match.
                if ((f2 & 2) != 0)
                    break;
            } else {
                if ((f1 & 1) != 0) {
                    f1--;
                }
                break;
            }
        }
        return f1;
    }

    protected final static int compareKey(AbstractDbfIndex index, byte[] kb, int offset, int cl, byte[][] kvs, int type, Object obj, boolean desc) throws SQLException {
        switch (type) {
            case 1071:
            case 1078:
            case 1081:
            case 1091:
            case 1093:
                break;
            default:
                // For every type except the five listed, the compared length is cut to the first
                // search value's length, so a shorter search value matches as a prefix. For
                // example, a 10-byte column against a 3-byte value compares 3 bytes.
                if (cl > kvs[0].length) {
                    cl = kvs[0].length;
                }
        }
        // The search starts at the middle value: with 5 values it begins at index 2 over the range
        // 0..4.
        return binarySearchKey(index, kb, offset, cl, kvs, type, obj, (kvs.length - 1) / 2, 0, kvs.length - 1, desc);
    }

    private final static int binarySearchKey(AbstractDbfIndex index, byte[] kb, int offset, int cl, byte[][] kvs, int type, Object obj, int i, int l, int u, boolean desc) throws SQLException {
        // Type 1093 matches every key, and type 1091 matches every key in descending scans.
        if ((type == 1093))
            return 1;
        if (type == 1091) {
            if (desc)
                return 1;

            // remembers the first key seen and matches only keys that differ from the last one
            if (kvs[i] == null) {
                // The slot is created with exactly cl bytes, which later copies of the same
                // column's cl bytes overwrite in place.
                kvs[i] = ArrayUtils.subArray(kb, offset, cl);
            } else if (index.compareBytesRange(kb, offset, cl, kvs[i]) == 0) {
                return 0;
            } else {
                ArrayUtils.copy(kb, offset, kvs[i], 0, cl);
            }
            return 1;
        }
        int rc = index.compareBytesRange(kb, offset, cl, kvs[i]);
        // df is set only for descending NTX indexes, whose tree holds keys in reverse order
        // (buildTree reads entries from the end). It swaps the two stop bits so the scan stops on
        // the correct side; other descending indexes reverse their key buffer in createKeyBuffer
        // instead.
        boolean df = index.descending[0] && index instanceof NtxIndex;
        switch (type) {
            case 1071:
                // A full-length exact match needs no evaluation.
                if (rc == 0 && cl == index.keyLength)
                    return 1;

                // An rc of Integer.MAX_VALUE is not taken as an ordering; like a partial-length
                // equality, it falls through to evaluation.
                if (rc != 0 && rc != Integer.MAX_VALUE) {
                    if (rc > 0) {
                        return df ? 4 : 2;
                    }
                    return df ? 2 : 4;
                }
                byte[] dd = ArrayUtils.subArray(kb, offset, cl);

                if (dd.length > 0) {
                    // Trailing padding is stripped before evaluation: zero bytes when the last
                    // byte is zero, otherwise spaces. For example, 'AB' followed by two spaces
                    // becomes 'AB'.
                    dd = ArrayUtils.trimTrailing(dd, dd[dd.length - 1] == 0 ? (byte) 0 : (byte) 32);
                }
                Object obj1;
                if (index instanceof DbfBaseColumn) {
                    DbfBaseColumn col = (DbfBaseColumn) index;
                    // Only field types 0 to 2 are evaluated, after the bytes are mapped back
                    // through the column's default value; any other field type counts as a match.
                    switch (col.fieldType ) {
                        case 0:
                        case 1:
                        case 2:
                            byte[] p0 = DbfBaseColumn.reverseTranslate(dd, col.defaultValue);
                            obj1 = ColumnSource.evaluate(p0, (Object[]) obj, '`', null);
                            break;
                        default:
                            return 1;
                    }
                } else
                    obj1 = ColumnSource.evaluate(dd, (Object[]) obj, '`', null);
                // Only a Boolean true result matches; any other result, null included, gives 0.
                if ((obj1 instanceof Boolean) && (Boolean) obj1)
                    return 1;
                return 0;
            case 1078:
                if (rc == 0 || rc == Integer.MAX_VALUE)
                    return 1;
                // Walks upward from the start index instead of bisecting: a key greater than the
                // current value moves on to the next value, and a smaller key stops the scan. At
                // the last value (i == u), a key that is not greater matches and a greater key
                // stops the scan the other way. With 3 values it starts at 1, and rc > 0 moves it
                // to 2.
                if (i < u) {
                    if (rc >= 0)
                        return binarySearchKey(index, kb, offset, cl, kvs, type, obj, i + 1, l, u, desc);
                    return df ? 2 : 4;
                }
                if (rc <= 0)
                    return 1;
                return df ? 4 : 2;
            case 1081:
                if (rc == 0 || rc == Integer.MAX_VALUE) {
                    return 1;
                }
                // Bisects the values and relies on them being in compareBytesRange order: a
                // greater key narrows the range to the upper half, a smaller key to the lower
                // half.
                if (rc > 0) {
                    l = i + 1;
                } else {
                    u = i - 1;
                }
                int m1 = (l + u) / 2;

                // When the range empties or the midpoint repeats, a key above the last value or
                // below the first stops the scan, and a key between two values fails without
                // stopping. Example with 3 values: start at 1, rc > 0 gives l=2, u=2, m1=2. At 2,
                // rc > 0 again gives l=3 > u, and since i=2 is the last index it returns 2 (4 when
                // df).
                if (l > u || m1 == i) {
                    if (rc > 0) {
                        if (i >= kvs.length - 1) {
                            return df ? 4 : 2;
                        }
                        return 0;
                    }
                    if (i <= 0) {
                        return df ? 2 : 4;
                    }
                    return 0;
                }

                return binarySearchKey(index, kb, offset, cl, kvs, type, obj, m1, l, u, desc);

        }


        // Every other type leaves the decision to CallEntry, using the raw comparison result.
        return df ? CallEntry.matchReversed(rc, type) : CallEntry.match(rc, type);
    }

    /**
     * The subclass's writeKey fills a fresh buffer. Descending non-NTX indexes reverse it, which
     * is the counterpart of the df flag that binarySearchKey uses for NTX.
     */
    protected final IntList createKeyBuffer() throws SQLException {
        IntList kb = new IntList(20);

        writeKey(kb);
        if (owner.descending[0] && !(owner instanceof NtxIndex))
            kb.reverse();
        return kb;
    }

    protected abstract void writeKey(IntList keyBuffer) throws SQLException;

    protected abstract void readRecord(EntryCollector columnSet, byte[][] keyValues, int offset, Object value, int type) throws SQLException;

    protected abstract void readRecordInfo(EntryCollector pks, EncodedValues ks, Cursor cursor) throws SQLException;

    protected abstract boolean matchesChar(byte[] key, int offset) throws SQLException;

    protected abstract boolean matchesCase(byte[] key, int offset) throws SQLException;

    protected final boolean flushPending() throws SQLException {
        // The owner's advance runs first and is told whether anything here is dirty. Its result is
        // kept, so a header write on its own also returns true.
        boolean f = ((AbstractDbfIndex) owner).advance((keyDirty || dataDirty));

        // When both parts are dirty they are written together in one writePair call.
        if (keyDirty && dataDirty) {
            ((AbstractDbfIndex) owner).getCurrentFile().writePair(pageOffset, pendingKey, pendingData);

            keyDirty = false;
            dataDirty = false;
            f = true;
        } else if (keyDirty) {
            ((AbstractDbfIndex) owner).getCurrentFile().writeBytes(pageOffset, pendingKey);
            keyDirty = false;
            f = true;
        } else if (dataDirty) {

            ((AbstractDbfIndex) owner).getCurrentFile().writeBytes(pageOffset + pendingKey.length, pendingData);
            dataDirty = false;
            f = true;
        }
        return f;
    }
}
