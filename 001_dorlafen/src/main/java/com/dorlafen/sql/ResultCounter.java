/*
 * Counts rows by copying the plan's current index in readCount; resetCount sets the count back to
 * zero, which isEmpty reports as empty.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class ResultCounter extends Counter {
    int count;

    @Override
    protected void readCount(QueryPlan connection) 
            throws SQLException {
        count = connection.getCurrentIndex();
    }

    @Override
    protected void resetCount() {
        count = 0;
    }

    @Override
    protected boolean isEmpty() {
        return (count == 0);
    }
}
