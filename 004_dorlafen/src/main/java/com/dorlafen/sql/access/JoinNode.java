package com.dorlafen.sql.access;

import com.dorlafen.global.Bitmap;
import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * A tree of join relationships between tables, used to rebuild the JOIN
 * clause of a view. Each node represents a table name; for every join type
 * it keeps the join definitions and the joined child nodes.
 *
 */
class JoinNode
{
    /**
     * Index of left joins.
     */
    private static final int JOIN_LEFT = 0;
    /**
     * Index of inner joins.
     */
    private static final int JOIN_INNER = 1;
    /**
     * Index of other joins.
     */
    private static final int JOIN_OTHER = 2;
    /**
     * Unused index.
     */
    private static final int JOIN_OUTER = 3;

    /**
     * current table name in tree node
     */
    String tableName;
    /**
     * join relationships maintained by current table
     */
    ObjectArrayList joinSpecs[];

    /**
     * other table nodes
     */
    ObjectArrayList children[];

    /**
     * Return a JOIN type according to JOIN type string.
     * @param value the JOIN type string
     * @return JOIN type number
     */
    private final static int parseJoinType(String value) {
        // Matching is exact and case-sensitive. Any other text, including lower-case forms and
        // RIGHT JOIN, maps to JOIN_OTHER.
        if("LEFT JOIN".equals(value))
            return JOIN_LEFT;
        else if("INNER JOIN".equals(value))
            return JOIN_INNER;
        else
            return JOIN_OTHER;
    }

    /**
     * Private constructor
     * @param  name the table name
     */
    private JoinNode(String name)
    {
        this.tableName = name;
        // There are three lists each, indexed by JOIN_LEFT, JOIN_INNER and JOIN_OTHER.
        // joinSpecs[k] and children[k] are parallel, so entry i of one belongs to entry i of the
        // other.
        joinSpecs = ObjectArrayList.createArray(3, 5);
        children = ObjectArrayList.createArray(3, 5);
    }

    /**
     * Attach one table node to a certain table node with a certain join relationship.
     * If the current table is the left table, the right table becomes a child.
     * For an inner join whose right table is the current table, the two
     * tables are exchanged so that the current table is on the left side.
     * @param  join JOIN type number
     * @param  clause JOIN relationship definition clauses
     * @return successful-operation flag
     */
    private boolean attachJoin(int join, String clause[]) {
        // A clause is {left table, join keyword, right table, ON condition}, which is how
        // buildJoinClause reads it.
        int i;
        // if current table name is the left table in the join definition
        if(tableName.equalsIgnoreCase(clause[0])) {
            joinSpecs[join].add(clause);
            children[join].add(new JoinNode(clause[2]));
            return true;
        }
        // if current table name is the right table in the join definition
        else if(join == JOIN_INNER && tableName.equalsIgnoreCase(clause[2])) {
            // Only inner joins may be turned around, because swapping their sides keeps their
            // meaning; left joins are never reversed. The clause array is changed in place, so the
            // caller sees the swapped names.
            joinSpecs[join].add(clause);
            children[join].add(new JoinNode(clause[0]));
            clause[2] = clause[0];
            clause[0] = tableName;
            return true;
        }

        // Otherwise the search descends only through children of the same join type, and the first
        // node that accepts the clause wins.
        for(i = 0; i < children[join].size(); i ++) {
            if(((JoinNode) children[join].get(i)).attachJoin(join, clause))
                return true;
        }

        // false means that no node in this subtree names the clause's left table, or, for inner
        // joins, either of its tables.
        return false;
    }

    /**
     * Merge two equivalent nodes.
     * @param node another JoinNode to merge
     * @return successful-operation flag
     */
    private boolean mergeNode(JoinNode node) {
        int i, j;
        // Each call starts with a fresh path, so steps from an earlier failed search never carry
        // over.
        Bitmap btmap = new Bitmap();
        // if two tables' names are same
        if(tableName.equalsIgnoreCase(node.tableName)) {
            // The other node's lists are appended after the existing entries of each join type,
            // which keeps joinSpecs and children parallel.
            for(i = 0; i < 3; i ++) {
                joinSpecs[i].addAll(node.joinSpecs[i]);
                children[i].addAll(node.children[i]);
            }

            return true;
        }
        // if the other tree reaches this table through inner joins
        else if(findMergePath(node, btmap, node)) {
            // findMergePath has already reversed the connecting joins and merged the matching node
            // into this one.
            return true;
        }
        // recurse to all child nodes
        else {
            // Otherwise each child subtree, of any join type, is tried in turn, and the first
            // success stops the search.
            for(i = 0; i < 3; i ++) {
                for(j = 0; j < children[i].size(); j ++) {
                    if(((JoinNode) children[i].get(j)).mergeNode(node))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Find an inner-join path from another tree to this table. When found,
     * the joins along the path are reversed and the node at its end is
     * merged into this node.
     * @param  node1 root of the other tree
     * @param  path indexes of the joins followed so far
     * @param  start node search start position
     * @return successful-operation flag
     */
    private boolean findMergePath(JoinNode node1, Bitmap path, JoinNode start) {
        int i, j;
        String clause[];
        JoinNode child;
        // only nodes that hold nothing but inner joins are followed
        if(start.joinSpecs[JOIN_LEFT].size() == 0
            && start.joinSpecs[JOIN_OTHER].size() == 0
            && start.joinSpecs[JOIN_INNER].size() > 0) {
            // path holds the inner-join index taken at each level, with the last entry being the
            // current step, and it is trimmed again on backtracking. A node with any left or other
            // join stops the search, because only inner joins can be turned around.
            for(i = 0; i < start.joinSpecs[JOIN_INNER].size(); i ++) {
                path.set(i);
                // if the path is found
                if(tableName.equalsIgnoreCase(((String[]) start.joinSpecs[JOIN_INNER].get(i))[2])) {
                    // reverse every join along the path, so that its last node becomes the root
                    child = node1;
                    // Example: the other tree is A to B to C by inner joins at index 0, and this
                    // node is C, so path is [0, 0]. B gains the clause B–A and the child A; the
                    // other C gains C–B and the child B; that C is then merged here. The clause
                    // arrays are changed in place, not copied.
                    for(j = 0; j < path.size(); j ++) {
                        int bit = path.get(j);
                        clause =
                            (String[]) child.joinSpecs[JOIN_INNER].getItem(bit);
                        JoinNode next =
                            (JoinNode) child.children[JOIN_INNER].getItem(bit);
                        child.joinSpecs[JOIN_INNER].remove(bit);
                        child.children[JOIN_INNER].remove(bit);

                        next.joinSpecs[JOIN_INNER].add(clause);
                        next.children[JOIN_INNER].add(child);
            
                        // exchange two tables' names of the join
                        clause[2] = clause[0];
                        clause[0] = next.tableName;
                        child = next;
                    }
                    mergeNode(child);
                    return true;
                }
                // continue the search in the joined child node
                else if(findMergePath(node1, path,
                        (JoinNode) start.children[JOIN_INNER].get(i)))
                    return true;
                // drop the last step, because it leads nowhere
                path.setSize(path.size() - 1);
            }
        }

        return false;
    }

    /**
     * Build up the tree table structure by analyzing JOIN relationship pairs.
     * @param joinListNode list of the root JoinNode instances
     * @param join the join string
     */
    protected final static void addJoin(ObjectArrayList joinListNode, String join[]) {

        // join has the same four-part layout as in attachJoin. The clause is attached to the first
        // root tree that accepts it.
        JoinNode head = null;
        int joinType = parseJoinType(join[1]);

        for(int i = 0; i < joinListNode.size(); i ++) {
        	JoinNode joinNode = (JoinNode) joinListNode.get(i);
            if(joinNode.attachJoin(joinType, join)) {
                head = joinNode;
                break;
            }
        }
        if(head == null) {
        	JoinNode joinNode = new JoinNode(join[0]);
            // A new root named after the left table always accepts the clause, so its result is
            // not checked.
            joinNode.attachJoin(joinType, join);
            joinListNode.add(joinNode);
        }
    }

    /**
     * Merge all related join trees.
     * @param joins JoinNodes to merge
     */
    protected final static void mergeAll(ObjectArrayList joins) {
    	// Every ordered pair of roots is tried. A target merged into the source is removed, and
    	// targetIdx steps back so that the root shifted into its slot is not skipped.
    	JoinNode srcNode = null;

        // check related JoinNodes
        for(int srcIdx = 0; srcIdx < joins.size(); srcIdx ++) {
            srcNode = (JoinNode) joins.get(srcIdx);

            // merge related JoinNode items together
            for(int targetIdx = 0; targetIdx < joins.size(); targetIdx ++) {
                JoinNode targetNode = (JoinNode) joins.get(targetIdx);
                // ignore the node itself
                if(srcNode == targetNode)
                    continue;
                if(srcNode.mergeNode(targetNode)) {
                    joins.remove(targetIdx);
                    if(targetIdx < srcIdx)
                        srcIdx --;
                    targetIdx --;
                }
            }
        }
    }

    /**
     * Merge inner-joined nodes that name the same table and collect the
     * join definitions removed by that.
     * @param  startNode search start position
     * @param joins output list of removed join definitions
     */
    protected final static void collectJoins(JoinNode startNode, ObjectArrayList joins) {
        // The visited-node map exists only for this one walk.
        final LruCache cache = new LruCache(100, true);
        collectJoinsInto(startNode, joins, cache);
    }

    /**
     * Collect joins using a given cache of the visited nodes by table name.
     */
    protected final static void collectJoinsInto(JoinNode startNode, ObjectArrayList joins,
            LruCache cache) {
        int     i;
        String  join[];
        JoinNode child;
        // Visited nodes are keyed by table name, and a later node naming the same table is merged
        // into the first one seen. Only inner-join children are walked.
        cache.put(startNode.tableName, startNode);

        for(i = 0; i < startNode.children[JOIN_INNER].size(); i ++) {
            join = (String[]) 
                startNode.joinSpecs[JOIN_INNER].get(i);
            child = (JoinNode) 
                startNode.children[JOIN_INNER].get(i);

            JoinNode cached = (JoinNode) cache.get(child.tableName);
            // The duplicate's inner join is removed from this node and its clause goes to joins. i
            // steps back to reach the entry shifted into slot i, and the walk continues from the
            // merged node.
            if(cached != null && cached != child) {
                cached.mergeNode(child);
                startNode.joinSpecs[JOIN_INNER].remove(i);
                startNode.children[JOIN_INNER].remove(i);
                joins.add(join);
                i--;
                child = cached;
            }
            collectJoinsInto(child, joins, cache);
        }
    }
    
    /**
     * Get the full SQL-style JOIN expression
     * @param  preJoin string of JOIN before current tree
     * @param  preNode the join definition that preJoin replaces
     * @param  sels the set of used tables
     * @param  effTable table definition
     * @param  ref the view reference
     * @param  param the execution environment
     * @return result joined results
     */
    protected final String buildJoinClause(
        String preJoin,
        String preNode[],
        Bitmap sels,
        TableInfo effTable,
        TableRef ref,
        Session param) throws SQLException
    {
        // Inner and other joins are emitted first and left joins last. Each join wraps the text
        // built so far.
        int     i, join;
        String  sTable, sResult = null;
        String  curJoin[], tableName;
        JoinNode child = null;

        // to browse the inner joins and the other joins, and append them into the resulting clause
        for(join = JOIN_INNER; join <= JOIN_OTHER; join ++) {
            for(i = 0; i < children[join].size(); i ++) {
                curJoin = (String[]) 
                    joinSpecs[join].get(i);
                child = (JoinNode) 
                    children[join].get(i);

                // the first table in the join pair
                sTable = resolveTable(
                    curJoin[0],//table name
                    sels,
                    effTable,
                    ref,
                    param);
                // After the first join the clause so far becomes the parenthesised left operand.
                // For example, "a INNER JOIN b ON x" followed by a left join to c gives "(a INNER
                // JOIN b ON x) LEFT JOIN c ON y".
                if(sResult != null) {
                    sTable = "(" + sResult + ")";
                }

                // the second table in the join pair
                tableName = resolveTable(
                    curJoin[2],//table name
                    sels,
                    effTable,
                    ref,
                    param);
                // if the joined table is the preceding table, use the preAppended join clause
                if(preNode == curJoin) {
                    // The comparison is by identity, not equality: only the very clause array
                    // passed as preNode is replaced by preJoin.
                    tableName = "(" + preJoin + ")";
                }
                // there is another join-clause as one of children, use it
                else if(child.children[JOIN_LEFT].size() > 0
                    || child.children[JOIN_INNER].size() > 0
                    || child.children[JOIN_OTHER].size() > 0) {
                    // All of the child's joins are nested here.
                    tableName = "("
                        + child.buildJoinClause(
                        preJoin,
                                    preNode, sels, effTable, ref, param) + ")";
                }

                // append the resulting clause with a join condition
                StringBuffer sb = new StringBuffer(100);
                // curJoin[1] is emitted exactly as stored, for example LEFT JOIN.
                sb.append(sTable);
                sb.append(' ');
                sb.append(curJoin[1]);
                sb.append(' ');
                sb.append(tableName);
                sb.append(" ON ");
                sb.append(curJoin[3]);
                sResult = sb.toString();
            }
        }

        // browse all left side join relationships which should be processed.
        for(i = 0; i < children[0].size(); i ++) {
            curJoin = (String[]) 
                joinSpecs[0].get(i);
            // A left-joined child with joins of its own builds its subtree, which becomes the
            // right side of this clause.
            child = (JoinNode) children[0].get(i);
            // the other table which specified as the left-side-dependent
            sTable = resolveTable(
                curJoin[0],//table name
                sels,
                effTable,
                ref,
                param);
            if(sResult != null) {
                sTable = "(" + sResult + ")";
            }

            // the current joins as the right right-side-dependent
            tableName = resolveTable(
                curJoin[2],//table name
                sels,
                effTable,
                ref,
                param);
            // if the joined table is the preceding table, use the preAppended join clause
            if(preNode == curJoin) {
                tableName = "(" + preJoin + ")";
            }
            // there is another join-clause as one of children, use it
            else if(child.children[0].size() > 0
                || child.children[1].size() > 0
                || child.children[2].size() > 0) {
                tableName = "(" + child.buildJoinClause(
                    preJoin, preNode, sels, effTable, ref, param) + ")";
            }

            // append the resulting clause with a join condition
            StringBuffer sb = new StringBuffer(100);
            sb.append(sTable);
            sb.append(' ');
            sb.append(curJoin[1]);
            sb.append(' ');
            sb.append(tableName);
            sb.append(" ON ");
            sb.append(curJoin[3]);
            sResult = sb.toString();
        }

        // null when this node has no joins of any type.
        return sResult;
    }

    /**
     * Find a table specified, mark it as used and do error checking.
     * @param colName name of the table
     * @param sels the set of used tables
     * @param effTable table definition
     * @param ref the view reference
     * @param param the execution environment
     * @return the resolved table name
     */
    private final static String resolveTable(
        String colName,
        Bitmap sels,
        TableInfo effTable,
        TableRef ref,
        Session param) throws SQLException
    {
        int     nColIdx;
        // required table is not found
        nColIdx = effTable.findColumn(colName);
        if(nColIdx < 0) {
            // An unknown table aborts the whole clause build.
            throw SQLState.SQLException(
                "Failed to find table "
                    + colName
                    + " in View "
                    + ref.getName(param.charset),
                270336);
        }
        // not yet used table found, set a flag to process it
        if(!sels.isSet(nColIdx)) {
            sels.set(nColIdx);
        }

        return (String) effTable.indexNames.get(nColIdx);
    }
}
