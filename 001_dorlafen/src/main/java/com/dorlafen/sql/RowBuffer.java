/*
 * Lays out one row's values in a byte buffer. The constructor groups column positions by matching
 * column index, works out each column's type and size, and gives each column an offset in turn. It
 * then allocates the buffer with room for optional null bits, a trailer and the storage layout,
 * while clearBuffers drops the arrays.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.storage.ColumnMetrics;
import com.dorlafen.storage.StorageLayout;

import java.sql.SQLException;

class RowBuffer {
	/** Row's values */
	protected Object[] values = null;
	/** Row's null flags */
	protected boolean[] nullFlags = null;
	/** Column orders by grouping indexes */
	protected int[] columnOrder = null;
	/** Column grouping indexes */
	protected int[][] groupIndexes = null;
	/** Column types by order */
	protected int[] columnTypes = null;
	/** If column is out of buffer */
	protected boolean[] truncated = null;
	/** Column offsets */
	protected int[] offsets = null;
	/** Column sizes */
	protected int[] columnSizes = null;
	/** Row's buffer */
	protected byte[] buffer = null;
	protected int bufferLength;
	/** Trailer size */
	protected int trailerSize;
	/** Storage layout */
	protected StorageLayout layout;
	protected RowBuffer(int[] columnIndexes, Object[] values, boolean[] nullFlags, int[] reverseIndexes, int[] groupOrders, int trailerSize, StorageLayout layout, Boolean newRow, boolean firstLong, int maxColsize) throws SQLException {
		this.values = values;
		this.nullFlags = nullFlags;
		this.trailerSize = trailerSize;
		this.layout = layout;
		int i, j;
		this.columnOrder = groupOrders;
		/* Group columns */
		IntList[] groups = IntList.createArray(columnIndexes.length, groupOrders.length);
		// Each position i joins the group of the first j whose column index equals
		// reverseIndexes[groupOrders[i]]; e.g. columnIndexes {5,7} with mapped indexes {7,5,7}
		// gives groups {1} and {0,2}.
		for(i = 0; i < groupOrders.length; i++) {
			for(j = 0; j < columnIndexes.length; j++) {
				if(reverseIndexes[groupOrders[i]] == columnIndexes[j]) {
					groups[j].add(i);
					break;
				}
			}
		}
		groupIndexes = IntList.toArrays(groups);
		columnTypes = new int[groupOrders.length];
		truncated = new boolean[columnTypes.length];
		offsets = new int[groupOrders.length];
		columnSizes = new int[groupOrders.length];
		bufferLength = 0;
		// A leading byte is reserved, so the first offset becomes 1.
		if(firstLong) {
			++bufferLength;
		}
		/* Compute column sizes */
		for(i = 0; i < groupOrders.length; i++) {
			columnTypes[i] = ColumnTypeResolver.resolveType(values[groupOrders[i]]);
			columnSizes[i] = ColumnMetrics.computeSize(columnTypes[i], values[groupOrders[i]], maxColsize);
			// A size over 64 (unless the type is 2003) or a negative size gets a fixed 20-byte
			// slot; e.g. sizes 8 and 100 with firstLong give offsets 1 and 9 and a bufferLength of
			// 29.
			if((columnSizes[i] > 64 && columnTypes[i] != 2003) || columnSizes[i] < 0) {
				/* Too large for the row buffer */
				truncated[i] = true;
				columnSizes[i] = 20;
			}
			offsets[i] = bufferLength;
			bufferLength += columnSizes[i];
		}
		// When newRow is non-null, one null bit per value is reserved, rounded up: 10 values take
		// 2 bytes.
		if(newRow != null) {
			/* Reserve null bits */
			bufferLength += (values.length + 7) / 8;
		}
		/* Allocate buffer */
		buffer = new byte[bufferLength + trailerSize + (layout == null ? 0 : layout.size)];
	}
	protected void finalize() {
		clearBuffers();
	}
	protected void clearBuffers() {
		values = null;
		nullFlags = null;
		columnOrder = null;
		groupIndexes = null;
		columnTypes = null;
		offsets = null;
		columnSizes = null;
		buffer = null;
	}
}
