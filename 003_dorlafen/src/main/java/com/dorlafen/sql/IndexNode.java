package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A node of an index tree. Nodes are linked to their parent; a node that
 * repeats its parent's id or lies too deep is reported as damaged.
 */
public abstract class IndexNode {
    /**
     * the index the node belongs to.
     */
    protected PageCacheBase tableSchema;
    public IndexNode parent = null;

    /**
     * the Node ID
     */
    public long nodeId = 0;

    /**
     * The depth of the Node
     */
    private int depth = 0;

    private static final int MAX_DEPTH = 768;

    /**
     * Constructs a node below the given parent.
     *
     * @param table the index the node belongs to
     * @param node the parent node, or null
     * @param nodeId the node id
     * @throws SQLException if the node repeats its parent's id or is too deep
     */
    protected IndexNode(PageCacheBase table, IndexNode node,
                        long nodeId)
            throws SQLException {
        tableSchema = table;
        parent = node;
        this.nodeId = nodeId;
        // A root node has depth 0, and each child is one deeper than its parent.
        if (node != null) {
            depth = node.depth + 1;
            // A child repeating its parent's id would make a walk up the tree loop forever. Depth
            // past 768 is reported first, so a child at depth 769 throws the depth error even if
            // its id also repeats.
            if (this.nodeId == parent.nodeId || depth > MAX_DEPTH) {
                if (depth > MAX_DEPTH) {
                    throw SQLState.SQLException(
                            "Please reindex index expression " +
                                    tableSchema.expression +
                                    ": Stopped at:" +
                                    parent.nodeId + " for node depth bigger than " + MAX_DEPTH,
                            143360
                    );
                }
                throw SQLState.SQLException("Please reindex index expression " +
                        tableSchema.expression +
                        ": Found some recursive information at:" +
                        parent.nodeId,
                        143360);
            }
        }
    }

    /**
     * Moves a position within a node of the given size: off the ends,
     * or to the third, half or two-thirds mark.
     */
    protected final static int nextBucketSize(int offset, int size) {
        // With size 9: 0 goes to 1, 10 to 9, 9 to 8, 7 to 6, 5 and 6 to 4, and 1 to 3 to 3.
        if (offset == 0) {
            offset++;
        } else if (offset == size + 1) {
            offset--;
        } else if (offset == size) {
            offset--;
        } else if (offset > size * 2 / 3) {
            offset = size * 2 / 3;
        } else if (offset > size / 3) {
            offset = size / 2;
        } else {
            offset = size / 3;
        }
        return offset;
    }

}
