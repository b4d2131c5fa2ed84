/*
 * Gathers SET TRANSACTION settings into an AlterSpec keyed by option code, 169 for isolation level
 * and 178 for access mode, and refuses a second value for the same code. readOptions then turns
 * the map into an instance.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class TransactionOptions {
    /**
     * null means the access mode was not given, and -80298029 marks an isolation level left unset.
     */
    Boolean readOnly = null;
    int isolationLevel = -80298029;

    /**
     * A code already present raises syntax error 270336, so each option is accepted only once.
     */
    protected static void setOption(AlterSpec q, int n, Object key) throws SQLException {
        if (q.contains(n)) {
            throw SQLState.SQLException(new StringBuffer().append("Syntax Error: SET TRANSACTION ").append(optionName(n)).append("properity more than one time.").toString(), 270336);
        }
        q.put(n, key);
    }

    /**
     * Unknown codes are named by their number; for example, 5 gives UNKNOWN OPTION 5.
     */
    private static String optionName(int n) {
        switch (n) {
            case 169:
                return "isolation level";
            case 178:
                return "transaction access mode";
        }
        return new StringBuffer().append("UNKNOWN OPTION ").append(n).toString();
    }

    /**
     * Reads only the codes present in q; the 178 value must be a Boolean and the 169 value a
     * Number.
     */
    protected static TransactionOptions readOptions(AlterSpec q) throws SQLException {
        TransactionOptions t = new TransactionOptions();
        if (q.contains(178)) {
            t.readOnly = ((Boolean) q.get(178));
        }
        if (q.contains(169)) {
            t.isolationLevel = ((Number) q.get(169)).intValue();
        }
        return t;
    }
}
