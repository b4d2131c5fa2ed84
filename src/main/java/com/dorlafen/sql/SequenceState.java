package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

import java.sql.Types;

/**
 * What NEXTVAL and CURRVAL know of one sequence (SequenceRegistry.getState): the SQL type of its
 * values, the values already taken from the sequence file but not handed out yet (the first is
 * the next one), and the value NEXTVAL gave last, which is what CURRVAL returns.
 */
class SequenceState {

    /** SQL type of the values: TINYINT, SMALLINT, INTEGER or BIGINT. */
    int sqlType = Types.BIGINT;

    /** Values taken from the file and not handed out yet, as Integer or Long. */
    ObjectArrayList values = new ObjectArrayList();

    /** The value NEXTVAL gave last; null before the first NEXTVAL. */
    Number currentValue;
}
