package com.dorlafen.sql;

import com.dorlafen.archive.IndexAccessor;
import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
* Table with row locks, active cursors and pooled row buffers
*/
public abstract class RowLockingTable extends BaseTable{

	/** row locks */
	private com.dorlafen.global.AlterSpec   rowCache = new com.dorlafen.global.AlterSpec(100);

	// Lock mode
	public final static int LOCK_WRITE=2;
	public final static int LOCK_NONE=0;
	public final static int LOCK_READ=1;

	/**
	* active cursor list
	*/
	private com.dorlafen.global.KeyArrayList activeCursors = new com.dorlafen.global.KeyArrayList();


	/** 
	* Select rows through offset
	* 
	* @param txn current transaction
	* @param offset offset
	* @param records must be OffsetRowBuffer or HeaderBuffer 
	* @param numRows number of rows to fetch
	* @param encoding character set
	*/
	protected boolean fillRowIds(TransactionLog txn,int offset, ObjectRowSet records,int numRows,int encoding) throws SQLException{
		try{
			// Counts are reset before loading, so if loadRows throws, the buffer still reads as
			// empty.
			records.currentRow=0;
			records.rowCount = 0;
			records.reserve(0,numRows);

			// fill row data
			records.rowCount = loadRows(txn,offset,numRows,records,encoding); 
			// An OffsetRowBuffer stores only the first row id. A HeaderBuffer stores one id per
			// row, so offset 10 with 3 rows gives ids 10, 11 and 12.
			if (records.rowCount>0){
				if (records instanceof OffsetRowBuffer) ((OffsetRowBuffer)records).rowOffset = offset;
				else for (int n=0;n<records.rowCount;n++) ((HeaderBuffer)records).rowIds[n]=offset+n;
			}else
				// no rows loaded: point past the last row
				if (records instanceof OffsetRowBuffer) ((OffsetRowBuffer)records).rowOffset = fetchRows(false,encoding)+1;
				else ((HeaderBuffer)records).rowIds[0] = fetchRows(false,encoding)+1;

			return records.rowCount>0;
		}catch(NullPointerException x){
			// Only a NullPointerException is turned into an SQLException that names the table.
			// Other runtime exceptions pass through unchanged.
			throw SQLState.SQLException("Maybe you are trying to access a closed table "+getName(),393216);
		}
	}

	/** 
	* Called to by table to load rows
	* 
	* @param txn current transaction
	* @param offset offset
	* @param numRows number of rows to fetch
	* @param records must be OffsetRowBuffer or HeaderBuffer 
	* @param charset character set
	*/
	protected abstract int loadRows(TransactionLog txn,int offset,int numRows,ObjectRowSet records, int charset) throws SQLException;


	/**
	* Fetch the content of the specified row id
	* 
	* @param source row source
	* @param rowId current row id
	* @param dataRow data holder
	* @param indexes columns to be loaded
	* @param oldKeys  original values
	* @param newKeys  updated values
	* @param boundary  record the start and end offset of each column
	* @param concurrency concurrency
	* @param context execution context
	* @param charset character set
	*/
	protected abstract int fetchRowData(OtherSource source, int rowId, ObjectRowSet dataRow, int[] indexes,  Object[] oldKeys,Object[] newKeys,int[] boundary,boolean concurrency,com.dorlafen.archive.BindContext context, String charset) throws SQLException;

	/**
	* test equals special row id field
	* @param source source to test
	* @param rowId row id
	* @param context execution context
	* @param charset character set
	*/
	protected abstract boolean checkRowLock(OtherSource source,int rowId,boolean checkRouter,com.dorlafen.archive.BindContext context, String charset) throws SQLException;


	/**
	* test whether the row values are missing
	* @param source row values
	*/
	protected boolean isNullArray(Object[] source){
		// Only null counts as missing; an empty array does not.
		return source==null;
	}
	

	/** 
	* Constructor 
	*
	* @param name name of the table
	* @param path path to this table
	* @param rowIndex index size
	* @param defaultRowSize initial number of rows this table can store
	* @param maxRequests max row number
	* @param recordLength record length
	* @param encoding default character set encoding
	*/
	protected RowLockingTable(String name,String path,int rowIndex,int defaultRowSize,int maxRequests,int recordLength,int encoding) throws SQLException{
		super(name,path,rowIndex,defaultRowSize,maxRequests,recordLength,encoding);
	}

	/** 
	* Lock a row
	* 
	* @param txn current transaction
	* @param rowId row id to lock
	* @param reader read mode
	* @param timeout timeout in milliseconds
	*/
	protected abstract IndexAccessor acquireLock(Object txn,int rowId,boolean reader,int timeout) throws SQLException;

	/**
	* test whether the row or the table is locked
	* @param rowIndex row id
	*/
	protected boolean isLocked(int rowIndex) throws SQLException{
		// Row id 0 is the table header lock, and any lock on it counts as locking every row.
		return rowCache.get(rowIndex)!=null || rowCache.get(0)!=null;
	}

	/** 
	* Lock a row and put lock information into cache
	* 
	* @param txn current transaction
	* @param rowId row id to lock
	* @param reader read mode
	* @param timeout timeout in milliseconds
	*/
	protected IndexAccessor acquireLockFor(Object txn,int rowId,boolean reader,int timeout) throws SQLException{
		// fast check lock on current rowId
		try{
			IndexAccessor accessor = (IndexAccessor)rowCache.get(rowId);
			if (accessor==null){
				int seconds=0;
				// check header locked?
				while((accessor = (IndexAccessor)rowCache.get(0))!=null){// table is locked
					// The caller owns the header lock if it holds it directly or through a
					// BaseDriver whose planContext is txn. No row lock is taken in that case, and
					// null is returned.
					if (accessor.getOwner()==txn || (accessor.getOwner()instanceof BaseDriver && ((BaseDriver)accessor.getOwner()).planContext==txn))	{
						return null; // I have permissions to lock this row
					}
					// if wait time > timeout then throw row locked exception
					if (seconds>timeout)  throw SQLState.SQLException("Table "+getName()+ " has been locked by another process",721152);
					// sleep 5ms
					seconds+=5;
					// The seconds variable counts milliseconds in 5 ms steps. With a timeout of
					// 100 the loop sleeps 21 times and throws once seconds reaches 105. Interrupts
					// are ignored and the wait goes on.
					try{Thread.sleep(5);}catch(InterruptedException e){}
				}
			}else{// lock is on currrent rowId
				// An owner asking again for its own row lock gets null, and no second lock is
				// taken. releaseLock ignores a null accessor.
				if ( accessor.getOwner()==txn || (accessor.getOwner()instanceof BaseDriver && ((BaseDriver)accessor.getOwner()).planContext==txn)) return null;
			}
			// try to acquire lock
			accessor=acquireLock(txn,rowId,reader,timeout);
			// put access lock
			rowCache.put(rowId, accessor);
			return accessor;
		}catch(SQLException e){
			// Every SQLException is rethrown as a lock message with the same state. This includes
			// the timeout above and failures inside acquireLock. Row id 0 is reported as the table
			// header.
			throw SQLState.SQLException( ( rowId==0?"Table header ":"Rowid "+rowId )+" in "+getName()+" has been locked by another process",721152);
		}
	}


	/** 
	* Wait until the row lock is released
	* 
	* @param txn current transaction
	* @param rowId row id to check
	* @param timeout timeout in milliseconds
	*/
	protected boolean waitForUnlock(TransactionLog txn,int rowId,int timeout) throws SQLException{
		// Returns true only when the timeout runs out. False means the row is free, or the caller
		// owns the row lock or the header lock.
		IndexAccessor accessor = (IndexAccessor)rowCache.get(rowId);
		// check current rowId
		if (accessor!=null){
			// I have lock on this rowId 
			if (accessor.getOwner()==txn || (accessor.getOwner()instanceof BaseDriver && ((BaseDriver)accessor.getOwner()).planContext==txn)) return false; 
		}else{ 
			// check whether header is locked 
			accessor = (IndexAccessor)rowCache.get(0);
			if (accessor!=null && (accessor.getOwner()==txn || (accessor.getOwner()instanceof BaseDriver && ((BaseDriver)accessor.getOwner()).planContext==txn))) return false;
		}
		while(isLocked(rowId)){// table is locked
			// The timeout drops by 5 on each pass. A zero or negative timeout returns true at once
			// while the row is still locked.
			if (timeout<=0) return true;
			// test every 5ms
			timeout-=5;
			try{Thread.sleep(5);}catch(InterruptedException e){}
		}
		return false;
	}


	/**
	* release lock
	*/
	protected void releaseLock(int rowId,IndexAccessor accessor) throws SQLException{
		// A null accessor, as returned when the caller already held the lock, is skipped.
		if (accessor!=null){
			rowCache.remove(rowId);
			// The cache entry is removed before closing, so a failing close still leaves no entry
			// behind.
			IndexAccessor.close(accessor);
		}
	}


	/**
	* release lock
	*/
	protected boolean releaseByKey(Object owner,byte[] key){
		// The key holds the row id as written by ByteUtil.encodeInt in fillResults.
		return releaseIfOwned(owner,com.dorlafen.global.ByteCodec.toInt(key));
	}

	/**
	* release lock
	*/
	protected boolean releaseIfOwned(Object owner,int rowId){
		IndexAccessor accessor=null;
		// release a lock by user rowId
		synchronized(rowCache){
			// The entry is removed and, if someone else owns it, put back, all inside one
			// synchronized block. It is closed only when the owner matches directly or through
			// BaseDriver.planContext.
			accessor = (IndexAccessor)rowCache.remove(rowId);
			if (accessor!=null){
				// I can not release others lock
				if (accessor.getOwner()!=owner && !(accessor.getOwner() instanceof BaseDriver && ((BaseDriver)accessor.getOwner()).planContext==owner) ){
					rowCache.put(rowId,accessor);
					accessor=null;
				}
			}
		}
		// if locked then release
		if (accessor!=null) try{
			IndexAccessor.close(accessor);
		}catch(SQLException e){
			return false;
		}
		// Also returns true when no lock was held or when the lock belongs to another owner. It
		// returns false only when close fails.
		return true;
	}



	/**
	* detach cursor of current table
	* @param table base table
	*/
	protected void detachCursor(BaseTable2 table){
		// release all locks (if any) owned by this cursor
		releaseAllFor(table.database);

		// remove from active cursor
		if (table instanceof CursorListener){
			unregisterCursor((CursorListener)table);
		}
	}


	/** 
	* release all locks owned by the given owner
	* 
	* @param owner lock owner
	*/
	protected void releaseAllFor(Object owner){
		if(rowCache.size()>0){
			// release locks if owned 
			int[] rowIds = rowCache.keys();
			for(int n=0;n<rowIds.length;n++){
				IndexAccessor accessor =(IndexAccessor)rowCache.get(rowIds[n]);
				// Only a direct owner match counts here, not the BaseDriver planContext match used
				// by releaseIfOwned. Close failures are ignored so the remaining locks are still
				// released.
				if (accessor!=null && accessor.getOwner()==owner) try{
					releaseLock(rowIds[n],accessor);
				}catch(SQLException e){
				}
			}
		}
	}

	/**
	* check current table 
	*/
	public boolean isIdle(){
		// A table with any row lock still held is never idle.
		return super.isIdle() && rowCache.size()==0;
	}



	/**
	* release all locks
	*/
	public void closeCursor()throws SQLException{
		super.closeCursor();
		if(rowCache.size()>0){
			// prevent update
			Object[] accessors=null;
			// The accessors are copied and the cache cleared under the lock. They are closed
			// afterwards outside it, and failures are ignored so every lock gets its close call.
			synchronized(rowCache){
				accessors = rowCache.values();
				rowCache.clear();
			}
			// clean locks
			for(int n=0;n<accessors.length;n++) try{
				IndexAccessor.close((IndexAccessor)accessors[n]);
			}catch(SQLException e){
			}
		}
	}

	/**
	* Get all locks
	* @param list result list
	*/
	public void fillResults(Vector list) throws SQLException{
		// if table is closed then it may be deleted
		if (!isClosed() && rowCache.size()>0){
			int[] rowIds =null;
			Object[] accessors=null;
			synchronized (rowCache){
				// Keys and values are read under one lock, so both arrays come from the same state
				// of the cache.
				rowIds = rowCache.keys();
				accessors = rowCache.values();
			}

			// lock information 
			for(int n=0;n<rowIds.length;n++) list.addElement(new Record2(((IndexAccessor)accessors[n]).getOwner(),this,com.dorlafen.global.ByteCodec.intToBytes(rowIds[n]),rowIds[n],getLockState()));
		}
	}

	/** 
	* build result set for lock information
	* 
	* @param lockRecords record list
	* @param charset encoding
	*/
	protected ResultSet buildResultSet(Vector lockRecords,String charset) throws SQLException{
		// Column 0 is the record number and columns 1..size() are the table columns. Then come the
		// status label and the Record2 object itself, so a 4-column table gives 7 columns.
		com.dorlafen.sql.common.ColumnInfo[] metadata = new com.dorlafen.sql.common.ColumnInfo[size()+3];
		// add metadata
		metadata[0]=new com.dorlafen.sql.common.ColumnInfo(null,0,"RECORD NUMBER",4,1,8,0,0,charset);
		for(int n=0;n<size();n++)
			metadata[1+n]=Column.toColumnInfo(getColumn(n),charset);
		metadata[size()+1]=new com.dorlafen.sql.common.ColumnInfo(null,0,"STATUS",12,1,40,0,0,charset);
		metadata[size()+2]=new com.dorlafen.sql.common.ColumnInfo(null,0,"STATUS",2000,1,40,0,0,charset);
		// build result set
		com.dorlafen.global.ObjectArrayList list =new com.dorlafen.global.ObjectArrayList(lockRecords.size());
		if (lockRecords.size()>0){
			// One single-row buffer is reused for every lock record.
			ObjectRowSet buffer = new OffsetRowBuffer(1,size());
			for(int n=0;n<lockRecords.size();n++){
				Record2 lockStatus = (Record2)lockRecords.elementAt(n);
				// row number , fields , label , lock status
				Object[] line = new Object[metadata.length];
				line[0]=com.dorlafen.global.ValueConverter.fromInt(lockStatus.position);
				// fetch row number
				if (loadRows(null,lockStatus.position,1,buffer,0)>0)
					for(int index=0;index<size();index++){
						// If the row cannot be loaded, the table columns of that line stay null.
						line[1+index]= fetchValue(buffer.values[buffer.currentRow],metadata[1+index],32,charset);
					}
				// status
				line[size()+1]=lockStatus.getLabel();
				line[size()+2]=lockStatus;
				list.add((Object)line);
			}
		}
		return new com.dorlafen.sql.common.MemoryResultSet(metadata,list,charset);
	}


	/**
	* encode row data
	* @param columnId column index
	* @param key lookup key
	* @param charset  character set
	*/
	protected abstract byte[][] encodeKey(int columnId,Object key,String charset) throws SQLException;


	/**
	* execute select operation through index
	* @param indexId index id
	* @param selectExpr filter condition
	* @param keys lookup keys
	* @param query query
	* @param context execution context
	* @param charset character set
	*/
	protected abstract BaseKey executeIndexQuery(int indexId,FilterCondition selectExpr,Object[] keys,String query, com.dorlafen.archive.BindContext context, String charset) throws SQLException;

	/**
	* check bucket 
	* @param parent driver
	* @param selectExpr condition
	* @param collation collation
	* @param context execution context
	* @param charset character set
	* @param viaIndex whether this is btree search
	*/
	protected BaseKey openCachedEntry(ChangeListener parent,FilterCondition selectExpr,int collation,com.dorlafen.archive.BindContext context,String charset,boolean viaIndex) throws SQLException{
		
		// check closed
		checkOpen();

		// The evaluated and rewritten operand is appended to the condition, and the resulting text
		// is the cache key.
		Object searchKey = com.dorlafen.expr.Expression.evaluate(selectExpr.operator,selectExpr.operand,32,charset);
		searchKey = FilterCondition.rewrite(selectExpr,searchKey,32,charset);
		String query=FilterCondition.appendTo(selectExpr,searchKey).toString();

		// search through cache
		BaseKey bucket=null;
		// Evaluated conditions skip the cache lookup here and the cacheEntry call in the finally
		// block.
		if (!selectExpr.evaluated){
			bucket=lookupEntry(query,selectExpr.evaluated);
			if (bucket != null) return bucket;
		}

		boolean needsIndex=false;
		try{
			// search index map
			int index = cacheRef.findIndex(selectExpr.columnName);
			// full scan
			if (index==-2 || index==-1){
				// Index results -1 and -2 are both handled as a full scan over record numbers. Any
				// other negative result is an error.
				needsIndex=true;
				// identified by row number
				if (selectExpr.operator==37  && searchKey instanceof Number ){
					// Operator 37 with a number selects one record. A number outside 1..row count
					// gives an empty entry.
					int l=((Number)searchKey).intValue();
					// limit [1..maxRows]
					if (l>=1 && l<=fetchRows(false,context.maxRows)){
						com.dorlafen.global.IntList recordNumbers = new com.dorlafen.global.IntList(1);
						recordNumbers.add(l);
						bucket=new IndexEntry(query,recordNumbers,selectExpr.closeChar);
					}else bucket=IndexEntry.empty(query);
					return bucket;
				}


				// filter out outside numbers and not in record number
				com.dorlafen.rowset.RangeSet keyRange = null;
				// row number
				if (searchKey instanceof Number){
					// A single number becomes a range over 1..row count, shaped by the operator.
					keyRange = KeyRange.of(1,fetchRows(false,context.maxRows),selectExpr.operator,((Number)searchKey).intValue());
				}else if (searchKey instanceof Object[]){
					// filter out outside numbers
					Object[] source = (Object[])searchKey;
					com.dorlafen.global.IntList recordNumbers =new com.dorlafen.global.IntList(source.length);
					for(int n=0;n<source.length;n++)
						if (source[n] instanceof Number){
							int l=((Number)source[n]).intValue();
							// For operator 40, numbers outside 1..row count are dropped; other
							// operators keep every number.
							if (selectExpr.operator==40){
								// limit to [1..maxRows]
								if (l>0 && l<=fetchRows(false,context.maxRows)) recordNumbers.add(l);
							}else
								recordNumbers.add(l);
						}

					// Operator 40 needs at least one surviving number. Operator 41 needs exactly
					// two numbers with the first not above the second, so (5,3) gives an empty
					// entry.
					if ((selectExpr.operator==40 && recordNumbers.size()>0) || (selectExpr.operator==41 && recordNumbers.size()==2 && recordNumbers.get(0)<=recordNumbers.get(1)))
						// limit to [1..maxRows]
						if (selectExpr.operator==40)
							keyRange = KeyRange.of(1,fetchRows(false,context.maxRows),selectExpr.operator,recordNumbers.toArray());
						else
							keyRange = KeyRange.of(1,fetchRows(false,context.maxRows),selectExpr.operator,recordNumbers.get(0),recordNumbers.get(1));
				}else if (selectExpr.operator==98 || selectExpr.operator==95){
					// Operators 98 and 95 with a non-numeric key cover all rows from 1 to the row
					// count.
					keyRange=new com.dorlafen.rowset.RangeSet(5);
					keyRange.set(1,fetchRows(false,context.maxRows));
				}
				if (keyRange==null)
					bucket = IndexEntry.empty(query);
				else
					bucket = KeyRange.of(query,keyRange);
				return bucket;
			}else if (index < 0)
				throw SQLState.SQLException("Inner error on query with index expression", 393216); 

			// use index
			Object[] eks;
			byte[][] sks;
			// support BETWEEN
			if (selectExpr.operator==41 || selectExpr.operator==40){
				// operands
				eks = (Object[])searchKey;
				if (selectExpr.operator==41){
					// invalid range gives an empty result
					Object result = com.dorlafen.expr.Converter.evaluate(35,eks[0],eks[1],collation, charset);
					if (!(result instanceof Boolean) || !((Boolean)result).booleanValue()){
						bucket = IndexEntry.empty(query);
						return bucket;
					}
				}else if (eks.length==0){
					bucket = IndexEntry.empty(query);
					return bucket;
				}
				// Key n fills slots 2n (start) and 2n+1 (end).
				sks = new byte[eks.length*2][];
				// fill start and end keys
				for(int n=0;n<eks.length;n++){
					byte[][] kes = encodeKey(index,eks[n],charset);
					sks[n*2+0]=kes[0];
					sks[n*2+1]=kes[1];
				}
				// resort keys
				if (selectExpr.operator==40 && eks.length>1){
					// End keys go into _sks and start keys into eps, so both are handed to
					// sortByKeys together. Afterwards they are interleaved again as start, end.
					byte[][] _sks = new byte[eks.length][];
					byte[][] eps = new byte[eks.length][];
					// re-sort
					for(int n=0;n<eks.length;n++){
						_sks[n]=sks[n*2+1];
						eps[n]=sks[n*2+0];
					}
					// order
					com.dorlafen.global.ByteArrays.sortByKeys(_sks,eps,0,eks.length,charset);

					sks = new byte[eks.length*2][];
					for(int n=0;n<eks.length;n++){
						sks[n*2+0]=eps[n];
						sks[n*2+1]=_sks[n];
					}
				}
			}else if (selectExpr.operator==38){
				// Operator 38 expects searchKey as byte[].
				byte[] sk = (byte[])searchKey;
				sks = encodeKey(index,searchKey,charset);
				// A search key as long as or longer than the encoding gives an empty entry. A
				// shorter one cuts both encoded keys, so a 3-byte key against an 8-byte encoding
				// keeps the first 3 bytes of each.
				if (sks[0] instanceof byte[] && sk.length!=sks[0].length){
					if (sk.length>=sks[0].length){
						bucket=IndexEntry.empty(query);
						return bucket;
					}
					// cut the encoded keys to the search key length
					sks[0]=com.dorlafen.global.ArrayUtils.subArray(sks[0],0,sk.length);
					sks[1]=com.dorlafen.global.ArrayUtils.subArray(sks[1],0,sk.length);
				}
			}else if (selectExpr.operator==98 || selectExpr.operator==95){
				// Operators 98 and 95 pass two null keys to the index query.
				sks=new byte[2][];
			}else{
				sks = encodeKey(index,searchKey,charset);
			}

			if(viaIndex){
				switch(selectExpr.operator){
					case 30:{
						if (com.dorlafen.expr.Converter.isLargeType(com.dorlafen.sql.common.TypeMapper.mapType(selectExpr.dataType))){
							viaIndex=false;
							break;
						}
						viaIndex = (fetchRows(false,context.maxRows)<=2000000);
						break;
					}
					case 32:
					case 33:
					case 34:
					case 35:
					case 37:
					case 38:
					case 40:
					case 41:{
						viaIndex = (fetchRows(false,context.maxRows)<=2000000);
						break;
					}
					default :{
						viaIndex=false;
						break;
					}
				}
			}

			// index map search
			bucket = executeIndexQuery(index,selectExpr,sks,query, context, charset);

			// run NOT expression 
			if (selectExpr.negated){
				// determine whether filter out 
				com.dorlafen.rowset.Bucket expander = new com.dorlafen.rowset.Bucket(200);
				// For a negated condition, parent must be an ObjectRowSet. Each candidate row is
				// loaded into it and kept only if it loads, is not null and matches.
				ObjectRowSet sink = (ObjectRowSet)parent;
				// executute filter
				bucket.rewind();
				while (bucket.hasNext())
					if (fillRowIds(null,bucket.nextRowId(),sink,1,context.maxRows) && !isNullArray(sink.values[0]) && com.dorlafen.expr.Converter.matches(selectExpr,collation,charset)){
						expander.add(bucket.currentId());
					}
				bucket = new FilteredKey(query,expander,bucket.rows);
			}
			return bucket ;
		}finally{
			// The finally block also runs on the early returns, so empty and full-scan results get
			// viaIndex and are cached too.
			if (bucket!=null) bucket.viaIndex=needsIndex;
			// no cache on evaluated expression
			if (!selectExpr.evaluated) cacheEntry(query,bucket);
		}
	}


	/**
	* fetch field value
	* @param value row values
	* @param metadata column metadata
	* @param internalEnc internal encoding
	* @param charset  character set
	*/
	protected abstract Object fetchValue(Object[] value,com.dorlafen.sql.common.BaseColumn metadata,int internalEnc,String charset) throws SQLException;

	/**
	* retrieve record map
	* @param caller cursor
	* @param source key source
	* @param condition logic expression
	* @param collation  collation
	* @param context execution context
	* @param charset character set
	*/
	public Object collectMatches(ChangeListener caller,BaseKey source, com.dorlafen.expr.Expression  condition,int collation, com.dorlafen.archive.BindContext context, String charset) throws SQLException{
		com.dorlafen.rowset.Bucket l = new com.dorlafen.rowset.Bucket(200);
		// scan matched records
		source.rewind();
		// Caller must be an ObjectRowSet. Each row is loaded into it before matching, and rows
		// that do not load are skipped.
		ObjectRowSet buffer = (ObjectRowSet)caller;
		while (source.hasNext()){
			if (fillRowIds(null,source.nextRowId(),buffer,1,context.maxRows)){
				// matches records
				if (com.dorlafen.expr.Converter.matches(condition,collation,charset))
					l.add(source.currentId());
			}
		}
		return l;
	}


	/**
	* update rows
	* @param source row source
	* @param indexes updated columns
	* @param oldValues original values
	* @param newValues updated values
	* @param context execution context
	* @param charset character set
	*/
	protected abstract int updateRows(OtherSource source,int[] indexes, Object[] oldValues, Object[] newValues, com.dorlafen.archive.BindContext context, String charset)throws SQLException;

	/**
	* lock table
	* @param q driver
	*/
	public abstract boolean tryLock(Query q) throws SQLException;

	/**
	* unlock table
	* @param q driver
	*/
	public abstract void unlock(Query q) throws SQLException;

	/**
	* lock specified resource
	* @param q driver
	* @param writeMode write mode
	*/
	public abstract void setLock(Query q,boolean writeMode) throws SQLException;

	/**
	* called when a statement on this table is closed
	* @param table base table
	*/
	protected void onStatementClosed(BaseTable2 table) throws SQLException{
		super.onStatementClosed(table);
		// no active cursor
		if (activeCursors.size()==0) return;
		// more than one cursors or the only cursor is not the closed one
		if (activeCursors.size()> 1  || (activeCursors.size()==1 && activeCursors.get(0)!=table) ){
			// build new statement listener
			RowBuffer2 buffer = new RowBuffer2(this);
			if (activeCursors.size()>0){
				// register buffer to table
				addListener(buffer);
				// synchronize whole list
				synchronized(activeCursors){
					// downward
					for(int n= activeCursors.size()-1;n>=0;n--){
						CursorListener cache=(CursorListener)activeCursors.elementAt(n);
						// current closed cursor 
						if (cache==table) activeCursors.add(cache);
						else{
							// Every cursor except the closed one is attached to the new buffer and
							// queued on it. The buffer then receives row events through
							// notifyListeners.
							cache.attach(buffer);
							buffer.addPending(cache);
						}
					}
				}
			}
		}
	}

	/**
	* add cursor to internal table
	* @param table base table
	*/
	protected void registerCursor(CursorListener table){
		// synchronized access
		synchronized(activeCursors){
			activeCursors.add(table);
		}
	}

	/**
	* cursor closed
	* @param table base table
	*/
	protected void unregisterCursor(CursorListener table){
		// synchronized access
		synchronized(activeCursors){
			activeCursors.remove(table);
		}
	}

	/**
	* add listener
	* @param listener listener
	*/
	private void addListener(RowBuffer2 listener){
		// listeners
		synchronized(listeners){
			listeners.add(listener);
		}
	}

	/**
	* remove listener
	* @param listener listener
	*/
	protected void removeListener(RowBuffer2 listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	}

	/**
	* modify event is pushed to statement listener
	* @param type event type
	* @param rows changed rows buffer
	*/
	protected void notifyListeners(int type,Object[] rows){
		// No event is built when nobody listens. Otherwise one event object is shared by all
		// listeners.
		if (listeners.size()>0){
			RowEvent event = new RowEvent(type,rows,null);
			// listeners
			synchronized(listeners){
				for(int n=0;n<listeners.size();n++) ((RowBuffer2)listeners.get(n)).cacheRow(event);
			}
		}
	}

	/** 
	* default row buffer size
	*/
	protected int defaultSize(){
		return 20;
	}

	/**
	* acquire rows buffer from buffer pool
	* @param table base table
	* @param rows rows
	*/
	public ObjectRowSet acquireRowBuffer(BaseTable2 table,int rows){
		// Zero or negative row counts fall back to defaultSize, which is 20.
		if (rows<=0) rows = defaultSize(); 
		// make short key
		StringBuffer bb = new StringBuffer(3);
		// rows
		bb.append((char)rows);
		// columns
		bb.append((char)size());
		ObjectRowSet result;
		String shortKey=bb.toString();
		// ObjectWriter tables use the HeaderBuffer pool, and all other tables use the
		// OffsetRowBuffer pool.
		if (table instanceof ObjectWriter){
			synchronized(headerCache){
				// A pooled buffer is handed back with rowCount 0 and inUse false. A miss creates a
				// new buffer.
				if ((result=(ObjectRowSet)headerCache.get(shortKey)) ==null)
					result=new HeaderBuffer(rows,size());
				else{
					headerCache.clear();
					result.rowCount=0;
					result.inUse=false;
				}
			}
		}else{
			synchronized(dataCache){
				if ((result=(ObjectRowSet)dataCache.get(shortKey)) ==null)
					result=new OffsetRowBuffer(rows,size());
				else{
					dataCache.clear();
					result.rowCount=0;
					result.inUse=false;
				}
			}
		}
		return result;
	}

	/** 
	* recycle rows buffer
	* @param buffer row buffer
	*/
	protected void releaseRowBuffer(ChangeListener buffer){
		if(buffer!=null){
			// make short key
			StringBuffer bb = new StringBuffer(3);
			// rows
			bb.append((char)(buffer.capacity));
			// columns
			bb.append((char)(buffer.columnCount));
			// The key is built from capacity and columnCount, matching the rows and size() key
			// used in acquireRowBuffer.
			String shortKey=bb.toString();
			if (buffer instanceof HeaderBuffer){
				// equal size
				synchronized(headerCache){
					// Once a pool holds more than 50 entries, it is cleared completely before the
					// insert. Each key keeps only the last buffer put.
					if (headerCache.size()>50) headerCache.clear();
					headerCache.put(shortKey, buffer);
				}
			}else
				synchronized(dataCache){
					if (dataCache.size()>50) dataCache.clear();
					dataCache.put(shortKey, buffer);
				}
		}
	}
	// row data cache
	private com.dorlafen.global.KeyedCache dataCache = new com.dorlafen.global.KeyedCache();
	// row header
	private com.dorlafen.global.KeyedCache headerCache = new com.dorlafen.global.KeyedCache();
	// statement listeners
	private com.dorlafen.global.ObjectArrayList listeners=  new com.dorlafen.global.ObjectArrayList();

}
