/*
 * Plans a join of two operands. It opens both operands as child plans and concatenates their
 * columns. It builds join conditions from a USING list, from matching natural-join columns and
 * from conditions taken over from an enclosing query, and narrows the outer-join type from the
 * sides those conditions and child joins refer to. The methods depend on each other's state:
 * initChildren creates the context, resolveJoinType builds the conditions that joinRows consumes,
 * and the joinResult made by joinRows is what buildResults runs. Row movement then steps one
 * result chain per child and attaches each chain to its child plan.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.expression.ColumnConstant;
import com.dorlafen.expression.ColumnFunction;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnOperand;
import com.dorlafen.expression.Comparison;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.value.BufferValue;
import com.dorlafen.value.ObjectValue;

import java.sql.SQLException;

/**
 * The constructor never stores 1002 or 1005, but resolveJoinType may later turn 1004 into 1002;
 * describeJoin labels 1003 and any code other than 1001, 1002 and 1004 as INNER.
 */
class JoinTable extends QueryPlan {


    /**
     * The type of join (1001 LEFT, 1002 RIGHT, 1004 FULL, otherwise INNER).
     *
     */
    private int joinType;
    
    /**
     * The left and right operands of this join.
     *
     */
    private Object[] operands;
    
    /**
     * TRUE if this is a natural join, FALSE if not.
     *
     */
    private boolean natural;
    
    /**
     * The USING clause: either a collection of column names or a
     * condition source that is parsed into join conditions.
     *
     */
    private Object usingColumns;
    
    /**
     * When true, resolveJoinType ignores conditions from above, joinRows never flattens this join,
     * and, if an alias is set, the join itself becomes the table of its columns.
     */
    protected boolean correlated;
    /**
     * Created by initChildren; holds the two child plans and the query source whose keys and
     * tables are consulted. closeResults sets it to null, and flattening sets its children to
     * null.
     */
    protected CursorState context;
    /**
     * Built by resolveJoinType, then consumed and set to null by joinRows.
     */
    private ObjectArrayList joinConditions;
    /**
     * Built by joinRows only when the join is not flattened; buildResults asks it whether it
     * applies before building chains.
     */
    private ColumnList joinResult;

    /**
     * The result chains of the join's children, one per child.
     */
    private ResultChain[] results;
    /**
     * Left child's columns followed by right child's columns; a column's position is its index
     * here.
     */
    private JoinColumn[] columns;

    /**
     * Name index over columns, built on the first lookupColumn and reused afterwards.
     */
    private transient ObjectIntHashMap columnIndex = null;
    /**
     * Bitmaps used to resolve join result.
     */
    private static final byte SIDE_LEFT = 1;
    private static final byte SIDE_RIGHT = 2;
    /**
     * Equals SIDE_LEFT | SIDE_RIGHT, so OR-ing both sides into one byte yields this value.
     */
    private static final byte SIDE_BOTH = 3;
    /**
     * Result of the last joinRows; buildResults keeps existing chains when this is false.
     */
    private boolean hasMatched;

    /**
     * Normalizes the join code before storing it: "A RIGHT JOIN B" is stored as operands {B, A}
     * with code 1001, code 1005 is stored as 1003, and any other code is kept as given.
     */
    protected JoinTable(Object leftOperand, Object rightOperand, int joinType,
            boolean natural, Object usingColumns) 
    {
        super(null);

        switch (joinType) {

            case 1002:
                /*
                 * Run a RIGHT OUTER JOIN as a LEFT OUTER JOIN with the
                 * operands swapped.
                 */
                joinType = 1001;

                Object tmp = leftOperand;
                leftOperand = rightOperand;
                rightOperand = tmp;
                break;

            case 1005:
                joinType = 1003;
                break;
        }

        this.joinType = joinType;
        operands = new Object[] { leftOperand, rightOperand };
        this.natural = natural;
        this.usingColumns = usingColumns;

    }
 
    /**
     * Replaces any previous context with a fresh one over source, then opens operands[0] and
     * operands[1] as children 0 and 1, passing mode, fetch level and options through.
     */
    @Override
    protected void initChildren(QueryContext source, int mode,
            int fetchLevel, OpenOptions options) throws SQLException
    {
	context=new CursorState(source);
        context.children= new QueryPlan[2];

        for (int i = 0; i < context.children.length; i++)
           ColumnUtil.openChild(63,context.children, i, operands[i], 
              context, mode,  fetchLevel, options);
    }

    /**
     * Example: a left child with 3 columns and a right child with 2 give 5 JoinColumns, with the
     * right child's first column at index 3. Each JoinColumn wraps its child column.
     */
    @Override
    protected void buildColumns() throws SQLException {

        int columnCount = 0;
        for (int i = 0; i < context.children.length; i++)
            columnCount += context.children[i].getColumnCount();
        columns = new JoinColumn[columnCount];
        for (int i = 0, index = 0; i < context.children.length; i++) {
            for (int j = 0; j < context.children[i].getColumnCount(); index++, j++) {
                columns[index] = new JoinColumn(this,
                                    correlated && (getAlias()!=null)? this:
                                    context.children[i].getColumn(j).getTable(),
			              index,
                                      context.children[i].getColumn(j));
               }
         }

     }
   
    /**
     * Perform the join.
     * <p>
     *
     * @exception SQLException
     * on failure
     */
    @Override
    protected void buildResults(int mode, QueryCancelState cancelState, OpenOptions options)
            throws SQLException {
        // Rebuilding is skipped when chains exist from an earlier build and the last joinRows
        // reported no change.
        if(results!=null && !hasMatched)
             return;
        // Child joins build their own chains first, so they are ready before this join's chains
        // are built over the child plans.
        for (int i = 0; i < context.children.length; i++) {
            if (context.children[i] instanceof JoinTable) {
                ((JoinTable) context.children[i]).buildResults(mode,cancelState,options);
            }
        }
        // When the join result does not apply for this context and options, each child slot gets
        // an ErrorFactory chain made from ObjectValue(0), so results still has one entry per
        // child.
        if(!joinResult.isApplicable(context,options)){
            results = new ErrorFactory[context.children.length];
            for (int i = 0; i < results.length; i++)
              results[i] = new ErrorFactory(new ObjectValue(0),false, 0);
        }else{
          results = ColumnUtil.buildResultChains(joinType,context.children, joinResult, cancelState, mode, options);
        }
    }
    /**
     * Adjusts the join type from the sides reported by child joins and by
     * the conditions taken over from above this join, and builds the join
     * conditions from the USING list, the natural-join columns and those
     * conditions.
     *
     * @param postJoin conditions from above this join, ignored when correlated
     *
     * @return the sides (1 = left, 2 = right) referenced by the taken conditions
     *
     * @exception SQLException if a USING column is not found
     */
    protected byte resolveJoinType(ObjectArrayList postJoin) throws SQLException {
        byte result = 0;
        // A correlated join takes no conditions from above and passes none down to its child
        // joins, so it returns side 0.
        if(correlated)
           postJoin = null;
        /*
         * Find out which side of the joins appear in predicates. If
         * there aren't any, join type need not change.
         */
        byte side = 0;
        // Each child join is resolved first, recursively. A nonzero side returned by child i marks
        // SIDE_LEFT for child 0 or SIDE_RIGHT for child 1, and only when there are exactly two
        // children.
        for (int i = 0; i < context.children.length; i++) {
            if (context.children[i] instanceof JoinTable) {
                result = ((JoinTable) context.children[i]).resolveJoinType(postJoin);
                if (result == 0 || context.children.length != 2)
                  continue;
                if (i == 0){
                       side |= SIDE_LEFT;
                }else
                       side |= SIDE_RIGHT;
            }
        }

        // Only left referenced turns 1002 into 1003 and 1004 into 1001. Only right turns 1001 into
        // 1003 and 1004 into 1002. Both sides give 1003, and side 0 leaves the code unchanged.
        // Example: a full join 1004 whose right child reported a side becomes 1002.
        switch (side) {

            case SIDE_LEFT:
                switch (joinType) {
                    case 1002:
                    case 1004:
                        if (joinType == 1002)
                            joinType = 1003;
                        else
                            joinType = 1001;
                        break;
                }
                break;
            case SIDE_RIGHT:
                switch (joinType) {
                    case 1001:
                    case 1004:
                        if (joinType == 1001)
                            joinType = 1003;
                        else
                            joinType = 1002;
                        break;
                }
                break;
            case SIDE_BOTH:
                joinType = 1003;
                break;
        }
        // Columns are built after the child joins were resolved, because getColumnCount on a child
        // join reads the columns array that its own resolveJoinType just built.
        buildColumns();

        // Finally, if USING is present, build the join condition here.
        if (usingColumns instanceof AbstractValueList) {

            // Each USING name must resolve in every child, or error 213249 is thrown. The
            // condition compares child 0's column with child 1's under code 1036, so USING(a, b)
            // yields two conditions.
            joinConditions = new ObjectArrayList(5);
            AbstractValueList using = (AbstractValueList) usingColumns;
            ColumnMetadata[] pair = new ColumnMetadata[context.children.length];
            for (int i = 0; i < using.size(); i++) {
                String col = (String) using.get(i);
                for (int j = 0; j < pair.length; j++) {
                    pair[j] = context.children[j].findColumn(col);
                    if (pair[j] == null)
                        throw SQLState.SQLException("Failed to find column "
                                + col + " in table "
                                + context.children[j],
                                            213249);
                }
                joinConditions.add(new Comparison(1036, pair[0], pair[1]));
             }

        } else {
            // Any other USING value is parsed with code 1042; a null result is replaced by an
            // empty list so later adds have a target.
            joinConditions = ColumnMetrics.parseColumns(usingColumns,
                                              1042);
            if(joinConditions==null)
               joinConditions = new ObjectArrayList(5);
        }

        // For each column k of the earlier child, only the first column of the later child with
        // the same column id and SQL text is paired; the break stops the inner scan there, so each
        // earlier column adds at most one condition per later child.
        if (natural) {
           /*
            * Add an equality condition for every pair of columns from
            * both tables that have matching names, i.e.:
            *
            * left.X = right.X AND left.Y = right.Y AND ...
            */
            for (int i = 0; i < context.children.length - 1; i++) {
                 for (int j = i + 1; j < context.children.length; j++) {
                      for (int k = 0; k < context.children[i].getColumnCount(); k++) {
                           for (int m = 0; m < context.children[j].getColumnCount(); m++) {
                                if(context.children[i].getColumn(k).getColumnId()==
                                   context.children[j].getColumn(m).getColumnId()&&
                                   context.children[i].getColumn(k)
                                        .toSqlText()
                                        .equals(context.children[j].getColumn(m)
                                        .toSqlText())){
                                     joinConditions.add(
                                         new Comparison(1036,
                                            context.children[i].getColumn(k),
                                            context.children[j].getColumn(m)
                                      ));
                                     break;
                               }
                           }
                       }
                  }
                }
        }
            
        /*
         * Take over the conditions from above this join that refer only to
         * its children and compare a column with a value of another kind;
         * IS NULL style functions are left in place. The sides they refer
         * to narrow the join type as above.
         */  
        byte outerSide = 0;
        if (postJoin != null) {
            // squeeze is a one-slot holder passed to matchesCondition together with the condition.
            // The checks below read what it holds afterwards, but the condition added is still the
            // original postJoin entry.
            Object[] squeeze= new Object[1];   
            IntList r = new IntList(context.children.length);
            // Conditions are visited from last to first; r is cleared each time and receives the
            // child indexes, 0 or 1, that the condition refers to.
            for (int i = postJoin.size() - 1; i >= 0; i--) {
		r.clear();
                squeeze[0] = postJoin.get(i);
                boolean matches = ColumnUtil.matchesCondition(r,null,0,squeeze[0],squeeze,context,
                                                true,1);
                if (matches) {
                   // Functions with code 1077 or 1041 are left in place, and so is anything that
                   // is neither a function nor a Comparison.
                   if(squeeze[0] instanceof ColumnFunction){
                       ColumnFunction func=(ColumnFunction)squeeze[0];
                       if(func.functionCode==1077||
                          func.functionCode==1041)
                          matches=false;
                   }else{
                      if(!(squeeze[0] instanceof Comparison)){
                         matches=false;
                      }else{
                             Comparison pred=(Comparison)squeeze[0];
                             // A comparison is taken only when both operands exist, exactly one of
                             // them is a ColumnOperand, exactly one side is numeric and not a
                             // constant, and at least one side is a ColumnOperand with
                             // ColumnMetadata metadata.
                             if(pred.leftOperand==null|| pred.rightOperand==null)
                                matches=false;
                           else if ((pred.leftOperand instanceof ColumnOperand) !=
                                    (pred.rightOperand instanceof ColumnOperand) &&
                                    (ColumnMetrics.isNumericOperand(pred.leftOperand)
                                   && !(pred.leftOperand instanceof ColumnConstant)) !=
                                    (ColumnMetrics.isNumericOperand(pred.rightOperand)
                                   && !(pred.rightOperand instanceof ColumnConstant)) ) {
                              if(!(pred.leftOperand instanceof ColumnOperand) 
                                                || 
                                 !(((ColumnOperand)pred.leftOperand).getMetadata() instanceof ColumnMetadata))
                               if(!(pred.rightOperand instanceof ColumnOperand)  || 
                                  !(((ColumnOperand)pred.rightOperand).getMetadata() instanceof ColumnMetadata))
                                    matches=false;
                          } else
                              matches = false;
                     }
                  }
                }
                // outerSide accumulates over all taken conditions, so narrowing uses the union of
                // sides seen so far. Example: one condition on child 0, then one on child 1, gives
                // SIDE_BOTH and code 1003.
                if (matches) {
                    joinConditions.add(postJoin.itemAt(i));
                    if (r.contains(0))
                        outerSide |= SIDE_LEFT;
                    if (r.contains(1))
                        outerSide |= SIDE_RIGHT;
                    switch (outerSide) {

                        case SIDE_LEFT:
                            switch (joinType) {

                                case 1002:
                                case 1004:
                                    if (joinType == 1002)
                                        joinType = 1003;
                                    else
                                        joinType = 1001;
                                    break;
                            }
                            break;
                        case SIDE_RIGHT:
                            switch (joinType) {
                                case 1001:
                                case 1004:
                                    if (joinType == 1001)
                                        joinType = 1003;
                                    else
                                        joinType = 1002;
                                    break;
                            }
                            break;
                        case SIDE_BOTH:
                          joinType = 1003;
                          break;
                    }
                }
            }
        }
        return outerSide;
    }
     /**
     * Either hands the children and join conditions to the caller (inner
     * joins that are not correlated) or registers this join itself and
     * builds its join result.
     * 
     * @param outer  list that receives the tables
     * @param keyMap mapping table's keys to index
     * @param other suggested join table from caller side
     * @param sources list that receives the handed-over join conditions
     * @return  whether the join result changed
     */
    protected boolean joinRows(ObjectArrayList outer,  ObjectIntHashMap keyMap, JoinTable other,
                ObjectArrayList sources) throws SQLException {
         
        // checkConditions runs on the conditions before either branch; its result is ORed with the
        // join result's change flag below.
        boolean result = 
                 ColumnUtil.checkConditions(context,this,joinConditions);
        // Flattening happens only for an uncorrelated join with code 1003, and, when other is
        // given, only if other also has code 1003.
        boolean flattened=!correlated && ((other==null && joinType==1003) ||
                                           (other!=null && other.joinType==joinType && joinType==1003));
        if (flattened) {
            // Each child takes the next position in outer and its keys are mapped to that
            // position, so the caller then treats the children as separate tables.
            for (int k = 0; k < context.children.length; k++) {
                ColumnUtil.assignKeys(keyMap,context.children[k],outer.size());
                outer.add(context.children[k]);
            }
            if(joinConditions.size()>0)
               sources.addAll(joinConditions);
            if(other!=null){     
                other.buildColumns();
            }
            // After flattening, this join owns no children, and its conditions now live in
            // sources.
            context.children = null;
        } else {
           // An uncorrelated join, or a correlated one without an alias, maps every key of the
           // query source to this join's position before its own keys are assigned.
           String label = correlated?getAlias():null;
           if(label==null) {
               Object[] keys = context.source.getKeys();
               for (int i = 0; i < keys.length; i++)
                    keyMap.put(keys[i], outer.size());
            }
            ColumnUtil.assignKeys(keyMap,this, outer.size());
            outer.add(this);
            /* Build join result according to join type and conditions
             */
            joinResult = ColumnUtil.buildJoinResult(joinConditions,context,
                             (joinType == 1003 || joinType == 1004),
                               1);
            result |= joinResult.changed;
         }
        // Conditions are dropped once consumed; they exist again only after a new resolveJoinType.
        joinConditions = null;
        hasMatched=result;
        return result;
    }
     
    /*
     * QueryPlan
     */

    @Override
    protected ColumnMetadata lookupColumn(ColumnSource column) throws SQLException {
        // Resolution order is: the name index over this join's columns; then, for a qualified
        // name, this join's alias (strip it and retry) or the named table in the query source
        // (look up the rest of the name in that child); then the row id column for an unqualified
        // "_rowid_"; finally any child join. Example: "t.x", where t is not the alias and
        // indexOfTable gives 1, looks up "x" in child 1.
        int at = -1;
        ColumnMetadata found = null;
        if (columns != null) {
            if (columnIndex == null)
                columnIndex = ColumnMetadata.buildNameIndex(columns);
            at = columnIndex.get(column);
        }
        if (at < 0) {
            if (column.size() > 1) {
                String tableName = column.getPart(0);
                ColumnSource newKey = column.tail();
                if (tableName.equalsIgnoreCase(getAlias()))
                     return lookupColumn(newKey);
                at = context.source.indexOfTable(tableName);
                if (at >= 0)
                    found = context.children[at].lookupColumn(newKey);
            } else if(column.matchesName("_rowid_")){
                found= getRowIdColumn();
            }
        } else 
           found = getColumn(at);   
        if (found == null) {
            // Only child joins are searched here, and the first non-null result wins.
            for (int i = 0; i < context.children.length; i++) {
                 QueryPlan table= context.children[i];
                 if(table instanceof JoinTable){
                   found=table.lookupColumn(column);
                   if(found!=null)
                       return found;
                 }
            }
        }
        return found;
    }

    @Override
    protected ColumnMetadata getColumn(int index) {
        return columns[index];
    }

    /**
     * Return the number of columns in this result set.
     *
     *
     * @return The number of columns in the result set.
     */
    @Override
    protected int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getValue(ColumnMetadata column, int encoding,
            String attrs) throws SQLException {
        // The value is read from the child column wrapped by the JoinColumn at the column's
        // position, so the column must belong to this join's columns array.
        return columns[column.getPosition()].sourceColumn
                .getColumnValue(encoding,attrs);
    }
    
  /*
   * Cursor
   */

    @Override
    protected void closeResults(int reason) throws SQLException {
        // Resets the context with the given reason and drops it along with the chains; later calls
        // that read the context need a new initChildren.
        if (context != null) {
            context.reset(reason);
            context = null;
        }
        results=null;
    }

    @Override
    public int getCurrentRowId() {
        // The current row id and index are taken from the first chain, the one for child 0.
        return results[0].getCurrentRowId();
    }

    @Override
    public int getRowNumber(boolean distinct) throws SQLException {
        // Returns the same row id as getCurrentRowId; distinct is not consulted.
        return results[0].getCurrentRowId();
    }

    @Override
    public int getCurrentIndex() throws SQLException {
        return results[0].getCurrentIndex();
    }

    @Override
    public byte[] getBytes() throws SQLException{
        // The position is stored as the current index in bytes; seekBytes decodes it and moves
        // relative to the current index.
        return ByteCodec.intToBytes(getCurrentIndex());
    }

    @Override
    public boolean seekBytes(byte[] data) throws SQLException{
        return seekRelative(ByteCodec.toInt(data));
    }

    @Override
    public boolean seekTo(BufferValue to) throws SQLException {
        return seekRelative(to.value());
    }

    private boolean seekRelative(int to) throws SQLException {
         // Moves by the difference: current index 5 and target 8 call next(3), and a target behind
         // the current index gives a negative action.
         return next(to-getCurrentIndex());
    }

    @Override
    public void beforeFirst() throws SQLException {
        for (int i = 0; i < results.length; i++) 
            results[i].beforeFirst();
    }
    
    @Override
    public void afterLast() throws SQLException {
        for (int i = 0; i < results.length; i++) 
             results[i].afterLast();
    }

    @Override
    public boolean next(int action) throws SQLException {
        // Every chain but the last is advanced with the same action and its result ignored. Only
        // the last chain's result decides whether a row exists, and only then are all chains
        // attached to their child plans.
        for (int i = 0; i < results.length - 1; i++)
             results[i].next(action);
        if(results[results.length-1].next(action)){
            for (int i = 0; i < results.length; i++)
                context.children[i].attach(results[i]);
            return true;
        }
        return false;
    }

    protected void describeJoin(ObjectArrayList list,BaseRequest stmt,
           String level,String suffix) {
        String typeLabel;
        // Because the constructor swapped right joins, "A RIGHT JOIN B" is described with the text
        // "B LEFT A"; both operands are described with that same combined text.
        switch (joinType) {
          case 1001:
            typeLabel = "LEFT";
            break;
          case 1004:
             typeLabel = "FULL";
             break;
           case 1002:
             typeLabel = "RIGHT";
             break;
           default:
             typeLabel = "INNER";
           break;
        }
        if (natural)
            typeLabel = "NATURAL " + typeLabel;
        JoinText.describe(list, stmt,level, operands[0],suffix,
                            operands[0] + " " + typeLabel + " " + operands[1]);
        JoinText.describe(list, stmt,level, operands[1],suffix,
                        operands[0] + " "+ typeLabel + " " + operands[1]);
      
     }
}
