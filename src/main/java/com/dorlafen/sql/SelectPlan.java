package com.dorlafen.sql;

import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;

/**
 * The plan of one SELECT, as the query compiler builds it: the sources of its FROM list (the
 * holder's resources, their names in lookup), its select list with the positions of the select
 * aliases, the aggregates it computes and the columns it reads outside of them.
 */
class SelectPlan extends ResourceHolder {
    /** The plan of the enclosing query, against which correlated names resolve; or null. */
    protected ResourceHolder parent;

    /**
     * The sources of the FROM list: the same array as resources once buildPlan has bound them
     * (it assigns both).
     */
    protected DatabaseMetaBase[] tables;

    /** The two sides of a join (JoinTable's joined plan): the same array as resources. */
    protected DatabaseMetaBase[] nodes;

    /** The select list, expanded (a * stands for the columns of its sources). */
    protected Object[] columns;

    /** Select alias (or name) to position in columns. */
    protected ArraySlice columnSlice;

    /** Per select item, whether it holds an aggregate; null when the query has none. */
    protected boolean[] aggregateColumns;

    /** The aggregate functions of the select list, each once. */
    protected ObjectArrayList aggregates;

    /**
     * The column references found outside of any aggregate; with GROUP BY or aggregates each must
     * be a grouped (or distinct) column.
     */
    protected ObjectArrayList plainColumns = new ObjectArrayList();

    /** START WITH ... CONNECT BY: the recursion's old/new value pair, or null. */
    protected ChangeEntry connectBy;

    /**
     * The terms checked on each produced row rather than while joining: the HAVING terms that
     * hold aggregates, or with CONNECT BY the WHERE terms (checked after the walk); null for none.
     */
    protected Object[] orderRefs;

    /*
     * columns under the names the result sets and the parameter metadata read (PivotResultSet
     * outputs, DorlafenParameterMetaData objectParams, ResultSetBase descriptor) and orderRefs
     * under DorlafenParameterMetaData's bitParams: assigned together by the query compiler.
     */
    protected Object[] outputs;
    protected Object[] objectParams;
    protected Object[] descriptor;
    protected Object[] bitParams;

    protected SelectPlan(CachedStatement statement) {
        super(statement);
    }

    protected SelectPlan(ResourceHolder parent) {
        super(parent == null ? null : parent.connection);
        this.parent = parent;
    }

    /**
     * The sub-query group this plan belongs to: the nearest IndexedGroup among its parents, or
     * null for a plan outside of any sub-query.
     */
    protected IndexedGroup getGroup() {
        for (ResourceHolder p = parent; p != null; ) {
            if (p instanceof IndexedGroup)
                return (IndexedGroup) p;
            p = p instanceof SelectPlan ? ((SelectPlan) p).parent : null;
        }
        return null;
    }
}
