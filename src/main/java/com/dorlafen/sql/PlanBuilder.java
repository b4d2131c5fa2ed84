package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.RowCodec;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.TypeChecker;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The layout of one row of a query's row cache (aggregate.BinaryWriter), for one list of key
 * expressions of a BatchBuffer (the DISTINCT select items, the GROUP BY keys or the ORDER BY
 * keys). A row is: the key columns, one fixed-width slot each (fixedLength bytes in all), then the
 * row ids of the joined sources in join order (variableLength bytes: the sum of their row-id
 * sizes), then the aggregate columns of the codec when there is one.
 * <p>
 * The key columns are the expressions listed in pending, in that order: column c holds
 * values[c]. A key slot is one marker byte (the writer's null flag) and the value: 8 bytes for
 * numbers, dates and times, 1 for BIT, the column's width for binary values and its width times
 * the most bytes a character takes in the charset for text. Column c is written at the join step
 * whose source is the last one its expression reads (stepColumns), or at the last step when that
 * source is not joined.
 * <p>
 * QueryCompiler reads the layout under two sets of names (executeBlock and buildResult); the
 * second set names the same arrays.
 */
final class PlanBuilder {

    /** The row being built, fixedLength + variableLength + the codec's length bytes. */
    final byte[] buffer;
    final byte[] rowBuffer;

    /** Bytes of the key columns. */
    final int fixedLength;
    final int baseOffset;

    /** Bytes of the row ids of the joined sources. */
    final int variableLength;
    final int extraOffset;

    /** The key expressions, one per column. */
    final Object[] values;
    final Object[] expressions;

    /** For each column, the index of its expression in values. */
    final int[] valueIndex;
    final int[] sourceColumns;

    /** The SQL type of each column (that of its expression; VARCHAR when only the row knows it). */
    final int[] columns;
    final int[] columnTypes;
    final int[] sourceTypes;

    /** The bytes of each column's slot, its marker byte included. */
    final int[] nullColumn;
    final int[] columnSizes;

    /** Where each column's slot starts in the row. */
    final int[] offsets;
    final int[] columnScales;

    /** The flags of each column: 1 when the key sorts descending. */
    final int[] bitmaps;
    final int[] columnFlags;

    /** For each join step, the columns whose values are known once its source is on a row. */
    final int[][] stepColumns;
    final int[][] levelColumns;

    /**
     * @param sortOrder the sources in join order
     * @param exprs the key expressions of the list
     * @param descending per expression, whether it sorts descending
     * @param sourceOf per expression, the last source it reads
     * @param pending the expressions that become key columns, in column order (null: none)
     * @param rowIdLength the bytes of the row ids of all joined sources
     * @param codec the aggregate columns written after the row ids, or null
     * @param cached the list's cached decision, and lastStage whether no ORDER BY stage follows:
     *        both tell the writer how to finish (writeMeta); the layout does not depend on them
     */
    PlanBuilder(int[] sortOrder, Object[] exprs, boolean[] descending, int[] sourceOf,
            int[] pending, int rowIdLength, RowCodec codec, Boolean cached, boolean lastStage,
            int flags, String charset) throws SQLException {
        int count = (pending == null || exprs == null) ? 0 : pending.length;
        values = expressions = new Object[count];
        valueIndex = sourceColumns = new int[count];
        columns = columnTypes = sourceTypes = new int[count];
        nullColumn = columnSizes = new int[count];
        offsets = columnScales = new int[count];
        bitmaps = columnFlags = new int[count];
        int charBytes = maxBytesPerChar(charset);
        int offset = 0;
        int[] stepOf = new int[count];
        int[] perStep = new int[sortOrder.length];
        for (int c = 0; c < count; c++) {
            int e = pending[c];
            values[c] = exprs[e];
            valueIndex[c] = c;
            int type = typeOf(exprs[e]);
            columns[c] = type;
            nullColumn[c] = 1 + valueLength(exprs[e], type, charBytes, flags, charset);
            offsets[c] = offset;
            offset += nullColumn[c];
            bitmaps[c] = descending != null && descending[e] ? 1 : 0;
            int step = sortOrder.length - 1;
            for (int s = 0; s < sortOrder.length; s++) {
                if (sourceOf != null && sortOrder[s] == sourceOf[e]) {
                    step = s;
                    break;
                }
            }
            stepOf[c] = step;
            if (step >= 0)
                perStep[step]++;
        }
        stepColumns = levelColumns = new int[sortOrder.length][];
        for (int s = 0; s < sortOrder.length; s++) {
            if (perStep[s] == 0)
                continue;
            stepColumns[s] = new int[perStep[s]];
            int k = 0;
            for (int c = 0; c < count; c++)
                if (stepOf[c] == s)
                    stepColumns[s][k++] = c;
        }
        fixedLength = baseOffset = offset;
        variableLength = extraOffset = rowIdLength;
        buffer = rowBuffer = new byte[offset + rowIdLength + (codec == null ? 0 : codec.totalLength)];
    }

    /**
     * The SQL type a key column takes from its expression: a bound column's type, else the type
     * the expression gives; VARCHAR when that is known only per row.
     */
    static int typeOf(Object expr) {
        int type;
        if (expr instanceof ColumnReference)
            type = ((ColumnReference) expr).getDataType();
        else
            type = TypeChecker.boundTypeOf(expr);
        if (type == TypeChecker.UNKNOWN || type == Types.NULL || type == Types.OTHER)
            return Types.VARCHAR;
        return type;
    }

    private static int valueLength(Object expr, int type, int charBytes, int flags, String charset)
            throws SQLException {
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
            return 1;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return 8;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return ExprFactory.columnWidth(expr, type, flags, charset);
        default:
            return ExprFactory.columnWidth(expr, type, flags, charset) * charBytes;
        }
    }

    /** The most bytes one character takes in the charset (UTF-8 when none is given). */
    private static int maxBytesPerChar(String charset) {
        Charset cs;
        try {
            cs = Charset.forName(charset == null ? "UTF-8" : charset);
        } catch (RuntimeException e) {
            cs = Charset.forName("UTF-8");
        }
        return (int) Math.ceil(cs.newEncoder().maxBytesPerChar());
    }
}
