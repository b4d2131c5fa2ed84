/*
 * Byte codes for SQL data types. Several names share a code: NULL_TYPE and UNKNOWN_TYPE are 0,
 * NUMERIC_TYPE and SMALLINT_TYPE are 2, and DECIMAL_TYPE and INTEGER_TYPE are 3, so a code alone
 * does not tell which name was used.
 */
package com.dorlafen.sql;

public class TypeCodes {
    public static final byte NULL_TYPE	    =0,
	NUMERIC_TYPE		=2,
	DECIMAL_TYPE		=3,
	UNKNOWN_TYPE		=0,
	BIT_TYPE			=1,
	SMALLINT_TYPE		=2,
	INTEGER_TYPE		=3,
	BIGINT_TYPE			=4,
	REAL_TYPE			=5,
	DOUBLE_TYPE			=6,
	FLOAT_TYPE	  		=7,
	CHAR_TYPE	 		=8,
	VARCHAR_TYPE		=9,
	DATE_TYPE			=10,
	TIME_TYPE			=11,
	TIMESTAMP_TYPE  	=12,
	BINARY_TYPE			=13,
	VARBINARY_TYPE		=14,
	LONGVARBINARY_TYPE	=15,
	NULLABLE_TYPE		=16,
	OTHER_TYPE			=19,
	JAVA_OBJECT_TYPE	=20,
	DISTINCT_TYPE		=21,
	STRUCT_TYPE			=22,
	CLOB_TYPE			=27,
	BLOB_TYPE			=28,
	REF_TYPE			=29,
	BOOLEAN_TYPE		=30,
	ARRAY_TYPE			=31,
	LONGNVARCHAR_TYPE	=32,
	ROWID_TYPE			=33;

}
