package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import java.sql.Types;
import org.junit.Test;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;

public class BinaryWriterTest {

    private static Session session() {
        return new Session(1, null, null, null);
    }

    /** A row of one INTEGER key column (9 bytes) and one 8-byte row id. */
    private static BinaryWriter rows(int kind, int flags, RowCodec codec) {
        int extra = codec == null ? 0 : codec.totalLength;
        return new BinaryWriter(kind, 17 + extra, 9, new int[] { Types.INTEGER }, new int[] { 0 },
                new int[] { flags }, 8, new int[] { 8 }, codec, new CancelableOperation(""), session(), "UTF-8");
    }

    private static void add(BinaryWriter w, byte[] row, Object key, long rowId) throws Exception {
        w.writeColumn(Types.INTEGER, 9, Types.INTEGER, key, row, 0, flags, (byte) 0);
        w.write(new byte[] { (byte) rowId }, row, 0);
        w.flushRow(row, 0);
    }

    private static int flags;

    private static long[] ids(BinaryWriter w) {
        long[] out = new long[(int) w.getRowCount()];
        w.beforeFirst();
        for (int i = 0; w.move(1L); i++) {
            byte[] id = w.getRowLocation(0);
            assertEquals(8, id.length);
            out[i] = id[7];
        }
        return out;
    }

    @Test
    public void orderStageSortsByKeyAndKeepsEqualKeys() throws Exception {
        flags = 0;
        BinaryWriter w = rows(BinaryWriter.ORDERED, 0, null);
        byte[] row = new byte[17];
        add(w, row, 5, 1);
        add(w, row, null, 2);
        add(w, row, -3, 3);
        add(w, row, 5, 4);
        w.finish(0);
        assertArrayEquals(new long[] { 2, 3, 1, 4 }, ids(w));
        w.setLimit(2);
        assertArrayEquals(new long[] { 2, 3 }, ids(w));
    }

    @Test
    public void descendingKeysAndDistinctStage() throws Exception {
        flags = 1;
        BinaryWriter w = rows(1091, 1, null);
        byte[] row = new byte[17];
        add(w, row, 1, 1);
        add(w, row, 7, 2);
        add(w, row, 1, 3);
        w.finish(0);
        assertArrayEquals(new long[] { 2, 1 }, ids(w));
        w.setCursorPosition(0);
        assertArrayEquals(new long[] { 1 }, ids(w));
    }

    @Test
    public void groupStageMergesTheAggregatesOfAKey() throws Exception {
        flags = 0;
        final Object[] current = new Object[1];
        com.dorlafen.expr.Expression arg = new com.dorlafen.expr.Expression() {
            public Object evaluate(int f, String cs) {
                return current[0];
            }
        };
        AggregateFunction max = new AggregateFunction(AggregateFunction.MAX, false, arg);
        ObjectArrayList fns = new ObjectArrayList();
        fns.add(max);
        RowCodec codec = new RowCodec(fns, null, null, 1, "UTF-8");
        BinaryWriter w = rows(1092, 0, codec);
        byte[] row = new byte[17 + codec.totalLength];
        Session s = session();
        int[][] data = { { 2, 10 }, { 1, 4 }, { 2, 30 }, { 2, 20 } };
        for (int i = 0; i < data.length; i++) {
            current[0] = Integer.valueOf(data[i][1]);
            w.writeColumn(Types.INTEGER, 9, Types.INTEGER, data[i][0], row, 0, 0, (byte) 0);
            w.write(new byte[] { (byte) i }, row, 0);
            codec.writeTo(row, 17, s);
            w.flushRow(row, 0);
        }
        w.finish(0);
        assertEquals(2, w.getRowCount());
        w.beforeFirst();
        assertTrue(w.move(1L));
        w.readRow(null, 0, 0);
        assertEquals("4", String.valueOf(max.evaluate(0, "UTF-8")));
        assertTrue(w.move(1L));
        w.readRow(null, 0, 0);
        assertEquals("30", String.valueOf(max.evaluate(0, "UTF-8")));
        assertFalse(w.move(1L));
    }

    @Test
    public void indexEntriesSortAndCopyOut() throws Exception {
        BinaryWriter w = new BinaryWriter(null, 6, 2, null, null, null, 4, new int[] { 4 }, null,
                new CancelableOperation(""), session(), null);
        w.add(new byte[] { 'b', 'a', 0, 0, 0, 7 }, 0);
        w.add(new byte[] { 'a', 'z', 0, 0, 1, 2 }, 0);
        w.add(new byte[] { 'b', 'a', 0, 0, 0, 3 }, 0);
        w.sort(0);
        assertEquals(3L, w.count());
        byte[] dst = new byte[8];
        w.copyKey(0, dst, 4);
        w.copyRecordId(0, dst, 0);
        assertArrayEquals(new byte[] { 0, 0, 1, 2, 'a', 'z', 0, 0 }, dst);
        byte[] e = new byte[6];
        w.read(2, e);
        assertArrayEquals(new byte[] { 'b', 'a', 0, 0, 0, 3 }, e);
    }
}
