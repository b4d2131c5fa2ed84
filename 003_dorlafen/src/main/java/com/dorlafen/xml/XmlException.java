package com.dorlafen.xml;

import java.sql.SQLException;

@SuppressWarnings("serial")
public class XmlException extends Exception {
  private int code;
  private String sqlState;
  private Throwable cause;

  public int getCode() {
    return this.code;
  }

  public String getSqlState() {
    return this.sqlState;
  }

  /**
   * The cause field holds this when no cause was given, and that is reported as null.
   */
  public Throwable getCause() {
    return (this.cause == this) ? null : this.cause;
  }

  /**
   * CODE_SYNTAX and CODE_GENERAL are equal, so only one of them can appear as a switch label.
   */
  public static final int CODE_SYNTAX = 787202;
  public static final int CODE_GENERAL = 787202;
  public static final int CODE_WARNING = 787203;
  private static final long serialVersionUID = -1356901123456634234L;

  public XmlException(String message) {
    this(CODE_SYNTAX, "app:XQE0001", message);
  }

  public XmlException(int errorCode, String sqlState, String message) {
    super(message);
    this.cause = this;
    this.sqlState = sqlState;
    this.code = errorCode;
  }

  public XmlException(int errorCode, String sqlState, String message, Throwable cause) {
    super(message);
    this.cause = cause;
    this.sqlState = sqlState;
    this.code = errorCode;
  }

  // For the known codes the message starts with the state, separated by a space.
  public static XmlException fromSQLException(SQLException ex) {
    String message = ex.getMessage();
    switch (ex.getErrorCode()) {
      case 787201:
      case CODE_SYNTAX:
      case CODE_WARNING:
        int index = message.indexOf(' ');
        // A message with no space, or one starting with a space, falls back to CODE_SYNTAX with
        // state app:XQE0001. "S1 bad" gives state "S1" and message "bad".
        if (index > 0) {
          return new XmlException(ex.getErrorCode(), message.substring(0, index), message.substring(index + 1));
        }
        break;
      default:
        break;
    }
    return new XmlException(message);
  }
}
