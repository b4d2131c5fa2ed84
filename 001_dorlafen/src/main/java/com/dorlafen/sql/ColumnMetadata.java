/*
 * Describes a result column that can also act as a value accessor, handing value requests to a
 * delegate ValueSource. The delegate is either a ColumnDelegate built around a connection context
 * or an accessor supplied by the caller, and copyFrom shares it between instances. The static
 * toColumn turns any value into ColumnDescriptor2 metadata: existing descriptors are reused or
 * converted, aliased expressions are resolved and relabelled, and plain values get a type code,
 * size, precision and scale derived from the value. Array values can be widened from their
 * elements. toColumns and createColumns build whole arrays of descriptors from values or from JDBC
 * ResultSetMetaData.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.engine.AliasedExpression;
import com.dorlafen.engine.ArrayColumn;
import com.dorlafen.engine.ArrayValue;
import com.dorlafen.engine.ColumnMetrics;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueSource;
import com.dorlafen.sql.common.ColumnDescriptor;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ColumnTypeResolver;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnMetadata extends ColumnType
  implements RowAccessor
{
  /**
   * Fallback length that getInt returns for the long and LOB type codes it lists when the column
   * has no positive display size.
   */
  public static final int DEFAULT_LENGTH = 240;
  /**
   * Answers getValue. It is transient, so it is not serialized. It can be null when the
   * three-argument constructor is given a null accessor, and getValue then returns null.
   */
  private transient ValueSource delegate = null;

  /**
   * Wraps the context in its own ColumnDelegate, so getDelegateConnection can return that context
   * later.
   */
  public ColumnMetadata(ConnectionContext context, QualifiedName name, int unscaledSize, String label, int columnType, int size, int radix, int scale, int precision, String tableName) {
    super(name, unscaledSize, label, columnType, size, radix, scale, precision, tableName);
    this.delegate = new ColumnDelegate(context, this);
  }

  public ColumnMetadata(ConnectionContext context, QualifiedName name, int unscaledSize, String label, ColumnDescriptor column, String tableName) {
    super(name, unscaledSize, label, column);
    setCatalog(tableName);
    this.delegate = new ColumnDelegate(context, this);
  }

  /**
   * Wraps an accessor the caller already has. There is no name and the size is 0, and the label is
   * the column's SQL text. getDelegateConnection returns null unless the accessor is itself a
   * ColumnDelegate.
   */
  public ColumnMetadata(ValueSource accessor, ColumnDescriptor column, String tableName) {
    super(null, 0, column.toSqlText(), column);
    setCatalog(tableName);
    this.delegate = accessor;
  }

  /**
   * Copies the descriptor fields. The delegate is taken over as the same object only when the
   * source is a ColumnMetadata; otherwise this instance keeps its own delegate.
   */
  public void copyFrom(ColumnDescriptor column) {
    super.copyFrom(column);
    if ((column instanceof ColumnMetadata)) {
      this.delegate = ((ColumnMetadata)column).delegate;
    }
  }

  public String toString() {
    return getQualifiedLabel();
  }

  /**
   * A ColumnMetadata or AliasedExpression is compared by the text each renders through appendTo. A
   * String is compared to toSqlText without regard to case, so a column whose SQL text is "ID"
   * equals "id".
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (((obj instanceof ColumnMetadata)) || ((obj instanceof AliasedExpression)))
    {
      return appendTo(new StringBuffer()).toString().equals(((RowAccessor)obj).appendTo(new StringBuffer()).toString());
    }
    if ((obj instanceof String)) {
      return toSqlText().equalsIgnoreCase(obj.toString());
    }
    return false;
  }

  /**
   * The default size for the type code comes first. When it is not positive, the long/LOB codes
   * fall back to the display size and then to DEFAULT_LENGTH, and every other code falls back to
   * getScale(). Example: a CLOB (2005) column with display size 0 returns 240.
   */
  public int getInt(int fetchSize) throws SQLException
  {
    int dataSize = ColumnMetrics.getDefaultSize(size());
    if (dataSize <= 0) {
      switch (size()) {
      case -1:
      case 1113:
      case 1114:
      case 2000:
      case 2004:
      case 2005:
      case -4:
        dataSize = getDisplaySize();
        if (dataSize <= 0)
          dataSize = DEFAULT_LENGTH;
        break;
      default:
        dataSize = getScale();
      }
    }
    return dataSize;
  }

  /**
   * Only a ColumnDelegate carries a connection context, so an accessor passed in from outside
   * yields null.
   */
  protected ConnectionContext getDelegateConnection() {
    return (this.delegate instanceof ColumnDelegate) ? ((ColumnDelegate)this.delegate).context : null;
  }

  /**
   * A NullPointerException caused by a null delegate becomes a null value. A NullPointerException
   * thrown inside a real delegate is wrapped in an SQLException.
   */
  public Object getValue(int fetchDirection, String paramName) throws SQLException {
    try {
      return this.delegate.getValue(fetchDirection, paramName); } catch (NullPointerException e) {
      if (this.delegate == null) {
        return null;
      }
      throw SQLState.SQLException(e, 393216);
    }
  }

  /**
   * JDBC columns are numbered from 1 and the array from 0, so metadata column i fills slot i-1 and
   * gets i-1 as its index.
   */
  protected static final ColumnDescriptor2[] createColumns(QualifiedName table, ResultSetMetaData rsmd, String tableName)
    throws SQLException
  {
    ColumnDescriptor2[] columns = new ColumnDescriptor2[rsmd.getColumnCount()];

    for (int i = 1; i <= columns.length; i++) {
      columns[(i - 1)] = new ColumnDescriptor2(table, i - 1, rsmd.getColumnLabel(i), rsmd.getColumnType(i), rsmd.isNullable(i), rsmd.getColumnDisplaySize(i), rsmd.getPrecision(i), rsmd.getScale(i), tableName);
    }

    return columns; }

  /**
   * Converts each value through toColumn, keeping order; the result has the same length as the
   * input.
   */
  protected static final ColumnDescriptor2[] toColumns(Object[] data, String tableName) {
    ColumnDescriptor2[] columns = new ColumnDescriptor2[data.length];
    for (int i = 0; i < data.length; i++) {
      columns[i] = toColumn(data[i], tableName);
    }
    return columns; }

  /**
   * Runtime type decides the branch, in this order. A ColumnDescriptor2 is returned as the same
   * object, with no copy. Any other ColumnDescriptor is converted. An AliasedExpression is
   * resolved recursively. Everything else is described from the value itself.
   */
  public static final ColumnDescriptor2 toColumn(Object value, String tableName) {
    Object array = null;
    ColumnDescriptor2 columnDesc = null;
    if ((value instanceof ColumnDescriptor2)) {
      ColumnDescriptor2 desc = (ColumnDescriptor2)value;
      columnDesc = desc;
    } else if ((value instanceof ColumnDescriptor)) {
      ColumnDescriptor desc = (ColumnDescriptor)value;
      columnDesc = new ColumnDescriptor2(null, 0, desc.format(tableName), desc.size(), desc.getRadix(), desc.getScale(), desc.getPrecision(), desc.getNumPrecRadix(), tableName);
    }
    else if ((value instanceof AliasedExpression)) {
      AliasedExpression var = (AliasedExpression)value;
      columnDesc = toColumn(var.getExpression(), tableName);
      // The descriptor from the inner expression may be the very object that was passed in, so it
      // is copied before the alias is applied. A ColumnMetadata is cloned; anything else is copied
      // field by field into a new ColumnDescriptor2.
      if (var.getAlias() != null) {
        if ((columnDesc instanceof ColumnMetadata)) {
          columnDesc = (ColumnMetadata)((ColumnMetadata)columnDesc).clone();
        } else {
          ColumnDescriptor2 temp = new ColumnDescriptor2();
          temp.copyFrom(columnDesc);
          columnDesc = temp;
        }
        // The copy is marked unqualified before its label becomes the alias.
        if (columnDesc.isQualified()) {
          columnDesc.setQualified(false);
        }
        columnDesc.setLabel(var.getAlias());
      }
    } else {
      int type = ColumnTypeResolver.getSqlType(value);

      // this special type code is treated as Types.OTHER
      if (type == -80298029) {
        type = 1111;
      }

      int size;
      int precision;
      int scale;

      // NUMERIC (2) and DECIMAL (3) get a fixed 16/16/4. Other types take the type's default size,
      // or an estimate from the value when that is not positive, or 32 if estimating throws. For
      // these types precision equals size and scale is 0.
      switch (type) {
      case 2:
      case 3:
        size = 16;
        precision = 16;
        scale = 4;
        break;
      default:
        try {
          size = ColumnMetrics.getDefaultSize(type);
          if (size <= 0)
            size = ColumnMetrics.estimateSize(value, 96);
        } catch (SQLException e) {
          size = 32;
        }
        precision = size;
        scale = 0;
      }

      // A LazyValue whose source is a RowAccessor is unwrapped one level, so the array checks
      // below see the real source.
      if ((value instanceof RowAccessor)) {
        RowAccessor var = (RowAccessor)value;

        if (((var instanceof LazyValue)) && ((((LazyValue)var).getSource() instanceof RowAccessor))) {
          var = (RowAccessor)((LazyValue)var).getSource();
        }
        // This widening happens only when the array's type code equals the value's type. Elements
        // of the same type count, with NUMERIC and DECIMAL treated as a match. Their largest
        // getScale(), getPrecision() and getNumPrecRadix() become size, precision and scale.
        // Example: elements giving (8,10,2) and (12,12,3) produce size 12, precision 12, scale 3.
        // The result is kept only when the largest precision exceeds the largest scale.
        if ((var instanceof ArrayValue)) {
          ArrayValue array_sql = (ArrayValue)var;
          if (array_sql.size() == type) {
            Object[] arr = array_sql.getElements();

            if ((arr != null) && (arr.length > 0)) {
              int t_size = -1; int t_precision = -1; int t_scale = -1;
              for (int i = 0; i < arr.length; i++) {
                ColumnDescriptor2 desc = toColumn(arr[i], tableName);

                if ((desc.size() == type) || ((type == 2) && (desc.size() == 3)) || ((type == 3) && (desc.size() == 2)))
                {
                  if (desc.getScale() > t_size)
                    t_size = desc.getScale();
                  if (desc.getPrecision() > t_precision)
                    t_precision = desc.getPrecision();
                  if (desc.getNumPrecRadix() > t_scale)
                    t_scale = desc.getNumPrecRadix();
                }
              }
              if (t_precision > t_scale) {
                if (t_size > 0)
                  size = t_size;
                precision = t_precision;
                scale = t_scale;
              }
            }
          }
        } else if ((var instanceof ArrayColumn)) {
          ArrayColumn array_col = (ArrayColumn)var;
          if (array_col.size() == type) {
            ColumnDescriptor2 desc = toColumn(array_col.getElementValue(), tableName);

            if ((desc.size() == type) || ((type == 2) && (desc.size() == 3)) || ((type == 3) && (desc.size() == 2)))
            {
              size = desc.getScale();
              precision = desc.getPrecision();
              scale = desc.getNumPrecRadix();
            }
          }
        }
      } else {
        array = value;
        if ((value instanceof java.math.BigDecimal)) {
          scale = ((BigDecimal)value).scale();
        }
      }

      // The fifth argument sits where createColumns passes isNullable: 1 for a null value, whose
      // label is "null", and 0 otherwise, with the value's text as the label.
      if (value == null) {
        columnDesc = new ColumnDescriptor2(null, 0, "null", type, 1, size, precision, scale, tableName);
      } else {
        columnDesc = new ColumnDescriptor2(null, 0, value.toString(), type, 0, size, precision, scale, tableName);

        // When the resolver supplies no class name, the value's Java class name is used.
        String typeName = columnDesc.getClassName();
        if ((typeName == null) || (typeName.length() == 0)) {
          columnDesc.setClassName(value.getClass().getName());
        }

        // Accessor values are wrapped so the column serves values through them. For accessors,
        // array is still null here, so no stored value is set.
        if ((value instanceof RowAccessor)) {
          columnDesc = new ColumnMetadata((RowAccessor)value, columnDesc, tableName);
        }
        columnDesc.setValue(array);
      }
    }
    return columnDesc;
  }
}
