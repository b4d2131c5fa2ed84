package com.dorlafen.sql;

import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;

import java.sql.SQLException;

class ParameterizedQuery extends BaseQuery {
    /**
     *	Constructor for a ParameterizedQuery.
     */
    protected ParameterizedQuery(int requestType, String text, Object sourceValue, OpenOptions openOptions)
            throws SQLException {
        super(requestType, text, sourceValue, openOptions);
    }

    /**
     * Open the storage cursor on a paramaterized query.
     */
    protected void openCursor(String state) throws SQLException {
        // The header is built only once. Later calls only reparse it and reapply the column
        // metadata.
        if (pageHeader == null) {
            Object param = getParameters();

            // Determine how much space is needed for a row.
            if (param instanceof Object[]) {
                // Each array element is measured separately, and the sum decides the block size.
                Object[] objs = (Object[])param;
                columnMeta.nullable = new boolean[objs.length];
                columnMeta.sizes = new int[objs.length];
                columnMeta.totalSize = 0;

                for (int i = 0; i < objs.length; i++) {
                    columnMeta.sizes[i] = ColumnMetrics.measure(objs[i], context.columnSource);
                    columnMeta.totalSize += columnMeta.sizes[i];
                }
            } else {
                // A single non-array parameter is treated as one non-nullable column.
                columnMeta.nullable = new boolean[] { false };
                columnMeta.sizes = new int[] { ColumnMetrics.measure(param, context.columnSource) };
                columnMeta.totalSize = columnMeta.sizes[0];
            }
            PagedStorage store = FileManager.openFile("TIDX", context);
            // Write the header with a constant expression.
            String saveExpr = columnMeta.expression;

            // The header is written with the constant expression "1". The finally block restores
            // the real expression even if writing fails.
            columnMeta.expression = "1";

            try {
                writeQueryHeader(store, false, columnMeta,
                        computeBlockSize(columnMeta.totalSize), state);
            } finally {
                columnMeta.expression = saveExpr;
            }

            // Open the storage factory.
            pageHeader = new PageHeader(store, 0, ByteConstants.BLOCK_SIZE, state);

            // Now add the parameters.
            pageHeader.setParameters(param);
        }

        // Parse the header for the query.
        pageHeader.parseHeader(state);

        // Assigned after parseHeader, so these values replace anything the parse set.
        pageHeader.expression = columnMeta.expression;
        pageHeader.extra = columnMeta.extra;
        pageHeader.keyInfo = columnMeta.keyInfo;
        pageHeader.nullable = columnMeta.nullable;
        pageHeader.sizes = columnMeta.sizes;
        pageHeader.totalSize = columnMeta.totalSize;

        // Open the page reader for the query.
        pageHeader.finish();
        ((PageHeader)pageHeader).pageReader = new BTreeNode((PageHeader)pageHeader);
    }

    /*
     * Write the query header record.
     */
    private final void writeQueryHeader(final PagedStorage store, boolean use,
                                        final ColumnMeta columnFlags, int blockSize, final String state)
            throws SQLException {
        // The header takes 512 bytes, adjusted when that is not a multiple of the block size.
        int numSlots = 512;

        if (numSlots % blockSize != 0) {
            numSlots = numSlots / blockSize + blockSize;
        }

        // Initialize the header records.
        byte[] headerBytes = new byte[numSlots];

        // Header layout: offset 0 holds the slot count, 4 holds -1, 8 holds numSlots + blockSize,
        // 12 holds the two-byte row size, and 14 and 15 hold flag bits. The expression starts at
        // 16, a second expression at 236, and the two-byte block size sits at 457.
        ByteCodec.writeInt(numSlots, headerBytes, 0, 4);
        ByteCodec.writeInt(-1, headerBytes, 4, 4);
        ByteCodec.writeInt(numSlots + blockSize, headerBytes, 8, 4);

        // Write out the record info.
        ByteCodec.writeInt(columnFlags.totalSize, headerBytes, 12, 2);
        // Bit 1 is set for use or flag 2, otherwise bit 4 for flag 4. Bit 8 marks keyInfo.
        if ((use) || ((columnFlags.flags & 2) != 0)) {
            headerBytes[14] |= 1;
        } else if ((columnFlags.flags & 4) != 0) {
            headerBytes[14] |= 4;
        }

        if (columnFlags.keyInfo != null) {
            headerBytes[14] |= 8;
        }
        headerBytes[15] |= 1;

        // Write the query.
        byte[] exprValue = StringCodec.encode(columnFlags.expression, state);

        // The 220-byte cap keeps the expression within offsets 16 to 235, since 16 + 220 = 236,
        // where the second expression begins.
        if (exprValue.length > 220) {
            throw SQLState.SQLException("the length of " + columnFlags.expression +
                    " expression is over 220 bytes limitation.",
                    139264);
        }
        ArrayUtils.copyInto(exprValue, headerBytes, 16);
        if (columnFlags.keyInfo != null) {
            exprValue = StringCodec.encode(columnFlags.secondExpression, state);
            // 236 + 220 = 456, so the second expression ends before the block size at offset 457.
            if (exprValue.length > 220) {
                throw SQLState.SQLException("the length of " + columnFlags.secondExpression +
                        " expression is over 220 bytes limitation.",
                        139264);
            }
            ArrayUtils.copyInto(exprValue, headerBytes,
                    236);
        }

        ByteCodec.writeInt(blockSize, headerBytes,
                457, 2);

        // Add the header record with node information.
        byte[] nodeBytes = new byte[blockSize];

        // The first node block is written together with the header at position 0.
        IndexNode.writeHeaderFields(nodeBytes, 3, 0, -1, -1);
        store.writePair(0L, headerBytes, nodeBytes);
    }

    /**
     * Get the block size for this query.
     *
     * @param totalSize The total number of bytes in the row.
     * @return the block size.
     */
    protected static int computeBlockSize(int totalSize) {
        // Rows up to 32 bytes get 1024-byte blocks, 33 to 64 bytes get 2048, and larger rows get
        // 4096. A 40-byte row therefore uses 2048.
        if (totalSize <= 32) {
            return 1024;
        }

        if (totalSize <= 64) {
            return 2048;
        }

        return 4096;
    }
}
