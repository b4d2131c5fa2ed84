package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

import org.junit.Test;

import com.dorlafen.sql.ExportFormat;

public class DateUtilTest {

    @Test
    public void jdbcLiteralsGiveTheirSqlTypes() throws Exception {
        assertTrue(DateUtil.parse("2024-02-29") instanceof java.sql.Date);
        assertTrue(DateUtil.parse("10:20:30") instanceof Time);
        assertTrue(DateUtil.parse("2024-02-29 10:20:30") instanceof Timestamp);
        assertNull(DateUtil.parse("29.02.2024"));
    }

    @Test
    public void patternsOfTheExportFormatParseWholeTexts() {
        ExportFormat f = new ExportFormat(null, new String[] {"dd.MM.yyyy"}, null, null, null,
                new Locale[] {Locale.GERMANY});
        FormatPattern[] dates = f.getDatePatterns();
        Object d = DateUtil.parseWithPatterns(91, "29.02.2024", dates);
        assertTrue(d instanceof java.sql.Date);
        assertEquals("2024-02-29", d.toString());
        assertNull(DateUtil.parseWithPatterns(91, "29.02.2024 x", dates));
        assertNull(DateUtil.parseWithPatterns(91, "31.02.2024", dates));
        // no time patterns: one null entry, nothing parses
        assertNull(f.getTimePatterns()[0]);
        assertNull(DateUtil.parseWithPatterns(92, "10:20", f.getTimePatterns()));
    }

    @Test
    public void numberTestsOfTypeSampling() throws Exception {
        assertTrue(CatalogUtils.isInteger("+42", null));
        assertFalse(CatalogUtils.isInteger("4.2", null));
        assertTrue(CatalogUtils.isNumeric("-4.25", null));
        assertEquals(42L, CatalogUtils.parseLong("+42", null));
        assertEquals("4.25", CatalogUtils.parseDecimal("4.25", null, null).toString());
        assertTrue(CatalogUtils.parseBoolean("Yes", null));
        assertFalse(CatalogUtils.parseBoolean("off", null));
        ExportFormat de = new ExportFormat(new String[] {"#,##0.##"},
                null, null, null, new java.text.DecimalFormatSymbols[] {new java.text.DecimalFormatSymbols(Locale.GERMANY)}, null);
        assertTrue(CatalogUtils.isNumeric("1.234,5", de.numberFormat));
        assertFalse(CatalogUtils.isInteger("1.234,5", de.numberFormat));
        assertTrue(CatalogUtils.isInteger("1.234", de.numberFormat));
        assertEquals(0, new java.math.BigDecimal("1234.5").compareTo(CatalogUtils.parseDecimal("1.234,5", null, de.numberFormat)));
    }

    @Test(expected = java.sql.SQLException.class)
    public void aWordThatIsNoBooleanThrows() throws Exception {
        CatalogUtils.parseBoolean("maybe", null);
    }
}
