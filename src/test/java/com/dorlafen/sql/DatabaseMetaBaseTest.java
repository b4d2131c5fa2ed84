package com.dorlafen.sql;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.sql.Types;
import org.junit.Test;

import com.dorlafen.filter.Predicate;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;

public class DatabaseMetaBaseTest {

    /** A source of two columns, ID and NAME. */
    static class Source extends DatabaseMetaBase {
        final ColumnInfo[] cols;

        Source() {
            super("PEOPLE", null);
            cols = new ColumnInfo[] {
                // (owner, table, index, name, SQL type, nullable, precision, scale, radix, alias),
                // the order RowIdColumn and ValuesTable fill it in
                new ColumnInfo(this, this, 0, "ID", Types.INTEGER, 0, 10, 0, 10, "PEOPLE"),
                new ColumnInfo(this, this, 1, "NAME", Types.VARCHAR, 1, 20, 0, 0, "PEOPLE") };
            for (int i = 0; i < cols.length; i++)
                cols[i].setIndex(i);
        }

        public long getRowCount(boolean exact) { return 0; }
        Object at = "start";
        public boolean matches(Object row) {
            if ("gone".equals(row))
                return false;
            at = row;
            return true;
        }
        public Object getCurrentValue() { return at; }
        public boolean accepts(Predicate p) { return true; }
        protected void release(int r) { }
        protected int getColumnCount() { return cols.length; }
        protected ColumnInfo fetchColumn(int index, Column column) { return cols[index]; }
        protected ColumnInfo findColumnWith(ColumnSource s) { return null; }
        public Object getValue(ColumnInfo column, int flags, String charset) { return null; }
        public void beforeFirst() { }
        public void afterLast() { }
        public boolean move(long rows) { return false; }
    }

    private static ObjectArrayList rows(int type, String pattern) throws SQLException {
        ObjectArrayList out = new ObjectArrayList();
        DatabaseMetaBase.addColumnInfo(type, out, new Source(), null, "S", pattern);
        return out;
    }

    @Test
    public void columnRowsFollowTheNamePattern() throws SQLException {
        ObjectArrayList all = rows(31, "%");
        assertEquals(2, all.size());
        Object[] first = (Object[]) all.get(0);
        assertEquals(18, first.length);
        assertEquals("_CURRENT_", first[0]);
        assertEquals("PEOPLE", first[2]);
        assertEquals("ID", first[3]);
        assertEquals(Integer.valueOf(1), first[16]);
        assertEquals(Integer.valueOf(Types.INTEGER), first[4]);
        assertEquals("NO", first[17]);
        assertEquals("YES", ((Object[]) all.get(1))[17]);
        assertEquals(1, rows(31, "na%").size());
        assertEquals(0, rows(31, "x%").size());
    }

    @Test
    public void rowIdPseudoColumnOnlyForAnExplicitPattern() throws SQLException {
        ObjectArrayList r = rows(31, "__rowid__");
        assertEquals(1, r.size());
        Object[] row = (Object[]) r.get(0);
        assertEquals("__rowid__", row[3]);
        assertEquals("YES", row[17]);
        assertEquals(Integer.valueOf(8), row[6]);
        assertEquals(8, ((Object[]) rows(32, "__rowid__").get(0)).length);
    }

    @Test(expected = SQLException.class)
    public void anUnknownKindOfRowIsRefusedWhenAColumnMatches() throws SQLException {
        rows(33, "ID");
    }

    @Test
    public void theSourceNamesItsTable() {
        Source s = new Source();
        s.setAlias("P");
        assertEquals("PEOPLE", s.getTableName());
    }

    @Test
    public void extendArrayReadsTheRowAndComesBackToWhereItWas() throws SQLException {
        Source s = new Source();
        Object[] row = s.extendArray(true, new Object[] { "a", Integer.valueOf(2) }, "row7", 0, null);
        assertEquals(3, row.length);
        assertEquals("a", row[0]);
        assertEquals("row7", ((FlaggedValue) row[2]).value);
        assertEquals("start", s.at);
        assertEquals(2, s.extendArray(false, new Object[] { "a", "b" }, "row8", 0, null).length);
        assertNull(s.extendArray(true, new Object[] { "a" }, "gone", 0, null));
        assertEquals("start", s.at);
    }

    @Test
    public void domainIsTheAliasAndCanBeClearedForFormatting() {
        Source s = new Source();
        s.setAlias("P");
        NamedTarget nt = s;
        assertEquals("P", nt.getDomain());
        nt.setDomain(null);
        assertNull(s.getAlias());
        nt.setDomain("P");
        assertEquals("P", s.getAlias());
    }
    @Test
    public void pseudoColumnsReadTheSourceRow() throws SQLException {
        Source src = new Source();
        src.at = "12";
        // as DatabaseMetaBase builds it: (source, getRowIdType(), getRowIdSize())
        RowIdColumn rowid = new RowIdColumn(src, Types.BIGINT, 8);
        assertEquals("__rowid__", rowid.appendTo(new StringBuffer()).toString());
        assertEquals(Types.BIGINT, rowid.getSqlType());
        assertEquals(Long.valueOf(12L), rowid.evaluate(0, null)); // the current value, converted
        ValuesTable values = new ValuesTable(src);
        Object[] row = (Object[]) values.evaluate(0, null);
        assertEquals(2, row.length); // one per column of the source (its getValue gives null)
    }
}
