package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The factory of CachedTable2's pool of opened tables. The creator is {connection, the table's
 * name, its source}: a RoutineInfo (a stored query without parameters) is run once and its rows
 * are kept in a CachedTable2 entry, which every caller reads through its own DerivedResultSet;
 * a String (a view's SQL, openTableByName) is run and its DerivedResultSet is the pooled value.
 */
class TableLoader implements ObjectFactory {

    TableLoader() {
    }

    public Object create(String key, int mask, Object creator, int priority, Session session,
            Object old) throws SQLException {
        Object[] args = (Object[]) creator;
        BaseConnection conn = (BaseConnection) args[0];
        QualifiedName name = (QualifiedName) args[1];
        if (args[2] instanceof RoutineInfo) {
            StatementImpl st = (StatementImpl) conn.createStatement();
            try {
                ResultSet rs = st.executeQuery(((RoutineInfo) args[2]).sql);
                try {
                    return new CachedTable2(key, name.getName(), snapshot(rs), priority,
                            session.lockTimeout, session.timeout);
                } finally {
                    rs.close();
                }
            } finally {
                st.close();
            }
        }
        StatementImpl st = (StatementImpl) conn.createStatement();
        try {
            return new DerivedResultSet(name, null, (BaseResultSet) st.executeQuery((String) args[2]),
                    st, session, session.charset);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /** The rows of the result, read once (DerivedResultSet reads a clone of them). */
    private static UpdatableResultSet snapshot(ResultSet rs) throws SQLException {
        if (rs instanceof UpdatableResultSet)
            return (UpdatableResultSet) rs;
        return ((CachedResultSet) rs).takeSnapshot();
    }
}
