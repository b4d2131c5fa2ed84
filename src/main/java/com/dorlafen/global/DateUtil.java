package com.dorlafen.global;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Date texts as DocumentTable's type sampling reads them: parse gives the JDBC escape forms
 * (Clock.parseDateTime: yyyy-mm-dd a java.sql.Date, hh:mm:ss a Time, both a Timestamp; else null),
 * parseWithPatterns the first of the connection's patterns the whole text is of, as the SQL type
 * asked (91 DATE, 92 TIME, 93 TIMESTAMP), or null.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** Clock's wall-clock conversions (DataFile and DbfBaseColumn call them by this class). */
    public static long toMillis(Date date) {
        return Clock.toMillis(date);
    }

    public static Date fromMillis(long wallMillis) {
        return Clock.fromMillis(wallMillis);
    }

    public static Date parse(String text) throws SQLException {
        return Clock.parseDateTime(text);
    }

    public static Date parseWithPatterns(int sqlType, String text, FormatPattern[] patterns) {
        if (patterns == null || text == null)
            return null;
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i] == null)
                continue;
            Date d = patterns[i].parseWhole(text.trim());
            if (d != null) {
                switch (sqlType) {
                case java.sql.Types.DATE:
                    return new java.sql.Date(d.getTime());
                case java.sql.Types.TIME:
                    return new Time(d.getTime());
                default:
                    return new Timestamp(d.getTime());
                }
            }
        }
        return null;
    }
}
