/*
 * Reads and maintains an NTX index file, made of a 1024-byte header followed by 1024-byte B-tree
 * pages. doInit parses the header into the root position, the free-list head, the key sizes and
 * the expressions, and keeps the raw header in rawData. nextPosition and setPosition pop and push
 * pages on a free list linked through each free page's first four bytes and mark the header dirty;
 * advance later writes it back. bindFilter rebuilds the whole tree bottom-up from sorted entries
 * via buildTree and promoteKey. convertValue encodes values so that byte comparison in
 * compareBytesRange follows value order.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.util.BcdValue;
import com.dorlafen.util.ObjectValue;
import com.dorlafen.engine.EntrySource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.sql.common.Money;
import com.dorlafen.storage.PagedStorage;

import java.sql.SQLException;

class NtxIndex extends AbstractDbfIndex {

    static final int ROOT_PAGE = 0;
    protected final static int PAGE_SIZE = 1024;
    /**
     * Bytes per key entry: a 4-byte child pointer, a 4-byte record number, then keyLength key
     * bytes (doInit sets it to 8 + keyLength).
     */
    protected int keySize = 0;
    /**
     * Keys per page, read from header offset 18.
     */
    protected int maxKeys = 0;
    /**
     * Read from header offset 16 and passed to convertValue as the decimal scale for numeric keys.
     */
    protected int fieldCount = 0;
    /**
     * Sentinel meaning the key type is not resolved yet; getKeyType replaces it on first use.
     */
    private int cachedHash = -80298029;
    /**
     * Set when rawData, the header, has changed and advance must write it.
     */
    private boolean dirty = false;
    /**
     * Offset of the first free page, or 0 for none; it mirrors header bytes 8 to 11.
     */
    private int freePageHead = 0;
    /**
     * Set by the constructor and used only to choose the collation in compareBytesRange.
     */
    private short keyType;

    protected int getBlockSize() {
        return 1024;
    }

    protected int getKeyType() {
        if (this.cachedHash == -80298029) {
            this.cachedHash = ColumnTypeResolver.resolveType(this.keyColumnInfo);
        }
        return this.cachedHash;
    }

    // Reuses a page from the free list when possible, otherwise allocates a new one.
    protected synchronized int nextPosition() throws SQLException {
        int r;

        // When the list is empty or the index is closed, a new 1024-byte block is allocated
        // instead.
        if (this.freePageHead == 0 || this.closed) {
            r = allocateBlock(1024);
        } else {
            r = this.freePageHead;
            // The popped page's first four bytes hold the next free page. They are read straight
            // into header bytes 8 to 11, which makes that page the new head.
            getCurrentFile().readBlock(this.freePageHead, this.rawData, 8, 4);
            this.freePageHead = ByteCodec.readInt(this.rawData, 8, 4);
            // A link that is not a multiple of 1024, points into the header page or lies past the
            // end of the file empties the list. For example, 1500 fails the multiple check, while
            // 2048 in a 4096-byte file passes.
            if (this.freePageHead != 0 && (this.freePageHead % 1024 != 0 || this.freePageHead < 1024 || this.freePageHead >= getCurrentFile().fileLength())) {
                this.freePageHead = 0;
                ByteCodec.writeInt(this.freePageHead, this.rawData, 8, 4);
            }
            this.dirty = true;
        }
        return r;
    }

    protected synchronized void setPosition(int pos) throws SQLException {
        // Pushes page pos: the current head is written into the page's first four bytes, then pos
        // becomes the head. Example: with head 3072, freeing 5120 links 5120 to 3072; the next
        // nextPosition returns 5120 and restores 3072 as the head.
        getCurrentFile().writeRange(pos, this.rawData, 8, 4);
        this.freePageHead = pos;
        ByteCodec.writeInt(this.freePageHead, this.rawData, 8, 4);
        this.dirty = true;
    }

    protected synchronized boolean advance(boolean writeToDisk) throws SQLException {
        // For a closed index with pending writes, header byte 2 is incremented and only that one
        // byte is written.
        if (this.closed && writeToDisk) {
            this.rawData[2] = (byte) (this.rawData[2] + 1);
            getCurrentFile().writeRange(this.recordCount + 2, this.rawData, 2, 1);
        }

        if (this.dirty) {
            // The whole 1024-byte header is written at recordCount, the same offset doInit reads
            // from. Only this write makes the result true.
            getCurrentFile().writeBytes(this.recordCount, this.rawData);
            this.dirty = false;
            return true;
        }
        return false;
    }

    protected void bindFilter(EntrySource entries) throws SQLException {
        buildTree(this, entries, keyLength);
    }

    // Moves a full level's keys into a node, writes it and pushes the separator key one level up.
    private final static int promoteKey(ObjectValue[] nss, int i, NtxIndex idx, int lp, byte[] ndb, byte[] fb, int maxKeys) throws SQLException {
        // nss[i] collects the separator keys for tree level i, level 0 being just above the
        // leaves. When level i already holds maxKeys keys, they fill ndb's slots, whose byte
        // offsets sit in the 2-byte table that starts at byte 2.
        if (nss[i].size() == maxKeys) {
            for (int m = 0; m < maxKeys; m++) {
                int j = ByteCodec.readInt(ndb, 2 + (m << 1), 2);
                ArrayUtils.copy(nss[i].get(m), 0, ndb, j, idx.keySize);
            }

            int np = lp;
            lp += ndb.length;
            DbfIndexNode2.writeCount(ndb, maxKeys);
            // The page written just before (lp) becomes this page's rightmost child, stored as the
            // pointer of the extra slot maxKeys. The new page goes at the next 1024-byte position.
            int k = ByteCodec.readInt(ndb, 2 + (maxKeys << 1), 2);
            ByteCodec.writeInt(np, ndb, k, 4);
            idx.getCurrentFile().writeBytes(lp, ndb);
            nss[i].removeRange(0, maxKeys);

            // The rightmost pointer is cleared before the caller reuses ndb for leaves.
            ArrayUtils.clear(ndb, k, 4);

            // fb's child pointer now names the new interior page, and fb moves up one level, which
            // can cascade further up.
            ByteCodec.writeInt(lp, fb, 0, 4);

            lp = promoteKey(nss, i + 1, idx, lp, ndb, fb, maxKeys);
        } else {
            // Otherwise the separator takes the page written last as its child and is stored as a
            // copy, because the caller reuses fb.
            ByteCodec.writeInt(lp, fb, 0, 4);
            nss[i].add(ArrayUtils.copyOf(fb));
        }

        // Returns the offset of the last page written, which the caller uses to place the next
        // page.
        return lp;
    }


    // Builds the whole B-tree bottom-up from the sorted entries.
    private final static void buildTree(NtxIndex idx, EntrySource entries, int keyLen)
            throws SQLException {
        int maxKeys = idx.maxKeys;
        // Counts levels as the smallest n with maxKeys^n >= entry count. Example: maxKeys 10 and
        // 250 entries give s = 10, 100, 1000 and nslen 3, so two interior levels are buffered in
        // nss. With at most maxKeys entries, nss is empty.
        int nslen = 1;
        int s = maxKeys;
        while (s < entries.count()) {
            s *= maxKeys;
            nslen++;
        }


        ObjectValue[] nss = new ObjectValue[nslen - 1];

        int i;
        for (i = 0; i < nss.length; i++) {
            nss[i] = new ObjectValue(200);
        }

        // lp is the last page written, and each new page goes at lp + 1024, so the first one lands
        // at 1024, right after the header page.
        int lp = 0;

        byte[] kb = new byte[idx.keySize];
        byte[] fb = new byte[kb.length];

        int ln = 0;

        byte[] np = new byte[1024];

        // np is a blank page template holding the slot offset table for maxKeys keys of keySize
        // bytes; ndb is the working copy.
        DbfIndexNode2.writeSlots(np, maxKeys, kb.length);
        byte[] ndb = new byte[np.length];
        System.arraycopy(np, 0, ndb, 0, np.length);
        for (i = 0; i < entries.count(); i++) {

            int maxCurrent = maxKeys;
            // With more than two interior levels and level 0 more than half full but not past
            // full, leaves take one key fewer. For example, with maxKeys 10, level-0 sizes 7 to 10
            // cap leaves at 9 keys.
            if (nss.length > 2 && nss[0].size() > maxKeys / 2 + 1 && nss[0].size() <= maxKeys) {
                maxCurrent = maxKeys - 1;
            }

            // Descending indexes read entries from the end, so the tree itself holds them in
            // reverse order.
            if (idx.descending[0]) {
                entries.copyKey(entries.count() - 1 - i, kb, 8);
                entries.copyRecordNumber(entries.count() - 1 - i, kb, 4);
            } else {
                entries.copyKey(i, kb, 8);
                entries.copyRecordNumber(i, kb, 4);
            }
            // The record number's four bytes are stored in the reverse of the order
            // copyRecordNumber writes them.
            ArrayUtils.reverse(kb, 4, 4);

            // While the leaf has room, the entry goes into slot ln. Otherwise the entry is not
            // stored in a leaf: it becomes the separator pushed up, with a pointer to the leaf
            // just written.
            if (maxCurrent > ln) {
                ArrayUtils.copy(kb, 0, ndb, ByteCodec.readInt(ndb, 2 + (ln << 1), 2), kb.length);
                ln++;
                continue;
            }
            int np2 = lp + ndb.length;
            DbfIndexNode2.writeCount(ndb, ln);
            idx.getCurrentFile().writeBytes(np2, ndb);
            lp = promoteKey(nss, 0, idx, np2, ndb, kb, maxKeys);
            ln = 0;
            // Leaf entries need a zero child pointer, but kb's first four bytes still hold the
            // pointer promoteKey wrote.
            ArrayUtils.clear(kb, 0, 4);
        }


        // The last leaf, possibly partial, is written after the loop; with no entries it holds
        // zero keys.
        int np2 = lp + ndb.length;
        DbfIndexNode2.writeCount(ndb, ln);
        idx.getCurrentFile().writeBytes(np2, ndb);
        int j;
        // Each buffered level is then written in pages of up to maxKeys keys, lowest level first.
        for (j = 0; j < nss.length; j++) {
            int np3 = np2;
            System.arraycopy(np, 0, ndb, 0, np.length);
            // Because i does not advance in the full-page branch, the key that did not fit starts
            // the next page.
            for (i = ln = 0; i < nss[j].size(); ) {
                if (maxKeys > ln) {
                    int x = ByteCodec.readInt(ndb, 2 + (ln << 1), 2);
                    ArrayUtils.copy(nss[j].get(i), 0, ndb, x, kb.length);
                    ln++;
                    i++;
                    continue;
                }
                int np4 = ByteCodec.readInt(ndb, 2 + (ln << 1), 2);
                np2 += ndb.length;
                // A full page's rightmost pointer is set to the offset of the page after its own.
                ByteCodec.writeInt(np2 + ndb.length, ndb, np4, 4);
                DbfIndexNode2.writeCount(ndb, ln);
                idx.getCurrentFile().writeBytes(np2, ndb);
                ln = 0;
            }
            // The level's last page takes np3, the last page written before this level, as its
            // rightmost child.
            ByteCodec.writeInt(np3, ndb, ByteCodec.readInt(ndb, 2 + (ln << 1), 2), 4);
            np2 += ndb.length;

            DbfIndexNode2.writeCount(ndb, ln);
            idx.getCurrentFile().writeBytes(np2, ndb);
            nss[j].clear();
        }

        // The last page written is the root. Its offset goes to header offset 4, the free list is
        // emptied and the header is written.
        ByteCodec.writeInt(np2, idx.rawData, 4, 4);

        ByteCodec.writeInt(0, idx.rawData, 8, 4);
        idx.getCurrentFile().writeBytes(idx.recordCount, idx.rawData);
    }


    protected NtxIndex(PagedStorage[] ds, int offset, short openMode, String jtds, short lockMode, short kt) throws SQLException {
        super(ds, offset, 0, null, 1, openMode, jtds, lockMode);
        this.keyType = kt;
        // The header is read at once; kt is kept only for the collation.
        doInit();
    }

    public int compareBytesRange(byte[] a, int i, int l, byte[] b) {
        // Character key types compare through the collation chosen by the constructor's kt, over l
        // bytes of a against all of b. Other types use ArrayUtils.compare, which is not given l.
        switch (getKeyType()) {
            case -1:
            case 1:
            case 12:
                return CollationSequence.compare(this.keyType, a, i, l, b, 0, b.length);
        }
        return ArrayUtils.compare(a, i, b);
    }

    // Reads the 1024-byte NTX header.
    protected void doInit() throws SQLException {
        this.rawData = new byte[1024];
        // The header is read at recordCount, which serves as the header's file offset. Layout:
        // root at 4, free list at 8, key length at 14, field count at 16, keys per page at 18, key
        // expression at 22, unique flag at 278, descending flag at 280, filter expression at 282,
        // key columns at 538.
        getCurrentFile().readAt(this.recordCount, this.rawData);
        this.position = ByteCodec.readInt(this.rawData, 4, 4);
        this.freePageHead = ByteCodec.readInt(this.rawData, 8, 4);
        this.keyLength = ByteCodec.readInt(this.rawData, 14, 2);
        this.keySize = 8 + this.keyLength;
        this.fieldCount = ByteCodec.readInt(this.rawData, 16, 2);
        this.maxKeys = ByteCodec.readInt(this.rawData, 18, 2);
        int i = 22;
        // Expressions end at a NUL byte within 256 bytes; if the first byte is 0, the expression
        // stays unset.
        for (; i < 278 && this.rawData[i] != 0; i++) ;
        if (i > 22)
            this.keyExpression = StringCodec.decode(this.rawData, 22, i - 22, this.expression);
        // Bit 0 of byte 278 selects uniqueMode 2, otherwise 1.
        if ((this.rawData[278] & 0x1) != 0) this.uniqueMode = 2;
        else this.uniqueMode = 1;
        this.descending = new boolean[]{(this.rawData[280] & 0x1) != 0};
        this.keyLengths = new int[]{this.keyLength};
        i = 282;
        for (; i < 538 && this.rawData[i] != 0; i++) ;
        if (i > 282)
            this.forExpression = StringCodec.decode(this.rawData, 282, i - 282, this.expression);
        initKeyColumns(ArrayUtils.copyUntil(this.rawData, 538, 12, (byte) 0));
        parseIndexExpression(this.expression, false);
        this.indexStore = new DbfIndexNode2(this);
    }

    protected byte[] buildKeyBytes(int columnType, Object key, int keySize, String charset)
            throws SQLException {
        // The parameter named columnType becomes convertValue's output length in bytes, and
        // fieldCount becomes its decimal scale.
        int keyType = getKeyType();
        return convertValue(keyType, key, columnType, this.fieldCount, keySize, charset);
    }

    // Encodes a value so that plain byte comparison gives the key order.
    private final static byte[] convertValue(int keyType, Object key, int columnType, int fieldCount, int keySize, String charset)
            throws SQLException {
        if (key == null) {
            // A null key becomes columnType bytes: spaces for character and binary types, '0'
            // digits for types 91 to 93, and zero bytes for all others.
            byte[] kv = new byte[columnType];
            int i;
            switch (keyType) {
                case -1:
                case 1:
                case 12:
                case -4:
                case -3:
                case -2:
                    for (i = 0; i < kv.length; ) {
                        kv[i] = 32;
                        i++;
                    }
                    return kv;
                case 91:
                case 92:
                case 93:
                    for (i = 0; i < kv.length; ) {
                        kv[i] = 48;
                        i++;
                    }
                    return kv;
            }
            return kv;
        }
        byte[] kv;

        switch (keyType) {
            case -6:
            case 4:
            case 5:
                int intValue = ValueConverter.toInt(key, charset);
                // Flips the sign bit so unsigned byte order follows signed order: -1 (0xFFFFFFFF)
                // becomes 0x7FFFFFFF, 0 becomes 0x80000000 and 1 becomes 0x80000001.
                if (intValue >= 0)
                    intValue |= Integer.MIN_VALUE;
                else
                    intValue &= Integer.MAX_VALUE;
                return ByteCodec.intToBytes(intValue);
            case -5:
            case 1112:
                long int64 = (key instanceof Money) ? ((Money) key).getValue() : ValueConverter.toLong(key, charset);

                // The same sign-bit flip on 64 bits; a Money key contributes its raw long value.
                if (int64 >= 0L)
                    int64 |= -9223372036854775808L;
                else
                    int64 &= Long.MAX_VALUE;
                return ByteCodec.longToBytes(int64);
            case 8:
            case 6:
            case 7:
                kv = ArrayShift.toBytes(ValueConverter.toDouble(key, charset, null));
                // A clear top bit in the first byte is set; otherwise every byte is inverted,
                // which reverses the order among values whose top bit was set.
                if ((kv[0] & 0x80) == 0)
                    kv[0] = (byte) (kv[0] | 0x80);
                else {
                    for (int m = 0; m < kv.length; m++) {
                        kv[m] = (byte) (kv[m] ^ 0xFFFFFFFF);
                    }
                }
                break;
            case 2:
            case 3:
                // The decimal is rendered as text with fieldCount as its scale.
                byte[] dd = StringCodec.encode(ValueConverter.toDecimal(key, fieldCount, charset).toString(), charset);
                int mx1 = dd[0];
                boolean xx = (mx1 == 45);
                if (xx) {
                    // negative numbers: drop the sign and map each digit to its complement below '0'
                    dd = ArrayUtils.subArray(dd, 1, dd.length - 1);
                    for (int j = 0; j < dd.length; j++) {
                        switch (dd[j]) {
                            case 48:
                                mx1 = 44;
                                break;
                            case 49:
                                mx1 = 43;
                                break;
                            case 50:
                                mx1 = 42;
                                break;
                            case 51:
                                mx1 = 41;
                                break;
                            case 52:
                                mx1 = 40;
                                break;
                            case 53:
                                mx1 = 39;
                                break;
                            case 54:
                                mx1 = 38;
                                break;
                            case 55:
                                mx1 = 37;
                                break;
                            case 56:
                                mx1 = 36;
                                break;
                            case 57:
                                mx1 = 35;
                                break;
                            default:
                                mx1 = dd[j];
                                break;
                        }
                        dd[j] = (byte) mx1;
                    }
                }
                byte[] kv1;
                // The text must fit exactly or be shorter than columnType bytes; longer text
                // throws.
                if (dd.length == columnType) {
                    kv1 = dd;
                } else {
                    if (dd.length >= columnType) {
                        throw SQLState.SQLException("Overflow Error: Can't set a numeric value in NTX index file!", 139264);
                    }

                    kv1 = new byte[columnType];
                    int j = kv1.length - dd.length;
                    // Shorter text is left-padded with '0', or with 44 for negatives. Example at
                    // width 5: 12 gives '00012', while -12 drops the sign, maps '1','2' to 43,42
                    // and pads to 44,44,44,43,42. Negative bytes all lie below '0', and larger
                    // magnitudes get smaller bytes, so byte order follows value order.
                    mx1 = xx ? 44 : 48;
                    for (int m = 0; m < j; m++) {
                        kv1[m] = (byte) mx1;
                    }

                    for (int m = 0; m < dd.length; m++) {
                        kv1[j + m] = dd[m];
                    }
                }
                return kv1;
            case -7:
                kv = new byte[1];
                // A boolean becomes a single 'T' or 'F' byte.
                if (ValueConverter.toBoolean(key, charset))
                    kv[0] = 84;
                else
                    kv[0] = 70;
                return kv;
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
            case 12:
                dd = ValueConverter.toBytes(key, charset);
                // Character and binary values are cut or right-padded with spaces to columnType
                // bytes.
                if (dd.length == columnType) return dd;

                kv = new byte[columnType];
                int min = (dd.length <= columnType) ? dd.length : columnType;
                int i;
                for (i = 0; i < min; ) {
                    kv[i] = dd[i];
                    i++;
                }
                for (; i < columnType; ) {
                    kv[i] = 32;
                    i++;
                }
                return kv;
            case 92:
            case 93:
                kv = BcdValue.fromDate(ValueConverter.toDate(key, charset, null));
                break;
            case 91:
                kv = BcdValue.fromDate(ValueConverter.toDate(key, charset, null));
                break;
            default:
                // Any other key type is rejected.
                throw SQLState.SQLException("Failed to transfer class " + key.getClass().getName() + ": " + key + " to byte[] because data type is " + keyType + ".", 139264);
        }

        return kv;
    }
}
