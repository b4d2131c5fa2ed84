/*
 * Carries out table-level DDL and catalog metadata for tables stored as elements of XML or JSON
 * document files, on top of BaseConnection. Create, drop, alter and truncate share one pattern:
 * resolve the FileNode for the path, open a TableSession at a fixed depth, change the document
 * tree through that session, mark it dirty, then close it in a finally block with the same depth.
 * Drop and alter also commit at level 1 after a change, close at once and invalidate the file
 * node, while create and truncate close at once without that commit. Table listing opens each file
 * only to read its root name, and the type-info rows are built as constants. The list of
 * recognised file suffixes is fixed when the object is constructed and is read back through
 * getDatabaseSuffixes.
 */
package com.dorlafen.sql;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntegerPool;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtil;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.storage.BufferedStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.FileOperation;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.PathIterator;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.XPathSupport;
import com.dorlafen.xpath.LocationStep;
import com.dorlafen.xpath.ResultTable;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Abstract, so it is only used through a subclass, which passes the base suffix array to the
 * constructor.
 */
public abstract class TableDdlExecutor extends BaseConnection {
	/**
	 * The suffix list returned by getDatabaseSuffixes; the constructor either keeps the array it
	 * was given or replaces it with a merged copy.
	 */
	private String[] tableTypes;
	
	/**
	 * Returns the field itself rather than a copy, so a caller that writes into the array changes
	 * this connection's list.
	 */
	protected String[] getDatabaseSuffixes() {
		return tableTypes;
	}
	
	/**
	 * The base suffixes in sa are extended by the comma-separated "otherExtension" session
	 * property. For example, a property of "a,b" with sa {x} puts a and b in the list first and
	 * appends x, giving a three-entry array.
	 */
	public TableDdlExecutor(Session aSession, ConnectionUrl connCtx, String[] sa) throws SQLException {
		super(aSession, connCtx);
		tableTypes=sa;
		// With no session properties the property can't be read, and the array passed in is kept
		// as is.
		if(aSession.properties!=null) {
			String otherTableTypes=aSession.getProperty("otherExtension");
			if(otherTableTypes!=null) {
				ObjectArrayList typeList=new ObjectArrayList(StringUtil.split(otherTableTypes, ','));
				typeList.addAll(tableTypes);
				// The array is sized to the list, so copyInto fills every slot.
				tableTypes=new String[typeList.size()];
				typeList.copyInto(tableTypes);
			}
		}
	}

	/**
	 * The reported product name is composed from the major and minor version numbers.
	 */
	protected String getProductName() {
		return "Version "+getMajorVersion()+"."+getMinorVersion()+" For Evaluation Purpose";
	}

	/**
	 * Adds at most one table name per file to tableNames, and only when no type filter is given or
	 * the filter contains "TABLE". A file that can't be opened adds nothing and raises no error.
	 */
	protected void addRowsFor(ObjectArrayList tableNames, DatabaseFile meta, String tableNamePattern,
				      String[] types) throws SQLException {
		if(types==null||ArrayUtils.indexOf(types, "TABLE")>=0) {
			TableSession sess=null;
			// With a URL source (urlSource, set by the JSON URL driver) the table is named after the
			// file, so no session is opened.
			if(getConfig().urlSource) {
				if(matchesPattern(meta.getName(), tableNamePattern)) {
					tableNames.add(meta.getName());
				}
			} else {
				// The same depth value is passed to openSession and to closeSession; the two calls
				// must match.
				int depth=6;
				try {
					sess=(TableSession)openSession(meta, depth);
					// A JSON root has no name: its table is named after the file (as TableSession.loadTable
					// takes the file's base name for the root).
					String rootName=sess.getRoot().getLocalName().length()>0?sess.getRoot().getLocalName():meta.getBaseName();
					// For example, an unnamed JSON root in a file whose base name is orders is
					// listed as orders, provided that name matches tableNamePattern.
					if(matchesPattern(rootName, tableNamePattern)) {
						tableNames.add(rootName);
					}
				} catch(SQLException e) {
					return;
				} finally {
					closeSession(sess, depth, getSettings().timeout);
				}
			}
		}
	}

	// Each row follows the 18-column layout of DatabaseMetaData.getTypeInfo()
	protected ObjectArrayList getTableTypesRows() throws SQLException {
		// Builds 22 rows in a fixed order: BIT, BOOLEAN, BLOB, JAVA_OBJECT, CLOB, CHAR, VARCHAR,
		// FLOAT, NUMERIC, DECIMAL, Currency, INTEGER, DATE, TIMESTAMP, LONGVARBINARY, VARBINARY,
		// BINARY, OLE, JSON, JSONB, ARRAY and XML.
		ObjectArrayList result=new ObjectArrayList(14);
		Object[] typeRow=new Object[18];
		// Each row is added to the list before it is filled. Because the list holds the array
		// reference, the writes that follow still reach the result.
		result.add(typeRow);
		// Indexes follow getTypeInfo: 0 type name, 1 data type, 2 precision, 3 and 4 literal
		// prefix and suffix, 5 create params, 6 nullable, 7 case sensitive, 8 searchable, 9
		// unsigned, 10 fixed precision and scale, 11 auto increment, 12 local name, 13 and 14
		// minimum and maximum scale, 15 to 17 unused here.
		typeRow[0]="BIT";
		typeRow[1]=new Short((short)Types.BIT);
		typeRow[2]=IntegerPool.valueOf(1);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Bit";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)0);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="BOOLEAN";
		typeRow[1]=new Short((short)Types.BOOLEAN);
		typeRow[2]=IntegerPool.valueOf(1);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Boolean";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)0);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="BLOB";
		typeRow[1]=new Short((short)Types.BLOB);
		// Integer.MAX_VALUE is reported as the precision of the large or unbounded types (BLOB,
		// JAVA_OBJECT, CLOB, LONGVARBINARY, JSON, JSONB, ARRAY, XML).
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		// typePredNone means that a WHERE clause can't search this type; the character, CLOB and
		// binary rows report typeSearchable instead.
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Blob";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="JAVA_OBJECT";
		typeRow[1]=new Short((short)Types.JAVA_OBJECT);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="JAVA_OBJECT";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="CLOB";
		typeRow[1]=new Short((short)Types.CLOB);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		// Literals of this type are written between single quotes, as they are for CHAR, VARCHAR,
		// VARBINARY and BINARY.
		typeRow[3]="'";
		typeRow[4]="'";
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typeSearchable);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Clob";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="CHAR";
		typeRow[1]=new Short((short)Types.CHAR);
		typeRow[2]=IntegerPool.valueOf(254);
		typeRow[3]="'";
		typeRow[4]="'";
		// "max length" tells a client that a CHAR or VARCHAR column is declared with one length
		// parameter, up to the reported precision of 254.
		typeRow[5]="max length";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typeSearchable);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Character column with width n";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="VARCHAR";
		typeRow[1]=new Short((short)Types.VARCHAR);
		typeRow[2]=IntegerPool.valueOf(254);
		typeRow[3]="'";
		typeRow[4]="'";
		typeRow[5]="max length";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typeSearchable);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Character column with width n";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="FLOAT";
		// The row is named FLOAT but reports Types.DOUBLE with 15 digits of precision, so a client
		// looking up Types.DOUBLE finds it under the name FLOAT.
		typeRow[1]=new Short((short)Types.DOUBLE);
		typeRow[2]=IntegerPool.valueOf(15);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="Double";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="NUMERIC";
		typeRow[1]=new Short((short)Types.NUMERIC);
		typeRow[2]=IntegerPool.valueOf(18);
		typeRow[3]=null;
		typeRow[4]=null;
		// NUMERIC and DECIMAL take precision and scale, with a precision of 18 and a scale ranging
		// from 0 to 18.
		typeRow[5]="precision,scale";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="Numeric column of width n with d decimal places";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)18);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="DECIMAL";
		typeRow[1]=new Short((short)Types.DECIMAL);
		typeRow[2]=IntegerPool.valueOf(18);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]="precision,scale";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="Floating numeric column of  width n with d decimal places";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)18);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="OTHER (Currency)";
		// The data type is a driver-specific code rather than a java.sql.Types constant. The OLE,
		// JSON and JSONB rows use such codes as well.
		typeRow[1]=new Short((short)1112);
		typeRow[2]=IntegerPool.valueOf(15);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		// Unlike the other numeric rows, Currency and OLE report fixed precision and scale, with a
		// scale fixed at 4 (both minimum and maximum).
		typeRow[10]=Boolean.TRUE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="Currency";
		typeRow[13]=new Short((short)4);
		typeRow[14]=new Short((short)4);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="INTEGER";
		typeRow[1]=new Short((short)Types.INTEGER);
		typeRow[2]=IntegerPool.valueOf(10);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="Integer";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)0);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="DATE";
		typeRow[1]=new Short((short)Types.DATE);
		typeRow[2]=IntegerPool.valueOf(10);
		// Date and timestamp literals are wrapped in braces instead of quotes.
		typeRow[3]="{";
		typeRow[4]="}";
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Date";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="TIMESTAMP";
		typeRow[1]=new Short((short)Types.TIMESTAMP);
		typeRow[2]=IntegerPool.valueOf(19);
		typeRow[3]="{";
		typeRow[4]="}";
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Timestamp";
		typeRow[13]=new Short((short)0);
		typeRow[14]=new Short((short)0);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="LONGVARBINARY";
		typeRow[1]=new Short((short)Types.LONGVARBINARY);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Binary Large Object";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="VARBINARY";
		typeRow[1]=new Short((short)Types.VARBINARY);
		typeRow[2]=IntegerPool.valueOf(254);
		typeRow[3]="'";
		typeRow[4]="'";
		typeRow[5]="prefer length";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typeSearchable);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Binary column of width n";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="BINARY";
		typeRow[1]=new Short((short)Types.BINARY);
		typeRow[2]=IntegerPool.valueOf(254);
		typeRow[3]="'";
		typeRow[4]="'";
		typeRow[5]="prefer length";
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typeSearchable);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Binary column of width n";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;

		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="OTHER (OLE,n)";
		typeRow[1]=new Short((short)1114);
		typeRow[2]=IntegerPool.valueOf(15);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.FALSE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredBasic);
		typeRow[9]=Boolean.FALSE;
		typeRow[10]=Boolean.TRUE;
		typeRow[11]=Boolean.FALSE;
		typeRow[12]="OLE";
		typeRow[13]=new Short((short)4);
		typeRow[14]=new Short((short)4);
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;
		
		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="JSON";
		typeRow[1]=new Short((short)1132);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Java Script Object Notation";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;
		
		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="JSONB";
		typeRow[1]=new Short((short)1133);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="Binary Java Script Object Notation";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;
		
		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="ARRAY";
		typeRow[1]=new Short((short)Types.ARRAY);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="ARRAY";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;
		
		typeRow=new Object[18];
		result.add(typeRow);
		typeRow[0]="XML";
		typeRow[1]=new Short((short)Types.SQLXML);
		typeRow[2]=IntegerPool.valueOf(Integer.MAX_VALUE);
		typeRow[3]=null;
		typeRow[4]=null;
		typeRow[5]=null;
		typeRow[6]=IntegerPool.valueOf(DatabaseMetaData.typeNullable);
		typeRow[7]=Boolean.TRUE;
		typeRow[8]=new Short((short)DatabaseMetaData.typePredNone);
		typeRow[9]=null;
		typeRow[10]=Boolean.FALSE;
		typeRow[11]=null;
		typeRow[12]="XML";
		typeRow[13]=null;
		typeRow[14]=null;
		typeRow[15]=null;
		typeRow[16]=null;
		typeRow[17]=null;
		return result;
	}

	protected DatabaseMetaBase chooseSourceImpl(ConnectionContext scanReq, DatabaseFile meta, QualifiedName path,
			    int rsType, int rsConcur, boolean holdability) throws SQLException {
		// The store is cast to DocumentTable, so the lookup for this file and path must yield that
		// type before the scan is opened over it.
		DocumentTable store=(DocumentTable)getTableStore(meta, path, rsType);
		return openStoreScan(scanReq, store, path, rsType, rsConcur, holdability);
	}

	/**
	 * Creates the backing document file first if it doesn't exist yet, then lets
	 * TableSession.createTable add the table element. Its return value is passed through
	 * unchanged.
	 */
	protected int createTable(boolean ifNotExists, QualifiedName path, ObjectArrayList colNames,
				   ObjectArrayList[] alsoContraintsCols) throws SQLException {
		TableSession sess=null;
		int depth=3;
		try {
			FileNode meta=getFileNode(path, false);
			if(!meta.exists()) {
				createDatabaseFile(meta, null, getConnectionInfo());
			}	
			sess=(TableSession)openSession(meta, depth);
			return sess.createTable(ifNotExists, path, colNames, alsoContraintsCols, getSettings(), 
									this);
		} finally {
			// The session is closed even when creation fails, at once (-1, as dropTable does after
			// its commit), so the new table is in the file when the statement returns.
			closeSession(sess, depth, -1);
		}
	}

	protected int importTable(boolean ifNotExists, QualifiedName path, 
						 InputStream stream) throws SQLException {
		// Always throws: creating a table from a stream is refused without touching any file.
		throw SQLState.SQLException("Now Dorlafen XML doesn't support creat table from inputstream.", 
							40960);
	}

	/**
	 * Returns 1 when the table was dropped, and 0 when ifExists is set and either the file or the
	 * table is missing. A commit happens only when something was dropped and the session reports
	 * busy.
	 */
	protected int dropRelation(boolean ifExists, QualifiedName path) throws SQLException {		
		TableSession sess=null;
		FileNode meta=null;
		int rc=0;
		int depth=3;
		try {
			meta=getFileNode(path, !ifExists);
			// A missing file with ifExists set returns before any session is opened, so the
			// finally block runs with rc 0 and skips the commit.
			if(ifExists&&!meta.exists()) {
				return 0;
			}
			sess=(TableSession)openSession(meta, depth);
			rc=doDropTable(sess, ifExists, path);		
		} finally {
			// By default the session is closed with the configured timeout. This changes to an
			// immediate close (-1) only when a commit has happened.
			int sessionDepth=getSettings().timeout;
			boolean sessionCommitted=false;
			try {
				// rc is tested first, so a failure before the drop (sess possibly still null, rc
				// still 0) never reaches sess.btree.
				if(rc>0&&sess.btree.isBusy()) {
					// The session is lowered from depth 3 to level 1 before the commit. depth is
					// updated so that closeSession releases the same level the session now holds.
					sess.changeLevel(depth,1);
					depth=1;
					sessionDepth=-1;
					sessionCommitted=true;
					sess.commit(1);
				}
			} finally {
				closeSession(sess, depth, sessionDepth);
				// The file node is invalidated only after a commit, and only once the session has
				// been closed.
				if(sessionCommitted) {
					meta.invalidate();
				}
			}
		}
		return rc;
	}

	/**
	 * Returns 1 after removing the table element and marking the session dirty. It returns 0 for
	 * an absent table with ifExists, and throws otherwise.
	 */
	private int doDropTable(TableSession sess, boolean ifExists, QualifiedName path)
	    throws SQLException {
		ResultTable rt=sess.findTable(path.getTableName(), getParseOptions());
		// findTable reports a missing table through a null buffer instead of an exception.
		if(rt.getBuffer()==null) {
			if(ifExists) {
				return 0;
			} else {
				throw SQLState.SQLException("Failed to drop table "+path+
						" because it doesn't exists.", 212992);
			}
		}
		//Release the table's store before the table is removed
		DocumentTable store=(DocumentTable)getTableStore(sess.getFileNode(), path, 1);
		if(store!=null) {
			store.release(1, -1);
			store=null;
		}
		// When the table element is the document root, only its content is removed so the file
		// keeps a root element (an array document's table is the iterator over the root's rows).
		if(rt.getBuffer()==sess.getRoot()||rt.getBuffer() instanceof PathIterator&&((PathIterator)rt.getBuffer()).getSingle()==sess.getRoot()) {
			sess.getRoot().clearContent();
		} else {
			// Any other table element is removed through its location path, starting from its
			// context node; its last step is the table's own (as createTable stores it: under an XML
			// root the path starts with the root's name, a JSON object's member table is one step).
			XPathSupport.takeMatch(sess.getRoot(), new LocationStep(rt.expressions), rt.context, rt.expressions.length-1);
		}
		sess.markDirty();
		return 1;
	}

	/**
	 * Uses the same open, commit and close sequence as dropRelation. Here the file must exist
	 * (getFileNode is called with true), and ifExists only covers a missing table.
	 */
	protected int alterTable(boolean ifExists, QualifiedName path, 
								AlterSpec alterSpec) throws SQLException {
		TableSession sess=null;
		FileNode meta=null;
		int rc=0;
		int depth=3;
		try {
			meta=getFileNode(path, true);
			sess=(TableSession)openSession(meta, depth);
			rc=doRenameTable(sess, ifExists, path, alterSpec);
		} finally {
			int sessionDepth=getSettings().timeout;
			boolean sessionCommitted=false;
			try {
				// The commit runs only when doRenameTable reports a change (rc greater than 0) and
				// the session reports busy.
				if(rc>0&&sess.btree.isBusy()) {
					sess.changeLevel(depth,1);
					depth=1;
					sessionDepth=-1;
					sessionCommitted=true;
					sess.commit(1);
				}
			} finally {
				closeSession(sess, depth, sessionDepth);
				if(sessionCommitted) {
					meta.invalidate();
				}
			}
		}
		return rc;
	}

	/**
	 * Applies alterSpec to the table's store and, when entry 15 is present, renames the table. A
	 * missing store returns 0 under ifExists before markDirty is reached.
	 */
	private int doRenameTable(TableSession sess, boolean ifExists, QualifiedName path, AlterSpec alterSpec)
							throws SQLException {
		DocumentTable store=null;
		int rc=0;
		try {
			store=(DocumentTable)getTableStore(sess.getFileNode(), path, 1);
			if(store==null) {
				if(ifExists) {
					return 0;
				} else {
					throw SQLState.SQLException("Failed to alter table "+path+
							" because it doesn't exist.", 212992);
				}
			}
			// The new name is checked for a clash before the alter is applied, so the clash error
			// below is raised before alter has run.
			//Entry 15 holds the new name when the table is renamed; its last part is used
			ObjectArrayList newNameParts=(ObjectArrayList)alterSpec.get(15);
			String tableName=null;
			if(newNameParts!=null) {
				// For example, new name parts ["s", "t2"] rename the table to t2; any qualifying
				// parts are ignored.
				tableName=(String)newNameParts.get(newNameParts.size()-1);
				ResultTable rt=
						sess.findTable(tableName, getParseOptions());
				if(rt.getBuffer()!=null) {
					throw SQLState.SQLException("Failed to rename table "+path+" to an existent table "
									+tableName+".", 245760);
				}
			}
			// The store is opened for the statement first (its column descriptors are built then).
			store.bind(1, getSession());
			// rc is whatever store.alter returns, but a rename below forces it to 1 so that
			// alterTable commits.
			rc=store.alter(alterSpec, this);
			if(newNameParts!=null) {
				// The table element in the buffer is renamed first. For a JSON member table, the
				// member node reached through the iterator is renamed as well.
				store.schema.getBuffer().setQName(new QName2(tableName));
				// A JSON member table's buffer is the iterator over its rows: the member itself is renamed.
				if(store.schema.getBuffer() instanceof PathIterator&&((PathIterator)store.schema.getBuffer()).getLastList() instanceof XmlNode) {
					((XmlNode)((PathIterator)store.schema.getBuffer()).getLastList()).setQName(new QName2(tableName));
				}
				rc=1;
			}
		} finally {
			// The store bound above is released on every path, including when the clash check or
			// alter throws.
			if(store!=null) {
				store.release(1, -1);
				store=null;
			}
		}
		// The session is marked dirty after any alter that reaches this point, even when alter
		// returned 0.
		sess.markDirty();
		return rc;
	}

	protected int alterIndex(boolean ifNotExists, QualifiedName path,
			 String idxType, boolean onlyIfExists, ColumnDef[] idxInfoList) 
				    throws SQLException {
		return 0;
	}

	protected int dropIndexes(boolean ifNotExists, QualifiedName path,
				      String idxName, ObjectArrayList colNames) 
												throws SQLException {
		return 0;
	}

	protected int insertRows(QualifiedName path, ObjectArrayList alsoContraints) throws SQLException {
		return 0;
	}

	/**
	 * Empties the named table through doTruncateTable. It returns 1 on success and 0 when ifExists
	 * is set and the table is absent; an absent table without ifExists throws.
	 */
	protected long countTableRows(boolean ifExists, QualifiedName path) throws SQLException {
		TableSession sess=null;
		int depth=3;
		try {
			// The file must exist (getFileNode is called with true); only a missing table is
			// covered by ifExists.
			sess=(TableSession)openSession(getFileNode(path, true), depth);
			return doTruncateTable(sess, ifExists, path);
		} finally {
			// Closed at once (-1), so the emptied table is in the file when the statement returns.
			closeSession(sess, depth, -1);
		}
	}

	/**
	 * Returns 1 whenever the table exists and marks the session dirty. This happens even if the
	 * check below leaves the store's rows in place.
	 */
	private int doTruncateTable(TableSession sess, boolean ifExists, QualifiedName path)
											throws SQLException {
		ResultTable rt=sess.findTable(path.getTableName(), getParseOptions());
		if(rt.getBuffer()==null) {
			if(ifExists) {
				return 0;
			} else {
				throw SQLState.SQLException("Failed to truncate table "+path+
						" because it doesn't exists.", 212992);
			}
		}		
		DocumentTable store=(DocumentTable)getTableStore(sess.getFileNode(), path, 1);
		ResultTable tempRT=store.schema;
		// The rows are cleared first (ResultTable.flush); the store then drops what it holds.
		tempRT.flush();
		// clearRows runs only when flush left no next row and nothing pending. In any other case
		// the store's rows are left as they are.
		if(tempRT.next()==null&&!tempRT.pending) {
			store.clearRows();
		}
		if(store!=null) {
			store.release(1, -1);
			store=null;
		}
		sess.markDirty();
		return 1;
	}

	protected long countTableRowsInFile(boolean last, QualifiedName tablePath) throws SQLException {
		return 0L;
	}

	/**
	 * Points the row link of the session at the new file.
	 * @param newFileLink the new link target
	 */
	protected void unsupportedOperation(int linkDir, FileOperation session, DatabaseFile oldFileLink,
			   DatabaseFile newFileLink) throws SQLException {
		//The BufferedStream must be a TableSession here
		TableSession sess=(TableSession)session;
		sess.setTarget(newFileLink);
	}
}
