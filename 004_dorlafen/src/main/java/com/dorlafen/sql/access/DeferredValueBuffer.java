/*
 * Collects long values per integer index until a reference for that index is known, then sends
 * them to PageContext.writeValue. Values arriving before flushBufferedValues are stored in
 * pendingValues. flushBufferedValues writes them in arrival order and records the reference in
 * ofInts, so later values for that index are written at once.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.LongList;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

class DeferredValueBuffer {
    com.dorlafen.global.AlterSpec valueLists = new com.dorlafen.global.AlterSpec(32);
    IntIntMap ofInts = new IntIntMap(32);
    com.dorlafen.global.AlterSpec pendingValues = new com.dorlafen.global.AlterSpec();

    protected static void appendLongValue(com.dorlafen.global.AlterSpec alterspec, int i, long l) {
        LongList entryvisitor = (LongList) alterspec.get(i);
        if (entryvisitor == null) {
            entryvisitor = new LongList(3L);
            alterspec.put(i, entryvisitor);
        }
        entryvisitor.add(l);
    }

    protected void bufferOrWriteValue(long inValue, int idx, PageContext pagecontext) throws SQLException {
        int valueReference = ofInts.get(idx);
        // No reference known yet: keep the value until flushBufferedValues supplies one
        if (valueReference == Integer.MIN_VALUE)
            appendLongValue(pendingValues, idx, inValue);
        else
            pagecontext.writeValue(inValue, valueReference);
    }

    protected void flushBufferedValues(int i, int reference, PageContext pagecontext) throws SQLException {
        // Removing the list ensures a second flush never writes the same values again.
        LongList entryvisitor = (LongList) pendingValues.remove(i);
        if (entryvisitor != null) {
            for (int index = 0; index < entryvisitor.size(); index++)
                pagecontext.writeValue(entryvisitor.get(index), reference);
        }
        ofInts.put(i, reference);
    }
}
