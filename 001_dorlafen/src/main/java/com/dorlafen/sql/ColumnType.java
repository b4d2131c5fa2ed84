/*
 * Describes the data type of a column or parameter on top of ColumnDescriptor2, and adds a
 * transient local name for user-defined types. A static keyword table maps each type keyword to a
 * category and a JDBC type code. The create factory methods look the given type up in that table
 * and choose a type code, scale and radix from its category and the declared size or precision.
 * They throw SQLException with code 270336 when they do not accept the combination. toString
 * renders the label, the declaration and a size suffix, and writeObject and readObject carry the
 * local name across serialization in a fixed order.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A data type of a table column or query parameter.  This is essentially
 * a java.sql.Type and its corresponding precision, and optionally its
 * name for user-defined types.
 */
public class ColumnType extends com.dorlafen.sql.common.ColumnDescriptor2 {
	private static final long serialVersionUID2 = 3L;

	//
	// Type categories stored in the keyword lookup table.
	//
	public	static	final	int	TYPE_INTEGER        = 1;
	public	static	final	int	TYPE_VARIABLE_LENGTH        = 2;
	public	static	final	int	TYPE_LONG      = 3;
	public	static	final	int	TYPE_DECIMAL      = 4;
	public	static	final	int	TYPE_NUMBER      = 5;
	public	static	final	int	TYPE_DATETIME      = 6;
	public	static	final	int	TYPE_FIXED_CHAR    = 7;
	public	static	final	int	TYPE_OTHER          = 8;

    //The local name of a user-defined type or null if the type is a simple JDBC-defined type
    private transient String localName;


     /** Returns the local name of a user-defined type or null if
      * the type is a simple JDBC-defined type
      */
    public String getLocalName() { return localName; }

    public ColumnType(QualifiedName name, int ordinalPosition, String columnName, int precision, int numPrecRadix,
                      int jdbcType, int nullable, int columnSize, String comment){
         super(name, ordinalPosition, columnName, precision, numPrecRadix, jdbcType, nullable, columnSize, comment);
    }

    public ColumnType(QualifiedName name, int ordinalPosition, String columnName, com.dorlafen.sql.common.ColumnDescriptor descriptor){
        super(name, ordinalPosition, columnName, descriptor);
    }

    /**
     * Used by the create factory methods: the second argument is stored as both scale and
     * precision and the third as the radix, so DECIMAL(10,2) built by createWithPrecisionScale
     * ends up with scale and precision 10 and radix 2.
     */
    public ColumnType(int jdbcTypeId, int scale, int numPrecRadix, String localName){
        setType(jdbcTypeId);
        setScale(scale);
        setPrecision(scale);
        setNumPrecRadix(numPrecRadix);
        this.localName = localName;
    }

    /**
     * The label and a space come first only when a label is set, and an SQLException from
     * getDeclaration is swallowed, so the declaration is simply left out.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (getLabel() != null) { buf.append(getLabel()).append(' '); }
        try{
            buf.append(getDeclaration());}
        catch (SQLException e){}
        // For size() 2 or 3 the parentheses hold the scale, then a comma and the radix, each only
        // when non-negative: scale 10 and radix 2 give (10,2), and both -1 give (). For 12, -2, -3
        // or 1 only the scale is shown, as in (255), and other values add nothing.
        switch (size()) {
            case 2: // NUMERIC
            case 3: // DECIMAL
                buf.append("(");
                if (getScale() >= 0) {
                    buf.append(getScale());
                }
                if (getNumPrecRadix() >= 0) {
                    buf.append(",");
                    buf.append(getNumPrecRadix());
                }
                buf.append(")");
                break;
            case 12: // VARCHAR
            case -2: // BINARY
            case -3: // VARBINARY
            case 1: // CHAR
                buf.append("("+getScale()+")");
                break;
            default:
                break;
        }
        return buf.toString();
    }

    /**
     * If the specified DataType parameter is already a ColumnType then
     * it is cast and returned, otherwise a new ColumnType is created
     * and returned.
     */
    protected static ColumnType fromCommonType(com.dorlafen.sql.common.ColumnDescriptor2 desc) {
        ColumnType colType;

        // An existing ColumnType comes back as the same instance, not a copy; any other descriptor
        // is copied into a new one, and the cast needs it to be a ColumnDescriptor or it throws
        // ClassCastException.
        if( desc instanceof ColumnType) { colType = (ColumnType) desc; }
        else
        {
            colType = new ColumnType();
            colType.copyFrom((com.dorlafen.sql.common.ColumnDescriptor) desc);
        }
        return colType;
    }

    /**
     * Only for fromCommonType, which fills the fields with copyFrom right afterward; the local
     * name stays null.
     */
    private ColumnType(){}

    /**
     *	Writes out this object.
     */
    private void	writeObject
    (
            ObjectOutputStream	oos
    )
            throws IOException
    {
        // localName is transient, so it is written by hand after the default fields. readObject
        // must read in the same order.
        oos.defaultWriteObject();
        oos.writeObject(getLocalName());
    }

    /**
     *	Reads this object back in.
     */
    private void	readObject
    (
            ObjectInputStream	ois
    )
            throws IOException
    {
        try
        {
            ois.defaultReadObject();
            localName = (String) ois.readObject();
        }
        catch (ClassNotFoundException cnfe)
        {
            // The method declares only IOException, so ClassNotFoundException is converted, and
            // only its message is carried over, not the cause.
            throw new IOException( cnfe.getMessage() );
        }
    }

    //
    // Maps a type keyword to its category and JDBC type code.
    //
    private static ObjectMap	typeInfoMap = new ObjectMap(64, true);
    /**
     * Each keyword maps to an int pair {category, JDBC code}, and several keywords share a code,
     * such as INT and INTEGER with 4, or LONGCHAR and LONGVARCHAR with -1. REAL, DOUBLE, CLOB,
     * BLOB, JSON, JSONB, XML and ARRAY are filed under TYPE_INTEGER, so the size and precision
     * factories reject them and createDefaultType gives them scale 0.
     */
    static
    {
        registerType( "INTEGER", TYPE_INTEGER, 4 );
        registerType( "INT", TYPE_INTEGER, 4 );
        registerType( "TINYINT", TYPE_INTEGER, -6 );
        registerType( "SMALLINT", TYPE_INTEGER, 5 );
        registerType( "BIGINT", TYPE_INTEGER, -5 );
        registerType( "REAL", TYPE_INTEGER, 7 );
        registerType( "DOUBLE", TYPE_INTEGER, 8 );
        registerType( "BIT", TYPE_INTEGER, -7 );
        registerType( "BOOLEAN", TYPE_INTEGER, 16 );
        registerType( "CLOB", TYPE_INTEGER, 2005 );
        registerType( "BLOB", TYPE_INTEGER, 2004 );

        registerType( "VARCHAR", TYPE_VARIABLE_LENGTH, 12 );
        registerType( "BINARY", TYPE_VARIABLE_LENGTH, -2 );
        registerType( "VARBINARY", TYPE_VARIABLE_LENGTH, -3 );

        registerType( "LONGVARCHAR", TYPE_LONG, -1 );
        registerType( "LONGVARBINARY", TYPE_LONG, -4 );
        registerType( "JAVA_OBJECT", TYPE_LONG, 2000 );
        registerType( "LONGCHAR", TYPE_LONG, -1 );
        registerType( "FLOAT", TYPE_LONG, 6 );

        registerType( "NUMERIC", TYPE_DECIMAL, 2 );
        registerType( "DECIMAL", TYPE_DECIMAL, 3 );

        // NUMBER carries code 3, but the factories ignore it and choose INTEGER, SMALLINT, BIGINT
        // or DECIMAL from the digits given.
        registerType( "NUMBER", TYPE_NUMBER, 3 );

        registerType( "DATE", TYPE_DATETIME, 91 );
        registerType( "TIME", TYPE_DATETIME, 92 );
        registerType( "TIMESTAMP", TYPE_DATETIME, 93 );

        // The stored code 12 is not used for these: createDefaultType gives 1115 and
        // createWithSize gives Types.CHAR.
        registerType( "CHAR", TYPE_FIXED_CHAR, 12 );
        registerType( "CHARACTER", TYPE_FIXED_CHAR, 12 );

        registerType( "OTHER", TYPE_OTHER, 1111 );
        registerType( "JSON", TYPE_INTEGER, 1132 );
        registerType( "JSONB", TYPE_INTEGER, 1133 );
        registerType( "XML", TYPE_INTEGER, 2009 );
        registerType( "ARRAY", TYPE_INTEGER, 2003 );
    }

    private	static	void	registerType( String keyword, int category, int jdbcCode )
    {
        typeInfoMap.put( keyword, new int[]{ category, jdbcCode } );
    }

    protected	static	int[]	lookupTypeInfo( String keyword )
    {
        return (int[]) typeInfoMap.get( keyword );
    }

    /**
     * Create a ColumnType by name alone.
     */
    protected	static	ColumnType	createDefaultType( ColumnSource builtinType )
            throws SQLException
    {
        // The lookup uses the given ColumnSource as key; a null result, or a category with no case
        // here such as TYPE_OTHER, reaches the fallback at the end.
        int[]   typeInfo = (int[]) typeInfoMap.get( builtinType );

        if ( typeInfo != null )
        {
            switch( typeInfo[ 0 ] )
            {
                case TYPE_VARIABLE_LENGTH:
                    // Variable-length types without a size default to 255, so VARCHAR gives code
                    // 12 with scale and precision 255.
                    return new ColumnType( typeInfo[ 1 ], 255, 0, null );

                case TYPE_DATETIME:
                case TYPE_INTEGER:
                case TYPE_LONG:
                    return new ColumnType( typeInfo[ 1 ], 0, 0, null );

                case TYPE_DECIMAL:
                    // Decimal types without precision get -1 for scale, precision and radix, which
                    // toString omits from the suffix.
                    return new ColumnType( typeInfo[ 1 ], -1, -1, null );

                case TYPE_NUMBER:
                    return new ColumnType( Types.INTEGER, 0, 0, null );

                case TYPE_FIXED_CHAR:
                    return new ColumnType( 1115, 0, 0, null );
            }
        }

        // Anything else keeps the type's name as its local name under a fixed type code.
        return new ColumnType( -80298029, 0, 0, builtinType.getName() );
    }

    /**
     * Create a ColumnType by name and size.
     */
    protected	static	ColumnType	createWithSize( ColumnSource builtinType, int size )
            throws SQLException
    {
        int[]   typeInfo = (int[]) typeInfoMap.get( builtinType );

        if ( typeInfo != null )
        {
            switch( typeInfo[ 0 ] )
            {
                case TYPE_VARIABLE_LENGTH:
                case TYPE_LONG:
                    // The size becomes scale and precision, so VARCHAR(40) gives code 12 with 40.
                    return new ColumnType( typeInfo[ 1 ], size, 0, null );

                case TYPE_DECIMAL:
                    // The size is stored as scale and precision and its negation as radix:
                    // DECIMAL(8) gives code 3, scale 8 and radix -8.
                    return new ColumnType( typeInfo[ 1 ], size, -size, null );

                case TYPE_NUMBER:
                    int type;
                    // The digit count picks the integer width: below 5 gives SMALLINT, 5 to 10
                    // gives INTEGER and above 10 gives BIGINT. NUMBER(9) thus becomes INTEGER with
                    // scale 0, and the size itself is dropped.
                    if(size < 3) {
                        type = Types.SMALLINT;
                    } else if(size < 5) {
                        type = Types.SMALLINT;
                    } else if(size <= 10) {
                        type = Types.INTEGER;
                    } else {
                        type = Types.BIGINT;
                    }
                    return new ColumnType( type, 0, 0, null );

                case TYPE_FIXED_CHAR:
                    return new ColumnType( Types.CHAR, size, 0, null );
            }
        }

        // Integer, date-time and OTHER categories and unknown types reject a size.
        throw SQLState.SQLException("Syntax Error: type " + builtinType + "(" + size + ") is  incorrect", 270336);
    }

    /**
     * Create a ColumnType by name, precision, and scale.
     */
    protected	static	ColumnType	createWithPrecisionScale( ColumnSource builtinType, int precision, int scale )
            throws SQLException
    {
        int[]   typeInfo = (int[]) typeInfoMap.get( builtinType );

        if ( typeInfo != null )
        {
            // The type starts as Types.DECIMAL and is replaced by the stored code only for the
            // decimal category, so NUMERIC(10,2) keeps code 2.
            int   type = Types.DECIMAL;

            switch( typeInfo[ 0 ] )
            {
                case TYPE_DECIMAL:
                    type = typeInfo[ 1 ];
                    break;
            }

            switch( typeInfo[ 0 ] )
            {
                case TYPE_DECIMAL:
                    break;

                case TYPE_NUMBER:
                    // NUMBER with scale 0 becomes an integer type chosen by precision, as in
                    // createWithSize, and the precision is zeroed, so NUMBER(12,0) gives BIGINT
                    // with 0 and 0. With a non-zero scale it stays Types.DECIMAL, so NUMBER(12,2)
                    // keeps 12 and 2.
                    if(scale == 0) {
                        if(precision < 3) {
                            type = Types.SMALLINT;
                        } else if(precision < 5) {
                            type = Types.SMALLINT;
                        } else if(precision <= 10) {
                            type = Types.INTEGER;
                        } else {
                            type = Types.BIGINT;
                        }
                        precision = 0;
                    }
                    break;

                default:
                    throw SQLState.SQLException("Syntax Error: type " + builtinType + "(" + precision + "," + scale + ") is  incorrect", 270336);
            }

            // Precision goes into the constructor's scale slot, which fills both scale and
            // precision, and scale goes into the radix slot.
            return new ColumnType( type, precision, scale, null );
        }

        throw SQLState.SQLException("Syntax Error: type " + builtinType + "(" + precision + "," + scale + ") is  incorrect", 270336);
    }

    /**
     * Create a ColumnType by name and local name.
     */
    protected	static	ColumnType	createWithLocalName( ColumnSource builtinType, String localName, boolean isDate )
            throws SQLException
    {
        int[]   typeInfo = (int[]) typeInfoMap.get( builtinType );

        if ( typeInfo != null )
        {
            // OTHER is accepted only when isDate is false and date-time only when it is true. For
            // example, TIMESTAMP with isDate true gives code 93 carrying the local name, while the
            // same call with isDate false throws.
            if (
                    (typeInfo[ 0 ] == TYPE_OTHER && !isDate)
                            ||
                            (typeInfo[ 0 ] == TYPE_DATETIME && isDate)
                            )
            {
                return new ColumnType( typeInfo[ 1 ], 0, 0, localName );
            }
        }

        throw SQLState.SQLException("Syntax Error: type " + builtinType + "(" + localName + ") is  incorrect", 270336);
    }

    /**
     * Create a ColumnType by name, local name and size.
     */
    protected static ColumnType createWithNameAndSize( ColumnSource builtinType, String localName, int size )
            throws SQLException
    {
        int[]   typeInfo = (int[]) typeInfoMap.get( builtinType );

        if ( typeInfo != null ) {
            switch( typeInfo[ 0 ] )
            {
                case TYPE_OTHER:
                    // Only the OTHER category accepts a local name with a size, which is stored as
                    // scale and precision; every other type, known or not, throws.
                    return new ColumnType( typeInfo[ 1 ], size, 0, localName );
            }
        }

        throw SQLState.SQLException("Syntax Error: type " + builtinType + "(" + localName + ") is  incorrect", 270336);
    }
}
