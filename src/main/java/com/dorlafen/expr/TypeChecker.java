package com.dorlafen.expr;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.parser.ParserFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * SQL types of expression nodes and the value rules of the arithmetic operators.
 */
public final class TypeChecker {

    /** The type of a node whose type is known only when it runs (columns, parameters, calls). */
    public static final int UNKNOWN = -80298029;

    private TypeChecker() {
    }

    /**
     * Returns the SQL type of a node: BIT (-7) for conditions, the type of a value, or UNKNOWN
     * for what is typed only when the statement runs.
     */
    public static int typeOf(Object node) {
        return typeOf(node, false);
    }

    /**
     * The SQL type of a node whose names are bound (JdbcTypes.getDataType asks an operator node so
     * when a result is described): an operator as typeOf types it, with each operand typed as
     * JdbcTypes.getDataType types it (a name bound to a column takes the column's type); any
     * other node as JdbcTypes.getDataType types it.
     */
    public static int boundTypeOf(Object node) {
        return node instanceof OperatorExpr ? typeOf(node, true) : com.dorlafen.sql.JdbcTypes.getDataType(node);
    }

    private static int typeOf(Object node, boolean bound) {
        if (node == null)
            return Types.NULL;
        if (node instanceof OperatorExpr) {
            OperatorExpr op = (OperatorExpr) node;
            switch (op.operator) {
            case 1031: case 1032: case 1033: case 1034: case 1035: case 1036: case 1037:
            case 1041: case 1042: case 1043: case 1062: case 1071: case 1072: case 1076:
            case 1077: case 1078: case 1081: case 1082:
                return Types.BIT;
            case 1061:
            case 1102:
            case 1106:
                return Types.VARCHAR;
            case 1051: case 1052: case 1053: case 1054: case 1055: case 1026: {
                int l = bound ? operandType(op.left) : typeOf(op.left);
                int r = op.right == null ? l : bound ? operandType(op.right) : typeOf(op.right);
                if (l == UNKNOWN || r == UNKNOWN)
                    return UNKNOWN;
                // as arithmetic computes it: a date plus or minus days is a date, a date minus a
                // date the number of days
                if (l == Types.DATE || l == Types.TIMESTAMP)
                    return op.operator == 1052 && (r == Types.DATE || r == Types.TIMESTAMP) ? Types.BIGINT
                            : op.operator == 1051 || op.operator == 1052 ? l : UNKNOWN;
                if (l == Types.VARCHAR || r == Types.VARCHAR)
                    return op.operator == 1051 && l == r ? Types.VARCHAR : UNKNOWN;
                return widerNumeric(l, r);
            }
            case 1058: case 1063: case 1064: case 1065: case 1066:
                return Types.BIGINT;
            default:
                return UNKNOWN;
            }
        }
        if (node instanceof Constant) {
            Constant c = (Constant) node;
            return c.getSource() != null && !c.isBound() ? typeOf(c.getSource()) : UNKNOWN;
        }
        if (node instanceof FunctionNode)
            return ((FunctionNode) node).getTarget() == null ? ((FunctionNode) node).resultType() : UNKNOWN;
        if (node instanceof Expression)
            return UNKNOWN;
        if (node instanceof Boolean)
            return Types.BIT;
        if (node instanceof Integer || node instanceof Short || node instanceof Byte)
            return Types.INTEGER;
        if (node instanceof Long || node instanceof BigInteger)
            return Types.BIGINT;
        if (node instanceof BigDecimal)
            return Types.DECIMAL;
        if (node instanceof Double || node instanceof Float)
            return Types.DOUBLE;
        if (node instanceof String)
            return Types.VARCHAR;
        if (node instanceof Timestamp)
            return Types.TIMESTAMP;
        if (node instanceof java.sql.Date)
            return Types.DATE;
        if (node instanceof java.sql.Time)
            return Types.TIME;
        if (node instanceof byte[])
            return Types.VARBINARY;
        return UNKNOWN;
    }

    /**
     * A bound operand's type on the scale typeOf gives values: the integer kinds as INTEGER,
     * NUMERIC as DECIMAL, the floating kinds as DOUBLE (as arithmetic computes them).
     */
    private static int operandType(Object node) {
        int type = com.dorlafen.sql.JdbcTypes.getDataType(node);
        switch (type) {
        case Types.TINYINT: case Types.SMALLINT: case Types.BIT: case Types.BOOLEAN:
            return Types.INTEGER;
        case Types.NUMERIC:
            return Types.DECIMAL;
        case Types.REAL: case Types.FLOAT:
            return Types.DOUBLE;
        case Types.CHAR: case Types.LONGVARCHAR:
            return Types.VARCHAR;
        case Types.INTEGER: case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.VARCHAR:
        case Types.DATE: case Types.TIMESTAMP: case Types.NULL:
            return type;
        default:
            return UNKNOWN;
        }
    }

    /**
     * The type the bound nodes[from..to) give together (FunctionNode.resultType of ABS, COALESCE,
     * IIF, ...; QueryCompiler's UNION column of two numeric types), NULLs aside: their one type,
     * else on operandType's scale the wider numeric kind or their one type; UNKNOWN when they
     * differ otherwise. With number set (ABS, ROUND, MOD, ...) each must be a number, and the
     * type is on operandType's scale.
     */
    public static int commonType(Object[] nodes, int from, int to, boolean number) {
        int raw = Types.NULL, type = Types.NULL;
        boolean same = true;
        for (int i = from; i < Math.min(to, nodes.length); i++) {
            int r = com.dorlafen.sql.JdbcTypes.getDataType(nodes[i]), t = operandType(nodes[i]);
            if (r == Types.NULL)
                continue;
            if (r == UNKNOWN || number && !isNumeric(t))
                return UNKNOWN;
            same &= raw == Types.NULL || r == raw;
            raw = r;
            type = type == Types.NULL || t == type ? t
                    : isNumeric(type) && isNumeric(t) ? widerNumeric(type, t) : UNKNOWN;
        }
        return number || !same ? type : raw;
    }

    private static boolean isNumeric(int type) {
        return type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL || type == Types.DOUBLE;
    }

    private static int widerNumeric(int a, int b) {
        int[] order = { Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE };
        int ia = 0, ib = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == a)
                ia = i;
            if (order[i] == b)
                ib = i;
        }
        return order[Math.max(ia, ib)];
    }

    /** Whether a condition is true (NULL is not). */
    public static boolean isTrue(Object condition, int flags, String charset) throws SQLException {
        return ExprFactory.test(condition, flags, charset);
    }

    /** The value of a node. */
    public static Object evaluate(Object node, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(node, flags, charset);
    }

    /**
     * Whether a value is an expression tree still to be computed (a column default such as a
     * function call), not a plain value that can be stored as it is.
     */
    public static boolean isUnset(Object value) {
        return value instanceof Expression || value instanceof ColumnSource;
    }

    /** The value of a default when a row is written: the tree computed, a plain value as it is. */
    public static Object coerce(Object value, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(value, flags, charset);
    }

    /**
     * An ARRAY value read from its text ("[1, 2, 3]"): the elements as the JSON array parser
     * gives them, each converted to the element type when elementInfo names one (an int[] whose
     * first entry is the element's SQL type) and raw is false.
     */
    public static Object[] parseArray(Object elementInfo, byte[] text, boolean raw, String charset)
            throws SQLException {
        Object[] elements = ParserFactory.parseArray(ValueConverter.toText(text, charset));
        if (raw || !(elementInfo instanceof int[]) || ((int[]) elementInfo).length == 0 || elements == null)
            return elements;
        int type = ((int[]) elementInfo)[0];
        for (int i = 0; i < elements.length; i++) {
            Object e = elements[i];
            if (e == null)
                continue;
            switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                elements[i] = Integer.valueOf(ValueConverter.toInt(e, charset));
                break;
            case Types.BIGINT:
                elements[i] = Long.valueOf(ValueConverter.toLong(e, charset));
                break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                elements[i] = Double.valueOf(ValueConverter.toDouble(e, charset, null));
                break;
            case Types.NUMERIC: case Types.DECIMAL:
                elements[i] = ValueConverter.toBigDecimal(e, charset);
                break;
            case Types.BIT: case Types.BOOLEAN:
                elements[i] = Boolean.valueOf(ValueConverter.isTrue(e, charset));
                break;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                elements[i] = ValueConverter.asString(e, charset);
                break;
            default:
                break;
            }
        }
        return elements;
    }

    /**
     * Arithmetic and bitwise operators on values. NULL gives NULL. Integers stay integers (INT
     * while both operands and the result fit, else BIGINT, else DECIMAL); a DECIMAL operand gives
     * DECIMAL, a floating one DOUBLE. Strings are read as numbers, or joined by +. A date plus or
     * minus a number moves by days; a date minus a date is the number of days between.
     */
    static Object arithmetic(int code, Object l, Object r, String charset) throws SQLException {
        if (l == null || (r == null && !OperatorExpr.isUnary(code)))
            return null;
        if (code == 1026) {
            Number n = number(l, charset);
            if (n instanceof Integer && n.intValue() != Integer.MIN_VALUE)
                return Integer.valueOf(-n.intValue());
            if (OperatorExpr.isIntegral(n) && n.longValue() != Long.MIN_VALUE)
                return Long.valueOf(-n.longValue());
            if (n instanceof Double || n instanceof Float)
                return Double.valueOf(-n.doubleValue());
            return toBigDecimal(n).negate();
        }
        if (code == 1058)
            return Long.valueOf(~number(l, charset).longValue());
        if (code >= 1063 && code <= 1066) {
            long a = number(l, charset).longValue(), b = number(r, charset).longValue();
            switch (code) {
            case 1063:
                return Long.valueOf(a & b);
            case 1064:
                return Long.valueOf(a | b);
            case 1065:
                return Long.valueOf(a << b);
            default:
                return Long.valueOf(a >> b);
            }
        }
        if (code == 1051 && (l instanceof String || r instanceof String)) {
            boolean numeric = !(l instanceof String && r instanceof String)
                    && parseNumber(OperatorExpr.text(l instanceof String ? l : r, charset)) != null;
            if (!numeric)
                return OperatorExpr.text(l, charset) + OperatorExpr.text(r, charset);
        }
        if (l instanceof java.util.Date && (code == 1051 || code == 1052)) {
            long ms = ((java.util.Date) l).getTime();
            if (r instanceof java.util.Date && code == 1052) {
                long diff = ms - ((java.util.Date) r).getTime();
                return Long.valueOf(Math.round(diff / 86400000.0));
            }
            double days = number(r, charset).doubleValue();
            if (code == 1052)
                days = -days;
            long to;
            if (days == Math.rint(days) && Math.abs(days) < Integer.MAX_VALUE) {
                // whole days move the calendar date, whatever the daylight saving shifts
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTimeInMillis(ms);
                c.add(java.util.Calendar.DAY_OF_MONTH, (int) days);
                to = c.getTimeInMillis();
            } else {
                to = ms + Math.round(days * 86400000.0);
            }
            if (l instanceof Timestamp)
                return new Timestamp(to);
            return new java.sql.Date(to);
        }
        Number a = number(l, charset), b = number(r, charset);
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            double x = a.doubleValue(), y = b.doubleValue();
            switch (code) {
            case 1051:
                return Double.valueOf(x + y);
            case 1052:
                return Double.valueOf(x - y);
            case 1053:
                return Double.valueOf(x * y);
            case 1054:
                if (y == 0)
                    throw divisionByZero();
                return Double.valueOf(x / y);
            case 1055:
                if (y == 0)
                    throw divisionByZero();
                return Double.valueOf(x % y);
            default:
                throw unknown(code);
            }
        }
        if (OperatorExpr.isIntegral(a) && OperatorExpr.isIntegral(b)) {
            long x = a.longValue(), y = b.longValue();
            try {
                long v;
                switch (code) {
                case 1051:
                    v = Math.addExact(x, y);
                    break;
                case 1052:
                    v = Math.subtractExact(x, y);
                    break;
                case 1053:
                    v = Math.multiplyExact(x, y);
                    break;
                case 1054:
                    if (y == 0)
                        throw divisionByZero();
                    if (x == Long.MIN_VALUE && y == -1)
                        throw new ArithmeticException();
                    v = x / y;
                    break;
                case 1055:
                    if (y == 0)
                        throw divisionByZero();
                    v = y == -1 ? 0 : x % y;
                    break;
                default:
                    throw unknown(code);
                }
                boolean small = !(a instanceof Long) && !(b instanceof Long);
                if (small && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
                    return Integer.valueOf((int) v);
                return Long.valueOf(v);
            } catch (ArithmeticException overflow) {
                // the exact result is kept as a DECIMAL below
            }
        }
        BigDecimal x = toBigDecimal(a), y = toBigDecimal(b);
        switch (code) {
        case 1051:
            return x.add(y);
        case 1052:
            return x.subtract(y);
        case 1053:
            return x.multiply(y);
        case 1054:
            if (y.signum() == 0)
                throw divisionByZero();
            if (OperatorExpr.isIntegral(a) && OperatorExpr.isIntegral(b))
                return x.divideToIntegralValue(y);
            return x.divide(y, Math.max(x.scale(), 0) + Math.max(y.precision() - y.scale(), 0) + 10,
                    RoundingMode.HALF_UP).stripTrailingZeros();
        case 1055:
            if (y.signum() == 0)
                throw divisionByZero();
            return x.remainder(y);
        default:
            throw unknown(code);
        }
    }

    private static SQLException divisionByZero() {
        return SQLState.SQLException("Division by zero.", 0x22012);
    }

    private static SQLException unknown(int code) {
        return SQLState.SQLException("Unknown operator: " + code + ".", 270336);
    }

    /** A value as a number: numbers as they are, TRUE as 1, strings read as numbers. */
    static Number number(Object v, String charset) throws SQLException {
        if (v instanceof Number)
            return (Number) v;
        if (v instanceof Boolean)
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        BigDecimal d = parseNumber(OperatorExpr.text(v, charset));
        if (d == null)
            throw SQLState.SQLException("Can't convert " + v + " to a number.", 0x22018);
        if (d.scale() <= 0 && d.toBigInteger().bitLength() < 63)
            return Long.valueOf(d.longValue());
        return d;
    }

    /** The number a text stands for, or null. */
    static BigDecimal parseNumber(String s) {
        s = s.trim();
        if (s.length() == 0)
            return null;
        try {
            return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger) n);
        if (OperatorExpr.isIntegral(n))
            return BigDecimal.valueOf(n.longValue());
        return BigDecimal.valueOf(n.doubleValue());
    }

    static Timestamp toTimestamp(Object v, String charset) throws SQLException {
        if (v instanceof Timestamp)
            return (Timestamp) v;
        if (v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        return ValueConverter.toTimestamp(v, charset);
    }

    /** Converts a value to an SQL type (java.sql.Types). */
    public static Object convert(Object v, int sqlType, String charset) throws SQLException {
        if (v == null)
            return null;
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return OperatorExpr.truth(v, charset);
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER: {
            Number n = number(v, charset);
            if ((n instanceof BigDecimal || n instanceof BigInteger)
                    && toBigDecimal(n).toBigInteger().bitLength() > 63)
                throw SQLState.SQLException("Value out of range: " + v + ".", 0x22003);
            long l = n instanceof BigDecimal ? ((BigDecimal) n).setScale(0, RoundingMode.DOWN).longValue()
                    : n.longValue();
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
                throw SQLState.SQLException("Value out of range: " + v + ".", 0x22003);
            return Integer.valueOf((int) l);
        }
        case Types.BIGINT: {
            Number n = number(v, charset);
            if ((n instanceof BigDecimal || n instanceof BigInteger)
                    && toBigDecimal(n).toBigInteger().bitLength() > 63)
                throw SQLState.SQLException("Value out of range: " + v + ".", 0x22003);
            return Long.valueOf(n.longValue());
        }
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.valueOf(number(v, charset).doubleValue());
        case Types.DECIMAL:
        case Types.NUMERIC:
            return toBigDecimal(number(v, charset));
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.CLOB:
            return OperatorExpr.text(v, charset);
        case Types.DATE:
            if (v instanceof java.util.Date)
                return new java.sql.Date(((java.util.Date) v).getTime());
            return ValueConverter.toDate(v, charset);
        case Types.TIME:
            if (v instanceof java.util.Date)
                return new java.sql.Time(((java.util.Date) v).getTime());
            return ValueConverter.toTime(v, charset, null);
        case Types.TIMESTAMP:
            return toTimestamp(v, charset);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return v instanceof byte[] ? v : ValueConverter.toBytes(v, charset);
        default:
            return v;
        }
    }
}
