/*
 * Sorted entry that carries a growable list of int values, starting with one value, plus static
 * helpers that copy an entry's values into a target list whether the entry is a pending range or a
 * plain list entry.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntCollection;
import com.dorlafen.global.IntList;

public class IntListEntry extends SortedEntry
{
    IntList values = new IntList(2);
    
    public IntListEntry(final Object o, final int n) {
        super(o);
        this.values.add(n);
    }
    
    public void add(final int n) {
        this.values.add(n);
    }
    
    public void addRef(final int n) {
        // Removes the value n from the list instead of adding it.
        this.values.removeValue(n);
    }
    
    public final static void writeList(final IntList list, final SortedEntry sortedEntry) {
        // An entry that is neither a PendingPutRange nor an IntListEntry fails the cast with
        // ClassCastException.
        if (sortedEntry instanceof PendingPutRange) {
            ((PendingPutRange)sortedEntry).rangeValues.copyTo(list);
        }
        else {
            list.addAll(((IntListEntry)sortedEntry).values);
        }
    }
    
    public final static void writeListData(final IntList list, final SortedEntry sortedEntry) {
        if (sortedEntry instanceof PendingPutRange) {
            ((PendingPutRange)sortedEntry).rangeValues.appendTo((IntCollection)list);
        }
        else {
            list.addFirstOf(((IntListEntry)sortedEntry).values);
        }
    }
}
