/*
 * Keeps encoded keys in a SortedKeyList while the filter is active, and answers comparison
 * operators over them with binary searches. addKey, addKeyWithExtra and insertRows encode a value
 * through buildKey and store it with its flags, but only while active is true. deactivate clears
 * the list and turns those calls into no-ops. applyOperator turns an operator code and its operand
 * values into a range of sorted entries and writes each one into a new IntList through
 * IntListEntry.writeList or writeListData. The mutators and applyOperator are synchronized on the
 * filter, so list updates and queries do not interleave.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.ColumnSource;
import com.dorlafen.global.IntList;

import java.sql.SQLException;

class RowFilter extends BaseFilter
{
    private Object owner;

    private SortedKeyList rows;


    /**
     * Bit 1 is always set, and the activity bit is added on top: 257 while active and 129 after
     * deactivate.
     */
    public int flags()
    {
        
        return 1 | (active ? 256 : 128);
        
    }

    protected Object getOwner()
    {
        
        return owner;
        
    }

    public byte[] buildKey(Object value, int column, String encoderType) throws SQLException
    {
        
        return encodeKey(this, value, column, encoderType);
        
    }

    /**
     * The list is cleared only on the transition from active to inactive, so later calls do
     * nothing.
     */
    protected synchronized void deactivate()
    {
        
        if (active)
        {
            active = false;
            rows.clear();
        }
        
    }

    protected synchronized void addKey(Object params, int flags, int dataOffset, String encoderType) throws SQLException
    {
        
        if (active)
        {
            rows.putValue(buildKey(params, dataOffset, encoderType), flags);
        }
        
    }

    protected synchronized void addKeyWithExtra(Object params, int flags, int dataOffset, String encoderType, int extraInfo) throws SQLException
    {
        
        if (active)
        {
            rows.putWithExtra(buildKey(params, dataOffset, encoderType), flags, extraInfo);
        }
        
    }

    protected synchronized void insertRows(Object params, int flags, int dataOffset, String encoderType) throws SQLException
    {
        
        if (active)
        {
            // Uses updateIfPresent rather than putValue, so this path stores nothing new through
            // putValue.
            rows.updateIfPresent(buildKey(params, dataOffset, encoderType), flags);
        }
        
    }

    protected RowFilter(Object owner)
    {
        
        this.owner = owner;
        rows = new SortedKeyList();
        
    }

    /**
     * The second parameter is the start index and the third is a count: entries start to
     * start+count-1 are written with writeList. removeRows walks the same range with
     * writeListData.
     */
    private void addRows(IntList list, int SortedEntries, int flags)
    {
        
        int i = SortedEntries + flags;
        for (int r = SortedEntries; r < i; r++)
        {
            IntListEntry.writeList(list, (SortedEntry) rows.get(r));
        }
        
    }

    private void removeRows(IntList list, int SortedEntries, int flags)
    {
        
        int i = SortedEntries + flags;
        for (int r = SortedEntries; r < i; r++)
        {
            IntListEntry.writeListData(list, (SortedEntry) rows.get(r));
        }
        
    }

    /**
     * A negative findIndex result is treated as -(insertion point) - 1, in the manner of
     * Collections.binarySearch. The examples below assume keys 10, 20 and 30 at indexes 0 to 2.
     */
    protected synchronized IntList applyOperator(ColumnSource operator, Object[] rawValues, int options) throws SQLException
    {
        
        IntList list = new IntList(5);
        int byteOperator = operator.opCode;
        int e;

        switch (byteOperator)
        {
            // equal
            case 1036:
            case 1037:
            {
                // Equality writes only the matching entry; a missing value gives an empty list.
                e = rows.findIndex(rawValues[0]);
                if (e >= 0)
                {
                    addRows(list, e, 1);
                    
                }
                break;
            }
            // greater or equal
            case 1033:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    // Value 20 hits index 1, so entries 20 and 30 are written. Value 25 returns
                    // -3, which becomes 2, so only 30 is written.
                    e = -(e + 1);
                }
                
                if (e < rows.size())
                {
                    addRows(list, e, rows.size() - e);
                    
                }
                break;
            }
            // greater
            case 1031:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    e = -(e + 1);
                }
                else
                {
                    // A hit steps past the equal entry: value 20 gives 2, so only 30 is written.
                    e++;
                }
                if (e < rows.size())
                {
                    addRows(list, e, rows.size() - e);
                }
                
                break;
            }
            // less or equal
            case 1034:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    e = -(e + 1);
                }
                else
                {
                    // e becomes an exclusive end. Value 20 gives 2, so 10 and 20 are written.
                    // Value 5 returns -1, which becomes 0, so nothing is written.
                    e++;
                }
                if (e > 0)
                {
                    addRows(list, 0, e);
                }
                break;
            }
            // less
            case 1032:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    e = -(e + 1);
                }
                // Value 20 hits index 1, so only entry 0 (10) is written; a missing value uses its
                // insertion point as the exclusive end.
                if (e > 0)
                {
                    addRows(list, 0, e);
                }
                break;
            }
            // not equal
            case 1035:
            {
                e = rows.findIndex(rawValues[0]);
                // A missing value matches every entry. Otherwise the entries on both sides of the
                // hit are written, and the hit itself is left out.
                if (e < 0)
                {
                    addRows(list, 0, rows.size());
                }
                else
                {
                    if (e > 0)
                    {
                        addRows(list, 0, e);
                    }
                    if (e + 1 < rows.size())
                    {
                        addRows(list, e + 1, rows.size() - e - 1);
                    }
                }
                break;
            }
            // between
            case 1078:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    e = -(e + 1);
                }
                if (e < rows.size())
                {
                    // The upper search starts at the lower bound, and a hit is stepped past, so
                    // both ends are inclusive. Between 15 and 30 gives e 1 and e1 3, which writes
                    // 20 and 30.
                    int e1 = rows.findIndexFrom(e, rawValues[1]);
                    if (e1 < 0)
                    {
                        e1 = -(e1 + 1);
                    }
                    else
                    {
                        e1++;
                    }
                    
                    // This check keeps addRows from receiving a negative count when the upper
                    // bound sorts below the lower bound.
                    if (e1 >= e)
                    {
                        addRows(list, e, e1 - e);
                    }
                }
                break;
            }
            // value list
            case 1081:
            {
                e = 0;
                for (int i = 0; i < rawValues.length; i++)
                {
                    // Each search starts where the previous one ended, so the values must come in
                    // ascending order for all matches to be found. Values 10, 25 and 30 hit at 0,
                    // miss with insertion point 2, then hit at 2.
                    e = rows.findIndexFrom(e, rawValues[i]);
                    if (e >= 0)
                    {
                        addRows(list, e, 1);
                        e++;
                    }
                    else
                    {
                        e = -(e + 1);
                        if (e >= rows.size())
                        {
                            // This break leaves only the for loop, once the insertion point is
                            // past the last entry; the case's own break follows it.
                            break;
                        }
                    }
                }
                break;
            }
            case 1091:
            {
                // Writes every entry through writeListData, while the next case writes every entry
                // through writeList.
                removeRows(list, 0, rows.size());
                break;
            }
            case 1093:
            {
                addRows(list, 0, rows.size());
                break;
            }
            // prefix scan checked against the operator's operands
            case 1071:
            {
                e = rows.findIndex(rawValues[0]);
                if (e < 0)
                {
                    e = -(e + 1);
                }
                // The scan starts at the first entry not below the operand and continues while
                // compareTo returns 0 or Integer.MAX_VALUE. Each entry in that run is written only
                // when the operator's operands evaluate to TRUE against its value.
                for (; e < rows.size(); e++)
                {
                    SortedEntry entry = (SortedEntry) rows.get(e);
                    int c = entry.compareTo(rawValues[0]);
                    if ((c != 0) && (c != Integer.MAX_VALUE))
                    {
                        break;
                    }
                    Boolean r = ColumnSource.evaluate(entry.value, (Object[]) operator.operands, options, null);
                    // The instanceof test also rejects a null result.
                    if ((r instanceof Boolean) && (((Boolean) r).booleanValue()))
                    {
                        addRows(list, e, 1);
                    }
                }
                break;
            }
            case 1082:
            {
                e = rows.findIndex(rawValues[0]);
                if (e >= 0)
                {
                    // An exact hit is written through writeListData, and a missing value writes
                    // nothing.
                    removeRows(list, e, 1);
                }
                break;
            }
            // Any other operator code returns the empty list.
            default:
                break;

        }
        
        return list;
        
    }

    /**
     * Returns the first int of an IntListEntry, or the source of any other entry when it is not
     * negative. A missing key, an empty list or a negative source gives 0.
     */
    protected int readInt(Object rawValues, int options, String encoderType) throws SQLException
    {
        
        int e = rows.findIndex(buildKey(rawValues, options, encoderType));
        if (e >= 0)
        {
            SortedEntry entry = (SortedEntry) rows.get(e);
            if (entry instanceof IntListEntry)
            {
                if (((IntListEntry) entry).values.size() > 0)
                {
                    return ((IntListEntry) entry).values.get(0);
                }
            }
            else
            {
                int i = ((PendingPutRange) entry).source.intValue();
                if (i >= 0)
                {
                    return i;
                }
            }
        }
        return 0;
        
    }

}
