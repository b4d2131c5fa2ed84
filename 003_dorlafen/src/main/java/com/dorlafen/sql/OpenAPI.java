package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * OpenAPI.java
 *
 * Utility methods.
 */
public class OpenAPI {


  /**
   * Register your extended function, such as "square(?)", ANYTHING_YOU_WANT(CONST)...
   *
   * @param expression String
   * @throws SQLException
   */
  public static void registerExtendedFunction(String expression) throws
      SQLException {
      // Registration is delegated entirely, and its failures propagate unchanged.
      com.dorlafen.aggregate.ArrayUtils.registerFunction(expression);
  }

}
