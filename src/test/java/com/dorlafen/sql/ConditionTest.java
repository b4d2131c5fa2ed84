package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorlafen.expr.Constant;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.Test;

public class ConditionTest {

    @Test
    public void indexDirectionBitsSwapForDescendingIndexes() {
        // '=' also takes a prefix match (MAX_VALUE); '==' does not.
        assertEquals(1, Condition.evaluate(Integer.MAX_VALUE, 1036));
        assertEquals(2, Condition.evaluate(Integer.MAX_VALUE, 1037));
        assertEquals(9, Condition.compareFlags(0, 1033));
        assertEquals(4, Condition.matches(-1, 1031));
        assertEquals(2, Condition.read(-1, 1031));
        assertEquals(9, Condition.read(0, 1034));
        assertEquals(0, Condition.evaluate(0, 1035));
    }

    @Test
    public void equalityOnRoundedDecimalColumnBecomesRange() throws Exception {
        Column col = new Column();
        col.setSqlType(Types.DOUBLE);
        col.setScale(2);
        Constant ref = new Constant("PRICE");
        ref.setTarget(col);
        Condition c = new Condition(0, 1036, ref, new BigDecimal("1.20"), "PRICE", null, 0);
        Object v = Condition.bind(c, new BigDecimal("1.20"), 8, null);
        assertEquals(1078, c.operator);
        assertArrayEquals(new Object[] {null, new BigDecimal("1.195"), new BigDecimal("1.205")}, (Object[]) v);
        assertEquals(v, Condition.bind(c, v, 8, null));
        assertEquals("PRICE&1078&null,1.195,1.205", Condition.getConstraints(c, v));
    }
}
