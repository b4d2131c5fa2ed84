/*
 * Defines a synthetic one-bit BIT column named _LockFlag_ whose value is worked out on each
 * evaluation from whether the owning ParameterExpr reports itself locked.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class LockFlagColumn
        extends ColumnInfo {

    LockFlagColumn(ParameterExpr rc)
            throws SQLException {
        super(rc, rc, -16777218,
                "_LockFlag_",
                java.sql.Types.BIT,
                1,
                1,
                0,
                0,
                null);

    }

    public Object evaluate(int col, String subTable)
            throws SQLException {
        return ((ParameterExpr) getOwnerConnection()).isLocked()
                ? Boolean.TRUE
                : Boolean.FALSE;
    }
}
