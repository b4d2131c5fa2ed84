package com.dorlafen.sql;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.CompoundExpr;
import com.dorlafen.expr.Constant;

public class StatementInfoTest {

    @Test
    public void aKeyOverSeveralColumnsGetsItsExpressionText() throws Exception {
        StatementInfo index = new StatementInfo();
        index.setUserData(new ColumnReference[] { new Constant("LAST"), new Constant("FIRST") });
        index.materializeText();
        assertTrue(index.getUserData() instanceof CompoundExpr);
        assertEquals("LAST+FIRST", index.expression);
    }

    @Test
    public void theKeyValueJoinsTheColumnValues() throws Exception {
        assertEquals("SMITHANN", String.valueOf(new CompoundExpr(1051, new Object[] { "SMITH", "ANN" }).evaluate(0, null)));
        assertEquals(7, ((Number) new CompoundExpr(1051, new Object[] { 3, 4 }).evaluate(0, null)).intValue());
    }
}
