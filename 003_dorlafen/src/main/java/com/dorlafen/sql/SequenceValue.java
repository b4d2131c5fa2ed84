package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.Expression;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;

import java.sql.SQLException;
import java.sql.Types;

/**
 * <p>Title: com.dorlafen.sql.SequenceValue</p>
 * <p>Description: The SequenceValue class is used to handle the NEXTVAL and
 * CURRVAL functions.
 * </p>
 */

public class SequenceValue implements Expression {
    // Sequence definitions
    DatabaseFile sequence;

    // Key built from the sequence and the connection ID.
    String sequenceKey;

    // Connection ID to make references to this sequence generator clear.
    int connId;

    // Sequence value function being used; 149 is NEXTVAL, anything else CURRVAL.
    int function;

    /**
     * sequenceName may be a ColumnReference (its name is used), a QualifiedName, a ColumnSource or a
     * String; any other type throws before the sequence is looked up.
     */
    protected SequenceValue(BaseConnection conn, int function, Object sequenceName)
            throws SQLException {
        // Initialize some state information.
        this.function = function;

        // Determine the sequence whose value this function is using. This
        // may require type conversion.
        if (sequenceName instanceof ColumnReference)
            sequenceName = ((ColumnReference) sequenceName).getName();
        QualifiedName sd = null;
        if (sequenceName instanceof QualifiedName)
            sd = (QualifiedName) sequenceName;
        else if (sequenceName instanceof ColumnSource) {
            ColumnSource cll = (ColumnSource) sequenceName;
            // A two-part name list becomes schema and sequence name; lists of any other size are
            // joined into one unqualified name.
            if (cll.size() == 2)
                sd = new QualifiedName(cll.getItemString(0), null,
                        cll.getItemString(1), null);
            else
                sd = new QualifiedName(cll.joinAll());
        } else if (sequenceName instanceof String) {
            String qualifiedName = (String) sequenceName;

            // If this is a qualified name, we need a qualified identifier.
            int period = qualifiedName.indexOf('.');
                // The split is at the first period only: "a.b.c" gives schema "a" and name "b.c".
                // A name with no period, or starting with one, stays unqualified.
                if (period > 0 && period < qualifiedName.length()) {
                String schema = qualifiedName.substring(0, period);
                    String table = qualifiedName.substring(period + 1);
                sd = new QualifiedName(schema, null, table, null);
            } else
                sd = new QualifiedName(qualifiedName);
        } else {
            throw SQLState.SQLException(
                    new StringBuffer()
                            .append((function == 149)
                                    ? "NEXTVAL"
                                    : "CURRVAL")
                            .append(" function expects a string parameter but you used ")
                            .append(sequenceName).append(".").toString(),
                    270336);
        }

        // Look up the sequence.
        connId = conn.getConnectionId();
        // connId must already be set here, because getSequenceKey below uses it.
        sequence = SequenceRegistry.getSequence(conn, sd);

        // Make sure that the sequence really exists.
        if (!sequence.exists()) {
            // sequenceKey is only assigned once the sequence is known to exist.
            throw SQLState.SQLException(new StringBuffer().append("Failed to get sequence ")
                    .append(sequence).append(" because it doesn't exist.").toString(), 212992);
        } else {
            // Key for this sequence on this connection.
            sequenceKey = AbstractTable.buildKeyPrefix(sequence, connId);
        }
    }

    public int getSqlType() {
        try {
            // If the state lookup fails, BIGINT is reported instead of propagating the exception.
            return SequenceRegistry.getState(this).sqlType;
        } catch (SQLException sql) {
            return Types.BIGINT;
        }
    }

    // Byte width of the value for its SQL type.
    public int getJdbcType(int maxWidth, int maxDecimal, String characterSet) throws SQLException {
        switch (getSqlType()) {
            case Types.TINYINT:
                return 1;

            case Types.INTEGER:
                return 4;

            case Types.SMALLINT:
                return 2;

            // Every other type, including the BIGINT fallback from getSqlType, takes 8 bytes.
            default:
                return 8;
        }
    }

    public Object evaluate(int maxWidth, String characterSet) throws SQLException {
        SequenceState stats = SequenceRegistry.getState(this);
        // Holding the state's lock makes the emptiness check, refill and read one step for threads
        // using the same state.
        synchronized (stats) {
            // For NEXTVAL, refill the cached values when they are empty and
            // take the first one as the current value.
            if (function == 149) {
                if (stats.values.size() == 0) {
                    SequenceRegistry.allocateValues(this, stats);
                }
                stats.currentValue = (Number) stats.values.take(0);
            }

            // CURRVAL never allocates; it returns whatever value is already stored in the state.
            return stats.currentValue;
        }
    }

    /**
     * Appends nothing for this sequence function.
     *
     * @param sql The string buffer to use.
     * @return The same string buffer, unchanged.
     */
    public StringBuffer appendSQL(StringBuffer sql) {
        return sql;
    }

    public Object clone() {
        // The clone is this same object, so copies share the sequence and key.
        return this;
    }
}
