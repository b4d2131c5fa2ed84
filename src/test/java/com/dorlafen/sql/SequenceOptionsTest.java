package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.global.AlterTableSpec;

import java.sql.SQLException;

import org.junit.Test;

public class SequenceOptionsTest {

    @Test
    public void descendingSmallintDefaultsAndRepeatedOptionIsRejected() throws Exception {
        AlterTableSpec opts = new AlterTableSpec();
        SequenceOptions.putOption(opts, 83, Integer.valueOf(5));
        SequenceOptions.putOption(opts, 130, Integer.valueOf(-2));
        SequenceOptions s = SequenceOptions.fromOptions(opts);
        assertEquals(Short.MIN_VALUE, s.minValue);
        assertEquals(-1L, s.maxValue);
        assertEquals(-1L, s.start);
        try {
            SequenceOptions.putOption(opts, 130, Integer.valueOf(3));
            fail();
        } catch (SQLException e) {
            assertEquals(270336, e.getErrorCode());
        }
        // Same-sign increment keeps the bounds; a start below the minimum fails.
        AlterTableSpec upd = new AlterTableSpec();
        upd.put(130, Integer.valueOf(-5));
        upd.put(135, Long.valueOf(-40000));
        try {
            SequenceOptions.updateFromOptions(s, upd);
            fail();
        } catch (SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
    }
}
