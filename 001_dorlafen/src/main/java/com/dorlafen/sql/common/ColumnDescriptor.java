/*
 * Describes one column or parameter: a type code, scale, precision, two radix fields, flags, an
 * optional bound value, a name and array dimensions. Subclasses supply toSqlText, which also
 * drives format, toString and comparison with strings in equals. getDisplaySize and getDeclaration
 * derive a width and a type declaration from the type code, which size() returns. addDimension
 * turns any column into an array type by moving its base type, precision and scale into the
 * dimensions array.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.Sized;

import java.sql.SQLException;

public abstract class ColumnDescriptor implements Sized, Cloneable
{

    /**
     * Every field except currency is transient, so Java serialization leaves them out.
     */
    private transient int scale;

    private transient int precision;

    /**
     * Starts at -1 and 2 for radix, but setValue(null) overwrites radix with the JDBC constant
     * parameterNullable, which is 1.
     */
    private transient int numPrecRadix = -1;

    private transient int radix = 2;

    private transient boolean autoIncrement;

    private transient boolean hasValue = false;

    private transient Object value;

    private transient boolean readOnly = false;

    private transient boolean searchable = false;

    private transient String name;

    private transient int[] dimensions;

    private transient int type;

    private boolean currency;


    public abstract String toSqlText();

    /**
     * The format argument is ignored, so the result always equals toSqlText().
     */
    public String format(String format)
    {
        return toSqlText();
    }

    @Override
    public String toString()
    {
        return toSqlText();
    }

    /**
     * Returns the type code, not a length; getDisplaySize and getDeclaration switch on it.
     */
    public final int size()
    {
        return type;
    }

    public final void setType(int type)
    {
        this.type = type;
    }

    public int getScale()
    {
        return scale;
    }

    public final void setScale(int scale)
    {
        this.scale = scale;
    }

    /**
     * Listed codes give fixed widths or 0. Codes 2 and 3 use precision when it is positive, and
     * other codes fall back to scale. Example: type 4 gives 11, and type 3 with precision 0 and
     * scale 5 gives 5.
     */
    public int getDisplaySize()
    {
        switch (size())
        {
        case -7:
        case 16:
            return 5;
        case -6:
        case 1116:
            return 4;
        case -5:
        case 6:
        case 8:
            return 20;
        case -4:
        case -1:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        case 1132:
        case 1133:
        case 2000:
        case 2004:
        case 2005:
            return 0;
        case 2:
        case 3:
            if (precision > 0)
            {
                return precision;
            }
            break;
        case 4:
            return 11;
        case 5:
            return 6;
        case 91:
            return 10;
        case 92:
            return 12;
        case 93:
            return 20;
        case 1112:
            return 21;
        default:
            break;
        }
        return getScale();
    }

    public final int getPrecision()
    {
        return precision;
    }

    public final void setPrecision(int precision)
    {
        this.precision = precision;
    }

    public final int getNumPrecRadix()
    {
        return numPrecRadix;
    }

    public final void setNumPrecRadix(int numPrecRadix)
    {
        this.numPrecRadix = numPrecRadix;
    }

    public final int getRadix()
    {
        return radix;
    }

    public final void setRadix(int radix)
    {
        this.radix = radix;
    }

    public final boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public final void setAutoIncrement(boolean autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    public boolean isValueSet()
    {
        return hasValue;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        // hasValue is set even for a null value, so isValueSet tells "bound to null" apart from
        // "never bound".
        hasValue = true;
        this.value = value;
        if (value == null)
        {
            setRadix(java.sql.ParameterMetaData.parameterNullable);
        }
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    public final void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public final boolean isSearchable()
    {
        return searchable;
    }

    public final void setSearchable(boolean searchable)
    {
        this.searchable = searchable;
    }

    public boolean isCurrency()
    {
        return currency;
    }

    public final void setCurrency(boolean currency)
    {
        this.currency = currency;
    }

    @Override
    public Object clone()
    {
        // The copy is shallow: the dimensions array and the value object are shared with the
        // original. The result is null only if super.clone throws.
        ColumnDescriptor col = null;
        try
        {
            col = (ColumnDescriptor) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return col;
    }

    /**
     * Copies every field by reference, so both descriptors share the same dimensions array and
     * value object.
     */
    public void copyFrom(ColumnDescriptor column)
    {
        this.type = column.type;
        this.radix = column.radix;
        this.scale = column.scale;
        this.precision = column.precision;
        this.numPrecRadix = column.numPrecRadix;
        this.autoIncrement = column.autoIncrement;
        this.readOnly = column.readOnly;
        this.searchable = column.searchable;
        this.hasValue = column.hasValue;
        this.value = column.value;
        this.name = column.name;
        this.dimensions = column.dimensions;
        this.currency = column.currency;

    }

    /**
     * Only the listed codes give false, so any unknown code counts as textual.
     */
    public static final boolean isTextual(int type)
    {
        switch (type)
        {
        case -7:
        case -6:
        case -5:
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 91:
        case 92:
        case 93:
        case 1112:
        case 1116:
            return false;
        default:
            return true;
        }
    }

    public final String getDeclaration() throws SQLException
    {
        switch (size())
        {
        // array: dimensions holds element type, precision, scale, then the array sizes
        case 2003:
            // Example: dimensions {3, 10, 2, 5, 0} give the name that ColumnTypeResolver returns
            // for 3, then "(10,2)[5][]". A size of 0 or less writes empty brackets.
            if (dimensions != null)
            {
                StringBuffer text = new StringBuffer();
                text.append(ColumnTypeResolver.getTypeName(dimensions[0]));
                switch (dimensions[0])
                {
                case 2:
                case 3:
                    text.append('(');
                    text.append(dimensions[1]);
                    text.append(',');
                    text.append(dimensions[2]);
                    text.append(')');
                    break;
                case 12:
                    text.append('(');
                    text.append(dimensions[1]);
                    text.append(')');
                    break;
                default:
                    break;
                }
                for (int i = 3; i < dimensions.length; i++)
                {
                    text.append('[');
                    if (dimensions[i] > 0)
                    {
                        text.append(dimensions[i]);
                    }
                    text.append(']');
                }
                return text.toString();
            }
            // An array type without dimensions falls back to the plain type name below.
            break;
        default:
            break;
        }

        String column = ColumnTypeResolver.getTypeName(size());
        // The AUTO_INCREMENT suffix is added only on this path, so the array declarations above
        // never carry it.
        if (isAutoIncrement())
        {
            column = new StringBuffer().append(column).append(" AUTO_INCREMENT").toString();
        }
        return column;
    }

    public String getName2()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public int[] getDimensions()
    {
        return dimensions;
    }

    public void setDimensions(int[] dimensions)
    {
        this.dimensions = dimensions;
    }

    public final void addDimension(int dimension)
    {
        // The first call moves type, precision and scale into indices 0-2 and turns the
        // column into ARRAY (2003). Later calls only append sizes.
        if (dimensions == null)
        {
            // Example: a column of type 12 with precision 20 and scale 0 becomes {12, 20, 0, 5}
            // with type 2003 after addDimension(5), and {12, 20, 0, 5, 3} after addDimension(3).
            dimensions = new int[] {type, precision, scale, dimension};
            type = 2003;
        }
        else
        {
            dimensions = ArrayUtils.append(dimensions, dimension);
        }
    }

    public boolean equals(Object column)
    {
        // A RowAccessor subclass, or any argument that is not a String, compares by identity.
        // Otherwise the string is compared with toSqlText() ignoring case.
        return (((this instanceof RowAccessor) || (!(column instanceof String))) ? (this == column)
                : ((String) column).equalsIgnoreCase(toSqlText()));
    }
}
