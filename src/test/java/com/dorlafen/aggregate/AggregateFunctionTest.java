package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import org.junit.Test;

public class AggregateFunctionTest {

    /** An argument whose value the test sets row by row. */
    static final class Arg implements com.dorlafen.expr.Expression {
        Object value;
        public Object evaluate(int flags, String charset) {
            return value;
        }
    }

    private static Object run(int type, boolean distinct, Object... values) throws Exception {
        Arg arg = new Arg();
        AggregateFunction f = new AggregateFunction(type, distinct, arg);
        for (Object v : values) {
            arg.value = v;
            f.accumulate(0, "UTF-8");
        }
        return f.evaluate(0, "UTF-8");
    }

    @Test
    public void sumAndCountSkipNulls() throws Exception {
        assertEquals(0, new BigDecimal("6.5").compareTo(
                new BigDecimal(String.valueOf(run(AggregateFunction.SUM, false, 1, null, "2.5", 3)))));
        assertEquals(3, ((Number) run(AggregateFunction.COUNT, false, 1, null, 1, 4)).intValue());
        assertEquals(2, ((Number) run(AggregateFunction.COUNT, true, 1, null, 1, 4)).intValue());
    }

    @Test
    public void countOfNoRowsIsZeroAndSumIsNull() throws Exception {
        assertEquals(0, ((Number) run(AggregateFunction.COUNT, false)).intValue());
        assertNull(run(AggregateFunction.SUM, false));
    }
}
