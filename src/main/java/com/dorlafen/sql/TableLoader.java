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
 * a String (a view's stored CREATE VIEW text, openTableByName) is run and its DerivedResultSet is
 * the pooled value.
 */
class TableLoader implements ObjectFactory {

    TableLoader() {
    }

    public Object create(String key, int mask, Object creator, int priority, Session session,
            Object old) throws SQLException {
        Object[] args = (Object[]) creator;
        BaseConnection conn = (BaseConnection) args[0];
        QualifiedName name = (QualifiedName) args[1];
        String sql = args[2] instanceof RoutineInfo ? ((RoutineInfo) args[2]).sql : (String) args[2];
        // the table sources move through the rows by relative steps: a scrollable result
        StatementImpl st = (StatementImpl) conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        // a stored query names its tables without a catalog: it runs in its database's catalog (the
        // name's catalog and schema, under the current catalog as BaseConnection resolves the
        // name); a view's text (kept in the connection's view file) runs as it was defined
        String current = conn.getCatalog();
        String catalog = args[2] instanceof RoutineInfo ? QualifiedName.joinQualified(name.getCatalog(), name.getSchema()) : null;
        if (catalog != null && current != null && com.dorlafen.transfer.DatabaseFile.rootIndex(catalog) == -1)
            catalog = current + '/' + catalog;
        try {
            com.dorlafen.global.ObjectArrayList[] names = new com.dorlafen.global.ObjectArrayList[1];
            if (catalog != null)
                conn.setCatalog(catalog);
            ResultSet rs;
            try {
                rs = query(conn, st, sql, names);
            } finally {
                if (catalog != null)
                    conn.setCatalog(current);
            }
            if (args[2] instanceof RoutineInfo) {
                try {
                    return new CachedTable2(key, name.getName(), snapshot(rs), priority,
                            session.lockTimeout, session.timeout);
                } finally {
                    rs.close();
                    st.close();
                }
            }
            return new DerivedResultSet(name, names[0], (BaseResultSet) rs, st, session, session.charset);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /**
     * The rows of a stored text: a view is kept as its CREATE VIEW statement (BaseConnection's
     * view file), whose SELECT is run and whose column-name list (CREATE VIEW v (a, b) AS ...)
     * goes to names[0]; any other text runs as the query it is.
     */
    private static ResultSet query(BaseConnection conn, StatementImpl st, String sql,
            com.dorlafen.global.ObjectArrayList[] names) throws SQLException {
        ParsedCatalog parsed = conn.parse(sql);
        if (parsed.statements.size() == 1 && parsed.statements.get(0) instanceof CreateViewStatement) {
            names[0] = ((CreateViewStatement) parsed.statements.get(0)).cursorState;
            parsed.statements.set(0, ((CreateViewStatement) parsed.statements.get(0)).owner);
            return (ResultSet) st.executeInternal(0x45, new CachedStatement(conn, parsed, sql), (Object) null);
        }
        return st.executeQuery(sql);
    }

    /** The rows of the result, read once (DerivedResultSet reads a clone of them). */
    private static UpdatableResultSet snapshot(ResultSet rs) throws SQLException {
        if (rs instanceof UpdatableResultSet)
            return (UpdatableResultSet) rs;
        return ((CachedResultSet) rs).takeSnapshot();
    }
}
