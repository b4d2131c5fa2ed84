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
}
