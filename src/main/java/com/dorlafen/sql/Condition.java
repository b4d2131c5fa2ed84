package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.RowValue;
import com.dorlafen.global.ValueConverter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A condition of a WHERE clause that an index (or a row-id list) can answer: an operator node
 * (operator code, left = the column side, right = the value side) with what the planner attached
 * to it: the index expression it searches (expression), the kind of operand (kind: 0 a value,
 * 1 and 2 the aggregate forms QueryCompiler.createExpression builds), the row-id type of its
 * result (limit: 84 in key order, 85 reversed), flags (1 = the search needs a key set) and whether
 * its value changes between executions (dynamic: parameters, so its result is not cached).
 * <p>
 * The static members give the direction bits of an index search for one compared key: 1 the key
 * matches, 2 search on after it, 4 search on before it, 8 (with 1) an equal key that ends a
 * strict range. cmp is the comparison of the index key with the searched value (Integer.MAX_VALUE
 * for a key that matches the value as a prefix). Descending indexes swap 2 and 4.
 */
public class Condition extends OperatorExpr {

    public int kind;

    public String expression;

    public String alias;

    public int flags;

    public int limit = 84;

    /** The join type used when the row sets of several conditions are combined. */
    public int group;

    public boolean dynamic;

    /**
     * Set by the DELETE and UPDATE plans (QueryCompiler.compileTableScan, buildUpdate) on the
     * index conditions of their target table: the rows the condition finds are changed while the
     * statement runs.
     */
    public boolean marked;

    /**
     * The selectivity hint an index file leaves on the condition it searched (IndexBase2: 3 or 4
     * when a text index found rows by a pattern), 0 until one does.
     */
    public int selectivity;

    /**
     * How the rows the condition finds serve an ORDER BY (QueryCompiler sets 1093, the index's key
     * order, or the type the index answers for a DISTINCT key) when the sort is taken from this
     * condition's index: it marks the search, and leaves the compared operator as it is, so a
     * reused WHERE condition still selects its rows.
     */
    public int indexType;

    public Condition(int kind, int operator, Object left, Object right, String expression,
            String alias, int flags) {
        super(operator, left, right);
        this.kind = kind;
        this.expression = expression;
        this.alias = alias;
        this.flags = flags;
        this.dynamic = right instanceof ConnectionState;
    }

    /**
     * A condition an index serves (kind 1 or 2) keeps the conditions it was made of in left
     * (QueryCompiler.createExpression, IndexCondition): it holds for a row when each of them does.
     */
    public Object evaluate(int flags, String charset) throws SQLException {
        if (!(left instanceof Object[]))
            return super.evaluate(flags, charset);
        Object[] parts = (Object[]) left;
        for (int i = 0; i < parts.length; i++)
            if (!ExprFactory.test(parts[i], flags, charset))
                return Boolean.FALSE;
        return Boolean.TRUE;
    }

    /** Direction bits for an ascending index (the names the index nodes use: evaluate, matches, compareFlags). */
    public static int evaluate(int cmp, int operator) {
        switch (operator) {
        case 1036:
            return cmp == 0 || cmp == Integer.MAX_VALUE ? 1 : cmp > 0 ? 2 : 4;
        case 1031:
            return cmp > 0 ? 1 : 4;
        case 1032:
            return cmp < 0 ? 1 : 2;
        case 1033:
            return cmp > 0 ? 1 : (cmp == 0 ? 9 : 4);
        case 1034:
            return cmp < 0 ? 1 : (cmp == 0 ? 9 : 2);
        case 1035:
            return cmp != 0 ? 1 : 0;
        case 1037:
            return cmp == 0 ? 1 : cmp > 0 ? 2 : 4;
        default:
            return 0;
        }
    }

    public static int matches(int cmp, int operator) {
        return evaluate(cmp, operator);
    }

    public static int compareFlags(int cmp, int operator) {
        return evaluate(cmp, operator);
    }

    /** Direction bits for a descending index: evaluate with 2 and 4 swapped. */
    public static int read(int cmp, int operator) {
        int bits = evaluate(cmp, operator);
        return (bits & ~6) | ((bits & 2) << 1) | ((bits & 4) >> 1);
    }

    /**
     * The value to search for c, given its operand value converted to the index type. A
     * comparison with a DOUBLE column of decimals is widened by half a unit of the last decimal
     * shown, as the stored values are rounded: = and == become BETWEEN value - f AND value + f,
     * &gt;= becomes &gt; value - f, &lt;= becomes &lt; value + f. c's operator (and, for a constant
     * operand, its right side) change with it, so a second call leaves c as it is.
     */
    public static Object bind(Condition c, Object value, int type, String charset) throws SQLException {
        Object column = c.left instanceof ColumnReference ? ((ColumnReference) c.left).getColumn() : null;
        if (!(column instanceof Column) || value == null || value instanceof Object[])
            return value;
        Column col = (Column) column;
        if (col.getSqlType() != Types.DOUBLE || col.getScale() <= 0)
            return value;
        BigDecimal f = BigDecimal.valueOf(5L, col.getScale() + 1);
        BigDecimal v = ValueConverter.toBigDecimal(value, charset);
        boolean parameter = c.right instanceof ConnectionState;
        switch (c.operator) {
        case 1036:
        case 1037:
            value = new Object[] { null, v.subtract(f), v.add(f) };
            c.right = parameter ? new Object[] { null, new OperatorExpr(1052, c.right, f),
                    new OperatorExpr(1051, c.right, f) } : value;
            c.operator = 1078;
            break;
        case 1033:
            value = v.subtract(f);
            c.right = parameter ? new OperatorExpr(1052, c.right, f) : value;
            c.operator = 1031;
            break;
        case 1034:
            value = v.add(f);
            c.right = parameter ? new OperatorExpr(1051, c.right, f) : value;
            c.operator = 1032;
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * The text that names what c selects with the search value: the index expression, the
     * operator and the value (each value of a BETWEEN or IN), so equal searches give equal texts.
     */
    public static String getConstraints(Condition c, Object value) {
        StringBuffer sb = new StringBuffer(64);
        sb.append(c.expression).append('&').append(c.operator).append('&');
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++) {
                if (i > 0)
                    sb.append(',');
                appendValue(sb, values[i]);
            }
        } else {
            appendValue(sb, value);
        }
        return sb.toString();
    }

    private static void appendValue(StringBuffer sb, Object value) {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            for (int i = 0; i < b.length; i++)
                sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        } else if (value instanceof RowValue) {
            ((RowValue) value).appendTo(sb);
        } else {
            sb.append(value);
        }
    }
}
