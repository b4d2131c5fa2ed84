/*
 * Expression that reads a sequence. Function 149, named NEXTVAL in the error text, takes the next
 * value; any other value, named CURRVAL, repeats the current one. The constructor resolves the
 * sequence once, and getValue then works on the SequenceState returned by SequenceManager, under
 * that state's lock.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.expr.ColumnBinding;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnSpec;

import java.sql.SQLException;

public class SequenceValue
        implements Expression {
    int sessionId;
    DbfFileHandle sequence;
    String sequenceName;
    int function;

    protected SequenceValue(BaseDriver driver, int n, Object column) throws SQLException {
        this.function = n;

        if ((column instanceof ColumnBinding)) {
            column = ((ColumnBinding) column).unwrap();
        }
        ColumnSpec col;
        if ((column instanceof ColumnSpec)) {
            col = (ColumnSpec) column;
        } else if ((column instanceof String)) {
            String str = (String) column;
            int p = str.indexOf('.');
            // Splits at the first dot: s.seq gives schema s and name seq, and a.b.c gives a and
            // b.c. A name like .seq, with the dot at 0, is kept whole.
            if ((p > 0) && (p < str.length())) {
                String schemaName = str.substring(0, p);
                String columnName = str.substring(p + 1);
                col = new ColumnSpec(schemaName, null, columnName, null);
            } else {
                col = new ColumnSpec(str);
            }
        } else {
            throw SQLState.SQLException(new StringBuffer().append(n == 149 ? "NEXTVAL" : "CURRVAL")
                    .append(" function expects a string parameter but you used ").append(column).append(".").toString(), 270336);
        }
        // The session id together with the sequence forms sequenceName.
        this.sessionId = driver.getSessionId();
        this.sequence = SequenceManager.findSequence(driver, col);
        if (!this.sequence.exists()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to get sequence ").append(this.sequence).append(" because it doesn't exist.").toString(), 212992);
        }

        this.sequenceName = com.dorlafen.sql.BaseTable.makeKey(this.sequence, this.sessionId);
    }

    /**
     * For 149, an empty value list is refilled first, then its first value is removed and stored
     * as current. Other functions return current unchanged.
     */
    public Object getValue(int sqlType, String constraint) throws SQLException {
        com.dorlafen.sql.SequenceState seq = SequenceManager.getState(this);
        synchronized (seq) {
            if (this.function == 149) {
                if (seq.values.size() == 0) {
                    SequenceManager.refill(this, seq);
                }
                seq.current = ((Number) seq.values.removeAt(0));
            }
            return seq.current;
        }
    }

    /**
     * Maps getType 5 to 2, -6 to 1 and 4 to 4; anything else, -5 included, maps to 8.
     */
    public int getSqlType(int dataType) throws SQLException {
        switch (getType()) {
            case 5:
                return 2;
            case -6:
                return 1;
            case 4:
                return 4;
        }
        return 8;
    }

    public int getType() {
        try {
            return SequenceManager.getState(this).type;
        } catch (SQLException ex) {
        }
        // Returns -5 when the state lookup throws.
        return -5;
    }

    /**
     * Appends nothing and returns the buffer as given.
     */
    public StringBuffer appendTo(StringBuffer prepared) {
        return prepared;
    }

    /**
     * Returns this same instance, so a clone shares its sequence and state.
     */
    public Object clone() {
        return this;
    }
}
