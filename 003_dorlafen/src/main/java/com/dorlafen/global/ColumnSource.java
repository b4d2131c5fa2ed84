package com.dorlafen.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * A representation of column values with separators like '.' or '/'.
 */

public class ColumnSource implements RowValue, Serializable, CopyableMap {
	private final static long serialVersion = 2L;
	/** The dot(.) character used as default separator between values. */
	public final static char DEFAULT_SEPARATOR = '.';

	/** The slash(/) character used as alternative separator between values. */
	public final static char ALT_SEPARATOR = '/';

	/** The separator character used between values. */
	private char separator = DEFAULT_SEPARATOR;

	/**
	 * Assigns the character used as separator between values.
	 */
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/**
	 * Returns the separator character used in this key.
	 */
	public char getSeparator() {
		return this.separator;
	}

	/** The column values. */
	private ObjectArrayList items;

	/** Joined values of indexes 0 .. i; the last entry holds the whole joined key. */
	private transient volatile ObjectArrayList joinedCache = null;

	/** Formatted column values. */
	private transient ObjectArrayList partsCache = null;

	/**
	 * Every change to items must reset joinedCache so the joined strings are rebuilt from the new
	 * values.
	 */
	public void setAt(int index, Object value) {
		items.replace(index, value);
		this.joinedCache = null;
	}

	public ColumnSource(Object value) {
		items = new ObjectArrayList(2);
		items.add(value);
	}

	public ColumnSource(ColumnSource other) {
		this((ObjectArrayList) other.items.clone(), other.separator);
	}

	/** Initializes the key with a list of items and a separator. */
	public ColumnSource(ObjectArrayList items, char separator) {
		// The given list is kept itself, so later changes made through it by the caller do not
		// reset joinedCache.
		this.items = items;
		this.separator = separator;
	}

	/** Returns the column value with specified index, with a single leading separator removed. */
	public String getTrimmedItem(int index) {
		Object o = getItem(index);
		// String items come back unchanged; only other types have a leading separator stripped.
		if (o instanceof String) return (String) o;

		String s = String.valueOf(o);
		// One leading separator is stripped unless the first two characters are both separators,
		// e.g. with '.', ".5" gives "5" but "..5" stays.
		if (s.length() > 1 && s.charAt(0) == separator) {
			char c = s.charAt(1);
			return (c == separator) ? s : s.substring(1);
		}
		return s;
	}

	public void append(Object value) {
		items.add(value);
		this.joinedCache = null;
	}

	public void removeAt(int index) {
		items.removeIndex(index);
		this.joinedCache = null;
	}

	public int size() {
		return items.size();
	}

	private ColumnSource(ObjectArrayList items) {
		// Separator stays at its default '.'; tail and transformEach copy this key's separator
		// afterwards.
		this.items = items;
	}

	/** Returns a column key contains items of this key from 1 -- size. */
	public ColumnSource tail() {
		ColumnSource rest = null;
		// Returns null rather than an empty key when there is at most one item.
		if (items.size() > 1) {
			rest = new ColumnSource(new ObjectArrayList());
			rest.separator = separator;
			rest.items.addRange(items, 1, items.size() - 1);
		}
		return rest;
	}

	public ColumnSource transformEach(String from, String to) throws SQLException {
		ColumnSource key = new ColumnSource(new ObjectArrayList());
		key.separator = separator;
		for (int i = 0; i < items.size(); ++i) {
			// Each item goes through its string form, so a null item is passed as the text "null".
			key.items.add(ValueConverter.format(ValueConverter.convert(getItemString(i), from), to));
		}
		return key;
	}

	public Object getItem(int index) {
		return items.get2(index);
	}

	public String getItemString(int index) {
		return String.valueOf(getItem(index));
	}

	/** The connection's names for size() and getItemString(int): the parts of a dotted name. */
	/** The joined name (table code's name for joinAll). */
	public String getName() {
		return joinAll();
	}

	/** partCount under the table code's name. */
	public int getPartCount() {
		return partCount();
	}

	/** partAt under the table code's name. */
	public String getPart(int index) {
		return partAt(index);
	}

	public int partCount() {
		return size();
	}

	public String partAt(int index) {
		return getItemString(index);
	}

	public final String getFormattedItem(int index) {
		Object v = items.get2(index);
		return formatItem(v);
	}
	
	protected String formatItem(Object v) {
 		return (v == null) ? null : v.toString();
	}

	/** Returns the string concatenated using current separator value. */
	public String toString() {
		return joinAll();
	}

	public int hashCode() {
		// The items joined with the default separator, as equals ignores the separator; a key of
		// that form hashes as the name it equals.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); ++i) {
			if (i > 0) sb.append(DEFAULT_SEPARATOR);
			Object v = items.get2(i);
			if (v != null) sb.append(v);
		}
		return sb.toString().hashCode();
	}

	public StringBuffer appendTo(StringBuffer out) {
		return out.append(joinAll().toLowerCase());
	}

	// Determines if the specified object matches this object.
	public boolean matches(Object o, boolean ignoreCase) {
		// Keys with different item counts never match; a String argument is compared against the
		// joined text, including any appendExtra content.
		if (this == o) return true;

		if (ignoreCase) {
			if (o instanceof ColumnSource) {
				ColumnSource other = (ColumnSource) o;
				if (items.size() == other.items.size()) {
					for (int i = 0; i < items.size(); ++i) {
						// Case is ignored only where both items are Strings.
						if (!sameItem(items.get2(i), other.items.get2(i), true)) return false;
					}
					return true;
				}
			} else if (o instanceof String) {
				return joinAll().equalsIgnoreCase((String) o);
			}
		} else {
			if (o instanceof ColumnSource) {
				ColumnSource other = (ColumnSource) o;
				if (items.size() == other.items.size()) {
					for (int i = 0; i < items.size(); ++i) {
						// Null items match only null items.
						if (!sameItem(items.get2(i), other.items.get2(i), false)) return false;
					}
					return true;
				}
			} else if (o instanceof String) {
				return joinAll().equals((String) o);
			}
		}

		return false;
	}

	public boolean equals(Object o) {
		return matches(o, false);
	}

	private static boolean sameItem(Object a, Object b, boolean ignoreCase) {
		if (a == null || b == null) return a == b;
		if (ignoreCase && a instanceof String && b instanceof String) {
			return ((String) a).equalsIgnoreCase((String) b);
		}
		return a.equals(b);
	}

	/** Returns the joined string of the values with indexes 0 .. index. */
	public String getJoinedAt(int index) {
		// Index i gives items 0..i joined, e.g. a, b, c with '.' give "a", "a.b", "a.b.c"; index
		// size() gives the whole key.
		buildCache();
		return (String) joinedCache.get2(index);
	}

	public String joinAll() {
		buildCache();
		// The entry at size() is the extra final one written after appendExtra; for an empty key
		// it holds only the extra text.
		return (String) joinedCache.get2(this.size());
	}

	/** Builds the parts-joinParts-caches. */
	private final void buildCache() {
		// Both caches are rebuilt together whenever joinedCache is null.
		if (this.joinedCache == null) {
			synchronized (this) {
				if (joinedCache == null) {
					ObjectArrayList parts = new ObjectArrayList(this.size());
					ObjectArrayList joined = new ObjectArrayList(this.size() + 1);
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < this.size(); ++i) {
						// The separator goes before every item but the first, so no prefix ends
						// with a separator.
						if (i > 0) {
							sb.append(separator);
						}

						String s = this.getFormattedItem(i);
						parts.add(s);
						// A null item adds no text but keeps its separator, e.g. a, null, c gives
						// "a..c".
						if (s != null) sb.append(s);
						joined.add(sb.toString());
					}
					// Extra content goes only into the final entry, not into the per-index
					// prefixes.
					this.appendExtra(sb);
					joined.add(sb.toString());
					this.partsCache = parts;
					this.joinedCache = joined;
				}
			}
		}
	}

	/** Allows sub class to add content to the last key. */
	protected void appendExtra(StringBuffer sb) {
	}

	/**
	 * Writes all items to the stream.
	 *
	 * @param out ObjectOutputStream  //the output stream
	 * @throws IOException
	 */
	private void writeItems(ObjectOutputStream out) throws IOException {
		out.writeObject(this.items);
	}

	/** Reads the items from the stream. */
	private void readItems(ObjectInputStream in) throws IOException, ClassNotFoundException {
		items = (ObjectArrayList) in.readObject();
	}

}
