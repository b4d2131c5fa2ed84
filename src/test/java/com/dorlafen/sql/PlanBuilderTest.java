package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.aggregate.BinaryWriter;

import org.junit.Test;

/**
 * The row layout of the query's row cache (PlanBuilder) as QueryCompiler.executeBlock fills it:
 * key columns in pending order, each written at the join step of the source it reads, then the
 * row ids; an ORDER BY stage returns the rows by key, a descending key reversed.
 */
public class PlanBuilderTest {

    @Test
    public void orderByKeysAreLaidOutPerJoinStepAndSortTheRows() throws Exception {
        // ORDER BY <text of source 0>, <number of source 1> DESC; the join walks source 1 first.
        Object[] keys = { "abc", Integer.valueOf(0), "unused" };
        boolean[] descending = { false, true, false };
        int[] sourceOf = { 0, 1, 0 };
        int[] sortOrder = { 1, 0 };
        PlanBuilder plan = new PlanBuilder(sortOrder, keys, descending, sourceOf,
                new int[] { 0, 1 }, 16, null, null, true, 0, "ISO-8859-1");

        assertEquals(2, plan.columns.length);
        assertEquals(java.sql.Types.VARCHAR, plan.columns[0]);
        assertEquals(java.sql.Types.INTEGER, plan.columns[1]);
        assertArrayEquals(new int[] { 4, 9 }, plan.nullColumn);   // marker byte + 3 chars, + 8
        assertArrayEquals(new int[] { 0, 4 }, plan.offsets);
        assertArrayEquals(new int[] { 0, 1 }, plan.bitmaps);
        assertEquals(13, plan.fixedLength);
        assertEquals(13 + 16, plan.buffer.length);
        assertArrayEquals(new int[] { 1 }, plan.stepColumns[0]);  // source 1 is step 0
        assertArrayEquals(new int[] { 0 }, plan.stepColumns[1]);

        BinaryWriter writer = new BinaryWriter(1093, plan.buffer.length, plan.fixedLength,
                plan.columns, plan.offsets, plan.bitmaps, plan.variableLength, new int[] { 8, 8 },
                null, null, null, "ISO-8859-1");
        Object[][] rows = { { "b", 1 }, { "a", 1 }, { "a", 2 }, { null, 5 } };
        for (int r = 0; r < rows.length; r++) {
            for (int step = 0; step < sortOrder.length; step++) {
                int[] cols = plan.stepColumns[step];
                for (int k = 0; cols != null && k < cols.length; k++) {
                    int c = cols[k];
                    writer.writeColumn(plan.columns[c], plan.nullColumn[c],
                            plan.columnTypes[plan.valueIndex[c]], rows[r][c], plan.buffer,
                            plan.offsets[c], plan.bitmaps[c], (byte) 0);
                }
                writer.write(new byte[] { (byte) r }, plan.buffer, step);
            }
            writer.flushRow(plan.buffer, 0);
        }
        writer.finish(0);

        // NULL first, then "a" with 2 before 1 (descending), then "b".
        int[] expected = { 3, 2, 1, 0 };
        for (int i = 0; i < expected.length; i++) {
            assertTrue(writer.move(1L));
            assertEquals(expected[i], writer.getRowLocation(1)[7]);
        }
        assertFalse(writer.move(1L));
    }
}
