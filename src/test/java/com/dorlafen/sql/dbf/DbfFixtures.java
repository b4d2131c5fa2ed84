package com.dorlafen.sql.dbf;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.sql.Condition;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.SingleKeyEncoder;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.sql.ValueSource;
import com.dorlafen.storage.Session;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;

/** Setups the DBF tests share: a connection on a folder, an index key definition, a column of ids, an index search. */
public class DbfFixtures {

    /** A DBF connection on folder; the test is skipped while the DBF driver or its connection class is not in the build. */
    public static Connection connect(File folder) throws Exception {
        try {
            Class.forName("com.dorlafen.sql.dbf.DBFDriver");
            Class.forName("com.dorlafen.sql.dbf.DbfDatabase");
        } catch (ClassNotFoundException e) {
            Assume.assumeTrue("the DBF driver is not built yet", false);
        }
        return DriverManager.getConnection("jdbc:dbf:" + folder.getPath());
    }

    /** An ascending index key: its expression, key length and tag name. */
    public static StatementInfo key(String expression, int keyLength, String tag) throws Exception {
        StatementInfo key = new StatementInfo();
        key.expression = expression;
        key.keyLength = keyLength;
        key.descending = new boolean[] { false };
        key.setIndexName(tag);
        return key;
    }

    /** Key number i of n, in scrambled order (p is prime to n), so inserts hit every node. */
    public static String scrambled(int i, int p, int n) {
        return String.format("K%05d", (long) i * p % n);
    }

    /** The query's first column as ints, each followed by a space. */
    public static String ids(Statement statement, String query) throws Exception {
        ResultSet rows = statement.executeQuery(query);
        StringBuilder ids = new StringBuilder();
        while (rows.next()) {
            ids.append(rows.getInt(1)).append(' ');
        }
        rows.close();
        return ids.toString();
    }

    /** The record numbers an index gives for a condition on its key, as the query compiler asks. */
    public static List<Long> rows(DbfFile index, int operator, Object value, Session session, String cs) throws Exception {
        ValueSource source = index.resolveExpression(null, new Condition(1, operator, null, value, "KEY", null, 0),
                new SingleKeyEncoder(operator, new int[] { 0 }, new Object[] { value }, Types.VARCHAR), "t", session, cs);
        List<Long> found = new ArrayList<Long>();
        ByteCursor at = new ByteCursor();
        source.beforeFirst(at);
        while (source.next(at)) {
            found.add(source.getRowId(at));
        }
        return found;
    }
}
