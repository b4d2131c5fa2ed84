package com.dorlafen.sql;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * <code>CallableStatementImpl</code> is a <code>CallableStatement</code>
 * built on <code>JdbcPreparedStatement</code>.
 * 
 * @see JdbcPreparedStatement 
 */
public class CallableStatementImpl extends JdbcPreparedStatement 
	   implements CallableStatement {

	/**
	 * Value returned by the most recent successful getColumnObject call. wasNull reports on it and
	 * close clears it, so wasNull is true before any parameter has been read.
	 */
	private Object lastValue = null ;
	
	/**
	 * Constructor for create a callable statement with a SQL text.
	 * 
	 * @param conn
	 * @param sql
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @throws SQLException
	 */
    public CallableStatementImpl ( BaseConnection conn 
    				, String sql
    				, int resultSetType 
                    , int resultSetConcurrency
                    , int resultSetHoldability
                    ) throws SQLException {
        super( conn, sql
             , resultSetType, resultSetConcurrency, resultSetHoldability, null ) ;

		// The procedure cache lives on the shared handle, so it is filled only while it is missing
		// or empty. A statement built on a handle that already has entries reuses the
		// ProcedureCall objects registered earlier. An existing but empty map is refilled, not
		// replaced.
		if ( handle.paramMap == null || handle.paramMap.size() == 0 ) { // New procedure
			if ( handle.paramMap == null )
				handle.paramMap = new ObjectMap(32, true) ;
			
			// Only entries of handle.params that are ParameterDescriptor objects get a
			// ProcedureCall. Other parameters never enter the cache.
			for ( int i = 0; i < handle.params.length; i++) {
				if ( handle.params[i] instanceof ParameterDescriptor )
					registerProcedure( (ParameterDescriptor)handle.params[i] ) ;
			}
		}
    }

	/**
	 * Find the parameter index by a given name.
	 * 
	 * @param name
	 * @return the parameter index
	 * @throws SQLException
	 */
    public int findParameterIndex( String name ) throws SQLException {
    	return handle.indexOf( name ) ;
    }
    
	/**
	 * Register an stored procedure for this callable statement.
	 * 
	 * @param pd
	 * @throws SQLException
	 */
    private void registerProcedure( ParameterDescriptor pd ) throws SQLException {
		RoutineInfo meta = connection.getRoutine(
											  connection.getCatalog()
											, connection.getSchemaName()
											, pd.name
											) ;
		// Runs from the constructor, so a count mismatch fails when the statement is created, not
		// when it executes.
		if ( meta.getParameterCount() != pd.getChildCount() )
			throw SQLState.SQLException( "Call Stored procedure with wrong parameter count."
												  , 270337 ) ;		
			
		ProcedureCall pc = new ProcedureCall( connection, this
									   		, meta.sql
									   		) ;
									   		
		// Keyed by the descriptor object itself. executeProcedure looks the call up with the same
		// descriptor.
		handle.paramMap.put( pd, pc ) ;
    }
    
	/**
	 * Execute this stored procedure and set the out and inout values.
	 * 
	 * @see com.dorlafen.sql.BaseConnection
	 * @param pd
	 * @param execute
	 * @return the result of the procedure call
	 * @throws SQLException
	 */
    protected Object executeProcedure( ParameterDescriptor pd, int execute ) throws SQLException {
    	// Assumes the constructor registered pd in the cache.
    	ProcedureCall pc = (ProcedureCall)handle.paramMap.getValue( pd ) ;
    	
		if ( pd.children != null ) {
			// Inputs are taken as one contiguous run of columns starting at the first input's
			// offset. The count copied is the width of the procedure statement's row 0, not the
			// length of pd.children. For example, start 3 with width 2 copies columns 3 and 4.
			int start = pd.children[0].getIndex() ;
			// Parameter 1 is set before the loop. The loop then overwrites row 0 of both the
			// values and objects arrays directly.
			pc.statement.setObject( 1, null );
			for ( int i = 0; i < pc.statement.handle.resultCache.flagRows[0].length; i++ ) {
				pc.statement.handle.resultCache.flagRows[0][i] = handle.resultCache.flagRows[handle.resultCache.batchIndex][start+i] ;
				pc.statement.handle.resultCache.valueRows[0][i] = handle.resultCache.valueRows[handle.resultCache.batchIndex][start+i] ;
			}
		}
					
		// A new ResultSetHolder is passed on every call, and the execute mode is passed through
		// unchanged.
		Object ret = connection.execute( pc.statement, execute
									   , pc.statement.handle
									   , new ResultSetHolder()
									   ) ;
									   
		// Set the out values for this call.
		if ( pd.children != null ) {
			// Only the objects array is copied back, not values. Afterwards the caller's objects
			// row holds whatever the procedure left in its parameters.
			int start = pd.children[0].getIndex() ;	
			for ( int i = 0; i < pc.statement.handle.resultCache.flagRows[0].length; i++ )				
				handle.resultCache.valueRows[handle.resultCache.batchIndex][start+i] = pc.statement.handle.resultCache.valueRows[0][i] ;
		}
		
		// This runs after the copy-back, so if the output offset lies inside the input run, the
		// return value replaces the copied object.
		if ( pd.table != null ) {
			int idx = pd.table.getIndex() ;
				
			handle.resultCache.valueRows[handle.resultCache.batchIndex][idx] = ret ;
		}
		
		return ret ;
    }

    public void close() throws SQLException {
    	// Closing the parent comes first. Clearing lastValue then drops the reference and makes
    	// wasNull return true.
    	super.close() ;
    	lastValue = null ;
    }
    
	/**
	 * Retrieve the column value for the column at the column index specified.
	 * Caches the retrieved value so wasNull can later be called.  
	 * 
	 */
	public Object getColumnObject( int column ) throws SQLException {
		try {
			// The parameter index is one-based. lastValue is assigned only when the read succeeds,
			// so a failed read leaves the previous value for wasNull. A null value array surfaces
			// as the first exception and an out-of-range index as the second.
			lastValue = getParamValues()[column - 1];
			return lastValue ;
		} catch(NullPointerException e) {
			throw SQLState.SQLException("Please move the cursor to a data row first!"
									, 139264 );
		}
		catch(ArrayIndexOutOfBoundsException e) {
			throw SQLState.SQLException("Invalid column index: " + column
									, 139299 );
		}
	}
	
	/**
	 * Implements the JDBC method
	 *
	 * @param parameterIndex
	 * @param sqlType
	 * @throws SQLException
	 */
	public void registerOutParameter(int parameterIndex, int sqlType)
		throws SQLException 
	{
		// The sqlType is not recorded. Registering only marks the parameter as set, and the value
		// is returned as stored and converted by whichever getter is called.
		markParamSet(parameterIndex);
	}

	/**
	 * Implements the JDBC method
	 *
	 * @param parameterIndex
	 * @param sqlType
	 * @param scale
	 * @throws SQLException
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
		throws SQLException 
	{
		// The scale is dropped; this behaves exactly like the two-argument form.
		registerOutParameter(parameterIndex, sqlType);
	}

	public boolean wasNull() throws SQLException {
		// Reports on the last parameter read through any getter here, so it must be called after
		// that getter.
		return (lastValue == null);
	}
	
	/**
	 * Java method for getString.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a String
	 *
	 * @exception SQLException	Thrown on error
	 */
	public String getString(int parameterIndex) throws SQLException 
	{
		// Every typed getter goes through getColumnObject first, which updates wasNull. It then
		// converts the raw object with ValueConverter, using the settings carried by getUrl().
		return ValueConverter.toStringValue( getColumnObject( parameterIndex )
										  , getUrl()
										  ) ;	
	}

	/**
	 * Java method for getBoolean.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a boolean
	 *
	 * @exception SQLException	Thrown on error
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toBoolean( getColumnObject( parameterIndex )
									  , getUrl()
									  ) ;
	}

	/**
	 * Java method for getByte.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a byte
	 *
	 * @exception SQLException	Thrown on error
	 */
	public byte getByte(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toByte( getColumnObject( parameterIndex )
									, getUrl()
									) ;	
	}

	/**
	 * Java method for getShort.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a short
	 *
	 * @exception SQLException	Thrown on error
	 */
	public short getShort(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toShort( getColumnObject( parameterIndex )
									 , getUrl()
									 ) ;
	}

	/**
	 * Java method for getInt.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as an int
	 *
	 * @exception SQLException	Thrown on error
	 */
	public int getInt(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toInt( getColumnObject( parameterIndex )
									, getUrl()
									) ;
	}

	/**
	 * Java method for getLong.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a long
	 *
	 * @exception SQLException	Thrown on error
	 */
	public long getLong(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toLong( getColumnObject( parameterIndex )
									, getUrl()
									) ;
	}

	/**
	 * Java method for getFloat.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a float
	 *
	 * @exception SQLException	Thrown on error
	 */
	public float getFloat(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toFloat( getColumnObject( parameterIndex )
									 , getUrl()
									 ) ;
	}

	/**
	 * Java method for getDouble.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a double
	 *
	 * @exception SQLException	Thrown on error
	 */
	public double getDouble(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toDouble( getColumnObject( parameterIndex )
									  , getUrl()
									  , null 
									  ) ;
	}

	/**
	 * Java method for getBigDecimal.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 * @param scale				the scale
	 *
	 * @return	the parameter as a BigDecimal
	 *
	 * @exception SQLException	Thrown on error
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
		throws SQLException 
	{
		return ValueConverter.toBigDecimal( getColumnObject( parameterIndex )
                                 		  , scale
                                 		  , getUrl()
                                 		  ) ;
	}

	/**
	 * Java method for getBytes.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a byte array
	 *
	 * @exception SQLException	Thrown on error
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException 
	{
		return ValueConverter.toBytes( getColumnObject( parameterIndex )
									 , getUrl()
									 ) ;
	}

	/**
	 * Java method for getDate.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a Date
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Date getDate(int parameterIndex) throws SQLException 
	{
		// Without an explicit calendar, the statement's getCalendar() is used. getTime and
		// getTimestamp follow the same rule.
		return getDate(parameterIndex, getCalendar());
	}

	/**
	 * Java method for getTime.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a Time
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Time getTime(int parameterIndex) throws SQLException 
	{
		return getTime(parameterIndex, getCalendar());
	}
	
	/**
	 * Java method for getTimestamp.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as a Timestamp
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException 
	{
		return getTimestamp(parameterIndex, getCalendar());
	}

	/**
	 * Java method for getObject.  Returns the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 *
	 * @return	the parameter as an Object
	 *
	 * @exception SQLException	Thrown on error
	 */
	public Object getObject(int parameterIndex) throws SQLException 
	{
		return getColumnObject(parameterIndex);
	}

	
	/**
	 * Java method for getTimestamp.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 * @param cal			the calendar
	 *
	 * @return	the parameter as a Timestamp
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException 
	{
		return ValueConverter.toTimestamp( getColumnObject( parameterIndex )
									, cal
									, getUrl()
									, null 
									, true 
									) ;
	}

	/**
	 * Java method for getDate.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 * @param cal			the calendar
	 *
	 * @return	the parameter as a Date
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Date getDate(int parameterIndex, Calendar cal) throws SQLException 
	{
		return ValueConverter.toDate( getColumnObject( parameterIndex )
									, cal
									, getUrl()
									, null 
									, true 
									) ;
	}

	/**
	 * Java method for getTime.  Converts the parameter value.
	 *
	 * @param parameterIndex	the parameter number
	 * @param cal			the calendar
	 *
	 * @return	the parameter as a Time
	 *
	 * @exception SQLException	Thrown on error
	 */
	public java.sql.Time getTime(int parameterIndex, Calendar cal) throws SQLException 
	{
		return ValueConverter.toTime( getColumnObject( parameterIndex )
									, cal
									, getUrl()
									, null 
									, true 
									) ;
	}

	/**
	 * Implements the JDBC method
	 *
	 * @param parameterIndex
	 * @param sqlType
	 * @param typeName
	 * @throws SQLException
	 */
	public void registerOutParameter( int parameterIndex, int sqlType,
									  String typeName)
		throws SQLException 
	{
		// The type name is dropped along with the SQL type; only the set mark is kept.
		markParamSet(parameterIndex);
	}

	public Array getArray(int parameterIndex)
		throws SQLException 
	{
		Object obj = getColumnObject(parameterIndex);
		// A null value passes through as null. Any object that is not already an Array is an error
		// rather than a conversion.
		if (obj == null)
			return null;
		if (obj instanceof Array ) 
			return (Array)obj;
		throw SQLState.SQLException(
			"Failed to get a java.sql.Array object from "
			+ obj.getClass().getName() + ": " + obj 
			, 139264);
	}
	
	public Clob getClob(int parameterIndex)
		throws SQLException 
	{
		return JdbcTypes.toClob(getColumnObject(parameterIndex), getUrl());
	}
	
	public Blob getBlob(int parameterIndex)
		throws SQLException 
	{
		return JdbcTypes.toBlob(getColumnObject(parameterIndex), getUrl());
	}
	
	public Ref getRef(int parameterIndex)
		throws SQLException 
	{
		Object obj = getColumnObject(parameterIndex);
		if (obj == null)
			return null;
		// Same rule as getArray: null stays null, and only an existing Ref is accepted.
		if (obj instanceof Ref) 
			return (Ref)obj;
		throw SQLState.SQLException(
			"Failed to get a java.sql.Ref value  from "
			+ obj.getClass().getName() + ": " + obj
			, 139264);
	}
	
	public Object getObject(int parameterIndex, Map map)
		throws SQLException 
	{
		// The type map is ignored; the result is the same as getObject(int).
		return getColumnObject(parameterIndex);
	}

	public BigDecimal getBigDecimal( int parameterIndex )
		throws SQLException 
	{
		return ValueConverter.toBigDecimal( getColumnObject( parameterIndex )
									 , getUrl()
									 ) ;
	}

	public void registerOutParameter(String parameterName, int sqlType)
		throws SQLException 
	{
		// Named forms resolve the name once through findParameterIndex and delegate to the index
		// form, so behaviour and errors are the index form's.
		registerOutParameter(findParameterIndex( parameterName ), sqlType) ;
	}

	public void registerOutParameter(String parameterName
		, int sqlType, int scale)
		throws SQLException 
	{
		registerOutParameter(findParameterIndex( parameterName ), sqlType, scale) ;
	}

	public void registerOutParameter (String parameterName
		, int sqlType
		, String typeName)
		throws SQLException 
	{
		registerOutParameter(findParameterIndex( parameterName ), sqlType, typeName) ;
	}

	public URL getURL( int parameterIndex )
   		throws SQLException {
   		
		return JdbcTypes.toUrl(getColumnObject(parameterIndex), getUrl());
	}

   	public void setURL( String parameterName, URL x)
    	throws SQLException {
		setURL(findParameterIndex( parameterName ), x) ;
	}

   	public void setNull( String parameterName
   					   , int sqlType)
    	throws SQLException {
		setNull(findParameterIndex( parameterName ), sqlType) ;
	}

	public void setBoolean( String parameterName, boolean x)
    	throws SQLException {
		setBoolean(findParameterIndex( parameterName ), x) ;
	}

	public void setByte( String parameterName, byte x)
    	throws SQLException {
		setByte(findParameterIndex( parameterName ), x) ;
	}

	public void setShort( String parameterName, short x)
    	throws SQLException {
		setShort(findParameterIndex( parameterName ), x) ;
	}

	public void setInt( String parameterName, int x) 
    	throws SQLException {
		setInt(findParameterIndex( parameterName ), x) ;
	}

	public void setLong( String parameterName, long x) 
	    throws SQLException {
		setLong(findParameterIndex( parameterName ), x) ;
	}

	public void setFloat( String parameterName, float x) 
	    throws SQLException {
		setFloat(findParameterIndex( parameterName ), x) ;
	}

	public void setDouble( String parameterName, double x) 
	    throws SQLException {
		setDouble(findParameterIndex( parameterName ), x) ;
	}

	public void setBigDecimal( String parameterName, BigDecimal x)
    	throws SQLException {
		setBigDecimal(findParameterIndex( parameterName ), x) ;
	}

	public void setString ( String parameterName, String x)
    	throws SQLException {
		setString(findParameterIndex( parameterName ), x) ;
	}

	public void setBytes ( String parameterName, byte x[])
    	throws SQLException {
		setBytes(findParameterIndex( parameterName ), x) ;
	}

	public void setDate ( String parameterName, Date x)
    	throws SQLException {
		// Goes through the named calendar form, which resolves the name. The statement's
		// getCalendar() is supplied as the calendar.
		setDate(parameterName, x, getCalendar()) ;
	}

	public void setTime ( String parameterName, Time x)
    	throws SQLException {
		setTime(parameterName, x, getCalendar()) ;
	}

	public void setTimestamp ( String parameterName, Timestamp x)
    	throws SQLException {
		setTimestamp(parameterName, x, getCalendar()) ;
	}

	public void setAsciiStream(String parameterName
		, InputStream x, int length)
    	throws SQLException {
		setAsciiStream(findParameterIndex( parameterName ), x, length) ;
	}

	public void setBinaryStream( String parameterName
		, InputStream x, int length)
    	throws SQLException {
		setBinaryStream(findParameterIndex( parameterName ) , x , length) ;
	}

	public void setObject(String parameterName
		, Object x
		, int targetSqlType
		, int scale)
    	throws SQLException {
		setObject(findParameterIndex( parameterName ), x, targetSqlType, scale) ;
	}

	public void setObject(String parameterName
		, Object x
		, int targetSqlType )
    	throws SQLException {
		setObject(findParameterIndex( parameterName ), x, targetSqlType) ;
	}

	public void setObject(String parameterName
		, Object x)
    	throws SQLException {
		setObject(findParameterIndex( parameterName ), x) ;
	}

	public void setCharacterStream( String parameterName
    	, Reader reader, int length)
    	throws SQLException {
		setCharacterStream(findParameterIndex( parameterName ), reader, length) ;
	}

	public void setDate(String parameterName
		, Date x
		, Calendar cal)
    	throws SQLException {
		setDate(findParameterIndex( parameterName ), x, cal) ;
	}

	public void setTime( String parameterName
		, Time x
		, Calendar cal)
    	throws SQLException {
		setTime(findParameterIndex( parameterName ), x, cal) ;
	}

	public void setTimestamp(String parameterName
		, Timestamp x
		, Calendar cal)
    	throws SQLException {
		setTimestamp(findParameterIndex( parameterName ), x, cal) ;
	}

	public void setNull (String parameterName
		, int sqlType
		, String typeName)
    	throws SQLException {
		setNull(findParameterIndex( parameterName ), sqlType, typeName) ;
	}

	public  String getString(String parameterName) 
		throws SQLException {
		return getString(findParameterIndex( parameterName )) ;
	}

	public  boolean getBoolean(String parameterName) 
		throws SQLException {
		return getBoolean(findParameterIndex( parameterName ) ) ;
	}

	public byte getByte(String parameterName) 
		throws SQLException {
		return getByte(findParameterIndex( parameterName )) ;
	}

	public short getShort(String parameterName) 
		throws SQLException {
		return getShort(findParameterIndex( parameterName )) ;
	}

	public int getInt(String parameterName) 
		throws SQLException {
		return getInt(findParameterIndex( parameterName )) ;
	}

	public long getLong(String parameterName) 
		throws SQLException {
		return getLong(findParameterIndex( parameterName )) ;
	}

	public float getFloat(String parameterName) 
		throws SQLException {
		return getFloat(findParameterIndex( parameterName )) ;
	}

	public double getDouble(String parameterName) 
		throws SQLException {
		return getDouble(findParameterIndex( parameterName )) ;
	}

	public byte[] getBytes(String parameterName) 
		throws SQLException {
		return getBytes(findParameterIndex( parameterName )) ;
	}

	public Date getDate(String parameterName) 
		throws SQLException {
		return getDate(findParameterIndex( parameterName )) ;
	}

	public Time getTime(String parameterName) 
		throws SQLException {
		return getTime(findParameterIndex( parameterName )) ;
	}

	public Timestamp getTimestamp(String parameterName) 
		throws SQLException {
		return getTimestamp(findParameterIndex( parameterName )) ;
	}

	public Object getObject(String parameterName) 
		throws SQLException {
		return getObject(findParameterIndex( parameterName )) ;
	}

	public BigDecimal getBigDecimal(String parameterName) 
		throws SQLException {
		return getBigDecimal(findParameterIndex( parameterName )) ;
	}

	public Object getObject(String parameterName
		, Map map) 
		throws SQLException {
		return getObject(findParameterIndex( parameterName ), map) ;
	}

	public Ref getRef(String parameterName)
	 	throws SQLException {
		return getRef(findParameterIndex( parameterName ) ) ;
	}

	public Blob getBlob( String parameterName)
		throws SQLException {
		return getBlob(findParameterIndex( parameterName ) ) ;
	}

	public Clob getClob(String parameterName)
		throws SQLException {
		return getClob(findParameterIndex( parameterName ) ) ;
	}

	public Array getArray(String parameterName)
		throws SQLException {
		return getArray(findParameterIndex( parameterName ) ) ;
	}

	public Date getDate(String parameterName
		, Calendar cal)
	 	throws SQLException {
		return getDate(findParameterIndex( parameterName ), cal) ;
	}

	public Time getTime(String parameterName
		, Calendar cal)
	 	throws SQLException {
		return getTime(findParameterIndex( parameterName ), cal) ;
	}

	public Timestamp getTimestamp(String parameterName
		, Calendar cal)
	 	throws SQLException {
		return getTimestamp(findParameterIndex( parameterName ), cal) ;
	}

	public URL getURL(String parameterName)
		throws SQLException {
		return getURL(findParameterIndex( parameterName ) ) ;
	}

	/* The members java.sql.CallableStatement has gained since JDBC 3.0. */

	/**
	 * The parameter read through the getter of the asked type. A SQL NULL gives null; a value of
	 * another type fails, as getArray and getRef do.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type)
		throws SQLException 
	{
		if ( type == null )
			throw SQLState.SQLException( "No type given to read parameter " + parameterIndex
				, 139264);
		Object value ;
		if ( type == String.class )
			value = getString( parameterIndex ) ;
		else if ( type == Integer.class )
			value = Integer.valueOf( getInt( parameterIndex ) ) ;
		else if ( type == Long.class )
			value = Long.valueOf( getLong( parameterIndex ) ) ;
		else if ( type == Short.class )
			value = Short.valueOf( getShort( parameterIndex ) ) ;
		else if ( type == Byte.class )
			value = Byte.valueOf( getByte( parameterIndex ) ) ;
		else if ( type == Boolean.class )
			value = Boolean.valueOf( getBoolean( parameterIndex ) ) ;
		else if ( type == Float.class )
			value = Float.valueOf( getFloat( parameterIndex ) ) ;
		else if ( type == Double.class )
			value = Double.valueOf( getDouble( parameterIndex ) ) ;
		else if ( type == BigDecimal.class )
			value = getBigDecimal( parameterIndex ) ;
		else if ( type == java.sql.Date.class )
			value = getDate( parameterIndex ) ;
		else if ( type == java.sql.Time.class )
			value = getTime( parameterIndex ) ;
		else if ( type == java.sql.Timestamp.class )
			value = getTimestamp( parameterIndex ) ;
		else if ( type == byte[].class )
			value = getBytes( parameterIndex ) ;
		else if ( type == URL.class )
			value = getURL( parameterIndex ) ;
		else if ( type == Clob.class )
			value = getClob( parameterIndex ) ;
		else if ( type == Blob.class )
			value = getBlob( parameterIndex ) ;
		else
			value = getObject( parameterIndex ) ;
		if ( wasNull() )
			return null ;
		if ( value == null || type.isInstance( value ) )
			return type.cast( value ) ;
		throw SQLState.SQLException(
			"Failed to get a " + type.getName() + " object from "
			+ value.getClass().getName() + ": " + value
			, 139264);
	}

	public <T> T getObject(String parameterName, Class<T> type)
		throws SQLException {
		return getObject(findParameterIndex( parameterName ), type) ;
	}

	public Reader getCharacterStream(int parameterIndex)
		throws SQLException 
	{
		String value = getString( parameterIndex ) ;
		return value == null ? null : new java.io.StringReader( value ) ;
	}

	public Reader getCharacterStream(String parameterName)
		throws SQLException {
		return getCharacterStream(findParameterIndex( parameterName )) ;
	}

	public Reader getNCharacterStream(int parameterIndex)
		throws SQLException {
		return getCharacterStream( parameterIndex ) ;
	}

	public Reader getNCharacterStream(String parameterName)
		throws SQLException {
		return getCharacterStream(findParameterIndex( parameterName )) ;
	}

	public String getNString(int parameterIndex)
		throws SQLException {
		return getString( parameterIndex ) ;
	}

	public String getNString(String parameterName)
		throws SQLException {
		return getString(findParameterIndex( parameterName )) ;
	}

	/**
	 * Only a value that already is a java.sql.NClob is returned; null stays null.
	 */
	public java.sql.NClob getNClob(int parameterIndex)
		throws SQLException 
	{
		Clob clob = getClob( parameterIndex ) ;
		if ( clob == null || clob instanceof java.sql.NClob )
			return (java.sql.NClob) clob ;
		throw SQLState.SQLException(
			"Failed to get a java.sql.NClob object from "
			+ clob.getClass().getName() + ": " + clob
			, 139264);
	}

	public java.sql.NClob getNClob(String parameterName)
		throws SQLException {
		return getNClob(findParameterIndex( parameterName )) ;
	}

	/**
	 * Tables have no row id type that a parameter could carry.
	 */
	public java.sql.RowId getRowId(int parameterIndex)
		throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException( "getRowId" ) ;
	}

	public java.sql.RowId getRowId(String parameterName)
		throws SQLException {
		return getRowId(findParameterIndex( parameterName )) ;
	}

	/**
	 * Parameters are not given back as java.sql.SQLXML objects; getString gives the text.
	 */
	public java.sql.SQLXML getSQLXML(int parameterIndex)
		throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException( "getSQLXML" ) ;
	}

	public java.sql.SQLXML getSQLXML(String parameterName)
		throws SQLException {
		return getSQLXML(findParameterIndex( parameterName )) ;
	}

	public void setAsciiStream(String parameterName, InputStream x)
		throws SQLException {
		setAsciiStream(findParameterIndex( parameterName ), x) ;
	}

	public void setAsciiStream(String parameterName, InputStream x, long length)
		throws SQLException {
		setAsciiStream(findParameterIndex( parameterName ), x, length) ;
	}

	public void setBinaryStream(String parameterName, InputStream x)
		throws SQLException {
		setBinaryStream(findParameterIndex( parameterName ), x) ;
	}

	public void setBinaryStream(String parameterName, InputStream x, long length)
		throws SQLException {
		setBinaryStream(findParameterIndex( parameterName ), x, length) ;
	}

	public void setCharacterStream(String parameterName, Reader reader)
		throws SQLException {
		setCharacterStream(findParameterIndex( parameterName ), reader) ;
	}

	public void setCharacterStream(String parameterName, Reader reader, long length)
		throws SQLException {
		setCharacterStream(findParameterIndex( parameterName ), reader, length) ;
	}

	public void setNCharacterStream(String parameterName, Reader value)
		throws SQLException {
		setNCharacterStream(findParameterIndex( parameterName ), value) ;
	}

	public void setNCharacterStream(String parameterName, Reader value, long length)
		throws SQLException {
		setNCharacterStream(findParameterIndex( parameterName ), value, length) ;
	}

	public void setBlob(String parameterName, Blob x)
		throws SQLException {
		setBlob(findParameterIndex( parameterName ), x) ;
	}

	public void setBlob(String parameterName, InputStream inputStream)
		throws SQLException {
		setBlob(findParameterIndex( parameterName ), inputStream) ;
	}

	public void setBlob(String parameterName, InputStream inputStream, long length)
		throws SQLException {
		setBlob(findParameterIndex( parameterName ), inputStream, length) ;
	}

	public void setClob(String parameterName, Clob x)
		throws SQLException {
		setClob(findParameterIndex( parameterName ), x) ;
	}

	public void setClob(String parameterName, Reader reader)
		throws SQLException {
		setClob(findParameterIndex( parameterName ), reader) ;
	}

	public void setClob(String parameterName, Reader reader, long length)
		throws SQLException {
		setClob(findParameterIndex( parameterName ), reader, length) ;
	}

	public void setNClob(String parameterName, java.sql.NClob value)
		throws SQLException {
		setNClob(findParameterIndex( parameterName ), value) ;
	}

	public void setNClob(String parameterName, Reader reader)
		throws SQLException {
		setNClob(findParameterIndex( parameterName ), reader) ;
	}

	public void setNClob(String parameterName, Reader reader, long length)
		throws SQLException {
		setNClob(findParameterIndex( parameterName ), reader, length) ;
	}

	public void setNString(String parameterName, String value)
		throws SQLException {
		setNString(findParameterIndex( parameterName ), value) ;
	}

	public void setRowId(String parameterName, java.sql.RowId x)
		throws SQLException {
		setRowId(findParameterIndex( parameterName ), x) ;
	}

	public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject)
		throws SQLException {
		setSQLXML(findParameterIndex( parameterName ), xmlObject) ;
	}
}
