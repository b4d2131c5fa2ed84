/*
 * Tree of query parts where each node owns one part and an optional array of child nodes; writeTo
 * emits the tree depth-first, writing each parent before its children.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class QueryNode
{
    protected QueryPart content;
    protected QueryNode[] children;

    protected QueryNode(final QueryPart content) {
        this.content = content;
    }

    /**
     * Returns null, not an empty array, for a null or empty list.
     */
    protected static QueryNode[] readNodes(final ObjectArrayList list) {
        QueryNode[] array = null;
        if (list != null && list.size() > 0) {
            array = new QueryNode[list.size()];
            list.toArray(array);
        }
        return array;
    }

    protected static QueryNode[] appendNodes(final QueryNode[] children, final ObjectArrayList list) {
        if (list != null && list.size() != 0) {
            if (children == null) {
                return readNodes(list);
            }
            // Nodes from the list come first, then the existing children: children [a, b] plus
            // list [c] gives [c, a, b].
            final QueryNode[] array = new QueryNode[children.length + list.size()];
            list.toArray(array);
            System.arraycopy(children, 0, array, list.size(), children.length);
            return array;
        }
        return children;
    }

    protected void writeTo(final ObjectArrayList list) {
        this.content.appendTo(list);
        // A leaf, whose children array is null, stops after writing its own part.
        if (this.children == null) {
            return;
        }
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].writeTo(list);
        }
    }
}
