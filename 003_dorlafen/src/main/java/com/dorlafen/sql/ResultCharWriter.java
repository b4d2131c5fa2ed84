package com.dorlafen.sql;

import java.io.CharArrayWriter;
import java.sql.SQLException;

/**
 * Collects characters and hands them to the target when closed.
 */
public class ResultCharWriter extends CharArrayWriter {
    ParameterSetter target;

    public ResultCharWriter(ParameterSetter setter) {
        target = setter;
    }

    public void close() {
        super.close();

        if (target != null) {
            try {
                // Passes the buffer as parameter 1. An SQLException here is reported from close
                // (unchecked, as a CharArrayWriter's close throws nothing).
                target.setParameter(1, this.toCharArray());
            } catch (SQLException e) {
                throw new IllegalStateException("Could not store characters in the parameter", e);
            }
        }
    }
}
