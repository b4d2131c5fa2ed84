package com.dorlafen.sql;

import com.dorlafen.global.DateUtil;
import com.dorlafen.global.FormatPattern;
import com.dorlafen.xpath.LocationStep;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A column of a table over a JSON/XML document (004 DocumentTable's column descriptors): its path
 * step gives the name and the type the document declares or sampling found (LocationStep's
 * hashSeed is the SQL type, its index the display size, its cost the scale); the column keeps its
 * position in the table and the export format its date and time text is read with.
 */
public class DocumentColumn extends Column2 {

    /** The type of a step no declaration or sample has typed yet. */
    static final int UNKNOWN_TYPE = -80298029;

    private final LocationStep step;

    private final ExportFormat format;

    public DocumentColumn(LocationStep step, int index, ExportFormat format) {
        this.step = step;
        this.format = format;
        setName(step.getName());
        setIndex(index);
        if (step.hashSeed != UNKNOWN_TYPE) {
            setSqlType(step.hashSeed);
        }
        if (step.getIndex() > 0) {
            setPrecision(step.getIndex());
            setDisplaySize(step.getIndex());
        }
        setScale(step.cost);
    }

    /** The path step the column reads. */
    public LocationStep getStep() {
        return step;
    }

    public ExportFormat getFormat() {
        return format;
    }

    /**
     * The value of date, time or timestamp text read for column (DocumentTable.readColumnValue):
     * parsed with the column's format patterns for its type, else in the engine's own literal form.
     */
    public static Object parse(String text, DocumentColumn column, String charset) throws SQLException {
        int type = column.getSqlType();
        ExportFormat format = column.getFormat();
        if (format != null) {
            FormatPattern[] patterns;
            switch (type) {
            case Types.DATE:
                patterns = format.getDatePatterns();
                break;
            case Types.TIME:
                patterns = format.getTimePatterns();
                break;
            default:
                patterns = format.getTimestampPatterns();
                break;
            }
            if (patterns != null && patterns.length > 0 && patterns[0] != null) {
                java.util.Date value = DateUtil.parseWithPatterns(type, text, patterns);
                if (value != null) {
                    return value;
                }
            }
        }
        return DateUtil.parse(text);
    }
}
