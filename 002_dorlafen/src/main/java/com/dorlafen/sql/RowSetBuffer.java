/*
 * Buffers pending flag changes for two keyed row sets and applies them in flushPending.
 * objectValues, boolFlags and intOffsets are parallel arrays, and objectRows and boolMarks form
 * another parallel pair. pendingPositions picks entries of objectKeys and boolValues whose flags
 * are waiting to be written. A batch is applied only when every one of its keys is found;
 * otherwise it waits for a later call.
 */
package com.dorlafen.sql;

class RowSetBuffer {
    protected int[] intKeys = null;
    protected Object[] objectValues = null;
    protected boolean[] boolFlags = null;
    protected int[] intOffsets = null;
    protected int[] pendingRows = null;
    protected Object[] objectRows = null;
    protected boolean[] boolMarks = null;
    protected int[] intCounts = null;
    protected int[] pendingIndexes = null;
    protected Object[] objectKeys = null;
    protected boolean[] boolValues = null;
    protected int[] intOrder = null;
    protected int[] pendingPositions = null;
    protected Boolean cachedFlag;

    /**
     * Runs three phases in order: write flags onto matching objectValues entries and move them to
     * the front, prune pendingRows, then write flags into boolMarks. Phases one and three both
     * clear pendingPositions on success and need it non-null, so at most one of them applies a
     * given batch.
     */
    protected final void flushPending() {
        int j = 0;
        // flags records which objectValues entries received a flag in phase one; phase two keeps
        // those rows.
        boolean[] flags = this.objectValues == null ? null : new boolean[this.objectValues.length];
        if ((this.pendingPositions != null) && (this.pendingRows != null)) {
            int[] positions = new int[this.pendingPositions.length];
            int i = 0;
            // Each key is searched from j and may match in any order; for example, objectValues
            // [A,B] with keys [B,A] give positions [1,0].
            while (i < positions.length) {
                int p = com.dorlafen.expr.Converter.indexOf(this.objectValues, this.objectKeys[this.pendingPositions[i]], j);
                // A repeated key takes the next matching entry that no earlier key has taken.
                while ((p >= 0) && (com.dorlafen.global.ArrayUtils.indexOf(positions, 0, i, p) >= 0))
                    p = com.dorlafen.expr.Converter.indexOf(this.objectValues, this.objectKeys[this.pendingPositions[i]], p + 1);
                positions[i] = p;
                // One missing key stops the scan and leaves the whole batch pending.
                if (positions[i] < 0) break;
                i++;
            }
            if (i == positions.length) {
                for (i = 0; i < positions.length; i++) {
                    this.boolFlags[positions[i]] = this.boolValues[this.pendingPositions[i]];
                    flags[positions[i]] = true;
                }
                // Matched entries move to the front in key order, and then pendingPositions is
                // cleared.
                moveRows(this.objectValues, this.boolFlags, this.intOffsets, flags, positions, j);
                j += positions.length;
                this.pendingPositions = null;
            }
        }

        if (this.pendingIndexes != null && this.pendingRows != null) {
            // Walks backwards so removeAt does not shift the indexes still to be visited. An entry
            // is dropped when its objectValues entry was not flagged above and its value occurs in
            // objectRows.
            for (int i = this.pendingRows.length - 1; i >= 0; i--) {
                if ((!flags[this.pendingRows[i]]) && (com.dorlafen.expr.Converter.indexOf(this.objectRows, this.objectValues[this.pendingRows[i]], 0) >= 0))
                    this.pendingRows = com.dorlafen.global.ArrayUtils.removeAt(this.pendingRows, i);
            }
            if (this.pendingRows.length == 0) this.pendingRows = null;
        }

        // Any remaining pendingRows reset cachedFlag and skip the last phase.
        if (this.pendingRows != null) this.cachedFlag = null;
        if (this.pendingIndexes == null || this.pendingPositions == null || this.pendingRows != null) return;
        int[] indices = new int[this.pendingPositions.length];
        int start = 0;
        int i = 0;
        while (i < indices.length) {
            // Each search starts just past the previous match, so keys must appear in objectRows
            // in the same order. For example, objectRows [A,B,C] with keys [C,A] finds C at 2,
            // then no A after 3, so the batch stays pending.
            indices[i] = com.dorlafen.expr.Converter.indexOf(this.objectRows, this.objectKeys[this.pendingPositions[i]], start);
            if (indices[i] < 0) break;
            start = indices[i] + 1;
            i++;
        }
        if (i == indices.length) {
            for (int k = 0; k < indices.length; k++) {
                this.boolMarks[indices[k]] = this.boolValues[this.pendingPositions[k]];
            }
            this.pendingPositions = null;
        }
    }

    // Moves the entries listed in group to the front of the range that begins at format,
    // keeping the four parallel arrays aligned.
    private static void moveRows(Object[] o, boolean[] b, int[] i, boolean[] b1, int[] group, int format) {
        // Only the tail from format onward is rearranged, and a tail shorter than two entries is
        // left alone.
        int length = o.length - format;
        if (length > 1) {
            // The temp arrays are read below as the tail's prior contents, with array position x
            // at temp index x - format.
            Object[] temp = (Object[]) com.dorlafen.global.ArrayUtils.resize(o, format, length, length);
            boolean[] temp2 = (boolean[]) com.dorlafen.global.ArrayUtils.resize(b, format, length, length);
            int[] temp3 = (int[]) com.dorlafen.global.ArrayUtils.resize((Object) i, format, length, length);
            boolean[] temp4 = (boolean[]) com.dorlafen.global.ArrayUtils.resize(b1, format, length, length);
            int[] tempGroup = (int[]) com.dorlafen.global.ArrayUtils.resize((Object) group, 0, group.length, length);
            // tempGroup starts as the list of tail positions. The swaps bring each group entry to
            // the slot given by its order in group, and the rest are sorted ascending. For
            // example, format 0, length 4 and group [2,0] turn [0,1,2,3] into [2,1,0,3], then
            // [2,0,1,3]: old 2, old 0, old 1, old 3.
            int k = 0;
            while (k < tempGroup.length) {
                tempGroup[k] = (k + format);
                k++;
            }
            k = 0;
            while (k < group.length) {
                int l = com.dorlafen.global.ArrayUtils.indexOf(tempGroup, k, tempGroup.length, group[k]);
                if (l != k) {
                    tempGroup[l] = tempGroup[k];
                    tempGroup[k] = group[k];
                }
                k++;
            }
            com.dorlafen.global.ByteArrays.sort(tempGroup, group.length, tempGroup.length - group.length);
            k = 0;
            // Only slots whose source is another slot are rewritten, each from the temp arrays, so
            // values already overwritten in this loop are not read back.
            while (k < tempGroup.length) {
                if (format + k != tempGroup[k]) {
                    o[(format + k)] = temp[(tempGroup[k] - format)];
                    b[(format + k)] = temp2[(tempGroup[k] - format)];
                    i[(format + k)] = temp3[(tempGroup[k] - format)];
                    b1[(format + k)] = temp4[(tempGroup[k] - format)];
                }
                k++;
            }
        }
    }
}
