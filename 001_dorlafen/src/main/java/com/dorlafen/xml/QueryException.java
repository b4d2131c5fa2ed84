/*
 * Exception carrying a severity kind, an error code and an optional cause. The single-message
 * constructor makes it fatal with code app:XQE0001.
 */
package com.dorlafen.xml;

public class QueryException extends XmlException {
	public static final int KIND_ERROR = 1;
	public static final int KIND_FATAL = 2;
	public static final int KIND_WARNING = 3;
	private static final long serialVersionUID = -1356901123456634234L;
	private int kind;
	private String errorCode;
	private Throwable cause;

	public int getKind() {
		return kind;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Throwable getCause() {
		// The cause field holds this as a no-cause marker, and this getter reports that marker as
		// null.
		return cause != this ? cause : null;
	}

	public QueryException(String message) {
		this(KIND_FATAL, "app:XQE0001", message);
	}

	public QueryException(int errorKind, String code, String message) {
		super(message);
		cause = this;
		errorCode = code;
		kind = errorKind;
	}

	public QueryException(int errorKind, String code, String message, Throwable throwable) {
		super(message);
		cause = this;
		// The self-marker is overwritten at once by the given cause, so a null throwable leaves
		// cause null.
		cause = throwable;
		errorCode = code;
		kind = errorKind;
	}
}
