package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Base class for index expression evaluation node to handle the recursive
 * information in index expression node.
 *
 */
public abstract class IndexExpressionNode {

	protected CachedTable context;
    /**
     * Parent node information in the tree
     */
	public IndexExpressionNode parent = null;

	/**
	 * Node id of current node.
	 */
    public long nodeId = 0L;
    
	/**
	 * Node depth. Together with MAX_DEPTH, it limits the nesting of
     * index expression nodes.
	 */
	private int depth = 0;
	
	/*
	 * The max acceptable node depth.
	 */
	private static final int MAX_DEPTH = 768;

    /**
     * Constructor, setting up the current information and checking information
     * consistency for the last loaded node.
     *
     * @param context Current context
     * @param parent Parent node in the index expression tree
     * @param nodeId Most recent loaded node id. 0 for root node.
     * @throws SQLException if the node repeats its parent's id or the depth
     * exceeds MAX_DEPTH
     */
	protected IndexExpressionNode(final CachedTable context,
			final IndexExpressionNode parent, final long nodeId)
		throws SQLException {

		this.context = context;
		this.parent = parent;
        this.nodeId = nodeId;

		if (parent != null) {
			this.depth = parent.depth + 1;

			// Check for recursive information.
			if ((this.nodeId == parent.nodeId) || 
								(this.depth > MAX_DEPTH)) {
				if (this.depth > MAX_DEPTH) {
					throw SQLState.SQLException(new StringBuffer()
							.append("Please reindex index expression ")
							.append(context.indexName).append(": Stopped at:")
							.append(parent.nodeId).append(" for node depth bigger than ")
							.append(MAX_DEPTH).toString(),
						143360);
				} else {
					throw SQLState.SQLException(
						new StringBuffer()
							.append("Please reindex index expression ")
							.append(context.indexName).append(": Found some recursive information at:")
							.append(parent.nodeId).toString(),
                            143360);
				}
			}
		}
	}

	/**
	 * Maps a position to a nearby split point within the given size.
	 */
	protected static final int adjustBucketCount(int desiredCount,
                                                 int modulus) {
		int res = 0;

		if(desiredCount == 0) {
			res = desiredCount + 1;
        }
		else if(desiredCount == modulus + 1) {
            res = desiredCount - 1;
        }
		else if(desiredCount == modulus) {
			res = desiredCount - 1;
		} else if(desiredCount > ((modulus * 2) / 3)) {
			res = (modulus * 2) / 3;
		} else if(desiredCount > (modulus / 3)) {
			res = modulus / 2;
		} else {
			res = modulus / 3;
		}

		return res;
	}
}
