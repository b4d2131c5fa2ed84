package com.dorlafen.xpath;

import com.dorlafen.codec.Base64Encoder;
import com.dorlafen.xml.AttributeWildcard;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.CDataSection;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Container;
import com.dorlafen.global.IntList;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.StringUtils;
import com.dorlafen.json.ValueUtils;

import java.sql.SQLException;

public class ResultTable {

	// returns the number that follows the prefix, 0 for an "s" suffix, or -1
	// when there is no prefix or no number
	public static int parseChildIndex(String childName, String childTable) {
		// Only the part after the prefix is parsed, so "__child__12" gives 12. The bare prefix
		// leaves an empty suffix, which fails to parse and returns -1.
		int res = -1;
		if (childName.startsWith(childTable)) {
			String suffix = childName.substring(childTable.length());
			if (suffix.equalsIgnoreCase("s")) {
				res = 0;
			} else {
				try {
					res = Integer.parseInt(suffix);
				} catch (NumberFormatException e) {
				}
			}
		}
		return res;
	}

	// maps the reserved column names to their special codes
	// for each __child__ or __children__, return the special offset
	public static int childKeyIndex(String name) {
		name = name.toLowerCase();
		int testKind = -1;
		int childIndex = parseChildIndex(name, CHILD_NAME);
		if (childIndex >= 0) {
			if (childIndex > 0) {
				// The numbered children are zero-based from 200000, so "__child__1" gives 200000
				// and "__child__3" gives 200002. The input is lowercased first, so the prefix
				// match ignores case.
				testKind = 200000 + (childIndex - 1);
			} else {
				// Both "__child__s" and "__child__0" land here, which makes them the same as
				// "__children__".
				testKind = 100004;
			}
		} else if (name.equalsIgnoreCase("__self__")) {
			testKind = 100001;
		} else if (name.equalsIgnoreCase(CHILDREN_NAME)) {
			testKind = 100004;
		} else if (name.equalsIgnoreCase(TYPE_NAME)) {
			testKind = 100002;
		}

		else if (name.equalsIgnoreCase(VALUE_NAME)) {
			testKind = 100003;
		}
		return testKind;

	}

	// a utility to resolve any special values such as this, children, etc.
	// versus the value itself
	public static Object resolveSpecial(Object src, int code, boolean keepSpecial) {
		Object result = src;
		switch (code) {
		case 100001:
			// this
			result = src;
			break;
		case 100002:
			// type
			if (src instanceof Keyed) {
				result = ((Keyed) src).getKey();
			}
			break;
		case 100003:
			// value
			if (src instanceof ObjectList) {
				result = ((ObjectList) src).getValue();

				// handle the case of base64 here, the value will be a cdata
				// string
				if (result instanceof CDataSection && ((CDataSection) result).text.startsWith("base64") && (((CDataSection) result).text.charAt(6) == 'b' || ((CDataSection) result).text.charAt(6) == 's')) {
					CDataSection c = (CDataSection) result;
					result = Base64Encoder.decode(c.text, 7);
					if (c.text.charAt(6) == 's') {
						result = StringUtils.newString((byte[]) result, "UTF-8");
					}
				}
			}
			break;
		case 100004:
			// children
			if (result instanceof ObjectList) {
				result = ((ObjectList) result).getValue();
			}
			// A single value, including null, is wrapped in a one-element list. This lets callers
			// always iterate the children.
			if (!(result instanceof AbstractValueList) && !(result instanceof Object[])) {
				AbstractValueList list = new ObjectArrayList(1);
				list.add(result);
				if (src instanceof Container) {
					list.setFormatMode(((Container) src).getFormatMode());
				}
				result = list;
			}
			break;
		default:
			// Codes below 100001 match no case and return src unchanged; this includes -1 from
			// childKeyIndex.
			if (code >= 200000) {
				if (src instanceof ObjectList) {
					result = ((ObjectList) src).valueAt(code - 200000);
				} else {
					result = ValueUtils.getAtIndexOrNull(src, code - 200000);
				}
				// return null past the end
				if (result == Sentinels.END) {
					result = null;
				}

			}

		}
		return result;
	}

	public static boolean isSelfName(String thisName) {
		// An empty name also refers to the current node.
		return thisName.length() == 0 || thisName.equalsIgnoreCase("__self__");
	}

	public static final String VALUE_NAME = "__value__";

	public static final String TYPE_NAME = "__type__";

	// the top level for the table to contain all child elements
	public static final String CHILDREN_NAME = "__children__";

	public static final String CHILD_NAME = "__child__";

	// argument table for the columns
	public static final String COLUMNS_NAME = "__columns__";

	// argument table for the rows
	public static final String ROWS_NAME = "__rows__";

	// the table name for the query
	public String tableName;

	// the list of columns defining this table
	public LocationStep[] columns;

	public BaseExpr[] expressions;

	public ParseOptions context;

	// row tracking
	protected int currentRow = -1;

	protected int lastRow = -1;

	// rows inserted since the last flush (TableDdlExecutor's truncate tests it)
	public boolean pending;

	public int position;

	// column names indexed both with and without the @ prefix
	protected ArraySlice aliasIndex;

	// column names used by findColumnIndex
	protected ArraySlice nameIndex;

	// the selected column indexes, null when all columns are used
	public int[] selectedColumns;

	// a path tree for matching the columns to the selected columns
	public PathTree filter;

	public IntRowList buffer;

	public long rowNumber = -1L;

	// the column values, matching the columns list
	public Object[] values;

	public int columnCount;

	// tracks the record set
	private XmlNode recordSet;

	// tracks the columns table, if exists
	private ObjectList columnsTable;

	// tracks the rows table, when the rows are not the record set itself
	private ObjectList rowsTable;

	// tracks whether this table is for a single row that is stored in the
	// record set itself
	public boolean singleRow;

	public ResultTable(BaseExpr[] exprs, XmlNode record, ParseOptions options) {
		this.expressions = exprs;
		this.recordSet = record;
		this.context = options;
	}

	/** TableSession's names for getRecordSet/setRecordSet (the node the table path resolved to). */
	public XmlNode getBuffer() {
		return getRecordSet();
	}

	public void setBuffer(XmlNode record) {
		setRecordSet(record);
	}

	/** BaseConnection's name for getRecordSet (the node a document table reads its rows from). */
	public XmlNode getData() {
		return getRecordSet();
	}

	public int findColumnIndex(int position, String name) {
		return nameIndex.lookup(position, name);
	}

	/** DocumentTable's name for findColumnIndex (a name's hash and the name). */
	public int indexOfColumn(int hash, String name) {
		return findColumnIndex(hash, name);
	}

	/**
	 * DocumentTable's name for updateRows: the stored row at position pos (0-based) goes; with
	 * forward the rows after it move up, else its slot is cleared so that row ids stay.
	 */
	public void deleteRow(long pos, boolean forward) throws SQLException {
		updateRows(pos, forward);
	}

	public LocationStep getColumn(int position, String name) {
		LocationStep res = null;
		int index = findColumnIndex(position, name);
		if (index >= 0) {
			res = columns[index];
		}
		return res;
	}

	// copies the table with another column selection and filter
	public ResultTable(ResultTable base, int[] selected, PathTree filter) {
		this.expressions = base.expressions;
		this.recordSet = base.recordSet;
		this.columnsTable = base.columnsTable;
		this.rowsTable = base.rowsTable;
		this.context = base.context;
		this.tableName = base.tableName;
		this.columns = base.columns;
		this.selectedColumns = selected;
		this.filter = filter;
		// The columns array is shared with base. Only the lookup indexes and the buffer are
		// rebuilt for this copy.
		this.buffer = new IntRowList(32);
		this.singleRow = base.singleRow;
		this.reset();
	}

	public void initColumns(String tableName, ObjectArrayList cols, ObjectMap hash, IntList hits, ParseOptions options) {
		this.tableName = tableName;
		// convert the columns list to an array of columns
		this.columns = new LocationStep[cols.size()];
		cols.fillArray(this.columns);
		// set the column indexes for each part
		for (int i = 0; i < this.columns.length; i++) {
			// Each column records its own position in the array.
			this.columns[i].setNodeType(i);
		}
		// if a partial sub-set of columns are referenced, then we prepare to
		// filter each column being extracted
		if (hits.size() > 0) {
			this.selectedColumns = hits.toArray();
			this.filter = PathTree.build(this.columns, hits);
			this.buffer = new IntRowList(32);
		}
		// The context must be set before reset, because reset reads its flagByte.
		this.context = options;
		this.reset();
	}

	public void reset() {
		// rebuild the name and alias indexes
		if (this.nameIndex == null) {
			// Twice the column count leaves room for the two alias entries each predicate column
			// adds.
			this.nameIndex = new ArraySlice(this.columns.length * 2, context.flagByte);
		} else {
			this.nameIndex.clear();
		}
		if (this.aliasIndex == null) {
			this.aliasIndex = new ArraySlice(this.columns.length * 2, context.flagByte);
		} else {
			this.aliasIndex.clear();
		}
		for (int i = 0; i < this.columns.length; i++) {
			this.indexColumn(i, this.columns[i]);
		}
	}

	/** The next row of the current table (row tracking), null past the last one. */
	public Object next() {
		ObjectList rows = getCurrentTable();
		if (rows == null || currentRow + 1 >= rows.size()) {
			return null;
		}
		lastRow = ++currentRow;
		return rows.getItem(currentRow);
	}

	public XmlNode getRecordData() {
		if (this.rowsTable != null) {
			return new XmlNode((byte) 31);
		} else if (this.recordSet.getKind() >= 31 && this.recordSet.getKind() <= 35) {
			// A row of a JSON record set (its objects) is an object too; a named sibling of the
			// set (kind 35, a pair) would be written as an array.
			return new XmlNode((byte) 31);
		} else {
			return this.recordSet.newSiblingNamed(this.tableName);
		}
	}

	public XmlNode getRecordSet() {
		return this.recordSet;
	}

	public void setRecordSet(XmlNode newSet) {
		this.recordSet = newSet;
	}

	public ObjectList getColumnsTable() {
		return this.columnsTable;
	}

	public ObjectList getCurrentTable() {
		return rowsTable == null ? this.recordSet : this.rowsTable;
	}

	public void updateRows(long rowsSize, boolean loose) throws SQLException {
		if (this.singleRow) {
			// clear out the values of the current object for all non-special
			// columns
			for (int i = 0; i < this.columns.length; i++) {
				// write nulls into the value, because they already exist with
				// values here
				if (this.columns[i].getTestKind() < 100001) {
					XPathSupport.storeAtPath(this.recordSet, this.columns[i], null, this.context, 0);
				}
			}
		} else {
			XPathSupport.trimNodeSet(this.getCurrentTable(), rowsSize, loose);
		}

	}

	public void flush() throws SQLException {
		// clear all the rows
		if (this.singleRow) {
			// A single-row table nulls the column values instead of removing the record set, which
			// is also its only row.
			updateRows(0L, true);
		} else {
			this.getCurrentTable().clear();
		}
		this.pending = false;

	}

	public int insertRow(XmlNode values) throws SQLException {
		if (this.singleRow) {
			throw SQLState.SQLException("Can't insert a new row for one-row table", 147456);
		}
		this.getCurrentTable().add(values);
		this.pending = true;
		// The new size is the 1-based position of the inserted row.
		return this.getCurrentTable().size();
	}

	public static boolean columnMatches(LocationStep parent, LocationStep test, boolean ignoreCase) {
		if (parent == test) {
			return true;
		}
		// A parent with more parts can never be a prefix. The check after that compares the raw
		// name strings.
		if (parent.getPartCount() > test.getPartCount()) {
			return false;
		} else {
			if (ignoreCase) {
				return test.getName().toLowerCase().startsWith(parent.getName().toLowerCase());
			}
			return test.getName().startsWith(parent.getName());
		}
	}

	public LocationStep addColumn(int numCols, String name) throws SQLException {
		LocationStep col = new LocationStep(name);
		// Only predicate-matching columns are appended. nameIndex and aliasIndex are left as they
		// are until reset rebuilds them.
		if (col.matchesPredicate()) {
			// create a new column in the result table
			this.columns = ArrayUtils.append(this.columns, col);
		}
		return col;

	}

	private void indexColumn(int i, LocationStep col) {
		this.columns[i] = col;
		String name = col.getName();
		if (col.matchesPredicate()) {
			this.aliasIndex.put(name, i);
			// The name must not be empty. Predicate columns can be found with or without the '@'.
			// A name already starting with '@' is put first in the name index.
			if (name.charAt(0) == '@') {
				this.aliasIndex.put(name.substring(1), i);
				this.nameIndex.putFirst(name, i);
			} else {
				this.aliasIndex.put('@' + name, i);
				this.nameIndex.put(name, i);
			}

		} else {
			this.nameIndex.put(name, i);
		}
		// index the name so we can find by it, with both @name and name

	}

	/**
	 * Whether column stands under ancestor (a path of ancestor's): it is one of its parent steps,
	 * or names it (004 DocumentTable drops such columns with the column ALTER TABLE drops).
	 */
	public static boolean isDependent(LocationStep ancestor, LocationStep column, boolean ignoreCase) {
		for (LocationStep p = column.getParent(); p != null; p = p.getParent()) {
			if (p == ancestor || ValueUtils.namesMatch(p.getName(), ancestor.getName(), ignoreCase)) {
				return true;
			}
		}
		return false;
	}

	// joins the first pos expressions into a path separated by '/'
	public static String buildPath(BaseExpr[] exprs, int pos) {
		String name = null;
		if (pos == 1) {
			name = XPathSupport.toStringValue(exprs[0], true);
		} else {
			StringBuffer msg = new StringBuffer();
			for (int i = 0; i < pos; i++) {
				if (i > 0) {
					// Null parts leave empty segments, so ["a", null, "c"] gives "a//c". A pos of
					// 0 gives "".
					msg.append('/');
				}
				String next = XPathSupport.toStringValue(exprs[i], true);
				if (next != null) {
					msg.append(next);
				}
			}
			name = msg.toString();
		}
		return name;
	}

	public static String buildSinglePath(BaseExpr expr) {
		String res = XPathSupport.toStringValue(expr, true);
		// One leading slash is removed, so "/a" becomes "a". "//a" and "/" are kept as they are.
		if (res.length() > 1 && res.charAt(0) == '/' && res.charAt(1) != '/') {
			res = res.substring(1);
		}
		return res;
	}

	/** PathIterator's name for makeColumn. */
	public static LocationStep buildLocationStep(BaseExpr relative, boolean child) {
		return makeColumn(relative, child);
	}

	public static LocationStep makeColumn(Object relative, boolean child) {
		String name = XPathSupport.stringValue(relative, child);
		LocationStep next = new LocationStep(name);
		if (child) {
			next.setPredicateCache(Boolean.TRUE);
		}
		return next;
	}

	public static void buildColumns(ResultTable results, String virtName, int rptLimit, ParseOptions options) {
		// 0 means no row limit, a negative limit means a single row
		if (rptLimit <= 0) {
			rptLimit = rptLimit == 0 ? Integer.MAX_VALUE : 1;
		}
		// create all the lists here
		ObjectArrayList lst = new ObjectArrayList();
		ObjectMap hash = new ObjectMap(32, options.flagByte);
		IntList hits = new IntList();
		LocationStep self = new LocationStep("__self__");
		// set the default to self, so we can access the starting node
		self.setTestKind(100001);
		self.hashSeed = ValueUtils.codeOf(results.recordSet.getKind());
		lst.add(self);
		results.currentRow = -1;
		results.lastRow = -1;
		Object shorthand = null;
		switch (results.recordSet.getKind()) {
		case -94:
			// use the attributes as the column definitions
			shorthand = results.recordSet.getAttributes();
			break;
		default:
			// look for the __columns__ and __rows__ tables instead
			if (results.recordSet.size() == 2 && ValueUtils.findAttribute(results.recordSet.getValue(), COLUMNS_NAME, true) instanceof ObjectList
					&& ValueUtils.findAttribute(results.recordSet.getValue(), ROWS_NAME, true) instanceof ObjectList) {
				results.columnsTable = (ObjectList) ValueUtils.findAttribute(results.recordSet.getValue(), COLUMNS_NAME, true);
				int pos = 0;
				Object colName;
				for (int i = 0; i < results.columnsTable.size(); i++) {
					// lookup the name of each column and then add to the list
					// for parsing
					ObjectList objCols = (ObjectList) results.columnsTable.valueAt(i);
					// An entry without a string "name" is skipped without taking a position, so
					// positions stay dense.
					if ((colName = ValueUtils.findAttribute(objCols.getValue(), "name", true)) instanceof String) {
						LocationStep column = new LocationStep((String) colName, pos++);
						// A missing type defaults to -80298029, a missing display_size to -1 and a
						// missing scale to 0.
						column.hashSeed = ValueUtils.findIntValue(objCols.getValue(), "type", true, -80298029);
						column.setIndex(ValueUtils.findIntValue(objCols.getValue(), "display_size", true, -1));
						column.cost = ValueUtils.findIntValue(objCols.getValue(), "scale", true, 0);
						hash.put(column.getName(), column);
						lst.add(column);
					}
				}
				results.rowsTable = (ObjectList) ValueUtils.findAttribute(results.recordSet.getValue(), ROWS_NAME, true);
			}
			break;
		}
		if (shorthand != null) {
			if (shorthand instanceof AbstractValueList) {
				AbstractValueList list = (AbstractValueList) shorthand;
				for (int i = 0; i < list.size(); i++) {
					AttributeWildcard attr = (AttributeWildcard) list.getItem(i);
					// the value holds three comma separated numbers
					String info = String.valueOf(attr.getValue());
					if ((attr instanceof Keyed) && info != null && info.indexOf(',') > 0) {
						String[] params = StringComparer.split(info, ',');
						if (params.length == 3) {
							// The position is the attribute index, so skipped attributes leave
							// gaps. An info of "4,10,2" gives type 4, index 10 and scale 2.
							LocationStep column = new LocationStep(attr.getName(), i);
							try {
								column.hashSeed = Integer.parseInt(params[0]);
								column.setIndex(Integer.parseInt(params[1]));
								column.cost = Integer.parseInt(params[2]);
								hash.put(column.getName(), column);
								lst.add(column);
							} catch (Exception e) {
								// invalid param, ignore
							}
						}
					}
				}
			} else {
				AttributeWildcard attr = (AttributeWildcard) shorthand;
				// the value holds three comma separated numbers
				String info = String.valueOf(attr.getValue());
				if (info.indexOf(',') > 0) {
					String[] params = StringComparer.split(info, ',');
					if (params.length == 3) {
						LocationStep column = new LocationStep(attr.getName());
						try {
							column.hashSeed = Integer.parseInt(params[0]);
							column.setIndex(Integer.parseInt(params[1]));
							column.cost = Integer.parseInt(params[2]);
							hash.put(column.getName(), column);
							lst.add(column);
						} catch (Exception e) {
							// invalid param, ignore
						}
					}
				}
			}
		}

		// With no declared columns, the columns are inferred by walking up to rptLimit rows of the
		// record set.
		if (lst.size() <= 1) {
			// walk the objects that can be fetched from here and pull the
			// matching column names

			Object next;
			// loop until we hit the end, or we have rptLimit rows
			boolean matchedAll = true;
			int matched = 0; // the number of rows collected
			for (int i = 0; matched < rptLimit && (next = results.recordSet.valueAt(i)) != Sentinels.END; i++) {
				if (next instanceof ObjectList) {
					ObjectList nextDoc = (ObjectList) next;
					// if the node is named, filter for the matching name
					if (nextDoc instanceof Keyed) {
						if (virtName == null) {
							// The first named row fixes the table name. Later rows with another
							// name are skipped and do not count toward rptLimit.
							virtName = ((Keyed) nextDoc).getKey();
						} else if (!ValueUtils.namesMatch(((Keyed) nextDoc).getKey(), virtName, options.flagByte)) {
							continue;
						}
					}
					matchedAll &= XPathSupport.collectPath(results, lst, hash, hits, nextDoc, rptLimit, options, self, 0);
					matched++;
				}
			}

			// confirm this only has a single row
			if (matchedAll && matched == 1) {
				// collect the columns of the record set itself as the single
				// row
				XPathSupport.collectPath(results, lst, hash, hits, results.recordSet, rptLimit, options, self, 0);
				results.singleRow = true;
				// wrap the record set in a rows table
				XmlNode table = new XmlNode((String) null);
				switch (results.recordSet.getKind()) {
				// A record set of kind 31 gets a wrapper of kind 33; any other kind is copied as
				// it is.
				case 31:
					table.setKind((byte) 33);
					break;
				default:
					// set the kind to match
					table.setKind(results.recordSet.getKind());
					break;
				}
				results.rowsTable = table;
				results.rowsTable.add(results.recordSet);
				// pull the containing name for the table
				virtName = results.recordSet.getLocalName();

			}
		}

		// mark self when any other column has not been visited
		for (int i = lst.size() - 1; i >= 0; i--) {
			LocationStep lookFor = (LocationStep) lst.getItem(i);
			// If any declared column was never visited, self is marked to carry the whole node.
			if (!lookFor.isVisited() && lookFor != self) {
				self.setUseAll(true);
				break;
			}
		}

		// with only the self column over non-empty data, reset its type
		if (lst.size() == 1 && results.recordSet.fetchValue(0L) != Sentinels.END) {
			// This is the same type value used when column metadata has no type.
			self.hashSeed = -80298029;
		}
		// initialize the column lookup tables
		results.initColumns(virtName, lst, hash, hits, options);
	}

	public static void updateColumnNames(ObjectList holder, ResultTable results, int[] cols, String[] names) throws SQLException {
		if (results.columnsTable != null) {
			for (int i = 0; i < cols.length; i++) {
				LocationStep original = results.columns[cols[i]];
				ObjectList columnMetadata = ValueUtils.findMatch(false, results.columnsTable, "name", original.getName(), results.context.flagByte);
				// replace the first item which is the name of the column
				if (columnMetadata != null) {
					// Item 0 of the metadata holds the column name.
					columnMetadata.replace(0, names[i]);
				}
			}
		}
		if (ValueUtils.hasValue(holder)) {
			LocationStep[] parts = new LocationStep[cols.length];
			// A rename is contiguous when only the last part of the path changes: the part count,
			// the predicate flag and every earlier part all match. The parts array is sized by
			// cols, so names must not be longer than cols.
			boolean[] contiguous = new boolean[parts.length];
			// update the columns and fill them in
			for (int i = 0; i < names.length; i++) {
				parts[i] = new LocationStep(names[i]);
				// check that all the parts of the name except the last match
				if (results.columns[cols[i]].getPartCount() == parts[i].getPartCount() && results.columns[cols[i]].matchesPredicate() == parts[i].matchesPredicate()) {
					contiguous[i] = true;
					for (int part = 0; part < parts[i].getPartCount() - 1; part++) {
						if (!StringComparer.equalsPart(results.columns[cols[i]].getPart(part), parts[i].getPart(part), results.context.flagByte)) {
							contiguous[i] = false;
							break;
						}
					}
				}
			}
			if (holder.getValue() instanceof XmlNode) {
				XPathSupport.fillSlots((XmlNode) holder.getValue(), results, cols, parts, contiguous);
			} else if (holder.getValue() instanceof AbstractValueList) {
				AbstractValueList list = (AbstractValueList) holder.getValue();
				for (int i = 0; i < list.size(); i++) {
					Object o = list.getItem(i);
					if (o instanceof XmlNode) {
						XPathSupport.fillSlots((XmlNode) o, results, cols, parts, contiguous);
					}
				}
			}
		}
	}

	public static void updateColumn(ObjectList rows, ResultTable results, int col) {
		if (results.columnsTable != null) {
			LocationStep original = results.columns[col];
			// lookup the column metadata by name
			ObjectList columnMetadata = ValueUtils.findMatch(true, results.columnsTable, "name", original.getName(), results.context.flagByte);
			if (columnMetadata != null) {
				results.columnsTable.remove(columnMetadata);
			}
		}

		if (rows.getValue() != null) {
			if (rows.getValue() instanceof XmlNode) {
				XPathSupport.populateNamed((XmlNode) rows.getValue(), results.tableName, results.columns[col], results.context);
			} else if (rows.getValue() instanceof AbstractValueList) {
				AbstractValueList list = (AbstractValueList) rows.getValue();
				for (int i = 0; i < list.size(); i++) {
					Object o = list.getItem(i);
					if (o instanceof XmlNode) {
						XPathSupport.populateNamed((XmlNode) o, results.tableName, results.columns[col], results.context);
					}
				}
			}
		}

	}

}
