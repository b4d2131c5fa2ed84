/*
 * Builds trees of join clauses and turns a tree back into nested join SQL. Each clause is a String
 * array holding the left table, the join keyword, the right table and the ON condition.
 * addJoinClause hangs each clause under the node whose table it names, and starts a new root when
 * no node matches. mergeDuplicateNodes and collectJoins fold together nodes that name the same
 * table, and inner joins may be reversed so that a matching table becomes a root, editing clause
 * arrays in place. buildJoinSql walks a tree, resolving table names through resolveTableAlias and
 * recording the entries it used in a path list.
 */
package com.dorlafen.sql.access;

import com.dorlafen.b.ConnectionInfo;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NameMap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class JoinTreeNode {

    /**
     * These values double as indexes into the per-type clause and child lists. In buildJoinSql,
     * LEFT_JOIN (0) and RIGHT_JOIN (2) also index a clause array, picking its left and right
     * table.
     */
    private static final int LEFT_JOIN = 0;
    private static final int INNER_JOIN = 1;
    private static final int RIGHT_JOIN = 2;
    private static final int CROSS_JOIN = 3;

    String tableName;
    /**
     * For each join type, clauseList and childNodes run in parallel: entry i of one is the clause
     * that led to child i of the other. Every insert or removal touches both lists.
     */
    ObjectArrayList[] clauseList;
    ObjectArrayList[] childNodes;

    /**
     * Only the exact strings "LEFT JOIN" and "INNER JOIN" are recognised, case-sensitively. Any
     * other keyword, null included, is treated as RIGHT_JOIN.
     */
    private static final int joinTypeFromName(String joinName) {
        if ("LEFT JOIN".equals(joinName)) {
            return LEFT_JOIN;
        } else if ("INNER JOIN".equals(joinName)) {
            return INNER_JOIN;
        }
        return RIGHT_JOIN;
    }

    private JoinTreeNode(String tableName) {
        this.tableName = tableName;
        this.clauseList = ObjectArrayList.createArray(3, 5);
        this.childNodes = ObjectArrayList.createArray(3, 5);
    }

    /**
     * Attaches the clause at the first node whose table is the clause's left table, searching
     * depth-first through children of the same join type. For inner joins, a node matching the
     * right table also accepts the clause. Returns false when no node in this subtree matches.
     */
    private boolean attachJoinClause(int joinType, String[] clauseData) {
        if (tableName.equalsIgnoreCase(clauseData[0])) {
            clauseList[joinType].add((Object) clauseData);
            childNodes[joinType].add(new JoinTreeNode(clauseData[2]));
            return true;
        } else if (joinType == INNER_JOIN &&
                tableName.equalsIgnoreCase(clauseData[2])) {
            clauseList[joinType].add((Object) clauseData);
            childNodes[joinType].add(new JoinTreeNode(clauseData[0]));
            // Swaps the ends so that the node accepting the clause is at index 0, which
            // buildJoinSql treats as the left side.
            clauseData[2] = clauseData[0];
            clauseData[0] = tableName;
            return true;
        }

        for (int index = 0;
             index < childNodes[joinType].size(); ++index) {
            JoinTreeNode childNode = (JoinTreeNode)
                    childNodes[joinType].get(index);
            if (childNode.attachJoinClause(joinType, clauseData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the other tree names the same table, absorbs it by appending all its clauses and children
     * per type. Otherwise tries to re-root the other tree through findJoinPath so it can be merged
     * here, and then tries each child of every join type. Returns false if nothing in this subtree
     * fits.
     */
    private boolean mergeNode(JoinTreeNode duplicateNode) {
        if (tableName.equalsIgnoreCase(duplicateNode.tableName)) {
            for (int index = 0; index < 3; ++index) {
                clauseList[index].addAll(
                        duplicateNode.clauseList[index]);
                childNodes[index].addAll(
                        duplicateNode.childNodes[index]);
            }
            return true;
        }

        if (findJoinPath(duplicateNode, new IntList(), duplicateNode)) {
            return true;
        }
        for (int joinType = 0; joinType < 3; ++joinType) {
            for (int index = 0;
                 index < childNodes[joinType].size(); ++index) {
                JoinTreeNode childNode = (JoinTreeNode)
                        childNodes[joinType].get(index);
                if (childNode.mergeNode(duplicateNode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the other tree depth-first, following only nodes whose clauses are all inner joins,
     * for a clause whose right table is this node's table. parentPath holds the child index taken
     * at each level from duplicateNode down, and its last entry is dropped when a branch fails.
     */
    private boolean findJoinPath(JoinTreeNode duplicateNode, IntList parentPath, JoinTreeNode lastNode) {
        if (lastNode.clauseList[LEFT_JOIN].size() == 0 &&
                lastNode.clauseList[RIGHT_JOIN].size() == 0 &&
                lastNode.clauseList[INNER_JOIN].size() > 0) {
            for (int index = 0; index < lastNode.clauseList[INNER_JOIN].size(); ++index) {
                parentPath.add(index);
                if (tableName.equalsIgnoreCase(
                        ((String[])lastNode.clauseList[INNER_JOIN].get(index))[2])) {
                    // reverse the inner joins along the path so this table becomes the root
                    JoinTreeNode inverseNode = duplicateNode;
                    // Example: the other tree is B with clause [B, INNER JOIN, C, cond], this node
                    // is C, and the path is [0]. The clause and child C are removed from B, and C
                    // gets the clause as [C, INNER JOIN, B, cond] with child B. C ends as the new
                    // root, which mergeNode then absorbs by name.
                    for (int count = 0; count < parentPath.size(); ++count) {
                        int itemIndex = parentPath.get(count);
                        String[] clauseData = (String[])inverseNode.clauseList[INNER_JOIN].remove(itemIndex);
                        JoinTreeNode childNode = (JoinTreeNode)inverseNode.childNodes[INNER_JOIN].remove(itemIndex);

                        childNode.clauseList[INNER_JOIN].add((Object) clauseData);
                        childNode.childNodes[INNER_JOIN].add(inverseNode);
                        clauseData[2] = clauseData[0];
                        clauseData[0] = childNode.tableName;
                        inverseNode = childNode;
                    }
                    mergeNode(inverseNode);
                    return true;
                }
                if (findJoinPath(duplicateNode, parentPath, (JoinTreeNode)
                        lastNode.childNodes[INNER_JOIN].get(index))) {
                    return true;
                }
                parentPath.removeAt(parentPath.size() - 1);
            }
        }
        return false;
    }

    /**
     * Tries each tree in order and stops at the first that accepts the clause. Otherwise it adds a
     * new root for the clause's left table; attaching to that root succeeds because its name
     * equals that table.
     */
    protected static final void addJoinClause(ObjectArrayList treeNodes, String[] clauseData) {
        JoinTreeNode currentNode = null;
        int joinType = joinTypeFromName(clauseData[1]);

        for (int count = 0; count < treeNodes.size(); ++count) {
            JoinTreeNode searchNode =
                    (JoinTreeNode)treeNodes.get(count);
            if (searchNode.attachJoinClause(joinType, clauseData)) {
                currentNode = searchNode;
                break;
            }
        }

        if (currentNode == null) {
            currentNode = new JoinTreeNode(clauseData[0]);
            currentNode.attachJoinClause(joinType, clauseData);
            treeNodes.add(currentNode);
        }
    }

    /**
     * Compares every pair of roots and removes any root another one absorbs. If the absorbed root
     * sat before the base, count steps back so it still points at the base. index also steps back,
     * so the element shifted into the freed slot is not skipped.
     */
    protected static final void mergeDuplicateNodes(ObjectArrayList treeNodes) {
        for (int count = 0; count < treeNodes.size(); ++count) {
            JoinTreeNode baseNode =
                    (JoinTreeNode)treeNodes.get(count);
            for (int index = 0;
                 index < treeNodes.size(); ++index) {
                JoinTreeNode duplicateNode =
                        (JoinTreeNode)treeNodes.get(index);

                if (baseNode != duplicateNode) {
                    if (baseNode.mergeNode(duplicateNode)) {
                        if (index < count) {
                            --count;
                        }
                        treeNodes.removeAt(index--);
                    }
                }
            }
        }
    }

    /**
     * Starts the walk with a NameMap created fresh for this call, so table names are recorded only
     * for this walk.
     */
    protected static final void collectJoins(JoinTreeNode currentNode,
                                             ObjectArrayList treeNodes) {
        collectJoinsInto(currentNode, treeNodes,
                new NameMap(100, true));
    }

    /**
     * Walks inner-join children only, recording each node by table name. When a child names a
     * table already recorded under a different node, the child is merged into that node and its
     * clause and entry are dropped from this node. The clause array itself is then added to
     * treeNodes, and the walk continues into the recorded node.
     */
    protected static final void collectJoinsInto(JoinTreeNode currentNode, ObjectArrayList treeNodes, NameMap nodeHashMap) {
        nodeHashMap.put(currentNode.tableName, currentNode);
        for (int index = 0;
             index < currentNode.childNodes[INNER_JOIN].size(); ++index) {
            String[] clauseData = (String[])
                    currentNode.clauseList[INNER_JOIN].get(index);
            JoinTreeNode childNode = (JoinTreeNode)
                    currentNode.childNodes[INNER_JOIN].get(index);
            JoinTreeNode duplicateNode = (JoinTreeNode)nodeHashMap.get(childNode.tableName);
            if (duplicateNode != null && duplicateNode != childNode) {
                duplicateNode.mergeNode(childNode);
                currentNode.clauseList[INNER_JOIN].removeAt(index);
                currentNode.childNodes[INNER_JOIN].removeAt(index);
                treeNodes.add((Object) clauseData);
                childNode = duplicateNode;
                // Steps back because the removal shifted the next entry into this index.
                --index;
            }
            collectJoinsInto(childNode, treeNodes, nodeHashMap);
        }
    }

    /**
     * Emits inner and right joins first, then left joins, each clause as "left KEYWORD right ON
     * condition". From the second clause on, the left side is the whole text built so far in
     * parentheses. For example, inner clauses to B and C give "(A INNER JOIN B ON c1) INNER JOIN C
     * ON c2" with names resolved. Returns null when the node has no children.
     */
    protected final String buildJoinSql(String replaceSql, String[] replaceClause, IntList path, QueryProperties joinProperties, TableDef queryResource, ConnectionInfo connInfo) throws SQLException {
        String joinSql = null;
        String leftTable;
        String replaceSearch;
        for (int joinType = INNER_JOIN;
                joinType <= RIGHT_JOIN; ++joinType) {
            for (int childIndex = 0;
                    childIndex < childNodes[joinType].size(); ++childIndex) {
                String[] clauseData = (String[])
                        clauseList[joinType].get(childIndex);
                JoinTreeNode childNode = (JoinTreeNode)
                        childNodes[joinType].get(childIndex);
                leftTable = resolveTableAlias(clauseData[0], path,
                            joinProperties, queryResource, connInfo);
                if (joinSql != null) {
                    leftTable = new StringBuffer().append("(").append(joinSql).append(")").toString();
                }
                replaceSearch = resolveTableAlias(clauseData[2], path,
                        joinProperties, queryResource, connInfo);
                // This is an identity comparison, so only the very clause array passed in is
                // replaced by replaceSql. Inner and right children are expanded only when they
                // have joins of the same type.
                if (replaceClause == clauseData) {
                    replaceSearch = new StringBuffer().append("(").append(replaceSql).append(")").toString();
                } else if (childNode.childNodes[joinType].size() > 0) {
                    replaceSearch = new StringBuffer().append("(").append(childNode.buildJoinSql(replaceSql, replaceClause, path, joinProperties, queryResource, connInfo)).append(")").toString();
                }
                StringBuffer sqlBuffer = new StringBuffer(100);
                sqlBuffer.append(leftTable);
                sqlBuffer.append(' ');
                sqlBuffer.append(clauseData[1]);
                sqlBuffer.append(' ');
                sqlBuffer.append(replaceSearch);
                sqlBuffer.append(" ON ");
                sqlBuffer.append(clauseData[3]);
                joinSql = sqlBuffer.toString();
            }
        }
        for (int childIndex = 0;
                childIndex < childNodes[LEFT_JOIN].size(); ++childIndex) {
            String[] clauseData = (String[])
                    clauseList[LEFT_JOIN].get(childIndex);
            JoinTreeNode childNode = (JoinTreeNode)
                    childNodes[LEFT_JOIN].get(childIndex);
            // A left-join child with its own joins builds its subtree, which becomes the right
            // side of this clause.
            boolean hasSubtree = childNode.childNodes[LEFT_JOIN].size() > 0 ||
                    childNode.childNodes[INNER_JOIN].size() > 0 ||
                    childNode.childNodes[RIGHT_JOIN].size() > 0;
            // Indexes 0 and 2 pick the clause's left and right table. A left-join child is
            // expanded when it has joins of any type.
            leftTable = resolveTableAlias(clauseData[LEFT_JOIN], path,
                        joinProperties, queryResource, connInfo);
            if (joinSql != null) {
                leftTable = new StringBuffer().append("(").append(joinSql).append(")").toString();
            }
            replaceSearch = resolveTableAlias(clauseData[RIGHT_JOIN], path,
                    joinProperties, queryResource, connInfo);
            if (replaceClause == clauseData) {
                replaceSearch = new StringBuffer().append("(").append(replaceSql).append(")").toString();
            } else if (hasSubtree) {
                replaceSearch = new StringBuffer().append("(").append(childNode.buildJoinSql(replaceSql, replaceClause, path, joinProperties, queryResource, connInfo)).append(")").toString();
            }
            StringBuffer sqlBuffer = new StringBuffer(100);
            sqlBuffer.append(leftTable);
            sqlBuffer.append(' ');
            sqlBuffer.append(clauseData[1]);
            sqlBuffer.append(' ');
            sqlBuffer.append(replaceSearch);
            sqlBuffer.append(" ON ");
            sqlBuffer.append(clauseData[3]);
            joinSql = sqlBuffer.toString();
        }
        return joinSql;
    }

    /**
     * Looks the alias up in joinProperties and returns the matching tableNames entry. A missing
     * alias throws with code 270336, naming the view found from connInfo.objectId. Each index
     * found is added to path once, so path lists the entries the join used.
     */
    private static final String resolveTableAlias(String columnName, IntList path, QueryProperties joinProperties, TableDef queryResource, ConnectionInfo connInfo) throws SQLException {
        int columnIndex = joinProperties.indexOf(columnName);
        if (columnIndex < 0) {
            throw SQLState.SQLException(
                    new StringBuffer().append("Failed to find table ").append(columnName).append(" in View ").append(queryResource.nameOf(connInfo.objectId)).toString(),
                    270336);
        }
        if (!path.contains(columnIndex)) {
            path.add(columnIndex);
        }
        return (String)joinProperties.tableNames.
                get(columnIndex);
    }

}
