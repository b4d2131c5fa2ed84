package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.TypeChecker;
import com.dorlafen.global.ObjectArrayList;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The aggregate layer's helpers: the array helpers of global.ArrayUtils, and the evaluation,
 * arithmetic, comparison and SQL text of expression trees (com.dorlafen.expr), which the
 * aggregates apply to their arguments.
 */
public class ArrayUtils extends com.dorlafen.global.ArrayUtils {

    protected ArrayUtils() {
    }

    /** The value of an expression tree. */
    public static Object evaluate(Object node, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(node, flags, charset);
    }

    /**
     * Whether a node is a single operand rather than a tree of operators or a function call: a
     * column reference, a '?' marker, a variable, a sub-query. A plain value is no node.
     */
    public static boolean isLeafOperand(Object node) {
        return node instanceof com.dorlafen.expr.Expression && !(node instanceof AggregateExpression)
                && !(node instanceof TableMeta) && !(node instanceof NaryExpression)
                && !(node instanceof UnaryExpression);
    }

    /**
     * A value as an array (Object[]) whose elements have the SQL type elementType (-80298029:
     * elements kept as they are): an array or List element by element, any other value as the one
     * element. Null stays null, or with create gives an empty array (a DECLAREd ARRAY variable
     * without a default).
     */
    public static Object[] coerce(int elementType, Object value, boolean create, String charset)
            throws SQLException {
        if (value == null)
            return create ? new Object[0] : null;
        Object[] items = value instanceof Object[] ? ((Object[]) value).clone()
                : value instanceof java.util.List ? ((java.util.List) value).toArray() : new Object[] { value };
        if (elementType != -80298029)
            for (int i = 0; i < items.length; i++)
                items[i] = TypeChecker.convert(items[i], elementType, charset);
        return items;
    }

    /** The names joined with commas (a result's column list), or null for none. */
    public static String join(String[] names) {
        if (names == null)
            return null;
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                list.append(',');
            list.append(names[i]);
        }
        return list.toString();
    }

    /** Whether a condition holds (StatementExecutor's name of ValueEvaluator.matches). */
    public static boolean matches(Object filter, int flags, String charset) throws SQLException {
        return ValueEvaluator.matches(filter, flags, charset);
    }

    /** The value of a tree (KeyedPivot's name of evaluate). */
    public static Object getValue(Object node, int flags, String charset) throws SQLException {
        return evaluate(node, flags, charset);
    }

    /** An arithmetic operator (1051 +, 1052 -, 1053 *, 1054 /, 1055 MOD) on two values. */
    public static Object calculate(int operator, Object left, Object right) throws SQLException {
        // AggregateFunction folds values into a running result that starts out null (DISTINCT
        // SUM/AVG add their kept values to it): an absent operand leaves the other.
        if (left == null)
            return right;
        if (right == null)
            return left;
        // 1054 is AVG's sum over its count, a DECIMAL (AggregateFunction.getSqlType), not the
        // integer quotient of two integers
        if (operator == 1054 && left instanceof Number && !(left instanceof BigDecimal))
            left = com.dorlafen.global.ValueConverter.toBigDecimal(left, null);
        return ExprFactory.evaluate(operator, left, right, 0, null);
    }

    /**
     * A comparison (1031 &gt; ... 1037 ==) of a running extreme (left) with a new value (right),
     * as MAX and MIN ask it: always TRUE or FALSE, NULLs being skipped - a null right never wins,
     * a value against a null left does.
     */
    public static Object compare(int operator, Object left, Object right, int flags, String charset)
            throws SQLException {
        if (right == null)
            return Boolean.FALSE;
        if (left == null)
            return Boolean.TRUE;
        Object r = ExprFactory.evaluate(operator, left, right, flags, charset);
        return r == null ? Boolean.FALSE : r;
    }

    /** An operator applied to two values, as in calculate, with the session's flags and charset. */
    public static Object apply(int operator, Object left, Object right, int flags, String charset)
            throws SQLException {
        return ExprFactory.evaluate(operator, left, right, flags, charset);
    }

    /** An operator applied to two values, compared with the charset (the format is not used). */
    public static Object apply(int operator, Object left, Object right, String charset, Object format)
            throws SQLException {
        return ExprFactory.evaluate(operator, left, right, 0, charset);
    }

    /**
     * The terms of a chain of one operator (the conditions joined by AND, 1042), as a list; an
     * empty list for no condition.
     */
    public static ObjectArrayList toList(Object condition, int operator) {
        return ExprFactory.split(condition, operator);
    }

    /** The value of a tree (the int is the flags, or the row the compiler evaluates for). */
    public static Object resolveValue(Object node, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(node, flags, charset);
    }

    /** The value of a key expression for the current rows (the row cache writes it). */
    public static Object convertValue(Object node, int flags, String charset) throws SQLException {
        return ExprFactory.convertValue(node, flags, charset);
    }

    /** Whether trees need no row or parameter to be computed. */
    public static boolean isConstant(Object nodes) {
        return ExpressionEvaluator.isConstant(nodes);
    }

    /** Whether an SQL type holds characters. */
    public static boolean isStringType(int sqlType) {
        return ExprFactory.isCharType(sqlType);
    }

    /** Whether an SQL type holds numbers. */
    public static boolean isNumericType(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    /** Whether a number is exact (an integer type or a DECIMAL). */
    public static boolean isExactNumber(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigDecimal || value instanceof BigInteger;
    }

    /**
     * The display size of a value of an SQL type; for character and binary types the size of the
     * argument when it is a value, else 255.
     */
    public static int getPrecision(int sqlType, Object arg, int flags, String charset) throws SQLException {
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return 1;
        case Types.TINYINT:
            return 4;
        case Types.SMALLINT:
            return 6;
        case Types.INTEGER:
            return 11;
        case Types.BIGINT:
            return 20;
        case Types.REAL:
            return 14;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 24;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 40;
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
            return 29;
        default:
            break;
        }
        if (arg instanceof String)
            return ((String) arg).length();
        if (arg instanceof byte[])
            return ((byte[]) arg).length;
        if (!ExprFactory.isUnresolved(arg) && !(arg instanceof Object[])) {
            Object v = TypeChecker.evaluate(arg, flags, charset);
            if (v instanceof String)
                return ((String) v).length();
        }
        return 255;
    }

    /** Appends the SQL text of a tree (quoted values when quote is set, else their text). */
    public static StringBuffer appendSql(StringBuffer buffer, Object node, boolean quote) {
        if (!quote && !(node instanceof Object[]) && !(node instanceof com.dorlafen.expr.Expression))
            return buffer.append(node);
        return ExprFactory.appendTo(buffer, node);
    }

    /** Appends the canonical text of a tree: the text that tells equal trees. */
    public static StringBuffer appendKey(StringBuffer buffer, Object node) {
        return ExprFactory.appendTo(buffer, node);
    }

    /** Appends the SQL text of items from..to-1, separated by commas. */
    public static StringBuffer appendSqlList(StringBuffer buffer, Object[] items, int from, int to) {
        for (int i = from; i < to; i++)
            appendSql(i == from ? buffer : buffer.append(','), items[i], true);
        return buffer;
    }

    /** Appends the canonical text of items from..to-1, separated by commas. */
    public static StringBuffer appendKeyList(StringBuffer buffer, Object[] items, int from, int to) {
        for (int i = from; i < to; i++)
            appendKey(i == from ? buffer : buffer.append(','), items[i]);
        return buffer;
    }

    /** The extended functions (sql.OpenAPI.registerExtendedFunction): upper-case name -> implementation. */
    private static final java.util.Map FUNCTIONS = new java.util.HashMap();

    /**
     * Registers a function written by a user (sql.OpenAPI.registerExtendedFunction). The expression
     * is "name=class", where name may carry its call form ("square(?)=com.acme.Square"), or a bare
     * class name, whose simple name is then the function's name. The class implements
     * sql.ExtendedFunctionInterface and has a public constructor without arguments; one instance
     * serves the name, which is told apart from other names without regard to case. A later
     * registration of a name replaces the earlier one.
     */
    public static void registerFunction(String expression) throws SQLException {
        String text = expression == null ? "" : expression.trim();
        int eq = text.lastIndexOf('=');
        String className = (eq < 0 ? text : text.substring(eq + 1)).trim();
        String name = eq < 0 ? className.substring(className.lastIndexOf('.') + 1)
                : text.substring(0, eq).trim();
        int paren = name.indexOf('(');
        if (paren >= 0)
            name = name.substring(0, paren).trim();
        if (name.length() == 0 || className.length() == 0)
            throw com.dorlafen.global.SQLState.SQLException("Invalid extended function: " + expression
                    + " (expected name=class).", 270336);
        Object function;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class type = loader == null ? Class.forName(className) : Class.forName(className, true, loader);
            function = type.newInstance();
        } catch (Exception e) {
            throw com.dorlafen.global.SQLState.SQLException("Failed to load extended function " + name
                    + " from " + className + ": " + e, 270336);
        }
        if (!(function instanceof com.dorlafen.sql.ExtendedFunctionInterface))
            throw com.dorlafen.global.SQLState.SQLException(className + " doesn't implement "
                    + com.dorlafen.sql.ExtendedFunctionInterface.class.getName() + ".", 270336);
        synchronized (FUNCTIONS) {
            FUNCTIONS.put(name.toUpperCase(), function);
        }
    }

    /** The registered extended function of a name, or null. */
    public static com.dorlafen.sql.ExtendedFunctionInterface findFunction(String name) {
        synchronized (FUNCTIONS) {
            return (com.dorlafen.sql.ExtendedFunctionInterface) FUNCTIONS.get(name.toUpperCase());
        }
    }

    /** Calls an extended function on its arguments, converted to its parameter types (FunctionCall). */
    public static Object callFunction(com.dorlafen.sql.ExtendedFunctionInterface function, String name,
            Object[] args, int flags, String charset) throws SQLException {
        return new FunctionCall(function, name, args).evaluate(flags, charset);
    }
}
