package com.dorlafen.expr;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ResultHolder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An operator of the SQL expression tree, with the engine's operator codes: arithmetic 1051 +,
 * 1052 -, 1053 *, 1054 /, 1055 MOD, 1026 unary minus; 1061 || (concatenation), 1062 $ (left is
 * contained in right); comparisons 1031 &gt;, 1032 &lt;, 1033 &gt;=, 1034 &lt;=, 1035 &lt;&gt;,
 * 1036 = (strings compared without trailing blanks), 1037 == (exact); logic 1041 NOT, 1042 AND,
 * 1043 OR (three-valued); bitwise 1058 ~, 1063 &amp;, 1064 |, 1065 &lt;&lt;, 1066 &gt;&gt;;
 * 1071 LIKE, 1072 ILIKE; 1076 IS NOT NULL, 1077 IS NULL; 1078 BETWEEN (right = {NOT, low, high});
 * 1081 IN (right = {NOT, the values or a sub-query}); NOT is Boolean.TRUE when negated, else null;
 * 1082 EXISTS (left = Boolean.TRUE for NOT EXISTS);
 * JSON 1101 -&gt;, 1102 -&gt;&gt;, 1105 #&gt;, 1106 #&gt;&gt;; 1201 array element (right = the
 * indexes).
 */
public class OperatorExpr extends AggregateExpression implements com.dorlafen.global.TypedValue {

    /** NOT LIKE. */
    public boolean not;

    /** The escape character of LIKE, or null. */
    public Character escape;

    /** BETWEEN(x, a, b): the bounds may be given in either order. */
    public boolean symmetric;

    public OperatorExpr(int operator, Object left, Object right) {
        super(operator, left, right);
    }

    /** <code>check [NOT] IN operand</code>: operand is one value, the values, or a sub-query. */
    public static OperatorExpr createIn(Object check, Boolean not, Object operand) {
        Object[] items = operand instanceof Object[] ? (Object[]) operand : new Object[] { operand };
        Object[] right = new Object[items.length + 1];
        right[0] = not != null && not.booleanValue() ? Boolean.TRUE : null;
        System.arraycopy(items, 0, right, 1, items.length);
        return new OperatorExpr(1081, check, right);
    }

    /** <code>left [NOT] LIKE|ILIKE pattern [ESCAPE c]</code>. */
    public static OperatorExpr createLike(int code, Object left, Object pattern, Character escape,
            Boolean not) {
        OperatorExpr expr = new OperatorExpr(code, left, pattern);
        expr.escape = escape;
        expr.not = not != null && not.booleanValue();
        return expr;
    }

    /**
     * <code>value [NOT] BETWEEN low AND high</code>; the function form BETWEEN(value, a, b) passes
     * symmetric TRUE.
     */
    public static OperatorExpr createBetween(Object value, Boolean not, Object low, Object high,
            Boolean symmetric) {
        OperatorExpr expr = new OperatorExpr(1078, value, new Object[] {
                not != null && not.booleanValue() ? Boolean.TRUE : null, low, high });
        expr.symmetric = symmetric != null && symmetric.booleanValue();
        return expr;
    }

    /**
     * Swaps the operands of a comparison and mirrors the operator, so that the condition keeps
     * its meaning (a &lt; b becomes b &gt; a).
     */
    public void invert() {
        Object l = left;
        left = right;
        right = l;
        switch (operator) {
        case 1031:
            operator = 1032;
            break;
        case 1032:
            operator = 1031;
            break;
        case 1033:
            operator = 1034;
            break;
        case 1034:
            operator = 1033;
            break;
        default:
            break;
        }
    }

    /** The value of an operand for an index search (AggregateExpression.convert). */
    public static Object evaluate(int operator, Object operand, int flags, String charset)
            throws SQLException {
        return convert(operator, operand, flags, charset);
    }

    /**
     * The pattern test of an index key (LIKE on an index, 1071): the key, its padding trimmed,
     * against the pattern condition's operands {pattern, escape}; null when there is no pattern.
     * DbfFile and AbstractIndexNode call it for keys whose prefix matched.
     */
    public static Object evaluate(Object key, Object[] operands, int flags, String charset) {
        if (key == null || operands == null || operands.length == 0 || operands[0] == null)
            return null;
        char escape = '\0';
        if (operands.length > 1 && operands[1] != null) {
            String e = text(operands[1], charset);
            if (e.length() > 0)
                escape = e.charAt(0);
        }
        return Boolean.valueOf(like(trimRight(text(key, charset)), text(operands[0], charset), escape, false));
    }

    /** The value of an operand for an index search (AggregateExpression.convert). */
    public static Object convertOperand(int operator, Object operand, int flags, String charset)
            throws SQLException {
        return convert(operator, operand, flags, charset);
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        switch (operator) {
        case 1042: {
            Object l = ExprFactory.evaluate(left, flags, charset);
            if (Boolean.FALSE.equals(truth(l, charset)))
                return Boolean.FALSE;
            Object r = truth(ExprFactory.evaluate(right, flags, charset), charset);
            if (Boolean.FALSE.equals(r))
                return Boolean.FALSE;
            return l == null || r == null ? null : Boolean.TRUE;
        }
        case 1043: {
            Object l = truth(ExprFactory.evaluate(left, flags, charset), charset);
            if (Boolean.TRUE.equals(l))
                return Boolean.TRUE;
            Object r = truth(ExprFactory.evaluate(right, flags, charset), charset);
            if (Boolean.TRUE.equals(r))
                return Boolean.TRUE;
            return l == null || r == null ? null : Boolean.FALSE;
        }
        case 1071:
        case 1072: {
            Object v = ExprFactory.evaluate(left, flags, charset);
            Object p = ExprFactory.evaluate(right, flags, charset);
            if (v == null || p == null)
                return null;
            boolean m = like(text(v, charset), text(p, charset),
                    escape == null ? '\0' : escape.charValue(), operator == 1072);
            return Boolean.valueOf(m != not);
        }
        case 1078: {
            Object v = ExprFactory.evaluate(left, flags, charset);
            Object[] bounds = (Object[]) right;
            boolean not = Boolean.TRUE.equals(bounds[0]);
            Object lo = ExprFactory.evaluate(bounds[1], flags, charset);
            Object hi = ExprFactory.evaluate(bounds[2], flags, charset);
            if (v == null || lo == null || hi == null)
                return null;
            if (symmetric && compare(lo, hi, false, charset) > 0) {
                Object t = lo;
                lo = hi;
                hi = t;
            }
            boolean in = compare(v, lo, false, charset) >= 0 && compare(v, hi, false, charset) <= 0;
            return Boolean.valueOf(in != not);
        }
        case 1081: {
            Object v = ExprFactory.evaluate(left, flags, charset);
            Object[] list = (Object[]) right;
            boolean not = Boolean.TRUE.equals(list[0]);
            Object[] values = list.length == 2 ? values(ExprFactory.evaluate(list[1], flags, charset),
                    flags, charset) : values(java.util.Arrays.copyOfRange(list, 1, list.length), flags, charset);
            if (v == null)
                return values.length == 0 ? Boolean.valueOf(not) : null;
            boolean sawNull = false;
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null)
                    sawNull = true;
                else if (compare(v, values[i], false, charset) == 0)
                    return Boolean.valueOf(!not);
            }
            return sawNull ? null : Boolean.valueOf(not);
        }
        case 1082: {
            Object sub = ExprFactory.evaluate(right, flags, charset);
            boolean any;
            if (sub instanceof ResultSet)
                any = ((ResultSet) sub).next();
            else
                any = values(sub, flags, charset).length > 0;
            return Boolean.valueOf(any != Boolean.TRUE.equals(left));
        }
        default:
            break;
        }
        Object l = left == null ? currentValue : ExprFactory.evaluate(left, flags, charset);
        if (operator >= 1031 && operator <= 1037 && right instanceof ResultHolder
                && (((ResultHolder) right).kind == 1083 || ((ResultHolder) right).kind == 1084)) {
            // x op ALL (sub-query): true when true for every row; x op ANY: for some row
            Boolean decisive = Boolean.valueOf(((ResultHolder) right).kind == 1084);
            Object[] rows = values(ExprFactory.evaluate(right, flags, charset), flags, charset);
            boolean sawNull = false;
            for (int i = 0; i < rows.length; i++) {
                Object c = apply(operator, l, rows[i], charset);
                if (decisive.equals(c))
                    return decisive;
                if (c == null)
                    sawNull = true;
            }
            return sawNull ? null : Boolean.valueOf(!decisive.booleanValue());
        }
        if (right == null && isUnary(operator))
            return apply(operator, l, null, charset);
        Object r = ExprFactory.evaluate(right, flags, charset);
        if (operator == 1051 || operator == 1052) {
            // + and - decide between text, dates and numbers by the values: a column's value in
            // its stored form (a DBF character column's bytes, an Access one's chars, a text
            // table's DATE text) is taken as its column's type first
            l = typed(left, l, charset);
            r = typed(right, r, charset);
        }
        return apply(operator, l, r, charset);
    }

    /** A stored text, bytes or chars value as the type of the node it came from (a column's type). */
    private static Object typed(Object node, Object v, String charset) throws SQLException {
        if (!(v instanceof String) && !(v instanceof byte[]) && !(v instanceof char[]))
            return v;
        int type = com.dorlafen.sql.JdbcTypes.getDataType(node);
        switch (type) {
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
            return TypeChecker.convert(v, type, charset);
        default:
            return v;
        }
    }

    static boolean isUnary(int code) {
        return code == 1041 || code == 1026 || code == 1058 || code == 1076 || code == 1077;
    }

    /**
     * Applies an operator to values already evaluated (not AND/OR, which evaluate lazily, nor the
     * operators with more than two operands).
     */
    static Object apply(int code, Object l, Object r, String charset) throws SQLException {
        switch (code) {
        case 1077:
            return Boolean.valueOf(l == null);
        case 1076:
            return Boolean.valueOf(l != null);
        case 1041: {
            Object t = truth(l, charset);
            return t == null ? null : Boolean.valueOf(!((Boolean) t).booleanValue());
        }
        case 1042:
        case 1043: {
            Object a = truth(l, charset), b = truth(r, charset);
            Boolean decisive = Boolean.valueOf(code == 1043);
            if (decisive.equals(a) || decisive.equals(b))
                return decisive;
            return a == null || b == null ? null : Boolean.valueOf(code != 1043);
        }
        case 1061:
            if (l == null || r == null)
                return null;
            return text(l, charset) + text(r, charset);
        case 1062:
            if (l == null || r == null)
                return null;
            return Boolean.valueOf(text(r, charset).indexOf(text(l, charset)) >= 0);
        case 1031:
        case 1032:
        case 1033:
        case 1034:
        case 1035:
        case 1036:
        case 1037: {
            if (l == null || r == null)
                return null;
            int c = compare(l, r, code == 1037, charset);
            switch (code) {
            case 1031:
                return Boolean.valueOf(c > 0);
            case 1032:
                return Boolean.valueOf(c < 0);
            case 1033:
                return Boolean.valueOf(c >= 0);
            case 1034:
                return Boolean.valueOf(c <= 0);
            case 1035:
                return Boolean.valueOf(c != 0);
            default:
                return Boolean.valueOf(c == 0);
            }
        }
        case 1101:
        case 1102:
            return member(l, r, code == 1102);
        case 1105:
        case 1106: {
            if (l == null || r == null)
                return null;
            String path = text(r, charset).trim();
            if (path.startsWith("{") && path.endsWith("}"))
                path = path.substring(1, path.length() - 1);
            Object v = l;
            String[] steps = path.length() == 0 ? new String[0] : path.split(",");
            for (int i = 0; i < steps.length && v != null; i++)
                v = member(v, steps[i].trim(), false);
            return code == 1106 && v != null && !(v instanceof String) ? v.toString() : v;
        }
        case 1201: {
            Object v = l;
            Object[] idx = r instanceof Object[] ? (Object[]) r : new Object[] { r };
            for (int i = 0; i < idx.length && v != null; i++)
                v = member(v, idx[i], false);
            return v;
        }
        default:
            return TypeChecker.arithmetic(code, l, r, charset);
        }
    }

    /** The value of a JSON member or array element (0-based), or null when there is none. */
    private static Object member(Object container, Object key, boolean asText) {
        if (container == null || key == null)
            return null;
        Object v = null;
        // parsed JSON document values: a json.DocumentRoot object (getRaw: EntryList's
        // getValue(key) takes the member out), a json.ListNode array
        if (container instanceof com.dorlafen.json.DocumentRoot)
            v = ((com.dorlafen.json.DocumentRoot) container).getRaw(key.toString(), false);
        else if (container instanceof com.dorlafen.json.ListNode)
            v = documentElement((com.dorlafen.json.ListNode) container, key);
        else if (container instanceof Map) {
            v = ((Map) container).get(key instanceof String ? key : key.toString());
        } else {
            int i;
            try {
                i = key instanceof Number ? ((Number) key).intValue() : Integer.parseInt(key.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (container instanceof List) {
                List list = (List) container;
                v = i >= 0 && i < list.size() ? list.get(i) : null;
            } else if (container instanceof Object[]) {
                Object[] a = (Object[]) container;
                v = i >= 0 && i < a.length ? a[i] : null;
            }
        }
        return asText && v != null && !(v instanceof String) ? v.toString() : v;
    }

    /** The element of a document array at a 0-based index, or null when there is none. */
    private static Object documentElement(com.dorlafen.json.ListNode array, Object key) {
        int i;
        try {
            i = key instanceof Number ? ((Number) key).intValue() : Integer.parseInt(key.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return i >= 0 && i < array.size() ? array.get(i) : null;
    }

    /** The values of an IN list or sub-query result. */
    private static Object[] values(Object v, int flags, String charset) throws SQLException {
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            Object[] out = new Object[a.length];
            for (int i = 0; i < a.length; i++)
                out[i] = ExprFactory.evaluate(a[i], flags, charset);
            return out;
        }
        if (v instanceof Collection)
            return values(((Collection) v).toArray(), flags, charset);
        if (v instanceof ResultSet) {
            ResultSet rs = (ResultSet) v;
            java.util.ArrayList list = new java.util.ArrayList();
            while (rs.next())
                list.add(rs.getObject(1));
            return list.toArray();
        }
        return new Object[] { v };
    }

    /** A value as a truth value: Boolean, null, or a number (0 is false). */
    static Object truth(Object v, String charset) throws SQLException {
        if (v == null || v instanceof Boolean)
            return v;
        if (v instanceof Number)
            return Boolean.valueOf(((Number) v).doubleValue() != 0);
        String s = text(v, charset).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y")
                || s.equalsIgnoreCase("yes") || s.equals("1"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("n")
                || s.equalsIgnoreCase("no") || s.equals("0"))
            return Boolean.FALSE;
        throw SQLState.SQLException("Can't convert " + s + " to a boolean value.", 0x22018);
    }

    static String text(Object v, String charset) {
        if (v instanceof byte[]) {
            try {
                return charset == null ? new String((byte[]) v) : new String((byte[]) v, charset);
            } catch (java.io.UnsupportedEncodingException e) {
                return new String((byte[]) v);
            }
        }
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        // text as a table keeps it (an Access table gives char[])
        if (v instanceof char[])
            return new String((char[]) v);
        return v.toString();
    }

    /**
     * Compares two non-null values: numbers by value, dates by time, a string with a number or a
     * date by converting the string, strings by text (without trailing blanks unless exact).
     */
    static int compare(Object a, Object b, boolean exact, String charset) throws SQLException {
        if (a instanceof Boolean)
            a = ((Boolean) a).booleanValue() ? 1 : 0;
        if (b instanceof Boolean)
            b = ((Boolean) b).booleanValue() ? 1 : 0;
        if (a instanceof Number && b instanceof Number)
            return compareNumbers((Number) a, (Number) b);
        if (a instanceof Number || b instanceof Number) {
            Object s = a instanceof Number ? b : a;
            BigDecimal d = TypeChecker.parseNumber(text(s, charset));
            if (d != null)
                return a instanceof Number ? compareNumbers((Number) a, d) : compareNumbers(d, (Number) b);
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            java.util.Date x = TypeChecker.toTimestamp(a, charset);
            java.util.Date y = TypeChecker.toTimestamp(b, charset);
            return x.compareTo(y);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] x = (byte[]) a, y = (byte[]) b;
            for (int i = 0; i < x.length && i < y.length; i++) {
                int c = (x[i] & 0xFF) - (y[i] & 0xFF);
                if (c != 0)
                    return c;
            }
            return x.length - y.length;
        }
        String x = text(a, charset), y = text(b, charset);
        if (!exact) {
            x = trimRight(x);
            y = trimRight(y);
        }
        return x.compareTo(y);
    }

    private static String trimRight(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ')
            n--;
        return s.substring(0, n);
    }

    static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b))
            return Long.compare(a.longValue(), b.longValue());
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
            return Double.compare(a.doubleValue(), b.doubleValue());
        return TypeChecker.toBigDecimal(a).compareTo(TypeChecker.toBigDecimal(b));
    }

    static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /**
     * SQL LIKE: % matches any run of characters, _ one character; the escape character makes the
     * next one literal.
     */
    public static boolean like(String value, String pattern, char escape, boolean ignoreCase) {
        if (ignoreCase) {
            value = value.toUpperCase();
            pattern = pattern.toUpperCase();
            escape = Character.toUpperCase(escape);
        }
        return like(value, 0, pattern, 0, escape);
    }

    private static boolean like(String v, int vi, String p, int pi, char escape) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == escape && escape != '\0' && pi + 1 < p.length()) {
                if (vi >= v.length() || v.charAt(vi) != p.charAt(pi + 1))
                    return false;
                vi++;
                pi += 2;
            } else if (c == '%') {
                while (pi < p.length() && p.charAt(pi) == '%')
                    pi++;
                if (pi == p.length())
                    return true;
                for (int k = vi; k <= v.length(); k++)
                    if (like(v, k, p, pi, escape))
                        return true;
                return false;
            } else {
                if (vi >= v.length() || (c != '_' && v.charAt(vi) != c))
                    return false;
                vi++;
                pi++;
            }
        }
        return vi == v.length();
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        String op = ExprFactory.operatorText(operator);
        switch (operator) {
        case 1041:
        case 1026:
        case 1058:
            buffer.append(op);
            return ExprFactory.appendTo(buffer, left);
        case 1076:
        case 1077:
            return ExprFactory.appendTo(buffer, left).append(op);
        case 1082:
            if (Boolean.TRUE.equals(left))
                buffer.append("NOT ");
            return ExprFactory.appendTo(buffer.append("EXISTS "), right);
        case 1078: {
            Object[] b = (Object[]) right;
            ExprFactory.appendTo(buffer, left).append(b[0] != null ? " NOT BETWEEN " : " BETWEEN ");
            ExprFactory.appendTo(buffer, b[1]).append(" AND ");
            return ExprFactory.appendTo(buffer, b[2]);
        }
        case 1201: {
            ExprFactory.appendTo(buffer, left);
            Object[] idx = right instanceof Object[] ? (Object[]) right : new Object[] { right };
            for (int i = 0; i < idx.length; i++)
                ExprFactory.appendTo(buffer.append('['), idx[i]).append(']');
            return buffer;
        }
        default:
            break;
        }
        buffer.append('(');
        ExprFactory.appendTo(buffer, left);
        boolean in = operator == 1081 && right instanceof Object[];
        buffer.append(not || in && ((Object[]) right)[0] != null ? " NOT" : "").append(op);
        if (in) {
            Object[] a = (Object[]) right;
            buffer.append('(');
            for (int i = 1; i < a.length; i++)
                ExprFactory.appendTo(i == 1 ? buffer : buffer.append(", "), a[i]);
            buffer.append(')');
        } else {
            ExprFactory.appendTo(buffer, right);
        }
        if (escape != null)
            buffer.append(" ESCAPE '").append(escape.charValue()).append('\'');
        return buffer.append(')');
    }

    public String toString() {
        return appendTo(new StringBuffer()).toString();
    }

    /** The SQL type of the result, its operands typed as bound (TypeChecker.boundTypeOf). */
    public int getJdbcType() {
        return TypeChecker.boundTypeOf(this);
    }
}
