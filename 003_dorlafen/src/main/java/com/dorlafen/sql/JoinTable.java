/*
 * Represents a join of two operands as one table source, with a right join stored as a left join
 * by swapping the operands. The calls run in order: openTables binds both operands into
 * joinedTables, then pushFilters builds the column bindings and the join's own condition list,
 * takes outer filters it can evaluate and tightens the join type. Next, collectMatches either
 * flattens an inner join into the caller's table list or adds the join itself with a compiled
 * joinPlan. prepareCursors then builds one cursor per side, and the navigation methods move all
 * cursors together and attach them to the joined tables.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.OperatorExpr;

import com.dorlafen.filter.Predicate;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.ArrayUtils;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.ScalarOperand;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A join of two table operands.
 */
class JoinTable extends DatabaseMetaBase {
    /** The type of join (1001 left, 1002 right, 1003 inner, 1004 full). */
    protected int joinType;

    /** The left and right operands. */
    protected Object[] operands; //[0]=left,[1]=right

    /**
     * When set, pushFilters takes no outer filters and collectMatches never flattens this join;
     * with an alias, the column bindings also name this join as their table.
     */
    protected boolean lateral;

    /** boolean indicating if NATURAL keyword was specified or not. */
    private boolean natural;

    /** Whether or not join condition is applied. */
    private boolean filterApplied;

    /** The join clause: a list of column names or a condition expression. */
    protected Object joinCondition;

    /**
     * Name lookup over columns, built on the first findColumnWith call after columns exist and
     * reused after that.
     */
    private transient ArraySlice columnIndex = null;
    /**
     * Holds the two bound operands in nodes, left at 0 and right at 1; created by openTables and
     * set to null by release.
     */
    protected SelectPlan joinedTables;

    /**
     * Conditions this join evaluates itself: created by pushFilters, handed to the compiler or to
     * the outer filter list by collectMatches, then set to null.
     */
    private ObjectArrayList joinFilter;
    /**
     * Compiled from joinFilter in collectMatches when the join is not flattened; prepareCursors
     * asks it whether the sides can be joined at all.
     */
    private RowDescriptor joinPlan;
    /**
     * One cursor per joined table, in node order; prepareCursors rebuilds them when they are
     * missing or when filters were applied.
     */
    private AbstractCursorBase[] cursors;

    /**
     * All columns of the left node followed by all columns of the right, so a binding's index is
     * also its position in this array.
     */
    private ColumnBinding[] columns;

    // flags for the various possible results from pushing a predicate
    // down through a table
    private static final byte FROM_LEFT = 1;
    private static final byte FROM_RIGHT = 2;
    /**
     * These are bit flags: FROM_BOTH equals FROM_LEFT | FROM_RIGHT, so OR-ing one mark for each
     * side yields it.
     */
    private static final byte FROM_BOTH = 3;

    /**
     * Creates a join.
     *
     * @param leftOperand The left operand
     * @param rightOperand The right operand
     * @param joinType The type of join
     * @param natural Whether or not NATURAL is specified.
     * @param joinCondition The join clause, if there is one.
     * @param session The session
     */
    protected JoinTable(Object leftOperand, Object rightOperand,
            int joinType, boolean natural,
            Object joinCondition, Session session) {
        // The join is created without an owning object; only the session is passed to the
        // superclass.
        super(null, session);

        switch (joinType) {
        case 1002:
        {
            // A RIGHT JOIN is turned into a LEFT JOIN by swapping the operands.
            joinType = 1001;
            Object temp = leftOperand;
            leftOperand = rightOperand;
            rightOperand = temp;
            break;
        }
        // Code 1005 is stored as an inner join (1003); any other code is kept as given.
        case 1005:
        {
            joinType = 1003;
            break;
        }
        default:
            break;
        }

        // Right after construction joinType is never 1002, because right joins were swapped above;
        // pushFilters can still turn a FULL join into 1002 later.
        this.joinType = joinType;
        this.operands = new Object[] {
                leftOperand, rightOperand};
        this.natural = natural;
        this.joinCondition = joinCondition;
    }

    /**
     * Builds joinedTables with a single two-slot array serving as both resources and nodes, and
     * binds operands[0] and operands[1] into slots 0 and 1. It must run before buildColumnMap,
     * pushFilters and collectMatches, which all read joinedTables.nodes.
     */
    protected void openTables(ResourceHolder context, int level, int depth, Session session) throws SQLException {
        joinedTables = new SelectPlan(context);
        joinedTables.resources = joinedTables.nodes = new DatabaseMetaBase[2];
        for(int idx=0; idx<joinedTables.nodes.length; idx++)
        {
            QueryCompiler.bindReferenceAt(69, joinedTables.nodes, idx,
                                      operands[idx], joinedTables, level, depth, session);
        }
    }

    /**
     * Rebuilds columns from the current column counts of the nodes. For example, a left node with
     * 3 columns and a right node with 2 give 5 bindings, with the right columns at positions 3 and
     * 4.
     */
    protected void buildColumnMap() throws SQLException {
        int count = 0;
        for(int n=0; n<joinedTables.nodes.length; n++)
        {
            count += joinedTables.nodes[n].getColumnCount();
        }

        this.columns = new ColumnBinding[count];

        int index = 0;
        for(int t=0; t<joinedTables.nodes.length; t++)
        {
            for(int c=0; c<joinedTables.nodes[t].getColumnCount(); c++)
            {
                // The binding's table is this join only for a lateral join that has an alias;
                // otherwise it keeps the table of the underlying column.
                columns[index] = new ColumnBinding(this,
                    lateral && getAlias() != null ?
                    this : joinedTables.nodes[t].getColumn(c).getTable(),
                    index, joinedTables.nodes[t].getColumn(c));
                index++;
            }
        }
    }

    /**
     * Nested JoinTable nodes are prepared first, before this join's own cursors are built. If
     * joinPlan reports that the sides cannot be joined, each side gets a cursor over an empty list
     * instead of the compiled join cursors. This relies on joinPlan having been set by
     * collectMatches.
     */
    protected void prepareCursors(int level, CancelableOperation operation, Session session) throws SQLException {
         // Existing cursors are kept unless collectMatches recorded that filters apply; in that
         // case they are rebuilt on every call.
         if(cursors==null || filterApplied) {
             for(int n=0; n<joinedTables.nodes.length; n++) {
                 if(joinedTables.nodes[n] instanceof JoinTable) {
                     JoinTable t = (JoinTable)joinedTables.nodes[n];
                     t.prepareCursors(level, operation, session);
                 }
             }

             if(!joinPlan.isJoinable(joinedTables, session)) {
                 cursors = new ObjectRowSource[joinedTables.nodes.length];
                 for(int n=0; n<cursors.length; n++) {
                     cursors[n] = new ObjectRowSource(new ObjectArrayList(0), false, 0);
                 }
             } else {
                 cursors = QueryCompiler.joinCursors(joinType, joinedTables.nodes,
                     joinPlan, operation,
                     level, session);
             }
         }
    }

    /** prepareCursors under the query compiler's name. */
    protected void prepareFetch(int level, CancelableOperation operation, Session session) throws SQLException {
        prepareCursors(level, operation, session);
    }

    /**
     * Pushes the given filters down into this join and its joined tables and
     * adjusts the join type accordingly. Returns the sides (FROM_LEFT,
     * FROM_RIGHT) that received filters taken from the given list.
     */
    protected byte pushFilters(ObjectArrayList filters) throws SQLException {
        // a lateral join takes no filters from outside
        if(lateral) {
            filters = null;
        }

        // First pass: nested joins take what they can from the outer filters. A side whose child
        // reports any side is marked, and the join type is tightened from those marks.
        byte filterSources = 0;

        for(int i=0; i<joinedTables.nodes.length; i++) {
            if(joinedTables.nodes[i] instanceof JoinTable) {
                JoinTable optimizable = (JoinTable)joinedTables.nodes[i];
                byte allUsed = optimizable.pushFilters(filters);

                if(allUsed==0) {
                    continue;
                }

                if(joinedTables.nodes.length==2) {
                    if(i==0) {
                        filterSources |= FROM_LEFT;
                    } else {
                        filterSources |= FROM_RIGHT;
                    }
                }
            }
        }

        // For instance, a FULL join (1004) whose left child took filters becomes LEFT (1001), and
        // a RIGHT join (1002) becomes INNER (1003). Marks on both sides always give INNER.
        switch(filterSources) {
        case FROM_BOTH:
            joinType=1003;
            break;
        case FROM_LEFT:
            switch(joinType) {
            case 1002:
            case 1004:
                if(joinType==1002) {
                    joinType=1003;
                } else {
                    joinType=1001;
                }
            default:
                break;
            }
            break;
        case FROM_RIGHT:
            switch(joinType) {
            case 1001:
            case 1004:
                if(joinType==1001) {
                    joinType=1003;
                } else {
                    joinType=1002;
                }
            default:
                break;
            }
        }

        // Columns are rebuilt here, after the nested joins have run their own pushFilters and
        // rebuilt their columns.
        buildColumnMap();

        // A list-valued condition names shared columns. Each name must be found in both nodes,
        // otherwise an SQLException with code 213249 is thrown. Each name yields an OperatorExpr
        // with code 1036 over the left and right column.
        if(joinCondition instanceof AbstractValueList) {
            joinFilter = new ObjectArrayList(5);

            AbstractValueList condition = (AbstractValueList)this.joinCondition;

            ColumnInfo[] es = new ColumnInfo[joinedTables.nodes.length];

            for(int i=0; i<condition.size(); i++) {
                String name = (String)condition.get2(i);
                for(int j=0; j<es.length; j++) {
                    es[j] = joinedTables.nodes[j].findColumn(name);
                    if(es[j] == null) {
                        throw SQLState.SQLException("Failed to find column "+
                                    name+" in table "+joinedTables.nodes[j], 213249);
                    }
                }
                joinFilter.add(new OperatorExpr(1036, es[0], es[1]));
            }
        } else {
            // Any other condition, including none, goes through ArrayUtils.toList; a null result
            // becomes an empty list so the later adds have a list to work on.
            joinFilter = ArrayUtils.toList(this.joinCondition, 1042);
            if(joinFilter==null) {
                joinFilter = new ObjectArrayList(5);
            }
        }

        // NATURAL pairs a left and a right column when both the ordinal and the name match. The
        // break stops at the first matching right column, so each left column adds at most one
        // OperatorExpr.
        if(natural) {
            for(int i=0; i<joinedTables.nodes.length-1; i++) {
                for(int j=i+1; j<joinedTables.nodes.length; j++) {
                    for(int col=0; col<joinedTables.nodes[i].getColumnCount(); col++) {
                        for(int otherCol=0; otherCol<joinedTables.nodes[j].getColumnCount(); otherCol++) {
                            if(joinedTables.nodes[i].getColumn(col).getOrdinal()==
                                    joinedTables.nodes[j].getColumn(otherCol).getOrdinal() &&
                                    joinedTables.nodes[i].getColumn(col).getName().equals(
                                    joinedTables.nodes[j].getColumn(otherCol).getName())) {
                                joinFilter.add(new OperatorExpr(1036,
                                                joinedTables.nodes[i].getColumn(col), joinedTables.nodes[j].getColumn(otherCol)));
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The returned value covers only the filters this join takes directly below; the first
        // pass changed only joinType.
        filterSources = 0;

        if(filters!=null) {
            // ptr is a one-slot holder passed to resolveNode together with the filter; the
            // acceptance checks below read ptr[0] after that call.
            Object[] ptr = new Object[1];

            // Records which node slots a filter referred to: bit 0 is read as the left side and
            // bit 1 as the right.
            IntList lookupStack = new IntList(joinedTables.nodes.length);

            boolean matched;
            // Walking backwards lets filters.remove(i) shrink the list without skipping a
            // candidate.
            for(int i=filters.size()-1; i>=0; i--) {
                lookupStack.clear();
                ptr[0] = filters.get2(i);

                matched = QueryCompiler.resolveNode(lookupStack, null, 0,
                    ptr[0], ptr, joinedTables, true, 1);

                if(matched) {
                    // Accepted here: function calls other than 1077 or 1041, and comparisons with
                    // both operands present where exactly one side is a column reference, exactly
                    // one side is a non-scalar leaf, and at least one column reference targets a
                    // ColumnInfo. Everything else stays in the outer list.
                    if(ptr[0] instanceof TableMeta) {
                        TableMeta res = (TableMeta)ptr[0];
                        if(res.getCode()==1077 || res.getCode()==1041) {
                            matched = false;
                        }
                    } else if(ptr[0] instanceof AggregateExpression) {
                        AggregateExpression comparison = (AggregateExpression)ptr[0];
                        if(comparison.left==null || comparison.right==null) {
                            matched=false;
                        } else if((comparison.left instanceof ColumnReference) == (comparison.right instanceof ColumnReference) ||
                           (ArrayUtils.isLeafOperand(comparison.left) && !(comparison.left instanceof ScalarOperand)) ==
                           (ArrayUtils.isLeafOperand(comparison.right) && !(comparison.right instanceof ScalarOperand))) {
                            matched=false;
                        } else if(!((comparison.left instanceof ColumnReference) && (((ColumnReference)comparison.left).getTarget() instanceof ColumnInfo)) && !((comparison.right instanceof ColumnReference) && (((ColumnReference)comparison.right).getTarget() instanceof ColumnInfo))) {
                            matched = false;
                        }
                    } else {
                        matched = false;
                    }
                }

                // Marks accumulate across accepted filters. On a FULL join, a first filter on the
                // left makes it LEFT, and a later filter on the right makes the marks FROM_BOTH
                // and the join INNER.
                if(matched) {
                    joinFilter.add(filters.remove(i));
                    if(lookupStack.isSet(0)) {
                        filterSources |= FROM_LEFT;
                    }
                    if(lookupStack.isSet(1)) {
                        filterSources |= FROM_RIGHT;
                    }

                    switch(filterSources) {
                    case FROM_BOTH:
                        joinType=1003;
                        break;
                    case FROM_LEFT:
                        switch(joinType) {
                        case 1002:
                        case 1004:
                            if(joinType==1002) {
                                joinType=1003;
                            } else {
                                joinType=1001;
                            }
                        default:
                            break;
                        }
                        break;
                    case FROM_RIGHT:
                        switch(joinType) {
                        case 1001:
                        case 1004:
                            if(joinType==1001) {
                                joinType=1003;
                            } else {
                                joinType=1002;
                            }
                        default:
                            break;
                        }
                    }
                }
            }
        }
        return filterSources;
    }

    /**
     * Must follow pushFilters, which creates joinFilter; this method leaves joinFilter null and
     * records in filterApplied whether filters apply. A flattened join moves its nodes into
     * tableList and its conditions into filters. Otherwise the join itself is added to tableList
     * and joinPlan is compiled from joinFilter.
     */
    protected boolean collectMatches(ObjectArrayList tableList, ArraySlice tableIndex, JoinTable parent,
                            ObjectArrayList filters) throws SQLException {
        // an inner join is flattened into the parent's table list
        boolean noAddTo = !lateral && ((parent==null &&
                joinType==1003) ||
                (parent!=null &&
                parent.joinType==joinType &&
                joinType==1003));

        // A join that is not flattened takes the outer filters it can evaluate. LEFT (1001) takes
        // those whose isOuterJoinType result is 0, RIGHT (1002) those with 1, INNER takes all of
        // them and FULL takes none.
        if(!noAddTo && (!lateral || getAlias()==null) && filters!=null) {
            // take over the parent filters this join can evaluate itself
            for(int i=0; i<filters.size(); i++) {
                try {
                int flags = QueryCompiler.isOuterJoinType(
                        QueryCompiler.resolveElement(filters, i, joinedTables, 32));
                boolean add = false;
                switch(joinType) {
                case 1001:
                    add = flags==0;
                    break;
                case 1002:
                    add = flags==1;
                    break;
                case 1003:
                    add=true;
                default:
                    break;
                }
                if(add)
                {
                    joinFilter.add(filters.remove(i));
                    // Decrementing i keeps the loop on the element that slid into position i after
                    // the removal.
                    i--;
                }
                } catch(Exception e) {}
            }
        }

        boolean hasFilter = QueryCompiler.expandDerivedColumns(joinedTables, this, joinFilter);

        // Flattening: each node is registered under the position it is about to take in tableList
        // and then appended, so the registered name and the list index agree.
        if(noAddTo) {
            for(int i=0; i<joinedTables.nodes.length; i++) {
                QueryCompiler.registerItemName(tableIndex, joinedTables.nodes[i], tableList.size());
                tableList.add(joinedTables.nodes[i]);
            }

            if(joinFilter.size()>0) {
                filters.addAll(joinFilter);
            }

            // The parent's column bindings are rebuilt after this child's nodes have been moved to
            // the table list.
            if(parent!=null) {
                parent.buildColumnMap();
            }
            joinedTables.resources = joinedTables.nodes = null;
        } else {
            if(!lateral || getAlias()==null) {
                // Every item known to joinedTables.lookup is indexed at this join's position in
                // tableList.
                Object[] os = joinedTables.lookup.getItems();

                for(int i=0; i<os.length; i++) {
                    tableIndex.put(os[i], tableList.size());
                }
            }

            QueryCompiler.registerItemName(tableIndex, this, tableList.size());
            tableList.add(this);

            // The boolean argument is true for INNER (1003) and FULL (1004) joins.
            joinPlan = QueryCompiler.buildColumnMap(joinFilter, joinedTables,
                                            joinType==1003 || joinType==1004, 1);
            hasFilter |= joinPlan.matched;
        }
        // joinFilter is consumed here; a second collectMatches without a new pushFilters would
        // find it null.
        joinFilter = null;
        filterApplied = hasFilter;
        return hasFilter;
    }

    protected ColumnInfo findColumnWith(ColumnSource name) throws SQLException {
        int index = -1;
        ColumnInfo column = null;

        if(columns!=null) {
            if(columnIndex==null) {
                columnIndex = ColumnInfo.buildLookup(columns);
            }

            index = columnIndex.indexOfColumn(name);
        }

        // Falling back from the bindings: if the first part of a qualified name equals the alias
        // (ignoring case), the name is retried without that part. Otherwise the part is handed to
        // the operand registered under it, and a one-part pseudo column yields createResultInfo.
        // For example, with alias j, the name t1.a looks up t1 in joinedTables.lookup, and that
        // operand resolves a.
        if(index>=0)
        {
            column = getColumn(index);
        }
        else
        {
            if(name.size()>1)
            {
                String table = name.getItemString(0);
                ColumnSource rest = name.tail();

                if(table.equalsIgnoreCase(getAlias()))
                {
                    return findColumnWith(rest);
                }

                int tableNo = joinedTables.lookup.indexOfName(table);
                if(tableNo>=0)
                {
                    column = joinedTables.nodes[tableNo].findColumnWith(rest);
                }
            } else if(Column.isPseudoColumn(name)) {
                column = createResultInfo();
            }
        }

        // As a last resort, nested JoinTable operands are searched with the full name, and the
        // first hit wins.
        if(column==null) {
            for(int i=0; i<joinedTables.nodes.length; i++) {
                DatabaseMetaBase ds = joinedTables.nodes[i];
                if(ds instanceof JoinTable) {
                    column = ds.findColumnWith(name);
                    if(column!=null) {
                        break;
                    }
                }
            }
        }
        return column;
    }

    protected ColumnInfo fetchColumn(int columnPosition, Column column) {
        return columns[columnPosition];
    }

	/** Returns the number of columns in the table. */
    protected int getColumnCount() {
        return columns.length;
    }

    /**
     * column.getIndex() must be a position in columns as built by buildColumnMap; the binding's
     * source supplies the value.
     */
    public Object getValue(ColumnInfo column, int modcount, String error) throws SQLException {
        ColumnBinding binding = columns[column.getIndex()];
        return binding.source.evaluate(modcount, error);
    }

	/**
	 * Releases the joined tables and drops the cursors.
	 */
    protected void release(int modcount) throws SQLException {
        if(joinedTables!=null) {
            joinedTables.release(modcount);
            joinedTables = null;
        }
        cursors = null;
    }

    /**
     * Returns the row count of the first cursor.
     */
    public long getRowCount() {
        return cursors[0].getRowCount();
    }

    public long getRowCount(boolean record) throws SQLException {
        return cursors[0].getRowCount();
    }

    /**
     * The offset represents the position this instance points to.
     */
    public long getRowOffset() throws SQLException {
        return cursors[0].getRowOffset();
    }

    /**
     * Moves to the row at the position encoded by <code>pos</code>.
     */
    public boolean matches(Object pos) throws SQLException {
        return seekToOffset(RowCodec.toLong(pos));
    }

    public boolean accepts(Predicate key) throws SQLException {
        return seekToOffset(key.getPosition());
    }

    /**
     * Turns an absolute position into a step relative to cursors[0]'s offset: at offset 10,
     * position 15 gives advanceTo(5).
     */
    private boolean seekToOffset(long pos) throws SQLException {
        return advanceTo(pos - getRowOffset());
    }

    /** rewind, flush and advanceTo under the query compiler's names. */
    public void beforeFirst() throws SQLException {
        rewind();
    }

    public void afterLast() throws SQLException {
        flush();
    }

    public boolean move(long step) throws SQLException {
        return advanceTo(step);
    }

    /**
     * Rewinds all cursors.
     */
    public void rewind() throws SQLException {
        for(int i=0; i<cursors.length; i++) {
            cursors[i].rewind();
        }
    }

    /**
     * Flushes all cursors.
     */
    public void flush() throws SQLException {
        for(int i=0; i<cursors.length; i++) {
            cursors[i].flush();
        }
    }

    /**
     * Advances all cursors by <code>step</code>; when the last cursor
     * succeeds, the cursors are attached to the joined tables, else the
     * joined tables go before their first rows (an outer join's missing side reads nulls).
     */
    public boolean advanceTo(long step) throws SQLException {
        for(int i=0; i<cursors.length-1; i++) {
            cursors[i].advanceTo(step);
        }
        // Only the last cursor's result decides success; the other cursors are moved by the same
        // step whatever they return.
        if(cursors[cursors.length-1].advanceTo(step)) {
            for(int i=0; i<cursors.length; i++) {
                joinedTables.nodes[i].attachCursor(cursors[i]);
            }
            return true;
        } else {
            for(int i=0; i<cursors.length; i++) {
                joinedTables.nodes[i].beforeFirst();
            }
            return false;
        }
    }

    protected void appendJoinSql(ObjectArrayList rows,
            DdlStatement statement, String statementType, String targetObject) {
        String str;
        // A code other than the four known ones is written as INNER, because default shares the
        // INNER branch.
        switch(joinType) {
        default:
        case 1003:
            str="INNER";
            break;
        case 1001:
            str="LEFT";
            break;
        case 1002:
            str="RIGHT";
            break;
        case 1004:
            str="FULL";
            break;
        }
        if(natural) {
            str = "NATURAL "+str;
        }

        // Writes one row per operand, each carrying the same text built from the operands' string
        // forms, such as a NATURAL LEFT b.
        DdlStatement.writeObject(rows, statement, statementType, operands[0], targetObject, operands[0]+" "+str+" "+operands[1]);
        DdlStatement.writeObject(rows, statement, statementType, operands[1], targetObject, operands[0]+" "+str+" "+operands[1]);
    }
}
