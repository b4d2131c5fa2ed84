package com.dorlafen.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.expr.OperatorExpr;

import org.junit.Test;

/**
 * The row filters the query compiler checks at a join step (RowDescriptor.canEvaluate): every
 * condition listed for the source pair must be TRUE; FALSE and NULL reject the rows.
 */
public class RowDescriptorTest {

    @Test
    public void rowFiltersOfOneSourcePairMustAllHold() throws Exception {
        RowDescriptor map = new RowDescriptor();
        map.conditions = new Object[] {
            new OperatorExpr(1031, Integer.valueOf(2), Integer.valueOf(1)),   // 2 > 1
            new OperatorExpr(1036, Integer.valueOf(1), Integer.valueOf(2)),   // 1 = 2
            new OperatorExpr(1036, null, Integer.valueOf(1)) };               // NULL = 1
        map.filters = new int[2][2][];
        map.filters[0][1] = new int[] { 0, 1 };
        map.filters[1][0] = new int[] { 2 };
        map.filters[1][1] = new int[] { 0 };

        assertFalse(map.canEvaluate(0, 1, 0, null));
        assertFalse(map.canEvaluate(1, 0, 0, null));
        assertTrue(map.canEvaluate(1, 1, 0, null));
        assertTrue(map.canEvaluate(0, 0, 0, null));
    }
}
