/*
 * Column descriptor with a label and a name that can be written to and read from a byte array
 * together with its type attributes. serializeColumns writes a count and then each column's fields
 * through an object stream, and deserializeColumns reads them back in the same order into new
 * instances, so the two field sequences must stay aligned. Both turn IOException into an
 * SQLException with code 139264. toString gives the label and type name, adding the precision for
 * character and binary types and the precision with scale for numeric ones.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ColumnList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.BaseColumn;
import com.dorlafen.sql.common.ColumnInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Types;

public class SerializableColumn extends BaseColumn
{
    private String columnLabel;
    private String columnName;
    /**
     * Separate from the nullability that writeColumn stores; this flag is not serialized.
     */
    public boolean nullable;
    private static final long SERIAL_VERSION = 2L;
    public SerializableColumn( int sqlType, int precision, int scale, String name)
    {
        setSqlType( sqlType);
        setPrecision( precision);
        // Display size is set equal to the precision.
        setDisplaySize( precision);
        setScale( scale);
        columnName = name;
    }
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if( columnLabel != null){
            sb.append( columnLabel);
            sb.append( ' ');
        }
        try {
            // A failure to get the type name is swallowed, leaving only the label and any size
            // suffix.
            sb.append( com.dorlafen.sql.common.TypeMapper.getTypeName( getSqlType(), isAutoIncrement()));}
        catch( SQLException ex1) {}
        switch( getSqlType())
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:{
                // For example, precision 20 appends (20); for DECIMAL, precision 10 with scale 2
                // appends (10,2).
                sb.append( new StringBuffer().append("(")
                    .append(getPrecision()).append(")").toString());
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL:{
                sb.append( new StringBuffer().append("(")
                    .append(getPrecision()).append(",")
                    .append(getScale()).append(")") .toString());
                break;
            }}
        return sb.toString();
    }
    protected SerializableColumn( ColumnInfo source)
    {
        // A null source leaves the column at its defaults, which deserializeColumns relies on
        // before it reads the fields.
        copyFrom( source);
    }
    public void copyFrom( ColumnInfo source)
    {
        if (source != null)
        {
            super.assign( source);
            // Besides what assign takes, only the label is copied; columnName is not set here.
            columnLabel = source.getLabel();
        }
    }
    public String getColumnLabel()
    {
        return columnLabel;
    }
    public void setColumnLabel( String value)
    {
        this.columnLabel = value;
    }
    public String getColumnName()
    {
        return columnName;
    }
    public static ColumnList deserializeColumns( byte[] buffer, int offset, int length)
            throws SQLException
    {
        // The column count read from the stream bounds the loop; a truncated stream ends in
        // IOException and is reported as Invalid data.
        ObjectArrayList cols = new ObjectArrayList();
        try {
            ByteArrayInputStream byteStream =
                new ByteArrayInputStream( buffer, offset, length);
            ObjectInputStream input = new ObjectInputStream(
                    byteStream);
            int columnCount = input.readInt();
            for (int i = 0; i < columnCount; i++)
            {
                // The cast selects the ColumnInfo constructor, which skips copying for null.
                SerializableColumn column = new SerializableColumn( (ColumnInfo) null);
                column.readColumn( input);
                cols.add( column);
            }
        }
        catch( IOException ex) {
            throw SQLState.SQLException( "Invalid data", ex,
                        139264);
        }
        return cols;
    }
    public static byte[] serializeColumns( ColumnList columns)
            throws SQLException
    {
        try {
            ByteArrayOutputStream byteStream =
                new ByteArrayOutputStream( 2048);
            ObjectOutputStream output = new ObjectOutputStream( byteStream);
            output.writeInt(  columns.size());
            // Each element is cast to SerializableColumn; a ClassCastException is not converted to
            // SQLException.
            for (int i = 0; i <  columns.size(); i++)
            {
                ((SerializableColumn)  columns.get( i)).writeColumn( output);
            }
            output.flush();
            return byteStream.toByteArray();
        }
        catch( IOException ex) {
            throw SQLState.SQLException( "Invalid data", ex,
                        139264);
        }
    }
    private void writeColumn( ObjectOutputStream output) throws IOException
    {
        output.writeInt( getSqlType());
        output.writeInt( getPrecision());
        output.writeInt( getDisplaySize());
        output.writeInt( getScale());
        output.writeInt( getNullability());
        output.writeBoolean( isAutoIncrement());
        output.writeBoolean( hasDefaultValue());
        // The default value is written only when present, and readColumn checks the same boolean
        // before reading it.
        if (hasDefaultValue())
        {
            output.writeObject( getDefaultValue());
        }
        output.writeBoolean( isReadOnly());
        output.writeBoolean( isSearchable());
        output.writeObject( getColumnLabel());
        output.writeObject( getColumnName());
    }
    private void readColumn( ObjectInputStream input) throws IOException
    {
        try
        {
            setSqlType( input.readInt());
            setPrecision( input.readInt());
            setDisplaySize( input.readInt());
            setScale( input.readInt());
            setNullability( input.readInt());
            setAutoIncrement( input.readBoolean());
            if (input.readBoolean())
                setDefaultValue( input.readObject());
            setReadOnly( input.readBoolean());
            setSearchable( input.readBoolean());
            // Label and name are written as objects, so null values round-trip.
            setColumnLabel( ((String) input.readObject()));
            String tName = ((String) input.readObject());
            columnName = tName;
        }
        catch( ClassNotFoundException ex) {
            // A missing class for a default value is reported as IOException carrying only the
            // message.
            throw new IOException( ex.getMessage());
            }
    }
}
