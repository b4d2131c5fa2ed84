package com.dorlafen.aggregate;

/**
 * Questions the query compiler asks of expression trees.
 */
public final class Expressions {

    private Expressions() {
    }

    /**
     * Whether the tree holds an aggregate function call (so it can only be computed per group,
     * as a HAVING term is).
     */
    public static boolean containsAggregate(Object tree) {
        if (tree instanceof AggregateFunction)
            return true;
        if (tree instanceof AggregateExpression) {
            AggregateExpression e = (AggregateExpression) tree;
            return containsAggregate(e.left) || containsAggregate(e.right);
        }
        if (tree instanceof TableMeta)
            return containsAggregate(((TableMeta) tree).getArgs());
        if (tree instanceof UnaryExpression)
            return containsAggregate(((UnaryExpression) tree).operand);
        if (tree instanceof NaryExpression)
            return containsAggregate(((NaryExpression) tree).operands);
        if (tree instanceof WrappedExpression)
            return containsAggregate(((WrappedExpression) tree).inner);
        if (tree instanceof ColumnReference)
            return containsAggregate(((ColumnReference) tree).getSource());
        if (tree instanceof Object[]) {
            Object[] items = (Object[]) tree;
            for (int i = 0; i < items.length; i++)
                if (containsAggregate(items[i]))
                    return true;
        }
        return false;
    }

    /**
     * The name of the SQL type of an expression's values (a bound column's type, else the type
     * the expression gives, as Column.typeName names it), the type an index condition built on it
     * searches with; null when only the row knows the type.
     */
    public static String dataTypeOf(Object expr) {
        int type;
        if (expr instanceof ColumnReference)
            type = ((ColumnReference) expr).getDataType();
        else
            type = com.dorlafen.expr.TypeChecker.typeOf(expr);
        if (type == com.dorlafen.expr.TypeChecker.UNKNOWN || type == java.sql.Types.NULL)
            return null;
        return com.dorlafen.sql.Column.typeName(type);
    }

    /** Whether the array is absent or has no entries. */
    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }
}
