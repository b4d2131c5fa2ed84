/*
 * Defines a contract for binding one value into a statement parameter slot chosen by index,
 * together with integer constants that implementers and callers share.
 */
package com.dorlafen.sql.common;

import java.sql.SQLException;

public interface ParameterSetter {

    // Signed code values; each positive code has a negated counterpart.
    int POS_9999 = 9999;
    int NEG_9999 = -9999;
    int POS_100 = 100;
    int NEG_100 = -100;
    int POS_101 = 101;
    int NEG_101 = -101;
    int POS_102 = 102;
    int NEG_102 = -102;
    int POS_103 = 103;
    int NEG_103 = -103;
    int POS_200 = 200;
    int NEG_200 = -200;
    int POS_201 = 201;
    int NEG_201 = -201;
    int POS_202 = 202;
    int NEG_202 = -202;
    int POS_203 = 203;
    int NEG_203 = -203;
    int POS_300 = 300;
    int NEG_300 = -300;
    int POS_301 = 301;
    int NEG_301 = -301;


    /**
     * Implementations may throw SQLException to report that binding failed.
     */
    void setParameter(int index, SqlParameterValue sqlParameterValue) throws SQLException;
}
