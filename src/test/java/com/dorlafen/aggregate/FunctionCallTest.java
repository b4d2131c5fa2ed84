package com.dorlafen.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.expr.Constant;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.sql.ExtendedFunctionInterface;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

public class FunctionCallTest {

    /** SQUARE(n): its argument is converted to INTEGER before the call. */
    static class Square implements ExtendedFunctionInterface {
        public int getType(String name) {
            return Types.INTEGER;
        }

        public int[] getParameterTypes(String name) {
            return new int[] { Types.INTEGER };
        }

        public Object evaluate(String name, Object[] args) {
            int n = ((Integer) args[0]).intValue();
            return Integer.valueOf(n * n);
        }

        public int estimateValueSize(String name) {
            return 11;
        }
    }

    @Test
    public void callsTheUserFunctionOnConvertedArguments() throws SQLException {
        Constant col = new Constant("n");
        col.setValue("7");
        FunctionCall call = new FunctionCall(new Square(), "square",
                new Object[] { new OperatorExpr(1051, col, Integer.valueOf(1)) });
        assertEquals(Integer.valueOf(64), call.evaluate(0, null));
        assertEquals(Types.INTEGER, call.getType());
        assertEquals(11, call.estimateSize(0, 0, null));
        assertTrue(call.equals(new FunctionCall(new Square(), "SQUARE", call.getArguments())));
    }
}
