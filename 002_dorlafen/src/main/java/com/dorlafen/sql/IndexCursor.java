/*
 * Keeps a sorted in-memory list of encoded keys, each entry holding the row IDs stored under it,
 * and answers comparison filters by turning them into contiguous ranges of entries. The keys field
 * is either one column or an Object[] of columns, and encodeKey chooses single or concatenated
 * encoding from that. The add, addRange and remove calls change the list only while active is
 * true, and reset turns active off and empties the list. applyFilter binary-searches the list and
 * hands each selected range to a RowBitSet or IntList, while lookupValue returns the first row of
 * an exact match.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.Expression;
import com.dorlafen.global.IntList;
import com.dorlafen.global.KeyVisitor;
import com.dorlafen.global.PacketOutputStream;
import com.dorlafen.global.RowBitSet;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.TypeMapper;

import java.sql.SQLException;

class IndexCursor extends IndexBase {
    /**
     * Either one column, or an Object[] of columns whose order fixes the order of components in a
     * composite key.
     */
    private Object keys;
    private IndexList entries;

    protected Object getKeys() {
        return this.keys;
    }

    private byte[] encodeKey(Object key, String mode) throws SQLException {
        if(this.keys instanceof Object[]) {
            Object[] os = (Object[])this.keys;
            PacketOutputStream packet = new PacketOutputStream();
            if(key instanceof Object[]) {
                Object[] tuple = (Object[])key;

                // Each component is encoded with the type of the column at the same index, so
                // tuple needs at least os.length elements; a key that is not an Object[] writes
                // nothing to the packet.
                for(int i = 0; i < os.length; ++i) {
                    packet.write(ValueConverter.encode(TypeMapper.typeOf(os[i]), tuple[i], mode));
                }
            }

            return packet.getBytes();
        } else {
            return ValueConverter.encode(this.getKeyType(), key, mode);
        }
    }

    public byte[][] encodeKeys(Object key, String mode) throws SQLException {
        byte[] bytes = this.encodeKey(key, mode);
        // The one array fills both slots, so the lower and upper bound are the same key, and a
        // change to either element shows in the other.
        return new byte[][]{bytes, bytes};
    }

    protected synchronized void reset() {
        if(this.active) {
            // Clearing happens only on the change from active to inactive; while active is false,
            // add, addRange and remove ignore their calls.
            this.active = false;
            this.entries.clear();
        }
    }

    protected synchronized void add(Object key, int rowId, String mode) throws SQLException {
        if(this.active) {
            this.entries.insert(this.encodeKey(key, mode), rowId);
        }
    }

    protected synchronized void addRange(Object key, int startRowId, String mode, int count) throws SQLException {
        if(this.active) {
            // The key is encoded once for the whole run, and startRowId and count are passed on
            // unchanged.
            this.entries.insertRange(this.encodeKey(key, mode), startRowId, count);
        }
    }

    protected synchronized void remove(Object key, int rowId, String mode) throws SQLException {
        if(this.active) {
            this.entries.delete(this.encodeKey(key, mode), rowId);
        }
    }

    protected IndexCursor(Object column) {
        this.keys = column;
        this.entries = new IndexList();
    }

    /**
     * Adds the rows of entries [min, min + n), unioning into a RowBitSet or copying into an
     * IntList. Any other KeyVisitor fails the IntList cast.
     */
    private void applyFilterRange(KeyVisitor filter, int min, int n) {
        int index = n + min;
        int i;
        if(filter instanceof RowBitSet) {
            RowBitSet bitSet = (RowBitSet)filter;
            i = min;

            while(i < index) {
                RowBitmask.unionInto(bitSet, (IndexEntry)this.entries.get(i));
                ++i;
            }
        } else {
            IntList intSet = (IntList)filter;
            i = min;

            while(i < index) {
                RowList.copyTo(intSet, (IndexEntry)this.entries.get(i));
                ++i;
            }
        }

    }

    /**
     * Walks the same range as applyFilterRange but moves rows with copyInto and copyFrom instead
     * of unionInto and copyTo; being private, its only caller is case 95.
     */
    private void applyRange(KeyVisitor filter, int start, int n) {
        int end = n + start;
        int i;
        if(filter instanceof RowBitSet) {
            RowBitSet bitSet = (RowBitSet)filter;
            i = start;

            while(i < end) {
                RowBitmask.copyInto(bitSet, (IndexEntry)this.entries.get(i));
                ++i;
            }
        } else {
            IntList intSet = (IntList)filter;
            i = start;

            while(i < end) {
                RowList.copyFrom(intSet, (IndexEntry)this.entries.get(i));
                ++i;
            }
        }

    }

    // A negative search result encodes the insertion point as -(point + 1).
    protected synchronized void applyFilter(KeyVisitor filter, Expression condition, Object[] args, int flags) throws SQLException {
        switch(condition.opCode) {
            case 30:
            case 37: {
                // Exact match only: a found key adds its single entry, and a miss adds nothing.
                int pos = this.entries.search(args[0]);
                if(pos >= 0) {
                    this.applyFilterRange(filter, pos, 1);
                }
                break;
            }
            case 32: {
                // Takes the entries after the key. Example with five entries: a hit at 2 moves pos
                // to 3 and adds entries 3 and 4, while a miss returning -3 gives insertion point 2
                // and adds entries 2 to 4.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                } else {
                    ++pos;
                }

                if(pos < this.entries.size()) {
                    this.applyFilterRange(filter, pos, this.entries.size() - pos);
                }
                break;
            }
            case 33: {
                // Takes the entries before the key: both a hit position and an insertion point
                // count the entries ahead of it, so pos 0 adds nothing.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                }

                if(pos > 0) {
                    this.applyFilterRange(filter, 0, pos);
                }
                break;
            }
            case 34: {
                // Starts like case 33 but takes from the key to the end, so a hit includes the
                // matching entry itself.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                }

                if(pos < this.entries.size()) {
                    this.applyFilterRange(filter, pos, this.entries.size() - pos);
                }
                break;
            }
            case 35: {
                // Takes the entries up to and including the key. A hit at 2 adds entries 0 to 2,
                // and a miss with insertion point 2 adds entries 0 and 1.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                } else {
                    ++pos;
                }

                if(pos > 0) {
                    this.applyFilterRange(filter, 0, pos);
                }
                break;
            }
            case 36: {
                // Adds everything except the matching entry: a hit splits the list around it, and
                // a miss adds all entries.
                int pos = this.entries.search(args[0]);
                if(pos >= 0) {
                    if(pos > 0) {
                        this.applyFilterRange(filter, 0, pos);
                    }

                    if(pos + 1 < this.entries.size()) {
                        this.applyFilterRange(filter, pos + 1, this.entries.size() - pos - 1);
                    }
                    break;
                }
                this.applyFilterRange(filter, 0, this.entries.size());
                break;
            }
            case 38: {
                // Walks forward from the key's position while entries compare equal or return
                // Integer.MAX_VALUE, and adds each entry whose value makes the condition operands
                // evaluate to true. The first other comparison ends the scan.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                }

                for(; pos < this.entries.size(); ++pos) {
                    IndexEntry entry = (IndexEntry)this.entries.get(pos);
                    int cmp = entry.compareTo(args[0]);
                    if(cmp != 0 && cmp != Integer.MAX_VALUE) {
                        return;
                    }

                    Boolean result = Expression.evaluate(entry.value, (Object[])condition.operands, flags, null);
                    if(result instanceof Boolean && result) {
                        this.applyFilterRange(filter, pos, 1);
                    }
                }
                return;
            }
            case 40: {
                // Keys sit at the even indices of args. Each search starts where the previous one
                // ended, so a key smaller than an earlier one is not found behind it; the loop
                // stops once an insertion point passes the last entry.
                int pos = 0;

                for(int i = 0; i < args.length; i += 2) {
                    pos = this.entries.searchFrom(pos, args[i]);
                    if(pos >= 0) {
                        this.applyFilterRange(filter, pos, 1);
                        ++pos;
                    } else {
                        pos = -(pos + 1);
                        if(pos >= this.entries.size()) {
                            break;
                        }
                    }
                }
                break;
            }
            case 41: {
                // args[0] and args[2] bound the range, both inclusive, and args[1] is not read.
                // Example with six entries: args[0] found at 1 and args[2] missing with insertion
                // point 4 give end 4, so entries 1 to 3 are added.
                int pos = this.entries.search(args[0]);
                if(pos < 0) {
                    pos = -(pos + 1);
                }

                if(pos < this.entries.size()) {
                    int end = this.entries.searchFrom(pos, args[2]);
                    if(end < 0) {
                        end = -(end + 1);
                    } else {
                        ++end;
                    }

                    if(end >= pos) {
                        this.applyFilterRange(filter, pos, end - pos);
                    }
                }
                break;
            }
            case 95:
                // The two cases that take every entry differ only in the helper used to move rows
                // into filter.
                this.applyRange(filter, 0, this.entries.size());
                break;
            case 98:
                this.applyFilterRange(filter, 0, this.entries.size());
                break;
            default:
                break;
        }

    }

    protected synchronized int lookupValue(Object key, String mode) throws SQLException {
        // Returns the lowest stored row of an exact match: the first list element for a RowList,
        // or the first set bit otherwise. Any entry that is not a RowList is cast to RowBitmask.
        int n = this.entries.search(this.encodeKey(key, mode));
        if(n >= 0) {
            IndexEntry row = (IndexEntry)this.entries.get(n);
            int to;
            if(row instanceof RowList) {
                if(((RowList)row).list.count() > 0) {
                    return ((RowList)row).list.valueAt(0);
                }
            } else {
                to = ((RowBitmask)row).bits.firstSet();
                if(to >= 0) {
                    return to;
                }
            }
        }

        // A missing key and a matched entry with no rows both end here with 0.
        return 0;
    }
}
