/*
 * Collects SET TRANSACTION options into an AlterTableSpec map and rejects an option that is given
 * twice. It then turns the map into a TransactionOptions holding the access mode and the isolation
 * level.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class TransactionOptions {

    /**
     * Null means no access mode was given; fromOptions sets it only when key 150 is present.
     */
    Boolean readOnly = null;

    int isolationLevel = -80298029;

    protected static void setTransactionOption(
            AlterTableSpec options, int option, Object value)
            throws SQLException {

        if (options.containsKey(option)) {
            throw SQLState.SQLException(
                    "Syntax Error: SET TRANSACTION " +
                            describeOption(option) + "properity more than one time.",
                    270336);
        } else {
            options.put(option, value);
        }
    }

    private static String describeOption(int option) {
        switch (option) {
            // Options 141 and 142 share the isolation level description because 141 falls through
            // to 142.
            case 141:

            case 142:
                return ("isolation level"); // NOI18N
            case 150:
                return ("transaction access mode"); // NOI18N
        }
        return new StringBuffer().append("UNKNOWN OPTION ").append(option).
                toString(); // NOI18N
    }

    protected static TransactionOptions fromOptions(
            int transactionLevel, AlterTableSpec options)
            throws SQLException {
        TransactionOptions toReturn = new TransactionOptions();

        if (options.containsKey(150)) {
            toReturn.readOnly = (Boolean)
                    options.get(150);
        }

        // The isolation level is read under whatever key is passed as transactionLevel, and its
        // value must be a Number; without that key the initial value stays.
        if (options.containsKey(transactionLevel)) {
            toReturn.isolationLevel = ((Number)
                    options.get(transactionLevel)).
                    intValue();
        }

        return toReturn;
    }
}
