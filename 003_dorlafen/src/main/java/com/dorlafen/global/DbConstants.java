/*
 * Shared constants: reserved name strings, some paired with negative int flag values, a sentinel
 * object, bit flags and masks, error codes, and type-group, token and operator codes. The one
 * method, operatorSymbol, turns an operator code into its printed text, so the OP_ codes double as
 * lookup keys for display. Every member is static, so the class holds no state.
 */
package com.dorlafen.global;

/**
 * This class contains a set of related constants
 */
public final class DbConstants {

    /**
     * Most reserved names start and end with an underscore, but DELETED_FLAG_NAME has only a
     * leading one, so a match against these names has to use the exact spelling.
     */
    public final static String ROWID_COLUMN = "__rowid__";
    /**
     * The LOCK, LOB_NOSQL and DELETED flag values are consecutive, each one below the previous,
     * and each is declared just before the name it goes with.
     */
    public final static int LOCK_FLAG_VALUE = -16777217;
    public static final String LOCK_FLAG_NAME = "_LockFlag_";
    public final static int LOB_NOSQL_FLAG_VALUE = -16777218;
    public static final String LOB_NOSQL_NAME = "_LobNoSQL_";
    /**
     * VALUES_NAME and MEMORY_NAME have no int value beside them, unlike the three flag names.
     */
    public final static String VALUES_NAME = "_values_";
    public final static int DELETED_FLAG_VALUE = -16777219;
    public static final String DELETED_FLAG_NAME = "_DeletedFlag";
    public final static String MEMORY_NAME = "_memory_";

    /**
     * A bare Object whose equals compares identity, so no other value, null included, compares
     * equal to it.
     */
    public final static Object SENTINEL_OBJECT = new Object();

    /**
     * Single-bit values that can be ORed into one byte and tested one at a time with AND: 1 | 4
     * gives 5, and 5 & 2 gives 0.
     */
    public static final byte FLAG_BIT_1 = 1;
    public static final byte FLAG_BIT_2 = 2;
    public static final byte FLAG_BIT_4 = 4;

    /**
     * B through G are consecutive, while A is two below B and no constant here holds the value
     * between them.
     */
    public final static int ERROR_CODE_A = -2147483548;
    public final static int ERROR_CODE_B = -2147483546;
    public final static int ERROR_CODE_C = -2147483545;
    public final static int ERROR_CODE_D = -2147483544;
    public final static int ERROR_CODE_E = -2147483543;
    public final static int ERROR_CODE_F = -2147483542;
    public final static int ERROR_CODE_G = -2147483541;

    /**
     * Each constant repeats its value in its name, so TYPE_GROUP_52 is 52, and the values within
     * each group are all distinct.
     */
    public final static int TYPE_GROUP_1 = 1;
    public final static int TYPE_GROUP_11 = 11;
    public final static int TYPE_GROUP_21 = 21;
    public final static int TYPE_GROUP_22 = 22;
    public final static int TYPE_GROUP_31 = 31;
    public final static int TYPE_GROUP_32 = 32;
    public final static int TYPE_GROUP_41 = 41;
    public final static int TYPE_GROUP_51 = 51;
    public final static int TYPE_GROUP_52 = 52;
    public final static int TYPE_GROUP_61 = 61;
    public final static int TYPE_GROUP_62 = 62;
    public final static int TYPE_GROUP_63 = 63;
    public final static int TYPE_GROUP_71 = 71;
    public final static int TYPE_GROUP_81 = 81;
    
    /**
     * The declaration order does not follow the values (302 comes after 307), which has no effect
     * on the values themselves.
     */
    public final static int TOKEN_301 = 301;
    public final static int TOKEN_303 = 303;
    public final static int TOKEN_304 = 304;
    public final static int TOKEN_305 = 305;
    public final static int TOKEN_307 = 307;
    public final static int TOKEN_302 = 302;
    public final static int TOKEN_308 = 308;
    public final static int TOKEN_309 = 309;
    public final static int TOKEN_310 = 310;

    /**
     * These are the same powers of two as the byte flags above, but as int: 1 | 2 | 8 gives 11.
     */
    public static final int FLAG_INT_1 = 1;
    public static final int FLAG_INT_2 = 2;
    public static final int FLAG_INT_4 = 4;
    public static final int FLAG_INT_8 = 8;
    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    /**
     * In binary, 96 is 01100000, 224 is 11100000 and 7 is 00000111. The bits of 96 lie inside
     * those of 224, and neither mask overlaps 7, so value & 224 and value & 7 read disjoint bits.
     */
    public static final int MASK_96 = 96;
    public static final int MASK_7 = 7;
    public static final int MASK_224 = 224;

    /**
     * The codes in the 1000s are banded by kind: 1021 to 1026 bitwise, 1031 to 1037 comparison and
     * assignment, 1041 to 1043 logical, 1051 to 1058 arithmetic, 1076 and 1077 null tests, and
     * 1101 to 1106 arrow and path. The TOKEN_ codes have no case in operatorSymbol.
     */
    public final static int TOKEN_1001 = 1001;
    public final static int TOKEN_1002 = 1002;
    public final static int TOKEN_1003 = 1003;
    public final static int TOKEN_1004 = 1004;
    public final static int TOKEN_1005 = 1005;
    public final static int TOKEN_1011 = 1011;
    public final static int TOKEN_1012 = 1012;
    public final static int TOKEN_1013 = 1013;
    public final static int TOKEN_1014 = 1014;
    public final static int TOKEN_1015 = 1015;
    public final static int TOKEN_1016 = 1016;
    public final static int OP_BIT_AND = 1021;
    public final static int OP_BIT_OR = 1022;
    public final static int OP_BIT_NOT = 1023;
    public static final int OP_SHIFT_LEFT = 1024;
    public static final int OP_SHIFT_RIGHT = 1025;
    public static final int OP_BIT_XOR = 1026;
    public final static int OP_GT = 1031;
    public final static int OP_LT = 1032;
    public final static int OP_GE = 1033;
    public final static int OP_LE = 1034;
    public final static int OP_NE = 1035;
    public final static int OP_EQ = 1036;
    public final static int OP_ASSIGN = 1037;
    public final static int OP_NOT = 1041;
    public final static int OP_AND = 1042;
    public final static int OP_OR = 1043;
    /**
     * OP_PLUS_ALT and OP_MINUS_ALT are codes distinct from OP_PLUS and OP_MINUS, yet
     * operatorSymbol prints each pair the same, so the printed text cannot tell them apart.
     */
    public final static int OP_PLUS_ALT = 1057;
    public final static int OP_PLUS = 1051;
    public final static int OP_MINUS_ALT = 1058;
    public final static int OP_MINUS = 1052;
    public final static int OP_MUL = 1053;
    public final static int OP_DIV = 1054;
    public final static int OP_MOD = 1055;
    public final static int OP_CONCAT = 1061;
    public final static int OP_DOLLAR = 1062;
    public final static int TOKEN_1071 = 1071;
    public final static int TOKEN_1072 = 1072;
    public final static int OP_IS_NOT_NULL = 1076;
    public final static int OP_IS_NULL = 1077;
    public final static int TOKEN_1078 = 1078;
    public final static int TOKEN_1081 = 1081;
    public final static int TOKEN_1082 = 1082;
    public final static int OP_ALL = 1083;
    public final static int OP_ANY = 1084;
    public final static int TOKEN_1091 = 1091;
    public final static int TOKEN_1092 = 1092;
    public final static int TOKEN_1093 = 1093;
    public final static int OP_ARROW = 1101;
    public final static int OP_ARROW_TEXT = 1103;
    public final static int OP_PATH = 1105;
    public final static int OP_PATH_TEXT = 1106;
    public final static int TOKEN_1201 = 1201;

    /**
     * Looks the code up in a switch. For example, 1036 gives "==" while 1037 gives "=", and 1061
     * gives "||" while 1043 prints as the word OR.
     */
    public static final String operatorSymbol(int operator) {
        switch (operator) {
            case OP_GT:
                return ">";
            case OP_LT:
                return "<";
            case OP_GE:
                return ">=";
            case OP_LE:
                return "<=";
            case OP_NE:
                return "!=";
            case OP_EQ:
                return "==";
            case OP_ASSIGN:
                return "=";
            case OP_BIT_AND:
                return "&";
            case OP_BIT_OR:
                return "|";
            case OP_BIT_NOT:
                return "~";
            case OP_NOT:
                return "NOT";
            case OP_AND:
                return "AND";
            case OP_OR:
                return "OR";
            // These stacked cases fall through to one return, which maps both plus codes to "+".
            case OP_PLUS_ALT:
            case OP_PLUS:
                return "+";
            case OP_MINUS_ALT:
            case OP_MINUS:
                return "-";
            case OP_MUL:
                return "*";
            case OP_DIV:
                return "/";
            case OP_MOD:
                return "%";
            case OP_CONCAT:
                return "||";
            case OP_SHIFT_LEFT:
                return "<<";
            case OP_SHIFT_RIGHT:
                return ">>";
            case OP_BIT_XOR:
                return "^";
            case OP_IS_NULL:
                return "IS NULL";
            case OP_IS_NOT_NULL:
                return "IS NOT NULL";
            case OP_DOLLAR:
                return "$";
            case OP_ALL:
                return "ALL";
            case OP_ANY:
                return "ANY";
            case OP_ARROW:
                return "->";
            case OP_ARROW_TEXT:
                return "->>";
            case OP_PATH:
                return "#>";
            case OP_PATH_TEXT:
                return "#>>";

        }
        // Any code without a case, such as TOKEN_1001 or an int outside these constants, ends here
        // with a message that holds the number and is padded by a space on each side, so the
        // method never returns null.
        return " (Unkown operation token " + operator + ") ";
    }
}
