package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Runtime helpers. The conversion errors are the engine's one error for a value that cannot be
 * read as the named target (SQLState.transferValueException), under the names its callers use.
 */
public final class Platform {

    private Platform() {
    }

    public static SQLException newConversionException(Object value, String target) {
        return SQLState.transferValueException(value, target);
    }

    public static SQLException typeMismatch(Object value, String target) {
        return SQLState.transferValueException(value, target);
    }

    public static SQLException conversionError(Object value, String target) {
        return SQLState.transferValueException(value, target);
    }

    /**
     * The running Java version as a number: 1.3 is 13, 1.4 is 14, 1.8 is 18, 9 is 90, 17 is 170
     * (as SQLState.currentVMVersion).
     */
    public static final int JAVA_VERSION_CODE = SQLState.currentVMVersion;

    /** True on a virtual machine from Sun (whose old versions need JSSE registered by hand). */
    public static boolean isSunJvm() {
        String vendor = System.getProperty("java.vm.vendor");
        return vendor != null && vendor.indexOf("Sun") >= 0;
    }

    /** Bytes the heap can still give: what is free now plus what it may still grow by. */
    public static long freeMemory2() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    /** The line separator of the platform the driver runs on. */
    public static String getLineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    /** Whether text is a line break: CR LF, LF or CR. */
    public static boolean isNewline(String text) {
        return "\r\n".equals(text) || "\n".equals(text) || "\r".equals(text);
    }
}
