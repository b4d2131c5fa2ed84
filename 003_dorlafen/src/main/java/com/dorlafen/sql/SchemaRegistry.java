package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;

import java.sql.SQLException;

/**
 * tables is guarded by this object's monitor and cachedObjects by its own, so the two maps never
 * share a lock.
 */
public class SchemaRegistry {
    private ObjectMap tables;
    private ObjectMap cachedObjects;

    public SchemaRegistry() {
        tables = new ObjectMap(2, true);
        cachedObjects = new ObjectMap(50, true);
    }

    public int tableCount() {
        return tables.size();
    }

    public synchronized int addTable(boolean ifExists, String name
            , Object schema)
            throws SQLException {
        // An existing name is replaced unless ifExists is set. In that case 0 is returned and the
        // old entry is kept.
        if (tables.getValue(name) != null &&
                ifExists)
            return 0;
        tables.put(name, schema);
        return 1;
    }

    public synchronized int dropTable(boolean b, String name)
            throws SQLException {
        // A missing table returns 0 when b is set and throws otherwise.
        if (tables.remove(name) == null) {
            if (b)
                return 0;
            throw SQLState.SQLException("Failed to drop table "
                            + name
                            + " because it doesn't exist."
                    , 212992);
        }
        return 1;
    }

    /**
     * Retrieves the stored object of the first table whose name pattern
     * matches the given name, or {@code null} if there is none.
     *
     */
    public synchronized Object findTable(String name) throws SQLException {
        Object retValue = null;
        if (tables.size() > 0) {
            // The stored names are the patterns and name is the value. The first matching key in
            // getKeys order wins.
            final Object[] names = tables.getKeys();
            for (int i = 0; i < names.length; i++) {
                if (matchesLike(name, (String) names[i])) {
                    retValue = tables.getValue(names[i]);
                    break;
                }
            }
        }

        return retValue;
    }

    public int addCachedObject(boolean ifExists, String name
            , Object cachedObject) throws SQLException {
        synchronized (cachedObjects) {
            if (cachedObjects.getValue(name) != null &&
                    ifExists)
                return 0;

            cachedObjects.put(name, cachedObject);
            return 1;
        }
    }

    public Object getCachedObject(String name) {
        synchronized (cachedObjects) {
            return cachedObjects.getValue(name);
        }
    }

    public Object peekCachedObject(String key) {
        synchronized (cachedObjects) {
            // Unlike getCachedObject, this removes the entry it returns.
            return cachedObjects.remove(key);
        }
    }

    /**
     * Checks whether a string contains a multi- or single-character wildcard.
     *
     * @param s a string
     * @return <code>true</code> if <code>s</code> contains a wildcard
     */
    public static final boolean hasWildcard(String s) {
        return s.indexOf('*') >= 0 || s.indexOf('?') >= 0;
    }

    /**
     * Tells whether a string matches a wildcard pattern. * stands for any
     * number of arbitrary characters and ? for a single character; the SQL
     * LIKE characters % and _ are matched literally.
     *
     * @param value   a non-{@code null} string to match against the pattern
     * @param pattern a non-{@code null} pattern to match against the value
     * @return {@code true} if the string matches, {@code false} otherwise
     */
    public static final boolean matchesLike(String value, String pattern)
            throws SQLException {

        // Stays null unless the pattern held % or _. The match counts only when the result is
        // Boolean.TRUE.
        Character escape = null;

        // First, escape the LIKE wildcards in the pattern.
        if (pattern.indexOf('%') >= 0) {
            escape = new Character('\\');
            pattern = StringUtils.replace(
                    pattern, "%", "\\%");
        }
        if (pattern.indexOf('_') >= 0) {
            if (escape == null) {
                escape = new Character('\\');
            }
            pattern = StringUtils.replace(
                    pattern, "_", "\\_");
        }

        // Then replace the '*' and '?' with SQL LIKE % and _.
        if (pattern.indexOf('*') >= 0) {
            pattern = StringUtils.replace(
                    pattern, "*", "%");
        }
        if (pattern.indexOf('?') >= 0) {
            pattern = StringUtils.replace(
                    pattern, "?", "_");
        }

        // Finally, use comparison and return
        return AggregateExpression.build(1072, value, pattern, escape, null)
                .evaluate(96, null) == Boolean.TRUE;
    }
}
