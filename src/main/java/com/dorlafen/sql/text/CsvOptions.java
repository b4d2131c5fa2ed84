package com.dorlafen.sql.text;

/**
 * How the text of a CSV table is read and written: the candidate field separators (the one giving
 * the most even field count over the sampled rows is used), the quote and line separator, the
 * comment lines skipped at the start, how many rows are sampled, and how bad values are handled.
 */
class CsvOptions {

	/** Candidate field separators; with one, it is used as it is. */
	String[] separators;

	String quoteChar;

	String lineSeparator;

	/** Lines skipped after any BOM before the first row. */
	int commentLines;

	/** Rows sampled to choose a separator or the types: 0 means 10000, below 0 means 100. */
	int sampleRows;

	/** Rows scanned for the field count: 0 all, n the first n; -n fixes the count at n. */
	int columnSampleRows;

	/** Fields of a row when no header gives the count. */
	int defaultColumnCount;

	/** A value that can't be read becomes NULL with a warning instead of an error. */
	boolean ignoreErrors;

	/** Text values are checked for characters XML can't hold. */
	boolean checkXml;

	/** Large (LOB) values are read only when asked for. */
	boolean lazyLobs;

	/** Fields longer than 15 bytes that end in a digit are written quoted. */
	boolean quoteLongNumbers;

	/**
	 * True when the length bytes of data from offset begin with pattern.
	 */
	static boolean startsWithAt(byte[] pattern, byte[] data, int offset, int length) {
		if (pattern.length > length)
			return false;
		for (int i = 0; i < pattern.length; i++) {
			if (data[offset + i] != pattern[i])
				return false;
		}
		return true;
	}
}
