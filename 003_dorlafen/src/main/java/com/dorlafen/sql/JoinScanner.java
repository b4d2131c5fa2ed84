package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.aggregate.ExpressionEvaluator;
import com.dorlafen.aggregate.RowAggregator;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.index.Filterable;
import com.dorlafen.index.Predicate;
import com.dorlafen.index.Resettable;
import java.sql.SQLException;

public final class JoinScanner {

    /**
     * Unit step for join levels and scan direction, and the starting value of the row-count
     * product.
     */
    private static final int BASE_VALUE = 1;

    /**
     * Adds a row only when every position is flagged, evaluates without an SQLException and was
     * non-null in values; a single unflagged position keeps count below values.length. For three
     * flagged values with one null, count is 2 and nothing is stored.
     */
    private static void storeMaskedValues(AbstractValueList buffer, Object[] values,
                                           boolean[] flags, int mode, String charset) {
        Object[] combined = new Object[values.length];
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (flags[i]) {
                try {
                    combined[i] = ExpressionEvaluator.evaluate(values[i], mode, charset);
                    if (values[i] != null) count++;
                } catch (SQLException e) {
                    // a value that cannot be evaluated is not counted
                }
            }
        }
        if (count == values.length) buffer.add(combined);
    }

    // ---- Cursor and scan management ----

    protected static final void positionBeforeFirst(DatabaseMetaBase cursor, Filterable filterable) throws SQLException {
        if (filterable == null) {
            cursor.beforeFirst();
        }
        else {
            if ((cursor instanceof CursorTable) || (cursor instanceof JoinTable)) {
                cursor.beforeFirst();
            }
            filterable.beforeFirst();
        }
    }

    protected static final void positionAfterLast(DatabaseMetaBase cursor, Filterable filterable) throws SQLException {
        if (filterable == null) {
            cursor.afterLast();
        }
        else {
            if ((cursor instanceof CursorTable) || (cursor instanceof JoinTable)) {
                cursor.afterLast();
            }
            filterable.afterLast();
        }
    }

    protected static final void moveToStart(Resettable resettable) throws SQLException {
        resettable.beforeFirst();
    }

    protected static final void moveToEnd(Resettable resettable) throws SQLException {
        resettable.afterLast();
    }

    // ---- Join execution: advance cursor and walk levels ----

    protected static boolean advanceIfAccepted(DatabaseMetaBase cursor, Predicate predicate, int direction) throws SQLException {
        if (predicate == null) {
            return cursor.move(direction);
        }
        else {
            return ((predicate.move(direction) && cursor.accepts(predicate)));
        }
    }

    /**
     * Depth-first nested-loop join: a level advances only after every deeper level is exhausted.
     * The sign of maxRows picks the direction, so -5 moves backward over five accepted rows.
     * state.rowCount holds the level reached, so a later call resumes at the same depth.
     */
    protected static final void runJoinLevels(int maxRows, DatabaseMetaBase[] cursors,
                                               Object[] values, CancelableOperation op, ResultSetCache state,
                                               int isolationLevel, Session session) throws SQLException {
        int level = state.rowCount;
        int direction = BASE_VALUE;
        if (maxRows < 0) {
            direction = -direction;
            maxRows = -maxRows;
        }
        while (maxRows > 0) {
            DatabaseMetaBase cursor = cursors[level];
            Predicate filterable = state.cellBuffers[level][level];
            if (advanceIfAccepted(cursor, filterable, direction)) {
                if (isValidSingleStep(level, cursors, state.descriptor,
                        state.cellBuffers[level][level], session.includeAllRows, session)) {

                    // If we have reached the last level, count the row.
                    // Otherwise set up to look at the next level.

                    if (state.rowOffsets[level] != null) {
                        for (int i = 0; i < state.rowOffsets[level].length; i++) {
                            int offset = state.rowOffsets[level][i];
                            // columns marked as set columns are not fetched here
                            if (state.setColumns == null ||
                                    !state.setColumns[offset]) {

                                state.row[offset] = ExpressionEvaluator.evaluate
                                        (
                                                values[offset], session.mode, session.charset);
                            }
                        }
                    }

                    // Only a row completed at the last level and passing the conditions counts
                    // toward maxRows.
                    if (level == cursors.length - 1) {
                        if (allMatch(state.conditions, session)) {
                            maxRows--; // row was accepted bump the count
                        }
                    }
                    else {
                        level = level + BASE_VALUE; //move to next cursor

                        JoinScanner.fillCostColumn(state.cellBuffers, level,
                                state.descriptor, cursors, op, 1003, isolationLevel, session);
                        // The new level starts at the end matching the direction, so a backward
                        // walk reads it last to first.
                        if (direction > 0) positionBeforeFirst(cursors[level], state.cellBuffers[level][level]);
                        else positionAfterLast(cursors[level], state.cellBuffers[level][level]);
                    }
                }
            }
            else { // Finished scanning at level
                // Exhausting level 0 ends the walk even if fewer rows than requested were passed.
                if (level == 0) break; // All done since we're back to the outer loop
                else level = level - BASE_VALUE; //Finished with this cursor, go back to previous
            }
            // Checked on every step, so a long scan can be cancelled even when no row is accepted.
            op.throwIfInterrupted();
        }

        state.rowCount = level;
    }

    /**
     * Any PlanNode that is not a ResultSetBase must be a ResultSetCache, or the cast fails. Only
     * the first cell buffer receives the position.
     */
    protected static final void setCursorPosition(PlanNode resultSet, int cursorPosition) throws SQLException {

        // Cached results take the position in their cache,
        // otherwise it goes to the first cell buffer.

        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;

            if (cr.cache instanceof BinaryWriter)
                cr.cache.setCursorPosition(cursorPosition);
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;


            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].setCursorPosition(cursorPosition);
        }
    }

    /**
     * The cache path stores the value as encoded by RowCodec; the cell buffer path passes it
     * unchanged.
     */
    protected static final void setBoundValue(PlanNode resultSet, int valueNumber, Object value) throws SQLException {
        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;
            if (cr.cache instanceof BinaryWriter) {
                cr.cache.setBoundValue(valueNumber, RowCodec.encode(value));
            }
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;

            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].setBoundValue(valueNumber, value);
        }
    }

    /**
     * Unlike setBoundValue, this does not check that the cache is a BinaryWriter.
     */
    protected static final void setBoundValueAt(PlanNode resultSet, Object value, int valueNumber) throws SQLException {
        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;

            cr.cache.setBoundValueAt(RowCodec.encode(value), valueNumber);
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;

            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].bindValue(value);
        }
    }

    // ---- Result set size estimation ----

    protected static final void skipRows(int maxRows, DatabaseMetaBase[] cursors,
                                          int[] dependencies, BinaryWriter part, Object[] values,
                                          Session session) throws SQLException {

        // A negative maxRows walks backward, and only rows passing values as conditions use up the
        // count.
        int direction = BASE_VALUE;
        if (maxRows < 0) {
            direction = -direction;
            maxRows = -maxRows;
        }

        while (maxRows > 0 && part.move(direction)) {
            if (allMatch(values, session)) maxRows--;
        }
    }

    protected static final int countRows(boolean useStatistics, DatabaseMetaBase[] cursors,
                                          Object[] values, CancelableOperation op, PlanNode resultSet,
                                          Session session)
            throws SQLException {

        // Products of row counts can overflow int. A negative result has its sign bit cleared and
        // 0x10000000 set, so it becomes at least 268,435,456; for example, -1 becomes 0x7fffffff.
        int estimate;

        // Column handles give one row. Without statistics or filters, the estimate is the product
        // of per-cursor counts, e.g. 10, 20 and 3 rows give 600. With no cursors, it is the length
        // of the longest array column, at least 1. Otherwise the join is actually walked, up to
        // resultSet.maxRows.
        if (resultSet instanceof ResultSetCache) {
            ResultSetCache cr = (ResultSetCache) resultSet;

            //With column handles present, assume a single row result.
            if (cr.columnHandles != null) {
                estimate = BASE_VALUE;
            } else if (!useStatistics || cr.descriptor.filters == null)
            {
                // calculate the cartesian product
                estimate = BASE_VALUE;
                for (int i = 0; i < cursors.length; i++) {
                    // Only the first cursor uses its cell buffer's row count, and only when that
                    // buffer exists.
                    if ((i > 0) || cr.cellBuffers[i][i] == null)
                        estimate *= cursors[i].estimateRowCount(useStatistics);
                    else
                        estimate *= cr.cellBuffers[i][i].getRowCount();
                }

            } else {

                if ( cursors.length == 0 )
                {
                    estimate = BASE_VALUE;
                    int level = 0;
                    if (cr.rowOffsets[level] != null)
                    {
                        for (int i = 0; i < cr.rowOffsets[level].length; i++) {
                            int offset = cr.rowOffsets[level][i];
                            if (cr.setColumns == null || !cr.setColumns[offset])
                            {
                                cr.row[offset] = ExpressionEvaluator.evaluate
                                        ( values[offset], session.mode, session.charset);
                                if ((cr.row[offset] instanceof Object[]) &&
                                        (estimate < ((Object[]) cr.row[offset]).length)) {
                                    estimate = ((Object[]) cr.row[offset]).length;
                                }
                            }
                        }
                    }
                }
                else
                {
                    estimate = 0;
                    int level = 0;

                    // Counting stops at maxRows, so the estimate is capped there; a limit of 0 or
                    // less gives 0.
                    int limit = resultSet.maxRows;
                    for (int i = 0; i < cursors.length; i++) {
                        positionBeforeFirst(cursors[i], cr.cellBuffers[i][i]);
                    }

                    //Scan through the cursors
                    while (estimate < limit) {
                        DatabaseMetaBase sc = cursors[level];
                        Predicate filterable = cr.cellBuffers[level][level];
                        if (advanceIfAccepted(sc, filterable, BASE_VALUE)) {

                            if (isValidSingleStep(level, cursors,
                                    cr.descriptor, cr.cellBuffers[level][level], session.includeAllRows, session)) {

                                if (level == cursors.length - 1) {
                                        estimate++;
                                }
                                else {
                                    level = level + BASE_VALUE;

                                    JoinScanner.fillCostColumn(cr.cellBuffers, level,
                                            cr.descriptor, cursors, op, 1003, limit, session);

                                    positionBeforeFirst(cursors[level], cr.cellBuffers[level][level]);
                                }
                            }
                        }
                        else { // Finished scanning at level
                            if (level == 0) break; // All done since we're back to the outer loop
                            else level = level - BASE_VALUE; //Finished with this cursor, go back to previous
                        }
                        op.throwIfInterrupted();
                    }

                    //Reset all the cursors to get out of a half state.
                    for (int i = 0; i < cursors.length; i++) {
                        // Every cursor is reset afterwards so that later scans do not start midway
                        // through the counting walk.
                        positionBeforeFirst(cursors[i], cr.cellBuffers[i][i]);
                    }
                }

            }

            // estimate may have become negative, use upper bound in that case
            if (estimate < 0) estimate = (estimate & 0x7fffffff) | 0x10000000;
        }
        else {
            ResultSetBase cr = (ResultSetBase) resultSet;
            estimate = (int) cr.cache.getRowCount();
        }

        return estimate;
    }

    protected static void fetchHierarchyRows(
                                             DatabaseMetaBase[] cursors,
                                             Object[] values,
                                             AbstractValueList buffer,
                                             CancelableOperation op,
                                             ResultSetCache state,
                                             int batchSize,
                                             boolean anySets,
                                             Session session) throws SQLException {
        int level = state.rowCount;
        // With column handles, a row is stored only while the buffer is empty, so the buffer never
        // passes one row. A batch size of 2 therefore keeps the scan going until every level is
        // exhausted, whereas a batch of 1 would stop after the first row.
        if (batchSize <= BASE_VALUE && state.columnHandles != null) batchSize = 2;
        // With no cursors there is a single row. Its level-0 columns are evaluated once, and the
        // longest array among them sets how many rows that row expands into.
        if (cursors.length == 0) {
            int qtyToCopy = 0;
            if (state.rowOffsets[level] != null) {
                for (int i = 0; i < state.rowOffsets[level].length; i++) {
                    int offset = state.rowOffsets[level][i];
                    if (state.setColumns == null || !state.setColumns[offset]) {
                        state.row[offset] = ExpressionEvaluator.evaluate
                                (values[offset], session.mode, session.charset);

                        if ((state.row[offset] instanceof Object[]) &&
                                (qtyToCopy < ((Object[]) state.row[offset]).length)) {
                            qtyToCopy = ((Object[]) state.row[offset]).length;
                        }
                    }
                }
            }

            if (state.columnHandles != null) {

                for (int i = 0; i < state.columnHandles.length; i++) {
                    state.columnHandles[i].invoke(session.mode,
                            session.charset);
                }

                if (buffer.size() == 0) {
                    // only store results if buffer empty
                    buffer.add(ArrayUtils.copyOf(state.row));
                }
            }
            else if (allMatch(state.conditions, session)) {
                // An extra trailing slot in the row receives the cursor location and its
                // forward-only flag as a RowValue.
                if (state.row.length > values.length) {
                    // also store in the last position the current cursor
                    // position and flag

                    state.row[values.length] = new RowValue
                            (
                                    cursors[level].getCurrentValue(),
                                    cursors[level].isForwardOnly()
                            );
                }
                buffer.add(ArrayUtils.copyOf(state.row));
            }
            // Set columns are filled last. With nothing stored, a row built only from set values
            // may still be added; otherwise the last row gets its set columns, or is dropped if
            // the conditions fail.
            if ((state.columnHandles != null) &&
                    (state.setColumns != null)) {
                if (buffer.size() == 0) {
                    if (anySets) {
                        storeMaskedValues(buffer, values, state.setColumns, session.mode,
                                session.charset);
                    }
                }
                else {
                    // fill in the set columns of the last stored row
                    storeNewRow(buffer, values, state, session);
                }

                for (int i = 0; i < state.columnHandles.length; i++) {
                    state.columnHandles[i].reset();
                }
            }

            // Row i takes the i-th element of each array column, and shorter arrays give null.
            // Arrays of lengths 3 and 2 yield three rows, the third holding null for the second
            // column. Set columns keep their whole value.
            if (qtyToCopy > 0) {
                // expand array values of the last row into one row per element
                Object[] lastRow = (Object[]) buffer.remove(buffer.size() - 1);
                for (int i = 0; i < qtyToCopy; i++) {
                    Object[] expanded = ArrayUtils.copyOf(lastRow);
                    for (int j = 0; j < state.rowOffsets[level].length; j++) {
                        int loffset = state.rowOffsets[level][j];
                        if ((lastRow[loffset] instanceof Object[]) &&
                                (state.setColumns == null || !state.setColumns[loffset])) {
                            Object[] table = (Object[]) lastRow[loffset];
                            if (table.length > i) expanded[loffset] = table[i];
                            else expanded[loffset] = null;
                        }
                    }
                    buffer.add(expanded);
                }
            }
            return;
        }

        //Scan through the cursors

        while (buffer.size() < batchSize) {
            DatabaseMetaBase sc = cursors[level];
            Predicate filterable = state.cellBuffers[level][level];

            //Check if there is another position on current data source
            //Else step down.
            if (advanceIfAccepted(sc, filterable, BASE_VALUE)) {

                if (isValidSingleStep(level, cursors,
                        state.descriptor, state.cellBuffers[level][level], session.includeAllRows, session)) {

                    if (state.rowOffsets[level] != null) {

                        for (int i = 0; i < state.rowOffsets[level].length; i++) {
                            int offset = state.rowOffsets[level][i];
                            // columns marked as set columns are not fetched here
                            if (state.setColumns == null ||
                                    !state.setColumns[offset]) {

                                state.row[offset] = ExpressionEvaluator.evaluate
                                        (
                                                values[offset], session.mode, session.charset);
                            }
                        }
                    }

                    if (level == cursors.length - 1) {

                        if ( state.columnHandles != null )
                        {
                            for (int i = 0; i < state.columnHandles.length; i++) {
                                state.columnHandles[i].invoke(session.mode, session.charset);
                            }
                            if (buffer.size() == 0) {
                                // only store results if buffer empty
                                buffer.add(ArrayUtils.copyOf(state.row));
                            }
                        }
                        else
                        {
                            if (allMatch(state.conditions, session)) {

                                if (state.row.length > values.length) {
                                    // also store in the last position the current cursor
                                    // position and flag

                                    state.row[values.length] = new RowValue
                                            (
                                                    cursors[level].getCurrentValue(),
                                                    cursors[level].isForwardOnly()
                                            );
                                }

                                buffer.add(ArrayUtils.copyOf(state.row));
                            }
                        }
                    }
                    else {
                        level = level + BASE_VALUE; // scan next level

                        JoinScanner.fillCostColumn(state.cellBuffers, level,
                                state.descriptor, cursors, op, 1003, batchSize, session);

                        positionBeforeFirst(cursors[level], state.cellBuffers[level][level]);
                    }
                }
            }
            else { // Finished scanning at level
                if (level == 0) {
                            break; // All done.
                }
                else {
                    level = level - BASE_VALUE; //Finished with this cursor, go back to previous
                }
            }
            op.throwIfInterrupted();
        }

        if ((state.columnHandles != null) &&
                (state.setColumns != null)) {
            if (buffer.size() == 0) {
                if (anySets) {
                    storeMaskedValues(buffer, values, state.setColumns, session.mode,
                            session.charset);
                }
            }
            else {
                // fill in the set columns of the last stored row
                storeNewRow(buffer, values, state, session);
            }
        }

        state.rowCount = level;
    }

    /**
     * Depth-first CONNECT BY walk. Each accepted row is stored with its location in the extra last
     * slot, then its children are searched with oldValue as the new index. A branch ends when no
     * candidate remains or the buffer reaches fetchSize.
     */
    private static void walkConnectBy(PlanNode node, ChangeEntry columnReference, ObjectMap visited, int accessToken, Object index, DatabaseMetaBase cursor, Object[] values, AbstractValueList buffer, CancelableOperation op, int fetchSize, Session session) throws SQLException {
        // The ref value holds the current depth. It is set here and reset after each recursive
        // call, because the call sets it to accessToken + 1.
        if ( columnReference.ref != null ) columnReference.ref.setValue(ValueConverter.fromInt(accessToken));

        Object[] vals = new Object[values.length + 1];

        // Without a key column every row of the cursor is tested against newValue; otherwise only
        // the rows the predicate fetches for index are read.
        if (columnReference.column == null) { // scan - brute force

            cursor.beforeFirst();

            while (buffer.size() < fetchSize && cursor.move( 1L )) {

                // Forward-only rows are skipped unless the session includes all rows.
                if (!(!session.includeAllRows && cursor.isForwardOnly()))
                {
                    //Is it a possible candidate
                    if (allMatch(node.conditions, session)) {

                        Object c = ExpressionEvaluator.applyOperator(1036,
                                ExpressionEvaluator.evaluate( columnReference.newValue, session.mode, session.charset ), index, session.mode, session.charset);

                        // Only an exact Boolean.TRUE keeps the candidate; a null or false result
                        // rejects it.
                        if (c == Boolean.TRUE) {
                            for (int i = 0; i < values.length; i++) {
                                vals[i] = ExpressionEvaluator.evaluate(values[i], session.mode, session.charset);
                            }

                            Object currentRowLocation = cursor.getCurrentValue();
                            // A location already visited means a cycle in the data. It is an error
                            // unless the reference is dirty, in which case the row is skipped and
                            // not descended into again.
                            if (visited.containsKey(currentRowLocation)) {
                                if (!columnReference.dirty) {
                                    //Loop in data so stop
                                    throw SQLState.SQLException(
                                            "CONNECT BY loop in user data",
                                            5174
                                    );
                                }
                            } else {
                                vals[values.length] = new RowValue(currentRowLocation, cursor.isForwardOnly());
                                buffer.add(vals);
                                // The buffer keeps the stored array, so a new one is needed before
                                // the next candidate is filled in.
                                vals = new Object[values.length + 1];
                                visited.addKey(currentRowLocation);

                                // The recursive call rescans this same cursor from beforeFirst, so
                                // the position is saved here and restored with matches before this
                                // loop moves on.
                                Object saveDataSource = cursor.getCurrentValue();

                                walkConnectBy(node, columnReference, visited, accessToken + 1,
                                        ExpressionEvaluator.evaluate(columnReference.oldValue, session.mode, session.charset), cursor, values, buffer, op, fetchSize, session);
                                cursor.matches(saveDataSource);
                                if ( columnReference.ref != null )
                                    columnReference.ref.setValue(ValueConverter.fromInt(accessToken));
                            }
                        }
                    }
                }

                op.throwIfInterrupted();
            }
        } else {
            columnReference.column.keyValue = index;
            Predicate sc = cursor.fetchColumnByKey(columnReference.column);
            positionBeforeFirst(cursor, sc);

            while (buffer.size() < fetchSize && sc.move( 1L ) && cursor.accepts(sc)) {

                if (!(!session.includeAllRows && cursor.isForwardOnly())) {
                    //Is it a possible candidate
                    if (allMatch(node.conditions, session)) {
                        for (int i = 0; i < values.length; i++) {
                            vals[i] = ExpressionEvaluator.evaluate(values[i], session.mode, session.charset);
                        }

                        Object currentRowLocation = cursor.getCurrentValue();

                        if (visited.containsKey(currentRowLocation)) {
                            if (!columnReference.dirty) {
                                //Loop in data so stop
                                throw SQLState.SQLException(
                                        "CONNECT BY loop in user data",
                                        5174
                                );
                            }
                        } else {
                            vals[values.length] = new RowValue(currentRowLocation, cursor.isForwardOnly());
                            buffer.add(vals);
                            vals = new Object[values.length + 1];

                            visited.addKey(currentRowLocation);

                            walkConnectBy(node, columnReference, visited, accessToken + 1,
                                    ExpressionEvaluator.evaluate(columnReference.oldValue, session.mode, session.charset), cursor, values, buffer, op, fetchSize, session);

                            if ( columnReference.ref != null ) columnReference.ref.setValue(ValueConverter.fromInt(accessToken));
                        }
                    }
                }
                op.throwIfInterrupted();
            }
        }
    }

    /**
     * Null terms accept everything. Evaluation stops at the first false term, so later terms are
     * not evaluated.
     */
    private static final boolean allMatch(Object[] terms, Session session)
            throws SQLException {
        if (terms != null) {
            for (int i = 0; i < terms.length; i++) {
                if (!ExpressionEvaluator.isTrue(terms[i], session.mode, session.charset)) {
                    //If a term fails reject this value
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Changes the last stored row in place, so the buffer must hold at least one row. When the
     * conditions fail, that row is removed instead.
     */
    private static final void storeNewRow(
            AbstractValueList            buffer,
            Object[]                    values,
            ResultSetCache                          state,
            Session session)
            throws SQLException
    {
        if (allMatch( state.conditions, session))
        {
            Object[]    vals = (Object[]) buffer.get( buffer.size() - 1 );
            for ( int i = 0; i < state.setColumns.length; i++ )
            {
                if ( state.setColumns[ i ] )
                {
                    vals[ i ] = ExpressionEvaluator.evaluate( values[ i ], session.mode, session.charset );
                }
            }
        }
        else {
            buffer.removeIndex( buffer.size() - 1 );
        }
    }


    // ---- Materialization and cache preparation ----

    // Fetches a batch of rows from the cache into the buffer.
    protected static void fetchRows(
            DatabaseMetaBase[] cursors,
            Object[] values,
            AbstractValueList buffer,
            CancelableOperation op,
            ResultSetBase state,
            int batchSize,
            boolean anySets,
            Session session) throws SQLException {
        //Scan through the cached rows
        while (buffer.size() < batchSize && state.cache.move( 1L )) {

            if ( state.updater != null )
            {
                // Rows are read again when an updater exists: readRow when keys are present,
                // refreshRow otherwise.
                if ( state.hasKeys ) { state.cache.readRow( null, 0, session.mode ); }
                else { state.cache.refreshRow( null, 0, session.mode ); }
            }

            //Step through the cached cursors
            for (int i = 0; i < state.rowLengths.length; i++) {
                // Each cached row location is pushed back into its cursor so the expressions below
                // read that row's columns.
                cursors[state.rowLengths[i]].matches(state.cache.getRowLocation(i));
            }

            //Step through the remainder
            for (int i = 0; i < values.length; i++) {
                state.row[i] = ExpressionEvaluator.evaluate(values[i], session.mode,
                        session.charset);
            }

            //If it passes add it to the result set
            if (allMatch(state.conditions, session)) {

                if (state.row.length > values.length) {
                    // also store in the last position the current cursor
                    // position and flag
                    state.row[values.length] = new RowValue
                            (
                                    cursors[state.rowLengths[0]].getCurrentValue(),
                                    cursors[state.rowLengths[0]].isForwardOnly()
                            );
                }

                // With an updater and no keys, once one row is held it is overwritten by each
                // later accepted row, so the buffer keeps only the latest. state.row is copied
                // because it is reused for every row.
                if ( (state.updater != null) && !state.hasKeys && (buffer.size() == 1) ) { buffer.set( 0, ArrayUtils.copyOf( state.row ) ); }
                else
                {
                    // the mask selects the columns to set null
                    if (( state.updater != null ) && ( state.updater.nullMaskExpression != null ))
                    {
                        // Per-row null mask. A non-Number result leaves it 0 and nothing is
                        // cleared. Each maskColumns entry is {column, bit}, so a mask of 5 (binary
                        // 101) nulls the columns tagged with bit 1 or bit 4. Columns taken from
                        // values are refilled on the next row, so the nulls only reach this copy.
                        int mask = 0;
                        Object   maskObj = state.updater.nullMaskExpression.evaluate( session.mode, session.charset );
                        if ( maskObj instanceof Number ) { mask = ((Number) maskObj).intValue(); }

                        if ( mask != 0 )
                        {
                            int[][] indexAndMaskArray = state.updater.maskColumns;

                            for ( int ix = 0; ix < indexAndMaskArray.length; ix++ )
                            {
                                if ( ( mask & indexAndMaskArray[ ix ][ 1 ] ) != 0 )
                                {
                                    state.row[ indexAndMaskArray[ ix ][ 0 ] ] = null;
                                }
                            }
                        }
                    }
                    buffer.add(ArrayUtils.copyOf(state.row));
                }
            }

            op.throwIfInterrupted();
        }

        if ( (buffer.size() == 0) && anySets && (state.setColumns != null) )
        {
            storeMaskedValues(buffer, values, state.setColumns, session.mode,
                    session.charset);
        }
    }

    protected static void rebuildPlan(ResultSetBase state, ColumnMap unionNames,
                                        DatabaseMetaBase[] cursors, BatchBuffer accessTokens, RowAggregator unionTypes, CancelableOperation op, int isolationLevel,
                                        Session session) throws SQLException {
        // Each rebuild gets a fresh square cell buffer table, and the old cache is closed before
        // it is replaced.
        Cursor[][] cellBuffers = new Cursor[cursors.length][cursors.length];
        if (state.cache != null) state.cache.close();
        state.cache = JoinScanner.executeCombinedBlocks(cursors, unionNames, cellBuffers,
                accessTokens, unionTypes, op, isolationLevel, session);
    }

    private static BinaryWriter buildResult(
             DatabaseMetaBase[] cursors,
             ColumnMap unionNames,
             Cursor[][] cellBuffers,
             BatchBuffer accessTokens,
             RowAggregator unionTypes,
             BinaryWriter part,
             CancelableOperation op,
             int isolationLevel,
             Session session)
            throws SQLException {
        // Row length is the sum of the cursor row lengths in sortOrder order; lengths of 16 and 24
        // give 40.
        int[] columnLengths = new int[accessTokens.sortOrder.length];
        int columnLength = 0;
        for (int i = 0; i < accessTokens.sortOrder.length; i++) {
            columnLengths[i] = cursors[accessTokens.sortOrder[i]].getRowLength();
            columnLength += columnLengths[i];
        }

        // UTF-8 is used when the session has no charset.
        String jdbcCharset = ( session.charset != null ) ? session.charset : "UTF-8";

        PlanBuilder dKind = new PlanBuilder(
                accessTokens.sortOrder,
                accessTokens.values,
                accessTokens.valid,
                accessTokens.positions,
                accessTokens.pendingRows,
                columnLength,
                unionTypes,
                null,
                false,
                session.mode, jdbcCharset );
        BinaryWriter cache = new BinaryWriter(
                1091,
                dKind.rowBuffer.length,
                dKind.baseOffset,
                dKind.columnTypes,
                dKind.columnScales,
                dKind.columnFlags,
                dKind.extraOffset,
                columnLengths,
                unionTypes,
                op,
                session,
                jdbcCharset
        );

        // Without a prior result, the join is walked in sortOrder. level indexes sortOrder, while
        // ix is the cursor index used for both cursors and cellBuffers.
        if (part == null) {

            int level = 0;
            DatabaseMetaBase cursor;

            JoinScanner.fillCostsFromRow(cellBuffers, level, unionNames, cursors, op, accessTokens.sortOrder, isolationLevel, session);

            int ix = accessTokens.sortOrder[level];

            cursor = cursors[ix];

            positionBeforeFirst(cursor, cellBuffers[ix][ix]);

            while (true) {
                if ( advanceIfAccepted( cursor, cellBuffers[ ix ][ ix ], BASE_VALUE ) ) // We are still scanning through a cursor - go on to next table
                {
                    if (isValidSingleStep(ix, cursors, unionNames,
                            cellBuffers[ix][ix], session.includeAllRows, session)) {
                        if (dKind.levelColumns[level] != null) {
                            for (int i = 0; i < dKind.levelColumns[level].length; i++)
                            {
                                int     offset = dKind.levelColumns[ level ][ i ];
                                int     sourceColNum = dKind.sourceColumns[ offset ];
                                Object  value = ExpressionEvaluator.evaluate
                                        ( dKind.expressions[ sourceColNum ], session.mode, session.charset );

                                cache.setColumn(
                                        dKind.columnTypes[ offset ],
                                        dKind.columnSizes[ offset ],
                                        dKind.sourceTypes[ sourceColNum ],
                                        value,
                                        dKind.rowBuffer,
                                        dKind.columnScales[ offset ],
                                        dKind.columnFlags[ offset ],
                                        (byte) 0
                                );
                            }
                        }
                        // Each level writes its columns into the shared rowBuffer before
                        // descending, so a completed row holds the columns of every level.
                        cursor.writeValue(cache, dKind.rowBuffer, level);


                        //If we are the last cursor then we should store the result
                        //Else just a step down.
                        if (level == accessTokens.sortOrder.length - 1) {
                            if ( unionTypes != null )
                            {
                                unionTypes.writeTo( dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session );
                            }

                            cache.addRow(dKind.rowBuffer, session.mode);
                        } else {
                            level = level + BASE_VALUE;
                            JoinScanner.fillCostsFromRow(cellBuffers, level, unionNames, cursors, op, accessTokens.sortOrder, isolationLevel, session);

                            ix = accessTokens.sortOrder[level];

                            cursor = cursors[ix];

                            positionBeforeFirst(cursor, cellBuffers[ix][ix]);
                        }
                    }
                }
                else // Finished scanning this cursor - come out of it
                {
                    if (level == 0) break;
                    else {
                        level = level - BASE_VALUE; //Finished with this cursor, go back to previous

                        // Backing out must restore both ix and cursor, since the next advance uses
                        // them.
                        ix = accessTokens.sortOrder[level];

                        cursor = cursors[ix];
                    }
                }
            }
        } else {

            //Scroll through the cached results
            part.beforeFirst();
            // With a prior result, each stored row is replayed: the cursors are moved to its
            // recorded locations and the constant columns are evaluated again.
            while (part.move( 1L )) {
                part.readRow(dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session.mode);
                //Load them into the cursors
                for (int i = 0; i < accessTokens.sortOrder.length; i++) {
                    DatabaseMetaBase cur = cursors[accessTokens.sortOrder[i]];

                    cur.matches(part.getRowLocation(i));

                    //Write the columns to the cache
                    cur.writeValue(cache, dKind.rowBuffer, i);
                }

                //Write out constants
                for (int i = 0; i < dKind.sourceColumns.length; i++) {
                    int offset = dKind.sourceColumns[i];
                    Object value = ExpressionEvaluator.evaluate
                            ( dKind.expressions[ offset ], session.mode, session.charset );

                    cache.setColumn(
                            dKind.columnTypes[ i ],
                            dKind.columnSizes[ i ],
                            dKind.sourceTypes[ offset ],
                            value,
                            dKind.rowBuffer,
                            dKind.columnScales[ i ],
                            dKind.columnFlags[ i ],
                            (byte) 0
                    );
                }

                if ( unionTypes != null )
                {
                    unionTypes.writeTo( dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session );
                }

                cache.addRow(dKind.rowBuffer, session.mode);
            }
        }

        cache.complete(session.mode);

        cache.setFetchSize(isolationLevel);

        return cache;

    }

}
