package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Table cursor that narrows its store to the column indexes still referenced.
 */
public class IndexPruner extends TableCursor {

    /**
     * @param ct cached table the cursor reads
     * @param sn name of the cursor
     * @param session session of the statement
     */
    public IndexPruner(CachedTable ct, String sn, Session session) {
        super(ct,sn, session);
    }


    /**
     * Replaces the store with one that keeps only the indexes of the
     * columns this cursor still references.
     */
    @Override protected void pruneIndexes() {
        try {
            AbstractTable aExpr = this.fetcher.getHandle();
            if (aExpr instanceof AbstractTable2) {
                AbstractTable2 store = (AbstractTable2)aExpr;
                com.dorlafen.xpath.ResultTable rt = store.schema;
                // Pruning happens only when the table has selected columns and its context is
                // enabled; otherwise the store stays unchanged.
                if (rt.selectedColumns != null && rt.context.enabled) {
                    Object[] acrs = this.columnRefs.toArray();

                    // collect the index numbers of the referenced columns
                    com.dorlafen.global.IntList cidx = null;
                    for (int i = 0; i < acrs.length; ++i) {
                        Column sc = ((ColumnRef)acrs[i]).getTarget();
                        // References to columns with a negative position are skipped.
                        if (sc.getIndex() >= 0) {
                            com.dorlafen.xpath.LocationStep mci = rt.getColumn(sc.hashCode(), sc.getName());
                            // Walks the column's path up to the root; each step that is a column adds
                            // its index once, and repeats are skipped.
                            while (mci != null) {
                                if (mci.getIndex() >= 0) {
                                    if (cidx == null) {
                                        cidx = new com.dorlafen.global.IntList(2);
                                    }
                                    if (!cidx.contains(mci.getIndex())) {
                                        cidx.add(mci.getIndex());
                                    }
                                }

                                mci = mci.getParent();
                            }
                        }
                    }

                    com.dorlafen.xpath.PathTree ghci = null;
                    int[] svm = null;

                    // Without any indexed referenced column, derive gets a null index array and a
                    // null tree.
                    if (cidx != null) {
                        svm = cidx.toArray();
                        ghci = com.dorlafen.xpath.PathTree.build(rt.columns,cidx);
                    }

                    AbstractTable2 nts = store.createTable(
                        new com.dorlafen.xpath.ResultTable(
                            rt, svm, ghci), getSession());

                    // switch to a new fetcher when the store changed
                    if (nts != store) {
                        AbstractCursor nect = BaseConnection.createBaseTable(this.fetcher.getContext(),
                            getName(), this, 3, getSession());
                        this.fetcher.release(0);
                        this.fetcher = nect;
                        nect.setHandle(nts);
                    }
                }
            }
        } catch (SQLException ex) {
            // pruning is optional; the cursor keeps its unpruned store
        }
    }

}
