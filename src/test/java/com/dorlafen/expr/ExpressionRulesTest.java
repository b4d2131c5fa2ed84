package com.dorlafen.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorlafen.util.text.EscapeUtils;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.junit.Test;

public class ExpressionRulesTest {

    private static Object eval(Object node) throws SQLException {
        return ExprFactory.evaluate(node, 0, null);
    }

    private static Object col(Object value) {
        Constant c = new Constant("c");
        c.setValue(value);
        return c;
    }

    @Test
    public void arithmeticPromotesTypes() throws SQLException {
        assertEquals(Integer.valueOf(7), eval(new OperatorExpr(1051, col(3), 4)));
        assertEquals(Long.valueOf(4294967294L), eval(new OperatorExpr(1053, col(Integer.MAX_VALUE), 2)));
        assertEquals(new BigDecimal("3.75"), eval(new OperatorExpr(1051, col(new BigDecimal("1.25")), new BigDecimal("2.5"))));
        assertEquals(Double.valueOf(2.5), eval(new OperatorExpr(1054, col(5.0), 2)));
        assertEquals(Integer.valueOf(2), eval(new OperatorExpr(1054, col(5), 2)));
        assertEquals("ab", eval(new OperatorExpr(1051, col("a"), "b")));
        assertEquals(Long.valueOf(3), eval(new OperatorExpr(1051, col("1"), 2)));
        java.sql.Date day = java.sql.Date.valueOf("2024-02-28");
        assertEquals("2024-02-29", eval(new OperatorExpr(1051, col(day), 1)).toString());
        assertEquals(Long.valueOf(2), eval(new OperatorExpr(1052, col(java.sql.Date.valueOf("2024-03-01")), day)));
        try {
            eval(new OperatorExpr(1055, col(5), 0));
            fail();
        } catch (SQLException e) {
            assertEquals("22012", e.getSQLState());
        }
    }

    @Test
    public void nullsFollowThreeValuedLogic() throws SQLException {
        Object unknown = new OperatorExpr(1036, col(null), 1);
        assertNull(eval(unknown));
        assertEquals(Boolean.FALSE, eval(new OperatorExpr(1042, unknown, col(Boolean.FALSE))));
        assertNull(eval(new OperatorExpr(1042, unknown, col(Boolean.TRUE))));
        assertEquals(Boolean.TRUE, eval(new OperatorExpr(1043, unknown, col(Boolean.TRUE))));
        assertNull(eval(new OperatorExpr(1041, unknown, null)));
        assertEquals(Boolean.TRUE, eval(new OperatorExpr(1077, col(null), null)));
        assertNull(eval(OperatorExpr.createIn(col(3), Boolean.TRUE, new Object[] { 1, null })));
        assertEquals(Boolean.TRUE, eval(OperatorExpr.createIn(col(2), null, new Object[] { 1, null, 2 })));
    }

    @Test
    public void comparisonsAndLike() throws SQLException {
        assertEquals(Boolean.TRUE, eval(new OperatorExpr(1036, col("abc  "), "abc")));
        assertEquals(Boolean.FALSE, eval(new OperatorExpr(1037, col("abc  "), "abc")));
        assertEquals(Boolean.TRUE, eval(new OperatorExpr(1031, col("10"), 9)));
        OperatorExpr less = new OperatorExpr(1032, col(3), 4);
        less.invert();
        assertEquals(1031, less.operator);
        assertEquals(Boolean.TRUE, eval(less));
        assertEquals(Boolean.TRUE, eval(OperatorExpr.createLike(1071, col("50%_off"), "50!%_o%", '!', null)));
        assertEquals(Boolean.FALSE, eval(OperatorExpr.createLike(1071, col("50x_off"), "50!%%", '!', null)));
        assertEquals(Boolean.FALSE, eval(OperatorExpr.createLike(1071, col("ABC"), "a%", null, null)));
        assertEquals(Boolean.TRUE, eval(OperatorExpr.createLike(1072, col("ABC"), "a_c", null, null)));
        assertEquals(Boolean.TRUE, eval(OperatorExpr.createLike(1071, col("ABC"), "x%", null, Boolean.TRUE)));
        assertEquals(Boolean.TRUE, eval(OperatorExpr.createBetween(col(5), null, 9, 1, Boolean.TRUE)));
        assertEquals(Boolean.FALSE, eval(OperatorExpr.createBetween(col(5), null, 9, 1, null)));
    }

    @Test
    public void parserFoldsConstantsAndChecksConditions() throws SQLException {
        assertEquals(Integer.valueOf(-5), ExprFactory.createUnary(1026, 5));
        assertEquals("ab", ExprFactory.createOperator(1061, "a", "b", 0, null));
        try {
            ExprFactory.createOperator(1042, 5, col(true), 0, null);
            fail();
        } catch (SQLException e) {
            assertEquals(270336, e.getErrorCode());
        }
        Object call = ExprFactory.createCallWithArgs("substring", new Object[] { col("engine"), 2, 3 });
        assertEquals("ngi", eval(call));
        assertEquals("x", eval(FunctionNode.createTrim(col("..x."), ".", "BOTH")));
        assertEquals(new BigDecimal("3.14"), eval(FunctionNode.createCast(col("3.14159"), "decimal", 5, 2)));
        assertEquals("a'b\n", EscapeUtils.unescape("'a''b\\n'", true, true));
    }

    @Test
    public void escapesCallsAndJsonPaths() throws SQLException {
        assertEquals(java.sql.Date.valueOf("2024-02-29"), FunctionNode.createPattern("d", "2024-02-29"));
        assertEquals(Character.valueOf('!'), FunctionNode.createPattern("escape", "!"));
        assertEquals("name", ((Constant) FunctionNode.createPattern("v", "name")).getText());
        Object count = ExprFactory.createAggregateCall("COUNT", Boolean.TRUE,
                new com.dorlafen.global.ObjectArrayList(new Object[] { col(1) }), null, null);
        assertEquals("COUNT(DISTINCT c)", count.toString());
        // an aggregate call is the query compiler's aggregate, computed over the rows of a query
        assertEquals(com.dorlafen.aggregate.AggregateFunction.class, count.getClass());
        java.util.Map doc = new java.util.HashMap();
        doc.put("tags", java.util.Arrays.asList("a", "b"));
        assertEquals("b", eval(new OperatorExpr(1105, col(doc), "{tags,1}")));
        assertNull(eval(new OperatorExpr(1101, col(doc), "none")));
        Object set = new FunctionNode(244, new Object[] { col(doc), "{tags,0}", "z" });
        assertEquals(java.util.Arrays.asList("z", "b"), ((java.util.Map) eval(set)).get("tags"));
        // 5 / 0 is not folded: the error comes when the statement runs
        Object div = ExprFactory.createOperator(1054, 5, 0, 0, null);
        assertEquals(OperatorExpr.class, div.getClass());
    }

    @Test
    public void defaultTermsAreRead() throws SQLException {
        assertEquals(FunctionNode.class, ExprFactory.parse("now").getClass());
        assertEquals(Integer.valueOf(42), ExprFactory.parse(" 42 "));
        assertEquals("it's", ExprFactory.parse("'it''s'"));
        assertEquals("price", ((Constant) ExprFactory.parse("price")).getText());
        FunctionNode own = FunctionNode.create("myTableFunc", new Object[0]);
        assertEquals("MYTABLEFUNC", FunctionNode.typeName(own.getType()));
        assertEquals(own.getFunctionId(), FunctionNode.create("MYTABLEFUNC", null).getFunctionId());
    }

    @Test
    public void inAndBetweenKeepTheEngineLayout() throws SQLException {
        OperatorExpr in = OperatorExpr.createIn(col(2), Boolean.TRUE, new Object[] { 1, 2 });
        assertEquals(1081, in.operator);
        assertEquals(Boolean.TRUE, ((Object[]) in.right)[0]);
        assertEquals(Boolean.FALSE, eval(in));
        assertEquals("(c NOT IN (1, 2))", in.toString());
        OperatorExpr between = OperatorExpr.createBetween(col(5), null, 1, 9, null);
        assertEquals(1078, between.operator);
        assertNull(((Object[]) between.right)[0]);
        assertEquals("c BETWEEN 1 AND 9", between.toString());
        Object[] operand = (Object[]) OperatorExpr.evaluate(1081,
                new Object[] { Boolean.TRUE, col(3), new OperatorExpr(1051, 1, 1) }, 0, null);
        assertEquals(Boolean.TRUE, operand[0]);
        assertEquals(Integer.valueOf(3), operand[1]);
        assertEquals(Integer.valueOf(2), operand[2]);
    }

    @Test
    public void conditionsMustBeBoolean() throws SQLException {
        assertEquals(-7, TypeChecker.typeOf(new OperatorExpr(1036, col(1), 2)));
        assertEquals(java.sql.Types.VARCHAR,
                TypeChecker.typeOf(ExprFactory.createCallWithArgs("upper", new Object[] { col("a") })));
        assertEquals(TypeChecker.UNKNOWN, TypeChecker.typeOf(col(true)));
        try {
            ExprFactory.createOperator(1043, col(true),
                    ExprFactory.createCallWithArgs("length", new Object[] { col("a") }), 0, null);
            fail();
        } catch (SQLException e) {
            assertEquals(270336, e.getErrorCode());
        }
    }

    @Test
    public void aDecimalBeyondTheLongRangeIsOutOfRange() {
        for (int type : new int[] { java.sql.Types.BIGINT, java.sql.Types.INTEGER }) {
            try {
                TypeChecker.convert(new BigDecimal("18446744073709551617"), type, null);
                fail();
            } catch (SQLException e) {
                assertEquals(0x22003, e.getErrorCode());
            }
        }
    }

    @Test
    public void callsReadingTheOuterRowAreNeverConstant() {
        FunctionNode call = FunctionNode.create("UPPER", new Object[] { "a" });
        assertEquals(false, ExprFactory.isUnresolved(call));
        call.markDynamic();
        assertEquals(true, ExprFactory.isUnresolved(call));
    }
}
