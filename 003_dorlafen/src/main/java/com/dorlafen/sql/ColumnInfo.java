package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.aggregate.TypeUtils;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.Evaluable;
import com.dorlafen.expr.Expression;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.AggregateFunction;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <code>ColumnInfo</code> contains the information about a column.
 * However, unlike <code>ColumnMeta</code>,
 * it also contains an <code>Evaluable</code> object who is the delegate
 * for evaluate the current column value.
 * 
 * @see com.dorlafen.aggregate.Evaluable
 */
public class ColumnInfo extends DataType implements Expression {
	public static final int DEFAULT_DISPLAY_SIZE = 255 ;
	
	/** The delegate. */
	private transient Evaluable delegate = null ;
		
	/**
	 * Constructor.
	 *
	 * @param connection the connection
	 * @param table the table
	 * @param index the index
	 * @param columnName the column name
	 * @param sqlType the SQL type
	 * @param nullable the nullable flag
	 * @param displaySize the display size
	 * @param precision the precision
	 * @param scale the scale
	 * @param alias the alias
	 */
	public ColumnInfo( NamedTarget connection, QualifiedName table
					 , int index, String columnName
					 , int sqlType, int nullable, int displaySize
					 , int precision, int scale, String alias
					 ) {
		super( table, index
			 , columnName, sqlType, nullable, displaySize
			 , precision, scale, alias ) ;
		delegate = new ResultWrapper( connection, this ) ;
	}

	/**
	 * Instantiates a new column info.
	 *
	 * @param connection the connection
	 * @param table the table
	 * @param index the index
	 * @param columnName the column name
	 * @param other the other
	 * @param alias the alias
	 */
	public ColumnInfo( NamedTarget connection, QualifiedName table
					 , int index, String columnName
					 , Column other
					 , String alias
					 ) {
		super( table, index, columnName, other ) ;
		setAlias( alias ) ;
		delegate = new ResultWrapper( connection, this ) ;
	}
	
	/**
	 * Instantiates a new column info.
	 *
	 * @param e the delegate
	 * @param other the other
	 * @param alias the alias
	 */
	public ColumnInfo( Evaluable   e
					 , Column      other
					 , String      alias
					 ) {
		super( null, 0, other.getLabel(), other ) ;
		setAlias( alias ) ;
		delegate = e ;
	}
	
	/**
	 * Assign the column info from a given column, it also assigns the delegate.
	 *
	 * @param other the other
	 */
	public void assign( Column other ) {
		super.copyFrom( other ) ;
		if ( other instanceof ColumnInfo )
			delegate = ((ColumnInfo)other).delegate ;
	}
		
	/**
	 * The qualified name of the column.
	 *
	 * @return The string representation of its column name
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return qualifiedName() ;
	}
	
	/**
	 * Check if the passed object is equal with current.
	 *
	 * @param other the other
	 * @return true if the object is equal with current, otherwise false
	 */
	public boolean equals( Object other ) {
		if ( this == other ) return true ;

		// Apart from ColumnInfo and ColumnReference, only a String can match, by column name
		// ignoring case. Two expressions are equal when their appendTo texts are identical.
		if ( !(other instanceof ColumnInfo) && !(other instanceof ColumnReference) )  {
			if ( other instanceof String )
				return getLabel().equalsIgnoreCase( other.toString() ) ;

			return false ;
		}
		return appendTo( new StringBuffer() )
			   .toString()
			   .equals( ((Expression)other).appendTo( new StringBuffer() ).toString() ) ;
	}
	
	/**
	 * Compute the display size by giving a SQL type and a encoding type.
	 *
	 * @param type the type
	 * @param variableSize the variable size
	 * @param charset the charset
	 * @return the int
	 * @throws SQLException the SQL exception
	 */
	public int computeDisplaySize( int type, int variableSize, String charset )
		throws SQLException {
		// A positive combined size for the two types is returned as is. Otherwise large types get
		// DEFAULT_DISPLAY_SIZE, and other types take the display size, doubled for character types
		// in a "UTF-" charset. For example, display size 20 becomes 40 under "UTF-8".
		int size = TypeUtils.combinedSize(type, getSqlType()) ;
		if ( size > 0 )
			return size ;

		if ( TypeUtils.isLargeType(type) || TypeUtils.isLargeType(getSqlType()) ) {
			// Size is never positive here, so this branch always yields the default.
			if ( size <= 0 ) size = DEFAULT_DISPLAY_SIZE ;
		}
		else {
			size = getDisplaySize() ;
			if ( TypeUtils.isCharacterType(type) && charset != null && charset.startsWith("UTF-") )
				size *= 2 ;
		}

		return size ;
	}
	
	/**
	 * Gets the connection of the delegate when the delegate is a
	 * <code>ResultWrapper</code>, otherwise null.
	 *
	 * @return the owner connection
	 */
	protected NamedTarget getOwnerConnection() {
		// Returns the wrapper's statement field, or null for any other kind of delegate.
		return delegate instanceof ResultWrapper
			   ? ((ResultWrapper)delegate).statement
			   : null ;
	}
	
	/**
	 * Get the value of the column by the delegate.
	 *
	 * @param rowOffset the row offset
	 * @param source the source
	 * @return Object the value of the field
	 * @throws SQLException the SQL exception
	 */
	public Object evaluate( int rowOffset, String source )
		throws SQLException {
	    // A missing delegate yields null. A NullPointerException raised inside a present delegate
	    // becomes an SQLException.
	    try {
			return delegate.evaluate( rowOffset, source ) ;
		}
		catch( NullPointerException npe ) {
			if ( delegate == null )
				return null ;
			
			throw SQLState.SQLException(npe, 393216) ;
		}
	}
	
	/**
	 * Create the column metas from a result set meta data.
	 *
	 * @param catalog the catalog
	 * @param metaData the meta data
	 * @param table the table
	 * @return the column meta[]
	 * @throws SQLException the SQL exception
	 */
	protected final static ColumnMeta[] createColumnInfos( QualifiedName catalog, ResultSetMetaData metaData, String table )
		throws SQLException {
		// Metadata columns are numbered from 1 and stored at i - 1.
		ColumnMeta[] fields = new ColumnMeta[ metaData.getColumnCount() ] ;

		int type, digits, scale, size ;
		for ( int i = 1; i <= fields.length; i++ ) {
			type   = metaData.getColumnType( i ) ;
			digits = metaData.getColumnDisplaySize( i ) ;
			size   = metaData.getPrecision( i ) ;
			scale  = metaData.getScale( i ) ;

			// Replace a huge reported display size by a size fitting the type.
			if ( digits >= 2097152 ) {
				// INTEGER becomes 4 and DOUBLE becomes 8. A VARCHAR named TEXT turns into
				// LONGVARCHAR with no display size, while one whose name starts with VARCHAR takes
				// the precision. Other VARCHAR names keep the reported size, and every other type
				// takes the precision.
				switch( type ) {
					case Types.INTEGER :
						digits = 4 ;
						break ;
					case Types.DOUBLE :
						digits = 8 ;
						break ;
					case Types.VARCHAR: {
						String typeName = metaData.getColumnTypeName(i) ;
						if ( typeName.equalsIgnoreCase("TEXT") ) {
							type = Types.LONGVARCHAR ;
							digits = 0 ;
							break ;
						}
						if ( typeName.toUpperCase().startsWith("VARCHAR") ) {
							type = Types.VARCHAR ;
							digits = size ;
						}
						break ;
					}
					default:
						digits = size ;
						break ;
				}
			}

			fields[i-1] = new ColumnMeta( catalog, i - 1
					                   , metaData.getColumnLabel( i )
					                   , type, metaData.isNullable( i )
					                   , digits, size, scale, table ) ;
		}

		return fields ;
	}

	
	protected final static ColumnMeta[] toColumnInfos( Object[] values, String table ) {
		ColumnMeta[] ret = new ColumnMeta[values.length] ;

		for ( int i = 0; i < values.length; i++ )
			ret[i] = toColumnInfo( values[i], table ) ;

		return ret ;
	}

	/**
	 * Builds a ColumnMeta from a value. A ColumnMeta is returned as is, and a Column is copied and
	 * then marked. A ColumnReference is resolved through what it stands for, and anything else is typed and
	 * sized from the value itself.
	 */
	public static final ColumnMeta toColumnInfo( Object value, String tableName ) {
		int scale = 0;
		ColumnMeta ci = null ;
		int sqlType = 0 ;
		
		if ( value instanceof ColumnMeta ) {
			ci = (ColumnMeta)value ;
		}
		else
		if ( value instanceof Column ) {
			Column c = (Column)value ;
			
			ci = new ColumnMeta(null, 0
						, c.labelFor(tableName)
						, c.getSqlType()
						, c.getNullable()
						, c.getDisplaySize()
						, c.getPrecision()
						, c.getScale()
						, tableName) ;
			c.markCopied();
		}
		else
		if ( value instanceof ColumnReference )	{
			ColumnReference ref = (ColumnReference)value ;
			Object val = ref.unwrap() ;
			
			// If evaluation throws, val stays null and the column is described as VARCHAR with
			// display size 16.
			if ( val == null ) {
				try {
					val = ref.evaluate(96, tableName);
				}
				catch( SQLException se ) {}
			}
			
			ci = toColumnInfo(val, tableName);
			if ( val == null ) {
				ci.setSqlType(Types.VARCHAR);
				ci.setDisplaySize(16);
			}
			
			// A ColumnMeta value is returned as is above, so it is copied before renaming.
			// Otherwise the alias would rename the shared object.
			if ( ref.getAlias() != null ) {
				if ( ci instanceof ColumnInfo )
					ci = (ColumnInfo)((ColumnInfo)ci).clone() ;
				else {
					ColumnMeta ti = new ColumnMeta() ;
					ti.copyFrom(ci) ;
					ci = ti ;
				}
					
				if ( ci.isQualified() )	// Reset the qualified flag for new name.
					ci.setQualifiedFlag(false) ;
				
				ci.setColumnName(ref.getAlias()) ;
			}
			else
			if ( ref.getValue() == null ) {
				ci.setColumnName(ref.getName()) ;
			}
			
		}
		else {		
			sqlType = JdbcTypes.getDataType( value ) ;

			sqlType = sqlType == -80298029
					  ? Types.OTHER 
					  : sqlType ;
								 
			int size = 0;
			int digits = 0;

			switch (sqlType) {
			case Types.NUMERIC :
			case Types.DECIMAL :
				// NUMERIC and DECIMAL start from size 16, precision 16 and scale 4.
				size = 16 ;
				digits = 16 ;
				scale = 4 ;
				break ;
			default:	
				try {
					size = TypeUtils.fixedSize( sqlType ) ;
					if ( size <= 0 )
						size = TypeUtils.sizeOf( value, sqlType, 96, tableName ) ;
				} 
				catch (SQLException se) {
					// When size computation throws, 32 is used.
					size = 32 ; 
				}

				digits = size ;
				scale = 0 ;
				break ;
			}
							  
			if ( value instanceof Expression ) {
				Expression e = (Expression)value ;
				if ( e instanceof DelegatingValue && ((DelegatingValue)e).getDelegate() instanceof Expression )
					e = (Expression) ((DelegatingValue)e).getDelegate() ;
				
				if ( e instanceof TableMeta ) {
					TableMeta ti = (TableMeta)e ;
					if ( ti.getSqlType() == sqlType && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) ) {
						Object[] oa = ti.getElements() ;
						if ( oa != null && oa.length > 0 ) {
							ColumnMeta ci_1 ;
							int size_1 = -1, digits_1 = -1, scale_1 = -1;
							for ( int i = 0; i < oa.length; i++ ) {
								ci_1 = toColumnInfo( oa[i], tableName ) ;
								if ( ci_1.getSqlType() != sqlType || ci_1.getDisplaySize() < size )
									continue ;
									
								if ( (sqlType == Types.NUMERIC && ci_1.getSqlType() == Types.DECIMAL) 
									|| (sqlType == Types.DECIMAL && ci_1.getSqlType() == Types.NUMERIC)
									) {
									if ( ci_1.getDisplaySize() > size_1 )
										size_1 = ci_1.getDisplaySize() ;
									if ( ci_1.getPrecision() > digits_1 )
										digits_1 = ci_1.getPrecision() ;
									if ( ci_1.getScale() > scale_1 )
										scale_1 = ci_1.getScale() ;
								}
							}
								
							if ( digits_1 > scale_1 ) {
								if ( size_1 > 0 )
									size = size_1 ;
								digits = digits_1 ;
								scale = scale_1 ;
							}
						}
					}
				}
				else
				if ( e instanceof AggregateFunction ) {
					AggregateFunction ai = (AggregateFunction)e ;
					if ( ai.getSqlType() == sqlType && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) ) {
						ColumnMeta ci_1 = toColumnInfo( ai.getArg(), tableName ) ;
						if ( ci_1.getSqlType() == sqlType && ci_1.getDisplaySize() >= size
							&& (sqlType == Types.NUMERIC && ci_1.getSqlType() == Types.DECIMAL || sqlType == Types.DECIMAL && ci_1.getSqlType() == Types.NUMERIC)
							) {
							size = ci_1.getDisplaySize() ; 
							digits = ci_1.getPrecision() ;
							scale = ci_1.getScale() ;
						}
					}
				}
			}
			else
			if ( value instanceof BigDecimal )
				scale = ((BigDecimal)value).scale();

			// A null value gets the label "null" and is nullable. Any other value is labelled by
			// toString() and marked as not nullable.
			if ( value == null )
				ci = new ColumnMeta( null, 0, "null"
					, sqlType, ResultSetMetaData.columnNullable, size, digits, scale, tableName );
			else {
				ci = new ColumnMeta( null, 0
					, value.toString(), sqlType
					, ResultSetMetaData.columnNoNulls, size, digits, scale, tableName );
				String typeName = ci.getTypeName() ;
				// When no type name is derived, the value's class name is used.
				if ( typeName == null || typeName.length() == 0 )
					ci.setTypeName(value.getClass().getName()) ;
				
				// Expressions are wrapped so the column evaluates through the expression itself.
				if ( value instanceof Expression )
					ci = new ColumnInfo( (Expression)value, ci, tableName ) ;
				ci.setDefaultValue((Object)null) ;				
			}
		}
		
		return ci ;
	}

	/**
	 * The name the column was first given (ColumnMeta keeps it as the label when later renames
	 * change the column name); ColumnBinding compares it with the current name.
	 */
	public String getOriginalName() {
		return getLabel();
	}
}
