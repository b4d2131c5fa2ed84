package com.dorlafen.sql;

import com.dorlafen.expression.ExpressionFactory;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.sql.SQLException;

/**
 * Tables are guarded by this object's monitor and the object cache by its own, so the two maps
 * never share a lock.
 */
public class ObjectRegistry {
    private ObjectMap tables = new ObjectMap(2, true);
    private ObjectMap objectCache = new ObjectMap(50, true);    

    /**
     * Add a table with a name. If the table exists and existsOk is set,
     * the operation will be ignored.
     * 
     * @param existsOk
     *            true if it is ok for a table to already exist.
     * @param tableName
     *            The name of the table.
     * @param table
     *            The table object.
     * @return 1 if the table was stored, 0 if the operation was ignored.
     * @throws java.sql.SQLException
     */
    public synchronized int addTable(final boolean existsOk,
                                     final String tableName,
                                     final Object table)
    throws SQLException {
        // An existing name is replaced, still returning 1, unless existsOk is set.
        if (tables.get(tableName) != null) {
            if (existsOk) {
                return 0;
            }
        }

        tables.put(tableName, table);
        return 1;
    }

    /**
     * Drop a table from the object registry.
     * 
     * @param exists
     *            true to return 0 instead of failing when the table is missing.
     * @param tableName
     *            The name of the table.
     * @return 1 if the table was found, 0 if it was missing.
     * @throws java.sql.SQLException
     */
    synchronized public int dropTable(final boolean exists,
                                      final String tableName) throws SQLException {
        // Verify that the table exists.
        Object table = tables.lookup(tableName);

        // A missing table returns 0 if exists is set. Otherwise it fails with code 212992.
        if (table == null) {
            if (exists) {
                return 0;
            }

            throw SQLState.SQLException(
                    "Failed to drop table " + tableName + " because it doesn't exist.",
                    212992);
        }

        return 1;
    }

    /**
     * Search for a table whose registered name, used as a wildcard pattern,
     * matches the given value.
     * 
     * @param likeExpression
     *            The value to match.
     * @return the table, or null on no match.
     * @throws java.sql.SQLException
     */
    synchronized public Object findMatchingTable(final String likeExpression) throws SQLException {
        // Registered names act as the patterns and the argument is the value tested. The first key
        // to match in key order wins.
        Object match = null;

        if (tables.size() > 0) {
            Object[] keys = tables.keys();

            for (int i = 0; i < keys.length; i++) {
                if (matchesLikePattern(likeExpression, (String)keys[i])) {
                    match = tables.get(keys[i]);
                    break;
                }
            }
        }

        return match;
    }
    
    /**
     * Put an object in the object cache.  If the object exists, the
     * operation may or may not be ignored, depending on the "ignoreIfExists" 
     * flag.  
     * @param ignoreIfExists 		True if to ignore the operation if an object
     * 								by the same name exists.
     * @param name					The object name.
     * @param object				The object.
     * @return 1 if the object was stored, 0 if the operation was ignored.
     * @throws java.sql.SQLException
     */
    public int putCachedObject(final boolean ignoreIfExists, final String name, 
    		final Object object) throws SQLException {  	
        // The check and the put share one lock, so with ignoreIfExists only the first of several
        // concurrent callers stores.
        synchronized (objectCache) {
        	// check the object cache.
        	if (objectCache.get(name) != null) {
        		if (ignoreIfExists) {
        			return 0;
        		}
        	}

        	objectCache.put(name, object);
        	return 1;
        }
    }

    /**
     * Get the object with the given name. 
     * @param 	name 	The name of the object.
     * @return
     * 			The object with the given name, or null, if no such object 
     * 			exists in the objectCache.
     */ 
    public Object getCachedObject(final String name) {
		synchronized (objectCache) {
			return objectCache.get(name);
		}
    }
    
    /**
     * Get the object with the given name. 
     * @param name 	The name of the object.
     * @return
     * 			The object with the given name, or null, if no such object 
     * 			exists in the objectCache.
     */ 
    public Object peekCachedObject(final String name) {
		synchronized (objectCache) {
			return objectCache.lookup(name);
		}
    }   
    
    /**
     * Utility method to determine if a string contains a wildcard.
     * 
     * @param testValue
     *            The value to test.
     * @return true if the string contains a wildcard.
     */
    public static final boolean hasWildcards(final String testValue) {
        // Only * and ? count as wildcards here; % and _ are matched literally.
        return (testValue.indexOf('*') >= 0) || (testValue.indexOf('?') >= 0);
    }

    /**
     * Utility method to evaluate whether a value matches a LIKE pattern.
     * 
     * @param testValue
     *            The value to test.
     * @param match
     *            The test condition, which can contain * or ? wildcards.
     * @return true if the string matches the pattern.
     * @throws java.sql.SQLException
     */
    public static final boolean matchesLikePattern(final String testValue, String match)
    throws SQLException {
        // Literal % and _ are escaped with a backslash first, so "a_*" becomes "a\_%". The escape
        // character is passed only if something was escaped.
        Character escapeChar = null;

        // First escape any percents and underlines.
        if (match.indexOf('%') >= 0) {
            escapeChar = new Character('\\');
            match = StringCodec.replace(match, "%", "\\%");
        }

        if (match.indexOf('_') >= 0) {
            if (escapeChar == null) {
                escapeChar = new Character('\\');
            }
            match = StringCodec.replace(match, "_", "\\_");
        }

        // Now replace wildcards.
        if (match.indexOf('*') >= 0) {
            // Wildcards are translated only after escaping, so the % and _ they produce stay
            // unescaped.
            match = StringCodec.replace(match, "*", "%");
        }

        if (match.indexOf('?') >= 0) {
            match = StringCodec.replace(match, "?", "_");
        }

        // Build a LIKE expression and evaluate it.
        return ExpressionFactory.create(1072,
                testValue, match, escapeChar, null).evaluate(96, null) == Boolean.TRUE;
    }
}
