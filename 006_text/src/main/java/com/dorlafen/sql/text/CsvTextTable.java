/*
 * Reads a delimited or fixed-length text file as a table of fixed-width records, and writes such
 * records back as text lines. The constructor detects the byte-order mark, skips comment lines,
 * picks the field separator, reads the header, and builds and types the columns. parseRow then
 * splits each line with scanFields into field spans and quote positions, which fillRows and
 * formatRow turn into values or record bytes. writeRows goes the other way: it builds each row's
 * text with writeRowField and appendField, then rewrites the row in place inside its trailing
 * line-end padding or appends it at the file end. A null fieldSeparator selects the fixed-length
 * layout throughout.
 */
package com.dorlafen.sql.text;

import com.dorlafen.xml.XmlUtil;
import com.dorlafen.index.FieldIndex;
import com.dorlafen.storage.FileNode;
import com.dorlafen.transfer.LocalFile;
import com.dorlafen.io.LobStore;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.expr.TypeChecker;
import com.dorlafen.json.parser.ParserFactory;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteSink;
import com.dorlafen.global.CharsetUtil;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.FieldCounter;
import com.dorlafen.global.LineFlag;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.OffsetCursor;
import com.dorlafen.global.PositionList;
import com.dorlafen.global.RowMarker;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Utf8Check;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ColumnFiller;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.sql.ResultWriter;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Inherited state carries the row cursor contexts, rowBufferCache (parsed rows keyed by file
 * offset), rowCount, extraBytes and the writers used by writeRows. run lets a thread walk the
 * whole file and clears loading when it is done.
 */
class CsvTextTable extends BaseRowSet implements RowProducer, Runnable {
	private CsvOptions options;
	/**
	 * Encoded field separator. Null selects the fixed-length layout, where each column takes
	 * exactly its width and rows are cut by position instead of being scanned.
	 */
	protected byte[] fieldSeparator;
	/**
	 * Configured line separator in the file's encoding. Its length sets how many padding bytes one
	 * line end needs when rows are rewritten.
	 */
	private byte[] lineSeparator;
	/* Any line-break byte ends a row. */
	private boolean anyLineBreak;
	/**
	 * Encoded quote sequence, or null when values are never quoted. When it is null, appendField
	 * refuses any value that would need quoting.
	 */
	private final byte[] quote;
	/**
	 * When set, appendField quotes any value longer than 15 bytes whose last byte is a digit, e.g.
	 * 1234567890123456.
	 */
	private final boolean quoteLongNumbers;
	/**
	 * Encoded single space. Blanks of this form between a closing quote and the next separator are
	 * left out of the field.
	 */
	private byte[] space;
	/* Upper bound of the line-end padding kept behind a row. */
	private int maxPadding = 255;
	/**
	 * Charset named by a detected byte-order mark, or null. When set, it replaces the session
	 * charset for encoding the separators, quote and space.
	 */
	protected String bomEncoding;
	/**
	 * Charset for decoding header names and sampled values: the session charset, replaced by the
	 * byte-order mark's charset when a mark is found.
	 */
	protected String encoding;

	/**
	 * Row cursor reused by every fillRows call. fillRows is synchronized, so calls take turns with
	 * it.
	 */
	private RowContext readContext = null;

	/* Types that can be detected from sampled values. */
	private static final int[] DETECTABLE_TYPES = new int[]{
			Types.INTEGER, Types.BIGINT, Types.NUMERIC,
			Types.DATE, Types.TIME, Types.TIMESTAMP,
			Types.BIT
	};
	/**
	 * Last row reached by computeColumnWidth. Later calls resume after it, and zero means no width
	 * has been measured yet.
	 */
	private long scannedRows = 0L;

	/**
	 * Field spans shared by every fixed-length row, built once by parseRow because each column
	 * sits at the same position in each line.
	 */
	private RowBuffer fixedLengthRow;
	/**
	 * True until the first append has checked that the file's last row ends with a line end, or
	 * has written the column-name line into an empty file.
	 */
	private boolean firstAppend = true;
	/**
	 * Set by writeRows to the new row number when a rewritten row no longer fits in place and is
	 * moved to the file end.
	 */
	protected long relocatedRecordNo;

	/**
	 * Splits length bytes at offset into field spans (inclusive start and end, in marks) and
	 * records the quote positions of each field in index. It returns true when a quoted value is
	 * still open at the end. inQuoted means the previous line left a value open, so the first span
	 * moves the end of the last mark instead of adding a mark. Two cases throw: a byte other than
	 * a quote, blank or separator after a closing quote, and a quote that does not open its field.
	 */
	private boolean scanFieldsLenient(RowMarker marks,
	                                  FieldIndex index,
	                                  byte[] separator,
	                                  byte[] quote,
	                                  boolean inQuoted,
	                                  byte[] data,
	                                  int offset,
	                                  int length) throws SQLException {
		if (length == 0) {
			return inQuoted;
		}
		boolean quoted = inQuoted;

		int fieldStart = offset;
		int k;
		for (k = 0; k < length; k++) {
			/* A separator ends the current field unless it is inside a quoted value. */
			if (CsvOptions.startsWithAt(separator, data, offset + k, length - k)) {
				if (!quoted) {
					if (inQuoted) {
						// A continued quoted value already has its mark from the previous line;
						// only the mark's end moves.
						marks.get(marks.size() - 1)[1] = offset + k - 1;
						inQuoted = false;
					}
					else {
						marks.add(fieldStart, offset + k - 1);
					}
					// The next field starts after the whole separator. The loop's own k++ covers
					// the separator's last byte, hence length - 1 here.
					fieldStart = offset + k + separator.length;
					k += separator.length - 1;
				}
				continue;
			}

			if (quote != null
					&& CsvOptions.startsWithAt(quote, data, offset + k, length - k)) {
				// Every quote inside a quoted value is recorded under the open field's number.
				// That is the last mark when continuing from the previous line, otherwise the
				// field not yet marked.
				if (quoted) {
					if (inQuoted) {
						index.get(marks.size() - 1).add(offset + k);
					}
					else {
						index.get(marks.size()).add(offset + k);
					}
				}
				else {
					// A quote outside a quoted value starts this field's position list; whether it
					// may open the value is checked below.
					index.add(marks.size(), offset + k);
				}
				k += quote.length - 1;

				if (quoted) {
					// After a quote inside a value, blanks are skipped. A second quote then makes
					// an escaped pair whose second byte stays as data. A separator, or the end of
					// the data, closes the value.
					k++;
					int gap = 0;
					while (k < length
							&& CsvOptions.startsWithAt(space, data, offset + k, length - k)) {
						gap += space.length;
						k += space.length;
					}
					if (k < length) {
						if (CsvOptions.startsWithAt(quote, data, offset + k, length - k)) {
							k += quote.length - 1;
						}
						else if (CsvOptions.startsWithAt(separator, data, offset + k, length - k)) {
							if (inQuoted) {
								// The end excludes the skipped blanks, so for "ab"  , the field
								// ends on the closing quote.
								marks.get(marks.size() - 1)[1] = offset + k - 1 - gap;
								inQuoted = false;
							}
							else {
								marks.add(fieldStart, offset + k - 1 - gap);
							}
							fieldStart = offset + k + separator.length;
							k += separator.length - 1;
							quoted = false;
						}
						else {
							throwQuoteError(this, marks, quote, data, offset + k);
						}
					}
					else {
						if (inQuoted) {
							marks.get(marks.size() - 1)[1] = offset + k - 1 - gap;
							inQuoted = false;
						}
						else {
							marks.add(fieldStart, offset + k - 1 - gap);
						}
						fieldStart = offset + k;
						quoted = false;
					}
				}
				else {
					// After the advance, k is on the quote's last byte, so equality means the
					// quote begins exactly at the field's start.
					if (fieldStart + quote.length - 1 == offset + k) {
						quoted = true;
					}
					else {
						throw SQLState.SQLException(
								"quote character " +
										ValueConverter.toText(quote, bomEncoding) +
										" can't exist in data, " +
										"which doesn't begined with quote character.",
								28678);
					}
				}
			}
		}

		// Whatever follows the last separator forms the final field.
		if (fieldStart < offset + length) {
			if (inQuoted) {
				marks.get(marks.size() - 1)[1] = offset + k - 1;
			}
			else {
				marks.add(fieldStart, offset + length - 1);
			}
		}
		else if (fieldStart == offset + length) {
			// A row ending in a separator gets an empty last field, whose start is one past its
			// end; e.g. a,b, gives three fields.
			if (!inQuoted
					&& CsvOptions.startsWithAt(separator, data, offset + length - separator.length, separator.length)) {
				if (inQuoted) {
					marks.get(marks.size() - 1)[1] = offset + k - 1;
				}
				else {
					marks.add(fieldStart, offset + length - 1);
				}
			}
		}

		return quoted;
	}

	/**
	 * Splits a line the same way as scanFieldsLenient, with one difference: under
	 * options.ignoreErrors, a quote that does not open its field only raises a warning and is
	 * stepped over. A wrong byte after a closing quote still throws, and the message shows the
	 * text from the start of the last mark.
	 */
	private boolean scanFieldsStrict(RowMarker marks,
	                                 FieldIndex index,
	                                 byte[] separator,
	                                 byte[] quote,
	                                 boolean inQuoted,
	                                 byte[] data,
	                                 int offset,
	                                 int length) throws SQLException {
		boolean quoted = inQuoted;
		if (length == 0) {
			return quoted;
		}

		int fieldStart = offset;
		int k;
		for (k = 0; k < length; k++) {
			byte current = data[offset + k];

			/* A separator ends the current field unless it is inside a quoted value. */
			if (CsvOptions.startsWithAt(separator, data, offset + k, length - k)) {
				if (!quoted) {
					if (inQuoted) {
						marks.get(marks.size() - 1)[1] = offset + k - 1;
						inQuoted = false;
					}
					else {
						marks.add(fieldStart, offset + k - 1);
					}
					fieldStart = offset + k + separator.length;
					k += separator.length - 1;
				}
				continue;
			}

			if (quote != null
					&& CsvOptions.startsWithAt(quote, data, offset + k, length - k)) {
				if (quoted) {
					if (inQuoted) {
						index.get(marks.size() - 1).add(offset + k);
					}
					else {
						index.get(marks.size()).add(offset + k);
					}
				}
				else {
					index.add(marks.size(), offset + k);
				}
				k += quote.length - 1;

				if (quoted) {
					k++;
					int gap = 0;
					while (k < length
							&& CsvOptions.startsWithAt(space, data, offset + k, length - k)) {
						gap += space.length;
						k += space.length;
					}
					if (k < length) {
						current = data[offset + k];
						if (CsvOptions.startsWithAt(quote, data, offset + k, length - k)) {
							k += quote.length - 1;
						}
						else if (CsvOptions.startsWithAt(separator, data, offset + k, length - k)) {
							if (inQuoted) {
								marks.get(marks.size() - 1)[1] = offset + k - 1 - gap;
								inQuoted = false;
							}
							else {
								marks.add(fieldStart, offset + k - 1 - gap);
							}
							fieldStart = offset + k + separator.length;
							k += separator.length - 1;
							quoted = false;
						}
						else {
							// The message text runs from the start of the last recorded field, or
							// the buffer start, up to and including the offending byte.
							int prevStart = 0;
							if (marks.size() > 0) {
								prevStart = marks.get(marks.size() - 1)[0];
							}
							String text = new String(data, prevStart, offset + k + 1 - prevStart);
							throw SQLState.SQLException(
									"character " + (char) (current & 0xFF) + " can't follow " +
											"quote character " +
											ValueConverter.toText(quote, bomEncoding) +
											" while data is begined with quote character." +
											" Data: " + text,
									28678);
						}
					}
					else {
						if (inQuoted) {
							marks.get(marks.size() - 1)[1] = offset + k - 1 - gap;
							inQuoted = false;
						}
						else {
							marks.add(fieldStart, offset + k - 1 - gap);
						}
						fieldStart = offset + k;
						quoted = false;
					}
				}
				else {
					if (fieldStart + quote.length - 1 == offset + k) {
						quoted = true;
					}
					else {
						String message =
								"quote character " +
										ValueConverter.toText(quote, bomEncoding) +
										" can't exist in data, " +
										"which doesn't begined with quote character.";
						if (!options.ignoreErrors) {
							throw SQLState.SQLException(message, 28678);
						}
						else {
							addWarning(SQLState.SQLWarning(message, 786694));
							k += quote.length;
						}
					}
				}
			}
		}

		if (fieldStart < offset + length) {
			if (inQuoted) {
				marks.get(marks.size() - 1)[1] = offset + k - 1;
			}
			else {
				marks.add(fieldStart, offset + length - 1);
			}
		}
		else if (fieldStart == offset + length) {
			if (!inQuoted
					&& CsvOptions.startsWithAt(separator, data, offset + length - separator.length, separator.length)) {
				if (inQuoted) {
					marks.get(marks.size() - 1)[1] = offset + k - 1;
				}
				else {
					marks.add(fieldStart, offset + length - 1);
				}
			}
		}

		return quoted;
	}

	/**
	 * This is the splitter parseRow and readRows use. It carries the position and quote flags in a
	 * ScanState shared by scanLoop, handleQuote and finishField. Both quote flags start from
	 * inQuoted: the value is still inside quotes, and its field is already marked. Example:
	 * a,"b,c",d gives marks [0,0], [2,6], [8,8], and field 1 gets quote positions 2 and 6; the
	 * comma at 4 is content. The return value tells the caller whether to read one more line.
	 */
	private static boolean scanFields(CsvTextTable table,
	                                  RowMarker marks,
	                                  FieldIndex index,
	                                  byte[] separator,
	                                  byte[] quote,
	                                  boolean inQuoted,
	                                  byte[] data,
	                                  int offset,
	                                  int length) throws SQLException {
		// An empty line adds no field, not even an empty one.
		if (length == 0) {
			return inQuoted;
		}
		ScanState state = new ScanState(inQuoted, inQuoted, offset, length);

		scanLoop(table, state, marks, index, separator, quote, data);
		finishField(state, marks, separator, data);

		return state.inQuote;
	}

	/**
	 * Visits each byte once. The helpers leave pos on the last byte they consumed, and the shared
	 * pos++ steps past it. A separator is tested before a quote, so a sequence matching both
	 * counts as a separator.
	 */
	private static void scanLoop(CsvTextTable table,
	                             ScanState state,
	                             RowMarker marks,
	                             FieldIndex index,
	                             byte[] separator,
	                             byte[] quote,
	                             byte[] data) throws SQLException {
		while (state.pos < state.limit) {
			if (matchesAt(separator, data, state)) {
				closeQuotedField(state, marks, separator);
			}
			else if (quote != null
					&& matchesAt(quote, data, state)) {
				handleQuote(table, state, marks, index, separator, quote, data);
			}
			state.pos++;
		}
	}

	/**
	 * Records the text after the last separator. When quotePending is set, the field was marked on
	 * an earlier line and only its end moves to pos - 1; otherwise a mark up to limit - 1 is
	 * added. An empty tail becomes a field only when the data ends in a separator, so a, gives two
	 * fields and a gives one.
	 */
	private static void finishField(ScanState state,
	                                RowMarker marks,
	                                byte[] separator,
	                                byte[] data) throws SQLException {
		if (state.fieldStart < state.limit) {
			if (state.quotePending) {
				marks.get(marks.size() - 1)[1] = state.pos - 1;
				state.quotePending = false;
			}
			else {
				marks.add(state.fieldStart, state.limit - 1);
			}
		}
		else if (state.fieldStart == state.limit) {
			if (state.quotePending
					|| !CsvOptions.startsWithAt(separator, data,
					state.limit - separator.length, separator.length)) {
				return;
			}
			if (state.quotePending) {
				marks.get(marks.size() - 1)[1] = state.pos - 1;
				state.quotePending = false;
			}
			else {
				marks.add(state.fieldStart, state.limit - 1);
			}
		}
	}

	/**
	 * Handles a separator. Outside quotes it ends the current field at pos - 1 and starts the next
	 * one after the separator. Inside quotes it does nothing, leaving the separator as value
	 * content.
	 */
	private static void closeQuotedField(ScanState state,
	                                     RowMarker marks,
	                                     byte[] separator) throws SQLException {
		if (!state.inQuote) {
			if (state.quotePending) {
				marks.get(marks.size() - 1)[1] = state.pos - 1;
				state.quotePending = false;
			}
			else {
				marks.add(state.fieldStart, state.pos - 1);
			}
			state.fieldStart = state.pos + separator.length;
			state.pos += separator.length - 1;
		}
	}

	/**
	 * Records the quote's position under the current field, then acts on it. Inside a quoted value
	 * it looks at the byte after any blanks. Another quote is an escaped pair, a separator or the
	 * end of the data closes the field, and anything else goes to warnQuoteError. Outside a value,
	 * the quote may only open its field; anywhere else it fails, or with ignoreErrors it warns.
	 */
	private static void handleQuote(CsvTextTable table,
	                                ScanState state,
	                                RowMarker marks,
	                                FieldIndex index,
	                                byte[] separator,
	                                byte[] quote,
	                                byte[] data) throws SQLException {
		if (state.inQuote) {
			if (state.quotePending) {
				index.get(marks.size() - 1).add(state.pos);
			}
			else {
				index.get(marks.size()).add(state.pos);
			}
		}
		else {
			index.add(marks.size(), state.pos);
		}
		// pos now rests on the quote's last byte, so a multi-byte quote is consumed as one unit.
		state.pos += quote.length - 1;

		if (state.inQuote) {
			// Step to the first byte after the quote.
			state.pos++;
			int gap = 0;
			while (state.pos < state.limit
					&& matchesAt(table.space, data, state)) {
				gap += table.space.length;
				state.pos += table.space.length;
			}
			if (state.pos < state.limit) {
				if (matchesAt(quote, data, state)) {
					// Escaped pair: only the first quote's position was recorded, so
					// appendQuotedValue keeps the second quote as data; "a""b" unquotes to a"b.
					state.pos += quote.length - 1;
				}
				else if (matchesAt(separator, data, state)) {
					if (state.quotePending) {
						// The field ends before the skipped blanks, that is, on the closing quote.
						marks.get(marks.size() - 1)[1] = state.pos - 1 - gap;
						state.quotePending = false;
					}
					else {
						marks.add(state.fieldStart, state.pos - 1 - gap);
					}
					state.fieldStart = state.pos + separator.length;
					state.pos += separator.length - 1;
					state.inQuote = false;
				}
				else {
					warnQuoteError(table, marks, quote, data, state.pos, state);
				}
			}
			else {
				if (state.quotePending) {
					marks.get(marks.size() - 1)[1] = state.pos - 1 - gap;
					state.quotePending = false;
				}
				else {
					marks.add(state.fieldStart, state.pos - 1 - gap);
				}
				// The line ends right after a closing quote. The field is closed and fieldStart
				// moves to limit, so finishField adds nothing more unless a separator ends the
				// data.
				state.fieldStart = state.pos;
				state.inQuote = false;
			}
		}
		else if (state.fieldStart + quote.length - 1 == state.pos) {
			state.inQuote = true;
		}
		else {
			String message =
					"quote character " +
							ValueConverter.toText(quote, table.bomEncoding) +
							" can't exist in data, " +
							"which doesn't begined with quote character.";
			if (!table.options.ignoreErrors) {
				throw SQLState.SQLException(message, 28678);
			}
			table.addWarning(SQLState.SQLWarning(message, 786694));
			// columns.length == marks.size() + 1 means the field being read is the table's last
			// column. Moving pos to limit then leaves the remaining bytes, quotes included, to
			// finishField; otherwise pos only moves on by the quote's length.
			if (table.tableInfo.columns != null
					&& table.tableInfo.columns.length == marks.size() + 1) {
				/* The last field takes the rest of the row. */
				state.pos = state.limit;
			}
			else {
				state.pos += quote.length;
			}
		}
	}

	/**
	 * A one-byte pattern is compared directly, relying on callers to keep pos below limit. A
	 * longer pattern must fit between pos and limit, so a separator cut off by the end of the data
	 * does not match.
	 */
	private static boolean matchesAt(byte[] pattern,
	                                 byte[] data,
	                                 ScanState state) {
		label:
		{
			switch (pattern.length) {
				case 1:
					return data[state.pos] == pattern[0];
				default:
					break label;
			}
		}

		if (state.limit - state.pos >= pattern.length) {
			for (int i = 0; i < pattern.length; i++) {
				if (data[state.pos + i] != pattern[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The message text runs from the start of the last marked field (or 0) to the offending byte
	 * inclusive. new String decodes it with the platform's default charset.
	 */
	private static void throwQuoteError(CsvTextTable table,
	                                    RowMarker marks,
	                                    byte[] quote,
	                                    byte[] data,
	                                    int pos) throws SQLException {
		int start = marks.size() > 0 ? marks.get(marks.size() - 1)[0] : 0;
		String text = new String(data, start, pos + 1 - start);
		throw SQLState.SQLException(
				"character " + (char) (data[pos] & 0xFF) + " can't follow " +
						"quote character " +
						ValueConverter.toText(quote, table.bomEncoding) +
						" while data is begined with quote character. Data: " +
						text,
				28678);
	}

	/**
	 * Builds the same message as throwQuoteError. Without ignoreErrors it throws. With
	 * ignoreErrors it warns and leaves the quoted state. It then takes the rest of the line when
	 * the field is the last column, or otherwise moves pos on by the quote's length.
	 */
	private static void warnQuoteError(CsvTextTable table,
	                                   RowMarker marks,
	                                   byte[] quote,
	                                   byte[] data,
	                                   int pos,
	                                   ScanState state) throws SQLException {
		int start = marks.size() > 0 ? marks.get(marks.size() - 1)[0] : 0;
		String text = new String(data, start, pos + 1 - start);
		String message =
				"character " + (char) (data[pos] & 0xFF) + " can't follow " +
						"quote character " + ValueConverter.toText(quote, table.bomEncoding) +
						" while data is begined with quote character. Data: " + text;
		if (table.options.ignoreErrors) {
			table.addWarning(SQLState.SQLWarning(message, 786694));
			if (table.tableInfo.columns != null
					&& table.tableInfo.columns.length == marks.size() + 1) {
				/* The last field takes the rest of the row. */
				state.pos = state.limit;
			}
			else {
				state.pos += quote.length;
			}
			state.inQuote = false;
		}
		else {
			throw SQLState.SQLException(message, 28678);
		}
	}

	/**
	 * Number of bytes one line end takes. writeRows compares padding against it to decide whether
	 * a rewritten row still fits.
	 */
	protected int getSeparatorLength() {
		return this.lineSeparator.length;
	}

	/**
	 * The order of steps matters. The charset must be known before the separators are encoded.
	 * dataOffset must pass the byte-order mark and comment lines before any row is read. The field
	 * separator must be chosen before the header is split. newEmpty skips type sampling.
	 */
	protected CsvTextTable(AbstractLobStream reader,
	                       FileNode csvF,
	                       ColumnList meta,
	                       LobStore params,
	                       int page,
	                       int align,
	                       Session rowCache,
	                       boolean newEmpty) throws SQLException {
		super(reader, meta, params, rowCache);

		/*The options of the table.*/
		options = meta.options;

		encoding = rowCache.charset;

		meta.dataOffset = 0;
		// detectBom returns an index, negative when no mark is found, which also selects the
		// mark's bytes and charset name.
		byte[] buffer = new byte[4];
		reader.read(0L, buffer);
		int i = CharsetUtil.detectBom(buffer);
		if (i >= 0) {
			byte[] bom = CharsetUtil.bomBytes(i);
			if (bom != null) {
				meta.dataOffset += bom.length;
			}
			this.bomEncoding = encoding = CharsetUtil.charsetName(i);
		}
		// Any line-break byte may end rows only when the configured separator is itself a line
		// break and the text has no byte-order mark or is UTF-8.
		anyLineBreak = Utf8Check.isLineBreak(
				options.lineSeparator)
				&& (this.bomEncoding == null || this.bomEncoding.equals("UTF-8"));

		lineSeparator = ValueConverter.encode
				(options.lineSeparator,
						this.bomEncoding == null ? rowCache.charset : this.bomEncoding);
		// Keeps the run of line ends behind a row within 255 bytes including the separator; e.g.
		// CRLF leaves 253.
		maxPadding -= lineSeparator.length;
		quote = ValueConverter.encode
				(options.quoteChar,
						this.bomEncoding == null ? rowCache.charset : this.bomEncoding);
		quoteLongNumbers = options.quoteLongNumbers;
		space =
				ValueConverter.encode(" ",
						this.bomEncoding == null ? rowCache.charset : this.bomEncoding);
		// Skips exactly commentLines lines after the mark using readLine. A file with fewer lines
		// fails, and otherwise dataOffset lands on the first line after them.
		if (options.commentLines > 0) {
			int skipped = 0;
			int lineStart = meta.dataOffset;
			ByteSink sink = new ByteSink(100);
			byte[] lineBuffer = new byte[512];
			int appended;
			while ((appended = reader.readLine(lineStart, sink, lineBuffer)) > 0) {
				lineStart += appended;
				skipped++;
				if (skipped == options.commentLines) {
					break;
				}
			}
			if (skipped < options.commentLines) {
				throw SQLState.SQLException("Failed to find predefined comment", 139264);
			}
			meta.dataOffset = lineStart;
		}
		this.readContext = new RowContext(meta);

		int index = 0;
		if (options.separators.length > 1) {
			/* Try every candidate separator and keep the one giving the most consistent field count. */
			int items;
			// Rows sampled per candidate: sampleRows 0 gives 10000, a negative value gives 100,
			// and any other value is used as is.
			int requested = options.sampleRows;
			if (requested == 0) {
				items = 10000;
			}
			else if (requested < 0) {
				items = 100;
			}
			else {
				items = requested;
			}

			index = -1;
			int bestCount = -1;
			int bestMatches = -1;
			// resetBuffers runs before the trials and after each one, since the parsed rows differ
			// per candidate.
			resetBuffers();
			RowContext header = new RowContext(meta);
			for (int sep = 0; sep < options.separators.length; sep++) {
				fieldSeparator = ValueConverter.encode
						(options.separators[sep],
								this.bomEncoding == null ? rowCache.charset : this.bomEncoding);
				// Each trial starts again at row 1.
				header.row = 1L;
				int count = -1;
				int nextRow = 0;
				int percent = 0;

				boolean failed = false;
				while (nextRow < items) {
					try {
						seekRow(header.row);
						if (!nextRow(header)) {
							break;
						}
						RowBuffer outer = parseRow(header);
						// The first row's field count is the reference. Later rows with the same
						// count are counted in percent, and a trial stops once nextRow - percent
						// exceeds 20.
						if (count < 0) {
							count = outer.marks.size();
						}
						else {
							if (outer.marks.size() == count) {
								percent++;
							}
							else if (nextRow - percent > 20) {
								break;
							}
						}
					}
					catch (Exception ex) {
						// A failing row marks the whole candidate as unusable, but sampling of
						// that candidate goes on.
						failed = true;
					}
					nextRow++;
					header.row++;
				}
				// A candidate replaces the best so far when it has more matching rows, or as many
				// with more than one field. It must also have matched every row or split rows into
				// more fields. E.g. for five rows a;b;c, "," gives count 1 and ";" gives count 3
				// with the same 4 matches, so ";" wins because 3 > 1.
				if ((!failed)
						&& (index < 0
						|| (percent > bestMatches
						|| percent == bestMatches
						&& count > 1)
						&& (nextRow == percent
						|| count > bestCount))) {
					index = sep;
					bestCount = count;
					bestMatches = percent;
				}

				resetBuffers();
			}
			// No candidate could read the sample without an error.
			if (index < 0) {
				throw SQLState.SQLException(
						"Failed to detect seperator for " + csvF.getPath(),
						139264);
			}
		}
		else {
			index = 0;
		}

		// With a single candidate no sampling is done; separators[0] is used directly.
		fieldSeparator = ValueConverter.encode
				(options.separators[index],
						this.bomEncoding == null ? rowCache.charset : this.bomEncoding);

		// Only one side index file is removed: the one with extension CSVINDEX if present,
		// otherwise the one with extension csi.
		if (csvF instanceof LocalFile) {
			FileNode indexF = csvF.withExtension("CSVINDEX");
			if ((indexF instanceof LocalFile)
					&& indexF.exists()
					&& indexF.isFile()) {
				indexF.delete();
			}
			else {
				indexF = csvF.withExtension("csi");
				if ((indexF instanceof LocalFile)
						&& indexF.exists()
						&& indexF.isFile()) {
					indexF.delete();
				}
			}
		}

		// Without a header the sampled buffers are dropped now; with one, they are dropped after
		// the header is consumed.
		if (!meta.hasHeader) {
			resetBuffers();
		}

		RowBuffer header = null;
		RowContext rows = new RowContext(meta);
		String[] headers = null;
		if (meta.columns == null
				|| meta.hasHeader) {
			// A header is read at dataOffset with readRows, which follows quoted values across
			// lines. Without a header, row 1 is only split to count its fields.
			if (meta.hasHeader) {
				header = readRows(meta.dataOffset, rows);
			}
			else {
				rows.row = 1L;
				seekRow(rows.row);
				nextRow(rows);
				header = parseRow(rows);
			}
			// k becomes the header's text length plus one line end, so dataOffset moves past
			// exactly one separator and any further blank lines stay in the data. E.g. a,b with
			// CRLF gives 3 + 2 = 5. When any line break counts and the file uses a lone LF where
			// CRLF is configured, width drops to 1 and k is 4.
			int width = this.lineSeparator.length;
			if (anyLineBreak
					&& width == 2
					&& rows.length - 1 == rows.buffer.size()) {
				width = 1;
			}
			if (rows.length + width > rows.buffer.size()) {
				rows.length = rows.buffer.size() + width;
			}
			int k = rows.length;
			headers = new String[header.marks.size()];
			for (int col = 0; col < headers.length; col++) {
				if (meta.hasHeader) {
					int[] item = header.marks.get(col);
					PositionList positions = header.quotes.get(col);
					// An unquoted name is decoded as it stands. An empty span (start past end)
					// leaves it null, which becomes an empty name below.
					if (positions == null) {
						if (item[0] <= item[1]) {
							headers[col] =
									CharsetUtil.decode
											(rows.buffer.reserve(0),
													item[0],
													item[1] - item[0] + 1,
													encoding);
						}
					}
					else {
						// A quoted name is unquoted into scratch first.
						rows.scratch.reset();
						appendQuotedValue
								(rows.scratch,
										rows.buffer.reserve(0),
										item,
										positions);
						if (rows.scratch.size() > 0) {
							headers[col] =
									CharsetUtil.decode
											(rows.scratch.reserve(0),
													0,
													rows.scratch.size(), encoding);
						}
					}
					if (headers[col] != null) {
						headers[col] = headers[col].trim();
					}
					else {
						headers[col] = "";
					}
				}
			}
			if (meta.hasHeader) {
				// Data rows start after the header.
				meta.dataOffset += k;
				resetBuffers();
			}
		}
		// The text before the first row (BOM, comment lines, header) is the record view's header:
		// TextTable2 copies headerLength bytes as the file's header (PACK).
		meta.headerLength = meta.dataOffset;

		boolean fields =
				meta.typesDetected;
		if (headers != null) {
			if (meta.columns == null) {
				fields =
						false;
				int width =
						headers.length;
				// A header with no fields falls back to defaultColumnCount and generated names; an empty
				// file keeps its header, written before its first row (writeRows).
				if (width == 0) {
					width = options.defaultColumnCount;
					meta.hasHeader = meta.hasHeader && getFileLength() == 0;
				}
				int second;
				// columnSampleRows decides the column count. 0 scans every row; a positive value
				// scans rows 1 up to one below it. Both keep the widest row. A negative value
				// fixes the count, e.g. -4 gives 4 columns.
				int sample = options.columnSampleRows;
				if (sample >= 0) {
					if (sample == 0) {
						sample = Integer.MAX_VALUE;
					}
					rows.row = 1L;
					while (rows.row < sample) {
						seekRow(rows.row);
						if (!nextRow(rows)) {
							break;
						}
						if (rows.length > 0) {
							RowBuffer row = parseRow(rows);
							second = row.marks.size();
							if (width < second) {
								width = second;
							}
						}

						rows.row++;
					}
				}
				else {
					width = -sample;
				}
				meta.columnCount = width;

				// Every column is built from one template, named from the header when there is one
				// or as column1, column2 and so on; offsets are laid end to end.
				meta.columns = new FixedWidthColumn[width];
				meta.recordLength = 0;
				ResultSetColumn template = new ResultSetColumn(-1, 20, 0, null);
				for (int col = 0; col < meta.columns.length; col++) {
					if ((meta.hasHeader)
							&& col < headers.length) {
						template.setName
								(headers[col]);
					}
					else {
						template.setName
								("column" + (col + 1));
					}

					meta.columns[col] =
							new FixedWidthColumn
									(template, meta, encoding);
					meta.columns[col].setIndex(col);
					meta.columns[col].offset = meta.recordLength;
					meta.recordLength += meta.columns[col].getWidth();
				}
				// One extra byte at the record end holds the status flag: '*' for a blank or
				// deleted row, a space otherwise.
				meta.hasDeleteFlag = true;
				meta.recordLength++;
			}
			else if ((meta.hasHeader)
					&& (fields)
					&& header != null
					&& meta.columns.length
					!= header.marks.size()) {
				// When the predefined columns and the header differ in count, the names are
				// aligned case-insensitively and the differences go into one warning. E.g. header
				// id,name,age against columns id,age reports name as missed before age.
				StringBuffer wb =
						new StringBuffer
								("Found " +
										header.marks.size() +
										" column names in csv header of " +
										reader +
										", but the predefined table information has " +
										meta.columns.length +
										" columns.");
				int k = 0;
				int col = 0;
				// Each step consumes a header name, a column, or both. Equal names match. If the
				// next header name matches the column, the current name was missed. If the next
				// column matches the name, the column was inserted. Otherwise one replaced the
				// other.
				while ((k < headers.length)
						&& (col < meta.columns.length)) {
					if (meta.columns[col].getName().equalsIgnoreCase(headers[k])) {
						k++;
						col++;
					}
					else if ((k < headers.length - 1)
							&& meta.columns[col].getName().equalsIgnoreCase(headers[k + 1])) {
						wb.append(
								" Missed column "
										+ headers[k]
										+ " before column"
										+ meta.columns[col].getName()
										+ ".");
						k++;
					}
					else if ((col < meta.columns.length - 1)
							&& meta.columns[col + 1].getName().equalsIgnoreCase(headers[k])) {
						wb.append(
								" Inserted column "
										+ meta.columns[col].getName()
										+ " before column"
										+ meta.columns[col + 1].getName()
										+ ".");
						col++;
					}
					else {
						wb.append(
								" Replaced column "
										+ headers[k]
										+ " with column"
										+ meta.columns[col].getName()
										+ ".");
						k++;
						col++;
					}
				}

				// Names left over on either side are reported as missed header names or appended
				// columns.
				while (k < headers.length) {
					wb.append(
							" Missed column "
									+ headers[k]
									+ ".");
					k++;
				}

				while (col < meta.columns.length) {
					wb.append(
							" Appended column "
									+ meta.columns[col].getName()
									+ ".");
					col++;
				}

				addWarning(SQLState.SQLWarning(wb.toString(), 172032));
			}
		}

		// Types are sampled only for an existing file whose types were not detected before, and
		// only when sampleRows is not negative.
		if ((!newEmpty)
				&& !fields
				&& options.sampleRows >= 0) {
			fillColumns(rows, encoding);
			meta.typesDetected = true;
		}
	}

	/**
	 * Narrows each column's type from sampled values. Every column starts with all
	 * DETECTABLE_TYPES as candidates, and ColumnFiller.collectType works on that list per value. A
	 * hint is applied only when at least one but fewer than all seven candidates remain. With
	 * sampleRows 0, every row is read and the widest value per column is tracked, so an untyped
	 * column holding data becomes VARCHAR of that width. Offsets and recordLength are then
	 * rebuilt, plus the status byte.
	 */
	private void fillColumns(RowContext rows, String stringEncoding)
			throws SQLException {

		int limit = options.sampleRows;
		// 0 means no practical limit: rows up to 2147483646.
		if (limit == 0) {
			limit = 2147483646;
		}

		PositionList[] columnTypes = PositionList.createArray(this.tableInfo.columns.length,
				6);
		for (int i = 0; i < columnTypes.length; i++) {
			columnTypes[i].addAll
					(DETECTABLE_TYPES);
		}
		int[][] fixedWidths = null;
		if (options.sampleRows == 0) {
			fixedWidths = new int[this.tableInfo.columns.length][2];
		}

		rows.row = 1L;
		while (rows.row <= limit) {
			seekRow(rows.row);
			if (!nextRow(rows)) {
				break;
			}
			if (rows.length > 0) {
				RowBuffer buffer = parseRow(rows);
				// Fields beyond the defined columns are ignored, and missing fields leave their
				// columns untouched.
				int width;
				if (this.tableInfo.columns.length
						<= buffer.marks.size()) {
					width = this.tableInfo.columns.length;
				}
				else {
					width = buffer.marks.size();
				}

				for (int slot = 0; slot < width; slot++) {
					int[] part =
							buffer.marks.get
									(slot);
					PositionList selector =
							buffer.quotes.get(slot);
					if (selector == null) {
						if (part[0] <= part[1]) {
							if (fixedWidths == null) {
								ColumnFiller.collectType
										(columnTypes[slot],
												CharsetUtil.decode
														(rows.buffer.reserve(0),
																part[0],
																part[1] - part[0] + 1,
																stringEncoding),
												stringEncoding,
												this.tableInfo);
							}
							else {
								ColumnFiller.collectTypeAndWidth(
										columnTypes[slot],
										fixedWidths[slot],
										part[1] - part[0] + 1,
										CharsetUtil.decode(
												rows.buffer.reserve(0),
												part[0],
												part[1] - part[0] + 1,
												stringEncoding),
										stringEncoding,
										this.tableInfo);
							}
						}
					}
					else {
						// A quoted value empties the column's candidate list before its unquoted
						// text is collected.
						if (columnTypes[slot].size() > 0) {
							columnTypes[slot].clear();
						}
						rows.scratch.reset();
						appendQuotedValue
								(rows.scratch,
										rows.buffer.reserve(0),
										part,
										selector);
						if (rows.scratch.size() > 0) {
							String word =
									CharsetUtil.decode
											(rows.scratch.reserve(0),
													0,
													rows.scratch.size(),
													stringEncoding);
							if (fixedWidths == null) {
								ColumnFiller.collectType
										(columnTypes[slot],
												word,
												stringEncoding,
												this.tableInfo);
							}
							else {
								ColumnFiller.collectTypeAndWidth(
										columnTypes[slot],
										fixedWidths[slot],
										rows.scratch.size(),
										word,
										stringEncoding,
										this.tableInfo);
							}
						}
					}
				}
			}
			rows.row++;
		}

		this.tableInfo.recordLength = 0;
		for (int slot = 0; slot < this.tableInfo.columns.length; slot++) {
			FixedWidthColumn column = this.tableInfo.columns[slot];
			column.offset = this.tableInfo.recordLength;
			if (columnTypes[slot].size() > 0
					&& columnTypes[slot].size()
					< DETECTABLE_TYPES.length) {
				FixedWidthColumn.setFromTypeHint(column,
						ColumnFiller.bestType(columnTypes[slot], false),
						fixedWidths == null ? null : fixedWidths[slot],
						this.tableInfo);
			}
			else if (fixedWidths != null
					&& fixedWidths[slot][0] > 0) {
				FixedWidthColumn.setFromTypeHint(column,
						Types.VARCHAR,
						fixedWidths[slot],
						this.tableInfo);
			}
			this.tableInfo.recordLength += column.getWidth();

		}
		this.tableInfo.hasDeleteFlag = true;
		this.tableInfo.recordLength++;
	}

	/**
	 * True when errors are to be reported as warnings or when XML text is checked; the same two
	 * settings make run stop quietly after a failure.
	 */
	protected boolean isStrict() {
		return options.ignoreErrors || options.checkXml;
	}

	/**
	 * Walks to the last row in the background by seeking the largest int row number. A failure
	 * becomes a warning. Unless ignoreErrors or checkXml is set, the failure is also printed to
	 * standard error, except when the getFileLength call throws a NullPointerException. loading is
	 * cleared in every case.
	 */
	public void run() {
		try {
			seekRow(2147483647L);
		}
		catch (SQLException e) {
			addWarning(SQLState.SQLWarning(e));
			if (options.ignoreErrors ||
					options.checkXml) {
				return;
			}

			try {
				getFileLength();
				System.err.println(e);
			}
			catch (NullPointerException npe) {
			}
			catch (SQLException ex) {
				System.err.println(e);
			}
		}
		finally {
			this.loading = false;
		}
	}

	/**
	 * Measures the widest value of every column over the sampled rows and returns the width of
	 * column. Fixed-size types keep a width set earlier. Variable-size types keep theirs only once
	 * scannedRows reaches Integer.MAX_VALUE - 1. The first call zeroes all widths, and later calls
	 * resume after scannedRows. Quoted values count their unquoted bytes: ab and "abc""d" give 5.
	 * Read errors and null pointers end the scan quietly, and a width still 0 becomes 20.
	 */
	public synchronized int computeColumnWidth
			(FixedWidthColumn column) {
		boolean variableLength =
				false;

		switch (column.getType()) {
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				variableLength = true;
				break;
		}
		if (column.declaredLength >= 0
				&& (!variableLength
				|| scannedRows >= Integer.MAX_VALUE - 1)) {
			return column.declaredLength;
		}

		if (scannedRows == 0L) {
			for (int slot = 0; slot < this.tableInfo.columns.length; slot++) {
				this.tableInfo.columns[slot].declaredLength =
						0;
			}
		}

		RowContext rows = new RowContext(this.tableInfo);
		try {
			int rowLimit;
			// Row limit: sampleRows 0 means 2147483646 rows for variable-size types and 32767 for
			// others; a negative value means 32767; any other value is used as is.
			int raw = options.sampleRows;
			if (raw == 0) {
				rowLimit = variableLength ? 2147483646 : 32767;
			}
			else if (raw < 0) {
				rowLimit = 32767;
			}
			else {
				rowLimit = raw;
			}
			setMaxRows(rowLimit);
			// The scan resumes at scannedRows + 1 and stops at rowCount or at the first row
			// nextRow cannot deliver.
			for (rows.row = this.scannedRows + 1; rows.row <= rowCount; rows.row++) {
				if (!nextRow(rows)) {
					break;
				}
				if (rows.length > 0) {
					RowBuffer buffer = parseRow(rows);
					int fieldCount;
					if (this.tableInfo.columns.length
							<= buffer.marks.size()) {
						fieldCount = this.tableInfo.columns.length;
					}
					else {
						fieldCount = buffer.marks.size();
					}

					for (int slot = 0; slot < fieldCount; slot++) {
						int[] part = buffer.marks.get(slot);
						PositionList selector = buffer.quotes.get(slot);
						if (selector == null) {
							if (part[0] <= part[1]) {
								int valueWidth = part[1] - part[0] + 1;
								if (valueWidth > this.tableInfo.columns[slot].declaredLength) {
									this.tableInfo.columns[slot].declaredLength = valueWidth;
								}
							}
						}
						else {
							rows.scratch.reset();
							appendQuotedValue(rows.scratch,
									rows.buffer.reserve(0),
									part,
									selector);
							if (rows.scratch.size() > 0) {
								int chars = rows.scratch.size();
								if (chars > this.tableInfo.columns[slot].declaredLength) {
									this.tableInfo.columns[slot].declaredLength = chars;
								}
							}
						}
					}
				}
			}
		}
		catch (SQLException ignored) {
		}
		catch (NullPointerException ignored) {
		}

		// Records where the scan stopped, capped at rowCount, so the next call continues from
		// there.
		this.scannedRows = rows.row <= rowCount ?
				rows.row : rowCount;
		for (int slot = 0; slot < this.tableInfo.columns.length; slot++) {
			if (this.tableInfo.columns[slot].declaredLength == 0) {
				this.tableInfo.columns[slot].declaredLength = 20;
			}
		}

		return column.declaredLength;
	}

	/**
	 * Converts up to size rows, starting at row from, into out. Each file row gives one output
	 * row, including empty lines, which get only the '*' status byte. Each output row is tagged
	 * with its file row number. The shared readContext is why the method is synchronized.
	 */
	protected synchronized void fillRows(long from,
	                                     int size,
	                                     ResultWriter out,
	                                     FixedWidthColumn[] columns,
	                                     int scale,
	                                     String stringEncoding) throws SQLException {
		RowContext rows = this.readContext;
		out.setRowCount(0);
		for (rows.row = from; out.getRowCount() < size; rows.row++) {
			if (!nextRow(rows)) {
				break;
			}
			if (rows.length > 0) {
				RowBuffer buffer = parseRow(rows);
				fillRow(out,
						out.getRowCount(),
						rows,
						buffer,
						columns,
						scale,
						stringEncoding);
			}
			else {
				/* Marks an empty row. */
				out.getRowBytes
						(out.getRowCount())[this.tableInfo.recordLength - 1] =
						(byte) '*';
			}
			out.setRowNumber(out.getRowCount(), rows.row);
			out.advance();
		}
	}

	/**
	 * Stores each field as a converted value. An unquoted empty field is null. A quoted empty one
	 * (""), when bit 0x20 of scale is clear, becomes an empty byte array or empty string for
	 * binary and character types. The status byte is '*' only when no field had content. Output
	 * columns past the row's fields are set to null.
	 */
	private void fillRow(ResultWriter out,
	                     int outLine,
	                     RowContext rows,
	                     RowBuffer buffer,
	                     FixedWidthColumn[] columns,
	                     int scale,
	                     String stringEncoding) throws SQLException {
		int width;
		if (this.tableInfo.columns.length
				<= buffer.marks.size()) {
			width = this.tableInfo.columns.length;
		}
		else {
			width = buffer.marks.size();
		}
		int slot;
		boolean blank = true;
		for (slot = 0; slot < width; slot++) {
			int[] part =
					buffer.marks.get(slot);
			PositionList selector =
					buffer.quotes.get(slot);
			if (selector == null) {
				if (part[0] <= part[1]) {
					blank = false;
					out.setValue(outLine, slot,
							convertValue(rows.buffer.reserve(0),
									part[0],
									part[1] - part[0] + 1,
									rows,
									columns[slot],
									options,
									scale,
									stringEncoding));
				}
				else {
					out.setValue
							(outLine, slot, null);
				}
			}
			else {
				rows.scratch.reset();
				appendQuotedValue(rows.scratch,
						rows.buffer.reserve(0),
						part,
						selector);
				if (rows.scratch.size() > 0) {
					blank = false;
					out.setValue(
							outLine,
							slot,
							convertValue(rows.scratch.reserve(0),
									0,
									rows.scratch.size(),
									rows,
									columns[slot],
									options,
									scale,
									stringEncoding));
				}
				else {
					out.setValue
							(outLine, slot, null);
					if ((scale & 0x20) == 0) {
						switch (columns[slot].getType()) {
							case Types.LONGVARBINARY:
							case Types.VARBINARY:
							case Types.BINARY:
							case Types.BLOB:
								out.setValue(outLine, slot, Sentinels.EMPTY_BYTES);
								break;
							case Types.LONGVARCHAR:
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.CLOB:
								out.setValue(outLine, slot, "");
								break;
						}
					}
				}
			}
		}

		out.getRowBytes
				(outLine)[this.tableInfo.recordLength - 1] = blank ? (byte) '*' : (byte) ' ';
		for (slot = width; slot < out.getColumnCount(); slot++) {
			out.setValue
					(outLine, slot, null);
		}
	}

	/**
	 * Adds one warning and returns true at the first code point outside tab, LF, CR, 0x20-0xD7FF,
	 * 0xE000-0xFFFD and 0x10000-0x10FFFF, e.g. U+0001. A supplementary code point is read from its
	 * surrogate pair, and the loop skips the low surrogate. Null text passes.
	 */
	private boolean checkXmlChars(String textValue, RowContext rows, FixedWidthColumn column)
			throws SQLException {
		if (textValue != null) {
			for (int i = 0; i < textValue.length(); i++) {
				int ch = textValue.codePointAt(i);
				i += Character.charCount(ch) - 1;
				if (!((ch >= 0x0020) && (ch <= 0xD7FF))   // normal case
						&& !((ch >= 0xE000) && (ch <= 0xFFFD))
						&& !((ch >= 0x10000) && (ch <= 0x10FFFF))
						&& (ch != 0x0009) && (ch != 0x000A) && (ch != 0x000D)) {
					addWarning(SQLState.SQLWarning("Value " + textValue + "(row " + rows.row + ", column " + column.getName() + ") is invalid XML.",
							786694));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Converts one field's bytes to the column's value. LOB columns take the field's bytes through
	 * ArrayUtils.subArray and return them raw or parsed by type. Other columns are parsed by type,
	 * with CHAR and VARCHAR going through FixedWidthColumn.parseValue. When checkXml finds a bad
	 * character in text, the value becomes null. A failed non-LOB parse gives a warning and null
	 * under ignoreErrors, and otherwise an exception naming the value, row and column.
	 */
	private Object convertValue(byte[] buffer,
	                            int offset,
	                            int length,
	                            RowContext rows,
	                            FixedWidthColumn column,
	                            CsvOptions options,
	                            int scale,
	                            String stringEncoding) throws SQLException {
		if (column.isLob()) {
			byte[] tagc =
					ArrayUtils.subArray
							(buffer, offset, length);
			switch (column.getType()) {
				case Types.LONGVARBINARY:
				case Types.BLOB:
					return tagc;
				case Types.LONGVARCHAR:
				case Types.CLOB:
					if (options.checkXml &&
							checkXmlChars(ValueConverter.toText(tagc,
									stringEncoding), rows, column)) {
						return null;
					}
					else {
						return tagc;
					}
				// These three type codes are parsed as text with ParserFactory.parse.
				case 1132:
				case 1133:
				case 1134:
					return ParserFactory.parse(ValueConverter.toText(tagc, stringEncoding), false, false);
				case Types.ARRAY:
					return TypeChecker.parseArray(column.getTypeInfo(), tagc, false, stringEncoding);
				case Types.SQLXML:
					String stringvalue =
							ValueConverter.toText(tagc, stringEncoding);
					return (stringvalue != null ? XmlUtil.parse(stringvalue, (Session) null) : (Object) null);
				default:
					return ValueConverter.toLob
							(tagc);
			}
		}
		else {
			try {
				switch (column.getType()) {
					case Types.BIGINT:
						return ValueConverter.parseLong
								(ArrayUtils.subArray
										(buffer, offset, length), stringEncoding);
					case Types.REAL:
						return ValueConverter.parseFloat
								(ArrayUtils.subArray
										(buffer, offset, length), stringEncoding);
					case Types.DOUBLE:
						return ValueConverter.parseDouble(ArrayUtils.subArray
								(buffer, offset, length), stringEncoding, this.tableInfo.lenientNumbers);
					case Types.INTEGER:
						return ValueConverter.parseInt(ArrayUtils.subArray(buffer, offset, length), stringEncoding);
					case Types.NUMERIC:
					case Types.DECIMAL:
						return ValueConverter.parseDecimal(ArrayUtils.subArray(buffer, offset, length), stringEncoding, this.tableInfo.lenientNumbers);
					case Types.CHAR:
					case Types.VARCHAR:
						if (options.checkXml &&
								checkXmlChars(ValueConverter.toText(FixedWidthColumn.parseValue(buffer, offset, length, column, scale, stringEncoding), stringEncoding), rows, column)) {
							return null;
						}
						else {
							break;
						}
				}
				return FixedWidthColumn.parseValue
						(buffer, offset, length, column, scale, stringEncoding);
			}
			catch (SQLException e) {
				String warning =
						"Value " +
								CharsetUtil.decode
										(buffer, offset, length, stringEncoding) +
								"(row " + rows.row + ", " +
								"column " + column.getDisplayName(stringEncoding) +
								") is not " + column.getTypeName() + " type";
				if (options.ignoreErrors) {
					addWarning(SQLState.SQLWarning(
							warning,
							786694));
					return null;
				}
				else {
					throw SQLState.SQLException(warning, 139264);
				}
			}
		}
	}

	/**
	 * Reads the current row's bytes into rows.buffer and returns its field spans, parsing only on
	 * a cache miss. rowBufferCache is keyed by the row's file offset, and writeRows drops an entry
	 * before rewriting that row. A fixed-length row must be exactly the column widths long and
	 * reuses one shared set of spans; widths 3 and 5 give [0,2] and [3,7]. A delimited row is
	 * scanned with no quote open, and a quote still open at its end is reported as an inner error.
	 */
	protected RowBuffer parseRow(RowContext rows) throws SQLException {
		this.cacheRow(rows.offset,
				rows.buffer.reserve(rows.length),
				0,
				rows.length);

		RowBuffer buffer = (RowBuffer) rowBufferCache.get
				(rows.offset);
		if (buffer == null) {
			if (fieldSeparator == null) {
				if (rows.length != fixedRowLength()) {
					throw SQLState.SQLException("Failed to read a correct row for FixedLength file.", 28678);
				}
				if (fixedLengthRow == null) {
					fixedLengthRow = new RowBuffer(this.tableInfo);
					int offset = 0;
					for (int slot = 0; slot < this.tableInfo.columns.length; slot++) {
						fixedLengthRow.marks.add
								(offset, offset + this.tableInfo.columns[slot].getWidth() - 1);
						offset += this.tableInfo.columns[slot].getWidth();
					}
				}
				buffer = fixedLengthRow;
			}
			else {
				buffer = new RowBuffer(this.tableInfo);
				boolean transitional =
						scanFields(this,
								buffer.marks,
								buffer.quotes,
								fieldSeparator,
								quote,
								false,
								rows.buffer.reserve(rows.length),
								0,
								rows.length);
				if (transitional) {
					throw SQLState.SQLException
							("Inner error when read data from " + rows.offset + " to " +
									(rows.offset + rows.length),
									393216);
				}
			}

			rowBufferCache.put
					(rows.offset, buffer);
		}
		return buffer;
	}

	/**
	 * Writes a parsed row into the fixed-width record at offset. Unquoted non-empty fields go to
	 * writeField, with file references allowed when lazyLobs is set. Quoted fields are unquoted
	 * first, but when unquoting only removed the two enclosing quotes, the original bytes between
	 * them are referenced instead. Empty fields copy the column's default bytes, and an empty
	 * quoted field also gets a space marker so writeRowField can tell it from null.
	 */
	protected void formatRow(byte[] data,
	                         int offset,
	                         RowContext rows,
	                         RowBuffer buffer) throws SQLException {
		long width;
		if (this.tableInfo.columns.length
				<= buffer.marks.size()) {
			width = this.tableInfo.columns.length;
		}
		else {
			width = buffer.marks.size();
		}
		boolean m = true;
		for (int i = 0; i < width; i++) {
			int[] part =
					buffer.marks.get(i);
			PositionList selector =
					buffer.quotes.get(i);
			int size;
			size = part[1] - part[0] + 1;
			if (selector == null) {
				if (size >= 1) {
					m = false;
					this.writeField
							(data,
									offset,
									rows,
									this.tableInfo.columns[i],
									rows.buffer.reserve(0),
									part[0],
									size,
									options.lazyLobs);
				}
				else {
					System.arraycopy
							(this.tableInfo.columns[i].bytes,
									0,
									data,
									offset +
											this.tableInfo.columns[i].offset,
									this.tableInfo.columns[i].bytes.length);
				}
			}
			else {
				rows.scratch.reset();
				appendQuotedValue
						(rows.scratch,
								rows.buffer.reserve(0),
								part,
								selector);
				if (rows.scratch.size() > 0) {
					m = false;
					if (options.lazyLobs
							&& rows.scratch.size() == size - (quote.length << 1)) {
						this.writeField
								(data,
										offset,
										rows,
										this.tableInfo.columns[i],
										rows.buffer.reserve(0),
										part[0] + quote.length,
										size - (quote.length << 1),
										true);
					}
					else {
						this.writeField
								(data,
										offset,
										rows,
										this.tableInfo.columns[i],
										rows.scratch.reserve(0),
										0,
										rows.scratch.size(),
										false);
					}
				}
				else {
					System.arraycopy
							(this.tableInfo.columns[i].bytes,
									0,
									data,
									offset +
											this.tableInfo.columns[i].offset,
									this.tableInfo.columns[i].bytes.length);
					// The space marks an empty rather than null value: at byte 1 for LOB columns,
					// whose byte 0 is a zero length, and at byte 0 for CHAR and VARCHAR.
					switch (this.tableInfo.columns[i].getType()) {
						case Types.LONGVARBINARY:
						case Types.LONGVARCHAR:
						case Types.BLOB:
						case Types.CLOB:
							data[offset +
									this.tableInfo.columns[i].offset + 1] = (byte) 32;
							break;
						case Types.CHAR:
						case Types.VARCHAR:
							data[offset +
									this.tableInfo.columns[i].offset] =
									(byte) ' ';
							break;
					}
				}
			}
		}
		data[offset + this.tableInfo.recordLength - 1] = m ? (byte) '*' : (byte) ' ';
	}

	/**
	 * Encodes one value into its column's slot at offset + column.offset. A LOB slot starts with a
	 * tag byte: 0 for no inline bytes, 1-19 for that many inline bytes, -1 for a file reference
	 * (8-byte offset, 4-byte length) when bool allows it and the value has 20 bytes or more, and
	 * 20 for a 4-byte lobStore location. E.g. hello gives tag 5 followed by its 5 bytes. Other
	 * types are copied, or parsed and written. A parse failure throws unless ignoreErrors is set,
	 * which warns and writes null.
	 */
	private void writeField(byte[] data,
	                        int offset,
	                        RowContext rows,
	                        FixedWidthColumn column,
	                        byte[] buffer,
	                        int valueOffset,
	                        int valueLength,
	                        boolean bool) throws SQLException {
		offset += column.offset;
		// Text that fails the XML check is stored as if empty.
		if (options.checkXml) {
			switch (column.getType()) {
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.CLOB:
					if (checkXmlChars(CharsetUtil.decode(buffer, valueOffset, valueLength, this.bomEncoding), rows, column)) {
						valueLength = 0;
					}
					break;
			}
		}
		if (column.isLob()) {
			if (valueLength == 0) {
				data[offset] = 0;
				data[offset + 1] = buffer[valueOffset];
			}
			else if (valueLength < 20) {
				data[offset] = (byte) valueLength;
				ArrayUtils.copy
						(buffer, valueOffset, data, offset + 1, valueLength);
			}
			else {
				if (bool) {
					/* Reference to the value's place in the file: 8-byte offset and 4-byte length. */
					data[offset] = -1;
					// The stored offset is the row's file position plus the value's place in the
					// row, which writeRowField later passes to readBytes.
					ByteCodec.writeInt
							(rows.offset + valueOffset,
									data,
									offset + 1,
									8);
					ByteCodec.writeInt
							(valueLength,
									data,
									offset + 9,
									4);
				}
				else {
					// Longer values that are not referenced in the file go to lobStore, and the
					// returned location is kept in the slot.
					int location =
							this.lobStore.store
									(column.getType(),
											buffer, valueOffset, valueLength, false, 10000);
					data[offset] = 20;
					ByteCodec.writeInt
							(location,
									data,
									offset + 1,
									4);
				}
			}
		}
		else {
			// Text, binary and decimal values are copied as bytes without parsing.
			switch (column.getType()) {
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.CHAR:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.VARCHAR:
					FixedWidthColumn.copyBytes
							(data,
									offset,
									column.getWidth(),
									column,
									buffer, valueOffset, valueLength);
					break;
				default: {
					Object value;
					try {
						switch (column.getType()) {
							case Types.BIGINT:
								value = ValueConverter.parseLong
										(ArrayUtils.subArray
												(buffer, valueOffset, valueLength), null);
								break;
							case Types.NUMERIC:
							case Types.DECIMAL:
								value = ValueConverter.parseDecimal
										(ArrayUtils.subArray
														(data,
																offset,
																valueLength),
												null, this.tableInfo.lenientNumbers);
								break;
							case Types.INTEGER:
								value = ValueConverter.parseInt
										(ArrayUtils.subArray
												(buffer, valueOffset, valueLength), null);
								break;
							case Types.REAL:
								value = ValueConverter.parseFloat
										(ArrayUtils.subArray
												(buffer, valueOffset, valueLength), null);
								break;
							case Types.DOUBLE:
								value = ValueConverter.parseDouble
										(ArrayUtils.subArray
												(buffer, valueOffset, valueLength),
												null, this.tableInfo.lenientNumbers);
								break;
							default:
								value = FixedWidthColumn.parseValue
										(buffer, valueOffset, valueLength, column, 64, null);
								break;
						}
					}
					catch (SQLException e) {
						String warnings =
								"Value " +
										CharsetUtil.decode
												(buffer,
														valueOffset,
														valueLength, null) +
										"(row " + rows.row + ", " +
										"column " + column.getName() +
										") is not " + column.getTypeName() +
										" type";
						if (!options.ignoreErrors) {
							throw SQLState.SQLException(warnings, 139264);
						}
						addWarning(SQLState.SQLWarning(
								warnings,
								786694));
						value = null;
					}
					FixedWidthColumn.writeValue
							(data,
									offset,
									column.getWidth(),
									column, value, null);
					break;
				}
			}
		}
	}

	/**
	 * Turns each fixed-width record in buffer into row text and puts it in the file. A record
	 * whose status byte is '*' is deleted: its old text and padding are overwritten. Otherwise the
	 * new text replaces the old row in place when it fits in the old length plus padding with room
	 * left for one line end. A last row may grow the file. Any other row that no longer fits is
	 * blanked and appended at the end, and records past the existing rows are appended.
	 */
	public void writeRows(byte[] buffer,
	                      int offset,
	                      int length) throws SQLException {
		int outRecord = length / this.tableInfo.recordLength;
		for (int recordIndex = 0; recordIndex < outRecord; recordIndex++) {
			boolean rewrite = false;
			boolean append = false;
			boolean dropData = false;
			// The row's new text; a deleted record has none (the text of the record written before
			// would be taken for it).
			appendContext.buffer.reset();
			// The last byte of each record is its status byte.
			if (buffer[offset + recordIndex * this.tableInfo.recordLength + this.tableInfo.recordLength - 1] ==
					(byte) '*') {
				dropData = true;
				rewrite = true;
			}
			else {
				int recordStart = offset + recordIndex * this.tableInfo.recordLength;
				int lastColumn =
						this.tableInfo.columns.length - 1;
				/* Generated trailing columns that are blank are not written. */
				if (options.defaultColumnCount == this.tableInfo.columns.length
						&& this.tableInfo.columns[this.tableInfo.columns.length - 1].getName().equals("column" + this.tableInfo.columns.length)) {
					for (; lastColumn >= 0; lastColumn--) {
						FixedWidthColumn column =
								this.tableInfo.columns[lastColumn];
						if (!FixedWidthColumn.isBlank(buffer,
								recordStart + column.offset,
								column.getWidth(),
								column)) {
							break;
						}
					}
				}
				for (int i = 0; i <= lastColumn; i++) {
					FixedWidthColumn column =
							this.tableInfo.columns[i];
					int fieldStart = appendContext.buffer.size();
					this.writeRowField(buffer,
							recordStart + column.offset,
							column.getWidth(),
							appendContext,
							column);
					// A fixed-length field fills its column's width, as readRows cuts it.
					while (fieldSeparator == null && appendContext.buffer.size() - fieldStart < column.getWidth()) {
						appendContext.buffer.append((byte) ' ');
					}
					// A longer one is cut ("Longer input is cut": true gives t); a number that doesn't fit is
					// refused, as FixedWidthColumn.toBytes refuses a NUMERIC one.
					if (fieldSeparator == null && appendContext.buffer.size() - fieldStart > column.getWidth()) {
						if (JdbcTypes.isNumericType(column.getType()))
							throw SQLState.SQLException("Overflow Error: Can't set " + column.getName() + " with " + new String(
									appendContext.buffer.getBuffer(), fieldStart, appendContext.buffer.size() - fieldStart) + "!", 139264);
						appendContext.buffer.setSize(fieldStart + column.getWidth());
					}
					// A separator follows every written column except the table's last, so the
					// field count matches the columns whenever all columns are written.
					if (fieldSeparator != null &&
							i < this.tableInfo.columns.length - 1) {
						appendContext.buffer.write(fieldSeparator);
					}
				}
			}
			// When nextRow finds the record's row, the old length and padding are known and the
			// row is rewritten where it is.
			if (nextRow(appendContext)) {
				rewrite = true;
				// New padding is old length plus old padding minus new length; e.g. an old 10-byte
				// row with 3 bytes of padding rewritten as 12 bytes leaves 1.
				appendContext.padding = appendContext.length +
						appendContext.padding - appendContext.buffer.size();
				if (appendContext.padding < this.getSeparatorLength()) {
					// The last row can grow: the missing bytes are added to extraBytes, and the
					// padding becomes exactly one line end.
					if (appendContext.row == rowCount) {
						extraBytes +=
								this.getSeparatorLength() -
										appendContext.padding;
						appendContext.padding =
								this.getSeparatorLength();
					}
					else if (appendContext.padding + appendContext.buffer.size() - appendContext.length == this.maxPadding) {
						appendContext.row++;
						nextRow(appendContext);
						long origin = appendContext.offset;
						appendContext.row--;
						nextRow(appendContext);
						appendContext.padding =
								(int) (origin - appendContext.offset) - appendContext.buffer.size();
					}
				}
				appendContext.length = appendContext.buffer.size();
				// There is still no room for one line end, so the row is blanked in place and
				// appended at the end.
				if (appendContext.padding < getSeparatorLength()) {
					/* The row no longer fits in place; it is moved to the end. */
					dropData = true;
					append = true;
					relocatedRecordNo = rowCount + 1;
				}
			}
			else {
				append = true;
			}
			if (rewrite) {
				this.rowBufferCache.remove
						(appendContext.offset);
				this.rowWriter.seek
						(appendContext.offset);
				if (!dropData) {
					this.rowWriter.write(appendContext.buffer.getBuffer(),
							0, appendContext.length);
				}
				else {
					// A dropped row's whole old span becomes padding, which is filled below.
					appendContext.padding += appendContext.length;
					appendContext.length = 0;
				}
				// A one-byte separator fills the padding byte by byte.
				if (this.lineSeparator.length == 1) {
					for (int i
					     = 0; i < appendContext.padding; i++) {
						this.rowWriter.write(this.lineSeparator,
								0,
								1);
					}
				}
				else {
					// For a longer separator, the remainder that cannot form a whole line end is
					// written first. It uses the separator's leading bytes when any line break
					// counts, and spaces otherwise. E.g. CRLF and 7 bytes of padding give 1 filler
					// byte and then 3 CRLFs.
					int count =
							appendContext.padding % this.lineSeparator.length;
					if (count != 0) {
						if (anyLineBreak) {
							this.rowWriter.write(this.lineSeparator,
									0,
									count);
						}
						else {
							ByteSink sink =
									new ByteSink(count);
							byte[] space = null;
							if (!" ".equals(fieldSeparator)) {
								space =
										ValueConverter.encode
												(" ", this.bomEncoding);
							}
							else {
								space =
										fieldSeparator;
							}
							for (int i = 0; i < count; i++) {
								sink.write
										(space);
							}
							// The filler must be a whole number of encoded spaces; a two-byte
							// space cannot fill 1 byte.
							if (count % space.length != 0) {
								throw SQLState.SQLException("Don't know how to stuff empty data row:(", 139264);
							}
							sink.setSize
									(count);
							this.rowWriter.write(sink.getBuffer(),
									0,
									count);
						}
					}

					for (int i = appendContext.padding / this.lineSeparator.length; i > 0; i--) {
						this.rowWriter.write(this.lineSeparator,
								0,
								this.lineSeparator.length);
					}
				}
				// Padding is recorded no larger than readBlock would count it.
				if (appendContext.padding > this.maxPadding) {
					appendContext.padding = this.maxPadding;
				}
				this.storeRowPosition
						(appendContext.row,
								appendContext);
			}
			if (append) {
				// The first append checks the file end once. An existing last row without padding
				// gets a line end, and its stored padding byte is set. An empty file gets the
				// column-name line. Otherwise a line end is added when the last byte is not part
				// of the separator.
				if ((this.firstAppend)
						&& (rowCount > 0
						|| rowCount == 0
						&& this.tableInfo.hasHeader)) {
					/* Make sure the last existing row ends with a line separator. */
					if (rowEndFile.length() > 0) {
						rowEndFile.read
								(rowEndFile.length() - 1,
										appendContext.oneByte,
										0,
										1);
						if (appendContext.oneByte[0] == 0) {
							this.cacheNewRow
									(this.getFileLength(),
											this.lineSeparator,
											0,
											this.lineSeparator.length);
							appendContext.oneByte[0] =
									(byte) this.lineSeparator.length;

							rowEndFile.write
									(rowEndFile.length() - 1,
											appendContext.oneByte,
											0,
											1);
							extraBytes += this.lineSeparator.length;
						}
					}
					else if (this.getFileLength() == 0) {
						// An empty file gets its column-name line first, as TextTable2.ensureTable writes it
						// for a new file.
						ByteSink names = new ByteSink(64);
						for (int i = 0; i < this.tableInfo.columns.length; i++) {
							if (i > 0 && fieldSeparator != null)
								names.write(fieldSeparator);
							names.write(ValueConverter.encode(this.tableInfo.columns[i].getName(), encoding));
						}
						names.write(this.lineSeparator);
						this.cacheNewRow(0, names.getBuffer(), 0, names.size());
					}
					else {
						long fileLength = this.getFileLength();
						this.cacheRow
								(fileLength - 1,
										appendContext.oneByte,
										0,
										1);
						// Any byte of the separator counts as a line end here, so a file ending in
						// a lone LF under CRLF gets no extra separator.
						if (ArrayUtils.indexOf(lineSeparator, appendContext.oneByte[0]) < 0) {
							this.cacheNewRow
									(fileLength,
											this.lineSeparator,
											0,
											this.lineSeparator.length);
							extraBytes += this.lineSeparator.length;
						}
					}
					this.firstAppend = false;
				}
				// The new row goes at the current file length followed by one line end, which
				// becomes its padding, and is recorded as row rowCount + 1.
				appendContext.offset =
						this.getFileLength();
				appendContext.length =
						appendContext.buffer.size();
				appendContext.padding = 0;
				this.cacheNewRow(appendContext.offset,
						appendContext.buffer.reserve(appendContext.length),
						0,
						appendContext.length);
				this.cacheNewRow(appendContext.offset +
								appendContext.length,
						this.lineSeparator,
						0,
						this.lineSeparator.length);
				appendContext.padding =
						this.lineSeparator.length;
				this.storeRowPosition
						(rowCount + 1,
								appendContext);
			}
			// Records map to consecutive rows, so the next record goes to the next row.
			appendContext.row++;
		}
	}

	/**
	 * Fetches length bytes at a file offset through cacheRow. writeRowField uses it to resolve LOB
	 * values stored as file references.
	 */
	protected byte[] readBytes(long offset, int length)
			throws SQLException {

		byte[] buffer = new byte[length];
		this.cacheRow(offset, buffer, 0, length);
		return buffer;
	}

	/**
	 * Appends one column's text to the row being built, reversing writeField. A blank slot adds
	 * nothing, which gives an empty field. LOB slots are decoded by their tag byte: 0 followed by
	 * a space is an empty value and otherwise null, 1-19 means inline bytes, a negative tag is a
	 * file reference, and anything else is a lobStore location. Other types are trimmed or
	 * converted to text first.
	 */
	private void writeRowField(byte[] data,
	                           int offset,
	                           int length,
	                           RowContext rows,
	                           FixedWidthColumn column) throws SQLException {
		if (FixedWidthColumn.isBlank
				(data, offset,
						length, column)) {
			return;
		}
		else if (column.isLob()) {
			byte[] loadedValue;
			byte saved =
					data[offset];
			if (saved == 0) {
				if (data[offset + 1] == 32) {
					loadedValue =
							Sentinels.EMPTY_BYTES;
				}
				else {
					loadedValue = null;
				}
			}
			else if (saved < 20 && saved > 0) {
				loadedValue = ArrayUtils.subArray(data,
						offset + 1,
						data[offset]);
			}
			else if (saved < 0) {
				loadedValue =
						this.readBytes
								(ByteCodec.readLong
										(data,
												offset
														+ 1,
												8),
										ByteCodec.readInt
												(data,
														offset
																+ 9,
														4));
			}
			else {
				int position =
						ByteCodec.readInt
								(data,
										offset + 1,
										4);
				loadedValue = this.lobStore.load
						(position);
			}
			if (loadedValue != null) {
				this.appendField
						(loadedValue,
								0,
								loadedValue.length,
								rows);
			}
		}
		else {
			switch (column.getType()) {
				case Types.VARBINARY:
				case Types.VARCHAR: {
					// VARCHAR pads with spaces and VARBINARY with zero bytes; trailing pad bytes
					// are dropped, so ab followed by three spaces becomes ab.
					byte unit = column.getType() == Types.VARCHAR ? (byte) ' ' : 0;
					for (int i = length - 1; i >= 0; i--) {
						if (data[offset + i] != unit) {
							length = i + 1;
							break;
						}
					}
					break;
				}
				case Types.BINARY:
				case Types.CHAR:
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					// Decimal text drops leading and trailing spaces.
					for (; length > 0
							&& data[offset] == (byte) ' '; offset++, length--) {
					}
					for (; length > 0
							&& data[offset + length - 1] == (byte) ' '; length--) {
					}
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					// A date or time that parses to null is written as an empty field.
					if (FixedWidthColumn.parseValue(data, offset, length, column, 64, null) == null) {
						length = 0;
					}
					break;
				// Other types are parsed and written as text; numbers go through toString.
				default: {
					Object value = FixedWidthColumn.parseValue(data, offset,
							length, column, 64, null);
					if (value != null) {
						switch (column.getType()) {
							case Types.BIGINT:
							case Types.NUMERIC:
							case Types.INTEGER:
							case Types.REAL:
							case Types.DOUBLE:
								value = value.toString();
								break;
						}
					}
					data =
							ValueConverter.toBytes(value,
									null);
					offset = 0;
					if (data == null) {
						length = 0;
					}
					else {
						length = data.length;
					}
					break;
				}
			}
			this.appendField
					(data,
							offset,
							length, rows);
		}
	}

	/**
	 * Appends a value to rows.buffer. The value is wrapped in quotes when it holds a quote, the
	 * field separator or a line end, or when it is a long number as quoteLongNumbers asks. A
	 * one-byte quote in the value is doubled, so a"b becomes "a""b". Once quoting is decided, the
	 * separator checks stop. Without a quote defined, a value that needs quoting throws. scratch
	 * holds the escaped bytes until the decision is known.
	 */
	private void appendField(byte[] data,
	                         int offset,
	                         int length,
	                         RowContext rows) throws SQLException {
		boolean quoting = false;
		rows.scratch.reset();
		if ((quoteLongNumbers)
				&& length > 15
				&& Character.isDigit((char) data[offset + length - 1])) {
			quoting = true;
		}
		for (int i = 0; i < length; i++) {
			byte ch = data[offset + i];
			if (quote != null
					&& CsvOptions.startsWithAt(quote, data, offset + i, length - i)) {
				rows.scratch.write
						(quote);
				i += quote.length - 1;
				quoting = true;
			}
			else if (fieldSeparator != null
					&& !quoting) {
				if (CsvOptions.startsWithAt(fieldSeparator, data, offset + i, length - i)) {
					quoting = true;
				}
				else if (anyLineBreak) {
					quoting =
							Utf8Check.isLineBreakByte(ch);
				}
				else if (ch == lineSeparator[0]) {
					// A multi-byte line separator counts only when all its bytes follow within the
					// value.
					if (lineSeparator.length == 1) {
						quoting = true;
					}
					else if (i + lineSeparator.length - 1 < length) {
						quoting = true;
						for (int k = 1; k < lineSeparator.length; k++) {
							if (data[offset + i + k] != lineSeparator[k]) {
								quoting = false;
								break;
							}
						}
					}
				}
			}
			rows.scratch.append
					(ch);
		}
		if (quoting) {
			if (quote == null) {
				throw SQLState.SQLException
						("Hasn't defined quote character, but has a value need to be quoted",
								139264);
			}
			rows.buffer.write(quote);
		}
		rows.buffer.write(rows.scratch.reserve(0),
				0, rows.scratch.size());
		if (quoting) {
			rows.buffer.write(quote);
		}
	}

	/**
	 * Unquotes a field into sink. item holds the field's inclusive span, and selector holds the
	 * recorded quote positions, the first being the opening quote at item[0]. Bytes between
	 * consecutive recorded quotes are copied, so the recorded quotes vanish while the second quote
	 * of an escaped pair, which is never recorded, stays. E.g. "a""b" at 0-5 with quotes 0, 2 and
	 * 5 gives a"b.
	 */
	private void appendQuotedValue(ByteSink sink,
	                               byte[] data,
	                               int[] item,
	                               PositionList selector) {
		int i;
		int at = item[0] + quote.length - 1;
		for (i = 0; i < selector.size(); i++) {
			sink.write(data, at, selector.get(i) - at);
			at = selector.get(i) + quote.length;
		}
		sink.write(data, at, item[1] - at);
	}

	/** The text of a fixed-length row: the column widths, without the record's status byte. */
	private int fixedRowLength() {
		// E.g. widths 3 and 5 make recordLength 9 with the status byte, so each line must be 8
		// bytes.
		return this.tableInfo.recordLength - (this.tableInfo.hasDeleteFlag ? 1 : 0);
	}

	/**
	 * Reads one logical row at offset into rows.buffer, without its line ends, and returns its
	 * field spans. rows.length counts every byte consumed, line ends and padding included. While
	 * scanFields reports an open quote, the line-end bytes just left out are read back into the
	 * buffer, and the next line is scanned as a continuation. Running out of data with a quote
	 * still open throws.
	 */
	protected RowBuffer readRows(long offset, RowContext rows) throws SQLException {
		rows.buffer.reset();
		RowBuffer buffer =
				new RowBuffer(this.tableInfo);
		boolean requiresMoreRows = false;
		rows.length = 0;
		while (true) {
			int appendAt = rows.buffer.size();
			int numBytes = this.readRecord
					(offset, rows.buffer, 0, false, this.lineSeparator);
			offset += numBytes;
			rows.length += numBytes;
			if (numBytes == 0) {
				if (requiresMoreRows) {
					throw SQLState.SQLException
							("quote character " + ValueConverter.toText(quote, this.bomEncoding) +
									" doesn't end while data is begined with quote character.",
									28678);
				}
				break;
			}
			// This counts the consumed bytes that readRecord did not copy, that is, the line-end
			// bytes.
			int numWritten = numBytes - (rows.buffer.size() - appendAt);
			if (fieldSeparator == null) {
				// Fixed-length rows must match the column widths exactly, and their spans follow
				// from those widths.
				if (numBytes - numWritten != fixedRowLength()) {
					throw SQLState.SQLException
							("Failed to read a correct row for FixedLength file.",
									28678);
				}
				for (int slot = 0; slot < this.tableInfo.columns.length; slot++) {
					buffer.marks.add
							(appendAt,
									appendAt +
											(this.tableInfo.columns[slot].getWidth() - 1));
					appendAt += this.tableInfo.columns[slot].getWidth();
				}
			}
			else {
				requiresMoreRows =
						scanFields(this,
								buffer.marks,
								buffer.quotes,
								fieldSeparator,
								quote,
								requiresMoreRows,
								rows.buffer.reserve(numBytes),
								appendAt, numBytes - numWritten);
				if (requiresMoreRows) {
					/* A quoted value spans lines; take the line-end bytes back into the value. */
					this.cacheRow(offset - numWritten,
							rows.buffer.reserve(rows.buffer.size() + numWritten),
							rows.buffer.size(),
							numWritten);
					rows.buffer.setSize
							(rows.buffer.size() + numWritten);
				}
			}
			if (!requiresMoreRows) {
				break;
			}
		}
		return buffer;
	}

	/**
	 * Reads one line starting at offset into sink by calling readBlock until the cursor is no
	 * longer advanced. It returns the bytes consumed, trailing line ends included. queryLimit and
	 * pending seed the line-end counter and the ends-with-separator flag carried between blocks.
	 */
	private int readRecord(long offset,
			ByteSink sink,
			int queryLimit,
			boolean pending,
			byte[] separator) throws SQLException {
		OffsetCursor cursor = new OffsetCursor();
		cursor.setPosition(offset);
		LineFlag flag = new LineFlag();
		flag.set(pending);
		FieldCounter counter = new FieldCounter(queryLimit);
		int rows = 0;
		do {
			rows += readBlock(cursor, sink, counter, flag, separator);
		}
		while (cursor.getPosition() >= 0L);
		return rows;
	}

	/**
	 * Reads a block and scans it for the row end. A row takes every consecutive line-end byte
	 * after its text and ends before the next other byte. Only the text is written to sink, while
	 * the return value counts text plus line ends. When the block runs out first, the cursor,
	 * counter and flag are set so the next call continues; otherwise the cursor becomes -1. A
	 * negative read count returns 0.
	 */
	private int readBlock(OffsetCursor cursor,
	                      ByteSink sink,
	                      FieldCounter counter,
	                      LineFlag flag,
	                      byte[] separator) throws SQLException {
		long offset = cursor.getPosition();
		boolean lastTermin = flag.get();

		int initialPos = sink.size();
		// After the first block, blocks end on 512-byte boundaries; e.g. offset 1000 gives 8192 -
		// 488 = 7704 bytes, so the next read starts at 8704 = 17 * 512.
		int blockSize = 8192 - (int) (offset % 512);
		byte[] block = sink.reserve(initialPos + blockSize);
		int numRead = this.cacheRow(offset, block, initialPos, blockSize);
		if (numRead < 0) {
			return 0;
		}

		int lastLength = counter.get();
		int pos = initialPos;
		int lastRead = initialPos + numRead - 1;
		for (; pos <= lastRead; pos++) {
			boolean isSeparatorAt;
			if (anyLineBreak) {
				isSeparatorAt =
						Utf8Check.isLineBreakByte(block[pos]);
			}
			else {
				isSeparatorAt = (block[pos] == lineSeparator[0]);
				if (isSeparatorAt && lineSeparator.length != 1) {
					if (pos + lineSeparator.length - 1 <= lastRead) {
						for (int k = 1; k < lineSeparator.length; k++) {
							if (block[pos + k] != lineSeparator[k]) {
								isSeparatorAt = false;
								break;
							}
						}
						if (isSeparatorAt) {
							pos += lineSeparator.length - 1;
						}
					}
					else {
						/* Needs more bytes.*/
						if (numRead >= blockSize) {
							// A full block cut inside a multi-byte separator ends just before it.
							// In a short block those bytes sit at the file end and are kept as
							// text.
							pos--;
							lastRead = pos;
							break;
						}
						else {
							isSeparatorAt = false;
						}
					}
				}
			}
			if (lastTermin &&
					!isSeparatorAt) {
				/* The row ends before the first byte after its line separators. */
				pos--;
				break;
			}
			if (isSeparatorAt) {
				lastLength +=
						anyLineBreak ? 1 : lineSeparator.length;
				// The run of line ends is counted across blocks and capped at maxPadding.
				if (lastLength >= maxPadding) {
					break;
				}
			}
			lastTermin = isSeparatorAt;
		}

		// This counts the bytes consumed in this block: up to pos inclusive, or the whole block
		// when the loop ran out.
		int length = pos + 1 - initialPos;
		if (pos > lastRead) {
			length--;
		}
		// Line-end bytes counted in this block are left out of sink.
		sink.write(block, initialPos, length - (lastLength - counter.get()));
		cursor.setPosition(-1L);

		// Only a full block with no row end found leads to another read.
		if (pos > lastRead
				&& numRead == blockSize) {
			cursor.setPosition(offset + numRead);
			counter.set(lastLength);
			flag.set(lastTermin);
		}

		return length;
	}
}
