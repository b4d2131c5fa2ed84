package com.dorlafen.sql;

/**
 * Parallel arrays: values, valid and positions stay index-aligned, and moveRows permutes them
 * together. keys and dirty are aligned with each other. keyValues and flags are read through
 * pendingIndexes.
 */
class BatchBuffer {
   
    protected int[] sortOrder = null; 
    protected Object[] values = null; 
  
    protected boolean[] valid = null; 
   
    protected int[] positions = null; 
   
    protected int[] pendingRows = null; 
    protected Object[] keys = null; 
 
  
    protected boolean[] dirty = null; 

    
    protected int[] ranks = null; 
  
    protected int[] pendingKeys = null; 
  
    protected Object[] keyValues = null; 

   
    protected boolean[] flags = null; 
    
    protected int[] order = null;
    /**
     * Indexes into {@link #keyValues} and {@link #flags} whose flags still have to be applied.
     */
    protected int[] pendingIndexes = null;
    /**
     * Cached decision; reset to null while pending rows remain.
     */
    protected Boolean cached;

    /**
     * Applies the pending flags:
     *
     * <ol>
     *   <li>when every pending key is found in {@link #values}, copies its flag into
     *       {@link #valid}, marks it and reorders the value arrays with {@link #moveRows};</li>
     *   <li>drops pending rows that were not marked and whose value is found in {@link #keys};</li>
     *   <li>when no pending rows remain and every pending key is found in {@link #keys}
     *       in ascending order, copies its flag into {@link #dirty}.</li>
     * </ol>
     */
    protected final void flushPending() {
        int start = 0;
        // marked is aligned with values and set only for entries whose flag was copied in this
        // call.
        boolean[] marked = (values == null) ? null : new boolean[values.length];
        if (pendingIndexes != null && pendingRows != null) {
            int[] idx = new int[pendingIndexes.length];
            int k;
            for (k = 0; k < idx.length; k++) {
                // Pending keys are looked up from start, which is 0 here, so each search covers
                // all of values.
                idx[k] = com.dorlafen.aggregate.ValueUtils.indexOf(values, keyValues[pendingIndexes[k]], start);
                // A repeated key takes the next matching entry that no earlier key has taken.
                while (idx[k] >= 0 && com.dorlafen.global.ArrayUtils.indexOf(idx, 0, k, idx[k]) >= 0) {
                    idx[k] = com.dorlafen.aggregate.ValueUtils.indexOf(values, keyValues[pendingIndexes[k]], idx[k] + 1);
                }
                if (idx[k] < 0) {
                    break;
                }
            }
            // only applied when every pending key was found
            if (k == idx.length) {
                for (int j = 0; j < idx.length; j++) {
                    valid[idx[j]] = flags[pendingIndexes[j]];
                    marked[idx[j]] = true;
                }
                moveRows(values, valid, positions, marked, idx, start);
                int end = start + idx.length;
                pendingIndexes = null;
            }
        }
        if (pendingKeys != null && pendingRows != null) {
            // walk backwards so removals do not shift the entries still to visit
            for (int k = pendingRows.length - 1; k >= 0; k--) {
                if (!marked[pendingRows[k]]
                    && com.dorlafen.aggregate.ValueUtils.indexOf(keys, values[pendingRows[k]], 0) >= 0) {
                    pendingRows = com.dorlafen.global.ArrayUtils.removeAt(pendingRows, k);
                }
            }
            // An empty list is turned into null so that the later steps and the cache reset treat
            // it as having no pending rows.
            if (pendingRows.length == 0) {
                pendingRows = null;
            }
        }
        if (pendingRows != null) { 
            cached = null;
        }
        if (pendingKeys != null && pendingIndexes != null && pendingRows == null) {
            // each key is searched after the position of the previous one
            int[] idx = new int[pendingIndexes.length];
            int prev = 0;
            int k;
            for (k = 0; k < idx.length; k++) {
                idx[k] = com.dorlafen.aggregate.ValueUtils.indexOf(keys, keyValues[pendingIndexes[k]], prev);
                if (idx[k] < 0) {
                    break;
                }
                // Each search resumes after the previous hit. Example: hits at 2 and 5 make the
                // next search start at 6. So the keys must occur in pendingIndexes order, and a
                // repeated key needs a later, separate entry.
                prev = idx[k] + 1;
            }
            if (k == idx.length) {
                for (int j = 0; j < idx.length; j++) {
                    dirty[idx[j]] = flags[pendingIndexes[j]];
                }
                pendingIndexes = null;
            }
        }
    }

    /**
     * Reorders the four parallel arrays from {@code start} on by a permutation
     * built from the positions in {@code idx}.
     */
    private static void moveRows(Object[] values, boolean[] valid,
            int[] positions, boolean[] marked, int[] idx, int start) {
        // With fewer than two entries from start on, there is nothing to reorder.
        int rest = values.length - start;
        if (rest <= 1) {
            return;
        }
        // copies of the tails, read while the originals are rewritten
        Object[] valuesTail = com.dorlafen.global.ArrayUtils.resize(values, start, rest, rest);
        boolean[] validTail = (boolean[]) com.dorlafen.global.ArrayUtils.resize(valid, start, rest, rest);
        int[] positionsTail = com.dorlafen.global.ArrayUtils.resize(positions, start, rest, rest);
        boolean[] markedTail = (boolean[]) com.dorlafen.global.ArrayUtils.resize(marked, start, rest, rest);
        // perm[j] is the source position of the entry that ends up at start + j
        int[] perm = com.dorlafen.global.ArrayUtils.resize(idx, 0, idx.length, rest);
        for (int j = 0; j < perm.length; j++) {
            perm[j] = start + j;
        }
        // Brings the source positions of the found entries into the first idx.length slots, in idx
        // order.
        for (int j = 0; j < idx.length; j++) {
            int target = com.dorlafen.global.ArrayUtils.findInsertIndex(perm, j, perm.length, idx[j]);
            if (target != j) {
                perm[target] = perm[j];
                perm[j] = idx[j];
            }
        }
        com.dorlafen.global.ArrayUtils.rotate(perm, idx.length, perm.length - idx.length);
        for (int j = 0; j < perm.length; j++) {
            // Slots that keep their own entry are skipped. All reads go through the tail copies,
            // so overlapping moves never read a slot that was already rewritten.
            if (start + j != perm[j]) {
                values[start + j] = valuesTail[perm[j] - start];
                valid[start + j] = validTail[perm[j] - start];
                positions[start + j] = positionsTail[perm[j] - start];
                marked[start + j] = markedTail[perm[j] - start];
            }
        }
    }
}
