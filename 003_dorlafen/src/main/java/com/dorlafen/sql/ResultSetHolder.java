/*
 * Carries a value together with optional column metadata, a list of rows and two int arrays.
 * createResultSet turns source and metaData into a one-column UpdatableResultSet, or returns null
 * while no rows are set.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetHolder {
    public Object value;
    public ColumnMeta source;
    public com.dorlafen.global.ObjectArrayList metaData;
    public int batchRange[];
    public int updateCounts[];

    public ResultSetHolder() {

    }

    public ResultSetHolder(Object source) {
        value = source;
    }

    public static boolean isValid(ResultSetHolder rs) {
        // Accepts null and is false for it; otherwise the value must be non-null.
        return rs != null && rs.value != null;
    }

    /** DbfTable's name for isValid: generated keys were asked for (value = the key columns). */
    public static boolean isRequested(ResultSetHolder rs) {
        return isValid(rs);
    }

    public ResultSet createResultSet()
            throws SQLException {
        // metaData supplies the rows and source the single column; the result has no catalog.
        return metaData == null ? null : (new UpdatableResultSet(
                new ColumnMeta[]{source},
                metaData,
                (String) null));
    }
}
