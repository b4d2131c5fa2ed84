/*
 * Builds a single-file B-tree index in temporary storage for an expression over a temporary table.
 * The constructor sizes each key column from a sample value, writes an index header into newly
 * opened temporary storage, and wraps that storage in an IndexFile delegate. finishInit then
 * copies the column layout into the delegate and creates its B-tree. Inserts, removals, scans and
 * lookups all go to the delegate or its B-tree, and inserts and removals do nothing once close has
 * cleared the valid flag.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DataAccess;
import com.dorlafen.archive.StorageFactory;
import com.dorlafen.data.Converter;
import com.dorlafen.data.Expression;
import com.dorlafen.global.CodecTables;
import com.dorlafen.global.KeyVisitor;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.TypeMapper;

import java.sql.SQLException;

/**
 * Provides an index on a temporary storage. Used for creating a dynamic index on a temporary table.
 */

class TempIndex extends IndexBase {

    /**
     * Layout filled in by the constructor before any storage exists, then copied into the
     * delegate.
     */
    private IndexDescriptor  state = new IndexDescriptor();
    protected IndexFile    delegate;

    protected Object getValue() {
        return delegate.expression;
    }

    public byte[][] encodeKey(Object o, String val) throws SQLException{
        return delegate.computeIndexValue(o, val);
    }

   /**
    * Returns the byte width that a key column needs for a sample object, chosen by its SQL type:
    * for example 4 for INTEGER and 8 for BIGINT or TIMESTAMP. Character, binary and object types
    * take their width from Converter.byteLength with the database parameters.
    */
   private static final int keyLength(Object o, int dbParams) throws SQLException {

        int sqlType = TypeMapper.getSqlType(o);

        switch (sqlType) {
        case java.sql.Types.BIT:
          return 1;

        case java.sql.Types.TINYINT:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.INTEGER:
          return 4;

        case java.sql.Types.BIGINT:
        case 1112:
          return 8;

        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.JAVA_OBJECT:
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
          return Converter.byteLength(o, dbParams);

        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
          return 8;

        // An Object[] is summed element by element through recursion, so an array holding an
        // INTEGER value and a DOUBLE value needs 4 + 8 = 12 bytes.
        case java.sql.Types.ARRAY:
          if (o instanceof Object[]) {
            int len = 0;
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++) {
              len += keyLength(a[i], dbParams);
            }
            return len;
          }
          // a non-array value is reported as unsupported below

        default:
          throw SQLState.SQLException("Failed to get key length for " + "data type: " +  sqlType + ".",
                                      139264);
        }
      }

    protected TempIndex(String rowExp, Object expr, Object value, BindContext c, String pathName) throws SQLException {

        state.setIndexName((Object) "TEMP_INDEX");
        state.type = 1;
        state.expressionText = rowExp;
        state.expression = expr;
        // A composite value gives one column per element; for elements mapped to INTEGER and DATE
        // the columns are {4, 8} and the total length is 12.
        if (value instanceof Object[]) {
          final Object[] tmp = (Object[]) value;
          state.flags = new boolean[tmp.length];
          state.columns = new int[tmp.length];
          state.length = 0;
          for (int i = 0; i < tmp.length; i++) {
            state.columns[i] = keyLength(tmp[i], c.dbParams);
            state.length += state.columns[i];
          }
        } else {
          // A single value becomes a one-column key whose only flag is false.
          state.flags = new boolean[] {
              false
          };
          state.columns = new int[] {
              keyLength(value, c.dbParams)
          };
          state.length = state.columns[0];
        }
        DataAccess[] files = new DataAccess[1];
        files[0] = StorageFactory.openTempStorage("TIDX", c);

        // The header is written with expression text "1". The finally block restores rowExp even
        // if the write throws, so finishInit copies the row expression, not "1", into the
        // delegate.
        state.expressionText = "1";
        try {
          RecordStore.writeIndexHeader(0, files[0], false, state, false, 1024, pathName);
        } finally {
          state.expressionText = rowExp;
        }

        // finishInit must follow, because it reads the header just written and then replaces the
        // delegate's layout fields with those from state before building the B-tree.
        delegate = new IndexFile(files, 0, 0, null, CodecTables.STANDARD, 1024, pathName);
        delegate.setSqlType(TypeMapper.getSqlType(value));
        finishInit(pathName);

      }

      /**
       * Runs only once, because the valid flag makes later calls do nothing. A failing close of
       * the storage is ignored, and the file slot is cleared.
       */
      protected synchronized void close() {
        if (valid) {
          valid = false;
          if (delegate.tableFiles[0] != null) {
            try {
              delegate.tableFiles[0].close();
            } catch (SQLException e) {
            }
            delegate.tableFiles[0] = null;
          }
        }
      }

      protected void finishInit(String pathName) throws SQLException {
        delegate.readHeader(pathName);
        delegate.expressionText = state.expressionText;
        delegate.expression = state.expression;
        delegate.flags = state.flags;
        delegate.columns = state.columns;
        delegate.length = state.length;
        // Refreshes the null fill from the new columns and length before the B-tree is created
        // over the delegate.
        delegate.updateNullFill();
        delegate.btree = new BTreeNode(delegate);
      }

      /**
       * Removes the entry for data at rowNumber from the delegate; after close it does nothing.
       */
      protected synchronized void setKeyValue(Object data, int rowNumber, String pathName)
          throws SQLException {
        if (valid) {
          delegate.removeEntry(data, rowNumber, pathName);
        }
      }

      protected synchronized void addKeyValue(Object data, int rowNumber, String pathName)
          throws SQLException {
        if (valid) {
          delegate.insertEntry(data, rowNumber, pathName);
        }

      }

      /**
       * params is cast to byte[][], so callers must pass an array whose runtime type is byte[][]
       * or the cast throws.
       */
      protected synchronized void updateRows(KeyVisitor callBack, Expression exp, Object[] params,
		      int readType) throws SQLException {
        delegate.getBTree().scan(callBack, exp, (byte[][]) params);
      }

      /**
       * Encodes value into key bytes the same way encodeKey does, then returns the B-tree's
       * findValue result for that key.
       */
      protected int getKeyCount(Object value, String pathName) throws SQLException {
        return delegate.getBTree().findValue(delegate.computeIndexValue(value, pathName));
      }


}
