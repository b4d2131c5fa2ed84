/*
 * Exposes a result set as a statement under a qualified name and alias. It either wraps a live
 * ResultSetBase or a clone of a cursor's ResultRowSet handle. Both constructors pass their columns
 * and encoding to initColumns before storing the result set, which getResultSet then returns.
 * release tears down what each constructor kept: the cursor, the result set and the parent closer.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ResultRowSet;
import com.dorlafen.sql.common.ResultSetBase;
import com.dorlafen.storage.OpenOptions;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CachedResultSetStatement extends BaseStatement {
   private TableHandle cachedCursor;
   private ResultSet resultSet;
   private ResourceCloser parentClosable;

   /**
    * labels, when given, rename the first labels.size() columns; a labels list longer than the
    * column array raises ArrayIndexOutOfBoundsException.
    */
   public CachedResultSetStatement(QualifiedName name, ObjectArrayList labels, ResultSetBase source, ResourceCloser parent, OpenOptions options, String encoding) throws SQLException {
      super(name.getName(), options);
      this.setAlias(name.getAlias());
      Object[] columns = source.getColumns();
      if (labels != null) {
         for(int i = 0; i < labels.size(); ++i) {
            // Each labelled column is converted with the encoding and written back into the same
            // slot of the array from getColumns.
            ColumnDescriptor2 column = ColumnWriter.toColumn(columns[i], encoding);
            column.setLabel((String)labels.get(i));
            columns[i] = column;
         }
      }

      super.initColumns(columns, true, encoding);
      this.resultSet = source;
      this.parentClosable = parent;
   }

   protected CachedResultSetStatement(QualifiedName name, TableHandle cursor, OpenOptions options, String encoding) throws SQLException {
      super(name.getName(), options);
      this.setAlias(name.getAlias());
      this.cachedCursor = cursor;
      // The statement reads from a clone of the handle, while the cursor itself is kept only so
      // that release can close it.
      ResultRowSet copy = (ResultRowSet)((ResultRowSet)cursor.getHandle()).clone();
      super.initColumns(copy.getColumns(), true, encoding);
      this.resultSet = copy;
   }

   protected ResultSet getResultSet() throws SQLException {
      return this.resultSet;
   }

   /**
    * Each field is nulled in a finally block, so a second release skips it. Close errors from the
    * result set and the parent are swallowed so that later steps still run. An exception from
    * closing the cursor propagates once the later steps have run.
    */
   protected void release(int mode) throws SQLException {
      // The base class is released before this class's own resources.
      super.release(mode);
      SQLException cursorError = null;
      if (this.cachedCursor != null) {
         try {
            this.cachedCursor.close(6, 0);
         } catch (SQLException e) {
            cursorError = e;
         } finally {
            this.cachedCursor = null;
         }
      }

      if (this.resultSet != null) {
         try {
            this.resultSet.close();
         } catch (SQLException e) {
            // ignored while releasing
         } finally {
            this.resultSet = null;
         }
      }

      if (this.parentClosable != null) {
         try {
            this.parentClosable.close();
         } catch (SQLException e) {
            // ignored while releasing
         } finally {
            this.parentClosable = null;
         }
      }

      if (cursorError != null) {
         throw cursorError;
      }
   }
}
