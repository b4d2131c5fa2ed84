package com.dorlafen.global;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Builds the engine's SQLException and SQLWarning objects from its int error codes. The code is
 * kept as the vendor error code, and the five-character SQLSTATE is the code written as five
 * upper-case hex digits: 0x22000 is "22000", 0x0A000 is "0A000", 0x42001 is "42001".
 */
public final class SQLState {

    /**
     * The running VM as major*10+minor of the specification version: 14 for 1.4, 18 for 1.8,
     * 110 for 11 (versions from 9 on have no minor part, so they are major*10).
     */
    public static final int currentVMVersion = vmVersion(System.getProperty("java.specification.version"));

    private SQLState() {
    }

    static int vmVersion(String spec) {
        if (spec == null)
            return 0;
        try {
            int dot = spec.indexOf('.');
            if (dot < 0)
                return Integer.parseInt(spec.trim()) * 10;
            int major = Integer.parseInt(spec.substring(0, dot));
            int end = dot + 1;
            while (end < spec.length() && Character.isDigit(spec.charAt(end)))
                end++;
            int minor = end > dot + 1 ? Integer.parseInt(spec.substring(dot + 1, end)) : 0;
            return major == 1 ? 10 + minor : major * 10 + minor;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True on a 1.4 VM before 1.4.2, whose NIO file channels and locks fail on SMB (Samba) mounts;
     * callers then keep to plain file streams.
     */
    public static boolean hasLameNIO4Samba() {
        if (currentVMVersion != 14)
            return false;
        String version = System.getProperty("java.version", "");
        return version.startsWith("1.4.0") || version.startsWith("1.4.1");
    }

    /**
     * The SQLSTATE of an error code: its five low hex digits, upper case, zero-padded.
     */
    public static String getSQLState(int code) {
        String hex = Integer.toHexString(code & 0xFFFFF).toUpperCase();
        return "00000".substring(hex.length()) + hex;
    }

    public static SQLException SQLException(String message, int code) {
        return new SQLException(message, getSQLState(code), code);
    }

    /**
     * Wraps a throwable: the message is the throwable's own (its class name when it has none) and
     * the throwable becomes the cause.
     */
    public static SQLException SQLException(Throwable cause, int code) {
        return SQLException(null, cause, code);
    }

    /**
     * A null message takes the cause's message (or, if that is null too, the cause's toString).
     */
    public static SQLException SQLException(String message, Throwable cause, int code) {
        if (message == null && cause != null)
            message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        SQLException e = new SQLException(message, getSQLState(code), code);
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    /**
     * A new exception with the given message and the state and code of the one it reports,
     * which is chained behind it as its next exception and set as its cause.
     */
    public static SQLException setNextException(String message, SQLException next) {
        SQLException e = new SQLException(message, next.getSQLState(), next.getErrorCode());
        e.setNextException(next);
        e.initCause(next);
        return e;
    }

    public static SQLWarning SQLWarning(String message, int code) {
        return new SQLWarning(message, getSQLState(code), code);
    }

    /**
     * Turns an exception into a warning with the same message, SQLSTATE and code; a throwable that
     * is no SQLException gets the state of code 0x60000 (general error).
     */
    public static SQLWarning SQLWarning(Throwable t) {
        SQLWarning w;
        if (t instanceof SQLException) {
            SQLException e = (SQLException) t;
            w = new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode());
        } else {
            String message = t.getMessage() != null ? t.getMessage() : t.toString();
            w = new SQLWarning(message, getSQLState(0x60000), 0x60000);
        }
        w.initCause(t);
        return w;
    }

    /**
     * The error for a value that cannot be converted to the named target type (0x22018, invalid
     * character value for cast).
     */
    public static SQLException transferValueException(Object value, String target) {
        String type = value == null ? "null" : value.getClass().getName();
        return SQLException("Can't convert " + type + " value " + value + " to " + target + ".", 0x22018);
    }
    /** The driver type a JDBC sub-protocol word names (0 for none); see UrlParser. */
    public static int getDriverOffsset(String subprotocol) {
        return com.dorlafen.sql.UrlParser.parseSubprotocol(subprotocol);
    }
}
