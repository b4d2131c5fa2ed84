/*
 * Describes a callable routine by its SQL text, a function flag and a fixed parameter count, and
 * lists its result columns and parameters as metadata rows on request. The first fillColumns call
 * fetches the result and parameter metadata together and caches them. From then on,
 * getParameterCount reports the metadata's count instead of the fixed one. getParamCount,
 * collectInto and addEntries delegate to these two methods.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RoutineInfo {
  public String sql;
  private ResultSetMetaData resultSetMetaData;
  private ParameterMetaData parameterMetaData;
  /**
   * This is the parameter count reported until parameter metadata has been loaded.
   */
  private int fixedCount; 
  private boolean function;
  
  public int getParameterCount() throws SQLException {
    // Before the first fillColumns call, or when the driver returned no parameter metadata, this
    // falls back to fixedCount.
    if (this.parameterMetaData != null)
      return this.parameterMetaData.getParameterCount(); 
    return this.fixedCount;
  }
  
  public boolean isFunction() {
    return this.function;
  }
  
  public RoutineInfo(String sql, int fixedCount, boolean function) {
    this.sql = sql;
    this.fixedCount = fixedCount;
    this.function = function;
  }
  
  /**
   * Appends one 13-slot row per result column, then one per parameter, keeping only names accepted
   * by pattern. Result rows carry 3 in slot 4 and 1 in slot 11; parameter rows carry 1 and 2 there
   * and leave slot 12 null. The parameter metadata must be a DorlafenParameterMetaData.
   */
  public void fillColumns(Connection conn, ObjectArrayList vector, String catalog, String schema, String tableName, String pattern) throws SQLException {
    // The statement is prepared only to read its metadata and is closed in finally. The check
    // looks at result metadata alone, so a driver that returns null there causes the statement to
    // be prepared again on every call.
    if (this.resultSetMetaData == null) {
      CallableStatement stmt = conn.prepareCall(this.sql);
      try {
        this.resultSetMetaData = stmt.getMetaData();
        this.parameterMetaData = stmt.getParameterMetaData();
      } finally {
        stmt.close();
      } 
    } 
    if (this.resultSetMetaData != null)
      for (int i = 1; i <= this.resultSetMetaData.getColumnCount(); i++) {
        // Result columns are matched and named by their label, while slot 12 keeps the underlying
        // column name.
        String name = this.resultSetMetaData.getColumnLabel(i);
        if (BaseConnection.nameMatches(name, pattern)) {
          Object[] row = new Object[13];
          row[0] = catalog;
          row[1] = schema;
          row[2] = tableName;
          row[3] = name;
          row[4] = ValueConverter.valueOf(3);
          row[5] = ValueConverter.valueOf(this.resultSetMetaData.getColumnType(i));
          row[6] = this.resultSetMetaData.getColumnTypeName(i);
          // Display size fills both slot 7 and slot 8; parameter rows use precision for both slots
          // instead.
          row[7] = ValueConverter.valueOf(this.resultSetMetaData.getColumnDisplaySize(i));
          row[8] = ValueConverter.valueOf(this.resultSetMetaData.getColumnDisplaySize(i));
          row[9] = ValueConverter.valueOf(this.resultSetMetaData.getScale(i));
          row[10] = ValueConverter.valueOf(10);
          row[11] = ValueConverter.valueOf(1);
          row[12] = this.resultSetMetaData.getColumnName(i);
          vector.add(row);
        } 
      }  
    if (this.parameterMetaData != null)
      for (int i = 1; i <= this.parameterMetaData.getParameterCount(); i++) {
        String parameterName = ((DorlafenParameterMetaData)this.parameterMetaData).getParameterName(i);
        if (BaseConnection.nameMatches(parameterName, pattern)) {
          Object[] row = new Object[13];
          row[0] = catalog;
          row[1] = schema;
          row[2] = tableName;
          row[3] = parameterName;
          row[4] = ValueConverter.valueOf(1);
          row[5] = ValueConverter.valueOf(
              this.parameterMetaData.getParameterType(i));
          row[6] = this.parameterMetaData.getParameterTypeName(i);
          row[7] = ValueConverter.valueOf(
              this.parameterMetaData.getPrecision(i));
          row[8] = ValueConverter.valueOf(
              this.parameterMetaData.getPrecision(i));
          row[9] = ValueConverter.valueOf(
              this.parameterMetaData.getScale(i));
          row[10] = ValueConverter.valueOf(10);
          row[11] = ValueConverter.valueOf(2);
          vector.add(row);
        } 
      }  
  }

  /** The table classes' name of getParameterCount. */
  public int getParamCount() throws SQLException {
    return getParameterCount();
  }

  /** BaseConnection's name of fillColumns. */
  public void collectInto(Connection conn, ObjectArrayList vector, String catalog, String schema, String tableName, String pattern) throws SQLException {
    fillColumns(conn, vector, catalog, schema, tableName, pattern);
  }

  /** AccessDatabase's name of fillColumns. */
  public void addEntries(Connection conn, ObjectArrayList vector, String catalog, String schema, String tableName, String pattern) throws SQLException {
    fillColumns(conn, vector, catalog, schema, tableName, pattern);
  }
}
