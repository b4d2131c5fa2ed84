package com.dorlafen.expr;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Builds expression nodes for the parser's actions, and evaluates, tests and writes expression
 * trees. A tree's leaves are values (Number, String, Boolean, dates, byte[], null) or nodes
 * (Expression); an Object[] is a list of expressions.
 */
public final class ExprFactory {

    private ExprFactory() {
    }

    /** Whether a tree has no node left in it: a value that can be folded. */
    private static boolean isPlainValue(Object o) {
        return o == null || o instanceof Number || o instanceof String || o instanceof Boolean
                || o instanceof java.util.Date || o instanceof byte[];
    }

    /** A name as a node: a dotted ColumnSource name becomes the named item it refers to. */
    private static Object node(Object o) {
        if (o instanceof ColumnSource)
            return new Constant(o);
        if (o instanceof Object[] && ((Object[]) o).length == 1)
            return node(((Object[]) o)[0]);
        return o;
    }

    /**
     * A binary operator node; when both operands are values, the value it gives (the flags and
     * charset are the connection's).
     */
    public static Object createOperator(int code, Object left, Object right, int flags, String charset)
            throws SQLException {
        left = node(left);
        right = node(right);
        if ((code == 1042 || code == 1043)) {
            checkCondition(left);
            checkCondition(right);
        }
        if (isPlainValue(left) && isPlainValue(right)) {
            try {
                return OperatorExpr.apply(code, left, right, charset);
            } catch (SQLException e) {
                // an error such as a division by zero is raised when the statement runs
            }
        }
        return new OperatorExpr(code, left, right);
    }

    private static void checkCondition(Object o) throws SQLException {
        int type = TypeChecker.typeOf(o);
        if (type != java.sql.Types.BIT && type != TypeChecker.UNKNOWN && type != java.sql.Types.NULL)
            throw SQLState.SQLException("Syntax Error: Can't confirm whether " + o
                    + " is a boolean expression.", 270336);
    }

    /**
     * A unary operator node: 1041 NOT, 1026 minus, 1058 bitwise NOT, 1077 IS NULL, 1076 IS NOT
     * NULL; folded when the operand is a value.
     */
    public static Object createUnary(int code, Object operand) {
        operand = node(operand);
        if (isPlainValue(operand)) {
            try {
                return OperatorExpr.apply(code, operand, null, null);
            } catch (SQLException e) {
                // raised when the statement runs
            }
        }
        return new OperatorExpr(code, operand, null);
    }

    /** An expression as the parser hands it on: names made nodes, a one-item list its item. */
    public static Object createNamed(Object expr, int flags, String charset) {
        return node(expr);
    }

    /** A call with no arguments. */
    public static Object createCall(String name) {
        return FunctionNode.create(name, new Object[0]);
    }

    /** A call; COUNT(*) comes with one null argument. */
    public static Object createCallWithArgs(String name, Object[] args) {
        for (int i = 0; i < args.length; i++)
            args[i] = node(args[i]);
        Object aggregate = aggregateOf(name, false, args, null, null);
        return aggregate != null ? aggregate : FunctionNode.create(name, args);
    }

    /**
     * An aggregate call as the query compiler computes it over the rows of a query
     * (aggregate.AggregateFunction), or null when the name is no aggregate or takes no such
     * arguments (the call then stays a FunctionNode, which refuses to be computed on one row).
     */
    private static Object aggregateOf(String name, boolean distinct, Object[] args, Object[] order,
            String separator) {
        if (!FunctionNode.isAggregate(name))
            return null;
        // GROUP_CONCAT and XMLAGG take one argument {columns, ORDER BY items or null, separator
        // or null}; a DESC item is a one-item Object[]
        if (name.equalsIgnoreCase("GROUP_CONCAT") || name.equalsIgnoreCase("XMLAGG"))
            args = new Object[] { new Object[] { args, order, separator } };
        else if (order != null || separator != null)
            return null;
        try {
            return com.dorlafen.aggregate.AggregateFunction.create(name, distinct, args);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * A call with an argument list and, for GROUP_CONCAT-like calls, an ORDER BY list and a
     * separator; distinct is TRUE for NAME(DISTINCT ...).
     */
    public static Object createAggregateCall(String name, Boolean distinct, ObjectArrayList args,
            ObjectArrayList order, String separator) throws SQLException {
        boolean aggregate = FunctionNode.isAggregate(name);
        if (!aggregate && (distinct != null || order != null || separator != null))
            throw SQLState.SQLException("Syntax Error: DISTINCT, ORDER BY and SEPARATOR are for"
                    + " aggregate functions, not " + name + ".", 270336);
        Object[] names = args == null ? new Object[0] : args.toArray();
        Object[] values = new Object[names.length];
        for (int i = 0; i < values.length; i++)
            values[i] = node(names[i]);
        // an ORDER BY item naming an argument is that argument's node (the aggregate finds it there)
        Object[] items = order == null ? null : order.toArray();
        for (int i = 0; items != null && i < items.length; i++) {
            boolean desc = items[i] instanceof Object[];
            Object item = desc ? ((Object[]) items[i])[0] : items[i];
            int at = -1;
            for (int j = 0; j < names.length && at < 0; j++)
                if (item instanceof Constant && names[j] instanceof Constant
                        && com.dorlafen.global.ValueConverter.valuesEqual(((Constant) item).getName(),
                                ((Constant) names[j]).getName(), true))
                    at = j;
            item = at >= 0 ? values[at] : node(item);
            items[i] = desc ? new Object[] { item } : item;
        }
        Object computed = aggregateOf(name, distinct != null && distinct.booleanValue(), values, items,
                separator);
        if (computed != null)
            return computed;
        FunctionNode call = FunctionNode.create(name, values);
        call.distinct = distinct != null && distinct.booleanValue();
        call.order = items;
        call.separator = separator;
        return call;
    }

    /** The value of a tree; a list gives the list of values. */
    public static Object evaluate(Object node, int flags, String charset) throws SQLException {
        if (node instanceof Expression)
            return ((Expression) node).evaluate(flags, charset);
        if (node instanceof ColumnSource)
            return new Constant(node).evaluate(flags, charset);
        if (node instanceof Object[]) {
            Object[] a = (Object[]) node;
            Object[] v = new Object[a.length];
            for (int i = 0; i < a.length; i++)
                v[i] = evaluate(a[i], flags, charset);
            return v;
        }
        return node;
    }

    /**
     * The width a tree's values take as text (an index key part): the declared size of the column
     * a name is bound to, else the display size of the type or of the value.
     */
    public static int columnWidth(Object node, int sqlType, int flags, String charset)
            throws SQLException {
        Object target = node;
        while (target instanceof Constant && ((Constant) target).isBound())
            target = ((Constant) target).getValue();
        if (target instanceof com.dorlafen.sql.Column) {
            com.dorlafen.sql.Column column = (com.dorlafen.sql.Column) target;
            int size = column.getPrecision() > 0 ? column.getPrecision() : column.getDisplaySize();
            if (size > 0)
                return size;
        }
        return com.dorlafen.aggregate.ArrayUtils.getPrecision(sqlType, node, flags, charset);
    }

    /** The value of a tree (a computed column's expression, for example). */
    public static Object toValue(Object node, int flags, String charset) throws SQLException {
        return evaluate(node, flags, charset);
    }

    /** An operator applied to two operands (a JSON member 1101 of a value, for example). */
    public static Object evaluate(int code, Object left, Object right, int flags, String charset)
            throws SQLException {
        OperatorExpr op = new OperatorExpr(code, left, right);
        return op.evaluate(flags, charset);
    }

    /** Whether a condition is true; NULL and FALSE are not. */
    public static boolean test(Object condition, int flags, String charset) throws SQLException {
        return Boolean.TRUE.equals(OperatorExpr.truth(evaluate(condition, flags, charset), charset));
    }

    /** The value of a cell, which must not depend on a row or a parameter. */
    public static Object convertValue(Object cell, int flags, String charset) throws SQLException {
        return evaluate(cell, flags, charset);
    }

    /** A value converted to an SQL type (java.sql.Types). */
    public static Object convert(Object value, int sqlType, int flags, String charset) throws SQLException {
        return TypeChecker.convert(evaluate(value, flags, charset), sqlType, charset);
    }

    /**
     * Whether a tree still needs a row or a parameter: it names a column or variable not bound
     * yet, or holds a parameter marker.
     */
    public static boolean isUnresolved(Object node) {
        if (node instanceof Literal || node instanceof ColumnSource)
            return true;
        if (node instanceof Constant) {
            Constant c = (Constant) node;
            if (c.isBound())
                return isUnresolved(c.getValue());
            return c.getSource() == null || isUnresolved(c.getSource());
        }
        if (node instanceof OperatorExpr) {
            OperatorExpr op = (OperatorExpr) node;
            return isUnresolved(op.left) || isUnresolved(op.right);
        }
        if (node instanceof FunctionNode)
            return ((FunctionNode) node).isDynamic() || isUnresolved(((FunctionNode) node).getArguments());
        if (node instanceof Object[]) {
            Object[] a = (Object[]) node;
            for (int i = 0; i < a.length; i++)
                if (isUnresolved(a[i]))
                    return true;
            return false;
        }
        return node instanceof Expression;
    }

    /** The terms of a chain of one operator, e.g. the conditions joined by AND (1042). */
    public static ObjectArrayList split(Object condition, int code) {
        ObjectArrayList list = new ObjectArrayList();
        collect(list, condition, code);
        return list;
    }

    private static void collect(ObjectArrayList list, Object node, int code) {
        if (node instanceof OperatorExpr && ((OperatorExpr) node).operator == code) {
            collect(list, ((OperatorExpr) node).left, code);
            collect(list, ((OperatorExpr) node).right, code);
        } else if (node != null) {
            list.add(node);
        }
    }

    /** The SQL text of an operator code. */
    public static String operatorText(int code) {
        switch (code) {
        case 1051: return " + ";
        case 1052: return " - ";
        case 1053: return " * ";
        case 1054: return " / ";
        case 1055: return " % ";
        case 1061: return " || ";
        case 1062: return " $ ";
        case 1031: return " > ";
        case 1032: return " < ";
        case 1033: return " >= ";
        case 1034: return " <= ";
        case 1035: return " <> ";
        case 1036: return " = ";
        case 1037: return " == ";
        case 1041: return "NOT ";
        case 1042: return " AND ";
        case 1043: return " OR ";
        case 1026: return "-";
        case 1058: return "~";
        case 1063: return " & ";
        case 1064: return " | ";
        case 1065: return " << ";
        case 1066: return " >> ";
        case 1071: return " LIKE ";
        case 1072: return " ILIKE ";
        case 1076: return " IS NOT NULL";
        case 1077: return " IS NULL";
        case 1081: return " IN ";
        case 1101: return "->";
        case 1102: return "->>";
        case 1105: return "#>";
        case 1106: return "#>>";
        default: return " ?" + code + "? ";
        }
    }

    /** Appends the SQL text of a tree: values as SQL literals, nodes as their text. */
    public static StringBuffer appendTo(StringBuffer buffer, Object node) {
        if (node == null)
            return buffer.append("NULL");
        if (node instanceof Expression)
            return ((Expression) node).appendTo(buffer);
        if (node instanceof String)
            return buffer.append('\'').append(((String) node).replace("'", "''")).append('\'');
        if (node instanceof BigDecimal)
            return buffer.append(((BigDecimal) node).toPlainString());
        if (node instanceof java.sql.Timestamp)
            return buffer.append("{ts '").append(node).append("'}");
        if (node instanceof java.sql.Date)
            return buffer.append("{d '").append(node).append("'}");
        if (node instanceof java.sql.Time)
            return buffer.append("{t '").append(node).append("'}");
        if (node instanceof Boolean)
            return buffer.append(((Boolean) node).booleanValue() ? "TRUE" : "FALSE");
        if (node instanceof byte[]) {
            byte[] b = (byte[]) node;
            buffer.append("X'");
            for (int i = 0; i < b.length; i++)
                buffer.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
            return buffer.append('\'');
        }
        if (node instanceof Object[]) {
            Object[] a = (Object[]) node;
            buffer.append('(');
            for (int i = 0; i < a.length; i++)
                appendTo(i == 0 ? buffer : buffer.append(", "), a[i]);
            return buffer.append(')');
        }
        return buffer.append(node);
    }

    public static StringBuffer format(StringBuffer buffer, Object node) {
        return appendTo(buffer, node);
    }

    public static String toText(Object node) {
        return appendTo(new StringBuffer(), node).toString();
    }

    /** The text of index key expressions: the items joined by '+'. */
    public static String toSqlText(Object[] items) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                buffer.append('+');
            if (items[i] instanceof Constant && ((Constant) items[i]).getSource() == null)
                buffer.append(((Constant) items[i]).getText());
            else
                appendTo(buffer, items[i]);
        }
        return buffer.toString();
    }

    /** Whether an SQL type (java.sql.Types) holds characters. */
    public static boolean isCharType(int sqlType) {
        switch (sqlType) {
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR:
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.CLOB:
        case java.sql.Types.NCLOB:
            return true;
        default:
            return false;
        }
    }

    public static boolean isCharacterType(int sqlType) {
        return isCharType(sqlType);
    }

    /**
     * Reads a simple term as column defaults give it: NULL, TRUE/FALSE, a number, a quoted
     * string, a call of a built-in function with no arguments (NOW, NOW() ...), or else the name
     * of a column or variable.
     */
    public static Object parse(String text) throws SQLException {
        String t = text.trim();
        if (t.equalsIgnoreCase("NULL"))
            return null;
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
            return Boolean.valueOf(t.equalsIgnoreCase("TRUE"));
        if (t.length() >= 2 && t.charAt(0) == '\'' && t.charAt(t.length() - 1) == '\'')
            return com.dorlafen.util.text.EscapeUtils.unescape(t, true, false);
        BigDecimal number = TypeChecker.parseNumber(t);
        if (number != null)
            return t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0
                    && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
                    ? (Object) Integer.valueOf(number.intValue()) : number;
        String name = t.endsWith("()") ? t.substring(0, t.length() - 2).trim() : t;
        String upper = name.toUpperCase();
        boolean niladic = upper.equals("NOW") || upper.equals("CURRENT_TIMESTAMP")
                || upper.equals("CURDATE") || upper.equals("CURRENT_DATE");
        if (niladic || t.endsWith("()")) {
            FunctionNode call = FunctionNode.create(name, new Object[0]);
            if (call.isBuiltIn())
                return call;
            throw SQLState.SQLException("Unsupported function: " + name + ".", 270336);
        }
        return new Constant(t);
    }
}
