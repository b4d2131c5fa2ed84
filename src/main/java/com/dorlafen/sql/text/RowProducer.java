package com.dorlafen.sql.text;

/**
 * A text table that learns the width of its columns from its rows (the display size of a
 * column whose declared length is not known).
 */
interface RowProducer {

	int computeColumnWidth(FixedWidthColumn column);
}
