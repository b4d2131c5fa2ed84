/*
 * Holds per-result state built from a QueryPlan and a CursorState. The constructor takes the
 * plan's data source and column-index map. When the request carries a row source, it also fills a
 * LazyColumn array from it and prepares each item. releaseResources chains to the superclass and
 * then drops these references, nulling each cached row and each row array before the cache itself.
 */
package com.dorlafen.sql;

import com.dorlafen.g.LazyColumn;

class CachedStatement2 extends BaseResult {
    protected int rowOffset;
    protected int[][] indexMap;
    protected ColumnList rowSource;
    protected transient LazyColumn[] compiledItems;
    protected ValueRow[][] resultCache;

    protected CachedStatement2(QueryPlan plan, CursorState request, Object[] forUpdate, int updateCount, int offset) {
        super(request, forUpdate, updateCount, offset);
        this.indexMap = (int[][])null;
        this.rowSource = null;
        this.resultCache = null;
        this.rowOffset = 0;
        // Without a row source, compiledItems stays null. The array is sized to the source so that
        // fill populates every slot before prepare runs on each one.
        if (request.rowSource != null) {
            this.compiledItems = new LazyColumn[request.rowSource.size()];
            request.rowSource.fill(this.compiledItems);

            for(int i = 0; i < this.compiledItems.length; ++i) {
                this.compiledItems[i].prepare();
            }
        }

        this.rowSource = plan.dataSource;
        this.indexMap = plan.columnIndexes;
    }

    protected void releaseResources() {
        super.releaseResources();
        this.indexMap = (int[][])null;
        this.compiledItems = null;
        this.rowSource = null;
        this.columnTypes = null;
        if (this.resultCache != null) {
            for(int i = 0; i < this.resultCache.length; ++i) {
                if (this.resultCache[i] != null) {
                    for(int j = 0; j < this.resultCache[i].length; ++j) {
                        if (this.resultCache[i][j] != null) {
                            this.resultCache[i][j] = null;
                        }
                    }

                    this.resultCache[i] = null;
                }
            }

            this.resultCache = (ValueRow[][])null;
        }

    }
}
