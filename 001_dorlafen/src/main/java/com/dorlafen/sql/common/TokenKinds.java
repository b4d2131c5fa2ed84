/*
 * Byte codes for token kinds, held only as constants. Several names share a value, so code that
 * compares a byte cannot tell them apart, and a switch may use only one name of each pair as a
 * case label.
 */
package com.dorlafen.sql.common;

// Token definitions
public class TokenKinds {
	public static final byte TOKEN_EOF = 0;

	public static final byte TOKEN_NEW = 2;

	public static final byte TOKEN_LITERAL = 3;

	/**
	 * Same value as TOKEN_EOF.
	 */
	public static final byte TOKEN_NONE = 0;
	public static final byte TOKEN_DIGIT = 1;

	/**
	 * Aliases: TOKEN_INT is 2 like TOKEN_NEW, and TOKEN_FLOAT is 3 like TOKEN_LITERAL.
	 */
	public static final byte TOKEN_INT = TOKEN_NEW;
	public static final byte TOKEN_FLOAT = TOKEN_LITERAL;

	public static final byte TOKEN_FOR = 4;
	public static final byte TOKEN_VOID = 5;
	public static final byte TOKEN_RETURN = 6;
	public static final byte TOKEN_GT = 7;
	public static final byte TOKEN_TRY = 8;

	public static final byte TOKEN_JUMP = 9;
	public static final byte TOKEN_ASSIGN = 10;
	public static final byte TOKEN_BYTE = 11;
	public static final byte TOKEN_EQUALS = 12;
	public static final byte TOKEN_PLUS = 13;

	public static final byte TOKEN_LONG = 14;
	public static final byte TOKEN_IDENT = 15;
	public static final byte TOKEN_HASH = 16;
	/**
	 * Values 17, 18 and 23 to 26 are not assigned.
	 */
	public static final byte TOKEN_MINUS = 19;
	public static final byte TOKEN_COMMA = 20;

	public static final byte TOKEN_ELSE = 21;
	public static final byte TOKEN_CHAR = 22;
	public static final byte TOKEN_CASE = 27;
	public static final byte TOKEN_IF = 28;
	public static final byte TOKEN_DO = 29;

	public static final byte TOKEN_KEY = 30;
	public static final byte TOKEN_OPEN = 31;
	public static final byte TOKEN_BRACE = 32;
	public static final byte TOKEN_GOTO = 33;
}
