package com.dorlafen.aggregate;

import java.sql.SQLException;

/**
 * Fills a result row from the select list while the cursors stand on one row (a refreshed row,
 * DatabaseMetaBase.extendArray). The flags and charset are the session's.
 */
public final class ArrayCopier {

    private ArrayCopier() {
    }

    /**
     * Puts the value of each expression of exprs into the slot of the same index of row; the
     * slots of row past exprs.length are left as they are.
     */
    public static void copy(Object[] exprs, Object[] row, int flags, String charset)
            throws SQLException {
        for (int i = 0; i < exprs.length; i++) {
            row[i] = ExpressionEvaluator.evaluate(exprs[i], flags, charset);
        }
    }
}
