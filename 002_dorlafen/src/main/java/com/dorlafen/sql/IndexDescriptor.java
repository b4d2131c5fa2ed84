/*
 * Describes one index tag: its kind (one of the TYPE_ constants), its name, its key expression and
 * optional FOR filter as text and compiled objects, flags and key length. RecordStore reads these
 * fields to write index headers.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.ColumnBinding;
import com.dorlafen.expr.CompoundExpression;
import com.dorlafen.expr.Converter;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class IndexDescriptor {
   public static final int TYPE_CHAR = 0;
   public static final int TYPE_C = 1;
   public static final int TYPE_D = 2;
   public static final int TYPE_NEW = 3;
   public static final int TYPE_IF = 4;
   public static final int TYPE_BYTE = 5;
   public static final int TYPE_FOR = 6;
   public static final int TYPE_CASE = 7;
   public int type;
   /**
    * Held either as a String or as raw bytes, and decoded with the caller's charset only when
    * requested.
    */
   private Object indexName;
   public String expressionText;
   public String forText = null;
   public boolean[] flags;
   public int[] columns;
   public Object expression;
   public Object forExpression = null;
   public int length;
   public int position;

   public String getIndexName(String charset) {
      return this.indexName instanceof String ? (String)this.indexName : StringUtils.decode((byte[])this.indexName, charset);
   }

   /**
    * A String, a byte array or null is stored as given, and a char array is converted through
    * ValueConverter. Any other type raises an SQLException.
    */
   public void setIndexName(Object name) throws SQLException {
      if (!(name instanceof String) && !(name instanceof byte[]) && name != null) {
         if (!(name instanceof char[])) {
            throw SQLState.SQLException("Inner error: unexpected index name object type " + ValueConverter.typeName(name, null), 139264);
         }

         this.indexName = ValueConverter.fromChars((char[])name);
      } else {
         this.indexName = name;
      }

   }

   /**
    * Copies the tag's kind, name, texts, flags, columns and length, but not the compiled
    * expression, forExpression or position. The flags and columns arrays are shared by reference,
    * not duplicated.
    */
   public void copyFrom(IndexDescriptor other) {
      this.type = other.type;
      this.indexName = other.indexName;
      this.expressionText = other.expressionText;
      this.forText = other.forText;
      this.flags = other.flags;
      this.columns = other.columns;
      this.length = other.length;
   }

   /**
    * While the expression is still a raw ColumnBinding array, it is wrapped into a
    * CompoundExpression and expressionText is regenerated from it. Otherwise nothing happens.
    */
   public void compileExpression() throws SQLException {
      if (this.expression instanceof ColumnBinding[]) {
         this.expression = new CompoundExpression(22, (ColumnBinding[])this.expression);
         this.expressionText = Converter.toText(this.expression);
      }

   }
}
