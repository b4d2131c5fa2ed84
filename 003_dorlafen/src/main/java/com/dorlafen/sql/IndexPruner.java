package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Table cursor that narrows its store to the column indexes still referenced.
 */
public class IndexPruner extends TableCursor {

    /**
     * @param table cached table the cursor reads
     * @param name name of the cursor
     * @param session session of the statement
     */
    public IndexPruner(CachedTable table, String name, Session session) {
        super(table,name, session);
    }


    /**
     * Replaces the store with one that keeps only the indexes of the
     * columns this cursor still references.
     */
    @Override protected void pruneIndexes() {
        try {
            AbstractTable handle = this.fetcher.getHandle();
            if (handle instanceof DocumentTable) {
                DocumentTable store = (DocumentTable)handle;
                com.dorlafen.xpath.ResultTable schema = store.schema;
                // Pruning happens only when the table has selected columns and its context is
                // enabled; otherwise the store stays unchanged.
                if (schema.selectedColumns != null && schema.context.enabled) {
                    Object[] refs = this.columnRefs.toArray();

                    // collect the index numbers of the referenced columns
                    com.dorlafen.global.IntList indexes = null;
                    for (int i = 0; i < refs.length; ++i) {
                        Column column = ((ColumnRef)refs[i]).getTarget();
                        // References to columns with a negative position are skipped.
                        if (column.getIndex() >= 0) {
                            com.dorlafen.xpath.LocationStep step = schema.getColumn(column.hashCode(), column.getName());
                            // Walks the column's path up to the root; each step that is a column adds
                            // its index once, and repeats are skipped.
                            while (step != null) {
                                if (step.getIndex() >= 0) {
                                    if (indexes == null) {
                                        indexes = new com.dorlafen.global.IntList(2);
                                    }
                                    if (!indexes.contains(step.getIndex())) {
                                        indexes.add(step.getIndex());
                                    }
                                }

                                step = step.getParent();
                            }
                        }
                    }

                    com.dorlafen.xpath.PathTree tree = null;
                    int[] indexArray = null;

                    // Without any indexed referenced column, derive gets a null index array and a
                    // null tree.
                    if (indexes != null) {
                        indexArray = indexes.toArray();
                        tree = com.dorlafen.xpath.PathTree.build(schema.columns,indexes);
                    }

                    DocumentTable newStore = store.createTable(
                        new com.dorlafen.xpath.ResultTable(
                            schema, indexArray, tree), getSession());

                    // switch to a new fetcher when the store changed
                    if (newStore != store) {
                        AbstractCursor newFetcher = BaseConnection.createBaseTable(this.fetcher.getContext(),
                            getName(), this, 3, getSession());
                        this.fetcher.release(0);
                        this.fetcher = newFetcher;
                        newFetcher.setHandle(newStore);
                    }
                }
            }
        } catch (SQLException ex) {
            // pruning is optional; the cursor keeps its unpruned store
        }
    }

}
